/*
 * Runs a background sync with the server. It first refreshes the local blacklist.txt and then
 * uploads pending statistics, both in order under one lock. getBlacklist sends a SHA-1 hash of the
 * stored list and overwrites the file only with a list whose signature checks out. sendStats posts
 * the stats text with a SHA-1 header and deletes stats.xml when the reply is SUCCESS.
 */
package com.jaldetor.shotnget.thread;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.jaldetor.shotnget.data.StatsManager;
import com.jaldetor.shotnget.util.MyHttpClient;
import com.jaldetor.shotngetcore.crypto.CryptoOperation;
import com.jaldetor.shotngetcore.util.Base64Coder;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.HashMap;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.apache.http.Header;
import org.apache.http.HttpResponse;

public class SynchroThread extends Thread{
	private Context c;
	
	/**
	 * Both URLs take their base from the shotnget.srv system property when it is set, else from
	 * the built-in default, and are fixed when the thread object is created.
	 */
	private final String SEND_URL = System.getProperty("shotnget.srv", "https://srv.example") + "/stats/send_stats.php";
	private static final String HEADER_HASHBLACKLIST = "Certphone-Hashblacklist";
	private final String BLACKLIST_URL = System.getProperty("shotnget.srv", "https://srv.example") + "/sec/blacklist.php";
	private static final String HEADER_SIGNBLACKLIST = "Certphone-Signblacklist";
	private static final String HEADER_KEYSTAT = "Certphone-Keystat";
	
	public SynchroThread(Context c){this.c = c;}
	
	@Override
	public void run() {
		// MyHttpClient keeps each reply in fields shared with RequestThread: a round's request
		// waits until these replies are read.
		synchronized (MyHttpClient.class) {
        // Each step has its own catch, so a blacklist failure is only logged and the stats upload
        // still runs; no exception leaves run.
        try {getBlacklist();}catch(Exception e){Log.i("", "GET BLACKLIST: "+e.toString());}
        try {sendStats();}catch(Exception e){Log.i("", "SEND STATS: " +e.toString());}
		}
	}
	
	private void getBlacklist() throws IOException, NoSuchAlgorithmException, InvalidKeyException, InvalidKeySpecException, 
	NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException
    {
		// Stays empty when blacklist.txt does not exist, so the header then carries an empty hash.
		String hashBlacklist = "";
		try{
			FileInputStream fBlacklist = c.openFileInput("blacklist.txt");
			// The buffer is sized from available() and filled with a single read call.
			byte buffer[] = new byte[fBlacklist.available()];
			fBlacklist.read(buffer);
			fBlacklist.close();

			MessageDigest md = MessageDigest.getInstance("SHA1");
			md.update(buffer);
			buffer = md.digest();
			// The header value is the Base64 text of the 20-byte SHA-1 digest of the stored list
			// bytes.
			hashBlacklist = new String(Base64Coder.encode(buffer));
			}catch(FileNotFoundException fe){}
		
        HashMap<String,String> headers = new HashMap<String, String>();
        headers.put(HEADER_HASHBLACKLIST, hashBlacklist);
		
		boolean res = MyHttpClient.Requete(c,Uri.parse(BLACKLIST_URL), null, headers, false);
		if(res)
		{
			HttpResponse rep = MyHttpClient.httprep;
			String list = "";
			// Reads the body one byte at a time and casts each byte to a char, so only single-byte
			// text comes through unchanged.
			while (true) {
				int b = MyHttpClient.xmlrep.read();	
				if(b == -1)
					break;
				list+=(char)b;
			}

			// A body of exactly SUCCESS leaves the stored file alone; any other body is treated as
			// a new list to verify.
			if(!list.equals("SUCCESS"))
			{
				Header h = rep.getFirstHeader(HEADER_SIGNBLACKLIST);					
				// getFirstHeader returns null when the header is absent; the resulting
				// NullPointerException ends getBlacklist and is logged by run.
				String signList = (h.getValue());
				byte signListData[] = Base64Coder.decode(signList);
				
				byte[] kpub = CryptoOperation.getShotngetPublicKey(c);
		        // The signature is checked over the list's bytes in the platform default charset,
		        // using the key from getShotngetPublicKey; the file is replaced only when it
		        // matches.
		        boolean signOk = CryptoOperation.verifySign(list.getBytes(), kpub, signListData);
		        if(signOk)
		        {
					// MODE_PRIVATE overwrites the existing file, and the bytes written here are
					// what the next call hashes.
					FileOutputStream out = c.openFileOutput("blacklist.txt", Context.MODE_PRIVATE);
					out.write(list.getBytes());
					out.flush();
					out.close();
		        }
			}		
		}
    }


	private void sendStats() throws NoSuchAlgorithmException{
		// A null result means there are no stats to send, and no request is made.
		String data = StatsManager.getStats(c);
		if(data != null)
		{
			HashMap<String,String> headers = new HashMap<String, String>();
			MessageDigest md = MessageDigest.getInstance("SHA1");
			// The digest covers a fixed prefix followed by the stats text, and its Base64 form
			// goes in the Certphone-Keystat header alongside the body.
			byte byteData[]=("STATS_KEY_PLACEHOLDER"+data).getBytes();
			md.update(byteData);
			byteData = md.digest();
			String base64Data = new String(Base64Coder.encode(byteData));

			headers.put(HEADER_KEYSTAT, base64Data);
			
			boolean res = MyHttpClient.Requete(c,Uri.parse(SEND_URL), data, headers, false);
			if(res)
			{
				String rep = "";
				InputStreamReader streamReader = new InputStreamReader(MyHttpClient.xmlrep);
				BufferedReader buffer = new BufferedReader(streamReader);
				String line;
				try {
					// readLine drops line breaks, so a reply of SUCCESS followed by a newline
					// still matches.
					while ((line = buffer.readLine()) != null) 
					   rep+=line;
					if(rep.equals("SUCCESS"))
					{
						// The stats file is removed only after the server answers SUCCESS, so a
						// failed upload leaves it in place.
						c.deleteFile("stats.xml"); //supprime si l'envoi est réussit
					}
				} catch (IOException e) {}
			}
		}
	}
}
