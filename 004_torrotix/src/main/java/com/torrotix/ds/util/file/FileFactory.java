package com.torrotix.ds.util.file;

import com.ibm.uclab.csrepl.codestation.FileMetadata;
import com.torrotix.commons.fileutils.filelister.FileListerBuilder;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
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
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.apache.commons.fileupload.FileItemIterator;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

/**
 * Factory that deals with file I/O. This is to ease testing and to allow all I/O
 * access to be changed from a single place if needed. 
 */
public interface FileFactory {

	/**
	 * Treats the input and output streams as byte streams and copies the content from the former to the latter.
	 * @param input The input I/O content is read from
	 * @param output The output I/O content is written to
	 * @return The output byte stream
	 */
	public abstract OutputStream copy(InputStream input, OutputStream output) throws IOException ;

	/**
	 * Copies an input stream to a file
	 * @param in The input stream to copy
	 * @param file The file we're copying in to
	 */
	public abstract void copy(InputStream in, File file) throws IOException;

	/**
	 * Writes the content from an input stream to a written stream.
	 * @param in The input the content is read from
	 * @param writer The writer the content is written to
	 * @return The output writer
	 */
	public abstract Writer copy(InputStream in, Writer writer) throws IOException;

	/**
	 * Copies and digest the contents of a file from a data stream
	 * @param dataIn The data inputstream we are reading from
	 * @param file The file we are copying to
	 * @param length The length of the original file
	 * @param digest The digest to digest the copied file
	 * @return The length of the copied and digested file
	 */
	public abstract long copyAndDigest(DataInputStream dataIn, File file,
			long length, MessageDigest digest) throws IOException;
	
	/**
	 * Copies and digest the contents of a file from a data stream
	 * @param dataIn The data inputstream we are reading from
	 * @param file The file we are copying to
	 * @param digest The digest to digest the copied file
	 */
	public abstract void copyAndDigest(DataInputStream dataIn, File file,
			MessageDigest digest) throws IOException;

	/**
	 * Copies file content from the source file to the target location
	 * @param sourceFile The file containing the source file content 
	 * @param destinationFile The file the content is being copied to 
	 */
	public abstract void copyFile(File sourceFile, File destinationFile) throws IOException;

	/**
	 * Copies the content of an input stream to a file
	 * @param inputStream The source input stream, containing the content
	 * @param file The file to copy the input stream content to 
	 */
	public abstract void copyStreamToFile(InputStream inputStream, File file) throws IOException;

	/**
	 * Creates a buffered output stream
	 * @param out The output stream to be wrapped in a buffer
	 * @return The new buffered output stream
	 */
	public abstract BufferedOutputStream createBufferedOutputStream(OutputStream out);
	
	/**
	 * Creates a buffered output stream
	 * @param out The output stream to be wrapped in a buffer
	 * @param bufferSize The size of the buffer
	 * @return The new buffered output stream
	 */
	public abstract BufferedOutputStream createBufferedOutputStream(OutputStream out, int bufferSize);

	/**
	 * Creates a buffered reader
	 * @param inputStreamReader The input stream reader to wrap
	 * @return The buffered reader wrapping the input stream reader
	 */
	public abstract BufferedReader createBufferedReader(InputStreamReader inputStreamReader);

	/**
	 * Creates a byte array input stream
	 * @param bytes The content to place in the byte array
	 * @return The newly created byte array input stream
	 */
	public abstract InputStream createByteArrayInputStream(byte[] bytes);

	/**
	 * Creates a data input stream to read in 
	 * @param inputStream The input stream to be read in as a data stream
	 * @return The new data input stream
	 */
	public abstract DataInputStream createDataInputStream(InputStream inputStream);

	/**
	 * Creates a file
	 * @param parentDir The parent directory of the file
	 * @param fileName The name of the file
	 * @return The newly created file
	 */
	public abstract File createFile(File parentDir, String fileName);

	/**
	 * Creates a file
	 * @param pathName The name of the path containing the file
	 * @param filename The name of the file
	 * @return The newly created file
	 */
	public abstract File createFile(String pathName, String filename);

	/**
	 * Creates a file from a path including the file name
	 * @param filename The name of the file
	 * @return The newly created file
	 */
	public abstract File createFile(String filename);

	/**
	 * Creates a file stream to read the contents of a file
	 * @param file The file to use for the file stream
	 * @return A new file input stream
	 */
	public abstract FileInputStream createFileInputStream(File file) throws FileNotFoundException;

	/**
	 * Creates a file lister builder for inspection of a given file
	 * @param fileToList The base file to be inspected
	 * @return The newly created instance of fileListerBuilder
	 */
	public abstract FileListerBuilder createFileListerBuilder(File fileToList);

	/**
	 * Creates a file metadata instance to hold a file's meta data
	 * @param type The type of file
	 * @param fullName The full file name to refer too 
	 * @param length The numerical length of the file
	 * @return The newly created file meta data instance
	 */
	public abstract FileMetadata createFileMetadata(FileMetadata.Type type, String fullName, long length);

	/**
	 * Wraps a given file in a file output stream
	 * @param resultFile The file to wrap and provide output for
	 * @return The newly created file output stream
	 */
	public abstract OutputStream createFileOutputStream(File resultFile)
			throws FileNotFoundException;

	/**
	 * Returns a new instance of the file servlet uploader
	 * @return A servlet file uploader
	 */
	public abstract ServletFileUpload createServletFileUpload();

	/**
	 * Returns a new instance of the string writer. Used to represent a file as a writable string
	 * @return A new instance of string writer
	 */
	public abstract StringWriter createStringWriter();

	/**
	 * Creates temp file for building and constructing data
	 * @param prefix The prefix of the temp file
	 * @param suffix The file type suffix of the temp file (denoted by .suffix)
	 * @return The newly created temp file
	 */
	public abstract File createTempFile(String prefix, String suffix) throws IOException;

	/**
	 * Gets a reference to a zip file to use
	 * @param file The zip file to build a reference with
	 * @return The newly created zip file
	 */
	public abstract ZipFile createZipFile(File file) throws IOException;

	/**
	 * Creates a new zip archive outputstream to produce a zip file
	 * @param bufferedOutputStream The buffered output stream to be placed into a zip file
	 * @return Returns a new instance of the zip archive outputstream to produce new zip files
	 */
	public abstract ZipArchiveOutputStream createZipArchiveOutputStream(BufferedOutputStream bufferedOutputStream);
	
	/**
	 * Creates a new zip archive outputstream to produce a zip file
	 * @param file The file to use as the zip file
	 * @return The newly created zip archive outputstream 
	 */
	public abstract ZipArchiveOutputStream createZipArchiveOutputStream(File file) throws IOException;
	
	/**
	 * Creates a new zip archive outputstream to produce a zip file
	 * @param zip The zip file to create using the given zip file 
	 * @return The newly created zip archive outputstream 
	 */
	public abstract ZipArchiveOutputStream createZipArchiveOutputStreamFromZip(File zip)
			throws FileNotFoundException;


	/**
	 * Reads in a given zip file
	 * @param inputStream The input stream to use as a stream for the zip content
	 * @return A newly created zip input stream
	 */
	public abstract ZipInputStream createZipInputStream(InputStream inputStream);

	/**
	 * Deletes a given file
	 * @param fileToDelete The file to delete
	 */
	public abstract void delete(File fileToDelete) throws IOException;

	/**
	 * Creates a new file item iterator based on the servlet uploader and http request
	 * @param request The servlet request to pull data from
	 * @return An iterator for uploaded file items
	 */
	public abstract FileItemIterator getFileItemIteratorForRequest(
			HttpServletRequest request) throws IOException, FileUploadException;

	/**
	 * Creates a series of directories
	 * @param dirsToCreate The series of directories 
	 */
	public abstract void makeDirectories(File dirsToCreate) throws IOException;

	/**
	 * Moves a file to a given location
	 * @param startLocation The file to move
	 * @param destination The location to move the file to
	 */
	public abstract void move(File startLocation, File destination) throws IOException;

	/**
	 * Creates a byte array for a given file
	 * @param file The file to turn into a byte array
	 * @return The byte array for the given file
	 */
	public abstract byte[] readFile(File file) throws IOException;

	/**
	 * Reads a long from a data input stream
	 * @param in The data input stream to read a long from
	 * @return The long read from the data input stream
	 */
	public abstract long readLong(DataInputStream in) throws IOException;
	
	/**
	 * Reads a string from a file
	 * @param bodyFile The file to read the string content from
	 * @param charset The character set to use while reading in the file
	 * @return The string contained within the file
	 */
	public abstract String readText(File bodyFile, Charset charset) throws IOException;

	/**
	 * Reads a string from an inputstream
	 * @param in The input stream to read from
	 * @return The string contained within the input stream
	 */
	public abstract String readText(InputStream in) throws IOException;
	
	/**
	 * Reads in a string from a given file
	 * @param file The file to read from
	 * @param charset The character set to use while reading in the file
	 * @return The string contained within the given file
	 */
	public abstract String readTextFile(File file, Charset charset) throws IOException;
	
	/**
	 * Reads in a string from a given text stream
	 * @param inputStream The input stream to read from
	 * @param charset The character set to use while reading in the stream
	 * @return The string contained within the given stream
	 */
	public abstract String readTextFromStream(InputStream inputStream, Charset charset) throws IOException;
	
	/**
	 * Reads a string from a data input stream
	 * @param in The data input stream to read from
	 * @return String contained within the data input stream
	 */
	public abstract String readUTF(DataInputStream in) throws IOException;

	/**
	 * Unzips a file to a specified location
	 * @param zipFile The zip file to unzip
	 * @param outputDirectory The location to unzip the zip file to
	 * @return The file pointing at the root of the given zipped file content location
	 */
	public abstract File unzip(File zipFile, File outputDirectory) throws IOException;
	
	/**
	 * Unzips an input stream to a specified location
	 * @param zipInputStream The input stream containing the zipped content
	 * @param outputDirectory The location to unzip the zip input stream to
	 * @return The file pointing at the root of the given zipped file content location
	 */
	public abstract File unzip(InputStream zipInputStream, File outputDirectory) throws IOException;

	/**
	 * Writes the content of a string to a text file
	 * @param file The file to write the text to
	 * @param text The string to write to the text file
	 */
	public abstract void writeTextFile(File file, String text) throws IOException;
	
	/**
	 * Writes the content of a string to a text file using the given character encoding
	 * @param file The file to write the text to
	 * @param string The string to write to the text file
	 * @param charSet The character set to use while writing the text string
	 */
	public abstract void writeTextFile(File file, String string, Charset charSet) throws IOException;

	/**
	 * Creates a new input stream reader from a given input stream using a given charset
	 * @param in The input stream to read from
	 * @param format The charset name to use while reading the stream
	 * @return The input stream reader for a given input stream
	 */
	public abstract InputStreamReader createInputStreamReader(InputStream in,
			String format) throws UnsupportedEncodingException;

	/**
	 * Creates a sequence input stream from a given enumeration of input streams
	 * @param en The enumeration to use to create the sequence input stream
	 * @return The sequence input stream created from the enumeration
	 */
	public abstract SequenceInputStream createSequenceInputStream(
			Enumeration<? extends InputStream> en) throws IOException;

	/**
	 * Lists files with a given name prefix
	 * @param path The location to search in for files
	 * @param prefix The prefix to search for
	 * @return List of all files at a given location that match the specified prefix
	 */
	public abstract java.util.List<File> listFilesWithPrefix(
			String path, String prefix);

}
