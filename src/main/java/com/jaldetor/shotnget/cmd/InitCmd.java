/*
 * Gathers device details at construction and sends them as an INIT CMD element. The constructor
 * reads the model, SDK level and IMEI, takes the public key and certificate from Var.security and
 * the locale's country and language names, then marks the command valid. The declared checked
 * exceptions propagate, so a failure there yields no command. handleTratement and
 * handleFinTraitement both return false and launch nothing. serializer writes the values as the
 * child elements IMEI, MODEL, OS, CERT, KPUB, LANG and COUNTRY, in that order.
 */
package com.jaldetor.shotnget.cmd;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.jaldetor.shotnget.activity.ShotActivity;
import com.jaldetor.shotnget.util.Var;
import com.jaldetor.shotngetcore.util.Base64Coder;
import com.jaldetor.shotngetcore.util.Utils;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.xmlpull.v1.XmlSerializer;

public class InitCmd extends Cmd
{
	public InitCmd(Context c) throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException, InvalidAlgorithmParameterException
	{
		super(VALUE);
		setValide(true); 

		String modele = Build.MODEL;
		// For example, SDK level 30 gives "Android 30".
		String os  = "Android " + Build.VERSION.SDK_INT;
		
		setPhoneModel(modele);
		setImei(Utils.getImei(c)) ;
		setOs(os);
		setKpub(Var.security.getPukey());
		setCert(Var.security.getCert());

		// getDisplayCountry and getDisplayLanguage return names localized to the default locale,
		// not ISO codes: for fr_FR under an English default locale, "France" and "French".
		String country = c.getResources().getConfiguration().locale.getDisplayCountry();
		String lang = c.getResources().getConfiguration().locale.getDisplayLanguage();
		setCountry(country);
		setLang(lang);
	}
	
	public static String VALUE = "INIT";
	private String imei ;
	private String phoneModel ;
	private String os ;
	private String cert ;
	private byte[] kpub ;
	private String lang;
	private String country;
	
	
	@Override
	public boolean handleTratement(ShotActivity a)
	{
		return false;
	}
	
	@Override
	public boolean handleFinTraitement(ShotActivity a, Intent intent)
	{
		return false;
	}

	/**
	 * KPUB is written from the kpub field through serialiserKpub, not from the parameter of the
	 * same name.
	 */
	@Override
	public void serializer(XmlSerializer serializer, byte[] kpub)
	{
		try
		{
			serializer.startTag(null, "CMD");
			// getValue returns the value passed to super, which is "INIT" unless setValue changed
			// it.
			serializer.attribute(null, "VALUE", getValue());	
			serializer.startTag(null, "IMEI");
			serializer.text(getImei());
			serializer.endTag(null, "IMEI");

			serializer.startTag(null, "MODEL");
			serializer.text(getPhoneModel());
			serializer.endTag(null, "MODEL");
			
			serializer.startTag(null, "OS");
			serializer.text(getOs());
			serializer.endTag(null, "OS");
			
			serializer.startTag(null, "CERT");
			serializer.text(getCert());
			serializer.endTag(null, "CERT");
			
			serializer.startTag(null, "KPUB");
			serializer.text(serialiserKpub());
			serializer.endTag(null, "KPUB");
			
			serializer.startTag(null, "LANG");
			serializer.text(getLang());
			serializer.endTag(null, "LANG");
			
			serializer.startTag(null, "COUNTRY");
			serializer.text(getCountry());
			serializer.endTag(null, "COUNTRY");
			
			serializer.endTag(null, "CMD");

		} catch (IllegalArgumentException e)
		{
			Log.i("", ""+e.toString());
		} catch (IllegalStateException e)
		{
			Log.i("", ""+e.toString());
		} catch (IOException e)
		{
			Log.i("", ""+e.toString());
		}

	}

	/**
	 * Returns the field as Base64 text, or an empty string when no key was set, so KPUB never
	 * receives null.
	 */
	private String serialiserKpub()
	{
		String kpubstr="";

		if(kpub != null)
		{
			kpubstr =   new String(Base64Coder.encode(kpub));
		}
		return kpubstr ;
	}

	public String getImei() {
		return imei;
	}

	public void setImei(String imei) {
		this.imei = imei;
	}

	public String getPhoneModel() {
		return phoneModel;
	}

	public void setPhoneModel(String phoneModel) {
		this.phoneModel = phoneModel;
	}

	public String getOs() {
		return os;
	}

	public void setOs(String os) {
		this.os = os;
	}
	
	public String getCert() {
		return cert;
	}

	public void setCert(String cert) {
		this.cert = cert;
	}

	public byte[] getKpub() {
		return kpub;
	}

	public void setKpub(byte[] kpub) {
		this.kpub = kpub;
	}

	public String getLang() {
		return lang;
	}

	public void setLang(String lang) {
		this.lang = lang;
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}



}
