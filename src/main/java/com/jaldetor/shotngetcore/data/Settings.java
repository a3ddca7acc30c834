/*
 * Holds client settings and writes the version, the numeric CPLUGIN value and the IPLUGIN text as
 * a SETTINGS element. pInv and timeV are kept alongside but are not written. version starts as
 * Constants.VERSION until setVersion replaces it.
 */
package com.jaldetor.shotngetcore.data;

import com.jaldetor.shotngetcore.SGErrors;
import com.jaldetor.shotngetcore.exception.XmlException;
import com.jaldetor.shotngetcore.i.ISerializable;
import com.jaldetor.shotngetcore.util.Constants;

import java.io.IOException;

import org.xmlpull.v1.XmlSerializer;

public class Settings implements ISerializable {
	private int cplugin;
	private String iplugin;
	private String version = Constants.VERSION;
	private String pInv;
	private String timeV;

	public void serialiser(XmlSerializer ser) throws XmlException {
		try {
			ser.startTag(null, "SETTINGS");
				ser.startTag(null, "VER");
					ser.text(version);
				ser.endTag(null, "VER");
				ser.startTag(null, "CPLUGIN");
					// cplugin defaults to 0 when never set, so CPLUGIN is then written as 0.
					ser.text(getCPlugin()+"");
				ser.endTag(null, "CPLUGIN");
				ser.startTag(null, "IPLUGIN");
					ser.text(getIPlugin()+"");
				ser.endTag(null, "IPLUGIN");
			ser.endTag(null, "SETTINGS");
		} catch (IllegalArgumentException e) {
			throw new XmlException(e, SGErrors.XML_SERIALIZER);
		} catch (IllegalStateException e) {
			throw new XmlException(e, SGErrors.XML_SERIALIZER);
		} catch (IOException e) {
			throw new XmlException(e, SGErrors.XML_SERIALIZER);
		}
	}
	
	public void setVersion(String val) {
		this.version = val;
	}

	public String getpInv() {
		return pInv;
	}

	public void setpInv(String pInv) {
		this.pInv = pInv;
	}

	public String getTimeV() {
		return timeV;
	}

	public void setTimeV(String timeV) {
		this.timeV = timeV;
	}

	/**
	 * Parses the value as an integer; falls back to 0 if it is not a number.
	 */
	public void setCPlugin(String plugin) {
		try {
			// parseInt also throws for null and for surrounding spaces such as " 7", so those
			// inputs give 0 as well. By contrast, "12" gives 12 and "-3" gives -3.
			this.cplugin = Integer.parseInt(plugin);
		} catch(Exception x) {
			this.cplugin = 0;
		}
	}

	/**
	 * Overload for callers that already hold an int; no range check is applied.
	 */
	public void setCPlugin(int cplugin) {
		this.cplugin = cplugin;
	}

	public int getCPlugin() {
		return this.cplugin;
	}

	public void setIPlugin(String iplugin) {
		this.iplugin = iplugin;
	}
	
	public String getIPlugin() {
		return this.iplugin;
	}
}
