/*
 * Shows one page in a WebView with JavaScript and caching turned off. The page is either the URL
 * passed in the "url" extra or, for the welcome page, an HTML resource that LoadingTask reads off
 * the UI thread. A spinner dialog goes up before loading and comes down when the page finishes or
 * when there is nothing to show. The dialog field is shared by the task and the WebView client.
 * Suivant and back close the activity with a result code that tells the caller whether to
 * continue.
 */
package com.jaldetor.shotnget.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;

import com.jaldetor.shotnget.R;
import com.jaldetor.shotnget.util.DefaultWebViewClient;
import com.jaldetor.shotnget.util.Var;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class UrlActivity extends BaseActivity implements View.OnClickListener {
	private WebView WVView;
	private Button BSuivant;
	private Button BAnnuler;
	private String url;
	private boolean welcomePage;
	private ProgressDialog dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.url);
		setLayout((LinearLayout) findViewById(R.id.LUrl));
		Intent intent = getIntent();
		url = intent.getStringExtra("url");
		welcomePage = intent.getBooleanExtra("welcomePage", false);
		// At the end-of-process message, Annuler is hidden just as it is on the welcome page.
		boolean messageFin = intent.getBooleanExtra("messagefin", false);
		//WebView
		WVView = (WebView) findViewById(R.id.WVView);
		WVView.getSettings().setJavaScriptEnabled(false);
		WVView.getSettings().setAppCacheEnabled(false);
		WVView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		// The dialog is created in LoadingTask.onPreExecute. Loading only starts in onPostExecute,
		// so the field is already set when this callback runs.
		DefaultWebViewClient client = new DefaultWebViewClient(this) {
			@Override
			public void onPageFinished(WebView view, String url) {
				if (dialog.isShowing())
					dialog.dismiss();
				super.onPageFinished(view, url);
			}
		};
		WVView.setWebViewClient(client);
		
		//Suivant
		BSuivant = (Button) findViewById(R.id.BSuivant);
		BSuivant.setOnClickListener(this);
		
		//Annuler
		BAnnuler = (Button) findViewById(R.id.BAnnuler);
		// With Annuler gone, only Suivant or the back key can leave these screens.
		if(welcomePage || messageFin){
			BAnnuler.setVisibility(View.GONE);
		}else{
			BAnnuler.setOnClickListener(this);
		}
		
		//Chargement de la page de bienvenue
		new LoadingTask(this).execute();
	}

	@Override
	public void onClick(View v) {
		Intent data;
		switch (v.getId()) {
		case R.id.BSuivant:
			data = new Intent();
			data.putExtra("suivant", true);
			// Only the welcome page reports Var.ResultUrl. Any other page reports RESULT_CANCELED,
			// although "suivant" is still true.
			if(welcomePage)
				setResult(Var.ResultUrl, data);
			else
				setResult(RESULT_CANCELED, data);
			close();
			break;
		case R.id.BAnnuler:
			// No result is set here, so the caller gets whatever result was set before, or the
			// default.
			close();
			break;
		default:
			break;
		}
	}

	@Override
	public void onBackPressed() {
		// Back reports Var.ResultUrl with no extras, even when this is not the welcome page.
		setResult(Var.ResultUrl);
		close();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (resultCode) {
			case RESULT_OK:
				setResult(RESULT_OK);
				close();
				break;
			// When the password screen returns without "debloque", this activity closes too.
			case Var.ResultMDP:
				boolean mdpOk = data.getBooleanExtra("debloque", false);
				if (!mdpOk)
					close();
				break;
			default:
				break;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, Menu.FIRST, Menu.FIRST, getString(R.string.opt_aide)).setIcon(android.R.drawable.ic_menu_help);
		return true;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		Intent intent;
		switch (item.getItemId()) {
			case Menu.FIRST:
				intent = new Intent(this, HelpActivity.class);
				// The static anchor must be set before the start so that help opens at the message
				// section.
				HelpActivity.ANCREAIDE = HelpActivity.ANCRE_MESSAGE;
				startActivityForResult(intent, 0);
				break;
		}
		return super.onMenuItemSelected(featureId, item);
	}
	
	/**
	 * Produces the welcome HTML in the background and loads it, or the URL, on the UI thread.
	 */
	private class LoadingTask extends AsyncTask<Void, Void, String> {

		private final Activity activity;

		public LoadingTask(Activity host) {
			activity = host;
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
		protected String doInBackground(Void... arg0) {
			String data = null;
			// For any page other than the welcome page this returns null, and onPostExecute then
			// relies on url.
			if (welcomePage) {
				//Chargement de la page de bienvenue 
				int resid = getResources().getIdentifier(getPackageName() + ":raw/welcome", null, null);
				InputStream in = getResources().openRawResource(resid);
                try {
                    data = "";
				    BufferedReader buffer = new BufferedReader(new InputStreamReader(in));
				    String ligne = null;
				    // Lines are joined without their line breaks.
				    while ((ligne = buffer.readLine()) != null)
				        data += ligne;
				    // "%" is escaped first so the escapes added afterwards are not escaped again
				    data = data.replace("%", "%25").replace("#", "%23").replace("\\", "%5C").replace("?", "%3f");
                } catch (IOException ex) {
                    Log.i("", ex.toString() + "");
                    // Null makes onPostExecute just close the spinner, leaving the WebView empty.
                    data = null;
                } finally {
                    // The stream is closed on both paths, and a failure to close is ignored.
                    try { in.close(); } catch (IOException e) {}
                }
			}
			return data;
		}

		@Override
		protected void onPostExecute(String data) {
			// A url extra takes priority over the welcome HTML.
			if (url != null) {
				//Chargement de l'URL demandée
				WVView.loadUrl(url);
			} else {
				if (data == null) {
					if (dialog.isShowing())
						dialog.dismiss();
				} else {
					// The string was percent-escaped above because loadData treats the data as
					// URL-encoded.
					WVView.loadData(data, "text/html; charset=UTF-8", "UTF-8");
				}
			}
		}
	}
}
