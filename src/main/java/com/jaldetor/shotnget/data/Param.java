/*
 * Holds one field of a record: its attributes, either given directly or read from XML attributes,
 * plus a value that starts as text and becomes bytes on first read. getValue turns the stored
 * String into a byte array, through Sec when a key is given and the level is not "P", and keeps
 * the result in place. serializeValue goes the other way for writing, and serialiser emits the
 * attributes and that text as a PARAM element. A missing display name is filled in at construction
 * from the template parameter of the same type.
 */
package com.jaldetor.shotnget.data;

import android.util.Log;

import com.jaldetor.shotnget.util.Sec;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.xml.sax.Attributes;
import org.xmlpull.v1.XmlSerializer;

public class Param {
	private String id;
	private String name, displayname, type, sec, opt, kb, mime, group;
	/**
	 * Either a String, as built or as joined by addValue, or a byte array once getValue has run;
	 * null reads as an empty array.
	 */
	private Object value;
	
	public Param (String id, String displayname, String type, String sec, String opt, String mime){
		this.displayname = displayname;
		this.type = type;
		this.sec = sec;
		this.opt = opt;
		// Both value constructors start kb at "0"; the XML constructor takes the KB attribute
		// instead and may leave it null, which getKb reports as an empty string.
		this.kb = "0";
		this.mime = mime;
		this.value = null;
		this.id = id;
		setDisplay();		
	}

	public Param (String id, String name , String displayname, String type, String sec, String opt, String mime, Object value){
		this.id = id;
		this.name = name;
		this.displayname = displayname;
		this.type = type;
		this.sec = sec;
		this.opt = opt;
		this.kb = "0";
		this.mime = mime;
		this.value = value;
		setDisplay();
	}

	/**
	 * The value is not read here; it stays null until addValue or setValue supplies it.
	 */
	public Param(Attributes attr){
		id = attr.getValue("ID");
		name = attr.getValue("NAME");
		displayname = attr.getValue("DISPLAYNAME");
		type = attr.getValue("TYPE");
		sec = attr.getValue("SEC");
		opt = attr.getValue("OPT");
		kb = attr.getValue("KB");
		mime = attr.getValue("MIME");
		group = attr.getValue("GROUP");
		setDisplay();
	}
	
	/**
	 * A null or empty display name gets the same treatment: the template's display name for this
	 * type, or else the name, which getName turns into "" when null.
	 */
	private void setDisplay(){
		String display = getDisplayname();
		if (display == null){
			String type = getType();
			Param pTmpl = DataManager.GetTmplParam(type);
			if (pTmpl != null)
				display = pTmpl.getDisplayname();
			else
				display = getName();
		} else if (display.equals("")){
			String type = getType();
			Param pTmpl = DataManager.GetTmplParam(type);
			if (pTmpl != null)
				display = pTmpl.getDisplayname();
			else
				display = getName();
		}
		setDisplayname(display);			
	}
	
	public Param copy(byte[] ukey){
		// Because getValue is passed, the copy holds bytes and this instance's String value is
		// converted too; with a null key, as for template copies, those bytes are just the plain
		// text.
		Param pCopy = new Param(getId(), getName(), getDisplayname(), getType(), getSec(), getOpt(), getMime(), getValue(ukey));
		pCopy.setKb(getKb());
		pCopy.setGroup(getGroup());
		return pCopy;
	}

	public boolean serialiser(XmlSerializer serializer, byte[] ukey, boolean importation) throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException {
		boolean success;
		try{
			serializer.startTag(null, "PARAM");
			if (this.getId()!=null) serializer.attribute(null, "ID", this.getId());
			serializer.attribute(null, "NAME", this.getName());
			serializer.attribute(null, "TYPE", this.getType());
			if (this.getDisplayname()!=null) serializer.attribute(null, "DISPLAYNAME", this.getDisplayname());
			if (this.getSec()!=null) serializer.attribute(null, "SEC", this.getSec());
			if (this.getOpt()!=null) serializer.attribute(null, "OPT", this.getOpt());
			if (this.getKb()!=null) serializer.attribute(null, "KB", this.getKb());
			if (this.getMime()!="") serializer.attribute(null, "MIME", this.getMime());
			if (group != null) serializer.attribute(null, "GROUP", group);
			// With importation the stored value is written unchanged and must still be a String;
			// otherwise serializeValue turns it back into text using the key.
			if (!importation) serializer.text(serializeValue(ukey)); else serializer.text((String)value);
            serializer.endTag(null, "PARAM");
            success = true;
		} catch (IllegalArgumentException e){
			Log.i("", "" + e.toString());
			success = false;
		} catch (IllegalStateException e){
			Log.i("", "" + e.toString());
			success = false;
		} catch (IOException e){
			Log.i("", "" + e.toString());
			success = false;
		} catch (InvalidAlgorithmParameterException e) {
			Log.i("", "" + e.toString());
			success = false;
		}
		return success;
	}

	public byte[] getValue(byte[] ukey){
		// Only the first read converts; after the assignment the value is a byte array and these
		// branches are skipped.
		if (value instanceof String){
			if (getSec() != null){
				// Level "P" is always stored as plain bytes, while other levels go through
				// Sec.dechiffrerParam only when a key is given. For example, sec "C", a null key
				// and value "abc" give the three bytes of "abc".
				if (!getSec().equals("P")){
					if (value!= null && ukey != null){
						value = Sec.dechiffrerParam((String)value, ukey);
					} else {
						value = ((String)value).getBytes();
					}
				} else {
					value = ((String)value).getBytes();
				}
			} else {
				if (value!= null && ukey != null){
					value = Sec.dechiffrerParam((String)value, ukey);
				} else {
					value = ((String)value).getBytes();
				}
			}		
		}
		
		if (value == null) value = new byte[0];
		return (byte[])value;
	}

	public String getStringValue(byte[] ukey){
		return new String(getValue(ukey));
	}
	
	public String serializeValue(byte[] ukey) throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException, InvalidAlgorithmParameterException{
		// Empty values, whether null here or a zero-length array below, serialize as "".
		if (value == null) return "";
		
		if (value instanceof String){
			return (String)value;
		} else {
			byte[] b = (byte[])value;
			if (b.length == 0) return "";
			// Mirrors getValue: level "P" or no key gives the bytes as text, otherwise
			// Sec.chiffrerParam with the key produces it.
			if (sec != null)
				if (sec.equals("P"))
					return new String((byte[])value);
				else if (ukey != null)
					return Sec.chiffrerParam((byte[])value, ukey);
				else
					return new String((byte[])value);					
			else if (ukey != null)
				return Sec.chiffrerParam((byte[])value, ukey);
			else
				return new String((byte[])value);
		}
	}
	
	/**
	 * Appends to a String value, so text supplied in several pieces is joined into one value.
	 */
	public void addValue(String val){
		if (value != null){
			value = ((String)value).concat(val);
		}
		else
			value = val;
	}
	
	public void setValue(Object value) {
		this.value = value;
	}

	public String getName() {
		return name == null ? "" : name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDisplayname() {
		return displayname;
	}

	public void setDisplayname(String displayname) {
		this.displayname = displayname;		
	}

	public String getType() {
		return type.toUpperCase();
	}

	public void setType(String type) {
		this.type = type;
	}

	/**
	 * A null level reads as "C", so code comparing it with "P" treats an unset level as not plain.
	 */
	public String getSec() {
		return sec == null ? "C" : sec.toUpperCase();
	}

	public void setSec(String sec) {
		this.sec = sec;
	}

	public String getOpt() {
		return opt == null ? "" : opt.toUpperCase();
	}

	public void setOpt(String opt) {
		this.opt = opt;
	}
	
	public boolean isHidden(){
		// Unlike getOpt, this checks the raw string, so a lowercase "h" does not mark the field
		// hidden.
		return opt == null ? false : opt.contains("H");
	}

	public String getKb() {
		return kb != null ? kb : "";
	}

	public void setKb(String kb) {
		this.kb = kb;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getMime() {
		return mime == null ? "" : mime;
	}

	public void setMime(String mime) {
		this.mime = mime;
	}

	public String getGroup() {
		return group == null ? "" : group;
	}

	public void setGroup(String group) {
		this.group = group;
	}

	public void setGroup(int group) {
		this.group = "" + group;
	}

}
