/*
 * Migrates stored security data from 2.1.0 to 2.1.1. It loads the data if it is not yet in memory,
 * checks that pukey decrypts with the key from getmKey, and then saves the data again.
 */
package com.jaldetor.shotnget.updater;

import android.content.Context;
import android.util.Log;

import com.jaldetor.shotnget.data.Chiffrement;
import com.jaldetor.shotnget.data.SecurityManager;
import com.jaldetor.shotnget.util.Var;

public class UpdateTo2_1_1 extends Update{

	@Override
	public boolean process(Context context){
		boolean retour = true;
		try {
			if(Var.security == null)
	            SecurityManager.ChargerSecurity(context, false);
        	
			byte[] pukey = Var.security.getPukey();
			// The decrypted bytes are not kept. If this call throws, the save is skipped and the
			// step returns false.
			Chiffrement.decryptAES(pukey, Var.security.getmKey());
		
			SecurityManager.SauvegarderSecurity(context, null, true);	
		} catch (Exception e) {
			Log.i("", ""+e.toString());
			retour = false;
		}
		
		return retour;
	}
	
	public String getPreviousVersion(){
		return Updater.version_2__1_0;
	}
	
	public String getVersion(){
		return Updater.version_2__1_1;
	}

}
