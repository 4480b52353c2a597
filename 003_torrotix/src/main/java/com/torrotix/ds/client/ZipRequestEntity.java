/*
 * Streams a zip archive of the files from a FileLister as an HTTP request body, one entry per
 * listed file, named by its path relative to the lister's base directory. The archive is built
 * while it is written, so its length is reported as unknown (-1). Each writeRequest call lists and
 * zips the files again, which is why the entity reports itself repeatable.
 */
package com.torrotix.ds.client;

import com.torrotix.commons.fileutils.filelister.FileLister;
import com.torrotix.commons.fileutils.filelister.TypedFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.httpclient.methods.RequestEntity;

public class ZipRequestEntity implements RequestEntity {
    /**
     * Provides both the base directory and the relative paths that are read on every write.
     */
    private FileLister lister;

    public ZipRequestEntity(FileLister lister) {
        this.lister = lister;
    }

    @Override
    public long getContentLength() {
        return -1;
    }

    @Override
    public String getContentType() {
        return "application/zip";
    }

    @Override
    public boolean isRepeatable() {
        return true;
    }

    @Override
    public void writeRequest(OutputStream requestOutput) throws IOException {
        ZipOutputStream zipOutput = new ZipOutputStream(requestOutput);

        writeAllFilesToStream(zipOutput);

        zipOutput.flush();
        // Closing writes the zip central directory and also closes requestOutput.
        zipOutput.close();
    }

    private void writeAllFilesToStream(ZipOutputStream zipOutput)
            throws IOException, FileNotFoundException {
        for (TypedFile typedFile : lister.list()) {
            addZipEntryForFile(zipOutput, typedFile);
        }
    }

    private void addZipEntryForFile(ZipOutputStream zipOutput, TypedFile typedFile)
            throws FileNotFoundException, IOException {
        String filePath = typedFile.path();
        // Listed paths are resolved against lister.base() to find the file on disk.
        File file = new File(lister.base(), filePath);

        zipOutput.putNextEntry(getZipEntry(filePath, file));

        writeFileToStream(zipOutput, file);

        zipOutput.closeEntry();
    }

    private void writeFileToStream(ZipOutputStream zipOutput, File file)
            throws FileNotFoundException, IOException {
        FileInputStream fileInput = new FileInputStream(file);

        try {
            int len;
            byte[] buf = new byte[1024];

            // read returns -1 at end of file, which ends the loop.
            while ((len = fileInput.read(buf)) > 0) {
                zipOutput.write(buf, 0, len);
            }
        }
        finally {
            fileInput.close();
        }
    }

    private ZipEntry getZipEntry(String filePath, File file) {
        ZipEntry entry = new ZipEntry(filePath);
        entry.setTime(file.lastModified());
        // The declared size is compared with the bytes written when the entry is closed, and
        // ZipOutputStream throws a ZipException if the file changed length in between.
        entry.setSize(file.length());
        return entry;
    }
}
