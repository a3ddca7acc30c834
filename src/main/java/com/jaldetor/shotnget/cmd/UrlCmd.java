/*
 * Opens a web page for the user and continues only if that screen reports success. handleTratement
 * closes dialog 0, starts UrlActivity with the URL and returns false. handleFinTraitement returns
 * true only when the result carries "suivant" set to true, and records a cancel trace otherwise.
 */
package com.jaldetor.shotnget.cmd;

import android.content.Intent;

import com.jaldetor.shotnget.activity.ShotActivity;
import com.jaldetor.shotnget.activity.UrlActivity;
import com.jaldetor.shotnget.data.Trace;
import com.jaldetor.shotnget.data.TracesManager;

public class UrlCmd extends Cmd
{
	
	public static String VALUE = "URL"; 
	private String url;

	// ---------------------------------------------------
	// DERIVED
	// ---------------------------------------------------  
	
	public UrlCmd() {
		super(VALUE); 
		setValide(true);
	}
	
	/**
	 * Lets a caller use another command name while keeping the same URL handling.
	 */
	public UrlCmd (String value, String url) {
		super(value);
		this.url = url;
		setValide(true);
	}  
	
	
	/* Traitement */
	public boolean handleTratement(ShotActivity parentActivity) {
		parentActivity.dismissDialog(0);
      	Intent intent = new Intent(parentActivity, UrlActivity.class);
      	// getUrl gives "" for a null URL, so the extra is never null.
      	intent.putExtra("url", getUrl());
      	parentActivity.startActivityForResult(intent,ShotActivity.REQUEST_CMD_URL); 
			
		return false;
	}
	
	
	/* Fin du traitemt: Retourne continuer */
	public boolean handleFinTraitement(ShotActivity parentActivity, Intent data) {
		
		// Starts false, so null data also ends the command, after its cancel trace.
		boolean result = false;
		if(data!=null) {
			boolean suivant = data.getBooleanExtra("suivant",false);
			if(suivant) {
				result = true;
			}
			else {
				TracesManager.addErrorTrace(parentActivity,"", Trace.ERROR_CERTPHONE_COMMAND_CANCELED,ShotActivity.rand,false);
				result = false;
			}
		}
		else {
			TracesManager.addErrorTrace(parentActivity,"", Trace.ERROR_CERTPHONE_COMMAND_CANCELED,ShotActivity.rand,false);
		}
		return result;
	}
  
	
	// SET_GET
	//____________________________________________________________________________________________
	 
		public String getUrl() {
			return url != null ? url : "";
		}

		public void setUrl(String url) {
			this.url = url;
		}
	  
	  
	  
}// fin class
