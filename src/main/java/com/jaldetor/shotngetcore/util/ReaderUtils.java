package com.jaldetor.shotngetcore.util;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ReaderUtils {

	/**
	 * Reads until end of stream and does not close it. The bytes are decoded at once with the
	 * default charset.
	 */
	public static String readStream(InputStream is) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[1024];
		int len;
		while ((len = is.read(buf)) != -1) {
			out.write(buf, 0, len);
		}
		return out.toString();
	}

	public static String readFile(Context ctx, String path) throws IOException {
		InputStream is = ctx.openFileInput(path);
		try {
			return readStream(is);
		} finally {
			is.close();
		}
	}

	public static String readResource(Context context, int id) throws IOException {
		InputStream is = context.getResources().openRawResource(id);
		try {
			return readStream(is);
		} finally {
			is.close();
		}
	}
}
