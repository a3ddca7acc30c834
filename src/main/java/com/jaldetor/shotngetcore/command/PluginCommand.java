/*
 * Represents the PLUGIN command, carrying a plugin name and a public key that are set through
 * setters with no getters. serialiser writes a CMD element and adds NAME and KPUB children only
 * for the fields that are set. process does nothing.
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
 * Commande PLUGIN.
 */
public class PluginCommand extends Command {
	public static final String VALUE = "PLUGIN";

	private String name;
	private String kpub;

	public PluginCommand() {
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
			// Each child is left out when its field is null, so an unconfigured command serialises
			// like INIT's bare CMD element. An empty string still produces an empty element.
			if (name != null) {
				serialiser.startTag(null, "NAME");
				serialiser.text(name);
				serialiser.endTag(null, "NAME");
			}
			// Same rule as NAME: no KPUB element unless a key was set.
			if (kpub != null) {
				serialiser.startTag(null, "KPUB");
				serialiser.text(kpub);
				serialiser.endTag(null, "KPUB");
			}
			serialiser.endTag(null, "CMD");
		} catch (IllegalArgumentException e) {
			throw new XmlException(e, SGErrors.XML_SERIALIZER);
		} catch (IllegalStateException e) {
			throw new XmlException(e, SGErrors.XML_SERIALIZER);
		} catch (IOException e) {
			throw new XmlException(e, SGErrors.XML_SERIALIZER);
		}
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setKpub(String kpub) {
		this.kpub = kpub;
	}
}
