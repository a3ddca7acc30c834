/*
 * Reads the VER, CPLUGIN and IPLUGIN text of a settings XML document into one Settings object,
 * created with the handler and returned by getSettings. Start and end tags set and clear one flag
 * per element name, and characters() checks the flags in a fixed order. It passes each text chunk
 * straight to the setter for the first flag that matches. Flags for SETTINGS, PINV and TIMEV
 * change with their tags, but their text reaches no setter.
 */
package com.jaldetor.shotngetcore.xmlhandler;

import com.jaldetor.shotngetcore.data.Settings;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler for the settings xml file.
 * 
 */
public class SettingsHandler extends DefaultHandler {

	/** Default Constructor */
	public SettingsHandler() {
	}

	/**
	 * startElement and endElement have no case for LASTPC or LASTCPDATA, so those two flags keep
	 * their initial value.
	 */
	private boolean inSETTINGS, inVER, inCPLUGIN, inIPLUGIN, inTIMEV,
			inLASTPC, inLASTCPDATA, inPINV;
	/**
	 * Made once per handler, so parsing again with the same handler writes into this same object.
	 */
	private Settings settings = new Settings();

	/** Return the Settings obtained from file */
	public Settings getSettings() {
		return this.settings;
	}

	/**
	 * No per-document setup: all state is set when the handler is built.
	 */
	@Override
	public void startDocument() throws SAXException {
	}

	@Override
	public void startElement(String uri, String localName, String name,
			Attributes attributes) throws SAXException {

		if (localName.equals("SETTINGS")) {
			inSETTINGS = true;
		} else if (localName.equals("VER")) {
			inVER = true;
		} else if (localName.equals("CPLUGIN")) {
			inCPLUGIN = true;
		} else if (localName.equals("IPLUGIN")) {
			inIPLUGIN = true;

		} else if (localName.equals("PINV")) {
			inPINV = true;
		} else if (localName.equals("TIMEV")) {
			inTIMEV = true;
		}

	}

	@Override
	public void endElement(String uri, String localName, String name)
			throws SAXException {

		if (localName.equals("SETTINGS")) {
			inSETTINGS = false;
		} else if (localName.equals("VER")) {
			inVER = false;
		} else if (localName.equals("CPLUGIN")) {
			inCPLUGIN = false;
		} else if (localName.equals("IPLUGIN")) {
			inIPLUGIN = false;

		} else if (localName.equals("PINV")) {
			inPINV = false;
		} else if (localName.equals("TIMEV")) {
			inTIMEV = false;
		}
	}

	/**
	 * Nothing to finish: the Settings object is already complete when the last element closes.
	 */
	@Override
	public void endDocument() throws SAXException {
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		// The text chunk from this call; each chunk goes to a setter on its own.
		String part = new String(ch, start, length);

		// Checks run in order, so a set inLASTPC flag would stop text from reaching any setter
		// below.
		if (inLASTPC) {
			// Nothing to do
		} else if (inVER) {

			settings.setVersion(part);
		} else if (inCPLUGIN) {
			settings.setCPlugin(part);
		} else if (inIPLUGIN) {
			settings.setIPlugin(part);
		} else if (inLASTCPDATA) {
			// Not handled
		} else if (inPINV) {
			// Not handled
		} else if (inTIMEV) {
			// Not handled
		}
	}
}
