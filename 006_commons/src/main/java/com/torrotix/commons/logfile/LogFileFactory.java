package com.torrotix.commons.logfile;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.IOUtils;

/**
 * Opens logs stored as plain text or as a zip archive, read as UTF-8.
 */
public class LogFileFactory {

    private LogFileFactory() {
    }

    /**
     * A log over the file. A file starting with the zip signature is read as an archive whose
     * first entry is the log text; any other file is read as the text itself. The file is opened
     * anew on each call to the returned log, so it reflects what the file holds at that time.
     */
    public static ILogFile getInstance(File file) throws IOException {
        return new StreamLogFile(file, isZip(file));
    }

    private static boolean isZip(File file) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            byte[] head = new byte[4];
            return IOUtils.read(in, head) == 4
                    && head[0] == 'P' && head[1] == 'K' && head[2] == 3 && head[3] == 4;
        }
        finally {
            in.close();
        }
    }

    private static class StreamLogFile implements ILogFile {
        private final File file;
        private final boolean zipped;

        StreamLogFile(File file, boolean zipped) {
            this.file = file;
            this.zipped = zipped;
        }

        @Override
        public long getLineCount() throws IOException {
            BufferedReader reader = open();
            try {
                long count = 0;
                while (reader.readLine() != null) {
                    count++;
                }
                return count;
            }
            finally {
                reader.close();
            }
        }

        @Override
        public String getLines(long start, long end) throws IOException {
            StringBuilder result = new StringBuilder();
            BufferedReader reader = open();
            try {
                long index = 0;
                String line;
                while (index < end && (line = reader.readLine()) != null) {
                    if (index >= start) {
                        if (index > Math.max(start, 0)) {
                            result.append('\n');
                        }
                        result.append(line);
                    }
                    index++;
                }
            }
            finally {
                reader.close();
            }
            return result.toString();
        }

        private BufferedReader open() throws IOException {
            InputStream in = new BufferedInputStream(new FileInputStream(file));
            if (zipped) {
                ZipInputStream zip = new ZipInputStream(in);
                boolean opened = false;
                try {
                    if (zip.getNextEntry() == null) {
                        throw new IOException("Empty log archive: " + file.getAbsolutePath());
                    }
                    opened = true;
                }
                finally {
                    if (!opened) {
                        zip.close();
                    }
                }
                in = zip;
            }
            return new BufferedReader(new InputStreamReader(in, "UTF-8"));
        }
    }
}
