/*
 * Supplies the French bundle: each key is the English format string, and the translation keeps %s
 * so the argument can still be filled in.
 */
package com.torrotix.air.i18n;

import java.util.ListResourceBundle;

/**
 * French messages for TranslatableExceptionTest.
 */
public class TranslatableExceptionTestMessages_fr extends ListResourceBundle {

    @Override
    protected Object[][] getContents() {
        return new Object[][] {
            { "License %s has expired.", "La licence %s a expiré." },
        };
    }
}
