/*
 * Gates each plugin use behind a purchase check and a freeware use counter kept in Var.settings,
 * and reports the outcome through the caller's close listener. check increments the counter, saves
 * it while it stays at or under 50, and at some counts opens the buy dialog built by
 * showBuyUnlimitedVersonDialog. That dialog's buy button passes the listener to
 * UnlimitedVersionActivity through a static field and starts it, and its decline button reports
 * the allowed flag it was given.
 */
package com.jaldetor.shotnget.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.jaldetor.shotnget.R;
import com.jaldetor.shotnget.activity.UnlimitedVersionActivity;
import com.jaldetor.shotnget.data.SettingsManager;
import com.jaldetor.shotngetcore.listener.OnUnlimitedVersionDialogCloseListener;

public class UnlimitedVersionChecker {

	public static void check(final Context c,final OnUnlimitedVersionDialogCloseListener listener){
		
		// A purchased plugin skips the counter and is allowed at once.
		if(SettingsManager.isPluginPurshased(c)){
			
			listener.onClose(true);
			
		}else{
			
			// Var.settings is read directly, so it must already be loaded, for example through
			// Var.getSettings.
			int cplugin = Var.settings.getCPlugin();
			cplugin++;
			// Limitations freeware
			if(cplugin>50){							
				String msg = c.getString(R.string.plugin_info_max_cmd);
				showBuyUnlimitedVersonDialog(c,msg,cplugin,false,listener);
			}else{				
				
				Var.settings.setCPlugin(cplugin);
				
				SettingsManager.SauvegarderConf(c, null, true);
				// Dialogs appear at use 1, at use 25 and at every use from 40 to 50.
				if(cplugin==1){
					String msg = c.getString(R.string.plugin_info_first_cmd);
					showBuyUnlimitedVersonDialog(c,msg,cplugin,true,listener);				
				}else if(cplugin==25){
					
					String msg = c.getString(R.string.plugin_info_midle_cmd);
					showBuyUnlimitedVersonDialog(c,msg,cplugin,true,listener);
					
				}else if(cplugin>=40){

					String msg = c.getString(R.string.plugin_info_less_then_10_cmd);
					showBuyUnlimitedVersonDialog(c,msg,cplugin,true,listener);

				}
				
				// show does not block, so this reports true at once even when a dialog was just
				// opened.
				listener.onClose(true);
			}			
		}		
	}
	
	public static void showBuyUnlimitedVersonDialog(final Context c,
			String msg, int cplugin, final boolean allowed,
			final OnUnlimitedVersionDialogCloseListener listener) {
		
		AlertDialog.Builder builder = new AlertDialog.Builder(c);
		String title = c.getString(R.string.plugin_info_title);
		
		builder.setTitle(title);
		// The %nb token becomes the uses left, 50 minus cplugin; at cplugin 40 it reads 10.
		builder.setMessage(
				(msg+c.getString(R.string.plugin_info_end_msg)).replace("%nb",""+(50-cplugin))).setCancelable(false)
				.setPositiveButton(c.getString(R.string.plugin_info_byes),
						new DialogInterface.OnClickListener() {
							
							public void onClick(DialogInterface dialog, int which) {
								
								UnlimitedVersionActivity.listener = new UnlimitedVersionActivity.UnlimitedVersionActivityListener() {
									
									@Override
									public void onClose(boolean purchased) {
										listener.onClose(purchased);
									}
								};
								Intent intent = new Intent(c, UnlimitedVersionActivity.class);
								c.startActivity(intent);
								
							}
						})
				.setNegativeButton(c.getString(R.string.plugin_info_bno),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int id) {
								
								listener.onClose(allowed);
								
							}
						});
		AlertDialog alert = builder.create();
		alert.show();
	}

}
