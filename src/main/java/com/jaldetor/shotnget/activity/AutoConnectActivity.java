/*
 * Full-screen WebView built in code, with no layout file, that loads a remote plugin install help
 * page in the device language. Any http or www link is sent to an external viewer instead.
 */
package com.jaldetor.shotnget.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.jaldetor.shotnget.util.DefaultWebViewClient;

public class AutoConnectActivity extends SherlockBaseActivity 
{
	/**
	 * The base address comes from the shotnget.app system property, with a fallback if the
	 * property is unset, and the page path is appended to it.
	 */
	private static final String URL = System.getProperty("shotnget.app", "http://app.example") + "/mobilehelp/install/android/plugin.php";

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState); 
		
		needCheckPassword = false;
		
		final WebView webview = new WebView(this);
		webview.getSettings().setJavaScriptEnabled(false);
		webview.getSettings().setAppCacheEnabled(true);
		webview.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

		final DefaultWebViewClient client = new DefaultWebViewClient(this) {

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
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					getApplicationContext().startActivity(intent);
				} else {
					isHandle = super.shouldOverrideUrlLoading(view, url);
				}
				return isHandle;
			}
		};

		webview.setWebViewClient(client);
		
		final String language = getResources().getConfiguration().locale.getLanguage();
		// Example: with a French locale the request ends in ?lang=fr.
		webview.loadUrl(URL+"?lang="+language);

		setContentView(webview);
	}
}
