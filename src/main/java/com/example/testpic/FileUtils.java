/*
 * Static file helpers: read a text file, delete a directory tree, unzip, copy a file and save a
 * bitmap. Unzip and copy go through copyStream, which moves data in 8 KB chunks and closes both
 * streams when done. Failures are logged and turned into an empty string or false. upZipFile is
 * the exception and throws.
 */
package com.example.testpic;

import android.graphics.Bitmap;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

public class FileUtils {

	// 读取文本文件，失败返回空串
	public static String readTxtFile(File file) {
		StringBuilder sb = new StringBuilder();
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
			String line;
			while ((line = reader.readLine()) != null) {
				// Every line, the last one included, ends with "\n", whatever line ending the file
				// used.
				sb.append(line).append("\n");
			}
			reader.close();
		} catch (IOException e) {
			Log.e("FileUtils", "read failed:" + file, e);
		}
		return sb.toString();
	}

	public static void deleteDirectory(String path) {
		File dir = new File(path);
		// listFiles returns null when the path is not a readable directory; then only deleting the
		// path itself is tried.
		File[] files = dir.listFiles();
		if (files != null) {
			for (File f : files) {
				if (f.isDirectory()) {
					// Subdirectories are emptied first because File.delete does not remove a
					// non-empty directory.
					deleteDirectory(f.getAbsolutePath());
				} else {
					f.delete();
				}
			}
		}
		// The directory itself goes last, after its contents.
		dir.delete();
	}

	// 解压zip到folderPath
	public static void upZipFile(File zipFile, String folderPath) throws ZipException, IOException {
		ZipFile zf = new ZipFile(zipFile);
		try {
			Enumeration<? extends ZipEntry> entries = zf.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				// Entry names are resolved against folderPath, so the archive's folder layout is
				// kept.
				File out = new File(folderPath, entry.getName());
				if (entry.isDirectory()) {
					out.mkdirs();
					continue;
				}
				// Parent folders are created here as well, because an archive may list a file
				// before its directory, or without it.
				out.getParentFile().mkdirs();
				copyStream(zf.getInputStream(entry), new FileOutputStream(out));
			}
		} finally {
			// The archive is closed even when extraction throws partway.
			zf.close();
		}
	}

	public static boolean copyFile(String oldPath, String newPath) {
		try {
			copyStream(new FileInputStream(oldPath), new FileOutputStream(newPath));
			return true;
		} catch (IOException e) {
			Log.e("FileUtils", "copy failed:" + oldPath, e);
			// Any IOException during opening or copying gives false.
			return false;
		}
	}

	public static void savePic(Bitmap bitmap, String path, Bitmap.CompressFormat format) {
		File file = new File(path);
		// Missing parent directories are created before writing.
		file.getParentFile().mkdirs();
		try {
			FileOutputStream out = new FileOutputStream(file);
			// Quality 90 applies to lossy formats such as JPEG; PNG ignores it.
			bitmap.compress(format, 90, out);
			out.flush();
			out.close();
		} catch (IOException e) {
			Log.e("FileUtils", "save failed:" + path, e);
		}
	}

	private static void copyStream(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		int count;
		while ((count = in.read(buffer)) != -1) {
			out.write(buffer, 0, count);
		}
		// Both streams are closed only after the full copy.
		in.close();
		out.close();
	}
}
