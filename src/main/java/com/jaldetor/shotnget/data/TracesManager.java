/*
 * Keeps the app's event history in the shared static list Var.traces, newest first, and mirrors it
 * to traces.xml under the app's files directory. loadTraces fills the list from that file, or
 * creates an empty one. Each add method builds a Trace with the current date, an event constant
 * and usually a semicolon-separated value. It prepends the trace through addTrace, which rewrites
 * the whole file through saveTraces, and then passes it to StatsManager. getEventLabel maps a
 * stored event constant back to a display string; since all state lives in Var.traces, loadTraces
 * must run before any add, or the next save replaces the stored history.
 */
package com.jaldetor.shotnget.data;

import android.content.Context;
import android.util.Log;
import android.util.Xml;

import com.jaldetor.shotnget.R;
import com.jaldetor.shotnget.activity.ShotActivity;
import com.jaldetor.shotnget.cmd.AuthCmd;
import com.jaldetor.shotnget.cmd.Cmd;
import com.jaldetor.shotnget.cmd.PayCmd;
import com.jaldetor.shotnget.cmd.ReadCmd2;
import com.jaldetor.shotnget.handler.TracesHandler;
import com.jaldetor.shotnget.util.Var;
import com.jaldetor.shotngetcore.util.IO;
import com.jaldetor.shotngetcore.util.Parser;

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

public class TracesManager{

    /**
     * Upper bound on records that saveTraces keeps; because new records are prepended, anything
     * past this index is the oldest and gets dropped.
     */
    private final static int MAX_TRACES = 1000;
    
    public static void loadTraces(Context context){
    	
    	File fTraces = new File(context.getFilesDir() + "/traces.xml");
    	boolean exists = fTraces.exists();
    	
    	if (!exists) {
    	    try {
    	    	// A missing file is created, the list is set to empty and saveTraces writes an
    	    	// empty TRACES document, so later loads have something to parse.
    	    	fTraces.createNewFile();
    	    	Var.traces = new ArrayList<Trace>();
				saveTraces(context);
			} catch (IOException e) {
				Log.i("", ""+ e.toString());
			}
    	}
    	else {
	    	// Any read or parse failure is swallowed here, leaving Var.traces at its previous
	    	// value, which may still be null; addTrace treats null as an empty list.
	    	try{
	    		byte[] key = Var.key;
	    		// The file is read through IO.read with Var.key, which is why the cipher and
	    		// inflater exceptions below are caught.
	    		byte[] data = IO.read(fTraces.getPath(), key);
	    		ByteArrayInputStream flux = new ByteArrayInputStream(data);
	    		
	        	TracesHandler myHandler;
	        	Parser monParser;
	        	myHandler = new TracesHandler();
	        	monParser = new Parser(myHandler);
	        	monParser.Parse(flux);
	        	// The handler collects the Trace objects while the parser walks the XML, so the
	        	// list is only read after Parse returns.
	        	Var.traces = myHandler.getTraces();
	    	}
	    	catch (IOException e) { }
	    	catch (InvalidKeyException e) { }
	    	catch (NoSuchAlgorithmException e) { }
	    	catch (NoSuchPaddingException e) { }
	    	catch (IllegalBlockSizeException e) { }
	    	catch (BadPaddingException e) { }
	    	catch (DataFormatException e) { }
	    	catch (InvalidAlgorithmParameterException e) { }
    	}
    }
    
    /**
     * Builds the whole XML document in memory first and only then hands the bytes to IO.write with
     * Var.key. Returns false if building the XML fails or IO.write throws IllegalArgumentException
     * or IllegalStateException. The other write exceptions are ignored, so the method still
     * returns true.
     */
    public static boolean saveTraces(Context context) {
    	ByteArrayOutputStream output;
    	try{
    		XmlSerializer serializer;
    	    serializer = Xml.newSerializer();
    	    output = new ByteArrayOutputStream();
    	    
    	    serializer.setOutput(output, "UTF-8");
    	    serializer.startDocument(null, Boolean.valueOf(true));
    	    serializer.startTag(null, "TRACES");
    	    
        	ArrayList<Trace> traces = new ArrayList<Trace>();
        	// Only the first MAX_TRACES records are written, and Var.traces is replaced by exactly
        	// that prefix, so the list and the file hold the same records; with 1001 records,
        	// indices 0 to 999 remain and the oldest, at index 1000, is discarded.
        	int maxIter = Var.traces.size();
			if (maxIter > MAX_TRACES) {
				maxIter = MAX_TRACES;
			}
        	for (int i = 0; i < maxIter; i++) {
        		Trace trace = Var.traces.get(i);
        		// If a trace throws while serializing, control leaves before the list is
        		// reassigned, so Var.traces is left as it was and the method returns false.
        		trace.serializer(serializer);
        		traces.add(trace);
        	}
        	Var.traces = new ArrayList<Trace>(traces);
        	
    	    serializer.endTag(null, "TRACES");
    	    serializer.endDocument();
    	    serializer.flush();
    	}
    	catch (FileNotFoundException e) {
    		Log.i("", ""+ e.toString()); return false;
    	} catch (IllegalArgumentException e) {
    		Log.i("", ""+ e.toString()); return false;
    	} catch (IllegalStateException e) {
    		Log.i("", ""+ e.toString()); return false;
    	} catch (IOException e) {
    		Log.i("", ""+ e.toString()); return false;
    	}
    	
    	try{
    		byte[] key = Var.key;
    		String filename = "traces.xml";
        	IO.write(output.toByteArray(), filename, key, context);
    	}
    	catch (IllegalArgumentException e) {
    		Log.i("", ""+ e.toString()); return false;
    	} catch (IllegalStateException e) {
    		Log.i("", ""+ e.toString()); return false;
    	}
    	// write and encryption failures are ignored
    	catch (IOException e) { }
    	catch (InvalidKeyException e) { }
    	catch (NoSuchAlgorithmException e) { }
    	catch (NoSuchPaddingException e) { }
    	catch (IllegalBlockSizeException e) { }
    	catch (BadPaddingException e) { }
    	catch (InvalidAlgorithmParameterException e) { }
    	
    	return true;
    }
	
	/**
	 * Copies t to index 0 followed by every existing record, keeping Var.traces newest-first, then
	 * persists the new list right away, so each add costs a full file rewrite.
	 */
	private static void addTrace(Context context, Trace t) {
		
		ArrayList<Trace> traces = new ArrayList<Trace>();

		traces.add(t);
    	if (Var.traces == null) {
    		Var.traces = new ArrayList<Trace>();
    	}
		traces.addAll(Var.traces);
    	Var.traces = new ArrayList<Trace>(traces);
		
    	saveTraces(context);
	}

	/**
	 * Records a trace only for authentication, payment and read commands, chosen by
	 * cmd.getValue(); any other command leaves trace null and nothing is stored. rand always ends
	 * the stored value, and ShotActivity.url must already be set for each of the three branches.
	 */
	public static void addCmdTrace(Cmd cmd, Context context, String rand) {
		String val = "";
		Trace trace = null;
		String cmdVal = cmd.getValue();
		if (cmdVal.equals(AuthCmd.VALUE)) {
			String host = ShotActivity.url.getHost();
			// Without a command plugin the value is host;rand; with one, the plugin event is used
			// and pcName sits between them, e.g. host;PC1;rand.
			if (ShotActivity.hasCmdPlugin == false) {
            	trace = new Trace(new Date(), Trace.EVENT_CONNECT);
				val = host + ";" + rand;
            	trace.setValue(val);
	    	} else {
            	trace = new Trace(new Date(), Trace.EVENT_PLUGIN_CONNECT);
				val = host + ";" + ShotActivity.pcName + ";" + rand;
            	trace.setValue(val);
	    	}
        } else if (cmdVal.equals(PayCmd.VALUE)) {
        	trace = new Trace(new Date(), Trace.EVENT_PAYMENT);
        	String numCarte = cmd.getModel().GetParamValue("CCNUMBER");
			String numCarteFinal = "";
        	// Every character more than four places from the end is turned into x unless it is a
        	// space or dash, so 4970 1234 5678 9012 (19 chars) becomes xxxx xxxx xxxx 9012.
        	for (int i = 0; i < numCarte.length(); i++) {
				char chrNum = numCarte.charAt(i);
				if (numCarte.length() - i > 4) {
					if (chrNum == ' ' || chrNum == '-') {
						numCarteFinal += chrNum;	
					}
					else {
						numCarteFinal += "x";		
					}
				}
				else {
					numCarteFinal += chrNum;	
				}
			}
        	double montant = ((PayCmd)cmd).getAmount();
        	String devise = ((PayCmd)cmd).getDevise();
        	
			String host = ShotActivity.url.getHost();
			// Stored value layout: host;amount;currency;masked card; ; ;confurl;rand, with two
			// fields holding a single space.
			val = host + ";" + montant;
			val += ";" + devise;
			val += ";" + numCarteFinal;
			val += "; ";
			val += "; ";
			val += ";" + ((PayCmd)cmd).getConfurl();
			val += ";" + rand;
        	
        	trace.setValue(val);
        	
        } else if (cmdVal.equals(ReadCmd2.VALUE)) {
			String name = "";
			// A single model gives its name; otherwise all names from getModels are joined with
			// commas, e.g. A and B give A,B.
			Fiche fiche = cmd.getModel();
			if (fiche != null) {
				name = fiche.getName();
			} else {
				ArrayList<Fiche> fiches = ((ReadCmd2)cmd).getModels();
				for (Fiche f : fiches) {
					if (!name.equals("")) {
						name += ",";
					}
					name += f.getName();
				}
			}
			if (ShotActivity.hasCmdPlugin == false) {
				trace = new Trace(new Date(), Trace.EVENT_SEND_SERVER);
				val = name;
				String host = ShotActivity.url.getHost();
				val += ";" + host;
				val += ";" + rand;
				trace.setValue(val);
			} else {
				trace = new Trace(new Date(), Trace.EVENT_SEND_PLUGIN);
				val = name;
				val += ";" + ShotActivity.pcName;
				val += ";" + rand;
				trace.setValue(val);
			}
        }
		// The trace goes to both the history file and StatsManager.
		if (trace != null) {
        	TracesManager.addTrace(context, trace);
        	StatsManager.addTrace(trace, context);
        }
	}
	
	/**
	 * Import traces carry only date and event type, with no value.
	 */
	public static void addImportTrace(Context context) {
    	Trace trace = new Trace(new Date(), Trace.EVENT_IMPORT);
		TracesManager.addTrace(context, trace);
		StatsManager.addTrace(trace, context);
	}
	
	public static void addExporttrace(Context context) {
    	Trace trace = new Trace(new Date(), Trace.EVENT_EXPORT);
		TracesManager.addTrace(context, trace);
		StatsManager.addTrace(trace, context);
	}
	
	/**
	 * bServer picks the server-error or phone-error event. The value is desc;errorType;rand;host,
	 * with host left empty when ShotActivity.url is null.
	 */
	public static void addErrorTrace(Context context, String desc, String errorType, String rand, boolean bServer) {
		
		Trace trace;
		if (bServer == true) {
			trace = new Trace(new Date(), Trace.EVENT_SERVER_ERROR);
		}
		else {
			trace = new Trace(new Date(), Trace.EVENT_CERTPHONE_ERROR);
		}
		// A null desc becomes empty. An empty desc with errorType 1 to 16 is replaced by the
		// matching string resource; any other code keeps it empty. For example, desc empty,
		// errorType 3, rand R and no url give the resource text, then ;3;R; with an empty host.
		if (desc != null) {
			if (desc.equals("")) {
				if (errorType.equals("1")) {
					desc = context.getString(R.string.traces_error_certphone_1);
				} else if (errorType.equals("2")) {
					desc = context.getString(R.string.traces_error_certphone_2);
				} else if (errorType.equals("3")) {
					desc = context.getString(R.string.traces_error_certphone_3);
				} else if (errorType.equals("4")) {
					desc = context.getString(R.string.traces_error_certphone_4);
				} else if (errorType.equals("5")) {
					desc = context.getString(R.string.traces_error_certphone_5);
				} else if (errorType.equals("6")) {
					desc = context.getString(R.string.traces_error_certphone_6);
				} else if (errorType.equals("7")) {
					desc = context.getString(R.string.traces_error_certphone_7);
				} else if (errorType.equals("8")) {
					desc = context.getString(R.string.traces_error_certphone_8);
				} else if (errorType.equals("9")) {
					desc = context.getString(R.string.traces_error_certphone_9);
				} else if (errorType.equals("10")) {
					desc = context.getString(R.string.traces_error_certphone_10);
				} else if (errorType.equals("11")) {
					desc = context.getString(R.string.traces_error_certphone_11);
				} else if (errorType.equals("12")) {
					desc = context.getString(R.string.traces_error_certphone_12);
				} else if (errorType.equals("13")) {
					desc = context.getString(R.string.traces_error_certphone_13);
				} else if (errorType.equals("14")) {
					desc = context.getString(R.string.traces_error_certphone_14);
				} else if (errorType.equals("15")) {
					desc = context.getString(R.string.traces_error_certphone_15);
				} else if (errorType.equals("16")) {
					desc = context.getString(R.string.traces_error_certphone_16);
				}
			}
		} else {
			desc = "";
		}
		String host = "";
		if (ShotActivity.url != null) {
			host = ShotActivity.url.getHost();
		}
		String newValue = desc + ";" + errorType+ ";" + rand+ ";" + host;
		trace.setValue(newValue);
		
		TracesManager.addTrace(context, trace);
		StatsManager.addTrace(trace, context);
	}
	
	public static void addOtherConnectionTrace(Context context, String host) {
    	Trace trace = new Trace(new Date(), Trace.EVENT_OTHER_CONNECTION);
    	trace.setValue(host);
		TracesManager.addTrace(context, trace);
		StatsManager.addTrace(trace, context);
	}
	
	/**
	 * The list is cleared first, so after the save the file holds only the new delete record.
	 */
	public static void deleteTraces(Context context) {
		
		Var.traces = new ArrayList<Trace>();
		
    	Trace trace = new Trace(new Date(), Trace.EVENT_DELETE);
		TracesManager.addTrace(context, trace);
		StatsManager.addTrace(trace, context);
	}
	
	/**
	 * Covers every event constant this class records; any other string returns the no-label text.
	 */
	public static String getEventLabel(String event, Context context) {
		String value = context.getString(R.string.traces_event_no_label);
		if (event.equals(Trace.EVENT_CONNECT)) {
			value = context.getString(R.string.traces_event_connect);
		} else if (event.equals(Trace.EVENT_DELETE)) {
			value = context.getString(R.string.traces_event_delete);
		} else if (event.equals(Trace.EVENT_EXPORT)) {
			value = context.getString(R.string.traces_event_export);
		} else if (event.equals(Trace.EVENT_IMPORT)) {
			value = context.getString(R.string.traces_event_import);
		} else if (event.equals(Trace.EVENT_PAYMENT)) {
			value = context.getString(R.string.traces_event_payment);
		} else if (event.equals(Trace.EVENT_PLUGIN_CONNECT)) {
			value = context.getString(R.string.traces_event_plugin_connect);
		} else if (event.equals(Trace.EVENT_SEND_SERVER)) {
			value = context.getString(R.string.traces_event_send_server);
		} else if (event.equals(Trace.EVENT_SEND_PLUGIN)) {
			value = context.getString(R.string.traces_event_send_plugin);
		} else if (event.equals(Trace.EVENT_SERVER_ERROR)) {
			value = context.getString(R.string.traces_event_server_erreur);
		} else if (event.equals(Trace.EVENT_CERTPHONE_ERROR)) {
			value = context.getString(R.string.traces_event_certphone_error);
		} else if (event.equals(Trace.EVENT_OTHER_CONNECTION)) {
			value = context.getString(R.string.traces_event_other_connection);
		}
		return value;
	}
}
