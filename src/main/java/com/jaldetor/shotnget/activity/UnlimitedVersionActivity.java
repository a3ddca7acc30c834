/*
 * Sells a single in-app item that lifts the plugin use limit, and shows how many of the
 * MAX_CPLUGIN free uses remain. When SettingsManager reports no purchase, it binds the Play
 * billing service; the buy button asks that service for a purchase intent and launches it, and the
 * outcome returns in onActivityResult under request code 1001. A confirmed purchase goes through
 * setPluginPurchased, which stores it and hides the button. The final state reaches the static
 * listener in onDestroy and the calling activity through the extra set in close().
 */
package com.jaldetor.shotnget.activity;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;
import com.jaldetor.shotnget.R;
import com.jaldetor.shotnget.data.SettingsManager;
import com.jaldetor.shotnget.util.DialogFactory;
import com.jaldetor.shotnget.util.Var;
import com.jaldetor.shotngetcore.util.Utils;

import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

public class UnlimitedVersionActivity extends BaseActivity {

	/**
	 * Free plugin allowance; the screen shows this minus the count already used from Var.settings.
	 */
	public static final int MAX_CPLUGIN = 50;

	/**
	 * Sent as the product in the buy request and compared with productId in the returned purchase
	 * data.
	 */
	public static final String ITEM_ID = "com.jaldetor.shotnget.unlimitedplugin";
	
	private IInAppBillingService service;

	private Button BBuy;
	private Button BCancel;

	/**
	 * Whether the plugin is owned; reported to the listener on destroy and to the caller in
	 * close().
	 */
	private boolean purchased;
	private BillingServiceConnction serviceCon;
	/**
	 * Static, so it outlives this instance; called in onDestroy with the final purchase state.
	 */
	public static UnlimitedVersionActivityListener listener;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.unlimitedplugin);
		this.setLayout((LinearLayout) findViewById(R.id.LFullVersion));

		BBuy = (Button) findViewById(R.id.BBuy);
		BBuy.setOnClickListener(new OnBBuyClickListener());

		BCancel = (Button) findViewById(R.id.BCancel);
		BCancel.setOnClickListener(new OnBCancelClickListener());

		TextView TVCPlugin = (TextView) findViewById(R.id.TVCPlugin);
		// Fills "%nb" in the layout text with the uses left, so 12 uses so far shows 38.
		String text = TVCPlugin.getText().toString().replace("%nb", "" + (MAX_CPLUGIN - Var.settings.getCPlugin()));
		TVCPlugin.setText(text);

		// Billing is bound only when there is no purchase yet, so serviceCon stays null otherwise
		// and onDestroy skips unbinding.
		if (!SettingsManager.isPluginPurshased(this)) {
			purchased = false;
			((TextView) findViewById(R.id.TVPluginPurshased)).setVisibility(View.GONE);
			this.serviceCon = new BillingServiceConnction();
			// The intent names the Play Store package explicitly; BIND_AUTO_CREATE starts the
			// service if needed, and the binder arrives in BillingServiceConnction.
			bindService(new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"), this.serviceCon, BIND_AUTO_CREATE);
		} else {
			BBuy.setVisibility(View.GONE);
			purchased = true;
		}
	}

	@Override
	protected void onDestroy() {
		// The listener hears the final state before the billing service is unbound.
		if (listener != null) {
			listener.onClose(purchased);
		}

		if (serviceCon != null) {
			unbindService(serviceCon);
		}
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 1001 is the request code the buy button passes to startIntentSenderForResult; the early
		// return keeps purchase results out of the generic switch below.
		if (requestCode == 1001) {
			String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");

			if (resultCode == RESULT_OK) {
				try {
					JSONObject jo = new JSONObject(purchaseData);
					// A purchase counts only when productId matches ITEM_ID; a JSON parse failure
					// is printed and nothing else happens.
					if (jo.getString("productId").equals(UnlimitedVersionActivity.ITEM_ID)) {
						setPluginPurchased();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				DialogFactory.build(this, null, getString(R.string.fullversion_error)).show();
			}
			return;
		}
		switch (resultCode) {
		case RESULT_OK:
			setResult(RESULT_OK);
			close();
			break;
		case 2:
			boolean mdpOk = data.getBooleanExtra("debloque", false);
			if (!mdpOk) {
				close();
			}
			break;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, 1, 1, getString(R.string.opt_aide)).setIcon(android.R.drawable.ic_menu_help);
		return true;
	}

	@Override
	public boolean onMenuItemSelected(int id, MenuItem item) {
		switch (item.getItemId()) {
		case 1:
			Intent intent = new Intent(this, HelpActivity.class);
			HelpActivity.ANCREAIDE = HelpActivity.ANCRE_BUYSHOTNGET;
			startActivityForResult(intent, 0);
			break;
		default:
			;
		}
		return super.onMenuItemSelected(id, item);
	}

	@Override
	public void close() {
		// The result code is RESULT_CANCELED every time; callers learn of a purchase from the
		// "purshached" boolean extra.
		Intent data = new Intent();
		data.putExtra("purshached", purchased);
		setResult(RESULT_CANCELED, data);
		super.close();
	}

	private void setPluginPurchased() {
		boolean result = true;
		try {
			// A NoSuchAlgorithmException while storing leads to the error dialog, and the plugin
			// is not marked purchased.
			SettingsManager.setPluginPurshased(this);
		} catch (NoSuchAlgorithmException e1) {
			result = false;
		}

		if (result) {
			BBuy.setVisibility(View.GONE);
			purchased = true;
			DialogFactory.build(this, null, getString(R.string.fullversion_thanksforpurshash), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					close();
				}
			}).show();
		} else {
			DialogFactory.build(this, null, getString(R.string.fullversion_error)).show();
		}
	}

	private class BillingServiceConnction implements ServiceConnection {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// service stays null until this runs and again after disconnection; a click while it
			// is null ends in the buy listener's catch block.
			service = IInAppBillingService.Stub.asInterface(binder);
			// Now that we know the service is available, allow the billingbutton to be
			// clicked.
			BBuy.setEnabled(true);

		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			service = null;
		}
	}

	private class OnBBuyClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// In a debug build the purchase is recorded directly without calling the billing
			// service.
			if (Utils.isDebug(UnlimitedVersionActivity.this.getApplicationContext())) {
				setPluginPurchased();
			} else {
				try {
					Bundle buyIntentBundle = service.getBuyIntent(3, getPackageName(), ITEM_ID, "inapp", "1234");
					PendingIntent pendingIntent = (PendingIntent) buyIntentBundle.getParcelable("BUY_INTENT");
					int responseCode = buyIntentBundle.getInt("RESPONSE_CODE");
					// Response 7 records the purchase without the purchase screen; response 3
					// shows the not-supported dialog and closes; any other response launches the
					// pending purchase screen, whose result comes back under code 1001.
					switch (responseCode) {
					case 7:
						setPluginPurchased();
						break;
					case 3:
						DialogFactory.build(UnlimitedVersionActivity.this, null, getString(R.string.fullversion_not_supported), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								close();
							}
						}).show();
						break;
					default:
						startIntentSenderForResult(pendingIntent.getIntentSender(), 1001, new Intent(), Integer.valueOf(0).intValue(), Integer.valueOf(0)
								.intValue(), Integer.valueOf(0).intValue());
					}
				} catch (Exception e) {
					// Any failure, including a null service or a missing intent, shows the
					// not-supported dialog, and confirming it closes the screen.
					e.printStackTrace();
					DialogFactory.build(UnlimitedVersionActivity.this, null, getString(R.string.fullversion_not_supported), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							close();
						}
					}).show();
				}
			}
		}
	}

	private class OnBCancelClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			close();
		}
	}

	public static interface UnlimitedVersionActivityListener {
		public void onClose(boolean purshashed);
	}
}
