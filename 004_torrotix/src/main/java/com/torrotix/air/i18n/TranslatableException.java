package com.torrotix.air.i18n;

import java.util.Locale;

/**
 * An error whose message can be shown to users in their own language. The message is the
 * English text and key of the translation, with String.format placeholders for the arguments:
 * getMessage gives it formatted in English, getTranslatedMessage (and getLocalizedMessage)
 * translated into the current thread's locale. The status is the HTTP status that
 * TranslatableExceptionMapper answers a request with: 400 (a mistake in the request) unless set.
 */
public class TranslatableException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final Object[] arguments;

    private int status = 400;

    public TranslatableException(String message, Object... arguments) {
        super(message);
        this.arguments = arguments;
    }

    public TranslatableException(String message, Throwable cause, Object... arguments) {
        super(message, cause);
        this.arguments = arguments;
    }

    /**
     * The message formatted in English, untranslated.
     */
    @Override
    public String getMessage() {
        return TranslateUtil.format(Locale.ENGLISH, super.getMessage(), arguments);
    }

    /**
     * The message translated into the current thread's locale.
     */
    public String getTranslatedMessage() {
        return TranslateUtil.getInstance().getValue(super.getMessage(), arguments);
    }

    @Override
    public String getLocalizedMessage() {
        return getTranslatedMessage();
    }

    public int getStatus() {
        return status;
    }

    /**
     * @return this exception, so that it can be thrown in the same statement
     */
    public TranslatableException setStatus(int status) {
        this.status = status;
        return this;
    }
}
