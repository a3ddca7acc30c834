/*
 * Represents an AUTH command. It writes its password settings and a model record into a CMD XML
 * element. When handled, it opens either an account-creation screen or a web-account picker, and
 * it reads the activity result back into the model. The model travels between the two steps
 * through the static Var.modeltemp, so handleTratement must run before handleFinTraitement
 * receives the returned Intent. For an existing record, key and password params may be updated and
 * saved before the record is merged into the model.
 */
package com.jaldetor.shotnget.cmd;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.jaldetor.shotnget.activity.FileDetailActivity;
import com.jaldetor.shotnget.activity.FileSelectionActivity;
import com.jaldetor.shotnget.activity.ShotActivity;
import com.jaldetor.shotnget.data.DataManager;
import com.jaldetor.shotnget.data.Fiche;
import com.jaldetor.shotnget.data.FilesManager;
import com.jaldetor.shotnget.data.Param;
import com.jaldetor.shotnget.data.Paramutils;
import com.jaldetor.shotnget.data.Trace;
import com.jaldetor.shotnget.data.TracesManager;
import com.jaldetor.shotnget.util.Sec;
import com.jaldetor.shotnget.util.Var;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.xmlpull.v1.XmlSerializer;

public class AuthCmd extends Cmd {

	/**
	 * VALUE goes both to the base constructor and to the VALUE attribute of the written CMD
	 * element.
	 */
	public static String VALUE = "AUTH";	
	
	public static final String OPT_NEW = "NEW";
	public static final String OPT_CHANGE = "CHANGE";	
	public static final String OPT_NONE = "NONE";
	
	private String  typepwd;
	/**
	 * Holds the parsed password length, which is 0 when the text given to setSizepwd is not a
	 * valid integer.
	 */
	private int     sizepwd;
	
	private String  label;
	private String  opt;
	
	
	/**
	 * Set only when the user continues with the temporary model instead of choosing a stored
	 * record.
	 */
	private boolean needSave = false;
		
	public AuthCmd() {
		super(VALUE);

	}	
	
	@Override
	public void serializer(XmlSerializer ser, byte[] Kpub) {
		try { 
			ser.startTag(null, "CMD");
			ser.attribute(null, "VALUE", VALUE);

			if (label!=null) 
			{
				ser.startTag(null, "LABEL");
				ser.text(getLabel());
				ser.endTag(null, "LABEL");				
			}
			
			ser.startTag(null, "TYPEPWD");
			ser.text(getTypepwd());
			ser.endTag(null, "TYPEPWD");
			
			ser.startTag(null, "SIZEPWD");
			ser.text(""+getSizepwd());
			ser.endTag(null, "SIZEPWD");
			
			if (opt!=null) 
			{
				ser.startTag(null, "OPT");
				ser.text(getOpt());
				ser.endTag(null, "OPT");				
			}
			
			getModel().serialiser(ser, Kpub, false, false);
			ser.endTag(null, "CMD");
		} catch (IllegalArgumentException e) {
			Log.i("", ""+e.toString());
		} catch (IllegalStateException e) {
			Log.i("", ""+e.toString());
		} catch (IOException e) {
			Log.i("", ""+e.toString());
		}
	}


	@Override
	public boolean handleTratement(ShotActivity context) {

		context.dismissDialog(0);
		
		// "NEW", or the global force flag, leads to account creation. Any other opt, including the
		// NONE default, leads to the picker.
		if ((getOpt().equals("NEW")) || (ShotActivity.forceAccountCreation))
		{			
			// The detail screen finds the model through source "modeltemp", so it must be parked
			// in Var.modeltemp before the intent is started.
			Var.modeltemp = getModel();
			Intent i = new Intent(context, FileDetailActivity.class);
			i.putExtra("savemodel", false);  			
			i.putExtra("source", "modeltemp");  	

	        context.startActivityForResult(i, ShotActivity.REQUEST_CMD_CREATION_COMPTE); 			
			
		}
		else
		{ // Sélection d'un compte existant dans le coffre
			Var.modeltemp = getModel();
			Intent i = new Intent(context, FileSelectionActivity.class);
			i.putExtra("fileType", "WEBACCOUNT");			
			i.putExtra("url", ShotActivity.url.toString());  
			i.putExtra("templateSetted", true);  
	        context.startActivityForResult(i, ShotActivity.REQUEST_CMD_AUTH); 
			
			
		}

		
		return false;
	}

	
	@Override
	public boolean handleFinTraitement(ShotActivity context, Intent data) {

		if (data == null)
		{
			TracesManager.addErrorTrace(context, "", Trace.ERROR_CERTPHONE_COMMAND_CANCELED, ShotActivity.rand, false);
			return false;
		}

		int requestCode = data.getIntExtra("requestCode", -1);
		if (requestCode == ShotActivity.REQUEST_CHANGE_ACCOUNT)
		{ // Retour de la fiche détail, on met à jour le modèle			
			String id = data.getStringExtra("id"); 
			Fiche newCompte = FilesManager.GetFiche(id);
			this.setModel(newCompte);			
			return true;
		}
		
		String id = data.getStringExtra("id");  		
 		if (id != null)
 		{ // J'ai une fiche existante ou nouvelle que j'ai choisie
 			Fiche origin = FilesManager.GetFiche(id);
 			
 			setValide(true);
 			// Key and password updates are written to origin before remplirFiche copies origin
 			// into the model, so the model receives the new values.
 			checkKeyParams(context, origin);
 			checkChangePassword(context, origin);
 			remplirFiche(origin, false);
 			return true;
 		}
 		
		
		boolean suivant = data.getBooleanExtra("suivant", false); 		
		if (suivant)
		{ // Je reprends le modèle temporaire
			setModel(Var.modeltemp);
			this.setNeedSave(true);
			return true;
		}
 		
		TracesManager.addErrorTrace(context, "", Trace.ERROR_CERTPHONE_COMMAND_CANCELED, ShotActivity.rand, false);
		return false;
	}

	/**
	 * Does nothing unless the model carries a param under "31". If the record lacks it, holds a
	 * different type, or decodes to an empty value, a value is generated, added to the record, and
	 * the record is saved. Example: model has "31", record has none, so a copy of the model's
	 * param gets a generated value and is stored.
	 */
	private void checkKeyParams(Context context, Fiche origin) {

		Param paramKey = getModel().getParamFromKb("31");
		if ((paramKey == null ) )
			return;
		
		Param paramKeyOrigin = origin.getParamFromKb("31");
		if ((paramKeyOrigin == null )
			|| (!paramKeyOrigin.getType().equals(paramKey.getType()))
			|| ((new String(paramKeyOrigin.getValue(origin.getuKey()))).equals("")))		
		{
			if (paramKeyOrigin == null)
				paramKeyOrigin = paramKey.copy(null);
			
			Paramutils.generateKeyValue(paramKeyOrigin);
			
			origin.AjouterParam(paramKeyOrigin);
			
			FilesManager.SauvegarderFiche(true, origin, context, null, true, false);
		}
		
		
	}

	/**
	 * Acts only for opt CHANGE on a record that has a param under "30". The current value is kept
	 * first as an OLDPWD copy with id "<recordId>_P<n>" and a timestamped display name. The value
	 * is then replaced with one generated from sizepwd and typepwd, and the record is saved at
	 * once.
	 */
	private void checkChangePassword(Context context, Fiche origin) {

		if (!getOpt().equals(AuthCmd.OPT_CHANGE))
		 return;
				
		Param paramPwd = origin.getParamFromKb("30");
		if (paramPwd != null)
		{			
			Param paramOldPwd = DataManager.GetTmplParam("OLDPWD").copy(null);     		
    		int idparam = FilesManager.getNewParamId(origin); 
    		paramOldPwd.setId(origin.getId()+"_P"+idparam);
    		paramOldPwd.setOpt("N");  
			paramOldPwd.setValue(new String(paramPwd.getValue(origin.getuKey())));

    		SimpleDateFormat df = new SimpleDateFormat("dd/MM/yy HH:mm:ss");
    		String strdate = df.format(new Date());
    		paramOldPwd.setDisplayname(paramOldPwd.getDisplayname()+" ("+strdate+")");
    		
    		origin.AjouterParam(paramOldPwd);    		
    		
			// Modification du password
			String pwd = Sec.genererMotDePasse(sizepwd,typepwd);
			paramPwd.setValue(pwd);
			
			FilesManager.SauvegarderFiche(true, origin, context, null, true, false); // sauvegarde immédiate
			
    		// Overrides the true that handleFinTraitement set just before this call.
    		setValide(false);
		}

				
		
	}

	public String getTypepwd() {
		return typepwd == null ? "" : typepwd ;
	}

	public void setTypepwd(String typepwd) {
		this.typepwd = typepwd;
	}

	public int getSizepwd() {
		return sizepwd ;
	}

	/**
	 * Parses the size text, e.g. "12" gives 12, while "abc" or null gives 0.
	 */
	public void setSizepwd(String sizepwd) {
		int size = 0;
		try {
			size = Integer.parseInt(sizepwd);			
		} catch (Exception e) {
			size = 0;
		}
		
		this.sizepwd = size;
	}

	public String getLabel() {
		return label == null ? "" : label ;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getOpt() {
		// A missing opt reads as NONE, so equals calls on getOpt never meet null.
		return opt == null ? OPT_NONE : opt ;
	}

	public void setOpt(String opt) {
		this.opt = opt;
	}

	public void setNeedSave(boolean needSave) {
		this.needSave = needSave;
	}

	public boolean isNeedSave() {
		return needSave;
	}
	
}
