/*
 * Turns a scanned QR code or a shotnget-scheme link into the url, urlRep and rand fields of
 * ShotActivity. Both methods return null on success or a localized error string on failure. They
 * count scans in StatsManager and record a trace when the rand parameter is absent.
 */
package com.jaldetor.shotnget.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.google.zxing.client.android.IntentResult;
import com.jaldetor.shotnget.R;
import com.jaldetor.shotnget.activity.ShotActivity;
import com.jaldetor.shotnget.data.StatsManager;
import com.jaldetor.shotnget.data.Trace;
import com.jaldetor.shotnget.data.TracesManager;
import com.jaldetor.shotngetcore.util.Utils;

public class RandDecoder {

	private static final String PARAM_RAND = "shotnget";
	private static final String PARAM_URL = "url";
	
	public static final String WEB_PROTOCOL = "shotnget://";
	public static final String WEB_PROTOCOL_SCHEME = "shotnget";
	
	public static String decodeQrCode(Context context, Intent data, int requestCode, int resultCode){
		try {
			StatsManager.addScan(context);
			// Every call counts as a scan before parsing, even if the scan later fails.
			IntentResult ScanResult = Utils.parseActivityResult(requestCode, resultCode, data);
			
			if(ScanResult == null){
				//annule scanning
				return context.getString(R.string.erreur);
				
			}
			
			String resultat = ScanResult.getContents();
			if(resultat == null)
				return context.getString(R.string.erreur);
			
			// Example: a hierarchical URI with host h and the query shotnget=abc is stored, rand
			// becomes abc and null is returned. Contents with no host, such as plain text, give
			// the QR error instead.
			Uri uri = Uri.parse(resultat);
			String host = uri.getHost();//url
			String pRand = uri.getQueryParameter(PARAM_RAND);//rand
			if(host != null && pRand != null){
				ShotActivity.url = uri;
				ShotActivity.urlRep=uri;
				ShotActivity.rand = pRand;
				StatsManager.addScanSg(context);
			}else if(host == null)
				return context.getString(R.string.error_qrcode);
			else{
				TracesManager.addErrorTrace(context, "", Trace.ERROR_CERTPHONE_QRCODE_FORMAT, "", false);
				// With a host but no rand, url is still stored even though an error is returned.
				ShotActivity.url = uri;
				return context.getString(R.string.error_format);
			}
		} catch (Exception e) {
			// Exceptions, such as getQueryParameter on a non-hierarchical URI, also give the QR
			// error.
			return context.getString(R.string.error_qrcode);
		}
		
		return null;
	}

	public static String decodeShotngetProtocol(Context context, Uri url) {
		try {
			String pUrl= url.getQueryParameter(PARAM_URL);//url
			String pRand = url.getQueryParameter(PARAM_RAND);//rand
			// Here the target comes from the url query parameter and is parsed into its own Uri.
			// Success counts only a shotnget scan, while failure counts a plain scan.
			if(pUrl != null && pRand != null){
				ShotActivity.url = Uri.parse(pUrl);
				ShotActivity.urlRep =ShotActivity.url;
				ShotActivity.rand = pRand;
				StatsManager.addScanSg(context);
			}else{
				StatsManager.addScan(context);
				TracesManager.addErrorTrace(context, "", Trace.ERROR_CERTPHONE_QRCODE_FORMAT, "", false);
				return context.getString(R.string.error_format);
				
			}
		} catch (Exception e) {
			return context.getString(R.string.error_shotnget_protocol);
		}
		
		return null;
	}
	
	
}
