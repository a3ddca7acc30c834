/*
 * Shows the bundled HTML help page in a WebView built in code, with JavaScript and caching off. On
 * creation a LoadingTask shows a spinner and reads the raw "help" resource on a background thread.
 * It then escapes the text and loads it with the anchor held in the static ANCREAIDE, and the
 * WebView client's onPageFinished dismisses the spinner. Other screens choose the section by
 * assigning an ANCRE_ constant to ANCREAIDE before starting this activity.
 */
package com.jaldetor.shotnget.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import com.jaldetor.shotnget.R;
import com.jaldetor.shotnget.util.DefaultWebViewClient;
import com.jaldetor.shotnget.util.Sec;
import com.jaldetor.shotnget.util.Var;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class HelpActivity extends BaseActivity {
	/* Ancres HTML de la page d'aide */
	public static String ANCRE_TOP = "top";
	/**
	 * Anchor used for the next load. It starts at the top of the page and callers overwrite it;
	 * for example ImportActivity sets ANCRE_BACKUP_IMPORT, and the value stays until the next
	 * assignment.
	 */
	public static String ANCREAIDE = ANCRE_TOP;
	public static String ANCRE_LISTE_FICHES = "files_list";
	public static String ANCRE_MODELS_FICHE = "files_add";
	public static String ANCRE_DETAILS_FICHE = "files_paramlist";
	public static String ANCRE_AJOUTER_PARAMETRE = "files_paramadd";
	public static String ANCRE_MODIFIER_PARAMETRE = "files_paramdetail";
	public static String ANCRE_SCAN = "scan";
	public static String ANCRE_MESSAGE = "scan_url";
	public static String ANCRE_CGU = "scan_cgv";
	public static String ANCRE_PAIEMENT = "paiement";
	public static String ANCRE_PLUGIN = "plugin";
	public static String ANCRE_SELECT_FICHES = "fichesselect";
	public static String ANCRE_VALIDATION = "validation";
	public static String ANCRE_SETTINGS = "settings";	
	public static String ANCRE_ACHETER_CERTPHONE = "settings_inapppurchase";
	public static String ANCRE_CHANGER_MDP = "settings_chgpwd";
	public static String ANCRE_TIMEOUTPWD = "expirationmotdepasse";
	public static String ANCRE_TRACES = "settings_trace";
	public static String ANCRE_PCS = "settings_pc";
	public static String ANCRE_ABOUT_CERTPHONE = "settings_about";
	public static String ANCRE_ABOUT_TRUST = "settings_about";
	public static String ANCRE_BUYSHOTNGET = "buy_shotnget";
	public static String ANCRE_FILE_EXPLORER = "fileexplorer";
	public static String ANCRE_BACKUP_IMPORT = "settings_restore";
	public static String ANCRE_BACKUP_EXPORT = "settings_backup";

	private WebView webview;
	private ProgressDialog dialog;
	/**
	 * Time in milliseconds of the last back press that showed the exit toast; 0 means no press has
	 * been recorded yet.
	 */
	private long tpsBackPressed = 0;	
		
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// instancie un objet WebView
		webview = new WebView(this);
		setContentView(webview);

		// Configuration de la WebView : sans Javascript ni cache
		webview.getSettings().setJavaScriptEnabled(false);
		webview.getSettings().setAppCacheEnabled(false);
		webview.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);	

		// Ajout du client
		DefaultWebViewClient client = new DefaultWebViewClient(HelpActivity.this){
			@Override
			public void onPageFinished(WebView view, String url) {
				// The dialog exists here because onPreExecute creates it synchronously inside
				// execute(), before any page is loaded.
				if(dialog.isShowing()) 
					dialog.dismiss();
				super.onPageFinished(view, url);
			}
		};
		
		webview.setWebViewClient(client);

		// Chargement de la page HTML
		new LoadingTask(this).execute();
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();	
		// Each return from the background goes through the Sec password check; a Var.ResultMDP
		// reply without the unlock flag closes the screen in onActivityResult.
		Sec.checkMDP(this, true, false);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		Var.TPS_HOME = System.currentTimeMillis();
	}

	@Override
	public void onBackPressed() {
		// Outside a parent activity the back key acts normally. Inside one, leaving takes two
		// presses within Var.tpsBackPressedMax ms: with a limit of 2000, presses at 0 and 1500
		// leave, while presses at 0 and 2500 only restart the window and toast again.
		if(getParent() == null) 
			super.onBackPressed();
		else if(tpsBackPressed == 0) {
			tpsBackPressed = System.currentTimeMillis();
			Toast.makeText(this, getString(R.string.toast_quitter), Toast.LENGTH_SHORT).show();
		} else {
			if(System.currentTimeMillis()-tpsBackPressed <= Var.tpsBackPressedMax)
				super.onBackPressed();
			else {
				tpsBackPressed = System.currentTimeMillis();
				Toast.makeText(this, getString(R.string.toast_quitter), Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// RESULT_OK is passed on to this activity's caller. For Var.ResultMDP the intent must
		// carry the boolean extra debloque, and false closes the help.
		switch(resultCode) {
		case Activity.RESULT_OK:
			setResult(Activity.RESULT_OK);
			close();
			break;
		case Var.ResultMDP:
			boolean mdpOk = data.getBooleanExtra("debloque", false);
			if(!mdpOk) {
				close();
			}
			break;
		}
	}

	private class LoadingTask extends AsyncTask<Void, Void, String> {

		private final Activity activity;

		public LoadingTask(Activity context) {
			this.activity = context;
		}
		
		@Override
		protected void onPreExecute() {
			dialog = new ProgressDialog(activity);
			dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);			
			dialog.setMessage(activity.getString(R.string.chargement_label));
			dialog.setCancelable(false);
			dialog.setIndeterminate(true);
			dialog.show();		
		}

		@Override
		protected String doInBackground(Void... v) {
			String data = null;

			int resid = getResources().getIdentifier(getPackageName() + ":raw/help", null, null);
			InputStream input;
			input = getResources().openRawResource(resid);

			try {
				data = "";
				BufferedReader buffer = new BufferedReader(new InputStreamReader(input));
				String ligne;		   
				while ((ligne = buffer.readLine()) != null) data += ligne;

				// loadData treats the text as URL data, so characters with URL meaning are
				// percent-escaped. % goes first: escaping the backslash first would give %5C,
				// which this step would then turn into %255C.
				data = data.replace("%", "%25");
				data = data.replace("\\", "%5C");
				data = data.replace("?", "%3f");
			} catch (IOException e) {
				Log.i("", "" + e.toString());
				data = null;
			} finally {
				try { input.close(); } catch (IOException e) {}
			}
			return data;
		}

		@Override
		protected void onPostExecute(String result) {
			// On a read error nothing is loaded, so onPageFinished never fires and the spinner
			// must be dismissed here; the WebView stays empty.
			if(result == null) {
				if(dialog.isShowing()) 
					dialog.dismiss();			
			}
			else
				webview.loadData(result + "#" + ANCREAIDE, "text/html; charset=UTF-8", "UTF-8");	
		}
	}

}
