/*
 * Reads a settings XML document through SAX callbacks and fills a new Settings object kept in the
 * shared Var.settings. startElement and endElement raise and clear one boolean flag per recognised
 * element. characters uses those flags to send the text of VER, CPLUGIN and IPLUGIN elements to
 * the matching setters.
 */
package com.jaldetor.shotnget.handler;

import com.jaldetor.shotnget.data.Settings;
import com.jaldetor.shotnget.util.Var;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class SettingsHandler extends DefaultHandler{
	/**
	 * Each flag is true while the parser is between the start and end tags of the element it
	 * names; nesting is not tracked beyond that.
	 */
	private boolean inSETTINGS=false, inVER=false, inCPLUGIN=false, inIPLUGIN=false, inPINV=false, inLASTPC=false, inLASTCPDATA=false, inTIMEV=false;	
	
	@Override
	public void startElement(String uri, String localName, String qName, Attributes attr) throws SAXException {
		if(localName.equals("SETTINGS"))
		{
			inSETTINGS=true;
			// A SETTINGS element replaces whatever object Var.settings held, so the setters in
			// characters need this element to open first or they act on a null or earlier object.
			Var.settings = new Settings();
		}
		else if(localName.equals("VER"))
			inVER=true;
		else if(localName.equals("CPLUGIN"))
			inCPLUGIN=true;
		else if(localName.equals("IPLUGIN"))
			inIPLUGIN=true;
		else if(localName.equals("PINV"))
			inPINV=true;
		else if(localName.equals("TIMEV"))
			inTIMEV=true;
	}
	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		if(localName.equals("SETTINGS"))
			inSETTINGS=false;
		else if(localName.equals("VER"))
			inVER=false;
		else if(localName.equals("CPLUGIN"))
			inCPLUGIN=false;
		else if(localName.equals("IPLUGIN"))
			inIPLUGIN=false;
		else if(localName.equals("PINV"))
			inPINV=false;
		else if(localName.equals("TIMEV"))
			inTIMEV=false;
	}
	@Override
	public void characters(char[] ch, int start, int length)throws SAXException {
		// SAX may split one element's text across several characters calls, so each chunk reaches
		// the setter on its own; whitespace between tags also arrives here but is dropped unless a
		// text flag is set.
		String value = new String(ch, start, length);
		if(!inLASTPC)
		{
			if(inVER)
				Var.settings.setVersion(value);
			else if(inCPLUGIN)
				Var.settings.setCPlugin(value);
			else if(inIPLUGIN)
				Var.settings.setIPlugin(value);
			else if(!inLASTCPDATA && !inPINV)
			{
				if(inTIMEV)
				{
				}
			}
		}
	}
	@Override
	public void startDocument() throws SAXException {
	}
	@Override
	public void endDocument() throws SAXException {
	}
	
	
}
