package com.jaldetor.shotngetcore.manager;

import android.content.Context;
import android.util.Log;
import android.util.Xml;

import com.jaldetor.shotngetcore.data.Trace;
import com.jaldetor.shotngetcore.exception.XmlException;
import com.jaldetor.shotngetcore.util.Constants;
import com.jaldetor.shotngetcore.util.IO;
import com.jaldetor.shotngetcore.util.Parser;
import com.jaldetor.shotngetcore.xmlhandler.TracesHandler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.zip.DataFormatException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.xmlpull.v1.XmlSerializer;

/**
 * Keeps the trace list in an encrypted "traces.xml" in the app files directory, newest trace
 * first, with at most MAX_TRACES entries written.
 */
public class TracesManager {

	/**
	 * addTrace puts new traces at the front, so this cap drops the oldest traces once 1000 are
	 * stored.
	 */
	private static final int MAX_TRACES = 1000;

	/**
	 * Charge la liste des traces
	 * 
	 * @param context
	 * @return ArrayList<Trace>
	 */
	public static ArrayList<Trace> loadTraces(Context context) {

		// This list is returned unchanged when the file is missing or a caught exception occurs,
		// so callers get an empty list in those cases.
		ArrayList<Trace> tmpTraces = new ArrayList<Trace>();

		// On tente de charger la liste des traces
		File tracesFile = new File(context.getFilesDir() + "/traces.xml");
		byte[] tracesDecryptedData = null;

		if (tracesFile.exists()) {
			try {
				// On déchiffre le fichier contenant la liste des traces
				tracesDecryptedData = IO.read(tracesFile.getPath(), Constants.key);

				// Parsage XML
				ByteArrayInputStream tracesFileIS = new ByteArrayInputStream(tracesDecryptedData);
				TracesHandler th = new TracesHandler(); 
				Parser parser = new Parser(th);
				parser.Parse(tracesFileIS);

				tmpTraces = th.getTraces();
			} catch (IOException ioex) {
				// Ne devrait pas se produire
			} catch (InvalidKeyException e) {
				// Ne devrait pas se produire
			} catch (NoSuchAlgorithmException e) {
				// Ne devrait pas se produire
			} catch (NoSuchPaddingException e) {
				// Ne devrait pas se produire
			} catch (IllegalBlockSizeException e) {
				// Ne devrait pas se produire
			} catch (BadPaddingException e) {
				// Ne devrait pas se produire
			} catch (DataFormatException e) {
				// Ne devrait pas se produire
			} catch (InvalidAlgorithmParameterException e) {
				// Ne devrait pas se produire
			}
		}
		return tmpTraces;
	}

	/**
	 * The whole document is built in memory and then encrypted in a single write, so the file
	 * holds either the previous list or the new one.
	 */
	public static void saveTraces(Context context, ArrayList<Trace> tracesList) {
		try {

			// Instanciation d'un serialiser XML
			XmlSerializer serialiser = Xml.newSerializer();

			// Binding vers un flux en mémoire
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			serialiser.setOutput(output, "UTF-8");
			serialiser.startDocument(null, true);

			// Balise XML <TRACES>
			serialiser.startTag(null, "TRACES");

			ArrayList<Trace> tmpTraces = new ArrayList<Trace>();
			Trace trace;
			// Only the head of the list is written. For example, 1001 entries write indexes 0 to
			// 999, and the last (oldest) entry is dropped.
			int max = tracesList.size() > MAX_TRACES ? MAX_TRACES : tracesList.size();

			for (int i = 0; i < max; i++) {
				trace = tracesList.get(i);
				trace.serialiser(serialiser);

				tmpTraces.add(trace);
			}
			tmpTraces = new ArrayList<Trace>(tmpTraces);

			// Balise XML </TRACES>
			serialiser.endTag(null, "TRACES");
			serialiser.endDocument();
			serialiser.flush();

			// On chiffre les traces
			try {
				IO.write(output.toByteArray(), "traces.xml", Constants.key, context);
			} catch (IOException exc) {
				// Ne devrait pas arriver
			} catch (InvalidKeyException e) {
				// Ne devrait pas arriver
			} catch (IllegalBlockSizeException e) {
				// Ne devrait pas arriver
			} catch (BadPaddingException e) {
				// Ne devrait pas arriver
			} catch (NoSuchAlgorithmException e) {
				// Ne devrait pas arriver
			} catch (NoSuchPaddingException e) {
				// Ne devrait pas arriver
			} catch (InvalidAlgorithmParameterException e) {
				// Ne devrait pas arriver
			}
		} catch (FileNotFoundException fnfe) {
			// Il n'est PAS censé arriver
			Log.i("", fnfe.toString() + "");
		} catch (IllegalArgumentException iae) {
			// Ne devrait pas arriver
			Log.i("", iae.toString() + "");
		} catch (IllegalStateException ise) {
			// Ne devrait pas arriver
			Log.i("", ise.toString() + "");
		} catch (IOException exc) {
			Log.i("", exc.toString() + "");
		} catch (XmlException xe) {
			// Ne devrait pas arriver
			xe.printStackTrace();
		}
	}

	/**
	 * Each call loads and rewrites the whole file. Putting the new trace first lets the cap in
	 * saveTraces keep the most recent traces.
	 */
	private static void addTrace(Context context, Trace trace) {
		ArrayList<Trace> tracesList = loadTraces(context);
		ArrayList<Trace> tracesTmp = new ArrayList<Trace>();

		tracesTmp.add(trace);
		tracesTmp.addAll(tracesList);

		tracesList = tracesTmp;

		saveTraces(context, tracesList);
	}

	/**
	 * The trace type is "100" for a server error and "101" otherwise.
	 */
	public static void addErrorTrace(Context context, String errID, String errCode, String errRand, boolean isServer) {

		Trace trace;

		if (isServer) {
			trace = new Trace(new Date(), Trace.EVENT_SERVER_ERROR);
		} else {
			trace = new Trace(new Date(), Trace.EVENT_CERTPHONE_ERROR);
		}

		String local_path = "";

		// For example, errID "E1", errCode "42" and errRand "7" give "E1;42;7;". The empty path
		// still keeps a fourth field.
		String errData = errID + ";" + errCode + ";" + errRand + ";" + local_path;
		trace.setValue(errData);

		addTrace(context, trace);
	}
}
