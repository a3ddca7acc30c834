/*
 * Tag and attribute names for the command exchange documents. Many strings repeat XmlBalises texts
 * (CMDS, CMD, NAME, VALUE, VER, RAND, ID, TYPE, MODEL, OS, CPTOSRV, SRVTOCP, KPUB, RESULT), so a
 * constant from either class matches the same tag.
 */
package com.jaldetor.shotngetcore.util;

public class XmlValues 
{
	public static final String TAG_CMDS      = "CMDS";
	public static final String TAG_CMD       = "CMD";
	public static final String TAG_NAME      = "NAME";
	/**
	 * The only constant here named as an attribute rather than a tag; its text equals
	 * XmlBalises.cmd_value.
	 */
	public static final String ATTR_VALUE    = "VALUE";
	public static final String TAG_VER       = "VER";
	public static final String TAG_RAND      = "RAND";
	public static final String TAG_ID        = "ID";
	public static final String TAG_TYPE      = "TYPE"; 
	public static final String TAG_DATA      = "DATA";
	public static final String TAG_HASH      = "HASH";
	public static final String TAG_MODEL     = "MODEL";
	public static final String TAG_OS        = "OS";
	public static final String TAG_CPTOSRV   = "CPTOSRV";
	public static final String TAG_SRVTOCP   = "SRVTOCP";
	/**
	 * SRVTOPC differs from SRVTOCP only in letter order, and both are kept as separate names.
	 */
	public static final String TAG_SRVTOPC   = "SRVTOPC";
	public static final String TAG_IMGDATA   = "IMGDATA";
	public static final String TAG_KPUB      = "KPUB";
	public static final String TAG_IMG       = "IMG";
	public static final String TAG_ALGO      = "ALGO";
	public static final String TAG_PADDING   = "PADDING";
	public static final String TAG_MODE      = "MODE";
	public static final String TAG_RESULT    = "RESULT";
	public static final String TAG_IDPARAM   = "IDPARAM";
	public static final String TAG_SELECTED  = "SELECTED";
	public static final String TAG_PASSWORD  = "PASSWORD";
}
