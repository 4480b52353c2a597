package com.torrotix.ds.client;

import java.io.File;
import java.io.InputStream;

import org.apache.log4j.Logger;

/**
 * The width of the terminal the client prints to: the COLUMNS environment variable, else what
 * "stty size" reports for the controlling terminal, else 80.
 */
class ConsoleSize {

    private static final Logger log = Logger.getLogger(ConsoleSize.class);

    static final int DEFAULT_COLUMNS = 80;

    // Worked out once per run, when help is first printed: each option's help line asks for the
    // width, and asking stty starts a process.
    private static final int COLUMNS = detectColumns();

    int getColumns() {
        return COLUMNS;
    }

    private static int detectColumns() {
        Integer result = parsePositive(System.getenv("COLUMNS"));
        // stty needs a terminal; with output redirected there is none to ask.
        if (result == null && System.console() != null && File.separatorChar == '/') {
            result = askStty();
        }
        return result == null ? DEFAULT_COLUMNS : result;
    }

    /**
     * "stty size" prints "rows columns".
     */
    private static Integer askStty() {
        try {
            Process process = new ProcessBuilder("sh", "-c", "stty size < /dev/tty").start();
            InputStream in = process.getInputStream();
            StringBuilder sb = new StringBuilder();
            int c;
            while ((c = in.read()) >= 0) {
                sb.append((char) c);
            }
            if (process.waitFor() == 0) {
                String[] parts = sb.toString().trim().split("\\s+");
                if (parts.length == 2) {
                    return parsePositive(parts[1]);
                }
            }
        }
        catch (Exception e) {
            log.debug("Could not read the terminal size", e);
        }
        return null;
    }

    private static Integer parsePositive(String text) {
        if (text != null) {
            try {
                int value = Integer.parseInt(text.trim());
                if (value > 0) {
                    return value;
                }
            }
            catch (NumberFormatException e) {
                // not a number: ignored
            }
        }
        return null;
    }
}
