package com.jaldetor.shotnget.handler;

import com.jaldetor.shotnget.data.Trace;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads the TRACES list written by TracesManager: one Trace per TRACE element, in file order,
 * its text as the value.
 */
public class TracesHandler extends DefaultHandler{
	private boolean inTRACE=false;
	private ArrayList<Trace> traces = new ArrayList<Trace>();
	private Trace trace;
	private String value;
	
	public ArrayList<Trace> getTraces()
	{
		return traces;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attr) throws SAXException {
		if(localName.equals("TRACE"))
		{
			inTRACE=true;
			trace = new Trace(attr);
			value = "";
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName)throws SAXException {
		if(localName.equals("TRACE"))
		{
			inTRACE=false;
			trace.setValue(value);
			traces.add(trace);
		}
	}

	@Override
	public void characters(char[] ch, int start, int length)throws SAXException {
		// The text of one TRACE may come in several parts.
		if(inTRACE)
			value += new String(ch, start, length);
	}
}
