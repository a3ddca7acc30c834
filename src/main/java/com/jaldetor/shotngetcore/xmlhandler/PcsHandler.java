package com.jaldetor.shotngetcore.xmlhandler;

import com.jaldetor.shotngetcore.data.PC;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler for the PCS list: one PC per PC element, in file order. Only KPUB text inside a
 * PC is read, so other KPUB elements (SECURITY in a backup) are left out.
 * 
 */
public class PcsHandler extends DefaultHandler {

	/** Default Constructor */
	public PcsHandler() {
	}

	private boolean inPC, inKPUB;
	private ArrayList<PC> pcs = new ArrayList<PC>();
	private PC pc;

	/** Return the PCs obtained from file */
	public ArrayList<PC> getPcs() {
		return this.pcs;
	}

	@Override
	public void startElement(String uri, String localName, String name,
			Attributes attributes) throws SAXException {

		if (localName.equals("PC")) {
			inPC = true;
			pc = new PC(attributes);
		} else if (localName.equals("KPUB")) {
			inKPUB = true;
		}
	}

	@Override
	public void endElement(String uri, String localName, String name)
			throws SAXException {

		if (localName.equals("PC")) {
			inPC = false;
			pcs.add(pc);
		} else if (localName.equals("KPUB")) {
			inKPUB = false;
		}
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		// Chunks of one text node arrive as separate parts.
		if (inPC && inKPUB) {
			pc.addKpubText(new String(ch, start, length));
		}
	}
}
