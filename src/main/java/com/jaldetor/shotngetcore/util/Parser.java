/*
 * Runs SAX parsing of XML from a file, a stream or a string, sending all events to the
 * DefaultHandler given at construction. File input goes through a javax SAXParser made from one
 * static factory; stream and string input go through android.util.Xml.parse, and a stream is first
 * read fully into a string by ReaderUtils.readStream. Each entry point returns true on success and
 * false after logging the failure. Only the stream path keeps the failing input text for getError.
 */
package com.jaldetor.shotngetcore.util;

import android.util.Log;
import android.util.Xml;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class Parser
{	
	/**
	 * One factory is shared by all instances; each constructor asks it for a parser of its own.
	 */
	private static SAXParserFactory fabrique = SAXParserFactory.newInstance();		//Méthode du JAXP
	private SAXParser saxparser = null;
	private DefaultHandler parserhandler = null;
	private String error;
	
	public Parser(DefaultHandler handler)
	{
		try
		{
			saxparser = fabrique.newSAXParser();
			parserhandler = handler;
		}
		catch (ParserConfigurationException e)
		{
			Log.i("PARSER", ""+e.toString());
		}
		catch (SAXException e)
		{
			Log.i("PARSER", ""+e.toString());
		}
	}
	
	public boolean Parse( File f )
	{
		boolean ret = false;
		try
		{
			saxparser.parse(f, parserhandler);	//lancement du parser
			ret = true;
		}
		catch (SAXException e)
		{
			Log.i("PARSER", ""+e.toString());
		}
		catch (IOException e)
		{
			Log.i("PARSER", ""+e.toString());
		}
		
		return ret;
	}
	
	public boolean  Parse( InputStream flux )
	{
		boolean res = false;
		if( parseStream( flux ) )
		{
			res = true;
		}

		return res;
	}
	
	/**
	 * Unlike the stream path, a failure here leaves error untouched.
	 */
	public boolean parse(String in_data)
	{
		boolean ret = false;
		
		try
		{
			Xml.parse(in_data, parserhandler);
			ret = true;
		}
		catch (SAXException e)
		{
			Log.i("PARSER", ""+e.toString());
			ret = false;
		}
		
		return ret;
	}
	
	private boolean parseStream( InputStream flux )
	{
		boolean res = false;
		String data;
		try
		{
			data = ReaderUtils.readStream(flux);
		}
		catch (IOException e1)
		{
			Log.i("READER", ""+e1.toString());
			return res;
		}
		
		try
		{
			Xml.parse(data, parserhandler);
			res = true;
		}
		catch (SAXException e)
		{
			Log.i("PARSER", ""+e.toString());
			//on enregistre la chaine contenant l'erreur
			error = data;
		}
		
		return res;
	}
	
	/**
	 * Returns the whole text of the last stream parse that threw SAXException, or null if none
	 * has; a later successful parse does not clear it.
	 */
	public String getError()
	{
		return error;
	}
}
