/*
 * Holds the AUTH command's parameters as strings and writes them as a CMD element. LABEL and OPT
 * are written only when set. TYPEPWD and SIZEPWD are always written, as empty text when unset,
 * because their getters turn null into "". The needSave flag is kept for callers and is never
 * serialised, and process does nothing.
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
 * Commande AUTH.
 */
public class AuthCommand extends Command {

	/**
	 * This field is not final. It is passed to Command at construction and written again by
	 * serialiser. A reassignment after construction therefore shows in the VALUE attribute but not
	 * in getValue.
	 */
	public static String VALUE = "AUTH";

	/**
	 * setOpt does not check its argument against these option constants; any string is stored.
	 */
	public static final String OPT_NONE = "NONE";

	public static final String OPT_NEW = "NEW";

	public static final String OPT_CHANGE = "CHANGE";

	private String label;

	private String typepwd;

	private String sizepwd;

	private String opt;

	private boolean needSave = false;

	public AuthCommand() {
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
			if (label != null) {
				serialiser.startTag(null, "LABEL");
				serialiser.text(getLabel());
				serialiser.endTag(null, "LABEL");
			}
			serialiser.startTag(null, "TYPEPWD");
			serialiser.text(getTypePwd());
			serialiser.endTag(null, "TYPEPWD");
			serialiser.startTag(null, "SIZEPWD");
			// sizepwd is already a string, so appending "" leaves the text unchanged.
			serialiser.text(getSizePwd() + "");
			serialiser.endTag(null, "SIZEPWD");
			if (opt != null) {
				serialiser.startTag(null, "OPT");
				serialiser.text(getOpt());
				serialiser.endTag(null, "OPT");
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

	public String getLabel() {
		// Each getter maps null to "", so the serializer and callers never get null text.
		return label == null ? "" : label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getTypePwd() {
		return typepwd == null ? "" : typepwd;
	}

	public void setTypePwd(String typePwd) {
		this.typepwd = typePwd;
	}

	public String getSizePwd() {
		return sizepwd == null ? "" : sizepwd;
	}

	public void setSizePwd(String sizePwd) {
		this.sizepwd = sizePwd;
	}

	public String getOpt() {
		return opt == null ? "" : opt;
	}

	public void setOpt(String opt) {
		this.opt = opt;
	}

	/**
	 * Only stored and returned; serialiser does not write it.
	 */
	public boolean needSave() {
		return needSave;
	}

	public void setNeedSave(boolean needSave) {
		this.needSave = needSave;
	}
}
