package com.jaldetor.shotnget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.jaldetor.shotnget.activity.FileSelectionActivity;
import com.jaldetor.shotnget.activity.NavigationActivity;
import com.jaldetor.shotnget.activity.PasswordActivity;
import com.jaldetor.shotnget.cmd.PasswordChecker;
import com.jaldetor.shotnget.data.DataManager;
import com.jaldetor.shotnget.data.Fiche;
import com.jaldetor.shotnget.data.FilesManager;
import com.jaldetor.shotnget.data.FilesManager2;
import com.jaldetor.shotnget.util.Var;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;

import stub.StandInServer;

/** The in-app browser (main screen's menu "navigation"); its page script runs in NavigationScriptTest. */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest {

	/**
	 * The CPDATA that a login form would send: IDUID "bob" and an empty PWD.
	 */
	private static final String LOGIN = "<CPDATA TYPE=\"WEBACCOUNT\"><PARAMS><PARAM NAME=\"IDUID\" TYPE=\"IDUID\" SEC=\"C\" OPT=\"UW\">bob</PARAM>"
			+ "<PARAM NAME=\"PWD\" TYPE=\"PWD\" SEC=\"M\" OPT=\"UW\"></PARAM></PARAMS></CPDATA>";
	private static final String CARD = "<CPDATA TYPE=\"CREDITCARD\"><PARAMS><PARAM NAME=\"CCNUMBER\" TYPE=\"CCNUMBER\" SEC=\"C\" OPT=\"MUW\"></PARAM></PARAMS></CPDATA>";

	private StandInServer server;
	private Phone phone;
	private String script;

	@Before
	public void setUp() throws Exception {
		server = StandInServer.start();
		// The script update request checked later ("POST /sec/javascript.php") is seen in this
		// server's log.
		server.pointHostsHere();
		phone = new Phone().restart(); // a new process: no state left by an earlier test
		// The script is read from the source tree so it can be compared with what the activity
		// loads.
		script = new String(Files.readAllBytes(Paths.get("src/main/res/raw/navigation.js")), StandardCharsets.UTF_8);
	}

	@After
	public void tearDown() {
		server.stop();
		phone.restart();
	}

	@Test
	public void browseSearchBackNextRefreshStop() {
		phone.install("secret12");
		WebView web = open();
		// A phrase that is not an address becomes a search URL, with its space encoded as "+".
		go("recette tarte");
		assertEquals("http://www.google.com/search?q=recette+tarte", web.getUrl());
		go("www.site.example/a");
		assertEquals("http://www.site.example/a", web.getUrl());
		phone.menu("back");
		assertEquals("http://www.google.com/search?q=recette+tarte", web.getUrl());
		phone.menu("next");
		assertEquals("http://www.site.example/a", web.getUrl());
		// Refresh on a loaded page reloads it once.
		phone.menu("refresh");
		assertEquals(1, shadowOf(web).getReloadInvocations());
		// Reporting a page start makes the page count as loading, so the same menu item now stops
		// it and the reload count stays 1.
		shadowOf(web).getWebViewClient().onPageStarted(web, "http://www.site.example/b", null); // still loading: stop
		phone.menu("refresh");
		assertEquals(1, shadowOf(web).getReloadInvocations());
	}

	@Test
	public void fillPutsTheChosenEntryOfThatTypeAndSiteIntoThePage() {
		phone.install("secret12");
		// Two WEBACCOUNT entries with different WAURLs; only the one matching the page's site must
		// be listed (count 1 below).
		entry("WEBACCOUNT", "NAME", "other", "WAURL", "http://other.example/", "IDUID", "eve", "PWD", "pw2");
		entry("WEBACCOUNT", "NAME", "site", "WAURL", "http://site.example/", "IDUID", "bob", "PWD", "pw1");
		WebView web = open();
		go("http://site.example/login");
		phone.menu(phone.app.getString(R.string.fill));
		assertEquals("javascript:" + script + "shotnget_getFormToFill();", shadowOf(web).getLastLoadedUrl());

		assertTrue(page(web, LOGIN));
		ListView list = (ListView) phone.front(FileSelectionActivity.class).findViewById(R.id.ListView);
		assertEquals(1, list.getAdapter().getCount());
		phone.item(R.id.ListView, 0);
		// After a row is chosen, the app loads shotnget_setdata with that entry's XML, which holds
		// bob and pw1.
		String xml = setdata(web);
		assertTrue(xml, xml.contains(">bob<") && xml.contains(">pw1<"));
		phone.answer(DialogInterface.BUTTON_NEGATIVE); // first free use
		assertEquals(1, Var.settings.getCPlugin());
	}

	@Test
	public void cardOnAPageWithoutHttpsGetsTheWarningInstead() {
		phone.install("secret12");
		Fiche card = entry("CREDITCARD", "NAME", "visa", "CCNUMBER", "4970100000000000", "CCEXPIRY", "12/30", "CCCVV", "123");
		// The card is tied to an http site, so the page it is used on lacks https.
		FilesManager2.addUrlParam(phone.app, card, "http://shop.example/"); // the site, as an entry made from its form keeps it
		WebView web = open();
		go("http://shop.example/pay");
		phone.menu(phone.app.getString(R.string.fill));
		page(web, CARD);
		phone.item(R.id.ListView, 0);
		// The warning shows instead of a fill: the last URL is still the getFormToFill one, and
		// the use counter stays 0.
		assertTrue(phone.screen(), phone.screen().contains(phone.app.getString(R.string.msg_credicard)));
		assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("shotnget_getFormToFill();"));
		assertEquals(0, Var.settings.getCPlugin());
	}

	@Test
	public void fillAfterUnlocking() {
		phone.install("secret12");
		WebView web = open();
		Var.TPS_HOME = 1; // left long ago: the timeout locks the vault
		PasswordChecker.updateMasterKey(phone.front(), false);
		phone.menu(phone.app.getString(R.string.fill));
		phone.front(PasswordActivity.class);
		// After unlocking, the fill that the user asked for goes on without being asked for again.
		phone.type(R.id.ETMdp, "secret12").click(R.id.BDeverouiller).run(1000);
		phone.front(NavigationActivity.class);
		assertEquals("javascript:" + script + "shotnget_getFormToFill();", shadowOf(web).getLastLoadedUrl());
	}

	@Test
	public void storedAccountLoadsItsPageThenFillsIt() {
		phone.install("secret12");
		entry("WEBACCOUNT", "NAME", "site", "WAURL", "https://site.example/login", "IDUID", "bob", "PWD", "pw1");
		WebView web = open();
		phone.menu(phone.app.getString(R.string.favorites)).item(R.id.ListView, 0);
		assertEquals("https://site.example/login", ((TextView) phone.front().findViewById(R.id.urlTextView)).getText().toString());
		String xml = setdata(web);
		assertTrue(xml, xml.contains(">bob<") && xml.contains(">pw1<"));
		// the entry put into the page is not written to the log
		String data = shadowOf(web).getLastLoadedUrl().replaceAll("(?s).*shotnget_setdata\\(\"|\"\\);$", "");
		assertTrue(ShadowLog.getLogs().stream().noneMatch(l -> l.msg.contains(data)));
		phone.answer(DialogInterface.BUTTON_NEGATIVE);
		assertEquals(1, Var.settings.getCPlugin());
	}

	@Test
	public void scriptUpdateKeepsTheCurrentScriptAndSavesOnlyASignedNewOne() throws Exception {
		phone.install("secret12");
		server.setScript(script); // same hash: SUCCESS
		assertEquals(script, scriptUsed());
		assertFalse(saved().exists());
		assertTrue(server.log().contains("POST /sec/javascript.php"));

		// v2 differs only in its version string, "1.0" becoming "2.0".
		String v2 = script.replace("\"1.0\"", "\"2.0\"");
		server.setScript(v2);
		server.signScript(false);
		// back closes the browser, so scriptUsed opens a new one that asks the server again.
		phone.back();
		assertEquals(script, scriptUsed());
		assertFalse(saved().exists());

		// Once signed, the new script is both used and saved to files/navigation.js.
		server.signScript(true);
		phone.back();
		assertEquals(v2, scriptUsed());
		assertEquals(v2, new String(Files.readAllBytes(saved().toPath()), StandardCharsets.UTF_8));
	}

	private File saved() {
		return new File(phone.app.getFilesDir(), "navigation.js");
	}

	/** Opens the browser and returns the script its fill action puts before its call. */
	private String scriptUsed() {
		WebView web = open();
		phone.menu(phone.app.getString(R.string.fill));
		String url = shadowOf(web).getLastLoadedUrl();
		// The script is what lies between the "javascript:" prefix and the trailing call.
		return url.substring("javascript:".length(), url.length() - "shotnget_getFormToFill();".length());
	}

	private WebView open() {
		phone.menu(3);
		// the page script is there once the update task has had the server's answer
		assertTrue(phone.until(() -> org.robolectric.util.ReflectionHelpers.getField(phone.front(), "js") != null));
		return (WebView) phone.front(NavigationActivity.class).findViewById(R.id.navigationWebView);
	}

	private void go(String address) {
		phone.click(R.id.urlTextView).type(R.id.urlEditText, address).click(R.id.urlButton);
	}

	/** The page script's navigation to shotnget://localhost/?file=<Base64 of its form's CPDATA>. */
	private boolean page(WebView web, String cpdata) {
		String url = "shotnget://localhost/?file=" + Base64.getEncoder().encodeToString(cpdata.getBytes(StandardCharsets.UTF_8));
		// The client's handler is called directly, standing for the page script's navigation;
		// run() lets any screen it starts come up.
		boolean kept = shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
		phone.run();
		return kept;
	}

	/** The entry XML of the shotnget_setdata call, after the page script, last loaded into the page. */
	private String setdata(WebView web) {
		String url = shadowOf(web).getLastLoadedUrl(), head = "javascript:" + script + "shotnget_setdata(\"";
		assertTrue(url, url.startsWith(head) && url.endsWith("\");"));
		// The last 3 characters dropped are the closing "\");".
		return new String(Base64.getDecoder().decode(url.substring(head.length(), url.length() - 3)), StandardCharsets.UTF_8);
	}

	/** A new entry of that type with those (type, value) params, saved as the entry screen saves it. */
	private Fiche entry(String type, String... values) {
		// The entry starts from the model of that type, with its params and their defaults.
		Fiche f = DataManager.getFileFromModel(phone.app, type);
		for (int i = 0; i < f.getParams().size(); i++) // param ids as the app gives them (D1_P1...)
			f.getParams().get(i).setId(f.getId() + "_P" + (i + 1));
		// values come in (type, value) pairs; an unpaired last value throws
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < values.length; i += 2)
			f.getParam(values[i]).setValue(values[i + 1]);
		assertTrue(FilesManager.SauvegarderFiche(false, f, phone.app, null, true, false));
		if (Var.ListeFiches == null) // as the entries screen starts it
			Var.ListeFiches = new ArrayList<>();
		// Added to the in-memory list so the browser sees the entry without a reload.
		Var.ListeFiches.add(f);
		return f;
	}
}
