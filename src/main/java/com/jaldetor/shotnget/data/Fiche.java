/*
 * Holds one record or template: type, id, three dates, display name, image and an ordered list of
 * Param, plus a per-record key passed to the params' value methods. A Fiche is built empty, from
 * values or from SAX attributes, and is written as a CPDATA element with a UKEY child and a PARAMS
 * child. The key field holds either a string form, which addUkeyValue can build up piece by piece,
 * or decoded bytes. The getuKey methods turn the string into bytes once and keep the result. Param
 * lookups match on type or Kb and return the first hit.
 */
package com.jaldetor.shotnget.data;

import android.util.Log;
import android.util.Xml;

import com.jaldetor.shotnget.util.Sec;
import com.jaldetor.shotnget.util.Var;
import com.jaldetor.shotngetcore.util.Base64Coder;
import com.jaldetor.shotngetcore.util.Utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.xml.sax.Attributes;
import org.xmlpull.v1.XmlSerializer;

public class Fiche {
	
	private String id;
	private String type;
	private Date datec;
	private Date datea;
	private Date datem;
	private String display;
	private String img;
	private ArrayList<Param> params;
	
	/**
	 * Holds a String (the stored form, not yet decoded), a byte[] (the decoded key) or null;
	 * getuKey and serializeuKey branch on which of these it is.
	 */
	private Object ukey;
	
	/**
	 * Set for records parsed from a request, and makes getuKey take the RSA path.
	 */
	private boolean fromRequest = false;
	
	public Fiche()
	{
		params = new ArrayList<Param>();
	}
	
	public Fiche(String id, String type, Date datec, Date datea, Date datem)
	{
		this.id = id;
		this.type = type;
		this.datec = datec;
		this.datea = datea;
		this.datem = datem;
		params = new ArrayList<Param>();
	}
	
	/**
	 * Reads the attributes of a SAX start tag. A date whose parse throws ParseException or
	 * NullPointerException is left null instead of failing the record. The key and params are
	 * added later.
	 */
	public Fiche(Attributes attrs, boolean fromRequest) {
		this.id = attrs.getValue("ID");
		this.type = attrs.getValue("TYPE");
		try
		{
			this.datec = Utils.parseDate(attrs.getValue("DATEC"));
		}
		catch (ParseException e)
		{
			this.datec = null;
		}
		catch (NullPointerException e)
		{
			this.datec = null;
		}
		try
		{
			this.datea = Utils.parseDate(attrs.getValue("DATEA"));
		}
		catch (ParseException e)
		{
			this.datea = null;
		}
		catch (NullPointerException e)
		{
			this.datea = null;
		}
		try
		{
			this.datem = Utils.parseDate(attrs.getValue("DATEM"));
		}
		catch (ParseException e)
		{
			this.datem = null;
		}
		catch (NullPointerException e)
		{
			this.datem = null;
		}
		this.display = attrs.getValue("DISPLAYNAME");
		this.img = attrs.getValue("IMG");
		this.params = new ArrayList<Param>();
		
		this.fromRequest = fromRequest;
	}
	
	public boolean serialiser(XmlSerializer serializer, byte[] uKey, boolean isExport, boolean isStorage)
	{
		return this.serialiser(serializer, uKey, isExport, isStorage, true);
	}
	
	/**
	 * When uKey is non-null, the record's key is first replaced by a newly generated one. That new
	 * key is then written into UKEY through Sec.chiffreruKey with uKey, and it is what
	 * getuKey(uKey) passes to the params. Attributes whose value is null are left out. Any listed
	 * exception is logged and returns false, which can leave a partly written element in the
	 * serializer.
	 */
	public boolean serialiser(XmlSerializer serializer, byte[] uKey, boolean isExport, boolean isStorage, boolean encryptToSend)
	{
		boolean res = false;
		try
		{
			if (uKey != null)
			{
				setuKey(Sec.generatemKey());
			}
			
			serializer.startTag(null, "CPDATA");
			if (getType() != null)
			{
				serializer.attribute(null, "TYPE", getType());
			}
			if (getId() != null)
			{
				serializer.attribute(null, "ID", getId());
			}
			Date datec = getDatec();
			if (datec != null)
			{
				serializer.attribute(null, "DATEC", Utils.formatDate(datec));
			}
			Date datea = getDatea();
			if (datea != null)
			{
				serializer.attribute(null, "DATEA", Utils.formatDate(datea));
			}
			Date datem = getDatem();
			if (datem != null)
			{
				serializer.attribute(null, "DATEM", Utils.formatDate(datem));
			}
			if (getDisplay() != null)
			{
				serializer.attribute(null, "DISPLAYNAME", getDisplay());
			}
			if (getImg() != null)
			{
				serializer.attribute(null, "IMG", getImg());
			}
			
			// UKEY is written in every case and is empty when the record has no key (see
			// serializeuKey).
			serializer.startTag(null, "UKEY");
			String key = this.serializeuKey(uKey);
			serializer.text(key);
			serializer.endTag(null, "UKEY");
			serializer.startTag(null, "PARAMS");
			ArrayList<Param> params = getParams();
			for (Iterator<Param> iterator = params.iterator(); iterator.hasNext();) {
				Param param = iterator.next();
				
				// With encryptToSend false, every param is written with no key regardless of its
				// security or of isStorage.
				if (!encryptToSend) {
					param.serialiser(serializer, null, isExport);
				} else {
					// This reduces to "security is not S, or isStorage", so an S param with
					// isStorage false is skipped. Export output passes no key to a param, and
					// other output passes the record key.
					if (!param.getSec().equals("S") || (param.getSec().equals("S") && isStorage)) {
						
						if (!isExport) {
							param.serialiser(serializer, getuKey(uKey), isExport);
						} else {
							param.serialiser(serializer, null, isExport);
						}
						
					}
				}
			}
			serializer.endTag(null, "PARAMS");
			serializer.endTag(null, "CPDATA");
			
			res = true;
		}
		catch (IllegalArgumentException e)
		{
			Log.i("", "" + e.toString());
		}
		catch (IllegalStateException e)
		{
			Log.i("", "" + e.toString());
		}
		catch (IOException e)
		{
			Log.i("", "" + e.toString());
		}
		catch (InvalidKeyException e)
		{
			Log.i("", "" + e.toString());
		}
		catch (NoSuchAlgorithmException e)
		{
			Log.i("", "" + e.toString());
		}
		catch (NoSuchPaddingException e)
		{
			Log.i("", "" + e.toString());
		}
		catch (IllegalBlockSizeException e)
		{
			Log.i("", "" + e.toString());
		}
		catch (BadPaddingException e)
		{
			Log.i("", "" + e.toString());
		}
		
		return res;
	}
	
	/**
	 * Returns a standalone UTF-8 XML string holding this record with every param and no key
	 * passed. Before that, each param's getValue is called with the record key and its result is
	 * discarded.
	 */
	public String serialiser() throws IllegalArgumentException, IllegalStateException, IOException
	{
		Iterator<Param> iterator;

		iterator = params.iterator();
		while (iterator.hasNext())
		{
			Param param = iterator.next();
			param.getValue(this.getuKey());
		}

		XmlSerializer serializer = Xml.newSerializer();
		ByteArrayOutputStream writer = new ByteArrayOutputStream();
		serializer.setOutput(writer, "UTF-8");
		serializer.startDocument(null, Boolean.valueOf(true));
		this.serialiser(serializer, null, false, false, false);
		serializer.endDocument();
		serializer.flush();
		writer.flush();
		
		return writer.toString();
	}
	
	/**
	 * A param whose option string contains U is unique per type and is dropped when a param of
	 * that type already exists. Any other param is appended, even if it duplicates an existing
	 * type.
	 */
	public void AjouterParam(Param param)
	{
		if (param.getOpt().contains("U"))
		{
			Param existing = getParam(param.getType());
			if (existing != null)
			{
				return;
			}
		}
		params.add(param);
	}
	
	/**
	 * Returns the first NAME param's value bytes, read with the record key and turned into a
	 * String in the platform default charset, or null when there is no NAME param.
	 */
	public String getName()
	{
		int i = 0;
		while (i < params.size())
		{
			Param param = params.get(i);
			if (param.getType().equals("NAME"))
			{
				return new String(param.getValue(getuKey()));
			}
			i++;
		}
		return null;
	}
	
	public String GetParamValue(String type)
	{
		int i = 0;
		while (i < params.size())
		{
			Param param = params.get(i);
			if (param.getType().equals(type))
			{
				return new String(param.getValue(getuKey()));
			}
			i++;
		}
		return null;
	}
	
	public String GetParamDisplay(String type)
	{
		int i = 0;
		while (i < params.size())
		{
			Param param = params.get(i);
			if (param.getType().equals(type))
			{
				return param.getDisplayname();
			}
			i++;
		}
		return null;
	}
	
	public Param getParam(String type)
	{
		Param res = null;
		Iterator<Param> iterator = params.iterator();
		while (iterator.hasNext())
		{
			Param param = iterator.next();
			if (param.getType().equals(type))
			{
				res = param;
				break;
			}
		}
		return res;
	}
	
	public Param getParamFromKb(String Kb)
	{
		Param res = null;
		Iterator<Param> iterator = params.iterator();
		while (iterator.hasNext())
		{
			Param param = iterator.next();
			if (param.getKb().equals(Kb))
			{
				res = param;
				break;
			}
		}
		return res;
	}
	
	/**
	 * Returns one more than the highest numeric group among the params and skips groups that don't
	 * parse. For example, groups "2", "5" and "A" give 6, and no numeric group gives 1.
	 */
	public int getNewGroupId() {
		int res = 0;
		
		for (Param p : params) {
			int id = 0;
			try {
				id = Integer.parseInt(p.getGroup());
			} catch(Exception e) {
				continue;
			}
			
			if (id > res) {
				res = id;
			}
		}
		
		return res + 1;
	}
	
	/**
	 * Records from a request hold a Base64 key, decrypted with RSA using Var.security's key.
	 * Others go through Sec.dechiffreruKey with a null key. After a successful decode the field
	 * holds byte[], so later calls return it at once; a failed RSA decode returns null.
	 */
	public byte[] getuKey()
	{
		if (this.ukey instanceof String)
		{
			if (this.fromRequest)
			{
				try
				{
					byte[] b64 = Base64Coder.decode((String) ukey);
					byte[] key = Var.security.getPikey();
					ukey = Chiffrement.decryptRSA(b64, key);
				}
				catch (InvalidKeyException e)
				{
				}
				catch (NoSuchAlgorithmException e)
				{
				}
				catch (NoSuchPaddingException e)
				{
				}
				catch (IllegalBlockSizeException e)
				{
				}
				catch (BadPaddingException e)
				{
				}
				catch (InvalidKeySpecException e)
				{
				}
				catch (NullPointerException e)
				{
				}
				catch (InvalidAlgorithmParameterException e)
				{
				}
			}
			else
			{
				ukey = Sec.dechiffreruKey((String) ukey, null);
			}
		}
		// If RSA decoding threw, the field still holds the string, so null is returned here and
		// the next call tries again.
		return this.ukey instanceof byte[] ? (byte[]) this.ukey : null;
	}
	
	/**
	 * Decodes the string form once with the given key. Unlike getuKey(), this casts directly, so a
	 * null field returns null.
	 */
	public byte[] getuKey(byte[] key)
	{
		if (this.ukey instanceof String)
		{
			ukey = Sec.dechiffreruKey((String) ukey, key);
		}
		return (byte[]) this.ukey;
	}
	
	/**
	 * Returns the string form unchanged if it has not been decoded yet, and an empty string when
	 * there is no key. Decoded bytes are passed through Sec.chiffreruKey with key, and a null
	 * result is written as ";".
	 */
	public String serializeuKey(byte[] key)
	{
		String res = "";
		if (this.ukey == null)
		{
			res = "";
		}
		else if (this.ukey instanceof String)
		{
			res = (String) this.ukey;
		}
		else
		{
			res = Sec.chiffreruKey((byte[]) this.ukey, key);
			if (res == null)
			{
				res = ";";
			}
		}
		return res;
	}
	
	public void setuKey(byte[] ukey)
	{
		this.ukey = ukey;
	}

	/**
	 * Builds up the string form by appending, and the first call starts it. It casts the field to
	 * String, so it expects the field to be null or a String, never decoded bytes.
	 */
	public void addUkeyValue(String value) {
		if (this.ukey != null) {
			this.ukey = ((String)this.ukey).concat(value);
		} else {
			this.ukey = value;
		}
	}
	
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	/**
	 * The stored field keeps its original case, but every comparison made through this getter uses
	 * the upper-case form.
	 */
	public String getType() {
		return type.toUpperCase();
	}
	public void setType(String type) {
		this.type = type;
	}
	public Date getDatec() {
		return datec;
	}
	public void setDatec(Date datec) {
		this.datec = datec;
	}
	public Date getDatea() {
		return datea;
	}
	public void setDatea(Date datea) {
		this.datea = datea;
	}
	public Date getDatem() {
		return datem;
	}
	public void setDatem(Date datem) {
		this.datem = datem;
	}
	public ArrayList<Param> getParams() {
		return params;
	}
	public void setParams(ArrayList<Param> params) {
		this.params = params;
	}

	public void setDisplay(String display) {
		this.display = display;
	}
	/**
	 * Never returns null, since an unset name reads as an empty string; getImg, by contrast, can
	 * return null.
	 */
	public String getDisplay() {
		if (this.display == null) {
			return "";
		} else {
			return this.display;
		}
	}

	public void setImg(String Img) {
		this.img = Img;
	}

	public String getImg() {
		return this.img;
	}

	public boolean isFromRequest() {
		return fromRequest;
	}

	public void setFromRequest(boolean fromRequest) {
		this.fromRequest = fromRequest;
	}
}
