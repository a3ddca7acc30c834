package com.jaldetor.shotngetcore.util;

import java.util.Base64;

/**
 * Base64 encoding and decoding (standard alphabet, with padding). decode throws
 * IllegalArgumentException when its input is not valid Base64.
 */
public class Base64Coder
{
	public static char[] encode(byte[] in)
	{
		return Base64.getEncoder().encodeToString(in).toCharArray();
	}

	/**
	 * Encodes in lines of 76 characters, each ending with "\n".
	 */
	public static String encodeLines(byte[] in)
	{
		String s = Base64.getMimeEncoder(76, new byte[] { '\n' }).encodeToString(in);
		return s.length() == 0 ? s : s + "\n";
	}

	public static byte[] decode(String s)
	{
		return Base64.getDecoder().decode(s);
	}

	public static String decodeString(String s)
	{
		return new String(decode(s));
	}
}
