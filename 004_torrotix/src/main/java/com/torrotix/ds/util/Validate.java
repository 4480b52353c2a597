package com.torrotix.ds.util;

import com.torrotix.air.i18n.TranslatableException;

/**
 * Validate.
 * 
 * Several methods to validate inputted data in the UCD.
 * 
 */
public class Validate {
    /**
     * These must stay in step with the message in validateConfigTemplateName, which lists the same
     * 17 characters.
     */
    private static final char[] INVALID_CONFIG_TEMPLATE_NAME_CHARACTERS =
        new char[] {'[', ']', '%', '/', '&', '\\', ' ', '@', '#', '`', '^', '{', '}', '|',
                    '?', '<', '>'};

    /**
     * Test that a String is the correct length before being persisted.
     * 
     * @param value
     *            The String value.
     * @param min
     *            Minimum allowable String length.
     * @param max
     *            Maximum allowable String length.
     * @param fieldName
     *            The field name as it will be referenced in the translatable error message.
     */
    public static void checkStringLength(String value, int min, int max, String fieldName) {
        // A null value counts as length 0, so it passes whenever min is 0.
        int length = 0;
        if (value != null) {
            length = value.length();
        }

        if (length < min || length > max) {
            // Both bounds are inclusive: min 1 and max 255 accept lengths 1 to 255. fieldName must
            // be non-empty, because substring(0, 1) throws on an empty string.
            throw new TranslatableException(
                    "%s must be between %s and %s characters long.",
                    fieldName.substring(0, 1).toUpperCase() + fieldName.substring(1),
                    min,
                    max);
        }
    }

    /**
     * @param value
     *            the String to check; null is accepted
     * @param message
     *            the error message to use if the string contains any of the disallowed characters
     * @param chars
     *            characters not allowed to be in the String
     */
    public static void checkStringForDisallowedCharacters(String value, String message,
        char... chars) {
        if (value != null) {
            for (char chr : chars) {
                // Fails on the first disallowed character found. An empty chars list never fails.
                if (value.indexOf(chr) > -1) {
                    throw new TranslatableException(message);
                }
            }
        }
    }

    /**
     * Fails if the String contains any ASCII control characters.
     * 
     * @param value
     *            the String to check; null is accepted
     */
    public static void checkStringForControlCharacters(String value) {
        if (value != null && containsControlCharacter(value)) {
            throw new TranslatableException("String contains ASCII control characters");
        }
    }

    /**
     * Rejects control characters and / \ [ ] %. A null value passes both checks.
     */
    public static void validateSafePathName(String value) {
        checkStringForControlCharacters(value);
        checkStringForDisallowedCharacters(
            value, "Name cannot contain the following characters: / \\ [ ] %",
            '/', '\\', '[', ']', '%');
    }

    public static void validateConfigTemplateName(String value) {
        checkStringForControlCharacters(value);
        checkStringForDisallowedCharacters(
            value,
            "Name cannot contain the following characters: / \\ [ ] % ^ & Space @ # ` { } | ? < >",
            INVALID_CONFIG_TEMPLATE_NAME_CHARACTERS);
    }

    /**
     * Checks whether this string contains any ASCII control characters - characters with code less
     * than 0x20 (space).
     * 
     * @return true if this string contains an ASCII control character
     */
    public static boolean containsControlCharacter(String value) {
        if (value != null) {
            for (char chr : value.toCharArray()) {
                // Covers codes 0x00 to 0x1F only, so DEL (0x7F) is not counted as a control
                // character.
                if (chr < 0x20) {
                    return true;
                }
            }
        }
        return false;
    }

}
