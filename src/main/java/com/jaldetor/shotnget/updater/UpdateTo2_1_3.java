package com.jaldetor.shotnget.updater;

import android.content.Context;

/**
 * Step from 2.1.2 to 2.1.3. Its process does nothing and always succeeds, which keeps the chain
 * unbroken.
 */
public class UpdateTo2_1_3 extends Update{

	@Override
	public boolean process(Context context){
		return true;
	}
	
	public String getPreviousVersion(){
		return Updater.version_2__1_2;
	}
	
	public String getVersion(){
		return Updater.version_2__1_3;
	}

}
