/*
 * Keeps the Stats record in a keyed file named stats.xml in the app's files directory and offers
 * counters and trace logging on top of it. Every update method loads the whole record, changes one
 * value and writes it all back, calling loadStats and then saveStats; nothing is cached between
 * calls. Saved files use the short form of the Stats XML, while getStats builds the long form in
 * memory for reporting, adding device details and counts taken from Var.ListeFiches without saving
 * them.
 */
package com.jaldetor.shotnget.data;

import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.util.Xml;

import com.jaldetor.shotnget.handler.StatsHandler;
import com.jaldetor.shotnget.util.Var;
import com.jaldetor.shotngetcore.util.IO;
import com.jaldetor.shotngetcore.util.Parser;
import com.jaldetor.shotngetcore.util.Utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;
import java.util.zip.DataFormatException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.xmlpull.v1.XmlSerializer;

public class StatsManager {

	/**
	 * Returns a fresh empty Stats when no file exists, after writing it so the file is there next
	 * time; the result of that save is ignored. When the file exists but reading, decryption,
	 * decompression or parsing fails, it returns null and deletes the file, so the next call
	 * starts again from zero counts.
	 */
	public static Stats loadStats(Context c) {

		File f = new File(c.getFilesDir() + "/" + "stats.xml");
		Stats stats = null;

		if (!f.exists()) {
			stats = new Stats();
			saveStats(stats, c);
		} else {
			Parser parser;
			StatsHandler statsHandler;
			byte[] keyDecrypt;

			statsHandler = new StatsHandler();
			parser = new Parser(statsHandler);

			ByteArrayInputStream is;

			try {
				keyDecrypt = Var.key;
				byte[] dataDecompress = IO.read(f.getPath(), keyDecrypt);
				is = new ByteArrayInputStream(dataDecompress);

				// StatsHandler collects the parsed values, and its getStats is read only after
				// Parse has returned.
				parser.Parse(is);

				stats = statsHandler.getStats();

			} catch (IOException | InvalidKeyException | NoSuchAlgorithmException | NoSuchPaddingException | IllegalBlockSizeException | BadPaddingException
					| DataFormatException | InvalidAlgorithmParameterException e) {
				stats = null;
				c.deleteFile("stats.xml");
			}
		}

		return stats;
	}

	public static boolean saveStats(Stats stats, Context c) {
		try {

			XmlSerializer xml = Xml.newSerializer();
			ByteArrayOutputStream outStream = new ByteArrayOutputStream();
			xml.setOutput(outStream, "UTF-8");

			xml.startDocument(null, true);

			// Short form: VER, IMEI, the device fields and the two list counts are never written
			// to disk here, so they have to be rebuilt whenever a report is made.
			stats.serializer(xml, false);

			xml.endDocument();
			xml.flush();

			byte[] keyDecrypt = Var.key;
			byte[] xmlData = outStream.toByteArray();

			try {
				IO.write(xmlData, "stats.xml", keyDecrypt, c);
			} catch (IOException | InvalidKeyException | NoSuchAlgorithmException | NoSuchPaddingException | IllegalBlockSizeException | BadPaddingException
					| InvalidAlgorithmParameterException e) {
				// a failed write is ignored and still reported as success
			}

		} catch (IllegalArgumentException e) {
			// Only errors raised while building the XML reach these handlers and produce false.
			Log.i("", "" + e.toString());
			return false;
		} catch (IllegalStateException e) {
			Log.i("", "" + e.toString());
			return false;
		} catch (IOException e) {
			Log.i("", "" + e.toString());
			return false;
		}

		return true;
	}

	/**
	 * Example: a stored nbscan of 4 is read, set to 5 and written back. If loading fails, the file
	 * has already been deleted and false is returned, so the next call counts from a new zeroed
	 * record.
	 */
	public static boolean addScan(Context c) {
		Stats s = null;
		s = loadStats(c);
		if (s == null)
			return false;

		s.setNbscan(s.getNbscan() + 1);

		return saveStats(s, c);
	}

	/**
	 * Same load, increment and save cycle as addScan, applied to nbscansg.
	 */
	public static boolean addScanSg(Context c) {
		Stats s = null;
		s = loadStats(c);
		if (s == null)
			return false;

		s.setNbscansg(s.getNbscansg() + 1);

		return saveStats(s, c);
	}

	public static boolean addActiv(Context c) {
		Stats s = null;
		s = loadStats(c);
		if (s == null)
			return false;

		s.setNbactiv(s.getNbactiv() + 1);

		return saveStats(s, c);
	}

	public static boolean addPlugin(Context c) {
		Stats s = null;
		s = loadStats(c);
		if (s == null)
			return false;

		s.setNbplugin(s.getNbplugin() + 1);

		return saveStats(s, c);
	}

	/**
	 * Appends to the stored list, so the file grows by one TRACE element per call; no limit is
	 * applied here.
	 */
	public static boolean addTrace(Trace t, Context c) {
		Stats s = null;
		s = loadStats(c);
		if (s == null)
			return false;

		s.addTrace(t);

		return saveStats(s, c);
	}

	/**
	 * Returns the long-form XML as a string, or null when the stored record can't be loaded or a
	 * caught exception occurs. The device fields set here exist only in this in-memory copy,
	 * because saveStats is not called.
	 */
	public static String getStats(Context c) {
		String res = null;

		try {

			XmlSerializer xml = Xml.newSerializer();
			StringWriter writer = new StringWriter();
			xml.setOutput(writer);

			// The document is started before loading, so an early null return throws away the
			// writer along with its partial content.
			xml.startDocument(null, true);

			Stats s = loadStats(c);
			if (s == null)
				return res;

			String os = "" + Build.VERSION.SDK_INT;
			// Display names come from the device locale, so they read in the device's language
			// rather than as codes.
			String country = c.getResources().getConfiguration().locale.getDisplayCountry();
			String lang = c.getResources().getConfiguration().locale.getDisplayLanguage();

			s.setImei(Utils.getImei(c));
			s.setOs("Android " + os);
			s.setModel(Build.MODEL);
			s.setCountry(country);
			s.setLang(lang);
			s.setNbcpdatas(Var.ListeFiches.size());

			// Sums the parameters of every Fiche: two entries with 3 and 2 parameters give 5,
			// while NBCPDATAS would be 2.
			int nbparams = 0;
			for (Iterator<Fiche> iter = Var.ListeFiches.iterator(); iter.hasNext();) {
				nbparams += iter.next().getParams().size();
			}
			s.setNbparams(nbparams);

			s.serializer(xml, true);

			xml.endDocument();
			xml.flush();

			writer.flush();
			res = writer.toString();

		} catch (IllegalArgumentException e) {
			Log.i("", "" + e.toString());
		} catch (IllegalStateException e) {
			Log.i("", "" + e.toString());
		} catch (IOException e) {
			Log.i("", "" + e.toString());
		} catch (NoSuchAlgorithmException e) {
			Log.i("", "" + e.toString());
		}

		return res;
	}

}
