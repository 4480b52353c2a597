package com.torrotix.ds.subsys.deploy.agent.jms;

/**
 * Thrown when an API key or secret key could not be added to the secret key persister.
 */
public class KeyAdditionException extends RuntimeException
{
    /** Version for serialization. */
    private static final long serialVersionUID = -6623221586923940472L;

    /**
     * Default constructor.
     */
    public KeyAdditionException()
    {
        // just fall through to superclass's constructor
    }

    /**
     * Constructor with a message.
     *
     * @param message A message describing the exception.
     */
    public KeyAdditionException(String message)
    {
        super(message);
    }

    /**
     * Constructor with a root cause.
     *
     * @param cause A root cause.
     */
    public KeyAdditionException(Throwable cause)
    {
        // Throwable sets the detail message to cause.toString(), or to null when cause is null.
        super(cause);
    }

    /**
     * Constructor with a message and a root cause.
     *
     * @param message A message describing the exception.
     * @param cause A root cause.
     */
    public KeyAdditionException(String message, Throwable cause)
    {
        super(message, cause);
    }

    /**
     * Constructor with a message, a root cause and stack trace options.
     *
     * @param message A message describing the exception.
     * @param cause A root cause.
     * @param enableSuppression Is suppression enabled.
     * @param writableStackTrace Is the stack trace writable.
     */
    public KeyAdditionException(
        String message,
        Throwable cause,
        boolean enableSuppression,
        boolean writableStackTrace)
    {
        // With writableStackTrace false no stack trace is captured; with enableSuppression false,
        // addSuppressed has no effect.
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
