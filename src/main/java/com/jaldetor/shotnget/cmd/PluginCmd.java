/*
 * Handles a PLUGIN command. It makes sure the requesting PC, identified by ShotActivity.getKpub(),
 * is registered, and offers to add it if it is not. It then points the NAME and WAURL params of
 * every AUTH command's model at the plugin URL's host and query-free address. It also enforces a
 * free allowance of 50 plugin commands, counted in Var.settings, unless the unlimited version has
 * been purchased. pcAdded records whether the PC step is done, and it decides how
 * handleFinTraitement reads the returned intent. State is shared through ShotActivity statics:
 * pcName, url, response and cmdEnCours.
 */
package com.jaldetor.shotnget.cmd;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.jaldetor.shotnget.R;
import com.jaldetor.shotnget.activity.AddPcActivity;
import com.jaldetor.shotnget.activity.ShotActivity;
import com.jaldetor.shotnget.activity.UnlimitedVersionActivity;
import com.jaldetor.shotnget.data.Fiche;
import com.jaldetor.shotnget.data.Param;
import com.jaldetor.shotnget.data.SettingsManager;
import com.jaldetor.shotnget.data.Trace;
import com.jaldetor.shotnget.data.TracesManager;
import com.jaldetor.shotnget.util.Var;
import com.jaldetor.shotngetcore.data.PC;
import com.jaldetor.shotngetcore.manager.PcsManager;

public class PluginCmd extends Cmd{

	public static String VALUE = "PLUGIN";
	private String name;
	private String kpub;
	private String url;	
	/**
	 * Turns true once the PC is known or the user has accepted adding it.
	 */
	public boolean pcAdded=false;
	
	public PluginCmd() {
		super(VALUE);
		setValide(true);
	}	
	@Override
	public boolean handleTratement(ShotActivity  activity) {
		ShotActivity.pcName = getName();
		if (PcsManager.hasRegistered(ShotActivity.getKpub(), activity)){						
			ShotActivity.url = Uri.parse(getUrl());
			for (Cmd cmd :ShotActivity.response.getListCmd()){
				if (cmd.getValue().equals(AuthCmd.VALUE)){
					Fiche model = cmd.getModel();
					if (model!=null){
						Param name = model.getParam("NAME");
						if (name!=null){
							name.setValue(ShotActivity.url.getHost());
						}
						Param url = model.getParam("WAURL");
						if (url!=null){
							url.setValue(ShotActivity.url.toString().replace("?"+ShotActivity.url.getQuery(), ""));
						}
					}
					
				}
			}
			pcAdded = true;
			// True only when the allowance check raises no dialog, so processing can continue.
			return checkCPlugin(activity);
		}else{
			// An unregistered PC goes through the add screen, and its result reaches
			// handleFinTraitement while pcAdded is still false.
			activity.dismissDialog(0);
			Intent intent = new Intent(activity, AddPcActivity.class);
			activity.startActivityForResult(intent,ShotActivity.REQUEST_CMD_PLUGIN); // add PC
			return false;
		}
	}


	
	/** return true if not need to wait about result */
	@Override
	public boolean handleFinTraitement(ShotActivity activity, Intent data){
		// Before the PC step, a "requestCode" extra of 2030 is the unlimited-version answer: a
		// purchase restarts processing. Otherwise a true "suivant" flag leads to the add-PC
		// confirmation, and any other answer logs a cancel trace.
		if (!pcAdded){
			if (data!=null){
				int requestCode = data.getIntExtra("requestCode", -1);
				if (requestCode == 2030) { // unlimited version
					boolean purshached = data.getBooleanExtra("purshached", false);
					if (purshached)
						activity.traiterReponse();
					else
						TracesManager.addErrorTrace(activity, "", Trace.ERROR_CERTPHONE_COMMAND_CANCELED, ShotActivity.rand, false);
				}else{
					boolean suivant = data.getBooleanExtra("suivant", false);
					if (suivant==true){
						String name = getName();
						msgBoxAjoutPC(activity, name);					
					}else{
						TracesManager.addErrorTrace(activity, "", Trace.ERROR_CERTPHONE_COMMAND_CANCELED, ShotActivity.rand, false);						
					}
				}
			}else{
				TracesManager.addErrorTrace(activity, "", Trace.ERROR_CERTPHONE_COMMAND_CANCELED, ShotActivity.rand, false);
			}
		}else{
			// After the PC step, a declined purchase cancels only when the allowance is used up
			// (50 minus the count equals 0); otherwise true lets the caller continue. Null data
			// re-runs the allowance check, which is how msgBoxAjoutPC gets back into normal
			// processing.
			if (data!=null) {
				int requestCode = data.getIntExtra("requestCode", -1);
				if (requestCode == 2030) { // unlimited version
					boolean purshased = data.getBooleanExtra("purshached", false);
					if (purshased)
						activity.traiterReponse();
					else {
						if (50-Var.settings.getCPlugin() == 0)
							TracesManager.addErrorTrace(activity, "", Trace.ERROR_CERTPHONE_COMMAND_CANCELED, ShotActivity.rand, false);
						else
							return true;
					}
				}
			}
			else
				return checkCPlugin(activity);
		}
		return false;
	}
	
	/**
	 * "%s" in the message is replaced by the PC name. "Yes" stores a new PC with that name and the
	 * current kpub, and then updates the AUTH models as handleTratement does. Here WAURL comes
	 * from this command's url field with the parsed URL's query removed.
	 */
	public void msgBoxAjoutPC(final ShotActivity activity, final String name){
		final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setMessage(activity.getString(R.string.msgbox_ajouterpc).replace("%s", name))
		.setCancelable(false)
		.setPositiveButton(activity.getString(R.string.msgbox_boui), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {	
				PC pc = new PC();
				pc.setDisplayname(name);
				pc.setKpub(ShotActivity.getKpub());
				PcsManager.addNewPc(pc, activity);
				ShotActivity.url = Uri.parse(getUrl());
				for (Cmd cmd :ShotActivity.response.getListCmd()){
					if (cmd.getValue().equals(AuthCmd.VALUE)){
						Fiche model = cmd.getModel();
						if (model!=null){
							Param name = model.getParam("NAME");
							if (name!=null){
								name.setValue(ShotActivity.url.getHost());
							}
							Param url = model.getParam("WAURL");
							if (url!=null){
								url.setValue(PluginCmd.this.url.toString().replace("?"+ShotActivity.url.getQuery(), ""));
							}
						}
						
					}
				}				
						
				pcAdded = true;				
				// Null data sends the call to the allowance check; processing restarts only if
				// that check shows no dialog.
				if (handleFinTraitement(activity, null)) { // on retourne sur le traitement classique
					activity.traiterReponse();
				}
			}
		})
		.setNegativeButton(activity.getString(R.string.msgbox_bnon), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				TracesManager.addErrorTrace(activity, "", Trace.ERROR_CERTPHONE_COMMAND_CANCELED, ShotActivity.rand, false);

			}
		});
		final AlertDialog alert = builder.create();			
		alert.show();
	}
	
	/** Vérifie si l'utilisateur atteint son nombre maximum de commades plugin */
	private boolean checkCPlugin(ShotActivity activity){
		
		if (!SettingsManager.isPluginPurshased(activity)){ // si déja achetée on passe
			int cplugin = Var.settings.getCPlugin();			
			cplugin++;
			if (cplugin>50){ // plus de 50 commandes
				activity.dismissDialog(0);
				String msg = activity.getString(R.string.plugin_info_max_cmd);
				shownPluginInfoDialog(activity, msg, cplugin, false);
				return false;
			}else{
				Var.settings.setCPlugin(cplugin);
				// A failed save is reported with the max-count message and halts processing.
				if (!SettingsManager.SauvegarderConf(activity,  null, true)){ // si erreur à la sauvegarde
					activity.dismissDialog(0);
					String msg = activity.getString(R.string.plugin_info_max_cmd);
					shownPluginInfoDialog(activity, msg, cplugin, false);
					return false;
				}else{
					if (cplugin==1){ // première commande
						activity.dismissDialog(0);
						String msg = activity.getString(R.string.plugin_info_first_cmd);
						shownPluginInfoDialog(activity, msg, cplugin, true);
						return false;
					}else if (cplugin==25){
						String msg = activity.getString(R.string.plugin_info_midle_cmd);
						shownPluginInfoDialog(activity, msg, cplugin, true);
						return false;
					}else if (cplugin>=40){
						String msg = activity.getString(R.string.plugin_info_less_then_10_cmd);
						shownPluginInfoDialog(activity, msg, cplugin, true);
						return false;
					}
					
					
				}
				
 
			}
		}
		return true; // on à de la marge on continue normalement
	}	
	
	private void shownPluginInfoDialog(final ShotActivity activity, String msg, int cplugin, final boolean nextTraitement){
		final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		String title = activity.getString(R.string.plugin_info_title);		
		builder.setTitle(title);

		msg+=activity.getString(R.string.plugin_info_end_msg);
		// "%nb" becomes 50 minus the count, so 51 shows -1.
		msg = msg.replace("%nb", ""+(50-cplugin));
		builder.setMessage(msg)
		.setCancelable(false)
		.setPositiveButton(activity.getString(R.string.plugin_info_byes), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {	
				Intent intent = new Intent(activity, UnlimitedVersionActivity.class);
				// Request code 2030 is the value handleFinTraitement compares with the returned
				// "requestCode" extra.
				activity.startActivityForResult(intent,2030); // unlimited version
				
			}
		})
		.setNegativeButton(activity.getString(R.string.plugin_info_bno), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// "No" either continues processing or, when continuing is not allowed, clears the
				// current command.
				if (nextTraitement) {
					activity.traiterReponse();
				}else
					ShotActivity.cmdEnCours = null;

			}
		});
		final AlertDialog alert = builder.create();			
		alert.show();
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getKpub() {
		return kpub;
	}

	/**
	 * The key arrives in pieces, and each piece is appended to what was received before.
	 */
	public void addKpubValue(String val) {
		if (kpub==null)
			kpub = new String(val);
		else
			kpub=kpub+val;
	}

	/**
	 * An unset URL yields "", which is what Uri.parse gets in the handlers.
	 */
	public String getUrl() {
		return url==null?"":url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
