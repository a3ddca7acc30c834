/*
 * Holds the string codes for parameter types and input keyboards; the keyboard codes are compared
 * against Param.getKb() to choose editing widgets and key generation.
 */
package com.jaldetor.shotnget.data;

public class ParamTypesValues
{
	/**
	 * Type codes as returned by Param.getType(); TEXT and NUMBER make the label editable, and only
	 * TEXT allows changing confidentiality.
	 */
	public final static String text = "TEXT";
	public final static String pwd = "PWD";
	public final static String number = "NUMBER";
	public final static String note = "NOTE";
	public final static String uid = "IDUID";
	public final static String mail = "IDMAIL";
	public final static String group = "GROUP";

	public final static String image = "IMAGE";
	
	public final static String cardnumber = "CCNUMBER";
	
	public final static String oldpwd = "OLDPWD";
	
	//keyboard param
	public final static String kb_aucun = "0";
	public final static String kb_alpham = "1";
	public final static String kb_alpha = "2";
	public final static String kb_mail = "3";
	public final static String kb_url = "4";
	public final static String kb_num = "10";
	public final static String kb_tel = "11";
	public final static String kb_img = "20";
	public final static String kb_imgsel = "21";
	/**
	 * Key code: the edit screen has no branch for it, while Paramutils fills such parameters with
	 * random bytes.
	 */
	public final static String kb_key = "31";
	public final static String kb_pwd = "30";
	/**
	 * Date codes: 40 is year and month, 41 adds the day, 42 uses a four-digit year, 43 puts the
	 * month first.
	 */
	public final static String kb_date8 = "42";
	public final static String kb_date4 = "40";
	public final static String kb_date6 = "41";
	public final static String kb_datecc = "43";
	public final static String kb_note = "5";
	public final static String kb_cert = "50";
}
