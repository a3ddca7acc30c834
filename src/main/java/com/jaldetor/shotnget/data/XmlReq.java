/*
 * Builds the CPTOSRV request documents sent to the server, each holding VER with Var.VERSION, RAND
 * echoing the caller's random value, and a CMDS element of serialized commands. GetXmlCmdInit
 * emits a single InitCmd, while GetXmlRequest emits the given commands and records a trace for
 * each one through TracesManager. Both log any exception and return null when building fails.
 */
package com.jaldetor.shotnget.data;

import android.content.Context;
import android.util.Log;
import android.util.Xml;

import com.jaldetor.shotnget.cmd.Cmd;
import com.jaldetor.shotnget.cmd.InitCmd;
import com.jaldetor.shotnget.util.Var;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.xmlpull.v1.XmlSerializer;

public class XmlReq
{
	/**
	 * Writes into a StringWriter and serializes InitCmd with a null key; the cipher exceptions
	 * caught come from the InitCmd steps, since the serializer calls declare only IO, argument and
	 * state exceptions.
	 */
	public static String GetXmlCmdInit(String Rand, Context context)
	{
		String s = null;
		
		try{
			XmlSerializer serializer;
		    StringWriter write;

		    serializer = Xml.newSerializer();
		    write = new StringWriter();
		    serializer.setOutput(write);
		    serializer.startDocument(null, Boolean.valueOf(true));
		    serializer.startTag(null, "CPTOSRV");

		    serializer.startTag(null, "VER");
		    serializer.text(Var.VERSION + "");
		    serializer.endTag(null, "VER");

		    serializer.startTag(null, "RAND");
		    serializer.text(Rand);
		    serializer.endTag(null, "RAND");

		    serializer.startTag(null, "CMDS");
		    InitCmd cmdinit = new InitCmd(context);
		    cmdinit.serializer(serializer, null);
		    serializer.endTag(null, "CMDS");

		    serializer.endTag(null, "CPTOSRV");
		    serializer.endDocument();
		    serializer.flush();

		    write.flush();
		    s = write.toString();
		    
		} catch (IllegalArgumentException e) {Log.i("", ""+ e.toString()); }
		  catch (IllegalStateException e) {Log.i("", ""+ e.toString()); }
		  catch (IOException e) {Log.i("", ""+ e.toString()); }
		  catch (InvalidKeyException e) { Log.i("", ""+ e.toString()); }
		  catch (NoSuchAlgorithmException e) { Log.i("", ""+ e.toString()); }
		  catch (NoSuchPaddingException e) { Log.i("", ""+ e.toString()); }
		  catch (IllegalBlockSizeException e) { Log.i("", ""+ e.toString());}
		  catch (BadPaddingException e) { Log.i("", ""+ e.toString());}
		  catch (InvalidAlgorithmParameterException e) { Log.i("", ""+ e.toString());}
		
		return s;
	}
	
	
	/**
	 * Encodes to UTF-8 bytes and serializes each command with kpub.
	 */
	public static String GetXmlRequest(Context context, String Rand, ArrayList<Cmd> CmdTraitee, byte[] kpub)
	{
		String s = null;
			
		try{
			XmlSerializer serializer;
		    ByteArrayOutputStream output;

		    serializer = Xml.newSerializer();
		    output = new ByteArrayOutputStream();
		    serializer.setOutput(output, "UTF-8");
		    serializer.startDocument(null, Boolean.valueOf(true));
		    serializer.startTag(null, "CPTOSRV");

		    serializer.startTag(null, "VER");
		    serializer.text(Var.VERSION + "");
		    serializer.endTag(null, "VER");

		    serializer.startTag(null, "RAND");
		    serializer.text(Rand);
		    serializer.endTag(null, "RAND");

		    serializer.startTag(null, "CMDS");
		    
		    
		    for(Cmd cmd : CmdTraitee)
		    {
		    	// Each command is traced before it is serialized, so it is recorded and the trace
		    	// file rewritten even if serialization then fails and null is returned.
		    	TracesManager.addCmdTrace(cmd, context, Rand);
		        cmd.serializer(serializer, kpub);
		    }
		    serializer.endTag(null, "CMDS");

		    serializer.endTag(null, "CPTOSRV");
		    serializer.endDocument();
		    serializer.flush();

		    s = output.toString();
		    
		} catch (IllegalArgumentException e) {Log.i("", ""+ e.toString()); }
		  catch (IllegalStateException e) {Log.i("", ""+ e.toString()); }
		  catch (IOException e) {Log.i("", ""+ e.toString()); }
		  
		return s;
	}
}
