/*
 * Runs the launch checks before the app's main screen. check returns IS_CHECKED when access is
 * granted, or DO_NEXT after starting a screen for result. The caller then passes that screen's
 * resultCode to doNext, which either reruns check or returns IS_CHECKED or CLOSE_APP. On first
 * launch it queries owned in-app purchases and shows the welcome page. Later launches go through
 * the terms check and then the password screen when pwd is empty.
 */
package com.jaldetor.shotnget.util;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.PreferenceManager;

import com.android.vending.billing.IInAppBillingService;
import com.jaldetor.shotnget.activity.CGUActivity;
import com.jaldetor.shotnget.activity.ChangePasswordActivity;
import com.jaldetor.shotnget.activity.UrlActivity;
import com.jaldetor.shotnget.data.SettingsManager;

import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

public class OnAppLunched {
	public static int IS_CHECKED = 0;
	public static int DO_NEXT = 1;
	public static int CLOSE_APP = 2;
	
	/**
	 * Read from the firstLanch preference, and cleared once the welcome page reports back.
	 */
	private boolean firstLanch =  true;
	private boolean pwdChecked =  true;
	private boolean cguChecked =  true;
	
	/**
	 * Editor kept from the constructor so that doNext can persist the first-launch flag.
	 */
	private SharedPreferences.Editor editor;
	private Activity activity;
	
	public OnAppLunched(Activity activity){
		SharedPreferences uiprefs=PreferenceManager.getDefaultSharedPreferences(activity);
    	firstLanch=uiprefs.getBoolean("firstLanch", true);
    	editor=uiprefs.edit();
		this.activity = activity;
	}
	
	
	public int check(){
		 if( firstLanch ){
			 //appel du service de billing
			 ServiceConnection serviceCon = new ServiceConnection() {
			        @Override
			        public void onServiceDisconnected(ComponentName name) {
			        }

			        @Override
			        public void onServiceConnected(ComponentName name, IBinder service) {
			            //On récupère le service :
			            IInAppBillingService iab = IInAppBillingService.Stub.asInterface(service);
			            // check les achats
			            Bundle b;
						try {
							// Asks billing API version 3 for this package's owned inapp purchases,
							// with no continuation token.
							b = iab.getPurchases(3, activity.getPackageName(), "inapp", null);
							int response = b.getInt("RESPONSE_CODE");
				            if( response == 0 ){
				            	ArrayList<String> ownedSkus = b.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
				            	ArrayList<String>  purchaseDataList = b.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
				            	// The item and data lists run in parallel, so index i of ownedSkus
				            	// names the purchase at index i. A matching item marks the plugin
				            	// as purchased.
				            	for( int i = 0; i < purchaseDataList.size(); ++i ){
				            		if(ownedSkus.get(i).equals("com.jaldetor.shotnget.unlimitedplugin")){
					            		try {
											SettingsManager.setPluginPurshased(activity);
										} catch (NoSuchAlgorithmException e) {}
				            		}
				            	}
				            }
							// Unbinding inside the callback releases the connection once the
							// purchases have been read.
							activity.unbindService(this);
						} catch (RemoteException e) {}
			        }
			};
			
			activity.bindService(new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"), serviceCon, Context.BIND_AUTO_CREATE);
			
			Intent welcomeIntent = new Intent(activity,UrlActivity.class);
        	welcomeIntent.putExtra("welcomePage", true);
        	// Request code 0 is used for every screen here, so doNext tells them apart by
        	// resultCode.
        	activity.startActivityForResult(welcomeIntent,0);
        }else{
        	// A true dev extra skips the terms and password checks entirely.
        	boolean dev=activity.getIntent().getBooleanExtra("dev", false);
	        if( dev )
	        	return IS_CHECKED;
	        
	        cguChecked = CGUActivity.CheckCGU(activity);
	        // When the terms are not accepted, check starts no screen itself here and returns
	        // DO_NEXT.
	        if( cguChecked )
		        if(!"".equals(Var.security.getPwd()))
		        	return IS_CHECKED;
		        else{
		        	// An empty pwd sends the user to ChangePasswordActivity with firstRegistry
		        	// set. Any other value passes the check.
		        	Intent intent = new Intent(activity,ChangePasswordActivity.class);
		        	intent.putExtra("firstRegistry", true);
		        	activity.startActivityForResult(intent,0);
		        }
        }
		 return DO_NEXT;
	}
	
	public int doNext(int resultCode, Intent data){
	    switch(resultCode)
	    {
	    // welcome page closed
	    case Var.ResultUrl:
        	// commit writes the flag synchronously before check reruns, this time down the
        	// non-first-launch path.
        	editor.putBoolean("firstLanch", false);
        	editor.commit();
        	firstLanch=false;
        	return check();
	    // answer of the CGU screen
	    case Var.ResultCGU:
	    	// A missing accepter extra counts as refusal and closes the app.
	    	cguChecked = data.getBooleanExtra("accepter", false);
	    	if(cguChecked){
	    		return check();
	    	}
	    	return CLOSE_APP;
	    // answer of the password screen
        case Var.ResultMDP:
        	// Likewise, a missing debloque extra closes the app.
        	pwdChecked = data.getBooleanExtra("debloque", false);
        	if(pwdChecked)
        		return IS_CHECKED;
        	else{
        		return CLOSE_APP;
        	}
        // Any result code other than the three handled ones closes the app.
        default:
        	return CLOSE_APP;
	    }
	}
}
