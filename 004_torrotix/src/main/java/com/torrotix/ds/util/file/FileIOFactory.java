package com.torrotix.ds.util.file;

import com.ibm.uclab.csrepl.codestation.FileMetadata;
import com.torrotix.commons.fileutils.FileUtils;
import com.torrotix.commons.fileutils.filelister.FileListerBuilder;
import com.torrotix.commons.util.IO;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.SequenceInputStream;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.apache.commons.fileupload.FileItemIterator;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.io.IOUtils;

/**
 * This is to provide an easy way to test IO methods without having to actually deal with the file system.
 * THIS CLASS ONLY SETS THINGS UP FOR EASILY TESTING.
 * If you diagnose IO errors, please look at the underlying methods called from this class.
 */
public class FileIOFactory implements FileFactory {

	/**
	 * Implementation of method to write from an input stream to an output stream
	 * @see com.torrotix.ds.util.file.FileFactory#copy(java.io.InputStream, java.io.OutputStream)
	 */
	public OutputStream copy(InputStream input, OutputStream output) throws IOException {
		// Returns the same stream it was given so calls can be chained.
		IO.copy(input, output);
		return output;
	}

	/**
	 * Implementation of method to copy from an input stream to an existing file
	 * @see com.torrotix.ds.util.file.FileFactory#copy(java.io.InputStream, java.io.File)
	 */
	public void copy(InputStream inputStream, File file) throws IOException {
		// Same delegation as copyStreamToFile.
		IO.copy(inputStream, file);
	}

	/**
	 * Implementation of the method that copies the content from one input stream to a writer
	 * @see com.torrotix.ds.util.file.FileFactory#copy(java.io.InputStream, java.io.Writer)
	 */
	public Writer copy(InputStream in, Writer writer) throws IOException {
		// This Commons IO overload decodes the bytes with the platform default charset.
		IOUtils.copy(in, writer);
		return writer;
	}

	/**
	 * Implementation for the method that copies the content of a file and adds a digest to the result
	 * @see com.torrotix.ds.util.file.FileFactory#copyAndDigest(java.io.DataInputStream, java.io.File, long, java.security.MessageDigest)
	 */
	public long copyAndDigest(DataInputStream dataIn, File file, long length, MessageDigest digest)
			throws IOException {
		// The returned length comes straight from IO.copyAndDigest.
		return IO.copyAndDigest(dataIn, file, length, digest);
	}

	/**
	 * Implementation for the method that copies the content of a file and adds a digest to the result
	 * @see com.torrotix.ds.util.file.FileFactory#copyAndDigest(java.io.DataInputStream, java.io.File, java.security.MessageDigest)
	 */
	public void copyAndDigest(DataInputStream dataIn, File file, MessageDigest digest)
			throws IOException {
		IO.copyAndDigest(dataIn, file, digest);
	}

	/**
	 * Implementation for the method that copies a file (and its content) from one location to another
	 * @see com.torrotix.ds.util.file.FileFactory#copyFile(java.io.File, java.io.File)
	 */
	public void copyFile(File source, File target) throws IOException {
		FileUtils.copyFile(source, target);

	}

	/**
	 * Implementation for the method that copies the content of an input stream to a file
	 * @see com.torrotix.ds.util.file.FileFactory#copyStreamToFile(java.io.InputStream, java.io.File)
	 */
	public void copyStreamToFile(InputStream inputStream, File file) throws IOException {
		IO.copy(inputStream, file);
	}

	/**
	 * Implementation for the method that wraps a given output stream in a buffer
	 * @see com.torrotix.ds.util.file.FileFactory#createBufferedOutputStream(java.io.OutputStream)
	 */
	public BufferedOutputStream createBufferedOutputStream(OutputStream out) {
		// Uses the JDK default buffer size of 8192 bytes.
		return new BufferedOutputStream(out);
	}

	/**
	 * Implementation for the method that wraps a given output stream in a buffer
	 * @see com.torrotix.ds.util.file.FileFactory#createBufferedOutputStream(java.io.OutputStream, int)
	 */
	public BufferedOutputStream createBufferedOutputStream(OutputStream out, int size) {
		// size must be positive, or the constructor throws IllegalArgumentException.
		return new BufferedOutputStream(out, size);
	}

	/**
	 * Implementation for the method that creates a buffered reader based on an input stream reader
	 * @see com.torrotix.ds.util.file.FileFactory#createBufferedReader(java.io.InputStreamReader)
	 */
	public BufferedReader createBufferedReader(InputStreamReader inputStreamReader) {
		return new BufferedReader(inputStreamReader);
	}

	/**
	 * Implementation for the method that creates a byte array input stream
	 * @see com.torrotix.ds.util.file.FileFactory#createByteArrayInputStream(byte[])
	 */
	public InputStream createByteArrayInputStream(byte[] bytes) {
		// The stream reads the given array directly, so later changes to the array show through.
		return new ByteArrayInputStream(bytes);
	}

	/**
	 * Implementation for the method that creates a new data input stream based on an input stream
	 * @see com.torrotix.ds.util.file.FileFactory#createDataInputStream(java.io.InputStream)
	 */
	public DataInputStream createDataInputStream(InputStream inputStream) {
		return new DataInputStream(inputStream);
	}

	/**
	 * Implementation for the method that creates a file base on a parent directory and a given file name
	 * @see com.torrotix.ds.util.file.FileFactory#createFile(java.io.File, java.lang.String)
	 */
	public File createFile(File parent, String child) {
		// Only builds a path object; nothing is created on disk.
		return new File(parent, child);
	}

	/**
	 * Implementation for the method that creates a file from a given path
	 * @see com.torrotix.ds.util.file.FileFactory#createFile(java.lang.String)
	 */
	public File createFile(String pathToFile) {
		// Only builds a path object; nothing is created on disk.
		return new File(pathToFile);
	}

	/**
	 * Implementation for the method that creates a file from a file name and a specific location
	 * @see com.torrotix.ds.util.file.FileFactory#createFile(java.lang.String, java.lang.String)
	 */
	public File createFile(String path, String filename) {
		// Only builds a path object; nothing is created on disk.
		return new File(path, filename);
	}

	/**
	 * Implementation for the method that creates a file input stream from a given file
	 * @see com.torrotix.ds.util.file.FileFactory#createFileInputStream(java.io.File)
	 */
	public FileInputStream createFileInputStream(File file) throws FileNotFoundException {
		// Throws FileNotFoundException if the file is missing, is a directory or cannot be read.
		// The caller closes the stream.
		return new FileInputStream(file);
	}

	/**
	 * Implementation for the method that creates a file lister builder for a given base directory
	 * @see com.torrotix.ds.util.file.FileFactory#createFileListerBuilder(java.io.File)
	 */
	public FileListerBuilder createFileListerBuilder(File baseDir) {
		return new FileListerBuilder(baseDir);
	}

	/**
	 * Implementation for the method that creates a new file meta data item
	 * @see com.torrotix.ds.util.file.FileFactory#createFileMetadata(com.ibm.uclab.csrepl.codestation.FileMetadata.Type, java.lang.String, long)
	 */
	public FileMetadata createFileMetadata(FileMetadata.Type type, String path, long length) {
		return new FileMetadata(type, path, length);
	}

	/**
	 * Implementation for the method that creates a file output stream for a given file
	 * @see com.torrotix.ds.util.file.FileFactory#createFileOutputStream(java.io.File)
	 */
	public OutputStream createFileOutputStream(File resultFile)
			throws FileNotFoundException {
		// Creates the file or truncates an existing one. The caller closes the stream.
		return new FileOutputStream(resultFile);
	}
	
	/**
	 * Implementation for the method that creates an input stream reader using a given charset
	 * @see com.torrotix.ds.util.file.FileFactory#createInputStreamReader(java.io.InputStream, java.lang.String)
	 */
	public InputStreamReader createInputStreamReader(InputStream in, String charsetName)
			throws UnsupportedEncodingException {
		// An unknown charset name throws UnsupportedEncodingException.
		return new InputStreamReader(in, charsetName);
	}

	/**
	 * Implementation for the method that creates instance of servlet file upload
	 * @see com.torrotix.ds.util.file.FileFactory#createServletFileUpload()
	 */
	public ServletFileUpload createServletFileUpload() {
		return new ServletFileUpload();
	}

	/**
	 * Implementation for the method that creates a new instance of a string writer
	 * @see com.torrotix.ds.util.file.FileFactory#createStringWriter()
	 */
	public StringWriter createStringWriter() {
		return new StringWriter();
	}

	/**
	 * Implementation for the method that creates a new temp file
	 * @see com.torrotix.ds.util.file.FileFactory#createTempFile(java.lang.String, java.lang.String)
	 */
	public File createTempFile(String prefix, String suffix) throws IOException {
		// The file is created on disk in java.io.tmpdir. prefix needs at least three characters,
		// and a null suffix becomes ".tmp".
		return File.createTempFile(prefix, suffix);
	}

	/**
	 * Implementation for the method that creates a new instance of a zip archive output stream
	 * @see com.torrotix.ds.util.file.FileFactory#createZipArchiveOutputStream(java.io.BufferedOutputStream)
	 */
	public ZipArchiveOutputStream createZipArchiveOutputStream(
			BufferedOutputStream bufferedOutputStream) {
		return new ZipArchiveOutputStream(bufferedOutputStream);
	}

	/**
	 * Implementation for the method that creates a new instance of a zip archive output stream
	 * @see com.torrotix.ds.util.file.FileFactory#createZipArchiveOutputStream(java.io.File)
	 */
	public ZipArchiveOutputStream createZipArchiveOutputStream(File file)
			throws IOException {
		// Writing to a File lets Commons Compress seek back to fill in entry sizes, which the
		// stream-based constructors cannot do.
		return new ZipArchiveOutputStream(file);
	}

	/**
	 * @see com.torrotix.ds.util.file.FileFactory#createZipArchiveOutputStreamFromZip(java.io.File)
	 */
	public ZipArchiveOutputStream createZipArchiveOutputStreamFromZip(File zip)
			throws FileNotFoundException {
		// Opens the file through createFileOutputStream, so an override of that method also
		// applies here. The archive is written as a plain stream.
		return new ZipArchiveOutputStream(createFileOutputStream(zip));
	}

	/**
	 * Implementation for the method that creates a reference to a zip file
	 * @see com.torrotix.ds.util.file.FileFactory#createZipFile(java.io.File)
	 */
	public ZipFile createZipFile(File file) throws ZipException, IOException {
		// The caller must close the ZipFile to release the open file.
		return new ZipFile(file);
	}

	/**
	 * Implementation for the method that creates a zip input stream
	 * @see com.torrotix.ds.util.file.FileFactory#createZipInputStream(java.io.InputStream)
	 */
	public ZipInputStream createZipInputStream(InputStream inputStream) {
		return new ZipInputStream(inputStream);
	}

	/**
	 * Implementation for the method that creates a sequence input stream
	 * @see com.torrotix.ds.util.file.FileFactory#createSequenceInputStream(Enumeration<? extends InputStream>)
	 */
	public SequenceInputStream createSequenceInputStream(Enumeration<? extends InputStream> en) throws IOException {
		// Reads each stream in turn and closes each one when it is used up.
		return new SequenceInputStream(en);
	}

	/**
	 * Implementation for the method that deletes a given file
	 * @see com.torrotix.ds.util.file.FileFactory#delete(java.io.File)
	 */
	public void delete(File fileToDelete) throws IOException {
		IO.delete(fileToDelete);
	}

	/**
	 * Implementation for the method that creates a file item iterator from a servlet uploader and an http request
	 * @see com.torrotix.ds.util.file.FileFactory#getFileItemIteratorForRequest(javax.servlet.http.HttpServletRequest)
	 */
	public FileItemIterator getFileItemIteratorForRequest(
			HttpServletRequest request) throws IOException, FileUploadException {
		// Builds its own ServletFileUpload instead of calling createServletFileUpload, so
		// overriding that method does not change this one.
		ServletFileUpload fileUpload = new ServletFileUpload();
		return fileUpload.getItemIterator(request);
	}

	/**
	 * Implementation for the method that makes a series of directories
	 * @see com.torrotix.ds.util.file.FileFactory#makeDirectories(java.io.File)
	 */
	public void makeDirectories(File dirsToCreate) throws IOException {
		// Creates any missing parent directories as well.
		IO.mkdirs(dirsToCreate);
	}

	/**
	 * Implementation for the method that moves a file to a specific directory
	 * @see com.torrotix.ds.util.file.FileFactory#move(java.io.File, java.io.File)
	 */
	public void move(File source, File destination) throws IOException {
		IO.move(source, destination);
	}

	/**
	 * Implementation for the method that creates a byte array from a given file
	 * @see com.torrotix.ds.util.file.FileFactory#readFile(java.io.File)
	 */
	public byte[] readFile(File fileToRead) throws IOException {
		return IO.readFile(fileToRead);
	}

	/**
	 * Implementation for the method that reads a long from a data input stream
	 * @see com.torrotix.ds.util.file.FileFactory#readLong(java.io.DataInputStream)
	 */
	public long readLong(DataInputStream dataIn) throws IOException {
		// Reads eight big-endian bytes and throws EOFException if fewer remain.
		return dataIn.readLong();
	}

	/**
	 * Implementation for the method that reads in a string from a give file
	 * @see com.torrotix.ds.util.file.FileFactory#readText(java.io.File, java.nio.charset.Charset)
	 */
	public String readText(File body, Charset charset) throws IOException {
		// The input stream is opened here from the given file.
		return IO.readText(createFileInputStream(body), charset);
	}

	/**
	 * Implementation for the method that reads in a a string from an existing input stream
	 * @see com.torrotix.ds.util.file.FileFactory#readText(java.io.InputStream)
	 */
	public String readText(InputStream in) throws IOException {
		return IO.readText(in);
	}

	/**
	 * Implementation for the method that reads in a string from a given file
	 * @see com.torrotix.ds.util.file.FileFactory#readTextFile(java.io.File, java.nio.charset.Charset)
	 */
	public String readTextFile(File file, Charset charset) throws IOException {
		return IO.readTextFile(file, charset);
	}
	
	/**
	 * Implementation for the method that reads in a string from a given input stream
	 * @see com.torrotix.ds.util.file.FileFactory#readTextFromStream(java.io.InputStream, java.nio.charset.Charset)
	 */
	@Override
	public String readTextFromStream(InputStream inputStream, Charset charset) throws IOException {
		return IO.readText(inputStream, charset);		
	}

	/**
	 * Implementation for the method that reads in a string from a given data input stream
	 * @see com.torrotix.ds.util.file.FileFactory#readUTF(java.io.DataInputStream)
	 */
	public String readUTF(DataInputStream dataIn) throws IOException {
		// Expects a two-byte length followed by that many bytes of modified UTF-8, the format
		// written by DataOutputStream.writeUTF.
		return dataIn.readUTF();
	}

	/**
	 * Implementation for the method that unzips a zip to an output directory
	 * @see com.torrotix.ds.util.file.FileFactory#unzip(java.io.File, java.io.File)
	 */
	public File unzip(File zipFile, File outputDir) throws IOException {
		// Returns the output directory it was given, not a directory inside it.
		IO.unzip(zipFile, outputDir);
		return outputDir;
	}
	
	/**
	 * Implementation for the method that unzips a input stream to an output directory
	 * @see com.torrotix.ds.util.file.FileFactory#unzip(java.io.InputStream, java.io.File)
	 */
	public File unzip(InputStream zipInputStream, File outputDir) throws IOException {
		// Returns the output directory it was given, not a directory inside it.
		IO.unzip(zipInputStream, outputDir);
		return outputDir;
	}

	/**
	 * Implementation for the method that writes the content of the string to a text file
	 * @see com.torrotix.ds.util.file.FileFactory#writeTextFile(java.io.File, java.lang.String)
	 */
	public void writeTextFile(File file, String text) throws IOException {
		IO.writeTextFile(file, text);
	}
	
	/**
	 * Implementation for the method that writes the content of the string to a text file using a given character encoding
	 * @see com.torrotix.ds.util.file.FileFactory#writeTextFile(java.io.File, java.lang.String, java.nio.charset.Charset)
	 */
	public void writeTextFile(File file, String string, Charset charSet) throws IOException {
		IO.writeTextFile(file, string, charSet);
	}

	/**
	 * Implements the method to list all files at a given path that match a given name prefix
	 * @see com.torrotix.ds.util.file.FileFactory#listFilesWithPrefix(String path, String prefix)
	 */
	@Override
	public List<File> listFilesWithPrefix(String path, String prefix) {
		// Only names that start with prefix are accepted.
		FileNamePrefixFilter filter = new FileNamePrefixFilter(prefix);
		File tempFileDir = new File(path);
		// path must name a readable directory, because listFiles returns null otherwise.
		File[] files = tempFileDir.listFiles(filter);
		// The list is backed by the array and has a fixed size, so add and remove throw
		// UnsupportedOperationException.
		return Arrays.asList(files);
	}
}
