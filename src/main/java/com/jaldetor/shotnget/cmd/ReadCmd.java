/*
 * Handles a READ command: it finds the stored records that answer the command's model and writes
 * them back as XML. handleTratement counts the stored records of the model's type and acts on the
 * result: with one match it fills that record at once, with several it opens a picker, and with
 * none it offers to create one. handleFinTraitement then takes the result of the picker or the
 * creation screen. The chosen records end up in the inherited single model or in the models list,
 * and serializer writes whichever is set. When there is no single model, setModels must run before
 * MAJFiche or serializer.
 */
package com.jaldetor.shotnget.cmd;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;

import com.jaldetor.shotnget.R;
import com.jaldetor.shotnget.activity.FileDetailActivity;
import com.jaldetor.shotnget.activity.FilesActivity;
import com.jaldetor.shotnget.activity.FilesSelectActivity;
import com.jaldetor.shotnget.activity.ShotActivity;
import com.jaldetor.shotnget.data.DataManager;
import com.jaldetor.shotnget.data.Fiche;
import com.jaldetor.shotnget.data.FilesManager;
import com.jaldetor.shotnget.data.Trace;
import com.jaldetor.shotnget.data.TracesManager;
import com.jaldetor.shotnget.util.Var;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlSerializer;

public class ReadCmd extends Cmd {

	/**
	 * Command name, passed to the base constructor and written as the VALUE attribute of the CMD
	 * tag.
	 */
	public static String VALUE = "READ";

	/**
	 * Optional reason shown to the user; null means none, and getLabel turns it into an empty
	 * string.
	 */
	private String label;
	/**
	 * Records chosen when several apply; setModels fills it, and MAJFiche and serializerModels
	 * read it.
	 */
	private ArrayList<Fiche> models;

	// ---------------------------------------------------
	// DERIVED
	// ---------------------------------------------------

	public ReadCmd() {
		super(VALUE);
	}

	// PUBLIC
	// ____________________________________________________________________________________________

	/* serializer */
	public void serializer(XmlSerializer serializer, byte[] kpub) {

		// Output is CMD with a VALUE attribute, then an optional LABEL, then CPDATAS holding
		// either the single model or every entry of models.
		try {
			// debut balise
			serializer.startTag(null, "CMD");
			serializer.attribute(null, "VALUE", VALUE);

			// Label
			if (label != null) {
				// The test is on the field, not on getLabel, so an empty but non-null label still
				// writes an empty LABEL element.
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
			// Errors are only logged at info level and not rethrown, so the caller gets no sign of
			// failure.
			Log.i("", "" + e.toString());
		} catch (IllegalStateException e) {
			Log.i("", "" + e.toString());
		} catch (IOException e) {
			Log.i("", "" + e.toString());
		}
	}

	/* Traitement model, quand possible */
	public boolean handleTratement(ShotActivity parentActivity) {

		// Plusieurs modèles
		if (getModel() == null) {
			// With no single model, dialog 0 is closed and the user picks several records;
			// handleFinTraitement later reads the choice from the "ids" extra.
			parentActivity.dismissDialog(0);
			Intent intent = new Intent(parentActivity,
					FilesSelectActivity.class);
			parentActivity.startActivityForResult(intent, ShotActivity.REQUEST_CMD_READ_MULTI);
		}
		// 1 modèle
		else {
			String type = getModel().getType();
			// The value is read as null for no stored record of this type, "multi" for several,
			// and otherwise the id of the single match.
			String id = FilesManager.getNbFiches(type);
			// Aucune fiche
			if (id == null) {
				parentActivity.dismissDialog(0);
				String msg = parentActivity
						.getString(R.string.msgbox_creerfiche);

				// The name put in place of %s is the stored model's display if one exists for the
				// type, else this command's model display, else the raw type; e.g. type "bank"
				// with neither display gives "bank".
				Fiche mod = DataManager.GetModel(type);
				if (mod != null)
					msg = msg.replace("%s", mod.getDisplay());
				else if (getModel().getDisplay() != null)
					msg = msg.replace("%s", getModel().getDisplay());
				else
					msg = msg.replace("%s", type);

				// getLabel turns null into "", so the reason line is added only for a non-empty
				// label.
				if (!getLabel().equals(""))
					msg += "\n\n"
							+ parentActivity
									.getString(R.string.msgbox_creercompte_raison)
							+ " " + getLabel();
				msgBoxCreationFiche(parentActivity, msg);
			}
			// Plusieurs fiches
			else if (id.equals("multi")) {
				parentActivity.dismissDialog(0);
				// With several matches, the list opens in picker mode limited to this type;
				// handleFinTraitement reads the choice from the "id" extra.
				Intent intent = new Intent(parentActivity, FilesActivity.class);
				intent.putExtra("picker", true);
				intent.putExtra("source", type);
				intent.putExtra("label", getLabel());
				parentActivity.startActivityForResult(intent, ShotActivity.REQUEST_CMD_READ);
			}
			// 1 seule fiche correspondante
			else {
				// With exactly one match, the record is filled directly with no screen and true is
				// returned so processing continues at once; dialog 0 is not dismissed in this
				// branch.
				Fiche mod = FilesManager.GetFiche(id);
				remplirFiche(mod, false);
				setValide(false);
				return true;
			}
		}
		// Each branch that opens a screen or a dialog returns false; the outcome arrives later
		// through handleFinTraitement.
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
			// The extras are checked in the order ids, id, suivant, and the first one present
			// wins; "ids" is a dash-separated list handed to setModels.
			if(ids!=null) {
				setModels(ids, null);
				return true;
			}

			// 1 seule fiche
			String id = data.getStringExtra("id");
			if (id != null) {
				Fiche mod = FilesManager.GetFiche(id);
				remplirFiche(mod, false);
				return true;
			}

			// Model temporaire
			boolean suivant = data.getBooleanExtra("suivant", false);
			if (suivant) {
				// Uses the record that the creation dialog's yes button stored in Var.modeltemp.
				remplirFiche(Var.modeltemp, false);
				return true;
			}
			else
				TracesManager.addErrorTrace(parentActivity, "", Trace.ERROR_CERTPHONE_COMMAND_CANCELED, ShotActivity.rand, false);

		}

		// Error
		else
			TracesManager.addErrorTrace(parentActivity, "", Trace.ERROR_CERTPHONE_COMMAND_CANCELED, ShotActivity.rand, false);
		// Reached after a cancel trace, when data is null or none of the three extras applies.
		return false;
	}

	// PRIVATE
	// ____________________________________________________________________________________________

	private void msgBoxCreationFiche(final Activity parentActivity, String msg) {

		// The dialog is not cancelable, so the user must answer; yes opens the detail screen on
		// the temporary model, and no records a cancel trace.
		AlertDialog.Builder builder = new AlertDialog.Builder(parentActivity);
		builder.setMessage(msg)
				.setCancelable(false)
				.setPositiveButton(parentActivity.getString(R.string.msgbox_boui),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {

								// This must be set before the detail screen starts, because that
								// screen is told to load from "modeltemp" and the "suivant" branch
								// of handleFinTraitement reads the same variable.
								Var.modeltemp = getModel();
								Intent intent = new Intent(parentActivity,
										FileDetailActivity.class);
								intent.putExtra("savemodel", true);
								intent.putExtra("source", "modeltemp");
								parentActivity.startActivityForResult(intent, ShotActivity.REQUEST_CMD_READ_CREATION);
							}
						})
				.setNegativeButton(parentActivity.getString(R.string.msgbox_bnon),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								TracesManager.addErrorTrace(parentActivity, "", Trace.ERROR_CERTPHONE_COMMAND_CANCELED,
										ShotActivity.rand, false);
							}
						});
		AlertDialog alert = builder.create();
		alert.show();
	}//fin

	/**
	 * Each entry of models goes through the base MAJFiche and is then saved; models must already
	 * be set by setModels, and the return value is always null.
	 */
	public Fiche MAJFiche(Context context) {

			for (Fiche m : models) {
				Fiche mod = super.MAJFiche(m);
				FilesManager.SauvegarderFiche(true, mod, context, null, true, false);
			}
		return null;
	}

	private void serializerModels(XmlSerializer serializer, byte[] kpub)
			throws IllegalArgumentException, IllegalStateException, IOException {
			// An exception from any record propagates to the catch blocks in serializer.
			for (Fiche m : models) {
					m.serialiser(serializer, kpub, false, false);
			}
	}// fin meth

// SET_GET

	public void setModels(String ids, byte[] ukey) {
		// Example: "4-9-4" gives three ids; an id with no stored record is skipped, and a repeated
		// id is added again, so 4 appears twice.
		String[] tids = ids.split("-");
		// A fresh list is built on every call, so earlier choices are dropped.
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
