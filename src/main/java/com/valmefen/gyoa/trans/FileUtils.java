/*
 * Creates, tests, deletes and writes files under the external storage root, taking every name as a
 * path below it. write2SDFromInput creates the directory and then the file, copies a stream into
 * the file, and returns the file or null.
 */
package com.valmefen.gyoa.trans;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Files under external storage; every path is relative to its root.
 */
public class FileUtils {
	/**
	 * The root is read once, when the object is made, and it ends in "/" so names can simply be
	 * appended.
	 */
	private String SDPATH = Environment.getExternalStorageDirectory() + "/";

	/**
	 * createNewFile leaves an existing file in place, and that file is still returned. The
	 * IOException comes up when a parent directory is missing.
	 */
	public File createSDFile(String fileName) throws IOException {
		File file = new File(SDPATH + fileName);
		file.createNewFile();
		return file;
	}

	/**
	 * mkdirs also makes missing parent directories; its result is ignored, and the File is
	 * returned either way.
	 */
	public File createSDDir(String dirName) {
		File dir = new File(SDPATH + dirName);
		dir.mkdirs();
		return dir;
	}

	public boolean isFileExist(String fileName) {
		return new File(SDPATH + fileName).exists();
	}

	public boolean delFile(String fileName) {
		return new File(SDPATH + fileName).delete();
	}

	/**
	 * Path and name are joined without a separator, so path must end in "/": path "gyoa/" and name
	 * "a.txt" give root + "gyoa/a.txt". Opening a FileOutputStream truncates an existing file, so
	 * its old contents are replaced.
	 */
	public File write2SDFromInput(String path, String fileName, InputStream input) {
		File file = null;
		OutputStream output = null;
		try {
			createSDDir(path);
			file = createSDFile(path + fileName);
			output = new FileOutputStream(file);
			// The stream is copied in 4 KiB blocks until read returns -1.
			byte buffer[] = new byte[4 * 1024];
			int len;
			while ((len = input.read(buffer)) != -1) {
				output.write(buffer, 0, len);
			}
			output.flush();
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure returns null, but a file already created or partly written stays on
			// storage.
			file = null;
		} finally {
			try {
				// Only the output is closed; the input stream stays with the caller.
				if (output != null) output.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return file;
	}
}
