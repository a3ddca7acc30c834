/*
 * Tests the free-use count that PLUGIN rounds keep, the purchase of the unlimited item, and the
 * background blacklist and stats exchanges. Each test runs against a fresh StandInServer, started
 * in setUp and stopped in tearDown, and a phone installed with the same password. Rounds go
 * through scan and settle, which wait on the server's request log and the screen. The use count
 * and the purchase are read back through conf, which reloads conf.xml as a later launch would.
 * PaidBilling stands in for Play's billing service, and paidPhone answers the outside purchase
 * screen by marking the item owned.
 */
package com.jaldetor.shotnget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Instrumentation;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.android.vending.billing.IInAppBillingService;
import com.jaldetor.shotnget.activity.AddPcActivity;
import com.jaldetor.shotnget.activity.PasswordActivity;
import com.jaldetor.shotnget.activity.SettingsActivity;
import com.jaldetor.shotnget.activity.ShotActivity;
import com.jaldetor.shotnget.activity.UnlimitedVersionActivity;
import com.jaldetor.shotnget.data.Settings;
import com.jaldetor.shotnget.data.SettingsManager;
import com.jaldetor.shotnget.util.Var;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;

import stub.StandInServer;

/**
 * Job 10: the free uses that PLUGIN rounds count, the purchase screen, a purchase restored at first launch.
 * Job 11: the background sync at the splash's close and after an unlock: signed blacklist, stats.
 */
@RunWith(RobolectricTestRunner.class)
public class PurchaseAndSyncTest {

	/** Play's billing as a test sets it: it sells the item and lists it once bought. */
	static class PaidBilling extends IInAppBillingService.Stub {
		/**
		 * Drives both calls: once true, getPurchases lists the item and getBuyIntent answers 7,
		 * Play's item-already-owned code.
		 */
		boolean owned;

		@Override
		public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
			// When not owned, both lists are sent empty rather than left out, so the bundle still
			// reads as a successful answer with no purchases.
			ArrayList<String> items = new ArrayList<String>(), data = new ArrayList<String>();
			if (owned) {
				items.add(UnlimitedVersionActivity.ITEM_ID);
				data.add(purchase());
			}
			Bundle b = new Bundle();
			b.putInt("RESPONSE_CODE", 0);
			b.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
			b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
			return b;
		}

		@Override
		public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
			Bundle b = new Bundle();
			b.putInt("RESPONSE_CODE", owned ? 7 : 0);
			// The PendingIntent is given FLAG_IMMUTABLE because recent Android versions refuse to
			// create one whose mutability is not stated.
			b.putParcelable("BUY_INTENT", PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0,
					new Intent("com.android.vending.billing.PURCHASE").putExtra("sku", sku), PendingIntent.FLAG_IMMUTABLE));
			return b;
		}

		static String purchase() {
			// The same JSON serves the restored purchase list and the purchase screen's result, so
			// both name the same item.
			return "{\"productId\":\"" + UnlimitedVersionActivity.ITEM_ID + "\",\"purchaseState\":0,\"developerPayload\":\"1234\"}";
		}
	}

	private StandInServer srv;

	@Before
	public void setUp() throws Exception {
		srv = StandInServer.start();
		srv.pointHostsHere();
	}

	@After
	public void tearDown() {
		srv.stop();
	}

	/** A site round whose first command is PLUGIN; a new PC is paired on the way. */
	private String pluginRound(Phone phone) throws Exception {
		// newSession returns the session's rand, which is then passed on to scan.
		String rand = scan(phone, srv.newSession("<CMD VALUE=\"PLUGIN\"><NAME>Bureau</NAME><KPUB>" + srv.siteKpub()
				+ "</KPUB><URL>https://shop.example/login</URL></CMD>", null, "P"));
		// Only a PC not yet paired brings up AddPcActivity; the free-use dialog that may follow is
		// left for the caller to answer.
		if (phone.front() instanceof AddPcActivity)
			phone.click(R.id.BSuivant).answer(DialogInterface.BUTTON_POSITIVE);
		return rand;
	}

	/** Scans the session's QR code and lets its round run. */
	private String scan(Phone phone, String rand) {
		// The QR image's location is handed over through the shotnget.scan system property before
		// the shot button is pressed.
		System.setProperty("shotnget.scan", srv.qrPng(rand).toString());
		phone.click(R.id.BShot);
		settle(phone, rand);
		return rand;
	}

	/** Lets the round run until the phone waits for the user or the round ended. */
	private void settle(Phone phone, String rand) {
		// Settled means the server saw at least one request, the loading text is gone, and
		// RoundTest.settled() holds.
		phone.until(() -> !srv.requests(rand).isEmpty() && !phone.screen().contains("Chargement") && RoundTest.settled());
	}

	/** The round reached its final request (the one after INIT) and its answer. */
	private boolean finished(Phone phone, String rand) {
		settle(phone, rand);
		// Exactly two requests means the first request plus the final one; a round refused along
		// the way stops at one.
		return srv.requests(rand).size() == 2;
	}

	/** conf.xml as a later launch reads it. */
	private static Settings conf(Context c) {
		// The in-memory settings are swapped for a blank Settings while loading, then put back, so
		// the test reads disk without changing the running app's state.
		Settings kept = Var.settings;
		Var.settings = new Settings();
		SettingsManager.load(c, false);
		Settings read = Var.settings;
		Var.settings = kept;
		return read;
	}

	private static void setUses(Context c, int n) {
		Var.settings.setCPlugin(n);
		// Saved to conf.xml so that the next round and conf() both start from n.
		SettingsManager.SauvegarderConf(c, null, true);
	}

	private static void pref(Phone phone, String key) {
		PreferenceActivity settings = phone.front(SettingsActivity.class);
		settings.findPreference(key).performClick(settings.getPreferenceScreen());
		phone.run();
	}

	@Test
	public void pluginRoundsCountFreeUsesWithDialogsAt1And25AndFrom40() throws Exception {
		// Worked count with 50 free uses: the first round makes the count 1, so 49 remain; set to
		// 23, the next round makes 24 with no dialog, and the next makes 25, so 25 remain; set to
		// 39, the next makes 40, so 10 remain.
		Phone phone = new Phone().install("secret12");
		String rand = pluginRound(phone);
		assertTrue(phone.screen(), phone.screen().contains("Première connexion par un ordinateur associé. La version gratuite en permet encore 49."));
		phone.answer(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(finished(phone, rand));
		assertEquals(1, conf(phone.app).getCPlugin());

		setUses(phone.app, 23);
		rand = pluginRound(phone);
		assertTrue("no dialog at 24", finished(phone, rand));
		rand = pluginRound(phone);
		assertTrue(phone.screen(), phone.screen().contains("Il vous reste 25 connexions gratuites"));
		phone.answer(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(finished(phone, rand));

		setUses(phone.app, 39);
		pluginRound(phone);
		assertTrue(phone.screen(), phone.screen().contains("il ne vous reste que 10 connexions"));
		// The count already reads 40 while the dialog is still open, so it is saved before the
		// user answers.
		assertEquals(40, conf(phone.app).getCPlugin());
	}

	@Test
	public void pastFiftyNoRefusesAndAnUnpaidPurchaseRefusesToo() throws Exception {
		Phone phone = new Phone().install("secret12");
		pluginRound(phone);
		phone.answer(DialogInterface.BUTTON_NEGATIVE);
		// Set to 49, the next round is the 50th: 0 remain and it still runs; the 51st shows the
		// all-used message, a negative answer stops it, and the count stays 50.
		setUses(phone.app, 49);
		String rand = pluginRound(phone);
		assertTrue(phone.screen(), phone.screen().contains("il ne vous reste que 0 connexions"));
		phone.answer(DialogInterface.BUTTON_NEGATIVE);
		assertTrue("the 50th use runs", finished(phone, rand));

		rand = pluginRound(phone);
		assertTrue(phone.screen(), phone.screen().contains("Vous avez utilisé toutes les connexions gratuites"));
		phone.answer(DialogInterface.BUTTON_NEGATIVE);
		assertFalse("no refuses the 51st", finished(phone, rand));
		assertEquals(50, conf(phone.app).getCPlugin());

		rand = pluginRound(phone);
		// Here the positive answer opens the purchase screen; this phone has no billing, so buying
		// fails and the round does not go on.
		phone.answer(DialogInterface.BUTTON_POSITIVE);
		assertTrue(phone.screen(), phone.screen().contains("Utilisations gratuites restantes : 0"));
		phone.click(R.id.BBuy);
		assertTrue(phone.screen(), phone.screen().contains("Les achats intégrés ne sont pas disponibles"));
		phone.answer(DialogInterface.BUTTON_POSITIVE);
		phone.front(ShotActivity.class);
		assertFalse(finished(phone, rand));
		// The refused round leaves a trace holding 5 and the session's rand.
		assertTrue(Var.traces.get(0).getValue(), Var.traces.get(0).getValue().contains(";5;" + rand));
		assertFalse(SettingsManager.isPluginPurshased(phone.app));

		// After the failed purchase, the settings entry for buying stays enabled.
		phone.menu(5);
		pref(phone, "buy_fullversion");
		phone.click(R.id.BBuy).answer(DialogInterface.BUTTON_POSITIVE);
		assertTrue(phone.front(SettingsActivity.class).findPreference("buy_fullversion").isEnabled());
	}

	/** A phone whose Play sells the item: its purchase screen answers RESULT_OK with the purchase. */
	private static Phone paidPhone(PaidBilling play) {
		Phone phone = new Phone(play).install("secret12");
		// Stands in for Play's purchase screen: it marks the item owned, then returns RESULT_OK
		// with response code 0 and the purchase JSON.
		phone.outsideAnswer = intent -> {
			play.owned = true;
			return new Instrumentation.ActivityResult(Activity.RESULT_OK, new Intent()
					.putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", PaidBilling.purchase()));
		};
		return phone;
	}

	@Test
	public void paidPurchaseFromSettingsIsRecordedDisablesTheEntryAndStopsCounting() throws Exception {
		Phone phone = paidPhone(new PaidBilling());
		phone.menu(5);
		pref(phone, "buy_fullversion");
		// A fresh install shows all 50 free uses.
		assertTrue(phone.screen(), phone.screen().contains("Utilisations gratuites restantes : 50"));
		phone.click(R.id.BBuy);
		assertTrue(phone.screen(), phone.screen().contains("Merci pour votre achat"));
		phone.answer(DialogInterface.BUTTON_POSITIVE);
		assertFalse(phone.front(SettingsActivity.class).findPreference("buy_fullversion").isEnabled());
		assertNotNull(Var.settings.getIPlugin());
		// The purchase is kept both in memory and in conf.xml.
		assertEquals(Var.settings.getIPlugin(), conf(phone.app).getIPlugin());

		phone.back();
		String rand = pluginRound(phone);
		assertTrue("no free-use dialog once bought", finished(phone, rand));
		// The count stays 0 after a round, so rounds are not counted once the item is bought.
		assertEquals(0, conf(phone.app).getCPlugin());
	}

	@Test
	public void paidPurchaseAtTheLimitLetsTheRoundGoOn() throws Exception {
		Phone phone = paidPhone(new PaidBilling());
		pluginRound(phone);
		phone.answer(DialogInterface.BUTTON_NEGATIVE);
		// With the count at 50, the next round would be refused; buying from its dialog lets that
		// same round finish.
		setUses(phone.app, 50);
		String rand = pluginRound(phone);
		phone.answer(DialogInterface.BUTTON_POSITIVE).click(R.id.BBuy).answer(DialogInterface.BUTTON_POSITIVE);
		assertTrue(finished(phone, rand));
		assertTrue(SettingsManager.isPluginPurshased(phone.app));
	}

	@Test
	public void firstLaunchRestoresAPurchase() {
		PaidBilling play = new PaidBilling();
		// Owned before install, so the purchase is already there when the first launch asks for
		// it.
		play.owned = true;
		Phone phone = new Phone(play).install("secret12");
		assertTrue(SettingsManager.isPluginPurshased(phone.app));
		assertNotNull(conf(phone.app).getIPlugin());
	}

	/** Scans a session of a site signed as that host; true when the round went past INIT. */
	private boolean roundRuns(Phone phone, String host) throws Exception {
		// The session holds no commands and is signed as the given host, so only the blacklist can
		// stop it.
		String rand = scan(phone, srv.newSession("", host));
		return srv.requests(rand).size() > 1;
	}

	@Test
	public void signedBlacklistIsSavedAndItsSiteRefused() throws Exception {
		srv.setBlacklist("https://bad.example");
		Phone phone = new Phone().install("secret12");
		File saved = new File(phone.app.getFilesDir(), "blacklist.txt");
		// The blacklist is saved in the background, so the test waits for the file to appear.
		assertTrue(phone.until(saved::exists));
		assertFalse(roundRuns(phone, "https://bad.example"));
		// The refused round's trace starts with the blacklist message and 16.
		assertTrue(Var.traces.get(0).getValue(), Var.traces.get(0).getValue().startsWith("Site sur liste noire.;16;"));
		assertTrue(roundRuns(phone, "https://good.example"));
	}

	@Test
	public void blacklistWithABadSignatureIsNotSaved() throws Exception {
		srv.setBlacklist("https://bad.example");
		// Signed as a different host, the list fails its signature check; the test waits for its
		// POST, then 500 ms more, before checking that no file was written.
		srv.signBlacklistAs("https://other.example");
		Phone phone = new Phone().install("secret12");
		assertTrue(phone.until(() -> srv.log().contains("POST /sec/blacklist.php")));
		phone.run(500);
		assertFalse(new File(phone.app.getFilesDir(), "blacklist.txt").exists());
		assertTrue(roundRuns(phone, "https://bad.example"));
	}

	@Test
	public void statsArePostedAfterAnUnlockAndDeletedOnSuccess() throws Exception {
		Phone phone = new Phone().install("secret12");
		// Going back twice, then launching with no link and opening menu 5, leads to the password
		// screen; the unlock there triggers the stats post.
		phone.back().back();
		phone.launch(null).menu(5);
		phone.front(PasswordActivity.class);
		phone.type(R.id.ETMdp, "secret12").click(R.id.BDeverouiller);
		assertTrue(phone.until(() -> !srv.stats().isEmpty()));
		String posted = srv.stats().get(srv.stats().size() - 1);
		// A fresh install holds no entries, so the stats report zero.
		assertTrue(posted, posted.contains("<NBCPDATAS>0</NBCPDATAS>"));
		// stats.xml is deleted only after a successful post, so the test waits for it to go.
		assertTrue(phone.until(() -> !new File(phone.app.getFilesDir(), "stats.xml").exists()));
	}
}
