/*
 * Carries data for the CONNECT command: a public key, OS, model and image text built up from
 * parts. serialiser writes only an empty CMD element with the VALUE attribute, and none of the
 * fields are included. process does nothing, so any use of this data happens in the callers.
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
 * Commande CONNECT.
 */
public class ConnectCommand extends Command {
	public static final String VALUE = "CONNECT";

	private String kpub;
	private String os;
	private String model;
	private String rand;
	private String img;
	private String imgData;

	public ConnectCommand() {
		super(VALUE);
	}

	@Override
	public void process(RequestActivity activity, Intent returnIntent, OnProcessTerminatedListener listener) {
	}

	@Override
	public void serialiser(XmlSerializer serialiser) throws XmlException {
		// Only the VALUE attribute is written; kpub, os, model and img stay out of the XML.
		try {
			serialiser.startTag(null, "CMD");
			serialiser.attribute(null, "VALUE", VALUE);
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
	 * The first call stores the part as given, and later calls append to it. For example, "ab"
	 * then "cd" gives "abcd". A null first part leaves img null. A null part after that makes
	 * concat throw NullPointerException.
	 */
	public void putImgPart(String partImg) {
		if (img == null) {
			img = partImg;
		} else {
			img = img.concat(partImg);
		}
	}

	public String getKpub() {
		return kpub;
	}

	public void setKpub(String kpub) {
		this.kpub = kpub;
	}

	public String getOs() {
		return os;
	}

	public void setOs(String os) {
		this.os = os;
	}

	public String getModel() {
		return model;
	}

	public void setModel(String model) {
		this.model = model;
	}

	public String getRand() {
		return rand;
	}

	public String getImg() {
		return img;
	}

	public String getImgData() {
		return imgData;
	}

}
