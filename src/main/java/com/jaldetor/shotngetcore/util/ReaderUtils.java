package com.jaldetor.shotngetcore.util;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;

public class ReaderUtils {

	/**
	 * Reads until end of stream and does not close it. Each 1024-byte chunk is decoded separately
	 * with the default charset.
	 */
	public static String readStream(InputStream is) throws IOException {
		StringBuilder sb = new StringBuilder();
		byte[] buf = new byte[1024];
		int len;
		while ((len = is.read(buf)) != -1) {
			sb.append(new String(buf, 0, len));
		}
		return sb.toString();
	}

	public static String readFile(Context ctx, String path) throws IOException {
		return readStream(ctx.openFileInput(path));
	}

	public static String readResource(Context context, int id) throws IOException {
		return readStream(context.getResources().openRawResource(id));
	}
}
