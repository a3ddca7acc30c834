/*
 * Represents the INIT command, which carries no data. It serialises to an empty CMD element whose
 * VALUE attribute is "INIT". process returns at once, so it does not touch the activity or call
 * the listener.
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
 * Commande INIT.
 */
public class InitCommand extends Command {
	public static final String VALUE = "INIT";

	public InitCommand() {
		super(VALUE);
	}
	
	@Override
	public void process(RequestActivity activity, Intent returnIntent, OnProcessTerminatedListener listener) {
	}

	@Override
	public void serialiser(XmlSerializer serialiser) throws XmlException {
		// Illegal-argument, illegal-state and I/O failures from the serializer all become
		// XmlException with the XML_SERIALIZER code.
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
}
