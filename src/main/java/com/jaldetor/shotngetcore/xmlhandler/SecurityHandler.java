/*
 * Fills one Security object, created with the handler, from a security XML document. Each known
 * start tag sets a flag and its end tag clears it. characters() passes each text chunk to the
 * put...Part method chosen by the first flag that is set, in the order MKEY, TIMEOUTPWD, KPRI,
 * KPUB, CERT, PWD, SALT, and CERT text is dropped. getSecurity returns that same object, so read
 * it after parsing ends.
 */
package com.jaldetor.shotngetcore.xmlhandler;

import com.jaldetor.shotngetcore.data.Security;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler for the security xml file.
 * 
 */
public class SecurityHandler extends DefaultHandler {

	/** Default Constructor */
	public SecurityHandler() {
	}

	/**
	 * The element KPRI drives inPIKEY and KPUB drives inPUKEY; inSECURITY is tracked but
	 * characters never reads it.
	 */
	private boolean inSECURITY, inMKEY, inPIKEY, inPUKEY, inCERT, inPWD,
			inSALT, inTIMEOUTPWD;
	/**
	 * Made once per handler, so a second document parsed with the same handler feeds the same
	 * object.
	 */
	private Security security = new Security();

	/** Return the Security obtained from file */
	public Security getSecurity() {
		return this.security;
	}

	@Override
	public void startElement(String uri, String localName, String name,
			Attributes attributes) throws SAXException {

		if (localName.equals("SECURITY")) {
			inSECURITY = true;
		} else if (localName.equals("TIMEOUTPWD")) {
			inTIMEOUTPWD = true;
		} else if (localName.equals("MKEY")) {
			inMKEY = true;
		} else if (localName.equals("KPRI")) {
			inPIKEY = true;
		} else if (localName.equals("KPUB")) {
			inPUKEY = true;
		} else if (localName.equals("CERT")) {
			inCERT = true;

		} else if (localName.equals("PWD")) {
			inPWD = true;
		} else if (localName.equals("SALT")) {
			inSALT = true;
		}

	}

	@Override
	public void endElement(String uri, String localName, String name)
			throws SAXException {

		if (localName.equals("SECURITY")) {
			inSECURITY = false;
		} else if (localName.equals("TIMEOUTPWD")) {
			inTIMEOUTPWD = false;
		} else if (localName.equals("MKEY")) {
			inMKEY = false;
		} else if (localName.equals("KPRI")) {
			inPIKEY = false;
		} else if (localName.equals("KPUB")) {
			inPUKEY = false;
		} else if (localName.equals("CERT")) {
			inCERT = false;
		} else if (localName.equals("PWD")) {
			inPWD = false;
		} else if (localName.equals("SALT")) {
			inSALT = false;
		}
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		// One chunk of an element's text; a long value such as a key may come over several calls,
		// hence the put...Part methods.
		String part = new String(ch, start, length);

		// Order matters when flags overlap: with MKEY nested in PWD, text goes to the master key,
		// not the password.
		if (inMKEY) {
			security.putMasterKeyPart(part);
		} else if (inTIMEOUTPWD) {
			security.putPasswordTimeoutPart(part);
		} else if (inPIKEY) {
			security.putPrivateKeyPart(part);
		} else if (inPUKEY) {
			security.putPublicKeyPart(part);
		} else if (inCERT) {
			// Do nothing
		} else if (inPWD) {
			security.putPasswordPart(part);
		} else if (inSALT) {
			security.putSaltPart(part);
		}
	}
}
