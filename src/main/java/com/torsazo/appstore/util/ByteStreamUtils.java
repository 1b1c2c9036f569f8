/*
 * Reads and writes 4-byte big-endian integers on raw streams, so readInt decodes exactly what
 * writeInt encoded, high byte first.
 */
package com.torsazo.appstore.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ByteStreamUtils {
	public static long readInt(InputStream is) throws IOException {
		long val = -1;
		byte[] buf;
		try {
			buf = new byte[4];
		} catch (OutOfMemoryError e) {
			return val;
		}
		if (is.markSupported()) {
			is.mark(4);
		}
		// A short read of 1 to 3 bytes leaves val at -1 and rewinds to the mark. An empty or ended
		// stream also returns -1.
		int res = is.read(buf, 0, buf.length);
		if (res <= 0) {
			return val;
		}
		if (res == buf.length) {
			val = ((buf[0] << 24) & 0xff000000)
					| ((buf[1] << 16) & 0x00ff0000)
					| ((buf[2] << 8) & 0x0000ff00)
					| (buf[3] & 0x000000ff);
		} else {
			is.reset();
		}
		return val;
	}

	public static void writeInt(OutputStream os, int val) throws IOException {
		byte[] buf = new byte[] { (byte) ((val >> 24) & 0xff),
				(byte) ((val >> 16) & 0xff), (byte) ((val >> 8) & 0xff),
				(byte) (val & 0xff) };
		os.write(buf);
		os.flush();
	}
}
