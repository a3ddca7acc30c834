/*
 * Holds the XML text of a READ command, either set at once or built up from parts. serialiser
 * writes that text directly as the content of the CMD element, with no child tag. process does
 * nothing.
 */
package com.jaldetor.shotngetcore.command;

import android.content.Intent;

import com.jaldetor.shotngetcore.SGErrors;
import com.jaldetor.shotngetcore.activity.RequestActivity;
import com.jaldetor.shotngetcore.exception.XmlException;
import com.jaldetor.shotngetcore.listener.OnProcessTerminatedListener;

import java.io.IOException;

import org.xmlpull.v1.XmlSerializer;

/**
 * Commande READ.
 */
public class ReadCommand extends Command {
	public static final String VALUE = "READ";

	private String xmlFile;

	public ReadCommand() {
		super(VALUE);
	}

	@Override
	public void process(RequestActivity activity, Intent returnIntent, OnProcessTerminatedListener listener) {
	}

	@Override
	public void serialiser(XmlSerializer serialiser) throws XmlException {
		try {
			serialiser.startTag(null, "CMD");
			serialiser.attribute(null, "VALUE", VALUE);
			// The content goes straight inside CMD, and the serializer escapes it as character
			// data rather than inserting it as markup.
			serialiser.text(xmlFile);
			serialiser.endTag(null, "CMD");
		} catch (IllegalArgumentException e) {
			throw new XmlException(e, SGErrors.XML_SERIALIZER);
		} catch (IllegalStateException e) {
			throw new XmlException(e, SGErrors.XML_SERIALIZER);
		} catch (IOException e) {
			throw new XmlException(e, SGErrors.XML_SERIALIZER);
		}
	}

	/**
	 * Replaces whatever putXmlFilePart has accumulated so far.
	 */
	public void setXmlFile(String xmlFile) {
		this.xmlFile = xmlFile;
	}

	/**
	 * Parts are appended in call order, as a reply's READ text is read.
	 */
	public void putXmlFilePart(String part) {
		// For example, parts "ab" then "cd" give "abcd". When nothing is stored yet, the first
		// part is taken as is.
		xmlFile = xmlFile == null ? part : xmlFile.concat(part);
	}

	public String getXmlFile() {
		return xmlFile;
	}
}
