package com.jaldetor.shotnget.cmd;

import android.app.Activity;
import android.content.Intent;

import com.jaldetor.shotnget.activity.PasswordActivity;
import com.jaldetor.shotnget.data.DataManager;
import com.jaldetor.shotnget.data.Settings;
import com.jaldetor.shotnget.data.SettingsManager;
import com.jaldetor.shotnget.util.Var;

import java.util.ArrayList;

public class PasswordChecker {
	
	public static final int RESULT_CHECKEd = 1;
	public static final int RESULT_NOT_CHECKEd = 2;
	
	/**
	 * @param activity
	 * @return 1 if password was checked or 2 if password was not checked (open activity to enter password)
	 */	public static int checkPassword(Activity activity) {	
		int result;
		if (Var.security.getmKey()!=null){
			result = RESULT_CHECKEd;
			
		}else{		
			Intent intent = new Intent(activity, PasswordActivity.class); // si oui on demande le mot de passe			
			activity.startActivityForResult(intent,0); // 0 car inutil				
			result = RESULT_NOT_CHECKEd;
		}
		return result;
	}

	/** update master key with password authentification */
	public static void updateMasterKey(Activity activity) {
		updateMasterKey(activity, true);		
	}
	
	/**
	 * Updata master key with or without password authentification
	 * @param activity
	 * @param enterPassword true if we want to provide a popu to enter password
	 */
	public static void updateMasterKey(Activity activity, boolean enterPassword) {
		if (Var.settings==null){
			Var.settings = new Settings();
			SettingsManager.load(activity, false);
		}
		if (Var.ListeTmplFiches==null){
			Var.ListeTmplFiches = new ArrayList<>();		
			DataManager.ChargerTemplatesFiche(activity);
		}
		
		long tps=30000; // 30 secondes par défaut
		String timeout = Var.getSecurity(activity).getTimeoutPwd();
		if (!timeout.equals("")){
			tps = Long.parseLong(timeout)*1000;
		}else{
			Var.security.setTimeoutPwd("30");
			com.jaldetor.shotnget.data.SecurityManager.SauvegarderSecurity(activity,  null, true);						
		}
	
		if (tps!=0 && Var.TPS_HOME != 0){
			if (System.currentTimeMillis() - Var.TPS_HOME >= tps){
				Var.security.setUncryptedMasterKey(null);

				if (enterPassword) {
					Intent intent = new Intent(activity, PasswordActivity.class); // si oui on demande le mot de passe			
					activity.startActivityForResult(intent,0); // 0 car inutil				
				}
				
			}
		}
		
	}

}
