/*
 * Collects template records from a SAX parse into the shared Var.ListeTmplFiches list. Each CPDATA
 * element inside TMPLFILES becomes a Fiche built from its attributes. Each PARAM becomes a Param
 * that gathers its text and is attached to that Fiche, and the Fiche is appended to the list when
 * its CPDATA closes.
 */
package com.jaldetor.shotnget.handler;

import com.jaldetor.shotnget.data.Fiche;
import com.jaldetor.shotnget.data.Param;
import com.jaldetor.shotnget.util.Var;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class TmplHandler extends DefaultHandler{
	private boolean inTMPLFILES=false, inCPDATA=false, inPARAMS=false, inPARAM=false;;
	
	/**
	 * The template being built: set at each CPDATA start inside TMPLFILES and added to the list at
	 * that CPDATA's end.
	 */
	Fiche model;
	private Param param;
	
	@Override
	public void startElement(String uri, String localName, String qName, Attributes attr) throws SAXException {
		if(localName.equals("TMPLFILES"))
		{
			inTMPLFILES=true;
		}
		else if(localName.equals("CPDATA"))
		{
			inCPDATA=true;
			if(inTMPLFILES)
				model = new Fiche(attr, false);
		}
		else if(localName.equals("PARAMS"))
		{
			inPARAMS=true;
		}
		else if(localName.equals("PARAM"))
		{
			inPARAM=true;
			param = new Param(attr);
		}
	}
	
	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		if(localName.equals("TMPLFILES"))
		{
			inTMPLFILES=false;
		}
		else if(localName.equals("CPDATA"))
		{
			inCPDATA=false;
			if(inTMPLFILES)
			{
				// The list is static and shared, so parsing a second document appends to it rather
				// than replacing its entries.
				Var.ListeTmplFiches.add(model);
			}
		}
		else if(localName.equals("PARAMS"))
		{
			inPARAMS=false;
		}
		else if(localName.equals("PARAM"))
		{
			inPARAM=false;
			if(inTMPLFILES)
			{
				// Goes to the most recently opened CPDATA model; a PARAM inside TMPLFILES before
				// any CPDATA would find model null.
				model.AjouterParam(param);
			}
		}
	}

	@Override
	public void characters(char[] ch, int start, int length)throws SAXException {
		String text = new String(ch, start, length);
		if(inPARAM)
			param.addValue(text);
	}
	
	@Override
	public void startDocument() throws SAXException {}
	@Override
	public void endDocument() throws SAXException {}
	
}
