/*
 * Handles the server's response to the commands sent in a session. handleTratement reads the
 * result code: "0" saves each pending account from the sent AuthCmds under a fresh id, "10"
 * records an error trace and allows a retry, and any other code records one without retry. A null
 * code only shows a generic error dialog. Every coded case then goes through afficheResultResp,
 * which shows the message, or else opens the step URL, or else shows a done toast.
 * ShotActivity.allowRetry is shared state that is set here and read there.
 */
package com.jaldetor.shotnget.cmd;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.Toast;

import com.jaldetor.shotnget.R;
import com.jaldetor.shotnget.activity.ShotActivity;
import com.jaldetor.shotnget.activity.UrlActivity;
import com.jaldetor.shotnget.data.Fiche;
import com.jaldetor.shotnget.data.FilesManager;
import com.jaldetor.shotnget.data.Param;
import com.jaldetor.shotnget.data.TracesManager;
import com.jaldetor.shotnget.util.DialogFactory;
import com.jaldetor.shotnget.util.Var;

public class RespCmd extends Cmd {

	public static String VALUE = "RESP";

	/**
	 * Result code as received, compared with the RESULT_ constants; getResult turns null into "".
	 */
	private String result;
	private String msg;
	private String url;

	// - Errors
	public static final String RESULT_NO_ERROR = "0";
	public static final String RESULT_RAND_ERROR = "1";
	public static final String RESULT_TIMEOUT = "2";
	public static final String RESULT_SERVER_ERROR = "3";
	public static final String RESULT_PLUGIN_ERROR = "4";
	public static final String RESULT_SERVER_ERROR_WITH_RETRY = "10";
	public static final String RESULT_CERTPHONE_ERROR = "11";

	// ---------------------------------------------------
	// DERIVED
	// ---------------------------------------------------

	/* Constructor */
	public RespCmd() {
		super(VALUE);
		setValide(true);
	}

	/* Traitement result */
	public boolean handleTratement(ShotActivity parentActivity) {

		parentActivity.dismissDialog(0);
		// No result
		if(result == null) {
			AlertDialog adb = DialogFactory.build(parentActivity, null,
				parentActivity.getString(R.string.erreur));
			adb.show();
		// Result
		} else {
			// Ok
			if (result.equals(RESULT_NO_ERROR)) {
				// Walks every command sent in this session and keeps only the AuthCmds flagged for
				// saving; the value check comes first, so the cast only meets AuthCmd values.
				for(Cmd cmde : ShotActivity.CmdEnvoyees) {
					// Enregistrement des comptes des AuthCmd a sauvegarder
					if(cmde.getValue().equals(AuthCmd.VALUE)   &&
							((AuthCmd)cmde).isNeedSave()) {
							Fiche model = cmde.getModel();
							// Re-keys the record and each param id that contains the old id; e.g.
							// old id "7" and new id "12" turn param "7_pwd" into "12_pwd".
							String oldId = model.getId();
							String newId = FilesManager.getNewId(parentActivity);
							model.setId(newId);
							for(Param param:model.getParams()) {
								String idparam = param.getId();
								idparam = idparam.replace(oldId, newId);
								param.setId(idparam);
							}
						// The record is saved, added to the in-memory list, and the change flag is
						// raised.
						FilesManager.SauvegarderFiche(false,cmde.getModel(), parentActivity, null, true, false);
						Var.ListeFiches.add(cmde.getModel());
						Var.MODIFICATIONs_FICHES = true;
					}
				}
				// Set before afficheResultResp, which reads it to choose its return value.
				ShotActivity.allowRetry = false;
				return afficheResultResp(parentActivity);
			}
			// Result, error with retry
			else if (result.equals(RespCmd.RESULT_SERVER_ERROR_WITH_RETRY)) {
				TracesManager.addErrorTrace(parentActivity, getMsg(),
						getResult(), ShotActivity.rand, true);
				ShotActivity.allowRetry = true;
				return afficheResultResp(parentActivity);
			}
			// Result, error without retry
			else {
				// Uses the raw fields, whereas the retry case uses getMsg and getResult, which
				// replace null with "".
				TracesManager.addErrorTrace(parentActivity, msg, result,
						ShotActivity.rand, true);
				ShotActivity.allowRetry = false;
				return afficheResultResp(parentActivity);
			}
		}
		return false;
	}

	/* Fin du traitemt: Continuer, adapter si besoin*/
	public boolean handleFinTraitement(ShotActivity parentActivity, Intent data) {
		// Always false: nothing follows a response.
		return false;
	}

	// SET_GET
	// ____________________________________________________________________________________________

	public String getResult() {
		return result != null ? result : "";
	}

	public void setResult(String result) {
		this.result = result;
	}

	public String getUrl() {
		return url != null ? url : "";
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getMsg() {
		return msg != null ? msg : "";
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	// PRIVATE
	// ____________________________________________________________________________________________

	// Retourne "Continuer"
	private boolean afficheResultResp(final ShotActivity parentActivity) {

		// MSG d exception
		if (!getMsg().equals("")) {
			// Priority is a message first, then a URL, then the success toast; only one of them is
			// shown.
			showMsg(parentActivity);
		}
		// URL d etape


		else if (!getUrl().equals("")) {
			Intent intent = new Intent(parentActivity, UrlActivity.class);
			intent.putExtra("url", url);
			intent.putExtra("messagefin", true);
			// Returns false here; the URL screen's result comes back under REQUEST_RESP_URL.
			parentActivity.startActivityForResult(intent,ShotActivity.REQUEST_RESP_URL);
		}
		// Ok
		else {
			Toast.makeText(parentActivity,
					parentActivity.getString(R.string.toast_effectue),
					Toast.LENGTH_SHORT).show();
			// True only in the toast branch with allowRetry set, that is after code "10" with no
			// message or URL; otherwise closeAtEnd may finish the activity.
			if (ShotActivity.allowRetry)
				return true;
			else if(ShotActivity.closeAtEnd) {
				parentActivity.finish();
				return false;
			}
		}
		return false;
	}// fin meth


	private void showMsg(final ShotActivity parentActivity) {
		AlertDialog.Builder builder = new AlertDialog.Builder(parentActivity);
		builder.setMessage(msg).setCancelable(false)
				.setPositiveButton(parentActivity.getString(R.string.msgbox_bok),parentActivity);
		AlertDialog alert = builder.create();
		alert.show();
	}



}// fin class
