/*
 * Static Android helpers: a check of the debuggable flag, decoding the result of a barcode-scan
 * activity, GMT date formatting and parsing with one fixed pattern, a SHA-1 hex digest of the
 * device id, toasts, fetching the text of a URL and random bytes. generateRandomByteArray draws
 * from the shared SecureRandom in rand.
 */
package com.jaldetor.shotngetcore.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import com.google.zxing.client.android.IntentResult;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;
import java.util.TimeZone;

public class Utils {

	public static final Random rand = new SecureRandom();
	
	public static boolean isDebug(Context context) {
		
		boolean ret = false;
		
		ApplicationInfo appInfo = context.getApplicationInfo();
		// FLAG_DEBUGGABLE is a single bit in the application flags, so the mask is nonzero only
		// when it is set.
		ret = (appInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
		
		return ret;
	}
	
	public static IntentResult parseActivityResult(int requestCode, int resultCode, Intent intent) {
		IntentResult result = null;
		// A different request code gives null, so callers can tell the result is not from a scan;
		// a cancelled or failed scan gives an IntentResult whose contents and format are both
		// null.
		if (requestCode == Constants.REQUEST_CODE) {
			if (resultCode == Activity.RESULT_OK) {
				String contents = intent.getStringExtra("SCAN_RESULT");
				String formatName = intent.getStringExtra("SCAN_RESULT_FORMAT");
				result = new IntentResult(contents, formatName);
			} else {
				result = new IntentResult(null, null);
			}
		}
		return result;
	}
	
	public static String formatDate( Date date )
	{
		String ret = "";
		
		// Letters give year-month-day hour:minute:second, and the trailing " +00000" is copied as
		// literal text because + and digits are not pattern letters.
		SimpleDateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss +00000" ); // FORMAT AAAA-MM-JJ HH:MM:SS

		// With the zone fixed to GMT the literal suffix stays true whatever the device zone is;
		// parseDate uses the same pattern and zone, so its output parses back to the same instant.
		dateformat.setTimeZone( TimeZone.getTimeZone("gmt") );
		ret = dateformat.format( date );
		return ret;
	}
	
	public static String formatDateToLocal( Date date )
	{
		String ret = "";
		
		// Uses the default locale's short date and time style in the device time zone, so the text
		// is meant for display and cannot be read back by parseDate.
		DateFormat df =  DateFormat.getInstance();
		ret = df.format(date);
		return ret;
	}
	
	public static Date parseDate( String date ) throws ParseException
	{
		Date ret = null;
		SimpleDateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss +00000" ); // FORMAT AAAA-MM-JJ HH:MM:SS
		dateformat.setTimeZone( TimeZone.getTimeZone("gmt") );
		// Input must end in the same literal " +00000" text, or ParseException is thrown.
		ret = dateformat.parse( date );
		return ret;
	}
	
	public static String getImei(Context context) throws NoSuchAlgorithmException
	{
		String out="";
		TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		String deviceid = telephonyManager.getDeviceId();

		// The device id's bytes are hashed with SHA-1; the 20-byte digest becomes 40 lowercase hex
		// characters.
		MessageDigest digest = java.security.MessageDigest.getInstance("SHA1");

		digest.update(deviceid.getBytes());

		out = hexToAsci(digest.digest());
		return out;	
	}
	
	
	
	public static void toast(Context ctx, String text) {
		Toast.makeText(ctx, text, Toast.LENGTH_SHORT).show();
	}
	
	public static String hexToAsci(byte[] hash) {
		StringBuilder sb = new StringBuilder();
		for (byte b : hash) {
			// Each byte gives exactly two lowercase hex digits; %x on a negative byte adds 256
			// first, so -1 becomes "ff" and 10 becomes "0a".
			sb.append(String.format("%02x", b));
		}
		return sb.toString();
	}
	
	/**
	 * Returns null when the URL is malformed or any read fails; otherwise every line, the last one
	 * included, ends with "\n", and bytes are decoded with the default charset.
	 */
	public static String getUrlContents(String myURL) {
	    String content = null;
	    try {
	      URL url = new URL(myURL);
	      URLConnection urlConnexion = url.openConnection();
	      InputStream input = urlConnexion.getInputStream();
	      BufferedReader buffread = new BufferedReader(new InputStreamReader(input));
	      StringBuilder str = new StringBuilder();
	      String s = "";
	      while ((s = buffread.readLine()) != null) {
	        str.append(s).append("\n");
	      }
	      content = str.toString();
	      input.close();
	    } catch (MalformedURLException e) {
	      e.printStackTrace();
	    } catch (IOException e) {
	      e.printStackTrace();
	    }
	    return content;
	}
	
	public static byte[] generateRandomByteArray(int size) {
		// A size of 0 yields an empty array; a negative size throws NegativeArraySizeException.
		byte[] out = new byte[size];
		rand.nextBytes(out);
		return out;
	}
	
}
