package com.torrotix.commons.util;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Stream, reader and file helpers. Text defaults to UTF-8. Methods that copy between streams
 * leave both streams open; the readText methods read to the end and close what they read.
 */
public final class IO {

    private static final int BUFFER_SIZE = 8192;

    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final Charset ASCII = Charset.forName("US-ASCII");

    private IO() {
    }

    //*********************************************************************************************
    //  Charsets, readers
    //*********************************************************************************************

    public static Charset utf8() {
        return UTF8;
    }

    public static Charset ascii() {
        return ASCII;
    }

    public static Reader reader(InputStream in) {
        return reader(in, UTF8);
    }

    public static Reader reader(InputStream in, Charset charset) {
        return new InputStreamReader(in, charset);
    }

    public static Reader reader(String text) {
        return new StringReader(text);
    }

    public static BufferedReader buffer(Reader reader) {
        return reader instanceof BufferedReader ? (BufferedReader) reader : new BufferedReader(reader);
    }

    /**
     * Closes quietly: null is ignored and an IOException from close is dropped.
     */
    public static void close(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            }
            catch (IOException e) {
                // nothing more can be done with a stream that fails to close
            }
        }
    }

    //*********************************************************************************************
    //  Reading
    //*********************************************************************************************

    /**
     * Reads UTF-8 text to the end of the stream and closes it.
     */
    public static String readText(InputStream in) throws IOException {
        return readText(in, UTF8);
    }

    public static String readText(InputStream in, Charset charset) throws IOException {
        return readText(reader(in, charset));
    }

    /**
     * Reads to the end of the reader and closes it.
     */
    public static String readText(Reader reader) throws IOException {
        try {
            StringBuilder sb = new StringBuilder();
            copy(reader, sb);
            return sb.toString();
        }
        finally {
            close(reader);
        }
    }

    public static String readTextFile(File file) throws IOException {
        return readTextFile(file, UTF8);
    }

    public static String readTextFile(File file, Charset charset) throws IOException {
        return readText(new FileInputStream(file), charset);
    }

    /**
     * Reads all bytes to the end of the stream; the stream is left open.
     */
    public static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        copy(in, out);
        return out.toByteArray();
    }

    public static byte[] readFile(File file) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            return read(in);
        }
        finally {
            close(in);
        }
    }

    /**
     * Reads and drops the rest of the stream.
     */
    public static void discard(InputStream in) throws IOException {
        byte[] buf = new byte[BUFFER_SIZE];
        while (in.read(buf) >= 0) {
            // dropped
        }
    }

    //*********************************************************************************************
    //  Writing
    //*********************************************************************************************

    /**
     * Writes the text as UTF-8 and flushes; the stream is left open.
     */
    public static void writeText(OutputStream out, String text) throws IOException {
        Writer writer = new OutputStreamWriter(out, UTF8);
        writer.write(text);
        writer.flush();
    }

    public static void writeTextFile(File file, String text) throws IOException {
        writeTextFile(file, text, UTF8);
    }

    /**
     * Creates or replaces the file.
     */
    public static void writeTextFile(File file, String text, Charset charset) throws IOException {
        Writer writer = new OutputStreamWriter(new FileOutputStream(file), charset);
        try {
            writer.write(text);
        }
        finally {
            writer.close();
        }
    }

    //*********************************************************************************************
    //  Copying
    //*********************************************************************************************

    /**
     * Copies to the end of the input.
     * @return the number of bytes copied
     */
    public static long copy(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[BUFFER_SIZE];
        long total = 0;
        int n;
        while ((n = in.read(buf)) >= 0) {
            out.write(buf, 0, n);
            total += n;
        }
        return total;
    }

    /**
     * Copies at most limit bytes.
     * @return the number of bytes copied
     */
    public static long copy(InputStream in, OutputStream out, long limit) throws IOException {
        byte[] buf = new byte[BUFFER_SIZE];
        long total = 0;
        while (total < limit) {
            int n = in.read(buf, 0, (int) Math.min(buf.length, limit - total));
            if (n < 0) {
                break;
            }
            out.write(buf, 0, n);
            total += n;
        }
        return total;
    }

    /**
     * Writes the stream into the file, creating or replacing it.
     */
    public static long copy(InputStream in, File file) throws IOException {
        OutputStream out = new FileOutputStream(file);
        try {
            return copy(in, out);
        }
        finally {
            out.close();
        }
    }

    /**
     * Writes the file's bytes to the stream.
     */
    public static long copy(File file, OutputStream out) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            return copy(in, out);
        }
        finally {
            close(in);
        }
    }

    /**
     * Copies characters to the end of the reader (Writer and StringBuilder are both Appendable).
     */
    public static long copy(Reader reader, Appendable out) throws IOException {
        char[] buf = new char[BUFFER_SIZE];
        long total = 0;
        int n;
        while ((n = reader.read(buf)) >= 0) {
            out.append(java.nio.CharBuffer.wrap(buf, 0, n));
            total += n;
        }
        return total;
    }

    /**
     * Copies length bytes, or to the end of the input when length is negative, feeding every byte
     * to each digest.
     * @return the bytes of length that could not be read because the input ended early (0 when
     *         length is negative)
     */
    public static long copyAndDigest(InputStream in, OutputStream out, long length,
            MessageDigest[] digests) throws IOException {
        byte[] buf = new byte[BUFFER_SIZE];
        long remaining = length;
        while (length < 0 || remaining > 0) {
            int max = length < 0 ? buf.length : (int) Math.min(buf.length, remaining);
            int n = in.read(buf, 0, max);
            if (n < 0) {
                break;
            }
            out.write(buf, 0, n);
            for (MessageDigest digest : digests) {
                digest.update(buf, 0, n);
            }
            remaining -= n;
        }
        return length < 0 ? 0 : remaining;
    }

    /**
     * Copies length bytes of the input into the file (created or replaced).
     * @return the bytes not read because the input ended early
     */
    public static long copyAndDigest(InputStream in, File file, long length, MessageDigest digest)
            throws IOException {
        OutputStream out = new FileOutputStream(file);
        try {
            return copyAndDigest(in, out, length, new MessageDigest[] {digest});
        }
        finally {
            out.close();
        }
    }

    /**
     * Copies the input to its end into the file (created or replaced).
     */
    public static void copyAndDigest(InputStream in, File file, MessageDigest digest)
            throws IOException {
        copyAndDigest(in, file, -1, digest);
    }

    /**
     * Writes the whole file to the stream.
     */
    public static void copyAndDigest(File file, OutputStream out, MessageDigest digest)
            throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            copyAndDigest(in, out, -1, new MessageDigest[] {digest});
        }
        finally {
            close(in);
        }
    }

    /**
     * A new SHA-256 digest, which every Java platform provides.
     */
    public static MessageDigest sha256Digester() {
        try {
            return MessageDigest.getInstance("SHA-256");
        }
        catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 is not available", e);
        }
    }

    //*********************************************************************************************
    //  Files
    //*********************************************************************************************

    /**
     * Deletes a file, or a directory with everything below it; a missing file is not an error.
     * Symbolic links are removed, not followed.
     */
    public static void delete(File file) throws IOException {
        if (file.isDirectory() && !java.nio.file.Files.isSymbolicLink(file.toPath())) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    delete(child);
                }
            }
        }
        if (!file.delete() && (file.exists() || java.nio.file.Files.isSymbolicLink(file.toPath()))) {
            throw new IOException("Could not delete " + file);
        }
    }

    public static void mkdirs(File dir) throws IOException {
        if (!dir.mkdirs() && !dir.isDirectory()) {
            throw new IOException("Could not create directory " + dir);
        }
    }

    /**
     * Renames, or copies and deletes when a rename is not possible (another file system).
     */
    public static void move(File source, File destination) throws IOException {
        if (!source.renameTo(destination)) {
            if (source.isDirectory()) {
                throw new IOException("Could not move directory " + source + " to " + destination);
            }
            InputStream in = new FileInputStream(source);
            try {
                copy(in, destination);
            }
            finally {
                close(in);
            }
            delete(source);
        }
    }

    /**
     * The files directly in the directory, sorted by name; empty when it is not a directory.
     */
    public static List<File> listFiles(File dir) {
        File[] files = dir.listFiles();
        if (files == null) {
            return Collections.emptyList();
        }
        Arrays.sort(files);
        return new ArrayList<File>(Arrays.asList(files));
    }

    public static void unzip(File zipFile, File outputDir) throws IOException {
        InputStream in = new FileInputStream(zipFile);
        try {
            unzip(in, outputDir);
        }
        finally {
            close(in);
        }
    }

    /**
     * Extracts every entry below outputDir. An entry whose name leads outside outputDir fails
     * with IOException. The stream is read to the end of the archive and left open.
     */
    public static void unzip(InputStream in, File outputDir) throws IOException {
        ZipInputStream zipIn = new ZipInputStream(in);
        String root = outputDir.getCanonicalPath() + File.separator;
        ZipEntry entry;
        while ((entry = zipIn.getNextEntry()) != null) {
            File target = new File(outputDir, entry.getName());
            if (!(target.getCanonicalPath() + File.separator).startsWith(root)) {
                throw new IOException("Zip entry outside the target directory: " + entry.getName());
            }
            if (entry.isDirectory()) {
                mkdirs(target);
            }
            else {
                mkdirs(target.getParentFile());
                copy(zipIn, target);
                if (entry.getTime() != -1) {
                    target.setLastModified(entry.getTime());
                }
            }
            zipIn.closeEntry();
        }
    }
}
