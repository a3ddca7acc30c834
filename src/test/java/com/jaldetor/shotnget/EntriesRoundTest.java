/*
 * Runs a site's command rounds (AUTH, READ, PLUGIN, payment) against entries already in the vault
 * and checks what the site is sent and what gets saved. Each test first seeds entries with
 * EntriesTest.entry and restarts the app, so the entries are read back from their files and the
 * vault is locked. It then scans a command, unlocks the vault if asked, and drives the picker
 * screens. The site's received values are read with sent(...). Some tests restart once more and
 * open the files list so that FilesManager.GetFiche returns the saved state instead of the
 * in-memory one.
 */
package com.jaldetor.shotnget;

import static com.jaldetor.shotnget.EntriesTest.entry;
import static com.jaldetor.shotnget.EntriesTest.files;
import static com.jaldetor.shotnget.EntriesTest.restart;
import static com.jaldetor.shotnget.EntriesTest.rows;
import static com.jaldetor.shotnget.EntriesTest.sorted;
import static com.jaldetor.shotnget.EntriesTest.unlock;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.TextView;

import com.jaldetor.shotnget.activity.AddPcActivity;
import com.jaldetor.shotnget.activity.FileDetailActivity;
import com.jaldetor.shotnget.activity.FileSelectionActivity;
import com.jaldetor.shotnget.activity.FilesActivity;
import com.jaldetor.shotnget.activity.PaymentActivity;
import com.jaldetor.shotnget.activity.ShotActivity;
import com.jaldetor.shotnget.activity.ValidationActivity;
import com.jaldetor.shotnget.data.Fiche;
import com.jaldetor.shotnget.data.FilesManager;
import com.jaldetor.shotnget.data.Param;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;
import java.util.List;

/** Job 4: entries picked (or made) for a site's commands. */
@RunWith(RobolectricTestRunner.class)
public class EntriesRoundTest extends SiteCmdTest {

	/** The vault, locked after a restart, is opened when the round asks; the round goes on. */
	private Phone unlocked(Phone phone) {
		// The vault must be open before reply moves the round on, because a restart leaves it
		// locked.
		unlock(phone);
		return reply();
	}

	@Test
	public void siteAccountPickedOrAnotherGetsTheSiteUrl() throws Exception {
		// Only this account's address is on the site's host; the second points elsewhere and the
		// card is of another type.
		entry(phone, "WEBACCOUNT", new Date(), "NAME", "Boutique", "WAURL", site.base() + "/site/login");
		entry(phone, "WEBACCOUNT", new Date(), "NAME", "Autre", "WAURL", "https://other.example");
		entry(phone, "CREDITCARD", new Date(), "NAME", "Visa");
		// The restart makes the round see the entries as reloaded from disk, with the vault
		// locked.
		restart(phone);
		unlocked(scan(AuthRoundTest.auth("OLD", "")));
		// the site's AUTH offers the web accounts of its host
		assertEquals(List.of("Boutique"), rows(phone.front(FileSelectionActivity.class)));
		// The menu's third item widens the list to every web account, but still leaves out the
		// card.
		phone.menuItem(2);
		// The widened list's order is not under test, so it is compared sorted.
		assertEquals(List.of("Autre", "Boutique"), sorted(rows(phone.front(FileSelectionActivity.class))));
		phone.item("Autre");
		reply().front(ShotActivity.class);
		assertEquals("Autre", sent("NAME"));
		// the account picked gets the site's address as a new parameter
		files(restart(phone));
		// D2 is the id the second seeded entry got, the one picked here.
		Fiche f = FilesManager.GetFiche("D2");
		// The entry had NAME as _P1 and WAURL as _P2, so the appended address is the third param
		// (index 2, id D2_P3).
		Param url = f.getParams().get(2);
		assertEquals("D2_P3", url.getId());
		// The stored value is the site's base address, not the login path and not the entry's own
		// unrelated URL, read with the entry's key.
		assertEquals(site.base(), url.getStringValue(f.getuKey()));
		// Three params exist, so the next free param number is 4.
		assertEquals(4, FilesManager.getNewParamId(f));
	}

	@Test
	public void pickerCreatesAnIdentityWithItsKey() throws Exception {
		entry(phone, "IDENTITY", new Date(), "NAME", "Pro");
		entry(phone, "WEBACCOUNT", new Date(), "NAME", "Forum");
		restart(phone);
		// The READ asks for an identity carrying a 16-byte key param, a type the seeded identity
		// does not hold.
		unlocked(scan("<CMD VALUE=\"READ\"><CPDATA TYPE=\"IDENTITY\"><PARAMS>"
				+ "<PARAM TYPE=\"KEY16\" OPT=\"H\" SEC=\"C\"></PARAM></PARAMS></CPDATA></CMD>"));
		// the site reads an identity: the identities are offered
		assertEquals(List.of("Pro"), rows(phone.front(FileSelectionActivity.class)));
		// Creates a new entry from the picker, names it, validates the field and saves; run(500)
		// lets the save finish before the list is read.
		phone.menuItem(4).item("Nom").type(R.id.ETValue, "Perso").click(R.id.BValider).click(R.id.BEnregistrer).run(500);
		assertEquals(List.of("Perso", "Pro"), sorted(rows(phone.front(FileSelectionActivity.class))));
		phone.item("Perso").front(ValidationActivity.class);
		// the new entry got 16 random key bytes (KB 31)
		files(restart(phone));
		// D3 follows the two seeded entries.
		Fiche f = FilesManager.GetFiche("D3");
		assertEquals("Perso", f.getName());
		// The key was filled in on creation with 16 bytes.
		assertEquals(16, f.getParam("KEY16").getValue(f.getuKey()).length);
	}

	@Test
	public void paramAskedWithoutOptIsSent() throws Exception {
		entry(phone, "IDENTITY", new Date(), "NAME", "Pro", "TEXT", "Dupont");
		restart(phone);
		// The TEXT param is requested with no OPT attribute at all.
		unlocked(scan("<CMD VALUE=\"READ\"><CPDATA TYPE=\"IDENTITY\"><PARAMS>"
				+ "<PARAM TYPE=\"TEXT\" SEC=\"C\"></PARAM></PARAMS></CPDATA></CMD>"));
		phone.item("Pro").front(ValidationActivity.class);
		send(R.id.BValider).front(ShotActivity.class);
		// The stored value reaches the site even without OPT.
		assertEquals("Dupont", sent("TEXT"));
	}

	@Test
	public void privateParamOfThePickedEntryIsNotShown() throws Exception {
		Fiche f = entry(phone, "IDENTITY", new Date(), "NAME", "Pro", "TEXT", "perso");
		// Marking the param S changes it only in memory, so the entry is saved again before the
		// restart reads it back.
		f.getParam("TEXT").setSec("S");
		assertTrue(FilesManager.SauvegarderFiche(false, f, phone.app, null, true, false));
		restart(phone);
		unlocked(scan("<CMD VALUE=\"READ\"><CPDATA TYPE=\"IDENTITY\"><PARAMS>"
				+ "<PARAM TYPE=\"TEXT\" SEC=\"C\" OPT=\"W\"></PARAM></PARAMS></CPDATA></CMD>"));
		phone.item("Pro").front(ValidationActivity.class);
		String shown = phone.screen();
		// The entry's name is shown but its private value is not; the screen text is the failure
		// message.
		assertTrue(shown, shown.contains("Pro") && !shown.contains("perso"));
		send(R.id.BValider).front(ShotActivity.class);
	}

	@Test
	public void changeParameterTypeInAPluginRound() throws Exception {
		// The PLUGIN command carries the site's public key and address and is followed in the same
		// scan by an AUTH that proposes a login.
		String plugin = "<CMD VALUE=\"PLUGIN\"><NAME>Bureau</NAME><KPUB>" + site.siteKpub() + "</KPUB><URL>https://shop.example/login</URL></CMD>";
		scan(plugin + AuthRoundTest.auth("NEW", "alice"), null, "P").front(AddPcActivity.class);
		// Moves past the add screen, then answers the two dialogs that follow with yes, then no.
		phone.click(R.id.BSuivant).answer(DialogInterface.BUTTON_POSITIVE).answer(DialogInterface.BUTTON_NEGATIVE);
		reply().front(FileDetailActivity.class);
		// Opens the login param and switches its type to e-mail address from the type list.
		phone.item("Identifiant").click(R.id.BChangeType).item("Adresse e-mail");
		assertEquals("Type : Adresse e-mail", ((TextView) phone.front().findViewById(R.id.TVType)).getText().toString());
		phone.type(R.id.ETValue, "alice@mail.test").click(R.id.BValider).click(R.id.BEnregistrer).run(500);
		send(R.id.BValider).front(ShotActivity.class);
		assertEquals("alice@mail.test", sent("IDMAIL"));
		// The type change replaced the login rather than adding beside it, so no IDUID value is
		// sent.
		assertNull(sent("IDUID"));
	}

	@Test
	public void cardPickedForAPayment() throws Exception {
		entry(phone, "CREDITCARD", new Date(), "NAME", "Visa", "CCNUMBER", "4970101122334455", "CCEXPIRY", "09/29");
		entry(phone, "CREDITCARD", new Date(), "NAME", "Master", "CCNUMBER", "5100101122334455");
		entry(phone, "WEBACCOUNT", new Date(), "NAME", "Boutique");
		restart(phone);
		// The payment command is scanned for a shop address; the round stops on the payment
		// screen.
		unlocked(scan(PayRoundTest.PAY, "https://shop.example", "S")).front(PaymentActivity.class);
		phone.click(R.id.BSelectCarte);
		// the picker offers the cards only, by name
		assertEquals(List.of("Master", "Visa"), rows(phone.front(FilesActivity.class)));
		phone.item("Visa");
		assertTrue(phone.screen().contains("Carte choisie : Visa"));
		// run(500) lets the choice settle before the validation screen is expected.
		phone.click(R.id.BSuivant).run(500).front(ValidationActivity.class);
		phone.click(R.id.BValider).answer(DialogInterface.BUTTON_POSITIVE);
		reply().front(ShotActivity.class);
		// The number of the card picked, not the other one, is what the site receives.
		assertEquals("4970101122334455", sent("CCNUMBER"));
	}
}
