/*
 * Shared static values used across the package; Utils.parseActivityResult accepts only results
 * whose request code equals REQUEST_CODE, and the other fields are read by callers elsewhere.
 */
package com.jaldetor.shotngetcore.util;

import java.util.Random;

public class Constants
{
	public static String VERSION 						 = "2.1.5";
	
	public static final int REQUEST_CODE 				 = 0x0ba7c0de;
	
	/**
	 * The host part comes from the shotnget.proxy system property, falling back to a fixed
	 * default, and the plugin path is appended to whichever is used.
	 */
	public static final String PROXY_URL 				 = System.getProperty("shotnget.proxy", "https://proxy.example") + "/plugin/plugin_input.php";
	
	public static byte[] key 					         = "PLACEHOLDER_KEY_".getBytes();
	
	public static Random random = new Random();
}
