package com.jaldetor.shotngetcore.file;

import com.jaldetor.shotngetcore.SGErrors;
import com.jaldetor.shotngetcore.exception.XmlException;
import com.jaldetor.shotngetcore.i.ISerializable;

import java.io.IOException;

import org.xml.sax.Attributes;
import org.xmlpull.v1.XmlSerializer;

/**
 * Classe contenant un paramètres (Nom utilisateur, adresse mail, mot de passe, etc...)
 * 
 *
 */
public class Param implements ISerializable
{
	//Paramètres liés au XML
	private String id;				//!< ID du paramètres
	private String name;			//!< Nom xml
	private String displayname;		//!< Nom à afficher
	private String type;			//!< Type
	private String sec;				//!< Enrichissement pour la typologie du paramètres (TEXT, NUMBER ou NOTE)
	private String opt;				//!< Enrichissement pour la typologie du paramètres (par exemple le nom d'une banque)
	private String kb;				//!< Enrichissement pour la typologie du paramètres (Mail, phone, etc...)
	private String mime;
	private String value;			//!< Valeur déchiffrée
	private boolean isCrypted;	//!< Indique si le paramètres sont chiffrés ou non
	
	//IDENTITY
	public static final String 		TYPE_NAME = "NAME";						//!< Nom
	public static final String 		TYPE_KEY16 = "KEY16";					//!< Clé
	public static final String 		TYPE_KEY32 = "KEY32";					//!< Clé
	public static final String 		TYPE_KEY64 = "KEY64";					//!< Clé
	public static final String 		TYPE_KEY128 = "KEY128";					//!< Clé
	public static final String 		TYPE_ID_KRPI = "IDKPRI";					//!< ID Clé RSA priv
	public static final String 		TYPE_ID_CERT = "IDCERT";					//!< ID Cert
	public static final String 		TYPE_ID_CERT_CA = "IDCERTCA";					//!< ID Cert ca
	//COMPTE INFO
	public static final String 		waurl = "WAURL";					//!< WA URL
	public static final String 		uid = "IDUID";					//!< UID
	public static final String 		mail = "IDMAIL";					//!< mail
	public static final String 		group = "GROUP";					//!< group
	//Paramètres standard
	public static final String 		oldpwd = "OLDPWD";						//!< ancien mot de passe
	public static final String 		cardnumber = "CCNUMBER";				//!< no cb
	public static final String 		text = "TEXT";							//!< Texte
	public static final String 		number = "NUMBER";						//!< Nombre
	public static final String 		note = "NOTE";							//!< Note
	
	//Enrichissement
	public static final String 		image = "IMAGE";							//!< image
	
	//Clavier
	public static final String 		kb_aucun = "0";							//!< aucun
	public static final String 		kb_alpham = "1";						//!< alpham
	public static final String 		kb_alpha = "2";							//!< alpha
	public static final String 		kb_mail = "3";							//!< mail
	public static final String 		kb_url = "4";							//!< url
	public static final String 		kb_note = "5";							//!< note
	public static final String 		kb_num = "10";							//!< num
	public static final String 		kb_tel = "11";							//!< tel
	public static final String 		kb_img = "20";							//!< img
	public static final String 		kb_imgsel = "21";						//!< imgsel
	public static final String 		kb_pwd = "30";							//!< pwd
	public static final String 		kb_date4 = "40";						//!< date4
	public static final String 		kb_date6 = "41";						//!< date6
	public static final String 		kb_date8 = "42";						//!< date8
	public static final String 		kb_datecc = "43";						//!< datecc
	
	/**
	 * Constructeur
	 */
	public Param()
	{
		init();
	}
	
	/**
	 * Absent attributes stay null. value is not read from the attributes, so getValue() returns ""
	 * until setValue is called.
	 */
	public Param(Attributes attr)
	{
		id = attr.getValue("ID");
		name = attr.getValue("NAME"); 
		displayname = attr.getValue("DISPLAYNAME");
		type = attr.getValue("TYPE");
		sec = attr.getValue("SEC");
		opt = attr.getValue("OPT");
		kb = attr.getValue("KB");
		mime = attr.getValue("MIME");
		// init() only sets isCrypted, so calling it after the reads leaves the attribute fields
		// untouched.
		init();
	}
	@Override
	public void serialiser(XmlSerializer pSerializer) throws XmlException
	{
		try
		{

			// Sérialisation des paramètres
			pSerializer.startTag(null, "PARAM");
			
			// All eight attributes are always emitted, with "" when a field is null. A re-read
			// therefore gives "" rather than null, and the getters behave the same either way.
			pSerializer.attribute(null, "ID", getId());
			pSerializer.attribute(null, "NAME", getName());
			pSerializer.attribute(null, "TYPE", getType());
			pSerializer.attribute(null, "DISPLAYNAME", getDisplayName());
			pSerializer.attribute(null, "SEC", getSec());
			pSerializer.attribute(null, "OPT", getOpt());
			pSerializer.attribute(null, "KB", getKb());
			pSerializer.attribute(null, "MIME", getMime());

			// The value is the element's text content, empty when unset. isCrypted is not written,
			// so a re-read Param gets true from init().
			pSerializer.text(getValue());
			pSerializer.endTag(null, "PARAM");				
		}
		catch (IllegalArgumentException e) {
			// All failures map to error number 1. A NullPointerException is not caught and
			// propagates as it is. The serializer may hold a partly written PARAM element.
			throw new XmlException(e, SGErrors.XML_SERIALIZER);
		}
		catch (IllegalStateException e) {
			throw new XmlException(e, SGErrors.XML_SERIALIZER);
		}
		catch (IOException e) {
			throw new XmlException(e, SGErrors.XML_SERIALIZER);
		}
	}
	
	private void init()
	{
		// Both constructors start with isCrypted set to true. No other field is reset.
		isCrypted = true;	
	}
	/**
	 * @return L'ID du paramètres
	 */
	public String getId() 
	{
		if (id == null)
			return "";		
		else
			return id;
	}
	/**
	 * @param pId ID à attribuer au paramètre
	 */
	public void setId(String pId) {
		id = pId;
	}
	/**
	 * @return Le nom
	 */
	public String getName() {
		if (name == null)
			return "";		
		else
			return name;
	}
	/**
	 * @param pName Nom à attribuer au paramètre
	 */
	public void setName(String pName) 
	{
		name = pName;
	}	
	/**
	 * @return Le nom à afficher
	 */
	public String getDisplayName() 
	{
		if (displayname == null)
			return "";		
		else
			return displayname;
	}
	/**
	 * @param pDisplayName Nom à afficher  à attribuer au paramètre
	 */
	public void setDisplayName(String pDisplayName) {
		displayname = pDisplayName;
	}	
	/**
	 * @return Le type de paramètre
	 */
	public String getType() {
		if (type == null)
			return "";		
		else
		return type;
	}
	/**
	 * @param pType Le type de paramètre à attribuer au paramètre
	 */
	public void setType(String pType) {
		type = pType;
	}
	/**
	 * @return Securité ou enrichissement lié au type (TEXT, NUMBER ou NOTE)
	 */
	public String getSec() 
	{
		if (sec == null)
			return "";		
		else
			return sec;
	}
	/**
	 * @param pSec Securité ou enrichissement lié au type (TEXT, NUMBER ou NOTE) à attribuer au paramètre
	 */
	public void setSec(String pSec) {
		sec = pSec;
	}
	/**
	 * @return Enrichissement pour la typologie du paramètres (par exemple le nom d'une banque)
	 */
	public String getOpt() 
	{
		if (opt == null)
			return "";		
		else
			return opt;
	}
	/**
	 * @param pOpt Enrichissement pour la typologie du paramètres (par exemple le nom d'une banque) à attribuer au paramètre
	 */
	public void setOpt(String pOpt) {
		opt = pOpt;
	}
	/**
	 * @return Enrichissement pour la typologie du paramètres (Mail, phone, etc...)
	 */
	public String getKb() 
	{
		if (kb == null)
			return "";		
		else
			return kb;
	}
	/**
	 * @param pKb Enrichissement pour la typologie du paramètres (Mail, phone, etc...) à attribuer au paramètre
	 */
	public void setKb(String pKb) {
		kb = pKb;
	}
	/**
	 * @return mime du paramètre
	 */
	public String getMime() 
	{
		if (mime == null)
			return "";		
		else
			return mime;
	}
	/**
	 * @param pMime mime du paramètre à attribuer au paramètre
	 */
	public void setMime(String pMime) {
		mime = pMime;
	}
	/**
	 * @return Valeur déchiffrée
	 */
	public String getValue()
	{
		if (value == null)
			return "";		
		else
			return value;
	}
	/**
	 * @param pValue Valeur à assigner au paramètre
	 */
	public void setValue(String pValue)
	{
		value = pValue;
	}
	/**
	 * @return Indique si le paramètres sont chiffrés ou non
	 */
	public boolean isCrypted() {
		return isCrypted;
	}
	/**
	 * The flag is not serialized. It lasts only as long as this object does.
	 */
	public void setCrypted(boolean pIsCrypted) {
		isCrypted = pIsCrypted;
	}

}
