/*
 * Builds the settings screen from R.xml.settings and sends each preference click, by key, to a
 * sub-activity, a share or email chooser, or the store page. Sub-activities are started for a
 * result, so onActivityResult can pass RESULT_OK up and finish, close after a failed password
 * check, or apply a value chosen in PickerActivity. The field picker records which setting a
 * picker reply belongs to. The activity's result defaults to ShotActivity.RESULT_SETTINGS.
 */
package com.jaldetor.shotnget.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.Window;
import android.widget.Toast;

import com.jaldetor.shotnget.R;
import com.jaldetor.shotnget.data.SettingsManager;
import com.jaldetor.shotnget.util.Sec;
import com.jaldetor.shotnget.util.Var;
import com.jaldetor.shotngetcore.util.Utils;

import java.security.NoSuchAlgorithmException;

public class SettingsActivity extends PreferenceActivity implements Preference.OnPreferenceClickListener {
	
	private SharedPreferences prefs;
	/**
	 * 0 stands for the password timeout picker; onActivityResult reads it to decide where a picker
	 * value is stored.
	 */
	private int picker;
	
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before content is set, so this comes before
		// super.onCreate and addPreferencesFromResource.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		overridePendingTransition(0, 0);
		addPreferencesFromResource(R.xml.settings);

		prefs = PreferenceManager.getDefaultSharedPreferences(SettingsActivity.this);

		// findPreference returns null for a key that is missing from the XML, so each key used
		// here must exist in R.xml.settings.
		findPreference("mdp").setOnPreferenceClickListener(this);
		findPreference("timeoutpwd").setOnPreferenceClickListener(this);
		findPreference("traces").setOnPreferenceClickListener(this);
		findPreference("pcs").setOnPreferenceClickListener(this);
		findPreference("exporter").setOnPreferenceClickListener(this);
		findPreference("importer").setOnPreferenceClickListener(this);
		Preference buyPref = findPreference("buy_fullversion");
		// Once the plugin is bought, the purchase item is greyed out and gets no listener;
		// onRestart repeats the check, so the item is also disabled when the user comes back here
		// after buying.
		if(SettingsManager.isPluginPurshased(this)){
			buyPref.setEnabled(false);
			buyPref.setSelectable(false);
		}else{
			buyPref.setOnPreferenceClickListener(this);
		}
		findPreference("contact").setOnPreferenceClickListener(this);
		findPreference("signaler").setOnPreferenceClickListener(this);
		findPreference("notercertphone").setOnPreferenceClickListener(this);
		findPreference("partagercertphone").setOnPreferenceClickListener(this);
		
		findPreference("cgu").setOnPreferenceClickListener(this);
		findPreference("aproposdecertphone").setOnPreferenceClickListener(this);
		findPreference("aproposdetrust").setOnPreferenceClickListener(this);
		// Version
		try {
			// The version name becomes the summary of a disabled item; if the package lookup
			// fails, the item is left unchanged.
			String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			Preference pref = findPreference("version");
			pref.setSummary(version);
			pref.setSelectable(false);
			pref.setEnabled(false);
		} catch (PackageManager.NameNotFoundException e) { 	}
		
		// Set up front, so the caller gets this code unless a child's RESULT_OK replaces it.
		setResult(ShotActivity.RESULT_SETTINGS);
	}
	
	@Override
	protected void onRestart() {
		Preference buyPref = findPreference("buy_fullversion");
		if(SettingsManager.isPluginPurshased(this)){
			buyPref.setEnabled(false);
			buyPref.setSelectable(false);
		}
		super.onRestart();

		// The password check runs on every return to this screen, after the purchase state is
		// refreshed.
		Sec.checkMDP(this, true, false);
	};
	
	@Override
	protected void onPause() {
		super.onPause();
		// Stores the time this screen was left in Var.TPS_HOME, as SherlockBaseActivity also does.
		Var.TPS_HOME = System.currentTimeMillis();
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		// Only mdp, buy_fullversion and partagercertphone return true; every other key still runs
		// its action but reports the click as not handled.
		boolean accepted = false;

		if(preference.getKey().equals("mdp")){
			accepted = true;
			Intent i = new Intent(this, ChangePasswordActivity.class);
			startActivityForResult(i, 0);
		}else if(preference.getKey().equals("timeoutpwd")){
			// The picker gets the current timeout as its value, so it can preselect it, and the
			// help anchor for its menu.
			picker = 0;
			Intent i = new Intent(this, PickerActivity.class);
			i.putExtra("entries", R.array.timeoutpwd_entries);
			i.putExtra("values", R.array.timeoutpwd_values);
			i.putExtra("value", Var.security.getTimeoutPwd());
			i.putExtra("ancre", HelpActivity.ANCRE_TIMEOUTPWD);
			startActivityForResult(i, 0);
		}else if(preference.getKey().equals("traces")){
			Intent i = new Intent(this, TracesActivity.class);
			startActivityForResult(i, 0);
		}else if(preference.getKey().equals("pcs")){
			Intent i = new Intent(this, PcsActivity.class);
			startActivityForResult(i, 0);
		}else if(preference.getKey().equals("exporter")){
			Intent i = new Intent(this, ExportActivity.class);
			startActivityForResult(i, 0);
		}else if(preference.getKey().equals("importer")){
			Intent i = new Intent(this, ImportActivity.class);
			i.putExtra("dev", true);
			startActivityForResult(i, 0);
		}else if(preference.getKey().equals("buy_fullversion")){
			accepted = true;
			Intent i = new Intent(this, UnlimitedVersionActivity.class);
			startActivityForResult(i, 0);
		}else if(preference.getKey().equals("contact")){
			Intent contact = new Intent(android.content.Intent.ACTION_SEND);
			contact.setType("message/rfc822");
			contact.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {"support@company.example"});
			startActivity(Intent.createChooser(contact, getString(R.string.partagercertphone_selector)));
		}else if(preference.getKey().equals("signaler")){
			Intent signaler = new Intent(android.content.Intent.ACTION_SEND);
			signaler.setType("message/rfc822");
			signaler.putExtra(Intent.EXTRA_EMAIL, new String[] {"report@company.example"});
			signaler.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.contact_erreur_subject));
			// The body holds the device details built by getErreurBody.
			signaler.putExtra(Intent.EXTRA_TEXT, getErreurBody());
			startActivity(Intent.createChooser(signaler, getString(R.string.partagercertphone_selector)));
		}else if(preference.getKey().equals("notercertphone")){
			Intent goToMarket = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName()));
			startActivity(goToMarket);
		}else if(preference.getKey().equals("cgu")){
			Intent i = new Intent(this, CGUActivity.class);
			i.putExtra("consultation", true);
			i.putExtra("certphoneCGU", true);
			startActivityForResult(i, 0);
		}else if(preference.getKey().equals("aproposdecertphone")){
			Intent i = new Intent(this, AboutActivity.class);
			i.putExtra("about", 1);
			startActivityForResult(i, 0);
		}else if(preference.getKey().equals("aproposdetrust")){
			Intent i = new Intent(this, AboutActivity.class);
			i.putExtra("about", 2);
			startActivityForResult(i, 0);
		}else if(preference.getKey().equals("partagercertphone")){
			accepted = true;
			Intent i = new Intent(android.content.Intent.ACTION_SEND);
			i.setType("text/plain");	
			i.putExtra(Intent.EXTRA_TEXT, getString(R.string.partagercertphone_text));
	    	startActivity(Intent.createChooser(i, getString(R.string.partagercertphone_selector)));
		}

		return accepted;
	};
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (resultCode) {
		case RESULT_OK:
			setResult(RESULT_OK);
			finish();
			break;

		case Var.ResultMDP:
			boolean mdpOk = data.getBooleanExtra("debloque", false);
			if (mdpOk == false) {
				finish();
			}
			break;
			
		case Var.ResultPicker:
			String value = data.getStringExtra("value");
			// For picker 0 the value is set on Var.security and saved, with a toast for success or
			// failure; for picker 1 it goes into default shared preferences under typescan, and
			// commit writes it at once.
			if(picker == 0){
				Var.security.setTimeoutPwd(value);

				boolean saveSuccessful = com.jaldetor.shotnget.data.SecurityManager.SauvegarderSecurity(this, null, true);

				if (saveSuccessful) {
					Toast.makeText(this, getString(R.string.toast_effectue), Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(this, getString(R.string.erreur), Toast.LENGTH_SHORT).show();
				}
			}else if(picker == 1){
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString("typescan", value);
				editor.commit();
				Toast.makeText(this, getString(R.string.toast_effectue), Toast.LENGTH_SHORT).show();
			}
			break;
		default:
			break;
		}
	}
	
	private String getErreurBody() {
		String body = "";
		String model = Build.MODEL;
		String OS = "Android " + android.os.Build.VERSION.SDK_INT;
		String imei = "";
		
		try {
			imei = Utils.getImei(this);
		} catch (NoSuchAlgorithmException e) {	}
		
		// Lines are joined with a newline; on API level 19, for example, the OS line reads "OS:
		// Android 19". If getImei throws, the IMEI line is left empty.
		body = body + "Model: " + model;
		body = body + "\nIMEI: " + imei;
		body = body + "\nOS: " + OS;

		// Gives the names of the configured locale's country and language, written in the default
		// locale's language.
		String country = getResources().getConfiguration().locale.getDisplayCountry();
		String lang = getResources().getConfiguration().locale.getDisplayLanguage();
		
		body = body + "\nPays: " + country;
		body = body + "\nLang: " + lang;
		
		return body;
	}
}
