/*
 * Tests the round's remaining commands (READ, CGV, URL, RESP), the summary screen, and a round
 * started from a link instead of a QR code. Each test builds a session on the shared test site,
 * drives the phone through the screen the command opens, and checks what the site received. The
 * site's request count for the session tells whether the round went on: two requests means it went
 * past its first one, and one means it stopped.
 */
package com.jaldetor.shotnget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.net.Uri;

import com.jaldetor.shotnget.activity.CGUActivity;
import com.jaldetor.shotnget.activity.FileDetailActivity;
import com.jaldetor.shotnget.activity.FileSelectionActivity;
import com.jaldetor.shotnget.activity.ShotActivity;
import com.jaldetor.shotnget.activity.UrlActivity;
import com.jaldetor.shotnget.activity.ValidationActivity;
import com.jaldetor.shotnget.util.Var;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The round's other commands: READ, CGV, URL, RESP; the summary screen; a round from a link. */
@RunWith(RobolectricTestRunner.class)
public class RoundCommandsTest extends RoundTest {

	String page(String name) {
		// Pages sit under the site's base, so tests can look for the exact URL on screen.
		return site.base() + "/" + name;
	}

	/** A CGV or URL command naming a page of the site. */
	String url(String value, String name) {
		return "<CMD VALUE=\"" + value + "\"><URL>" + page(name) + "</URL></CMD>";
	}

	@Test
	public void readOfAnEntryType() throws Exception {
		// The label uses an XML character reference, and the check on what the site received
		// expects it decoded to é.
		scan("<CMD VALUE=\"READ\"><LABEL>Votre identit&#233;</LABEL><CPDATA TYPE=\"IDENTITY\"><PARAMS>"
				+ "<PARAM TYPE=\"TEXT\" SEC=\"C\" OPT=\"NW\"></PARAM></PARAMS></CPDATA></CMD>").front(FileSelectionActivity.class);
		// Menu item 4 opens the form for a new entry of the requested type.
		phone.menuItem(4).front(FileDetailActivity.class);
		param("Nom", "Moi");
		// The ampersand in this value is checked to reach the site intact.
		param("Texte", "Dupont & fils").click(R.id.BEnregistrer).run(1000).front(FileSelectionActivity.class);
		phone.item(R.id.ListView, 0).front(ValidationActivity.class);
		send(R.id.BValider).front(ShotActivity.class);
		assertTrue(site.received(rand).contains("<LABEL>Votre identité</LABEL>"));
		assertEquals("Moi", sent("NAME"));
		assertEquals("Dupont & fils", sent("TEXT"));
	}

	@Test
	public void cgvAcceptedGoesOnRefusedStops() throws Exception {
		scan(url("CGV", "cgv.html")).front(CGUActivity.class);
		assertTrue(phone.screen().contains(page("cgv.html")));
		send(R.id.BAccepter).front(ShotActivity.class);
		// Accepting lets the round reach its second request; refusing leaves the session at one.
		assertEquals(2, site.requests(rand).size());
		scan(url("CGV", "cgv.html")).front(CGUActivity.class);
		send(R.id.BRefuser).front(ShotActivity.class);
		assertEquals(1, site.requests(rand).size());
	}

	@Test
	public void urlPageThenNext() throws Exception {
		scan(url("URL", "etape.html")).front(UrlActivity.class);
		assertTrue(phone.screen().contains(page("etape.html")));
		send(R.id.BSuivant).front(ShotActivity.class);
		assertEquals(2, site.requests(rand).size());
	}

	@Test
	public void respShowsItsMessageThenItsUrl() throws Exception {
		// The reply carries code "0", a message and a URL: the message shows as a dialog first,
		// then the URL page opens.
		site.setResp(session(""), "0", "Bienvenue & merci", page("fin.html"));
		send(R.id.BShot);
		assertTrue(phone.screen().contains("Bienvenue & merci"));
		phone.answer(DialogInterface.BUTTON_POSITIVE).front(UrlActivity.class);
		assertTrue(phone.screen().contains(page("fin.html")));
		phone.click(R.id.BSuivant).front(ShotActivity.class);
		// With an empty message, no dialog comes first: the phone goes straight to the URL page.
		site.setResp(session(""), "0", "", page("fin2.html"));
		send(R.id.BShot).front(UrlActivity.class);
		assertTrue(phone.screen().contains(page("fin2.html")));
		phone.click(R.id.BSuivant).front(ShotActivity.class);
	}

	@Test
	public void summaryAsksForMandatoryValuesThenSendsTheEdit() throws Exception {
		scan(AuthRoundTest.auth("NEW", "bob")).front(FileDetailActivity.class);
		phone.click(R.id.BEnregistrer).run(1000).front(ValidationActivity.class);
		// An empty mandatory name keeps the summary screen open and shows a toast.
		param("Nom", "").click(R.id.BValider).front(ValidationActivity.class);
		assertEquals(phone.app.getString(R.string.dichedetails_toast_champs_obligatoires), ShadowToast.getTextOfLatestToast());
		param("Nom", "Ma banque").click(R.id.BValider);
		assertTrue(phone.screen().contains(phone.app.getString(R.string.validation_sauvegarder)));
		// Confirming the save updates the stored entry as well, which is checked against the local
		// list at the end.
		phone.answer(DialogInterface.BUTTON_POSITIVE);
		reply().front(ShotActivity.class);
		assertEquals("Ma banque", sent("NAME"));
		assertEquals("Ma banque", Var.ListeFiches.get(0).getName());
	}

	@Test
	public void roundFromALinkClosesAtTheEnd() throws Exception {
		session(url("URL", "etape.html"));
		phone.launch(Uri.parse(site.shotngetLink(rand)));
		reply().front(UrlActivity.class);
		// The shot screen sits just under the URL page on the stack; the test checks that it is
		// finishing once the last step is sent.
		ShotActivity linked = (ShotActivity) phone.stack.get(phone.stack.size() - 2).get();
		send(R.id.BSuivant);
		assertEquals(2, site.requests(rand).size());
		assertTrue(linked.isFinishing());
	}
}
