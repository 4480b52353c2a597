package com.torrotix.air.plugin_command.schema_migration;

/**
 * A plugin's upgrade descriptor is not well-formed XML, or does not have the structure the
 * server reads.
 */
public class SchemaValidationException extends Exception {

    private static final long serialVersionUID = 1L;

    public SchemaValidationException(String message) {
        super(message);
    }

    public SchemaValidationException(String message, Throwable cause) {
        super(message, cause);
    }
}
