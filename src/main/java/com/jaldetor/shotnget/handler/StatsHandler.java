/*
 * Parses a statistics XML document with SAX into a Stats object that callers read through getStats
 * once parsing ends. A STATS start tag creates the object. Each TRACE element becomes a Trace
 * built from its attributes, filled with its text and added to Stats at its end tag. The text of
 * NBSCAN, NBSCANSG and NBACTIV is stored as integers.
 */
package com.jaldetor.shotnget.handler;

import com.jaldetor.shotnget.data.Stats;
import com.jaldetor.shotnget.data.Trace;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class StatsHandler extends DefaultHandler{
	private boolean inTRACE=false, inNBSCAN=false, inNBSCANSG=false, inNBACTIV=false;
	private Stats stats;
	private Trace trace;
	
	public Stats getStats()
	{
		// Returns null if no STATS element has been seen; a second STATS element replaces the
		// earlier object.
		return stats;
	}
	
	@Override
	public void startDocument() throws SAXException {
		
	}
	@Override
	public void endDocument() throws SAXException {
		
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attr) throws SAXException {
		String balise=qName;
		if(balise.equals("STATS"))
		{
			stats = new Stats();
		}
		else if(balise.equals("TRACE"))
		{
			inTRACE=true;
			trace = new Trace(attr);
		}
		else if(balise.equals("NBSCAN"))
			inNBSCAN=true;
		else if(balise.equals("NBSCANSG"))
			inNBSCANSG=true;
		else if(balise.equals("NBACTIV"))
			inNBACTIV=true;
	}

	@Override
	public void endElement(String uri, String localName, String qName)throws SAXException {
		String balise=qName;
		if(balise.equals("TRACE"))
		{
			inTRACE=false;
			// TRACE and the counter elements need STATS to open first, since stats is null until
			// then.
			stats.addTrace(trace);
		}
		else if(balise.equals("NBSCAN"))
			inNBSCAN=false;
		else if(balise.equals("NBSCANSG"))
			inNBSCANSG=false;
		else if(balise.equals("NBACTIV"))
			inNBACTIV=false;
	}

	@Override
	public void characters(char[] ch, int start, int length)throws SAXException {
		String value = new String(ch, start, length);
		if(inTRACE)
			trace.setValue(value);
		else if(inNBSCAN)
			stats.setNbscan(Integer.parseInt(value));
		else if(inNBSCANSG)
			stats.setNbscansg(Integer.parseInt(value));
		else if(inNBACTIV)
			stats.setNbactiv(Integer.parseInt(value));
	}
}
