/*
 * Works on path strings and java.io.File: it splits names into directory, base and extension,
 * moves, copies and recursively deletes files, measures external storage, and matches directory
 * entries against a glob. moveFile tries a rename first, then falls back to copyFile followed by
 * deleteFile. Failure is reported through a boolean, null or zero rather than by throwing.
 */
package com.torsazo.appstore.util;

import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.regex.Pattern;

public class FileUtils {

	/**
	 * Returns the text before the last '.', or the path whole when there is no dot at all, so
	 * "a/b.tar.gz" gives "a/b.tar" and "README" gives "README".
	 */
	public static String removeExtension(String path) {
		String s = "";
		if (TextUtils.isEmpty(path)) {
			return s;
		}
		int el = path.lastIndexOf(".");
		if (el != -1) {
			s = path.substring(0, el);
		} else {
			s = path;
		}
		return s;
	}

	/**
	 * Returns the text after the last '.', so "a/b.tar.gz" gives "gz". A path with no dot, or one
	 * ending in a dot, gives an empty string.
	 */
	public static String getExtension(String path) {
		String s = "";
		if (TextUtils.isEmpty(path)) {
			return s;
		}
		int el = path.lastIndexOf(".");
		if (el != -1) {
			s = path.substring(el + 1, path.length());
			if (TextUtils.isEmpty(s)) {
				s = "";
			}
		}
		return s;
	}

	public static String getParentDir(String path) {
		// A path with no separator gives an empty string, and so does a single leading separator,
		// as in "/a".
		int sl = path.lastIndexOf(File.separator);
		if (sl != -1)
			return path.substring(0, sl);
		return "";
	}

	public static String getBaseName(String path) {
		String s = "";
		if (TextUtils.isEmpty(path)) {
			return s;
		}

		int sl = path.lastIndexOf(File.separator);
		// A separator at index 0 or at the very end skips the stripping, so "/a.txt" and "a/" come
		// back unchanged, while "x/y.txt" gives "y".
		if (sl > 0 && sl != path.length() - 1) {
			s = path.substring(sl + 1, path.length());
			s = removeExtension(s);
		} else {
			s = path;
		}

		return s;
	}

	public static boolean moveFile(String src, String dest,
			boolean deleteNewIfExists, boolean copyFirst) {
		File s = new File(src);
		if (!s.exists())
			return false;
		File d = new File(dest);
		// An existing destination blocks the move unless deleteNewIfExists is set, in which case
		// it is removed first.
		if (d.exists()) {
			if (!deleteNewIfExists)
				return false;
			d.delete();
		}
		boolean ok = false;
		if (!copyFirst) {
			ok = s.renameTo(d);
		}
		// The copy path runs when the rename fails or copyFirst is set. The source is deleted only
		// after a successful copy, so a failed copy leaves it in place.
		if (ok)
			return true;
		ok = copyFile(s, d);
		if (ok)
			deleteFile(src);
		return ok;
	}

	public static boolean fileExists(String path) {
		return TextUtils.isEmpty(path) ? false : new File(path).exists();
	}

	@SuppressWarnings("resource")
	public static boolean copyFile(File s, File d) {
		FileInputStream is = null;
		FileOutputStream os = null;
		// A missing source returns false without touching the destination.
		if (s.exists()) {
			if (d.exists())
				d.delete();
			final byte[] buffer;
			try {
				buffer = new byte[1024];
			} catch (OutOfMemoryError e) {
				Log.e("FileUtils", FileUtils.getStackTraceString(e));
				return false;
			}
			int n = 0;
			try {
				is = new FileInputStream(s);
				os = new FileOutputStream(d);
				while (-1 != (n = is.read(buffer))) {
					os.write(buffer, 0, n);
				}
				// Returning inside try still runs the finally block, so both streams are closed
				// before the caller sees true.
				return true;
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {
					}
				}
				if (os != null) {
					try {
						os.close();
					} catch (IOException e) {
					}
				}
			}
			// This line is reached only after an exception, so a partially written destination is
			// removed.
			d.delete();
		}
		return false;
	}

	public static boolean deleteFile(String path) {
		// An empty path and a path that does not exist both count as success.
		if (TextUtils.isEmpty(path)) {
			return true;
		}
		File f = new File(path);
		if (f != null && f.exists()) {
			if (f.isDirectory()) {
				// Children are removed depth-first before the directory itself, since a non-empty
				// directory cannot be deleted. The first failure stops the walk and returns false.
				String sub[] = f.list();
				for (String s : sub) {
					boolean success = deleteFile(path + File.separator + s);
					if (!success) {
						return false;
					}
				}
			}
			return f.delete();
		}
		return true;
	}

	public static boolean ensureDirectory(String path) {
		File dir = new File(path);
		// If the path exists as a regular file, mkdirs cannot create it and false is returned.
		if (!(dir.exists() && dir.isDirectory())) {
			return dir.mkdirs();
		} else
			return true;
	}

	public static long getUsableExternalSize() {
		long size = 0;
		String sd;
		try {
			sd = android.os.Environment.getExternalStorageState();
		} catch (Exception e) {
			e.printStackTrace();
			return size;
		}
		if (android.os.Environment.MEDIA_MOUNTED.equals(sd)) {
			File sdFile = android.os.Environment
					.getExternalStorageDirectory();
			StatFs stat;
			try {
				stat = new StatFs(sdFile.getPath());
			} catch (Exception e) {
				e.printStackTrace();
				return -1;
			}
			long bs = stat.getBlockSize();
			// Keeps 5 MiB in reserve. With 4096-byte blocks and 2000 free blocks, 8,192,000 -
			// 5,242,880 = 2,949,120. The result is negative when less than 5 MiB is free.
			// Unmounted storage gives 0, and a StatFs failure gives -1.
			size = stat.getAvailableBlocks() * bs - 5 * 1024 * 1024;
		}
		return size;
	}

	@SuppressWarnings("deprecation")
	public static long getExternalFreeBytes() {
		long freeSpace;
		File root = Environment.getExternalStorageDirectory();
		String path = root.toString();
		try {
			StatFs stat = new StatFs(path);
			long blockSize = stat.getBlockSize();
			long availableBlocks = stat.getAvailableBlocks();
			freeSpace = availableBlocks * blockSize;
		} catch (RuntimeException e) {
			freeSpace = 0;
		}
		return freeSpace;
	}

	public static File[] findFiles(String base, String pattern) {
		if (TextUtils.isEmpty(base) || TextUtils.isEmpty(pattern)) {
			return null;
		}
		// Translates the glob: '?' becomes '.', '*' becomes '.*', and each run of other characters
		// is quoted between \Q and \E. So "a*.apk" becomes ^\Qa\E.*\Q.apk\E$.
		StringBuilder regzPattern = new StringBuilder("^");
		boolean lastWasNormal = false;
		for (int i = 0, n = pattern.length(); i < n; ++i) {
			char c = pattern.charAt(i);
			if (!lastWasNormal) {
				if (c == '?') {
					regzPattern.append('.');
				} else if (c == '*') {
					regzPattern.append(".*");
				} else {
					regzPattern.append("\\Q");
					regzPattern.append(c);
					lastWasNormal = true;
				}
			} else {
				if (c == '?' || c == '*') {
					regzPattern.append("\\E");
					lastWasNormal = false;
					if (c == '?') {
						regzPattern.append('.');
					} else {
						regzPattern.append(".*");
					}
				} else {
					regzPattern.append(c);
				}
			}
		}
		// Closes a quoted run that is still open at the end of the pattern.
		if (lastWasNormal) {
			regzPattern.append("\\E");
		}
		regzPattern.append('$');
		// A bad regex or a file-system exception is swallowed and ends in the same null as an
		// empty result.
		try {
			Pattern regz = Pattern.compile(regzPattern.toString());
			File root = new File(base);
			ArrayList<File> files = listMatchingFiles(root, regz);
			if (files != null && files.size() != 0) {
				File[] arrFiles = new File[files.size()];
				files.toArray(arrFiles);
				return arrFiles;
			}
		} catch (Exception e) {
		}
		return null;
	}

	/**
	 * If base is a file, only its own name is tested. If it is a directory, only its direct
	 * children are matched, without descending further. A non-matching file, an empty or
	 * unlistable directory, or a missing path gives null, while a directory with no matches gives
	 * an empty list.
	 */
	private static ArrayList<File> listMatchingFiles(File base, Pattern regz) {
		if (base != null) {
			if (base.isFile()) {
				if (regz.matcher(base.getName()).matches()) {
					ArrayList<File> files = new ArrayList<File>();
					files.add(base);
					return files;
				}
			} else if (base.isDirectory()) {
				File[] children = base.listFiles();
				if (children != null && children.length > 0) {
					ArrayList<File> files = new ArrayList<File>();
					for (File child : children) {
						if (regz.matcher(child.getName()).matches()) {
							files.add(child);
						}
					}
					return files;
				}
			}
		}
		return null;
	}

	public static String getStackTraceString(Throwable tr) {
		if (tr == null) {
			return "";
		}
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		tr.printStackTrace(pw);
		return sw.toString();
	}
}
