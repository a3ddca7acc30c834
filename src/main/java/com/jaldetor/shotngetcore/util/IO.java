/*
 * Stores byte arrays in files as gzip-compressed, then AES-encrypted data, and reads them back by
 * undoing the two steps in reverse order. write sends data through transform (compress, then
 * Crypto.cryptAES) into a file opened through the Context; read loads the raw bytes and passes
 * them through untransform (Crypto.decryptAES, then uncompress). Both calls must be given the same
 * key, or decryption or the gzip header check fails with an exception. compress and uncompress
 * also work on their own as plain gzip helpers on byte arrays.
 */
package com.jaldetor.shotngetcore.util;

import android.content.Context;
import android.util.Log;

import com.jaldetor.shotngetcore.crypto.Crypto;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.zip.DataFormatException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class IO 
{
	public static void write(byte[] data, String nomfich, byte[] key, Context context) throws IOException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException, InvalidAlgorithmParameterException
	{
		// MODE_PRIVATE creates the file in the app's own files directory, or replaces the content
		// of an existing one.
		FileOutputStream fos = context.openFileOutput(nomfich, Context.MODE_PRIVATE);
		fos.write(transform(data, key));
		fos.flush();
		fos.close();
	}
	
	public static byte[] read(String nomfich, byte[] key) throws IOException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException, DataFormatException, InvalidAlgorithmParameterException
	{
		// The name is opened as a file path here, not through a Context as in write.
		File file = new File(nomfich);
		FileInputStream fin = new FileInputStream(file);
		byte[] data = new byte[fin.available()];
		fin.read(data);
		fin.close();
		return untransform(data, key);
	}
	
	private static byte[] transform(byte[] data, byte[] key) throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException, InvalidAlgorithmParameterException
	{
		// Compressing comes before encrypting, so untransform must decrypt first and only then
		// uncompress.
		byte[] compData = compress(data);
		return Crypto.cryptAES(compData, key);
	}
	
	private static byte[] untransform(byte[] transData, byte[] key) throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException, DataFormatException, IOException, InvalidAlgorithmParameterException
	{
	      byte[] compData = Crypto.decryptAES(transData, key);
	      return uncompress(compData);
	}

	public static byte[] compress(byte[] data) 
	{
        ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			GZIPOutputStream gOut = new GZIPOutputStream(out);
	        gOut.write(data);
		    // finish writes the gzip trailer into out without closing the stream; without it the
		    // bytes could not be read back by uncompress.
		    gOut.finish();
		} catch (IOException e) {
			// On failure the error is only logged, and whatever bytes reached out so far are
			// returned.
			Log.i("", ""+e.toString());
		}
	    
	    return out.toByteArray();
	}
	
	public static byte[] uncompress(byte[] data) throws DataFormatException, IOException 
	{
		ByteArrayInputStream in = new ByteArrayInputStream(data);
	    // The constructor reads the gzip header at once, so input that is not gzip throws
	    // IOException here, before any byte is read.
	    GZIPInputStream gIn = new GZIPInputStream(in);
	    ByteArrayOutputStream out = new ByteArrayOutputStream();
	    int c;
	    // Copies one byte at a time until read returns -1 at the end of the gzip data.
	    while ((c = gIn.read()) != -1)
	    {
	      out.write(c);
	    }	    
	    
	    return out.toByteArray();
	}
}
