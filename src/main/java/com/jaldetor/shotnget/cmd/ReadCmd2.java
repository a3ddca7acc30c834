/*
 * Handles a READ command through a single file selection screen, without branching on how many
 * records exist. handleTratement always closes dialog 0 and keeps any command model in
 * Var.modeltemp. It then opens FileSelectionActivity, passing the model's type when there is one,
 * and returns false, so the outcome arrives through handleFinTraitement. That method accepts
 * several ids, one id or the temporary model, and stores them in models or in the single model,
 * which serializer then writes as XML.
 */
package com.jaldetor.shotnget.cmd;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.jaldetor.shotnget.activity.FileSelectionActivity;
import com.jaldetor.shotnget.activity.ShotActivity;
import com.jaldetor.shotnget.data.Fiche;
import com.jaldetor.shotnget.data.FilesManager;
import com.jaldetor.shotnget.data.Trace;
import com.jaldetor.shotnget.data.TracesManager;
import com.jaldetor.shotnget.util.Var;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlSerializer;

public class ReadCmd2 extends Cmd {

	/**
	 * Same command name as ReadCmd, so both write a CMD tag whose VALUE is "READ".
	 */
	public static String VALUE = "READ";

	private String label;
	private ArrayList<Fiche> models;

	// ---------------------------------------------------
	// DERIVED
	// ---------------------------------------------------

	public ReadCmd2() {
		super(VALUE);
	}

	// PUBLIC
	// ____________________________________________________________________________________________

	/* serializer */
	public void serializer(XmlSerializer serializer, byte[] kpub) {

		try {
			// debut balise
			serializer.startTag(null, "CMD");
			serializer.attribute(null, "VALUE", VALUE);

			// Label
			if (label != null) {
				// An empty but non-null label still writes an empty LABEL element, because the
				// test is on the field.
				serializer.startTag(null, "LABEL");
				serializer.text(getLabel());
				serializer.endTag(null, "LABEL");
			}

			// cpdatas
			serializer.startTag(null, "CPDATAS");

			// models
			if (getModel() != null)
				getModel().serialiser(serializer, kpub, false, false);
			else
				serializerModels(serializer, kpub);

			// fin cpdatas
			serializer.endTag(null, "CPDATAS");

			// fin balise, bas du fichier
			serializer.endTag(null, "CMD");

		} catch (IllegalArgumentException e) {
			// Errors are logged and swallowed; nothing reaches the caller.
			Log.i("", "" + e.toString());
		} catch (IllegalStateException e) {
			Log.i("", "" + e.toString());
		} catch (IOException e) {
			Log.i("", "" + e.toString());
		}
	}

	/* Traitement model, quand possible */
	public boolean handleTratement(ShotActivity parentActivity) {

		parentActivity.dismissDialog(0);
		Fiche model = getModel();
		if(model != null) {
			// Stored so that the "suivant" branch of handleFinTraitement can fill it later.
			Var.modeltemp = model;
		}
		Intent intent = new Intent(parentActivity, FileSelectionActivity.class);
		if(model!= null) {
			// Only when a model exists does the screen get the type and the templateSetted flag;
			// otherwise neither extra is sent.
			intent.putExtra("fileType",model.getType());
			intent.putExtra("templateSetted",true);

		}
		parentActivity.startActivityForResult(intent, ShotActivity.REQUEST_CMD_READ);

		return false;
	}// fin meth

/* Fin du traitemt: Continuer, adapter si besoin*/
	public boolean handleFinTraitement(ShotActivity parentActivity, Intent data) {

		// ----------------------
		// (S)uivant
		// ----------------------
		if (data != null) {

			// Plusieurs fiches
			String ids = data.getStringExtra("ids");
			if(ids!=null) {
				setModels(ids, null);
				return true;
			}

			// 1 seule fiche
			String id = data.getStringExtra("id");
			if (id != null) {
				Fiche mod = FilesManager.GetFiche(id);
				// Unlike ReadCmd, the picked record becomes the single model as it is, without
				// remplirFiche.
				setModel(mod);
				return true;
			}

			// Model temporaire
			boolean suivant = data.getBooleanExtra("suivant", false);
			if (suivant) {
				// Fills the model kept in Var.modeltemp by handleTratement.
				remplirFiche(Var.modeltemp, false);
				return true;
			}
			else
				TracesManager.addErrorTrace(parentActivity, "", Trace.ERROR_CERTPHONE_COMMAND_CANCELED, ShotActivity.rand, false);

		}

		// Error
		else
			TracesManager.addErrorTrace(parentActivity, "", Trace.ERROR_CERTPHONE_COMMAND_CANCELED, ShotActivity.rand, false);
		return false;
	}

	// PRIVATE
	// ____________________________________________________________________________________________

	public Fiche MAJFiche(Context context) {

			// Requires models to be set by setModels; each entry goes through the base MAJFiche
			// and is saved, and null is always returned.
			for (Fiche m : models) {
				Fiche mod = super.MAJFiche(m);
				FilesManager.SauvegarderFiche(true, mod, context, null, true, false);
			}
		return null;
	}

	private void serializerModels(XmlSerializer serializer, byte[] kpub)
			throws IllegalArgumentException, IllegalStateException, IOException {
			for (Fiche m : models) {
					m.serialiser(serializer, kpub, false, false);
			}
	}// fin meth

// SET_GET

	public void setModels(String ids, byte[] ukey) {
		// Ids are dash-separated; unknown ids are skipped, and the list is rebuilt on each call.
		String[] tids = ids.split("-");
		models = new ArrayList<Fiche>();
		for (String id : tids) {
			Fiche model = FilesManager.GetFiche(id);
			if (model == null)
				continue;
			models.add(super.remplirFiche(model, true));
		}
	}//fin

	public ArrayList<Fiche>getModels() {
		return models;
	}

	public String getLabel() {
		return label != null ? label : "";
	}

	public void setLabel(String label) {
		this.label = label;
	}



}// fin class
