/*
 * Shows one of two bundled HTML pages, chosen by the "about" intent extra, which defaults to
 * ABOUT_CERTPHONE. A LoadingTask shows a spinner, reads the raw resource off the UI thread,
 * inserts the version and escapes the text for WebView.loadData. The web client dismisses the
 * spinner when the page finishes, or the task dismisses it when reading fails. Links beginning
 * with http or www open in an external viewer instead of the WebView, and the help menu opens
 * HelpActivity at an anchor that matches the page shown.
 */
package com.jaldetor.shotnget.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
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

public class AboutActivity extends BaseActivity {
	
	/**
	 * Values of the "about" extra; any value other than ABOUT_CERTPHONE is treated as the trust
	 * page, both when loading and when picking the help anchor.
	 */
	public static final int ABOUT_CERTPHONE = 1;
	public static final int ABOUT_TRUST     = 2;
	
	private WebView webview;
	/**
	 * Created in LoadingTask.onPreExecute and dismissed either by onPageFinished or by
	 * onPostExecute, depending on whether loading succeeded.
	 */
	private ProgressDialog dialog;
	private Button BFermer;
	private int about;
	
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
		
		setLayout((LinearLayout) findViewById(R.id.LAbout));
		
		about = getIntent().getIntExtra("about", ABOUT_CERTPHONE);
		
		webview = (WebView) findViewById(R.id.WVAbout);
		// Script and cache are turned off, so the bundled page renders statically and is not
		// served from the cache.
		webview.getSettings().setJavaScriptEnabled(false);
		webview.getSettings().setAppCacheEnabled(false);
		webview.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		
		final DefaultWebViewClient client = new DefaultWebViewClient(this) {
			@Override
			public void onPageFinished(final WebView view, final String url) {
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
				super.onPageFinished(view, url);
			}

			@Override
			public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
				boolean isHandle = true;
				if (url.startsWith("http") || url.startsWith("https") || url.startsWith("www")) {
					final Uri uri = Uri.parse(url);
					final Uri useUri;
					if (uri.getScheme() == null) {
						useUri = Uri.parse("http://" + uri.toString());
					} else {
						useUri = uri;
					}
					final Intent intent = new Intent(Intent.ACTION_VIEW, useUri);
					// NEW_TASK is needed because the activity is started from the application
					// context rather than from an Activity.
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					getApplicationContext().startActivity(intent);
				} else {
					isHandle = super.shouldOverrideUrlLoading(view, url);
				}
				return isHandle;
			}
		};
		
		webview.setWebViewClient(client);

		BFermer = (Button) findViewById(R.id.BFermer);
		BFermer.setOnClickListener(new OnBFermerClick());
		
		new LoadingTask(this).execute();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode,resultCode,data);
		
		// RESULT_OK is passed up and closes this screen. Result code 2 carries a "debloque" flag,
		// and the screen closes when that flag is false or missing.
		switch (resultCode)
		{
			case RESULT_OK:
				setResult(RESULT_OK);
				close();
				break;

			case 2:
				boolean mdpOk = data.getBooleanExtra("debloque",false);
				if (!mdpOk) close();
				break;
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		menu.add(Menu.NONE, 1, 1, getString(R.string.opt_aide)).setIcon(android.R.drawable.ic_menu_help);
		return true;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch (item.getItemId()) {
			case 1:
				Intent intent = new Intent(this, HelpActivity.class);
				// The anchor is a static field, so it is set before HelpActivity starts.
				if(about == ABOUT_CERTPHONE){         
					HelpActivity.ANCREAIDE = HelpActivity.ANCRE_ABOUT_CERTPHONE;
				}
				else{
					HelpActivity.ANCREAIDE = HelpActivity.ANCRE_ABOUT_TRUST;
				}
				startActivityForResult(intent, 0);
				break;
		}
		return super.onMenuItemSelected(featureId, item);
	}

	private class LoadingTask extends AsyncTask<Void, Void, String> {
		private final Activity activity;

		public LoadingTask(final Activity activity) {
			this.activity = activity;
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
		protected String doInBackground(final Void... params) {
			String data = null;
			
			int resId;
			// The full "package:raw/name" form lets getIdentifier resolve the id without separate
			// type and package arguments.
			if(about == ABOUT_CERTPHONE){
				resId =	getResources().getIdentifier(getPackageName()+":raw/aboutcertphone", null, null);
			}
			else{
				resId =	getResources().getIdentifier(getPackageName()+":raw/abouttrust", null, null);
			}	
			
			final InputStream is = getResources().openRawResource(resId);
			try 
			{
				data = "";
				final BufferedReader in = new BufferedReader(new InputStreamReader(is));
				String ligne;

				// readLine drops line breaks, so the lines are joined with nothing between them.
				while ((ligne = in.readLine()) != null) 
				{
					data += ligne;
				}
				
				String ver = Var.VERSION;
				
				try 
				{
					// The plain versionName is preferred; Var.VERSION is used only when the
					// package lookup fails.
					ver = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
				} 
				catch (PackageManager.NameNotFoundException e) {}
				
				// '%' is escaped first so the escapes added afterwards are not escaped again
				data = data.replace("@ver@", ver).replace("%", "%25").replace("#", "%23").replace("\\", "%5C").replace("?","%3f");
			} 
			catch (IOException f)
			{
				Log.i("", "" + f.toString());
				data = null;
			}
			return data;
		}

		@Override
		protected void onPostExecute(final String data) {
			// On a read failure no page is loaded and onPageFinished will not dismiss the spinner,
			// so it is dismissed here.
			if (data == null) {
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
			} else {
				// loadData treats the string as URL-encoded, which is why doInBackground escapes
				// %, #, backslash and ? beforehand.
				webview.loadData(data, "text/html; charset=UTF-8", "UTF-8");
			}
		}
	}

	private class OnBFermerClick implements View.OnClickListener
	{
		@Override
		public void onClick(View v) 
		{
			close();
		}
	}
}
