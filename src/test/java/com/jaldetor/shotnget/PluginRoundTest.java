/*
 * Drives a simulated phone through rounds signed as server type "P", which open with a PLUGIN
 * command carrying the site's public key. pairingRound walks a first contact through the add-PC
 * screen, the pairing question and the first-use notice, then lets the round reply. Tests check
 * the PCs that PcsManager stores and the number of requests the site got for the session. A READ
 * of a web account is checked twice: refused when sent alone, and answered from a stored entry
 * once it follows PLUGIN.
 */
package com.jaldetor.shotnget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;

import com.jaldetor.shotnget.activity.AddPcActivity;
import com.jaldetor.shotnget.activity.FileDetailActivity;
import com.jaldetor.shotnget.activity.FileSelectionActivity;
import com.jaldetor.shotnget.activity.ShotActivity;
import com.jaldetor.shotnget.activity.ValidationActivity;
import com.jaldetor.shotnget.util.Var;
import com.jaldetor.shotngetcore.data.PC;
import com.jaldetor.shotngetcore.manager.PcsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/** PLUGIN rounds (a site signed as server type "P"): the PC paired once; a READ of a web account only after PLUGIN. */
@RunWith(RobolectricTestRunner.class)
public class PluginRoundTest extends SiteCmdTest {

	/**
	 * Asks for a web account's IDUID and PWD; the test sends it once alone and once after PLUGIN.
	 */
	static final String READ = "<CMD VALUE=\"READ\"><LABEL>Votre compte</LABEL><CPDATA TYPE=\"WEBACCOUNT\"><PARAMS>"
			+ "<PARAM TYPE=\"IDUID\" SEC=\"C\" OPT=\"UW\"></PARAM><PARAM TYPE=\"PWD\" SEC=\"M\" OPT=\"UW\"></PARAM></PARAMS></CPDATA></CMD>";

	String plugin() {
		// Built on each call because it embeds the current site's key, so the PC is paired with
		// this site.
		return "<CMD VALUE=\"PLUGIN\"><NAME>Bureau</NAME><KPUB>" + site.siteKpub() + "</KPUB><URL>https://shop.example/login</URL></CMD>";
	}

	/** A first PLUGIN round from an unknown PC: pairing accepted, the first-use notice passed. */
	void pairingRound(String cmds) throws Exception {
		// Any extra commands follow PLUGIN in the same session, so they run only after the
		// pairing.
		scan(plugin() + cmds, null, "P").front(AddPcActivity.class);
		phone.click(R.id.BSuivant);
		assertTrue(phone.screen(), phone.screen().contains("Associer l'ordinateur « Bureau » à votre coffre ?"));
		// The positive answer accepts the pairing; the negative one dismisses the first-use notice
		// that comes next.
		phone.answer(DialogInterface.BUTTON_POSITIVE).answer(DialogInterface.BUTTON_NEGATIVE);
		reply();
	}

	@Test
	public void anUnknownPcIsPairedAndStoredAKnownOneIsNotAskedAgain() throws Exception {
		pairingRound("");
		phone.front(ShotActivity.class);
		// Two requests mean the round went past its first request, so pairing did not stop it.
		assertEquals(2, site.requests(rand).size());
		List<PC> pcs = PcsManager.loadPcs(phone.app);
		assertEquals(1, pcs.size());
		assertEquals("Bureau", pcs.get(0).getDisplayname());

		// The same PC scanned again goes straight to the shot screen with no add-PC step, and the
		// list still holds one PC, so no duplicate is stored.
		scan(plugin(), null, "P").front(ShotActivity.class);
		assertEquals(2, site.requests(rand).size());
		assertEquals(1, PcsManager.loadPcs(phone.app).size());
	}

	/** A PC list left empty (its first write cut short) reads as none: the PC is paired and the list written anew. */
	@Test
	public void anUnreadablePcListIsWrittenAnewOnPairing() throws Exception {
		// Writes an empty pcs.xml, as a write cut short would leave it.
		new FileOutputStream(new File(phone.app.getFilesDir(), "pcs.xml")).close();
		pairingRound("");
		phone.front(ShotActivity.class);
		assertEquals("Bureau", PcsManager.loadPcs(phone.app).get(0).getDisplayname());
	}

	@Test
	public void aReadOfAWebAccountIsAllowedOnlyAfterPlugin() throws Exception {
		// Creates and saves an entry first, so the later READ has something to select; its
		// generated PWD is kept for comparison.
		scan(AuthRoundTest.auth("NEW", "alice")).front(FileDetailActivity.class);
		phone.click(R.id.BEnregistrer).run(500).front(ValidationActivity.class);
		send(R.id.BValider).front(ShotActivity.class);
		String pwd = Var.ListeFiches.get(0).GetParamValue("PWD");

		// Without PLUGIN the READ is refused with a toast, and the session stops at its first
		// request.
		scan(READ).front(ShotActivity.class);
		assertEquals("Ce site ne peut pas lire vos cartes bancaires ni vos comptes web.", ShadowToast.getTextOfLatestToast());
		assertEquals(1, site.requests(rand).size());

		pairingRound(READ);
		phone.front(FileSelectionActivity.class);
		phone.item(R.id.ListView, 0).front(ValidationActivity.class);
		send(R.id.BValider).front(ShotActivity.class);
		assertEquals("alice", sent("IDUID"));
		assertEquals(pwd, sent("PWD"));
		// The newest trace records the PC's name and the session's rand.
		assertEquals("8", Var.traces.get(0).getEvent());
		assertTrue(Var.traces.get(0).getValue().contains(";Bureau;" + rand));
	}
}
