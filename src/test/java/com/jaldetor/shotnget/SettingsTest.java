package com.jaldetor.shotnget;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.jaldetor.shotnget.activity.AboutActivity;
import com.jaldetor.shotnget.activity.AutoConnectActivity;
import com.jaldetor.shotnget.activity.CGUActivity;
import com.jaldetor.shotnget.activity.ChangePasswordActivity;
import com.jaldetor.shotnget.activity.HelpActivity;
import com.jaldetor.shotnget.activity.PasswordActivity;
import com.jaldetor.shotnget.activity.PcsActivity;
import com.jaldetor.shotnget.activity.PickerActivity;
import com.jaldetor.shotnget.activity.SettingsActivity;
import com.jaldetor.shotnget.activity.ShotActivity;
import com.jaldetor.shotnget.activity.TracesActivity;
import com.jaldetor.shotnget.cmd.ReadCmd2;
import com.jaldetor.shotnget.data.Security;
import com.jaldetor.shotnget.data.SecurityManager;
import com.jaldetor.shotnget.data.Trace;
import com.jaldetor.shotnget.data.TracesManager;
import com.jaldetor.shotnget.util.Sec;
import com.jaldetor.shotnget.util.Var;
import com.jaldetor.shotngetcore.data.PC;
import com.jaldetor.shotngetcore.manager.PcsManager;
import com.jaldetor.shotngetcore.util.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stub.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	private static final String PWD = "secret12";

	@Test
	public void timeoutIsSavedAndRelocksTheApp() {
		Phone phone = new Phone().install(PWD).menu(5).preference("timeoutpwd");
		phone.front(PickerActivity.class);
		// Picker row 1 is one minute, stored in seconds as "60".
		phone.item(R.id.ListView, 1).front(SettingsActivity.class); // 1 minute
		assertEquals("60", Var.security.getTimeoutPwd());
		phone.back().front(ShotActivity.class);

		// 59 s away stays under the 60 s timeout, so the master key is kept; 61 s passes it and
		// the key is cleared.
		away(phone, 59_000);
		assertTrue(Var.security.getmKey() != null);
		away(phone, 61_000);
		assertNull(Var.security.getmKey());
		// settings now ask the password first, then open
		phone.menu(5).front(PasswordActivity.class);
		phone.type(R.id.ETMdp, PWD).click(R.id.BDeverouiller).run(1000).front(SettingsActivity.class);

		// A fresh Security reloaded from storage still reads "60", so the choice was saved and not
		// only kept in memory.
		Var.security = new Security();
		SecurityManager.ChargerSecurity(phone.app, false);
		assertEquals("60", Var.security.getTimeoutPwd());
	}

	@Test
	public void changePasswordFromSettings() {
		Phone phone = new Phone().install(PWD).menu(5).preference("mdp");
		phone.front(ChangePasswordActivity.class);
		assertTrue(phone.screen(), phone.screen().contains("Mot de passe actuel :\n") && phone.screen().contains("Nouveau mot de passe :\n"));
		phone.type(R.id.ETMdpActu, PWD).type(R.id.ETNouveauMdp, "autre345").type(R.id.ETConfirm, "autre345");
		// The key is taken before the change so it can be compared once the new password has
		// unlocked the vault again.
		byte[] masterKey = Var.security.getmKey();
		phone.click(R.id.BValider).run(1000).front(SettingsActivity.class);
		// The stored password is the new one transformed with the same salt.
		assertEquals(Sec.transformerPwd(Var.security.getsalt(), "autre345"), Var.security.getPwd());
		// locked again, the new password opens the same vault
		phone.back();
		// 31 s away is past the timeout the install leaves in place, so settings ask for the
		// password again.
		away(phone, 31_000);
		phone.menu(5).type(R.id.ETMdp, "autre345").click(R.id.BDeverouiller).run(1000).front(SettingsActivity.class);
		// Same bytes as before the change: the vault's master key survived the new password.
		assertArrayEquals(masterKey, Var.security.getmKey());
	}

	@Test
	public void historyNewestFirstFiltersDetailsAndDelete() {
		Phone phone = new Phone().install(PWD);
		TracesManager.addImportTrace(phone.app);
		TracesManager.addExporttrace(phone.app);
		// The command trace's detail below shows the host of this URL.
		ShotActivity.url = Uri.parse("https://shop.example/login");
		ShotActivity.hasCmdPlugin = false;
		ReadCmd2 read = new ReadCmd2();
		phone.menu(2).back(); // the entries list loads the vault
		read.setModels("", null);
		TracesManager.addCmdTrace(read, phone.app, "R4ND42");
		phone.menu(5).preference("traces").front(TracesActivity.class);
		// Newest first: the command trace (7), then the export (4), then the import (3), the
		// reverse of the order in which they were added.
		assertEquals(Arrays.asList("7", "4", "3"), events(phone));

		// Each filter keeps only its kind of row and names itself on screen; "Paiement" matches
		// none of the three, and "Tout" shows all again.
		assertEquals(Arrays.asList("3"), events(phone.menu("Restauration")));
		assertTrue(phone.screen().contains("Filtre : Restauration"));
		assertEquals(Arrays.asList("4"), events(phone.menu("Sauvegarde")));
		assertEquals(Arrays.asList(), events(phone.menu("Paiement")));
		assertEquals(3, events(phone.menu("Tout")).size());

		// Row 0 is the command trace; its dialog shows the URL's host and the exchange id passed
		// as "R4ND42".
		String detail = phone.item(R.id.ListView, 0).screen();
		assertTrue(detail, detail.contains("Site : shop.example") && detail.contains("Identifiant de l'échange : R4ND42"));
		phone.answer(DialogInterface.BUTTON_POSITIVE);

		// Clearing leaves one trace, the deletion itself, both in the list and in storage after
		// reloading.
		phone.menu("Effacer l'historique").answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals(Arrays.asList("5"), events(phone));
		TracesManager.loadTraces(phone.app);
		assertEquals(1, Var.traces.size());
		assertEquals(Trace.EVENT_DELETE, Var.traces.get(0).getEvent());
	}

	@Test
	public void pairedPcsListedAndRemoved() {
		Phone phone = new Phone().install(PWD);
		// The two computers differ in name and in the first byte of their key.
		PcsManager.addNewPc(pc("Bureau", 1), phone.app);
		PcsManager.addNewPc(pc("Salon", 2), phone.app);
		phone.menu(5).preference("pcs").front(PcsActivity.class);
		assertTrue(phone.screen().contains("Bureau") && phone.screen().contains("Salon"));

		// Tapping a row asks to confirm removal by name; yes removes it from the screen and from
		// storage, leaving only Salon.
		assertTrue(phone.item(R.id.ListView, 0).screen().contains("Retirer l'ordinateur « Bureau » de la liste ?"));
		phone.answer(DialogInterface.BUTTON_POSITIVE);
		assertFalse(phone.screen().contains("Bureau"));
		List<PC> left = PcsManager.loadPcs(phone.app);
		assertEquals(1, left.size());
		assertEquals("Salon", left.get(0).getDisplayname());
	}

	@Test
	public void contactReportRateShareLeaveTheApp() throws Exception {
		Phone phone = new Phone().install(PWD).menu(5);
		// Each of the four preferences starts an intent outside the app, recorded in phone.outside
		// in click order, while settings stay in front.
		phone.preference("contact").preference("signaler").preference("notercertphone").preference("partagercertphone");
		phone.front(SettingsActivity.class);
		assertEquals(4, phone.outside.size());

		// Contact, report and share go through a chooser; chosen() checks that and returns the
		// intent inside it.
		Intent contact = chosen(phone.outside.get(0));
		assertEquals("message/rfc822", contact.getType());
		assertEquals("support@company.example", contact.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

		Intent report = chosen(phone.outside.get(1));
		assertEquals("report@company.example", report.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertEquals("Signalement d'une erreur", report.getStringExtra(Intent.EXTRA_SUBJECT));
		java.util.Locale l = phone.app.getResources().getConfiguration().locale;
		// The report body lists the model, the id from Utils.getImei, the OS, and the locale's
		// display country and language, one per line.
		assertEquals("Model: " + android.os.Build.MODEL + "\nIMEI: " + Utils.getImei(phone.app) + "\nOS: Android 35\nPays: "
				+ l.getDisplayCountry() + "\nLang: " + l.getDisplayLanguage(), report.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals(40, Utils.getImei(phone.app).length());

		// Rating uses a plain VIEW intent on the store page, with no chooser.
		assertEquals(Intent.ACTION_VIEW, phone.outside.get(2).getAction());
		assertEquals("market://details?id=com.jaldetor.shotnget", phone.outside.get(2).getDataString());

		Intent share = chosen(phone.outside.get(3));
		assertEquals("text/plain", share.getType());
		assertEquals(phone.app.getString(R.string.partagercertphone_text), share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void termsConsultedFromSettings() {
		Phone phone = new Phone().install(PWD).menu(5).preference("cgu");
		phone.front(CGUActivity.class);
		assertTrue(phone.screen().contains("Conditions d'utilisation"));
		// Opened from settings, the terms screen hides the accept button, and close returns to
		// settings.
		assertEquals(View.GONE, phone.front().findViewById(R.id.BAccepter).getVisibility());
		phone.click(R.id.BFermer).front(SettingsActivity.class);
	}

	@Test
	public void aboutPagesShowTheVersionAndOpenLinksInTheBrowser() {
		Phone phone = new Phone().install(PWD).menu(5);
		// The version summary reads "1.5", and the about page puts the same number in place of
		// "@ver@".
		assertEquals("1.5", phone.front(SettingsActivity.class).findPreference("version").getSummary());

		phone.preference("aproposdecertphone").front(AboutActivity.class);
		String page = phone.screen();
		assertTrue(page, page.contains("Version 1.5") && !page.contains("@ver@"));
		WebView web = web(phone);
		// The client claims the link by returning true; after the looper runs, the link leaves the
		// app as a VIEW intent.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://company.example"));
		phone.run();
		assertEquals(Intent.ACTION_VIEW, phone.outside.get(0).getAction());
		assertEquals("http://company.example", phone.outside.get(0).getDataString());
		phone.click(R.id.BFermer);

		phone.preference("aproposdetrust").front(AboutActivity.class);
		assertTrue(phone.screen().contains("À propos du service de confiance Application version 1.5"));
	}

	@Test
	public void helpOpensAtTheSectionOfTheScreen() {
		Phone phone = new Phone().install(PWD).menu(4);
		// Help loads its page with the fragment of the screen it came from: the main screen here,
		// then history, then the timeout preference.
		assertTrue(shadowOf(web(phone)).getLastLoadData().data.endsWith("#scan"));
		phone.back().menu(5).preference("traces").menu("Aide").front(HelpActivity.class);
		assertTrue(shadowOf(web(phone)).getLastLoadData().data.endsWith("#settings_trace"));
		// Two backs leave help and history, so the timeout preference is clicked on settings.
		phone.back().back().preference("timeoutpwd").menu("Aide");
		assertTrue(shadowOf(web(phone)).getLastLoadData().data.endsWith("#expirationmotdepasse"));
	}

	@Test
	public void autoConnectPageComesFromTheStandIn() throws Exception {
		StandInServer server = StandInServer.start();
		System.setProperty("shotnget.app", server.base());
		try {
			Phone phone = new Phone().install(PWD).menu(6);
			phone.front(AutoConnectActivity.class);
			String url = web(phone).getUrl();
			// The page is the install page with the device language as lang; fetching it for real
			// returns HTML with an h1.
			assertEquals(server.base() + "/mobilehelp/install/android/plugin.php?lang="
					+ phone.app.getResources().getConfiguration().locale.getLanguage(), url);
			try (InputStream in = new URL(url).openStream()) {
				assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("<h1>"));
			}
		} finally {
			System.clearProperty("shotnget.app");
			server.stop();
		}
	}

	/** The user leaves the app for that long and comes back to the screen in front. */
	private static void away(Phone phone, long millis) {
		// The last controller of the stack is the screen in front; it is paused and stopped as if
		// the user had left.
		ActivityController<?> c = phone.stack.get(phone.stack.size() - 1);
		c.pause().stop();
		// Setting the leave time millis in the past makes the restart see that much time away.
		Var.TPS_HOME = System.currentTimeMillis() - millis;
		c.restart().resume();
		phone.run();
	}

	private static List<String> events(Phone phone) {
		ListAdapter rows = ((ListView) phone.front().findViewById(R.id.ListView)).getAdapter();
		List<String> events = new ArrayList<>();
		for (int i = 0; i < rows.getCount(); i++)
			events.add(((Trace) rows.getItem(i)).getEvent());
		return events;
	}

	private static PC pc(String name, int key) {
		PC pc = new PC();
		pc.setDisplayname(name);
		pc.setKpub(new byte[] { (byte) key, 7, 7 });
		return pc;
	}

	private static Intent chosen(Intent chooser) {
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// Returns the intent the chooser wraps.
		return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
	}

	private static WebView web(Phone phone) {
		// First WebView found under the front screen's decor view.
		return Phone.first(phone.front().getWindow().getDecorView(), WebView.class);
	}
}
