package com.torrotix.ds.client;

/**
 * Word wrapping for help text.
 */
final class HelpUtil {

    private HelpUtil() {
    }

    /**
     * Appends text wrapped to the given number of columns, ending with a line separator. The
     * first line continues whatever sb already holds on its line, whose length is taken to be
     * indent; further lines start with indent spaces. Lines break at spaces; a word longer than
     * a line stays whole. The text's own line breaks are kept.
     */
    static void manageLineWrapping(StringBuilder sb, String text, int indent, int columns) {
        final String LS = System.getProperty("line.separator");
        final String indentText = spaces(indent);
        // at least 20 characters per line, however narrow the console
        final int width = Math.max(20, columns - indent - 1);

        String[] paragraphs = String.valueOf(text).split("\r?\n", -1);
        for (int p = 0; p < paragraphs.length; p++) {
            if (p > 0) {
                sb.append(indentText);
            }
            int lineLength = 0;
            for (String word : paragraphs[p].trim().split("\\s+")) {
                if (word.length() == 0) {
                    continue;
                }
                if (lineLength > 0 && lineLength + 1 + word.length() > width) {
                    sb.append(LS).append(indentText);
                    lineLength = 0;
                }
                if (lineLength > 0) {
                    sb.append(' ');
                    lineLength++;
                }
                sb.append(word);
                lineLength += word.length();
            }
            sb.append(LS);
        }
    }

    private static String spaces(int count) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; i++) {
            sb.append(' ');
        }
        return sb.toString();
    }
}
