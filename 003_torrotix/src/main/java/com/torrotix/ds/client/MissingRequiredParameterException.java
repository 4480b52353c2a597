package com.torrotix.ds.client;

/**
 * A required option was given neither on the command line nor in the environment.
 */
public class MissingRequiredParameterException extends Exception {

    private static final long serialVersionUID = 1L;

    public MissingRequiredParameterException(String message) {
        super(message);
    }

    /**
     * @param name the option's name
     * @param envName the environment variable that may also supply it, or null
     */
    public static MissingRequiredParameterException newException(String name, String envName) {
        String message = "Missing required parameter --" + name;
        if (envName != null) {
            message += " (or environment variable " + envName + ")";
        }
        return new MissingRequiredParameterException(message + ".");
    }

    /**
     * Just the message: DeployCLI prints this to the user.
     */
    @Override
    public String toString() {
        return getMessage();
    }
}
