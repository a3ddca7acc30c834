/*
 * Replaces android.util.Xml.parse in tests. Each public form wraps its input (a string, a reader,
 * or a stream with an encoding) in an InputSource and passes it to one private method. That method
 * builds a namespace-aware SAX reader and streams events to the caller's handler.
 */
package com.jaldetor.shotnget;

import android.util.Xml;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;

import javax.xml.parsers.SAXParserFactory;

/**
 * The host's part: Robolectric lacks the native Expat behind android.util.Xml.parse, so the
 * parse runs on the JVM's SAX parser with namespaces on, as Android sets it.
 */
@Implements(Xml.class)
public class ShadowXml {

	@Implementation
	protected static void parse(String xml, ContentHandler handler) throws SAXException {
		try {
			// A StringReader does no real I/O, and this form declares only SAXException, so an
			// IOException here is raised as an AssertionError.
			parse(new InputSource(new StringReader(xml)), handler);
		} catch (IOException e) {
			throw new AssertionError(e);
		}
	}

	@Implementation
	protected static void parse(Reader in, ContentHandler handler) throws IOException, SAXException {
		parse(new InputSource(in), handler);
	}

	@Implementation
	protected static void parse(InputStream in, Xml.Encoding encoding, ContentHandler handler) throws IOException, SAXException {
		InputSource source = new InputSource(in);
		// The Encoding's string form is set as the source's encoding, so the parser does not have
		// to guess it from the bytes.
		source.setEncoding(encoding.toString());
		parse(source, handler);
	}

	private static void parse(InputSource source, ContentHandler handler) throws IOException, SAXException {
		try {
			// A new factory and reader on each call, so no parser state carries over from one
			// parse to the next.
			SAXParserFactory factory = SAXParserFactory.newDefaultInstance();
			factory.setNamespaceAware(true);
			XMLReader reader = factory.newSAXParser().getXMLReader();
			reader.setContentHandler(handler);
			reader.parse(source);
		} catch (javax.xml.parsers.ParserConfigurationException e) {
			// Configuration failures come out as SAXException, which every caller already
			// declares.
			throw new SAXException(e);
		}
	}
}
