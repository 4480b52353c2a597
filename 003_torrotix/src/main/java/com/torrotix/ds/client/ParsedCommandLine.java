package com.torrotix.ds.client;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * Represents a command line that has been parsed.
 * Contains the command name, options, and flags of the parsed command.
 */
public class ParsedCommandLine {
    //**********************************************************************************************
    // FIELDS
    //**********************************************************************************************

    /** The command name. */
    private String cmdName;

    /** The input file name. */
    private String fileName;

    /** Flag to determine if the input stream will be used. */
    private boolean readFromInputStream;

    /** Map of options. */
    private Map<String, Set<String>> optMap = new HashMap<String, Set<String>>();

    /** Map of environment variables. */
    private Map<String, String> envMap = new HashMap<String, String>();

    /** List of flags. */
    private List<String> flagList = new ArrayList<String>();

    //**********************************************************************************************
    // CONSTRUCTOR
    //**********************************************************************************************

    /**
     * Constructor for the ParsedCommandLine class.
     * Creates an instance of the ParsedCommandLine class. This class get's built by
     * the CommandLineParser class. It then returns in an object that represents what
     * was parsed.
     * @param cmdName - The command name.
     * @param fileName - The input file name.
     * @param readFromInputStream - Whether the input stream will be used.
     * @param optMap - The parsed options.
     * @param envMap - The environment variables.
     * @param flagList - The flags that were set.
     */
    public ParsedCommandLine(String cmdName, String fileName,
            boolean readFromInputStream,
            Map<String, Set<String>> optMap, Map<String,String> envMap, List<String> flagList) {
        // The constructor copies map entries and list items, so later changes to the caller's maps
        // or list do not show here. The value sets inside optMap are still shared.
        this.cmdName = cmdName;
        this.fileName = fileName;
        this.readFromInputStream = readFromInputStream;
        // Null collections are accepted and treated as empty.
        if (optMap != null) {
            this.optMap.putAll(optMap);
        }
        if (envMap != null) {
            this.envMap.putAll(envMap);
        }
        if (flagList != null) {
            this.flagList.addAll(flagList);
        }
    }


    //**********************************************************************************************
    // ACCESSORS
    //**********************************************************************************************

    /**
     * Returns the command name.
     * @return The command name.
     */
    String getCommandName() {
        return this.cmdName;
    }

    /**
     * Returns the name of the input file.
     * @return The name of the input file.
     */
    String getFileName() {
        return this.fileName;
    }

    /**
     * Determines if the input stream will be used.
     * @return True if the input stream will be used. Otherwise, false.
     */
    boolean isReadFromInputStream() {
        return this.readFromInputStream;
    }

    /**
     * Returns the value of the specified option.
     * @param name The name of the option.
     * @param required A flag indicating whether the specified option is required.
     * @return The value of the specified option.
     */
    String getOptionValue(String name, boolean required) throws MissingRequiredParameterException {
        // Takes the first value in the set's iteration order. For an option given several times,
        // which value that is depends on the set implementation.
        return first(getOptionValues(name, null, null, null, required));
    }

    /**
     * Returns the value of the specified option.
     * @param option - The specified option.
     * @return The value of the specified option.
     */
    String getOptionValue(ClientCommandOption option) throws MissingRequiredParameterException {
        return first(getOptionValues(option));
    }

    /**
     * Returns the value of the specified option.
     * @param name The name of the option.
     * @param shortName The short name of the option.
     * @param envName The environment name of the specified option.
     * @param defaultValue The default value if the option is not specified.
     * @param required A flag indicating whether the specified option is required.
     * @return The value of the specified option.
     */
    String getOptionValue(String name, String shortName, String envName,
            String defaultValue, boolean required) throws MissingRequiredParameterException {
        return first(getOptionValues(name, shortName, envName, defaultValue, required));
    }

    /**
     * Returns a set of values for the specified option.
     * @param name The name of the option.
     * @param required A flag indicating whether the specified option is required.
     * @return A set of values for the specified option.
     */
    Set<String> getOptionValues(String name, boolean required)
            throws MissingRequiredParameterException {
        return getOptionValues(name, null, null, null, required);
    }

    /**
     * Returns a set of values for the specified option.
     * @param name The name of the option.
     * @param shortName The short name of the option.
     * @param envName The environment name of the specified option.
     * @param defaultValue The default value if the option is not specified.
     * @param required A flag indicating whether the specified option is required.
     * @return A set of values for the specified option.
     */
    Set<String> getOptionValues(String name, String shortName, String envName,
            String defaultValue, boolean required) throws MissingRequiredParameterException {
        // Lookup order is long name, then short name, then environment variable, then default. The
        // first source that yields a set wins.
        Set<String> values = optMap.get(name);
        if (values == null && shortName != null) {
            values = optMap.get(shortName);
        }
        if (values == null && envName != null && envMap.get(envName) != null) {
            values = Collections.singleton(envMap.get(envName));
        }
        if (values == null && defaultValue != null) {
            values = Collections.singleton(defaultValue);
        }
        // Throws only when every source is absent and the option is required; otherwise null is
        // returned.
        if (values == null && required) {
            throw MissingRequiredParameterException.newException(name, envName);
        }

        return values;
    }

    /**
     * Returns a set of values for the specified option.
     * @param option The specified option.
     * @return A set of values for the specified option.
     */
    Set<String> getOptionValues(ClientCommandOption option)
            throws MissingRequiredParameterException {
        return getOptionValues(option.getName(), option.getShortName(), option.getEnvName(),
                option.getDefaultValue(), option.isRequired());
    }

    /**
     * Set or delete the value for the given option.
     * @param name
     *            The option name.
     * @param value
     *            The option value.
     */
    public void setOptionValue(String name, String value) {
        // Removing the entry makes later lookups fall back to the short name, environment and
        // default. main clears the token option this way.
        if (StringUtils.isEmpty(value))  {
            optMap.remove(name);
        }
        else {
            // Replaces any earlier values with exactly one.
            optMap.put(name, Collections.singleton(value));
        }
    }

    /**
     * If the given flag has been set then return true.
     * @param flag
     *            The flag to check.
     * @return
     *            True if the given flag has been set, else false.
     */
    boolean isFlagSet(ClientCommandFlag flag) {
        boolean result = false;

        // A flag matches by either its short or its long name; duplicates in the list make no
        // difference.
        for (String setFlag : this.flagList) {
            if (setFlag.equals(flag.getShortName()) || setFlag.equals(flag.getName())) {
                result = true;
            }
        }

        return result;
    }

    /**
     * True if the input options should result in printing help message and exiting without
     * executing the command.
     * @return
     *            True if the input options should result in printing help message and exiting.
     */
    boolean isPrintHelpAndExit() {
        boolean result = false;

        try {
            if (isFlagSet(ClientConfiguration.FLAG_HELP)) {
                result = true;
            }
            else if (getCommandName() == null) {
                // No command was given on the command line, so show help.
                result = true;
            }
        }
        catch (Exception e) {
            // Any exception while checking is treated as a request for help.
            result = true;
        }

        return result;
    }

    //**********************************************************************************************
    // HELPER METHODS
    //**********************************************************************************************

    /**
     * Helper method that returns the first item in the specified collection.
     * @param collection The specified collection.
     * @return The first item in the collection.
     */
    private <T> T first(Collection<T> collection) {
        // Null and empty collections both give null.
        return (collection == null) || collection.isEmpty() ? null : collection.iterator().next();
    }
}
