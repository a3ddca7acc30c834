/*
 * Entry screen that works out what launched the app, shows a splash for a fixed delay, then hands
 * off. onCreate sorts the launching intent into a provider code, keeping a path, bytes or link in
 * static fields. It then loads settings and security data once per process, installs ActivityProxy
 * for the core library, and posts a delayed message. That message comes back through a weakly held
 * handler, and if the activity is not being destroyed, init runs the OnAppLunched check. Once the
 * check passes, here or later through onActivityResult, close(true) starts the screen for the
 * provider, starts SynchroThread and finishes.
 */
package com.jaldetor.shotnget;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Window;

import com.jaldetor.shotnget.R;
import com.jaldetor.shotnget.activity.ImportActivity;
import com.jaldetor.shotnget.activity.ImportP12Activity;
import com.jaldetor.shotnget.activity.ShotActivity;
import com.jaldetor.shotnget.data.Security;
import com.jaldetor.shotnget.data.Settings;
import com.jaldetor.shotnget.data.SettingsManager;
import com.jaldetor.shotnget.thread.SynchroThread;
import com.jaldetor.shotnget.util.OnAppLunched;
import com.jaldetor.shotnget.util.Var;
import com.jaldetor.shotngetcore.activity.RequestActivity;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;

public class SplashActivity extends Activity
{
	/**
	 * Provider codes are set by intiProvider and read by runNextActivity, which also passes the
	 * chosen code on as the "provider" extra.
	 */
	public static final int	BROWSER_PROVIDER		= 1;
	public static final int	FILE_SHOTNGET_PROVIDER	= 2;
	public static final int	MAIL_SHOTNGET_PROVIDER	= 3;
	public static final int	FILE_P12_PROVIDER		= 4;
	public static final int	WEB_PROVIDER			= 5;

	/**
	 * These are static, so they outlive this instance; intiProvider resets all four at the start
	 * of each onCreate so values from an earlier launch do not carry over.
	 */
	public static int		provider;
	public static String	path;
	public static byte[]	data;

	public static Uri		webLink;

	private static final int			STOP_SPLASH			= 1;
	/**
	 * Delay in milliseconds before the STOP_SPLASH message is delivered.
	 */
	private static final int 			SPLASH_DURATION 	= 1000;
	/**
	 * Set in onDestroy so a delayed message that arrives after the activity is gone does not run
	 * init.
	 */
	private boolean isClosing = false;
	private OnAppLunched onAppLaunched;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		try 
		{
			// The version becomes "2." followed by the package versionName; if the lookup fails,
			// Var.VERSION keeps whatever value it had.
			Var.VERSION = "2."+getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e1) {}

		// Must run before setContentView, because the platform rejects window features requested
		// after content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.splash);

		intiProvider();

		// Settings and security are loaded only while the shared Var fields are still null, so in
		// practice once per process.
		if (Var.settings == null) {
			Var.settings = new Settings();
			SettingsManager.load(SplashActivity.this,false);
		}
		
		if (Var.security == null) {
			Var.security = new Security();
			com.jaldetor.shotnget.data.SecurityManager.ChargerSecurity(SplashActivity.this,false);
		}

		Message msg = new Message();
		msg.what = STOP_SPLASH;
		// The handler holds this activity only weakly, so the pending message does not keep it in
		// memory for the delay.
		new SplashHandler(this).sendMessageDelayed(msg, SPLASH_DURATION);
		RequestActivity.activityproxy = new ActivityProxy();
	}

	@Override
	protected void onDestroy() {
		isClosing = true;
		super.onDestroy();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// RESULT_OK from a child is passed up and ends the splash without starting the next
		// screen. Any other code goes to onAppLaunched.doNext, which relies on init having run,
		// since init is where onAppLaunched is assigned. Results other than IS_CHECKED and
		// CLOSE_APP leave the splash open.
		switch (resultCode) 
		{
			case RESULT_OK:
				setResult(RESULT_OK);
				close(false);
				break;
				
			default:
				int result = onAppLaunched.doNext(resultCode, data);
				
				if(result == OnAppLunched.IS_CHECKED){
					close(true);
				}
				else if(result == OnAppLunched.CLOSE_APP){
					close(false);
				}
			break;
		}
	}

	private void init()
	{
		onAppLaunched = new OnAppLunched(this);
		if(onAppLaunched.check() == OnAppLunched.IS_CHECKED){
			close(true);
		}
	}
	

	private void close(boolean success)
	{
		if(success)
		{
			// Order matters here: the next screen and the sync thread are started first, and only
			// then does this screen finish.
			runNextActivity();

			SynchroThread tSyncro = new SynchroThread(this);  // Start SynchroThread
			tSyncro.start();

			finish();
		}
		else{
			finish();
		}
	}


	private void intiProvider()
	{
		// Defaults to BROWSER_PROVIDER, which stays when the intent has no scheme or when a file
		// path has none of the recognised extensions.
		provider = BROWSER_PROVIDER;
		path = null;
		data = null;
		webLink = null;

		if (getIntent().getScheme() != null)
		{
			if (!getIntent().getScheme().equals("content"))
			{
				// This local Uri hides the static byte[] data inside this branch.
				Uri data = getIntent().getData();

				if (data != null)
				{
					// Example: a shotnget: Uri is kept whole in webLink, while a file Uri whose
					// path ends in .p12 or .pfx sets path and selects FILE_P12_PROVIDER.
					if (data.getScheme().equals("shotnget"))
					{
						provider = WEB_PROVIDER;
						webLink = data;
					}
					else
					{
						path = data.getPath();
						
						if (path.endsWith(".shotnget"))
							provider = FILE_SHOTNGET_PROVIDER;
						else if (path.endsWith(".p12"))
							provider = FILE_P12_PROVIDER;
						else if (path.endsWith(".pfx"))
							provider = FILE_P12_PROVIDER;
					}
				}
			}
			else
			{
				if ( (getIntent().getScheme() != null) && (getIntent().getScheme().equals("content") ))
				{
					try
					{
						// For a content Uri the bytes themselves are read into the static data
						// array. MAIL_SHOTNGET_PROVIDER is chosen even when opening or reading
						// fails, in which case data stays null.
						InputStream in = getContentResolver().openInputStream(getIntent().getData());

						// available() is not the full length, and one read may stop short: read to the end.
						java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
						byte[] buffer = new byte[4096];
						for (int n; (n = in.read(buffer)) != -1; )
							out.write(buffer, 0, n);
						data = out.toByteArray();
						in.close();
					}
					catch (FileNotFoundException f) { Log.i("", "" + f.toString()); }
					catch (IOException f)           { Log.i("", "" + f.toString()); }
				}

				provider = MAIL_SHOTNGET_PROVIDER;
			}
		}
	}


	/**
	 * Maps the provider to the next screen and puts only the matching payload in the intent: path
	 * for the two file providers and bytes for the mail provider. The browser and web providers
	 * get nothing extra, so webLink stays only in the static field.
	 */
	private void runNextActivity()
	{
		Intent myIntent = null;

		switch (provider)
		{
			case BROWSER_PROVIDER:
				myIntent = new Intent(this,ShotActivity.class); 
				break;
			case FILE_SHOTNGET_PROVIDER:
				myIntent = new Intent(this,ImportActivity.class);
				myIntent.putExtra("path", path);
				break;
			case MAIL_SHOTNGET_PROVIDER:
				myIntent = new Intent(this,ImportActivity.class);
				myIntent.putExtra("data", data);
				break;
			case FILE_P12_PROVIDER:
				myIntent = new Intent(this,ImportP12Activity.class);
				myIntent.putExtra("path", path);
				break;
			case WEB_PROVIDER:
				myIntent = new Intent(this,ShotActivity.class); 
				break;
		}

		if (myIntent != null)
		{
			myIntent.putExtra("provider", provider);
			startActivity(myIntent);
		}
	}
	
	/**
	 * Private and reached only through SplashHandler; any message other than STOP_SPLASH is
	 * ignored.
	 */
	private final void handleMessage(final Message msg) {
		if(msg.what == STOP_SPLASH){
			if(!isClosing){
				init();
			}
		}
	}

	private static class SplashHandler extends Handler {
		private final WeakReference<SplashActivity> ref;

		public SplashHandler(final SplashActivity activity) {
			ref = new WeakReference<SplashActivity>(activity);
		}

		public void handleMessage(final Message msg) {
			final SplashActivity activity = ref.get();
			if (activity != null) {
				activity.handleMessage(msg);
			}
		}
	}
}
