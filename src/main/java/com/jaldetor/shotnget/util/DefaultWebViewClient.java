package com.jaldetor.shotnget.util;

import android.app.Activity;
import android.webkit.WebViewClient;

/**
 * The screens' common web client: pages load in the WebView itself.
 */
public class DefaultWebViewClient extends WebViewClient {

	protected final Activity activity;

	public DefaultWebViewClient(Activity activity) {
		this.activity = activity;
	}
}
