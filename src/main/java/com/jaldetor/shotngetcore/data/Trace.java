package com.jaldetor.shotngetcore.data;

import com.jaldetor.shotngetcore.SGErrors;
import com.jaldetor.shotngetcore.exception.XmlException;
import com.jaldetor.shotngetcore.i.ISerializable;
import com.jaldetor.shotngetcore.util.Utils;

import java.io.IOException;
import java.text.ParseException;
import java.util.Date;

import org.xml.sax.Attributes;
import org.xmlpull.v1.XmlSerializer;

/**
 * One recorded event: a date, an event code and an optional value, written as a TRACE element
 * whose attributes are DATE and EVENT and whose text is the value.
 */
public class Trace implements ISerializable
{
	private Date		date;	//!< Date / heure de l'enregistrement de la trace
	private String 		event;	//!< Type d'enregistrement
	private String 		value;	//!< Valeur de l'enregistrement
	
	/**
	 * Event codes and the ERROR_CERTPHONE_* codes below share the same strings (for example "1" is
	 * both EVENT_CONNECT and ERROR_CERTPHONE_CONNECTION_CANCELED), so a code only has meaning
	 * together with the set it is read from.
	 */
	public static final String EVENT_CONNECT = "1";				//!< Connexion au serveur
	public static final String EVENT_PAYMENT = "2";				//!< Paiement
	public static final String EVENT_IMPORT = "3";				//!< Importation / brouillon
	public static final String EVENT_EXPORT = "4";				//!< Exportation / brouillon
	public static final String EVENT_DELETE = "5";				//!< Suppression / brouillon
	public static final String EVENT_PLUGIN_CONNECT = "6";		//!< Erreur certphone sur connexion plugin
	public static final String EVENT_SEND_SERVER = "7";			//!< Erreur certphone lors de la demande de la trame cryptée achat
	public static final String EVENT_SEND_PLUGIN = "8";			//!< Erreur certphone lors de la transmission au plugin de la trame achat
	public static final String EVENT_CERTPHONE_ERROR = "101";	//!< Type d'erreur lié au certphone pour le système certphone
	public static final String ERROR_CERTPHONE_CONNECTION_CANCELED = "1";	//!< Connexion canceled by user
	public static final String ERROR_CERTPHONE_CONNEXION = "2";	//!< Connexion error
	public static final String ERROR_CERTPHONE_XML_NOT_VALID = "3";	//!< XML file not valid
	public static final String ERROR_CERTPHONE_QRCODE_FORMAT = "4";	//!< QRCode not valid
	public static final String ERROR_CERTPHONE_COMMAND_CANCELED = "5";	//!< Command cancelled by user
	public static final String ERROR_CERTPHONE_COMMAND_ERROR = "6";//!< Command error or error response
	public static final String ERROR_CERTPHONE_MULTI_CMDATH = "7";	//!< Multi command ATH
	public static final String ERROR_CERTPHONE_CMDPAY_NOT_SSL = "8";//!< Payment command is not on ssl
	public static final String ERROR_CERTPHONE_CMDPLUGIN_NOT_FIRST = "9";//!< Plugin command is not the first command
	public static final String ERROR_CERTPHONE_PLUGIN_SERVER_NOT_VALID = "10";//!< QRCode point to an not valid SHOTN&GET server
	public static final String ERROR_CERTPHONE_MULTI_CMDRESP = "11";//!< Multi command response
	public static final String ERROR_CERTPHONE_CMD_UNKNOW = "12";	//!< Command unknow
	public static final String ERROR_CERTPHONE_ENCRYPTION_PLUGIN_ERROR = "13"; //!< Error in plugin
	public static final String ERROR_CERTPHONE_URLSIGN_NOT_VALID = "14";	//!< Error signature is not valid
	public static final String ERROR_CERTPHONE_NO_URLSIGN = "15";	//!< No signature on transaction
	public static final String ERROR_CERTPHONE_SERVER_BLACKLISTED = "16";	//!< Server blacklisted

	

	public static final String EVENT_SERVER_ERROR = "100";	//!< Type d'erreur lié au serveur

	public Trace(Date pDate, String pEvent)
	{
		date = pDate;
		event = pEvent;
	}
	
	/**
	 * A date that cannot be parsed leaves date null, and so does a NullPointerException raised
	 * while reading it. A missing EVENT leaves event null. value is never read here, so getValue()
	 * returns "" until setValue is called.
	 */
	public Trace(Attributes attr)
	{
		try
		{
			date = Utils.parseDate(attr.getValue("DATE"));
		}
		catch (ParseException e) {
			// Date invalide : la date reste à null
		}
		catch (NullPointerException e) 
		{
			// Date absente : la date reste à null
		}
		event = attr.getValue("EVENT");
	
	}
	
	@Override
	public void serialiser(XmlSerializer pSerializer) throws XmlException 
	{
		try
		{
			pSerializer.startTag(null, "TRACE");

			// A NullPointerException raised while writing is wrapped like the other failures.
			pSerializer.attribute(null, "DATE", Utils.formatDate(date));
			pSerializer.attribute(null, "EVENT", event);

			// getValue() never returns null, so the element always gets a text body, which is
			// empty when no value is set.
			pSerializer.text(getValue());
			pSerializer.endTag(null, "TRACE");				
		}
		catch (IllegalArgumentException e) {
			// Every failure maps to error number 1. The serializer may already hold a partly
			// written TRACE element.
			throw new XmlException(e, SGErrors.XML_SERIALIZER);
		}
		catch (IllegalStateException e) {
			throw new XmlException(e, SGErrors.XML_SERIALIZER);
		}
		catch (IOException e) {
			throw new XmlException(e, SGErrors.XML_SERIALIZER);
		}
		catch (NullPointerException e) {
			throw new XmlException(e, SGErrors.XML_SERIALIZER);
		}
		
	}
	
	public Date getDate() {
		return date;
	}

	public void setDate(Date pDate) {
		date = pDate;
	}

	public String getEvent() {
		return event;
	}

	public void setEvent(String pEvent) {
		event = pEvent;
	}

	public String getValue() {
		if (value == null)
			return "";
		else
			return value;
	}

	public void setValue(String pValue) {
		value = pValue;
	}

}
