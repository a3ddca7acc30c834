package com.jaldetor.shotnget;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.Map;

/**
 * The host's web engine: a page given to a WebView loads, so its client hears onPageStarted and
 * onPageFinished as on a phone, and goes into its history (back, next); a javascript: URL runs no page load.
 */
@Implements(WebView.class)
public class ShadowPageLoad extends ShadowWebView {

	@Implementation
	@Override
	protected void loadUrl(String url, Map<String, String> headers) {
		if (url.startsWith("javascript:"))
			performNoPageLoadClientCallbacks();
		else
			performSuccessfulPageLoadClientCallbacks();
		super.loadUrl(url, headers);
		if (!url.startsWith("javascript:"))
			pushEntryToHistory(url);
	}

	@Implementation
	@Override
	protected void loadData(String data, String mimeType, String encoding) {
		performSuccessfulPageLoadClientCallbacks();
		super.loadData(data, mimeType, encoding);
	}

	@Implementation
	@Override
	protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
		performSuccessfulPageLoadClientCallbacks();
		super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
	}
}
