/*
 * Holds a display name and a public key. They are filled either from SAX attributes plus streamed
 * text or through setters, and written out as a PC element with a KPUB child. The key is stored
 * either as bytes or as Base64 text, and each reader converts between the two forms as needed.
 */
package com.jaldetor.shotngetcore.data;

import com.jaldetor.shotngetcore.SGErrors;
import com.jaldetor.shotngetcore.exception.XmlException;
import com.jaldetor.shotngetcore.i.ISerializable;
import com.jaldetor.shotngetcore.util.Base64Coder;

import java.io.IOException;

import org.xml.sax.Attributes;
import org.xmlpull.v1.XmlSerializer;

public class PC implements ISerializable {
	private String displayname;
	/**
	 * Holds either a byte[] or a Base64 String, depending on which setter or appender last ran.
	 */
	private Object kpub;
	
	public PC() {}
	
	public PC(Attributes attributes) {
		this.displayname = attributes.getValue("DISPLAYNAME");
	}

	public void serialiser(XmlSerializer ser) throws XmlException {
		try {
			ser.startTag(null, "PC");
				ser.attribute(null, "DISPLAYNAME", displayname);
	
				ser.startTag(null, "KPUB");
					ser.text(serializerKpub());
				ser.endTag(null, "KPUB");
			ser.endTag(null, "PC");
		} catch (IllegalArgumentException e) {
			throw new XmlException(e, SGErrors.XML_SERIALIZER);
		} catch (IllegalStateException e) {
			throw new XmlException(e, SGErrors.XML_SERIALIZER);
		} catch (IOException e) {
			throw new XmlException(e, SGErrors.XML_SERIALIZER);
		} catch (NullPointerException e) {
			throw new XmlException(e, SGErrors.XML_SERIALIZER);
		}
	}

	public String getDisplayname() {
		return displayname;
	}

	public void setDisplayname(String displayname) {
		this.displayname = displayname;
	}

	public String getKpub() {
		// Byte form is converted to Base64 once and stored back, so later calls and addKpubText
		// see a String.
		if (kpub != null && !(kpub instanceof String)) {
			this.kpub = new String(Base64Coder.encode((byte[])this.kpub));
		}
		
		return (String)kpub;
	}

	public void setKpub(byte[] kpub) {
		this.kpub = kpub;
	}
	
	public void setKpub(Object kpub) {
		this.kpub = kpub;
	}
	
	/**
	 * Text may arrive in chunks, for example AB then CD gives ABCD. The cast requires kpub to be
	 * null or a String.
	 */
	public void addKpubText(String text) {
		if(kpub == null) {
			kpub = text;
		} else {
			kpub = ((String)kpub) + text;
		}
	}

	/**
	 * Empty text stands in for no key. Unlike getKpub, this method does not store the converted
	 * form.
	 */
	public String serializerKpub() {
		if(kpub == null) {
			return "";
		}
		
		if(kpub instanceof String) {
			return (String) kpub;
		}
		
		return new String(Base64Coder.encode((byte[])kpub));
	}
}
