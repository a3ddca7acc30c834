/*
 * Runs the AuthCommand held in the static auth field and saves its model once the command reports
 * success. It ends with REQUEST_OK, or with REQUEST_CANCEL when the command reports failure.
 */
package com.jaldetor.shotnget.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;

import com.jaldetor.shotnget.R;
import com.jaldetor.shotnget.cmd.AuthCommand;
import com.jaldetor.shotnget.data.FilesManager;

public class RequestActivity extends Activity {
	
	public static final int REQUEST_OK = 1;
	public static final int REQUEST_CANCEL = 2;
	public static final int REQUEST_CMD_AUTH = 2022;
	public static final int REQUEST_CMD_CREATION_COMPTE = 2023;
	public static final int REQUEST_CHANGE_ACCOUNT = 2031;
	public static AuthCommand auth;
	
	public static Uri url;
	public static String rand;
	public static boolean hasCmdPlugin;
	public boolean forceAccountCreation;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.request);
		
		
		// auth must be assigned before launch; when handleTratement returns true the work ends at
		// once, otherwise the activity stays open until onActivityResult.
		if(auth.handleTratement(this)){
			setResult(REQUEST_OK);
			finish();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// The request and result codes are copied into the returned intent for handleFinTraitement
		// to read; with a null intent they are not passed on.
		if(data!=null){
			data.putExtra("requestCode", requestCode);
			data.putExtra("resultCode", resultCode);
		}
		
		if(!auth.handleFinTraitement(this, data)){
			setResult(REQUEST_CANCEL);
			finish();
		}else{
			save();
		}
	}


	private void save(){
		FilesManager.SauvegarderFiche(true, auth.getModel(), this, null, true, false);
		setResult(REQUEST_OK);
		finish();
	}

}
