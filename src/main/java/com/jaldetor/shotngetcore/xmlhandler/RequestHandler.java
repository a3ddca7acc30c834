/*
 * Builds a Request from SAX events. An SRVTOCP, SRVTOPC or CPTOSRV start tag creates a new
 * Request. A CMD tag's VALUE attribute picks which Command to create. Flags set on start tags and
 * cleared on end tags tell characters() where text goes: RAND text goes to the request, IMG text
 * goes to the current command as a ConnectCommand, and other text goes to the current command
 * while it is a ReadCommand. When the root element closes, the current command is added to the
 * request.
 */
package com.jaldetor.shotngetcore.xmlhandler;

import com.jaldetor.shotngetcore.command.Command;
import com.jaldetor.shotngetcore.command.ConnectCommand;
import com.jaldetor.shotngetcore.command.InitCommand;
import com.jaldetor.shotngetcore.command.ReadCommand;
import com.jaldetor.shotngetcore.data.Request;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Parses the request XML file and maps its elements to a Request object
 * 
 *
 */
public class RequestHandler extends DefaultHandler {

	/** Default constructor */
	public RequestHandler() {
		super();
	}

	/**
	 * Replaced by a new Request at each root start tag and null until the first one, so getRequest
	 * returns what the last root element produced.
	 */
	Request request;
	/**
	 * Each flag is true between its element's start and end tags; characters reads only inRand and
	 * inImg.
	 */
	private boolean inCmd;
	private boolean inKpub;
	private boolean inOs;
	private boolean inModel;
	private boolean inRand;
	private boolean inImg;
	private boolean inImgData;

	/** Current command in the request */
	private Command currentCommand;

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attr) throws SAXException {
		if (localName.equals("SRVTOCP") || localName.equals("SRVTOPC")
				|| localName.equals("CPTOSRV")) {
			request = new Request();
		} else if (localName.equals("CMD")) {
			inCmd = true;
			String commandBody = attr.getValue("VALUE");
			// If VALUE is missing or is not CONNECT, INIT or READ, currentCommand stays whatever
			// an earlier CMD set.
			if (commandBody != null) {
				if (commandBody.equals("CONNECT")) {
					currentCommand = new ConnectCommand();
				} else if (commandBody.equals("INIT")) {
					currentCommand = new InitCommand();
				} else if (commandBody.equals("READ")) {
					currentCommand = new ReadCommand();
				}
			}
		} else if (localName.equals("KPUB")) {
			inKpub = true;
		} else if (localName.equals("OS")) {
			inOs = true;
		} else if (localName.equals("MODEL")) {
			inModel = true;
		} else if (localName.equals("RAND")) {
			inRand = true;
		} else if (localName.equals("IMG")) {
			inImg = true;
		} else if (localName.equals("IMGDATA")) {
			inImgData = true;
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		if (localName.equals("SRVTOCP") || localName.equals("SRVTOPC")
				|| localName.equals("CPTOSRV")) {
			inCmd = false;
			// addCommand runs only here, so each request gets the one command that is current when
			// its root element closes.
			request.addCommand(currentCommand);
		} else if (localName.equals("KPUB")) {
			inKpub = false;
		} else if (localName.equals("OS")) {
			inOs = false;
		} else if (localName.equals("MODEL")) {
			inModel = false;
		} else if (localName.equals("RAND")) {
			inRand = false;
		} else if (localName.equals("IMG")) {
			inImg = false;
		} else if (localName.equals("IMGDATA")) {
			inImgData = false;
		}
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		// SAX may split one element's text across several calls, so each chunk is handed on as it
		// arrives rather than the text being collected first.
		String part = new String(ch, start, length);

		/* Collect the RAND string */
		if (inRand) {
			// The checks run in order, so text inside RAND reaches the request even while a
			// ReadCommand is current.
			request.putRandPart(part);

			/* Collect the image data */
		} else if (inImg) {
			((ConnectCommand) currentCommand).putImgPart(part);

			/* Collect the READ text: the entry the other phone sent */
		} else if (currentCommand instanceof ReadCommand) {
			((ReadCommand) currentCommand).putXmlFilePart(part);
		}

	}

	/** Returns the request parsed */
	public Request getRequest() {
		// Null until a root element has been started.
		return request;
	}

}
