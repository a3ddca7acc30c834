/*
 * Holds static state shared across the app: result codes, lists of Fiche records, single temporary
 * slots and the Settings and Security objects. getSettings and getSecurity create their object
 * only when the field is null, then run the matching loader. Code such as UnlimitedVersionChecker
 * reads Var.settings directly, so it depends on one of those calls having run first.
 */
package com.jaldetor.shotnget.util;

import android.content.Context;
import android.graphics.Bitmap;

import com.jaldetor.shotnget.data.Fiche;
import com.jaldetor.shotnget.data.Param;
import com.jaldetor.shotnget.data.Security;
import com.jaldetor.shotnget.data.Settings;
import com.jaldetor.shotnget.data.SettingsManager;
import com.jaldetor.shotnget.data.Trace;

import java.util.ArrayList;

public class Var {
	
	public static final int ResultCGU = 	1;
	public static final int ResultMDP = 	2;
	public static final int ResultParamTypes = 3;
	public static final int ResultModifParam = 4;
	public static final int ResultFileExplorer = 5;
	public static final int ResultPicker = 	6;
	public static final int ResultUrl = 	7;
	public static final int ResultFermerCertphone = -1;
	
	
	public static final long tpsBackPressedMax = 2000;
	public static String VERSION = "2.1.5";
	
	public static byte[] key = ("REPLACE_WITH_KEY").getBytes();
	public static byte[] pwdDerivedKey = null;
	
	public static ArrayList<Fiche> ListeFiches;
	public static ArrayList<Fiche> ListeTmplFiches;
	
	public static long TPS_HOME = 0;
	
	public static int VERSION_CGU = 1;
	public static Settings settings = null;
	public static Security security = null;
	public static boolean LOADED = false; 
	
	/**
	 * The new Security is stored before ChargerSecurity runs, and later calls return that same
	 * instance without loading again.
	 */
	public static Security getSecurity(final Context c){
		if(security==null){
			security = new Security();
			com.jaldetor.shotnget.data.SecurityManager.ChargerSecurity(c,false);
		}
		return security;
	}
	
	public static Settings getSettings(final Context c){
		
		if(settings==null){		
			settings = new Settings();
			SettingsManager.load(c, false);
		}
		
		return settings;
	}
	

		
	public static ArrayList<Trace> traces = new ArrayList<Trace>();
	public static boolean MODIFICATIONs_FICHES = false;
	
	public static int NB_ESSAIS_MAX = 3;
	public static long TPS_ATTENTE_DEBLOCAGE = 60;
	
	/**
	 * Each slot holds one value, so a second write replaces whatever was stored before.
	 */
	public static Fiche modeltemp = null;
	public static Param paramTemp = null;
	public static byte[] imgTemp = null;
	public static Bitmap tempBitmap = null;
	
	
}
