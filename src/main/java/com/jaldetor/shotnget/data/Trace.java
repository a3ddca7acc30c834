/*
 * Represents one logged event: a date, an event code and an optional text value. These are written
 * as a TRACE element, with the date and code in its DATE and EVENT attributes and the value as its
 * text. Instances are built either in code from a date and a code, or from SAX attributes named
 * DATE and EVENT, and Stats calls serializer on each one inside its TRACES element.
 */
package com.jaldetor.shotnget.data;

import com.jaldetor.shotngetcore.util.Utils;

import java.io.IOException;
import java.text.ParseException;
import java.util.Date;

import org.xml.sax.Attributes;
import org.xmlpull.v1.XmlSerializer;

public class Trace {

	/**
	 * Event codes are stored as strings in the EVENT attribute; they are not contiguous, since 9
	 * has no constant and the error events start at 100.
	 */
	public final static String EVENT_CONNECT = "1";
	public final static String EVENT_PAYMENT = "2";

	public final static String EVENT_IMPORT = "3";
	public final static String EVENT_EXPORT = "4";
	public final static String EVENT_DELETE = "5";

	public final static String EVENT_PLUGIN_CONNECT = "6";

	public final static String EVENT_SEND_SERVER = "7";
	public final static String EVENT_SEND_PLUGIN = "8";

	public final static String EVENT_OTHER_CONNECTION = "10";

	public static final String EVENT_SERVER_ERROR = "100";
	public static final String EVENT_CERTPHONE_ERROR = "101";

	/**
	 * These ERROR codes reuse the strings "1" to "16", which overlap the EVENT codes, so what a
	 * code means depends on which set the reader expects.
	 */
	public static final String ERROR_CERTPHONE_CONNECTION_CANCELED = "1";
	public static final String ERROR_CERTPHONE_CONNEXION = "2";
	public static final String ERROR_CERTPHONE_XML_NOT_VALID = "3";
	public static final String ERROR_CERTPHONE_QRCODE_FORMAT = "4";

	public static final String ERROR_CERTPHONE_COMMAND_CANCELED = "5";
	public static final String ERROR_CERTPHONE_COMMAND_ERROR = "6";
	public static final String ERROR_CERTPHONE_MULTI_CMDATH = "7";
	public static final String ERROR_CERTPHONE_CMDPAY_NOT_SSL = "8";
	public static final String ERROR_CERTPHONE_CMDPLUGIN_NOT_FIRST = "9";
	public static final String ERROR_CERTPHONE_PLUGIN_SERVER_NOT_VALID = "10";
	public static final String ERROR_CERTPHONE_MULTI_CMDRESP = "11";
	public static final String ERROR_CERTPHONE_CMD_UNKNOW = "12";
	public static final String ERROR_CERTPHONE_ENCRYPTION_PLUGIN_ERROR = "13";

	public static final String ERROR_CERTPHONE_URLSIGN_NOT_VALID = "14";
	public static final String ERROR_CERTPHONE_NO_URLSIGN = "15";
	public static final String ERROR_CERTPHONE_SERVER_BLACKLISTED = "16";

	private Date date;
	private String event;
	private String value;

	/**
	 * A missing or unparsable DATE leaves date null instead of failing, because ParseException and
	 * NullPointerException from the parse are caught; value is not read here and stays null.
	 */
	public Trace(Attributes atts) {
		try {
			date = Utils.parseDate(atts.getValue("DATE"));
		} catch (ParseException e) {
		} catch (NullPointerException e) {
		}
		event = atts.getValue("EVENT");
	}

	public Trace(Date d, String e) {
		date = d;
		event = e;
	}

	/**
	 * Any caught exception, including NullPointerException, stops the element where it stands and
	 * is not passed on, so later traces are still written by the caller's loop.
	 */
	public void serializer(XmlSerializer serializer) {
		try {

			serializer.startTag(null, "TRACE");
			serializer.attribute(null, "DATE", Utils.formatDate(date));
			serializer.attribute(null, "EVENT", event);
			serializer.text(getValue());
			serializer.endTag(null, "TRACE");

		} catch (IllegalArgumentException e) {
		} catch (IllegalStateException e) {
		} catch (IOException e) {
		} catch (NullPointerException e) {
		}
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public String getEvent() {
		return event;
	}

	public void setEvent(String event) {
		this.event = event;
	}

	/**
	 * Never returns null, so the element's text is written as empty when no value was set.
	 */
	public String getValue() {
		return (value == null) ? "" : value;
	}

	public void setValue(String value) {
		this.value = value;
	}

}
