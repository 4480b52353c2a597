package com.torrotix.commons.util.unix;

import com.torrotix.commons.util.IO;

import java.io.File;
import java.io.IOException;

/**
 * Runs Unix commands on local files.
 */
public class Unix {

    /**
     * True on systems with '/' as the file separator (Linux, macOS and other Unix systems).
     */
    public boolean isUnix() {
        return File.separatorChar == '/';
    }

    /**
     * Runs the chmod command.
     * @param mode a chmod mode, symbolic ("go-rwx") or octal ("0600")
     * @throws IOException when chmod cannot run or exits with a non-zero status
     */
    public void chmod(File file, String mode) throws IOException {
        ProcessBuilder pb = new ProcessBuilder("chmod", mode, file.getAbsolutePath());
        pb.redirectErrorStream(true);
        Process process = pb.start();
        String output = IO.readText(process.getInputStream());
        int status;
        try {
            status = process.waitFor();
        }
        catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted while running chmod on " + file, e);
        }
        if (status != 0) {
            throw new IOException("chmod " + mode + " " + file + " failed with status " + status
                    + ": " + output.trim());
        }
    }
}
