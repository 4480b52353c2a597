package com.torrotix.ds.repl.tool;

import java.util.Arrays;

/**
 * A named command line option.
 */
public class CmdLineOption {
    
    /**
     * The option name.
     */
    private String name;
    
    /**
     * The option abbreviation.
     */
    private char abbreviation;
    
    /**
     * The number of arguments the option accepts. 
     */
    private int argCount;
    
    /**
     * The option description.
     */
    private String description;
    
    /**
     * The option values.
     */
    private String[] values;
    
    /**
     * Whether the option is present on the command line.
     */
    private boolean present;
    
    /**
     * Constructs an instance.
     * @param name The option name.
     * @param abbreviation The option abbreviation.
     * @param argCount The number of associated arguments.
     * @param description The option description.
     */
    public CmdLineOption(String name, String abbreviation, int argCount,
            String description) {
        // The name is required; the description may be null and is then left out of the help text.
        if (name == null) {
            throw new NullPointerException();
        }
        if (argCount < 0) {
            throw new IllegalArgumentException();
        }
        // The abbreviation is at most one character. An empty string is treated like null, and
        // both are stored as char 0, which means no abbreviation.
        if (abbreviation != null && abbreviation.length() > 1) {
            throw new IllegalArgumentException();
        }
        if (abbreviation != null && abbreviation.length() == 0) {
            abbreviation = null;
        }
        char abbrChar = 0;
        if (abbreviation != null) {
            abbrChar = abbreviation.charAt(0);
        }
        this.name = name;
        this.abbreviation = abbrChar;
        this.argCount = argCount;
        this.description = description;
    }
    
    /**
     * @return The option name.
     */
    public String getName() {
        return name;
    }
    
    /**
     * @return The option abbreviation.
     */
    public char getAbbreviation() {
        return abbreviation;
    }
    
    /**
     * @return The number of arguments the option accepts. 
     */
    public int getArgCount() {
        return argCount;
    }
    
    /**
     * @return The option description.
     */
    public String getDescription() {
        return description;
    }
    
    /**
     * @param i The value index.
     * @return The value at index i or null if the option is not present.
     */
    public String getValue(int i) {
        if (i < 0 || i > argCount) {
            throw new IllegalArgumentException();
        }
        // An option absent from the command line yields null for any index, which commands use to
        // mean not supplied.
        if (!isPresent()) {
            return null;
        }
        return values[i];
    }
    
    /**
     * Adds a value.
     * @param v The value.
     */
    public void addValue(String v) {
        // Grows by one slot per value. An option given twice collects the values of both
        // occurrences, so index 0 holds the value from the first one.
        if (values == null) {
            values = new String[1];
        }
        else {
            values = Arrays.copyOf(values, values.length + 1);
        }
        values[values.length - 1] = v;
    }
    
    /**
     * @return Whether the option is present on the command line.
     */
    public boolean isPresent() {
        return present;
    }
    
    /**
     * Marks the option as present.
     */
    public void setPresent() {
        present = true;
    }
    
    /**
     * @return The help string for this option.
     */
    public String getHelp() {
        StringBuilder b = new StringBuilder();
        b.append("--");
        b.append(name);
        // Char 0 marks a missing abbreviation, so only a real one is shown, e.g. "--name/-n <arg>
        // : description".
        if (abbreviation > 0) {
            b.append("/-");
            b.append(abbreviation);
        }
        if (argCount > 0) {
            for (int i = 0; i < argCount; i++) {
                b.append(" <arg>");
            }
        }
        if (description != null) {
            b.append(" : ");
            b.append(description);
        }
        return b.toString();
    }
}
