package com.renrevex.ge.files;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;

/**
 * 
 * This class provides access to files stored either in the application's
 * assets (internal location) or on the external storage (external location).
 * 
 */
public class Files {
	public static final int LOCATION_INTERNAL = 0;
	public static final int LOCATION_EXTERNAL = 1;
	private final Context context;
	/**
	 * External storage root with a trailing slash. Every external filename is resolved relative to
	 * it.
	 */
	protected final String sdcard;

	/**
	 * Constructor for the Files class that initializes the components
	 * of the Object. The external file location is taken from the
	 * external storage directory of the device.
	 * 
	 * @param context Context used to access the application's assets.
	 */
	public Files(Context context) {
		this.context = context;
		sdcard = Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
	}
	
	/**
	 * The caller owns the returned stream and must close it. Failures to open an asset, or a path
	 * that is a directory, surface as IllegalStateException. Other failures surface as a plain
	 * Exception.
	 */
	private InputStream getFileAsInputStream(int location, String filename) throws Exception {
		InputStream in = null;
		
		if (location == LOCATION_INTERNAL) {
			try {
				in = context.getAssets().open(filename);
			} catch (IOException ex) {
				throw new IllegalStateException(ex);
			}
		} else if (location == LOCATION_EXTERNAL) {
			if (!isExternalStorageAvailable())
				throw new Exception("Unable to open external file: SD Media not found");
			
			File file = new File(sdcard, filename);

			try {
				in = new FileInputStream(file);
			} catch (Exception ex) {
				if (file.isDirectory()) {
					throw new IllegalStateException(
						"Cannot open a stream to a directory: " + file + " (" + location + ")", ex
					);
				} else {
					throw new Exception(
						"Error reading file: " + file + " (" + location + ")", ex
					);
				}
			}
		} else {
			throw new Exception("Invalid location: " + location + " for file: " + filename);
		}
		
		return in;
	}
	
	/**
	 * Assets are read-only, so only the external location can be written.
	 */
	private OutputStream getFileAsOutputStream(int location, String filename) throws Exception {
		OutputStream out = null;
		
		if (location == LOCATION_INTERNAL)
			throw new Exception("Cannot write to internal file: " + filename);
		else if (location == LOCATION_EXTERNAL) {
			if (!isExternalStorageAvailable())
				throw new Exception("Unable to open external file: SD Media not found");
			
			File file = new File(sdcard, filename);
			
			// Parent directories are created only when the file is new and its parent is missing.
			// Failure to create them points to the write-storage permission.
			if (!file.exists() && !file.getParentFile().exists() && !file.getParentFile().mkdirs()) {
				throw new Exception(
					"Unable to create new file: " + file.getAbsolutePath() +
					" - Check for android.permission.WRITE_EXTERNAL_STORAGE"
				);
			}
			
			try {
				// An existing file is truncated, so its previous content is replaced.
				out = new FileOutputStream(file);
			} catch (Exception ex) {
				if (file.isDirectory()) {
					throw new Exception(
						"Cannot open a stream to a directory: " + file + " (" + location + ")", ex
					);
				} else {
					throw new Exception(
						"Error reading file: " + file + " (" + location + ")", ex
					);
				}
			}
		} else {
			throw new Exception("Invalid location: " + location + " for file: " + filename);
		}
		
		return out;
	}

	/**
	 * Permanently delete the file with the passed in filename.
	 * Only external files can be deleted.
	 * 
	 * @param location File location (LOCATION_INTERNAL or LOCATION_EXTERNAL).
	 * @param filename File Name of the file to delete.
	 * @return true if the file was deleted.
	 */
	public boolean delete(int location, String filename) {
		// Assets cannot be deleted. Unknown locations also return false.
		if (location == LOCATION_INTERNAL)
			return false;
		else if (location == LOCATION_EXTERNAL)
			return new File(sdcard, filename).delete();
		else
			return false;
	}

	/**
	 * This method is used to determine if the file exists in the
	 * given location.
	 * 
	 * @param location File location (LOCATION_INTERNAL or LOCATION_EXTERNAL).
	 * @param filename File Name of the file to test for existence.
	 * @return true if the file exists.
	 */
	public boolean exists(int location, String filename) {
		boolean exists = false;
		
		if (location == LOCATION_INTERNAL) {
			AssetManager assets = context.getAssets();
			
			try {
				// Assets have no existence query, so opening and closing one at once is the test.
				// Any IOException counts as absent, and an unknown location also yields false.
				assets.open(filename).close();
				
				exists = true;
			} catch (IOException ex) {
				exists = false;
			}
		} else if (location == LOCATION_EXTERNAL)
			exists = new File(sdcard, filename).exists();
		
		return exists;
	}

	/**
	 * This method will change a path specific, non-absolute file name
	 * into a absolute path using the external file location.
	 * 
	 * @param filename File Name of the file to change path.
	 * @return Absolute path to the file location.
	 */
	public String getExternalFilePath(String filename) {
		if (!isExternalStorageAvailable())
			throw new IllegalStateException("Unable to open external file: SD Media not found");
		
		File file = new File(sdcard, filename);
		
		try {
		    // The canonical path resolves "." and ".." segments. For example, "music/../a.ogg"
		    // becomes the sdcard root plus "a.ogg".
		    return file.getCanonicalPath();
		} catch (IOException ex) {
		    if (file.isDirectory()) {
		        throw new IllegalStateException(
		            "Cannot open a stream to a directory: " + file, ex
		        );
		    } else {
			    throw new IllegalStateException("Error reading file: " + file, ex);
		    }
		}
	}

	/**
	 * This method is used to determine if the file is pointing to a
	 * directory. Internal files are never reported as directories.
	 * 
	 * @param location File location (LOCATION_INTERNAL or LOCATION_EXTERNAL).
	 * @param filename File Name of the file to check.
	 * @return true if the file is a directory.
	 */
	public boolean isDirectory(int location, String filename) {
		if (location == LOCATION_INTERNAL)
			return false;
		else if (location == LOCATION_EXTERNAL)
			return new File(sdcard, filename).isDirectory();
		else
			return false;
	}

	/**
	 * This method is used to check if the external storage drive is mounted and available
	 * for use.
	 * 
	 * @return true if the external storage is mounted.
	 */
	public boolean isExternalStorageAvailable() {
		String state = Environment.getExternalStorageState();

		// Only MEDIA_MOUNTED counts. A read-only mount returns false, which blocks reads of
		// external files too.
		if (state.equals(Environment.MEDIA_MOUNTED))
		    return true;

		return false;
	}

	/**
	 * Determines the timestamp of the file when it was last modified.
	 * 
	 * @param location File location (LOCATION_INTERNAL or LOCATION_EXTERNAL).
	 * @param filename File Name of the file to check timestamp.
	 * @return Last modification time, or 0 for internal files.
	 */
	public long lastModified(int location, String filename) {
		// Assets carry no modification time. File.lastModified also returns 0 for a missing file,
		// so 0 does not distinguish the cases.
		if (location == LOCATION_INTERNAL)
			return 0;
		else if (location == LOCATION_EXTERNAL)
			return new File(sdcard, filename).lastModified();
		else
			return 0;
	}

	/**
	 * Method is used to read the file and return its data in byte format.
	 * 
	 * @param location File location (LOCATION_INTERNAL or LOCATION_EXTERNAL).
	 * @param filename File Name of the file to be read.
	 * @return Byte data of the file which has been read.
	 * @throws Exception
	 */
	public byte[] readFileAsByteArray(int location, String filename) throws Exception {
		InputStream in = null;
		
		try {
			in = getFileAsInputStream(location, filename);
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			// Reads in 16 KB chunks, but the whole file ends up held in memory.
			byte[] buffer = new byte[16384];
			int read;
			
			while ((read = in.read(buffer, 0, buffer.length)) != -1)
				bos.write(buffer, 0, read);
			
			bos.flush();
			return bos.toByteArray();
		} catch (IOException ex) {
			throw ex;
		} finally {
			// Close failures are ignored so they do not replace the result or an earlier
			// exception.
			if (in != null) {
				try {
					in.close();
				} catch (IOException ex) {}
			}
		}
	}

	/**
	 * Method is used to read the file and return its data as a UTF-8
	 * decoded string.
	 * 
	 * @param location File location (LOCATION_INTERNAL or LOCATION_EXTERNAL).
	 * @param filename File Name of the file to be read.
	 * @return Text content of the file which has been read.
	 * @throws Exception
	 */
	public String readFileAsString(int location, String filename) throws Exception {
		Reader reader = null;
		StringBuilder builder = new StringBuilder();
		char[] buffer = new char[16384];
		int read = 0;
		
		try {
			// Bytes are decoded as UTF-8 whatever the platform default charset is.
			reader = new InputStreamReader(getFileAsInputStream(location, filename), "UTF-8");
			
			// read returns -1 at end of stream. A zero-length read appends nothing.
			while ((read = reader.read(buffer, 0, buffer.length)) >= 0)
				builder.append(buffer, 0, read);
		} catch (UnsupportedEncodingException ex) {
			throw ex;
		} catch (IOException ex) {
			throw ex;
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException ex) {}
			}
		}
		
		return builder.toString();
	}

	/**
	 * Method is used to write the data into the file defined by the filename
	 * and stored in the specified file location.
	 * 
	 * @param location File location (LOCATION_INTERNAL or LOCATION_EXTERNAL).
	 * @param filename File Name of the file to be written.
	 * @param data Byte data of the file to be written.
	 * @throws Exception
	 */
	public void writeFileFromByteArray(int location, String filename, byte[] data) throws Exception {
		OutputStream out = null;
		
		try {
			out = getFileAsOutputStream(location, filename);
			out.write(data);
			out.flush();
		} catch (IOException ex) {
			throw ex;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException ex) {}
			}
		}
	}
}
