package com.jaldetor.shotnget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;

import com.jaldetor.shotnget.activity.NavigationActivity;
import com.jaldetor.shotnget.activity.ShotActivity;
import com.jaldetor.shotnget.activity.UrlActivity;
import com.jaldetor.shotnget.data.Trace;
import com.jaldetor.shotnget.util.Var;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stub.StandInServer;

/** The round's error paths: QR codes that are no round, an unreachable site, replies refused. */
@RunWith(RobolectricTestRunner.class)
public class RoundErrorsTest extends RoundTest {

	/**
	 * Resolves the string through the installed app, so the check compares against the exact text
	 * the app puts on screen.
	 */
	String text(int id) {
		return phone.app.getString(id);
	}

	/** Event and value of the trace recorded n before the latest. */
	String trace(int n) {
		Trace t = Var.traces.get(n);
		// Joined with ';' so callers can split it; the value may hold ';' too, so index 2 of the
		// split is the value's second field, not the event.
		return t.getEvent() + ";" + t.getValue();
	}

	@Test
	public void qrCodesThatAreNoRound() throws Exception {
		// "bonjour" starts no round, so scanning it only brings up the QR code error dialog.
		System.setProperty("shotnget.scan", site.qrPngOf("bonjour").toString());
		phone.click(R.id.BShot).run(500);
		assertTrue(phone.screen().contains(text(R.string.error_qrcode)));
		phone.answer(DialogInterface.BUTTON_POSITIVE);
		// a page of the site without ?shotnget=: traced, then opened in the app's browser
		String page = site.base() + StandInServer.SITE_PATH;
		// A plain site page, without the round's parameter, is treated as a link: it is traced and
		// opened in the app's browser.
		System.setProperty("shotnget.scan", site.qrPngOf(page).toString());
		phone.click(R.id.BShot).run(500).front(NavigationActivity.class);
		assertTrue(phone.screen().contains(page));
		// trace(0) is the newest trace and holds the scanned page as its value; trace(1) is the
		// one recorded just before it.
		assertEquals("10;" + page, trace(0));
		assertEquals("4", trace(1).split(";")[2]);
	}

	@Test
	public void unreachableSiteYesResends() throws Exception {
		// The site drops the first request, so the app reports the socket error and appends the
		// retry question to it.
		site.drop(1);
		scan("<CMD VALUE=\"URL\"><URL>" + site.base() + "/etape.html</URL></CMD>");
		assertTrue(phone.screen().contains(text(R.string.erreur_socket_non_connecte) + "\n\n" + text(R.string.msgbox_retry)));
		// Yes resends, and the session shows one request, so the dropped attempt was never
		// counted.
		phone.answer(DialogInterface.BUTTON_POSITIVE);
		reply().front(UrlActivity.class);
		assertEquals(1, site.requests(rand).size());
	}

	@Test
	public void badSignatureAndTwoAuthAreRefused() throws Exception {
		// The session has no commands after INIT and a spoiled URL signature, so the app refuses
		// the INIT reply and goes back to the main screen.
		site.spoilUrlsign(session(""));
		send(R.id.BShot).front(ShotActivity.class);
		assertEquals(text(R.string.error_urlsign), ShadowToast.getTextOfLatestToast());
		assertEquals("14", trace(0).split(";")[2]);
		assertEquals(1, site.requests(rand).size());
		String auth = AuthRoundTest.auth("NONE", "");
		// Two AUTH commands in one session are refused as a batch; the count of 1 shows nothing
		// went to the site after INIT.
		scan(auth + auth).front(ShotActivity.class);
		assertEquals(text(R.string.error_cmds), ShadowToast.getTextOfLatestToast());
		assertEquals("7", trace(0).split(";")[2]);
		assertEquals(1, site.requests(rand).size());
	}
}
