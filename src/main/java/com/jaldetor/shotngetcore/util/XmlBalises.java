/*
 * XML element names used in the exchanged documents, grouped under comments by the element they
 * belong to; each constant holds the literal tag text compared against by handlers. Several names
 * share the same text (ID, TYPE, NAME, DATEC, DISPLAYNAME, OPT, GROUP), so a handler comparing tag
 * names cannot tell these apart by text alone and has to track the enclosing element. kpub and
 * pukey also hold the same text, KPUB.
 */
package com.jaldetor.shotngetcore.util;

public class XmlBalises {
	
// TRACE
public static final String trace = "TRACE";
/**
 * TRACES is the list element; each TRACE in it carries EVENT and MSG children.
 */
public static final String traces = "TRACES";
public static final String event = "EVENT";
public static final String msg = "MSG";
//ERROR
public static final String error = "ERROR";
//CPDATAS
public static final String cpdatas = "CPDATAS";
/**
 * NBCPDATAS holds the count that goes with the CPDATAS list.
 */
public static final String nbcpdatas = "NBCPDATAS";
// CPDATA
public static final String cpdata = "CPDATA";
/**
 * Children of a CPDATA entry; ID and TYPE share their text with param_id, param_type, tmplfile_id
 * and tmplfile_type, and DATEC with certphone_datec.
 */
public static final String cpdata_id = "ID";
public static final String cpdata_type = "TYPE";
public static final String cpdata_datem = "DATEM";
public static final String cpdata_datec = "DATEC";
public static final String cpdata_datea = "DATEA";
public static final String cpdata_ukey = "UKEY";
// CPDATA TYPE
public static final String cpdata_type_creditcard = "CREDITCARD";
/**
 * These three follow the CPDATA TYPE heading; program's text is PROGRAMMACCOUNT, spelled as it
 * stands.
 */
public static final String cpdata_type_webaccount = "WEBACCOUNT";
public static final String cpdata_type_program = "PROGRAMMACCOUNT";

//CONFIG
public static final String conf = "CONF";
/**
 * Tags grouped under CONF; the two NBSCAN names differ only by the trailing G.
 */
public static final String confurl = "CONFURL";
public static final String nbscansg = "NBSCANSG";
public static final String nbscan = "NBSCAN";

/**
 * Also under the CONF heading, alongside the scan counts.
 */
public static final String bankurl = "BANKURL";
public static final String bankname = "BANKNAME";
//STATISTIQUE
public static final String stats = "STATS";
//SECURITY
public static final String security = "SECURITY";
// PCS
public static final String pcs = "PCS";
// KPUB
public static final String kpub = "KPUB";
// VER
public static final String version = "VER";
/**
 * LANG sits next to VER under the same heading.
 */
public static final String lang = "LANG";
// SIGN
public static final String urlsign = "URLSIGN";
// IMEI
public static final String imei = "IMEI";
//TIMEV
public static final String timev = "TIMEV";
//MKEY
public static final String mkey = "MKEY";
//COUNTRY
public static final String country = "COUNTRY";
//DEVISE
public static final String devise = "CURRENCY";
//SALE
public static final String amount = "AMOUNT";
/**
 * PINV is grouped with AMOUNT under SALE.
 */
public static final String pinv = "PINV";
//CMD
public static final String cmd = "CMD";
// NAME
public static final String name = "NAME";
// VALUE
public static final String cmd_value = "VALUE";
//RESPONSE
public static final String response = "RESPONSE";
//RESULT
public static final String result = "RESULT";
//CMDS
public static final String cmds = "CMDS";
//KPRI
public static final String pikey = "KPRI";
//KPUB
public static final String pukey = "KPUB";
//BLACKLIST
public static final String blacklist_srv = "SRV";
// Cert
public static final String cert = "CERT";
//ModePassword
public static final String auth_typepwd = "TYPEPWD";
//ModeSizePassword
public static final String auth_sizepwd = "SIZEPWD";

//MODEL
public static final String model = "MODEL";
//PWD
public static final String pwd = "PWD";
//CPTOSRV
public static final String cptosrv = "CPTOSRV";
//SRVTOCP
public static final String srvtocp = "SRVTOCP";
//CPLUGIN
public static final String cplugin = "CPLUGIN";
//IPLUGIN
public static final String iplugin = "IPLUGIN";
//SALT
public static final String salt = "SALT";
//TMPLPARAMS
public static final String tmplparams = "TMPLPARAMS";
/**
 * PARAMS is the list, NBPARAMS its count and PARAM each entry, whose children follow.
 */
public static final String params = "PARAMS";
public static final String nbparams = "NBPARAMS";
public static final String param = "PARAM";
public static final String param_id = "ID";
public static final String param_name = "NAME";
public static final String param_type = "TYPE";
/**
 * param_type_name shares NAME with param_name and name, and param_type_group shares GROUP with
 * param_group, so either constant matches the same tag; param_type_url's text is WAURL, not URL.
 */
public static final String param_type_name = "NAME";
public static final String param_type_group = "GROUP";
public static final String param_type_url = "WAURL";
public static final String param_type_domain = "DOMAIN";
public static final String param_group = "GROUP";
/**
 * OPT is also the text of opt below.
 */
public static final String param_opt = "OPT";
public static final String param_mime = "MIME";
public static final String param_kb = "KB";
public static final String param_sec = "SEC";
/**
 * DISPLAYNAME is shared with tmplfile_displayname and displayname.
 */
public static final String param_displayname = "DISPLAYNAME";
public static final String label = "LABEL";
//PC
public static final String pc = "PC";
//RAND
public static final String rand = "RAND";
//NBACTIV
public static final String nbactiv = "NBACTIV";
//NBPLUGIN
public static final String nbplugin = "NBPLUGIN";
//OPT
public static final String opt = "OPT";
//TIMEOUTPWD
public static final String timeoutpwd = "TIMEOUTPWD";
//TMPLFILES
public static final String tmplfiles = "TMPLFILES";
/**
 * TMPLFILE entries sit in the TMPLFILES list; their ID, DISPLAYNAME and TYPE texts repeat those of
 * PARAM.
 */
public static final String tmplfile = "TMPLFILE";
public static final String tmplfile_id = "ID";
public static final String tmplfile_displayname = "DISPLAYNAME";
public static final String tmplfile_type = "TYPE";
public static final String tmplfile_img = "IMG";
//URL
public static final String url = "URL";
//CERT 
public static final String certphone = "CERTPHONE";
/**
 * Children of CERTPHONE; NAME and DATEC are the same texts as name and cpdata_datec.
 */
public static final String certphone_name = "NAME";
public static final String certphone_datec = "DATEC";
//SETTINGS
public static final String settings = "SETTINGS";
//DATE
public static final String date = "DATE";
//DISPLAYNAME
public static final String displayname = "DISPLAYNAME";
// For the operating system
public static final String os = "OS";
}
