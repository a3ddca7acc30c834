/*
 * Brings stored data up to the running version by chaining migration steps. init maps each step's
 * source version to that step. process then starts from the given version, runs the step keyed by
 * the current version and moves to its target, repeating until the current version equals
 * Var.VERSION. The new version is written to settings and saved only when at least one step ran
 * and none failed.
 */
package com.jaldetor.shotnget.updater;

import android.content.Context;

import com.jaldetor.shotnget.data.SettingsManager;
import com.jaldetor.shotnget.util.Var;

import java.util.HashMap;

public class Updater {

	public static final String version_2__1_0 = "2.1.0";
	public static final String version_2__1_1 = "2.1.1";
	public static final String version_2__1_1_01 = "2.1.1_01";
	public static final String version_2__1_2 = "2.1.2";
	public static final String version_2__1_3 = "2.1.3";
	public static final String version_2__1_4 = "2.1.4";
	public static final String version_2__1_5 = "2.1.5";
	
	private String version;
	private HashMap<String, Update> updates;
	
	public boolean process(Context context, String version){
		this.version = version;
		init();
		
		//notify update needed
		boolean update = false;
		// Example: starting at 2.1.2, the loop runs the steps to 2.1.3, 2.1.4 and 2.1.5, and stops
		// once version matches Var.VERSION.
		while(!this.version.equals(Var.VERSION)){
			if(processUpdate(context)){
				update = true;
			}else {
				return false;
			}
		}
		if(update){
			Var.settings.setVersion(this.version);
        	SettingsManager.SauvegarderConf(context, null, true);
		}
		return true;
	}
	
	private boolean processUpdate(Context context){
		Update update = updates.get(version);
    	// The version advances before the step runs. When a step fails, process returns before
    	// saving, so the stored settings keep the old version.
    	version = update.getVersion();
		
		return update.process(context);
	}
	
	private void init(){
		updates = new HashMap<String, Update>();
		
		Update update_2_1_1 = new UpdateTo2_1_1();
		updates.put(update_2_1_1.getPreviousVersion(), update_2_1_1);
		
		Update update_2_1_1_01 = new UpdateTo2_1_1_01();
		updates.put(update_2_1_1_01.getPreviousVersion(), update_2_1_1_01);
		
		Update update_2_1_2 = new UpdateTo2_1_2();
		updates.put(update_2_1_2.getPreviousVersion(), update_2_1_2);
		
		Update update_2_1_3 = new UpdateTo2_1_3();
		updates.put(update_2_1_3.getPreviousVersion(), update_2_1_3);
		
		Update update_2_1_4 = new UpdateTo2_1_4();
		updates.put(update_2_1_4.getPreviousVersion(), update_2_1_4);
		
		Update update_2_1_5 = new UpdateTo2_1_5();
		updates.put(update_2_1_5.getPreviousVersion(), update_2_1_5);
	}
	
	
	
}
