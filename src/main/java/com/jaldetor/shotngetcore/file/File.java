package com.jaldetor.shotngetcore.file;

import com.jaldetor.shotngetcore.SGErrors;
import com.jaldetor.shotngetcore.exception.XmlException;
import com.jaldetor.shotngetcore.i.ISerializable;

import java.io.IOException;
import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xmlpull.v1.XmlSerializer;

/**
 * Classe contenant un fichier (Carte bancaire, compte informatique ou identité)
 * 
 *
 */
public class File implements ISerializable
{
	private String						id;					//!< ID
	private String 						type;				//!< Type (identité, compte informatique ou carte bancaire)
	private String						datec;				//!< Date création
	private String						datem;				//!< Date mise à jour
	private String						datea;				//!< Date accés
	private String						display;			//!< Nom à afficher
	private String						img;				//!< Image
	private String						ukey;				//!< Clé pour déchiffrement de la liste paramètre/
	private ArrayList<Param>			params;				//!< Paramètres du fichier
	/**
	 * Both constructors set this to true through init(). serialiser does not write it, so after a
	 * write and a re-read it is true again.
	 */
	private boolean 					isCrypted;	//!< Indique si le fichier est chiffré ou non
	
	//Types
	public static final String 		TYPE_CREDITCARD = "CREDITCARD";						//!< Carte bancaire
	public static final String 		TYPE_WEBACCOUNT = "WEBACCOUNT";						//!< Compte informatique
	public static final String 		TYPE_IDENTITY = "IDENTITY";							//!< Identité
	public static final String 		TYPE_PROGRAMMACCOUNT = "PROGRAMMACCOUNT";			//!< Compte programme
	
	
	
	/**
	 * Constructeur
	 */
	public File()
	{
		init();
	}
	
	/**
	 * UKEY and the parameters are not read from the attributes: ukey stays null and params starts
	 * empty. Missing attributes stay null, and the getters turn them into "".
	 */
	public File(Attributes attr)
	{
		init();
		id = attr.getValue("ID");
		type = attr.getValue("TYPE");
		datec = attr.getValue("DATEC");
		datea = attr.getValue("DATEA");
		datem = attr.getValue("DATEM");
		display = attr.getValue("DISPLAYNAME");
		img = attr.getValue("IMG");
		params = new ArrayList<Param>();
	}
	@Override
	public void serialiser(XmlSerializer pSerializer) throws XmlException
	{
		try 
		{
			// All attributes must be written before the first child tag, because XmlSerializer
			// rejects attribute() once element content has started (IllegalStateException).
			pSerializer.startTag(null, "CPDATA");
			// The getters return "" for null fields, so every attribute is always written, even
			// when it is empty.
			pSerializer.attribute(null, "TYPE", getType());
			pSerializer.attribute(null, "ID", getId());
			pSerializer.attribute(null, "DATEC", getDatec());
			pSerializer.attribute(null, "DATEA", getDatea());
			pSerializer.attribute(null, "DATEM", getDatem());
			pSerializer.attribute(null, "DISPLAYNAME", getDisplay());
			pSerializer.attribute(null, "IMG", getImg());

			// Sérialisation de la clé
			pSerializer.startTag(null, "UKEY");
				// UKEY is always emitted, with an empty body when no key is set.
				pSerializer.text(getUKey());	
			pSerializer.endTag(null, "UKEY");
			
			// Sérialisation des paramètres
			pSerializer.startTag(null, "PARAMS");
			// params is never null because both constructors create it. An XmlException from a
			// Param propagates unchanged, because the catch blocks below do not match it.
			for (Param param : getParams())
			{
				param.serialiser(pSerializer);
			}
			pSerializer.endTag(null, "PARAMS");				
			pSerializer.endTag(null, "CPDATA");
		}
		catch (IllegalArgumentException e) {
			// Unlike Trace, a NullPointerException is not caught here and propagates as it is.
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
		isCrypted = true;
		params = new ArrayList<Param>();

	}

	/**
	 * @return ID
	 */
	public String getId() {
		if (id == null)
			return "";
		else
			return id;
	}
	/**
	 * @param pId ID à assigner au compte
	 */
	public void setId(String pId)
	{
		id = pId;
	}
	/**
	 * @return Le type de compte
	 */
	public String getType() 
	{
		if (type == null)
			return "";		
		else
			return type;
	}
	/**
	 * @param pType Le type de compte
	 */
	public void setType(String pType) {
		type = pType;
	}
	/**
	 * @return Date création
	 */
	public String getDatec() 
	{
		if (datec == null)
			return "";		
		else
			return datec;
	}
	/**
	 * @param pDatec Date création
	 */
	public void setDatec(String pDatec) 
	{
		datec = pDatec;
	}
	/**
	 * @return Date mise à jour
	 */
	public String getDatem() 
	{
		if (datem == null)
			return "";		
		else
			return datem;
	}
	/**
	 * @param pDatem Date mise à jour
	 */
	public void setDatem(String pDatem) 
	{
		datem = pDatem;
	}
	/**
	 * @return Date accés
	 */
	public String getDatea() 
	{
		if (datea == null)
			return "";		
		else
			return datea;
	}
	/**
	 * @param pDatea Date accés
	 */
	public void setDatea(String pDatea) 
	{
		datea = pDatea;
	}
	/**
	 * @return Nom à afficher
	 */
	public String getDisplay() 
	{
		if (display == null)
			return "";		
		else
			return display;
	}
	/**
	 * @param pDisplay Nom à afficher
	 */
	public void setDisplay(String pDisplay) 
	{
		display = pDisplay;
	}
	/**
	 * @return Image en base64
	 */
	public String getImg() 
	{
		if (img == null)
			return "";		
		else
			return img;
	}
	/**
	 * @param pImg Image en base64
	 */
	public void setImg(String pImg) 
	{
		img = pImg;
	}
	/**
	 * @return Clé pour déchiffrement de la liste paramètre/
	 */
	public String getUKey() 
	{
		if (ukey == null)
			return "";		
		else
			return ukey;
	}
	/**
	 * @param pUKey Clé pour déchiffrement de la liste paramètre/
	 */
	public void setUKey(String pUKey) 
	{
		ukey = pUKey;
	}
	
	/**
	 * @return Paramètres du fichier
	 */
	public ArrayList<Param> getParams() {
		// Returns the live list, so anything added to it is written by the next serialiser call.
		return params;
	}
	public boolean isCrypted() {
		return isCrypted;
	}
	public void setCrupted(boolean pIsCrypted) {
		isCrypted = pIsCrypted;
	}


}
