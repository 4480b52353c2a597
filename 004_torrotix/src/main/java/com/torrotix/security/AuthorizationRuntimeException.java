package com.torrotix.security;

/**
 * Exceptions designed to be used by the
 * {@link Authority}.
 * <br/>
 * This exception is thrown when a user is not allowed to perform an action on a {@link Secured} object
 *
 */
public class AuthorizationRuntimeException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public static AuthorizationRuntimeException createException(Action action, SecurityResource resource) {
        throw new AuthorizationRuntimeException("User does not have '" + action.getName()
                + "' to " + resource.getName());
    }

    public static AuthorizationRuntimeException createException(Action action) {
        throw new AuthorizationRuntimeException("User does not have '" + action.getName() + "'");
    }

    public static AuthorizationRuntimeException createException(Action... actions) {
        StringBuilder sb = new StringBuilder();

        sb.append("User does not have at least one of '");
        for (int i = 0; i < actions.length; i++) {
            if (i > 0) {
                sb.append(" or ");
            }
            sb.append("'").append(actions[i].getName()).append("'");
        }

        throw new AuthorizationRuntimeException(sb.toString());
    }

    /**
     * Constructs a new runtime exception with {@code null} as its
     * detail message.  The cause is not initialized, and may subsequently be
     * initialized by a call to {@link #initCause}.
     */
    public AuthorizationRuntimeException() {
        super();
    }

    /**
     * Constructs a new runtime exception with the specified detail message.
     * The cause is not initialized, and may subsequently be initialized by a
     * call to {@link #initCause}.
     *
     * @param message the detail message. The detail message is saved for
     * later retrieval by the {@link #getMessage()} method.
     */
    public AuthorizationRuntimeException(String message) {
        super(message);
    }

    /**
     * Constructs a new runtime exception with the specified detail message and
     * cause.  <p>Note that the detail message associated with {@code cause} is
     * <i>not</i> automatically incorporated into this runtime exception's detail
     * message.
     *
     * @param  message the detail message (which is saved for later retrieval
     *         by the {@link #getMessage()} method).
     * @param  cause the cause (which is saved for later retrieval by the
     *         {@link #getCause()} method).  (A <tt>null</tt> value is permitted,
     *         and indicates that the cause is nonexistent or unknown.)
     */
    public AuthorizationRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Constructs a new runtime exception with the specified cause and a
     * detail message of <tt>(cause&nbsp;==&nbsp;null&nbsp;?&nbsp;null&nbsp;:&nbsp;cause.toString())</tt>
     * (which typically contains the class and detail message of <tt>cause</tt>).
     * This constructor is useful for runtime exceptions that are little more
     * than wrappers for other throwables.
     *
     * @param  cause the cause (which is saved for later retrieval by the
     *         {@link #getCause()} method).  (A <tt>null</tt> value is permitted,
     *         and indicates that the cause is nonexistent or unknown.)
     */
    public AuthorizationRuntimeException(Throwable cause) {
        super(cause);
    }
}
