/*
 * Migrates from 2.1.4 to 2.1.5 by retyping every in-memory entry of type PROGRAMMACCOUNT as
 * WEBACCOUNT and saving each changed entry. It always reports success.
 */
package com.jaldetor.shotnget.updater;

import android.content.Context;

import com.jaldetor.shotnget.data.Fiche;
import com.jaldetor.shotnget.data.FilesManager;
import com.jaldetor.shotnget.util.Var;

import java.util.ArrayList;

public class UpdateTo2_1_5 extends Update{

	@Override
	public boolean process(Context context){
		return replaceProgramFiles(context);
	}
	
	private boolean replaceProgramFiles(Context context){
		// Loops over a copy of Var.ListeFiches, so the loop does not depend on that list staying
		// unchanged while entries are saved.
		ArrayList<Fiche> files = new ArrayList<Fiche>(Var.ListeFiches);
		for (Fiche fiche : files) {
			if(fiche.getType().equals("PROGRAMMACCOUNT")){
				fiche.setType("WEBACCOUNT");
				FilesManager.SauvegarderFiche(true, fiche, context, null, true, false);
			}
		}
		return true;
	}
	
	public String getPreviousVersion(){
		return Updater.version_2__1_4;
	}
	
	public String getVersion(){
		return Updater.version_2__1_5;
	}

}
