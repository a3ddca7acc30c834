package com.jaldetor.shotnget.handler;

import com.jaldetor.shotngetcore.util.XmlBalises;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads the blacklist stored by SynchroThread: the text of each SRV element is one server.
 */
public class BlacklistHandler extends DefaultHandler{
	private boolean inSRV=false;
	private ArrayList<String> servers = new ArrayList<String>();
	private String server;
	
	public ArrayList<String> getServers()
	{
		return servers;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attr) throws SAXException {
		if(localName.equals(XmlBalises.blacklist_srv))
		{
			inSRV=true;
			server = "";
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName)throws SAXException {
		if(localName.equals(XmlBalises.blacklist_srv))
		{
			inSRV=false;
			servers.add(server);
		}
	}

	@Override
	public void characters(char[] ch, int start, int length)throws SAXException {
		// The text of one SRV may come in several parts.
		if(inSRV)
			server += new String(ch, start, length);
	}
}
