package com.jaldetor.shotngetcore.xmlhandler;

import com.jaldetor.shotngetcore.data.Trace;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler for the traces xml file: one Trace per TRACE element, in file order.
 * 
 */
public class TracesHandler extends DefaultHandler {

	/** Default Constructor */
	public TracesHandler() {
	}

	private boolean inTRACE;
	private ArrayList<Trace> traces = new ArrayList<Trace>();
	private Trace trace;
	private String value;

	/** Return the traces obtained from file */
	public ArrayList<Trace> getTraces() {
		return this.traces;
	}

	@Override
	public void startElement(String uri, String localName, String name,
			Attributes attributes) throws SAXException {

		if (localName.equals("TRACE")) {
			inTRACE = true;
			trace = new Trace(attributes);
			value = "";
		}
	}

	@Override
	public void endElement(String uri, String localName, String name)
			throws SAXException {

		if (localName.equals("TRACE")) {
			inTRACE = false;
			trace.setValue(value);
			traces.add(trace);
		}
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		// Chunks of one text node arrive as separate parts.
		if (inTRACE) {
			value += new String(ch, start, length);
		}
	}
}
