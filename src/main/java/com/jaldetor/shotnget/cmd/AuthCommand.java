/*
 * Standalone AUTH command that keeps its own model, validity, modification and needSave flags and
 * works with RequestActivity. handleTratement searches stored web accounts for the request url.
 * With none it offers creation in a dialog, with several it opens a picker, and with exactly one
 * it either merges it directly or, under CHANGE, pushes the model's values into it and opens its
 * detail screen. handleFinTraitement reads the returned Intent into the model, and remplirFiche
 * does the param merging. Var.modeltemp carries the model to the screens it starts.
 */
package com.jaldetor.shotnget.cmd;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;

import com.jaldetor.shotnget.R;
import com.jaldetor.shotnget.activity.FileDetailActivity;
import com.jaldetor.shotnget.activity.FilesActivity;
import com.jaldetor.shotnget.activity.RequestActivity;
import com.jaldetor.shotnget.data.Fiche;
import com.jaldetor.shotnget.data.FilesManager;
import com.jaldetor.shotnget.data.Param;
import com.jaldetor.shotnget.data.Trace;
import com.jaldetor.shotnget.data.TracesManager;
import com.jaldetor.shotnget.util.Var;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlSerializer;

public class AuthCommand {

	public static String VALUE = "AUTH";	
	
	public static final String OPT_NEW = "NEW";
	public static final String OPT_CHANGE = "CHANGE";	
	public static final String OPT_NONE = "NONE";
	
	private String  typepwd;
	private int     sizepwd;
	
	private String  label;
	private String  opt;
	
	private Fiche   model;
	/**
	 * Always VALUE; remplirFiche compares it with AuthCmd.VALUE to enable its AUTH-only branches.
	 */
	private String   value = VALUE;
	
	private boolean valide;
	/**
	 * Set only by remplirFiche, when opt is CHANGE and a param type matched.
	 */
	private boolean modification = false;
	private boolean needSave = false;
		
	public AuthCommand() {
	
	}	
	
	/**
	 * model must be set before this call, since it is used without a null check.
	 */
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
			
			model.serialiser(ser, Kpub, false, false);
			ser.endTag(null, "CMD");
		} catch (IllegalArgumentException e) {
			Log.i("", ""+e.toString());
		} catch (IllegalStateException e) {
			Log.i("", ""+e.toString());
		} catch (IOException e) {
			Log.i("", ""+e.toString());
		}
	}


	/**
	 * Returns true only when exactly one account matches and opt is not CHANGE, meaning the
	 * command is resolved now. Every other path returns false and waits for an activity result or
	 * the dialog.
	 */
	public boolean handleTratement(final RequestActivity context) {

		
		if ((getOpt().equals("NEW")) || (context.forceAccountCreation))
		{			
			Var.modeltemp = model;
			Intent i = new Intent(context, FileDetailActivity.class);
			i.putExtra("savemodel", false);  
			i.putExtra("source", "modeltemp");  
	        context.startActivityForResult(i, RequestActivity.REQUEST_CMD_CREATION_COMPTE); 			
			
		}
		else
		{ // Je le cherche dans le coffre et si je  ne le trouve pas je propose la création de compte
			// The lookup is first called with true. Only when that finds nothing are the results
			// of the false call used.
			ArrayList<Fiche> comptes = FilesManager.getWebAccounts(RequestActivity.url, true);
			int nbcomptes = comptes.size();
			if (nbcomptes == 0)					
			{
				
				ArrayList<Fiche> allcomptes = FilesManager.getWebAccounts(RequestActivity.url, false);
				int nballcomptes = allcomptes.size();
				if (nballcomptes == 0)
				{ // Aucun compte existant dans le coffre
					
					String message = context.getString(R.string.msgbox_creercompte);
					
					// A label is appended after a blank line, e.g. label "bank" gives message +
					// "\n\n" + reason + " bank".
					if (!getLabel().equals("")) message += "\n\n"+context.getString(R.string.msgbox_creercompte_raison)+" "+getLabel();
						
					msgBoxCreationCompte(context, message);
	
				} else
				{ // des comptes existent sans filtre, je demande lequel prendre
					// The picker gets the url and label, and the model is parked for a possible
					// creation from there.
					Var.modeltemp = model;
					Intent i = new Intent(context, FilesActivity.class);    				    			
					i.putExtra("picker", true);
					i.putExtra("source", "WEBACCOUNT");  			
					i.putExtra("modeltemp", true);  	
					i.putExtra("url", RequestActivity.url.toString());  
					i.putExtra("label", getLabel());
			        context.startActivityForResult(i, RequestActivity.REQUEST_CMD_AUTH); 				                       			
				}
			}
			else	if (nbcomptes > 1)
			{ // Il existe plusieurs comptes de cette url, je demande  quel compte je dois prendre							
				Var.modeltemp = model;
				Intent i = new Intent(context, FilesActivity.class);    				    			
				i.putExtra("picker", true);
				i.putExtra("source", "WEBACCOUNT");  			
				i.putExtra("modeltemp", true);  	
				i.putExtra("url", RequestActivity.url.toString());  
				i.putExtra("label", getLabel());
		        context.startActivityForResult(i, RequestActivity.REQUEST_CMD_AUTH); 
						
			}
			else
			{ // J'ai un compte, je vérifie les paramètres s'il y a des changements
				// Exactly one match, so it is used without asking.
				Fiche origin = comptes.get(0);
				if (!getOpt().equals(AuthCommand.OPT_CHANGE))			    				
				{
					// With retour false, remplirFiche writes into the model and returns null, so
					// its result is ignored here.
					remplirFiche(origin, false);     			
					
					setValide(true);
					return true;
				} else
				{
					// The model's non-empty, differing values are written into the record first.
					// The detail screen is then opened with savemodel true, and its result comes
					// back as REQUEST_CHANGE_ACCOUNT.
					applyChanges(origin);					
    				Intent i = new Intent(context, FileDetailActivity.class);
    				i.putExtra("savemodel", true);
    				i.putExtra("source", "fiche");
    				i.putExtra("id", origin.getId());
    		        context.startActivityForResult(i, RequestActivity.REQUEST_CHANGE_ACCOUNT);   				
				}	

			}
				
		}

		
		return false;
	}

	
	/**
	 * A chosen id is merged into the model, and valide becomes false under CHANGE and true
	 * otherwise. A missing Intent, or one with neither an id nor suivant, records a cancel trace
	 * and returns false.
	 */
	public boolean handleFinTraitement(RequestActivity context, Intent data) {

		if (data != null)
		{
			int requestCode = data.getIntExtra("requestCode", -1);
			if (requestCode == RequestActivity.REQUEST_CHANGE_ACCOUNT)
	 		{ // Retour de la fiche détail, je la prends comme compte 			
				String id = data.getStringExtra("id"); 
				Fiche newCompte = FilesManager.GetFiche(id);
				setModel(newCompte);
				
				return true;
	 		}
			
			String id = data.getStringExtra("id");  		
	 		if (id != null)
	 		{ // J'ai une fiche existante ou nouvelle que j'ai choisie
	 			Fiche origin = FilesManager.GetFiche(id);
	 				 			
		 		remplirFiche(origin, false);
	 			
	 			
	 			if (getOpt().equals(AuthCommand.OPT_CHANGE))
	 			{	
		 			setValide(false);
	 				
	 			} else
	 			{
	 			
		 			setValide(true);
	 			}
	 			return true;
	 		}
	 		
			
			boolean suivant = data.getBooleanExtra("suivant", false); 		
			if (suivant)
			{ // Je reprends le modèle temporaire
				setModel(Var.modeltemp);
				this.setNeedSave(true);
				return true;
			}
		}		
		
		TracesManager.addErrorTrace(context, "", Trace.ERROR_CERTPHONE_COMMAND_CANCELED, RequestActivity.rand, false);
		return false;
	}
	
	
	/**
	 * Message box qui indique qu'il n'y a pas de compte valide et qui demande si le 
	 * créer à la main.
	 * @param msg
	 */
	private void msgBoxCreationCompte(final RequestActivity context, String msg ) {
		
		// The dialog cannot be cancelled, so the user must choose. Yes opens account creation from
		// the model; no records a cancel trace and finishes the activity.
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(msg)
		       .setCancelable(false)
		       .setPositiveButton(context.getString(R.string.msgbox_boui), new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		        	   
		    			// The model is read at click time, not when the dialog is built.
		    			Var.modeltemp = getModel();
		    			Intent i = new Intent(context, FileDetailActivity.class);
		    				            					
		    			i.putExtra("savemodel", false);
		    			i.putExtra("source", "modeltemp");				            			
		                context.startActivityForResult(i, RequestActivity.REQUEST_CMD_CREATION_COMPTE);
		        
		           }
		       })
		       .setNegativeButton(context.getString(R.string.msgbox_bnon), new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int which) {
		        	   
							TracesManager.addErrorTrace(context, "", Trace.ERROR_CERTPHONE_COMMAND_CANCELED, RequestActivity.rand, false);
							context.finish();
		        	   		        	   
		           }
		       });
		
		AlertDialog alert = builder.create();
		alert.show();		
	}
	
	

	/**
	 * Compares every model param with every record param of the same type and copies the model's
	 * value when the decoded strings differ. Example: model "bob", record "alice" gives "bob".
	 * Model "", record "alice" keeps "alice". All same-type record params are updated, since the
	 * loop does not stop at the first. Nothing is saved here.
	 */
	private void applyChanges(Fiche origin) {

		Fiche pattern = getModel();
    	for (Param pattemp: pattern.getParams())
    	{
    		for (Param paramtemp: origin.getParams())
    		{
    			if (pattemp.getType().equals(paramtemp.getType()))
    			{
    				String paramVal = new String(pattemp.getValue(pattern.getuKey())); 
    				String decodeVal = new String(paramtemp.getValue(origin.getuKey()));
    				if (!paramVal.equals(decodeVal))
    				{ // Il y a un changement, je  le mets à jour
    					if (!paramVal.equals("")) // Ne deviens jamais vide
    					{
	    					paramtemp.setValue(pattemp.getValue(pattern.getuKey()));
    					}    					
    				}
    				
    			}
    		}
    	}	
		
	}

	
		
	
	/**
	 * With retour false, merges into the current model (a new Fiche if there is none), stores the
	 * result as the model and returns null. With retour true, merges into a new Fiche and returns
	 * it. The id and type always come from f.
	 */
	public Fiche remplirFiche (Fiche f, boolean retour) { 
		
		Fiche origin = null;
		
		if (retour == false) { 
			origin = getModel();
			if (origin == null) { origin = new Fiche();  }
		} else {
			origin = new Fiche();
		}
		
		origin.setId(f.getId());
		origin.setType(f.getType());
		
		
		// A target with 0 or 2 params gets a copy of every param of f whose sec is not "S".
		if (origin.getParams().size() == 2 
		 || origin.getParams().size() == 0 
		 || ((origin.getParams().size() == 0) && (value.equals(AuthCmd.VALUE)))) { 		
			
		for (Param pf: f.getParams()) {
			if (!pf.getSec().equals("S")) {
				origin.AjouterParam(pf.copy(f.getuKey())); 			
				}	
			} 
		} else { 
			// Otherwise, for each param of f, the first target param of the same type is matched,
			// but only when f's param is not "S".
			for (Param pf: f.getParams()) { 
				Param po =null;
				for (Param p:origin.getParams()) {
					if ( (pf.getType().equals(p.getType())) && (!pf.getSec().equals("S")) && (po==null)) { 					
						po = p; 
					} 
				} 
				if (po != null) {
					// Under AUTH with CHANGE, a matched value is left alone and only modification
					// is flagged; otherwise the target takes f's value.
					if (value.equals(AuthCmd.VALUE))
					{		
						if (getOpt().equals(AuthCommand.OPT_CHANGE))
						{							
							modification = true;

						}
						else
						{
							po.setValue(pf.getValue(f.getuKey()));
						}
					}
					else
					{							
						po.setValue(pf.getValue(f.getuKey()));
					}		
					// A matched param always takes the id of f's param.
					po.setId(pf.getId());
				}
				else
				{
					// Unmatched params are added only for AUTH when RequestActivity.hasCmdPlugin
					// is set.
					if ( (value.equals(AuthCmd.VALUE)) && (RequestActivity.hasCmdPlugin)){   
						origin.AjouterParam(pf.copy(f.getuKey())); 
					}
				}
			}	
		}	

		// The merged record becomes the model, so the caller gets null back.
		if (retour == false) { 
			setModel(origin);
			origin = null;
		}
		return origin;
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
	 * Parses the size text, e.g. "8" gives 8, while empty or null input gives 0.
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
		return opt == null ? OPT_NONE : opt ;
	}

	public void setOpt(String opt) {
		this.opt = opt;
	}

	public void setModel(Fiche model) {
		this.model = model;
	}

	public Fiche getModel() {
		return model;
	}


	public void setValide(boolean valide) {
		this.valide = valide;
	}


	public boolean isValide() {
		return valide;
	}
	


	public boolean hasModification() {
		return modification;
	}


	public void setNeedSave(boolean needSave) {
		this.needSave = needSave;
	}

	public boolean isNeedSave() {
		return needSave;
	}
	
}
