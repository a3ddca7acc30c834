/*
 * Drives the vault's entry screens (create, list, search, view, edit, delete, select) and provides
 * static helpers that the round tests reuse. install sets the app up with PWD. entry writes
 * entries straight through FilesManager. restart tears down the activity stack and relaunches, so
 * everything is read back from the entry files; unlock and files then reopen the list. A typical
 * test seeds, restarts, edits on screen, saves with run(500), restarts again, and reads what
 * persisted through value or GetFiche. Entry ids D1, D2… follow creation order and name each
 * entry's XML file.
 */
package com.jaldetor.shotnget;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.actionbarsherlock.widget.SearchView;
import com.jaldetor.shotnget.activity.FileDetailActivity;
import com.jaldetor.shotnget.activity.FilesActivity;
import com.jaldetor.shotnget.activity.FilesSelectActivity;
import com.jaldetor.shotnget.activity.ParamEditionActivity;
import com.jaldetor.shotnget.activity.ParamsListActivity;
import com.jaldetor.shotnget.activity.PasswordActivity;
import com.jaldetor.shotnget.activity.ShotActivity;
import com.jaldetor.shotnget.data.DataManager;
import com.jaldetor.shotnget.data.Fiche;
import com.jaldetor.shotnget.data.FilesManager;
import com.jaldetor.shotnget.data.Param;
import com.jaldetor.shotnget.data.ParamEditionInit;
import com.jaldetor.shotnget.util.Var;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/** Job 4: the vault's entries from the main screen's menu "files". */
@RunWith(RobolectricTestRunner.class)
public class EntriesTest {

	/**
	 * The password install sets up and the only one unlock types, so both must agree.
	 */
	private static final String PWD = "secret12";
	/** A self-signed certificate issued to "Alice Martin" (DER, base64). */
	private static final String CERT = "MIIBgzCCASigAwIBAgITXyweHT3FXqbvI2aADVI4a8UBkDAKBggqhkjOPQQDAjAXMRUwEwYDVQQDDAxBbGljZSBNYXJ0aW4wHhcNMjYxMjE3MTcwNTEzWhcNMzYxMjE0MTcwNTEzWjAXMRUwEwYDVQQDDAxBbGljZSBNYXJ0aW4wWTATBgcqhkjOPQIBBggqhkjOPQMBBwNCAAQNlqhZQRWmfK7brLPGzmVk//6NHjAOCiyU5iPCnkyqAPNjDS0Ht5TZATexbk0bura4cVNziCj21CDHh5CAHxyqo1MwUTAdBgNVHQ4EFgQURBWe5VN6qDj9jjpZpuqleGrKpvwwHwYDVR0jBBgwFoAURBWe5VN6qDj9jjpZpuqleGrKpvwwDwYDVR0TAQH/BAUwAwEB/zAKBggqhkjOPQQDAgNJADBGAiEAwQfJUqyPsHotTrSfKFFHVoKrXuEvyoTprYZzyYoRDxgCIQD/9tK9Uhgkoa/WoPVQLAN1QExDAaNifAeHyJX+5X54Ag==";

	static Phone install() {
		return new Phone().install(PWD);
	}

	/** The app closes and is launched again: entries are read back from their files. */
	static Phone restart(Phone phone) {
		phone.run();
		// Walks the stack from the top; only the front activity is paused and stopped before
		// destroy, since the ones beneath are already in the background.
		for (int i = phone.stack.size() - 1; i >= 0; i--) {
			if (i == phone.stack.size() - 1)
				phone.stack.get(i).pause().stop();
			phone.stack.get(i).destroy();
		}
		// A null intent makes the relaunch a plain start of the app.
		return phone.restart().launch(null);
	}

	/** The password, when the vault asks for it. */
	static Phone unlock(Phone phone) {
		// Does nothing unless the password screen is in front, so callers can use it whether the
		// vault is locked or not; run(1500) gives the unlock time to finish.
		if (phone.front() instanceof PasswordActivity)
			phone.type(R.id.ETMdp, PWD).click(R.id.BDeverouiller).run(1500);
		return phone;
	}

	/** Main screen's menu "files". */
	static Phone files(Phone phone) {
		// The main screen's third menu item opens the files list; the vault is unlocked on the way
		// if a restart locked it.
		unlock(phone.menu(2)).front(FilesActivity.class);
		return phone;
	}

	static List<String> sorted(List<String> rows) {
		// Sorts a copy, used where the screen's order is not what is checked.
		List<String> s = new ArrayList<>(rows);
		java.util.Collections.sort(s);
		return s;
	}

	/** An entry as the vault holds it (values of params taken from the templates), saved by the app. */
	static Fiche entry(Phone phone, String type, Date date, Object... typeValues) {
		// In a fresh install the first id is D1, as the tests that look for D1.xml rely on.
		String id = FilesManager.getNewId(phone.app);
		Fiche f = new Fiche(id, type, date, date, date);
		// typeValues alternates type and value, e.g. ("NAME","Zoo","WAURL",url) gives D1_P1
		// NAME=Zoo and D1_P2 WAURL=url; an odd count throws ArrayIndexOutOfBoundsException on the
		// missing value.
		for (int i = 0; i < typeValues.length; i += 2) {
			// Each param starts as a copy of its template, so it carries the template's settings
			// such as SEC; the value may be a String or a byte array.
			Param p = DataManager.GetTmplParam((String) typeValues[i]);
			p.setId(id + "_P" + (i / 2 + 1));
			p.setValue(typeValues[i + 1]);
			f.AjouterParam(p);
		}
		// Asserting the save makes a failed write stop the test at once, instead of failing later
		// on a missing entry.
		assertTrue(FilesManager.SauvegarderFiche(false, f, phone.app, null, true, false));
		return f;
	}

	private static Date daysAgo(int days) {
		// Counts back whole days from now, so 0 is today and 366 is more than a year ago.
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_YEAR, -days);
		return c.getTime();
	}

	/** The first text of each row (or section header) of the screen's list, in order. */
	static List<String> rows(Activity a) {
		ListView list = (ListView) a.findViewById(R.id.ListView);
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			rows.add(Phone.first(list.getAdapter().getView(i, null, list), TextView.class).getText().toString());
		return rows;
	}

	/** The value of the entry's first param of that type. */
	static String value(String id, String type) {
		// Reads from the entries FilesManager has loaded, so it reflects the file only after a
		// restart and files.
		return FilesManager.GetFiche(id).GetParamValue(type);
	}

	private static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void createFromTemplate() throws Exception {
		Phone phone = install();
		// The first menu item starts a new entry; the web account template is chosen and the
		// dialog confirmed.
		files(phone).menuItem(1).item("Compte web").answer(DialogInterface.BUTTON_POSITIVE);
		FileDetailActivity detail = phone.front(FileDetailActivity.class);
		// A leading "* " marks a mandatory field.
		assertTrue(phone.screen().contains("* Nom"));
		phone.click(R.id.BEnregistrer);
		assertEquals("Veuillez remplir les champs obligatoires.", toast());
		assertEquals(detail, phone.front());
		// The refused save must leave no entry file behind.
		assertFalse(new File(phone.app.getFilesDir(), "D1.xml").exists());
		phone.item("Nom").type(R.id.ETValue, "Mon site").click(R.id.BValider);
		phone.item("Adresse du site").type(R.id.ETValue, "https://shop.example.com/login").click(R.id.BValider);
		// run(500) lets the save finish before the list is expected in front.
		phone.click(R.id.BEnregistrer).run(500);
		FilesActivity list = phone.front(FilesActivity.class);
		assertEquals(List.of("Mon site"), rows(list));
		ListView lv = (ListView) list.findViewById(R.id.ListView);
		ImageView icon = (ImageView) lv.getAdapter().getView(0, null, lv).findViewById(R.id.IVType);
		// The row's icon is the web account drawable.
		assertEquals(R.drawable.webaccount, shadowOf(icon.getDrawable()).getCreatedFromResId());
		// the template's password (KB 30) came generated, 8 letters and digits
		String pwd = value("D1", "PWD");
		assertTrue(pwd, pwd.matches("[a-zA-Z0-9]{8}"));
		byte[] file = Files.readAllBytes(new File(phone.app.getFilesDir(), "D1.xml").toPath());
		// The name is absent from the raw bytes of the file, so it is not written as plain text.
		assertFalse(new String(file, "ISO-8859-1").contains("Mon site"));

		phone = files(restart(phone));
		assertEquals(List.of("Mon site"), rows(phone.front()));
		phone.item("Mon site");
		// A long address is shown cut short with "/...".
		assertTrue(phone.screen().contains("https://shop.example.com/..."));
		assertEquals(pwd, value("D1", "PWD"));
	}

	@Test
	public void listSortAndSearch() {
		Phone phone = install();
		// Creation dates 0, 1, 3, 30 and 366 days back spread the entries across the date
		// sections.
		entry(phone, "WEBACCOUNT", daysAgo(0), "NAME", "Zoo", "WAURL", "https://zoo.example", "IDUID", "shop-fan");
		entry(phone, "CREDITCARD", daysAgo(1), "NAME", "Banque", "CCOWNER", "A. Martin");
		entry(phone, "WEBACCOUNT", daysAgo(3), "NAME", "Atelier", "WAURL", "https://shop.example");
		entry(phone, "WEBACCOUNT", daysAgo(30), "NAME", "Mairie", "WAURL", "https://mairie.example");
		entry(phone, "CREDITCARD", daysAgo(366), "NAME", "Ancienne carte");
		phone = files(restart(phone));
		Activity list = phone.front();
		// The default order is by name.
		assertEquals(List.of("Ancienne carte", "Atelier", "Banque", "Mairie", "Zoo"), rows(list));
		phone.menuItem(4);
		// The fifth menu item groups by type: a header per type, then that type's entries by name.
		assertEquals(List.of("Carte bancaire", "Ancienne carte", "Banque", "Compte web", "Atelier", "Mairie", "Zoo"), rows(list));
		phone.menuItem(5);
		// The sixth menu item groups by creation date; both old entries fall under "earlier",
		// sorted by name.
		assertEquals(List.of("Créées aujourd'hui", "Zoo", "Créées hier", "Banque", "Créées cette semaine", "Atelier",
				"Créées plus tôt", "Ancienne carte", "Mairie"), rows(list));
		// searching looks at the public (SEC P) values only: the login "shop-fan" is not one
		SearchView search = ReflectionHelpers.getField(list, "searchView");
		search.setQuery("shop", false);
		// Only Atelier's address contains "shop"; Zoo's login also does but is not searched; the
		// section header stays with its match.
		assertEquals(List.of("Créées cette semaine", "Atelier"), rows(list));
		// The query is cleared so that the restart below starts from the full list.
		search.setQuery("", false);

		// the sort chosen stays for next time
		phone = files(restart(phone));
		// The date sort comes back after the restart, so its first row is the today header.
		assertEquals("Créées aujourd'hui", rows(phone.front()).get(0));
	}

	@Test
	public void viewAndCopy() {
		Phone phone = install();
		// GROUP is added with an empty value to test copying a param that has nothing in it.
		entry(phone, "WEBACCOUNT", new Date(), "NAME", "Forum", "IDUID", "alice", "GROUP", "");
		phone = files(restart(phone)).item("Forum");
		assertTrue(phone.screen().contains("alice"));
		// The context menu's first item copies the value to the clipboard and confirms with a
		// toast.
		phone.contextItem("alice", 0);
		ClipboardManager clipboard = (ClipboardManager) phone.app.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("alice", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		assertEquals("Effectué", toast());
		phone.contextItem("Groupe", 0);
		assertEquals("Ce paramètre n'a pas de valeur.", toast());
		// Copying an empty param shows a message and leaves the clipboard as it was.
		assertEquals("alice", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
	}

	@Test
	public void editTextWithSuggestion() {
		Phone phone = install();
		entry(phone, "WEBACCOUNT", new Date(), "NAME", "Forum", "IDUID", "alice");
		entry(phone, "WEBACCOUNT", new Date(), "NAME", "Blog", "IDMAIL", "bob@mail.test");
		// Wiki, with an empty login, is the third entry and so D3.
		entry(phone, "WEBACCOUNT", new Date(), "NAME", "Wiki", "IDUID", "");
		phone = files(restart(phone)).item("Wiki").item("Identifiant");
		// the login suggests the logins and mail addresses of the other entries
		phone.item("bob@mail.test");
		assertEquals("bob@mail.test", ((EditText) phone.front().findViewById(R.id.ETValue)).getText().toString());
		// A second pick replaces the first; only the last one is saved.
		phone.item("alice").click(R.id.BValider).click(R.id.BEnregistrer).run(500);
		phone.front(FilesActivity.class);
		phone = files(restart(phone));
		assertEquals("alice", value("D3", "IDUID"));
	}

	@Test
	public void changePasswordKeepsTheOldOne() {
		Phone phone = install();
		entry(phone, "WEBACCOUNT", new Date(), "NAME", "Forum", "PWD", "ancien1");
		phone = files(restart(phone)).item("Forum").item("Mot de passe");
		Activity edit = phone.front(ParamEditionActivity.class);
		assertEquals("ancien1", ((EditText) edit.findViewById(R.id.ETValue)).getText().toString());
		((SeekBar) edit.findViewById(R.id.SBTailleMdp)).setProgress(12 - ParamEditionInit.tailleMin);
		assertEquals("Longueur : 12 caractères", ((TextView) edit.findViewById(R.id.TVTaille)).getText().toString());
		((Spinner) edit.findViewById(R.id.STypePwd)).setSelection(2);
		phone.click(R.id.BGenerer);
		String pwd = ((EditText) edit.findViewById(R.id.ETValue)).getText().toString();
		assertTrue(pwd, pwd.matches("[0-9]{12}"));
		phone.click(R.id.BValider);
		// Validating a new password lists the previous one as an old password.
		assertTrue(phone.screen().contains("Ancien mot de passe ("));
		phone.click(R.id.BEnregistrer).run(500);
		phone = files(restart(phone));
		assertEquals(pwd, value("D1", "PWD"));
		// The replaced value moves to OLDPWD while PWD holds the generated one.
		assertEquals("ancien1", value("D1", "OLDPWD"));
	}

	@Test
	public void entryNotWrittenShowsAnError() {
		Phone phone = install();
		entry(phone, "WEBACCOUNT", new Date(), "NAME", "Forum");
		phone = files(restart(phone)).item("Forum");
		// the entry's file can no longer be written
		File file = new File(phone.app.getFilesDir(), "D1.xml");
		// A directory now stands where the entry's file was, so the next write of that file fails;
		// the assert guards both steps.
		assertTrue(file.delete() && file.mkdir());
		phone.item("Nom").type(R.id.ETValue, "Blog").click(R.id.BValider).click(R.id.BEnregistrer).run(500);
		assertEquals(phone.app.getString(R.string.erreur), toast());
		// After the error toast the detail screen stays in front, so the edit is not lost.
		phone.front(FileDetailActivity.class);
	}

	@Test
	public void editDates() {
		Phone phone = install();
		// The four TEXT params after NAME sit at indexes 1 to 4 and hold one date in four formats.
		Fiche f = entry(phone, "WEBACCOUNT", new Date(), "NAME", "Dates", "TEXT", "24-05", "TEXT", "24-05-17", "TEXT", "2024-05-17", "TEXT", "05/24");
		// a site's model gives an entry its own date params (KB 40 to 43)
		for (int kb = 40; kb <= 43; kb++) {
			// kb - 39 maps 40..43 onto indexes 1..4.
			Param p = f.getParams().get(kb - 39);
			p.setType("DATE" + kb);
			p.setKb("" + kb);
			p.setDisplayname("Date " + kb);
		}
		// The retyped params change only in memory until this save.
		assertTrue(FilesManager.SauvegarderFiche(false, f, phone.app, null, true, false));
		phone = files(restart(phone)).item("Dates");
		// Each new date keeps its field's format: for 5 January 2031, yy-MM gives "31-01",
		// yy-MM-dd gives "31-01-05", yyyy-MM-dd gives "2031-01-05" and MM/yy gives "01/31".
		String[] expected = {"31-01", "31-01-05", "2031-01-05", "01/31"};
		for (int kb = 40; kb <= 43; kb++) {
			phone.item("Date " + kb);
			DatePicker picker = (DatePicker) phone.front().findViewById(R.id.DPDate);
			assertEquals(2024, picker.getYear());
			// DatePicker months count from 0, so 4 is May, parsed from each stored value.
			assertEquals(4, picker.getMonth());
			// Month 0 is January.
			picker.updateDate(2031, 0, 5);
			phone.click(R.id.BValider);
		}
		phone.click(R.id.BEnregistrer).run(500);
		phone = files(restart(phone));
		for (int kb = 40; kb <= 43; kb++)
			assertEquals(expected[kb - 40], value("D1", "DATE" + kb));
	}

	@Test
	public void addImageParameterFromGallery() throws Exception {
		Phone phone = install();
		entry(phone, "WEBACCOUNT", new Date(), "NAME", "Photos");
		// The detail's first menu item opens the list of params that can be added.
		phone = files(restart(phone)).item("Photos").menu(1);
		// the list offers the template's params but those already there once only (U) and hidden ones
		List<String> offered = rows(phone.front(ParamsListActivity.class));
		assertTrue(offered.toString(), offered.contains("Image") && offered.contains("Groupe") && !offered.contains("Nom"));
		// Picks the image param, then opens the gallery.
		phone.item("Image").click(R.id.BImage);
		File png = new File(phone.app.getCacheDir(), "photo.png");
		// A solid 40x30 PNG is written to the cache and handed back as the gallery's pick.
		android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(40, 30, android.graphics.Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(0xff3366cc);
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
		}
		phone.pick(png);
		// The image preview is visible once a picture is picked.
		assertEquals(View.VISIBLE, phone.front().findViewById(R.id.IVImage).getVisibility());
		phone.click(R.id.BValider);
		assertTrue(phone.screen().contains("[Image]"));
		phone.click(R.id.BEnregistrer).run(500);
		phone = files(restart(phone)).item("Photos");
		assertTrue(phone.screen().contains("[Image]"));
		byte[] jpeg = FilesManager.GetFiche("D1").getParam("IMAGE").getValue(FilesManager.GetFiche("D1").getuKey());
		// The stored bytes begin with 0xFF 0xD8, the JPEG start marker, so the PNG was re-encoded
		// as JPEG.
		assertEquals((byte) 0xff, jpeg[0]);
		assertEquals((byte) 0xd8, jpeg[1]);
		// The image is the entry's second param, after NAME.
		assertEquals("D1_P2", FilesManager.GetFiche("D1").getParam("IMAGE").getId());
	}

	/** Accented names longer than a read chunk (1024 bytes) come back whole after a restart. */
	@Test
	public void longAccentedNamesAreReadBack() {
		Phone phone = install();
		// Each é is two bytes in UTF-8, so 600 of them make 1200 bytes, more than one chunk; the
		// leading "a" in the second name shifts the bytes by one, so the chunk edge falls at a
		// different place inside the text of each entry.
		String name = "é".repeat(600);
		entry(phone, "WEBACCOUNT", new Date(), "NAME", name);
		entry(phone, "WEBACCOUNT", new Date(), "NAME", "a" + name);
		files(restart(phone));
		assertEquals(name, value("D1", "NAME"));
		assertEquals("a" + name, value("D2", "NAME"));
	}

	@Test
	public void certificateInformation() {
		Phone phone = install();
		// The certificate is stored as the DER bytes themselves.
		byte[] cert = Base64.getDecoder().decode(CERT);
		entry(phone, "IDENTITY", new Date(), "NAME", "Carte pro", "IDCERT", cert);
		phone = files(restart(phone)).item("Carte pro");
		// The identity's detail shows the certificate by its subject name.
		assertTrue(phone.screen().contains("Alice Martin"));
		phone.item("Alice Martin");
		// Opening it shows the certificate's details, among them who it was issued to.
		assertTrue(phone.screen().contains("Délivré à : Alice Martin"));
		// validating the certificate screen keeps the certificate
		phone.click(R.id.BValider).click(R.id.BEnregistrer).run(500);
		phone = files(restart(phone));
		Fiche f = FilesManager.GetFiche("D1");
		// The bytes saved after validating are the same DER bytes as before.
		assertArrayEquals(cert, f.getParam("IDCERT").getValue(f.getuKey()));
	}

	@Test
	public void deleteParameterTakesItsGroup() {
		Phone phone = install();
		entry(phone, "CREDITCARD", new Date(), "NAME", "Visa", "CCOWNER", "A. Martin", "CCNUMBER", "4970101122334455",
				"CCEXPIRY", "09/29", "CCCVV", "123", "NOTE", "perso");
		phone = files(restart(phone)).item("Visa").item("Numéro de carte");
		// a mandatory param cannot go
		assertEquals(View.GONE, phone.front().findViewById(R.id.BSupprimer).getVisibility());
		phone.back().item("Cryptogramme visuel").click(R.id.BSupprimer).answer(DialogInterface.BUTTON_POSITIVE);
		String shown = phone.screen();
		// Deleting the security code also removes the owner and the number, while the name and the
		// note stay.
		assertTrue(shown, shown.contains("Visa") && shown.contains("perso") && !shown.contains("A. Martin") && !shown.contains("4970"));
		phone.click(R.id.BEnregistrer).run(500);
		phone = files(restart(phone));
		Fiche f = FilesManager.GetFiche("D1");
		// Only NAME and NOTE are left after the reload.
		assertEquals(2, f.getParams().size());
		assertNull(f.getParam("CCNUMBER"));
	}

	@Test
	public void deleteEntry() {
		Phone phone = install();
		entry(phone, "WEBACCOUNT", new Date(), "NAME", "Forum");
		entry(phone, "WEBACCOUNT", new Date(), "NAME", "Blog");
		phone = files(restart(phone));
		// The list's context menu, second item, deletes the entry after confirmation and removes
		// its file.
		phone.contextItem("Forum", 1).answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals(List.of("Blog"), rows(phone.front()));
		assertFalse(new File(phone.app.getFilesDir(), "D1.xml").exists());
		// The detail's third menu item also deletes, leaving the list empty.
		phone.item("Blog").menu(2).answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals(List.of(), rows(phone.front(FilesActivity.class)));
		assertFalse(new File(phone.app.getFilesDir(), "D2.xml").exists());
	}

	@Test
	public void selectSeveral() {
		Phone phone = install();
		entry(phone, "CREDITCARD", new Date(), "NAME", "Visa");
		entry(phone, "WEBACCOUNT", new Date(), "NAME", "Forum");
		entry(phone, "CREDITCARD", new Date(), "NAME", "Master");
		phone = restart(phone);
		// Opening and leaving the files list returns to the main screen with the vault unlocked.
		files(phone).back();
		// started as a READ command without a model starts it
		phone.front().startActivityForResult(new Intent(phone.front(), FilesSelectActivity.class), 2026);
		Activity select = phone.run().front(FilesSelectActivity.class);
		// Entries are grouped by type, with headers at positions 0 and 3.
		assertEquals(List.of("Carte bancaire", "Master", "Visa", "Compte web", "Forum"), rows(select));
		phone.click(R.id.BSuivant);
		// Going on with nothing checked is refused with a toast.
		assertEquals("Sélectionnez au moins une fiche.", toast());
		ListView list = (ListView) select.findViewById(R.id.ListView);
		// Positions 2 and 4 are Visa (D1) and Forum (D2).
		list.setItemChecked(2, true);
		list.setItemChecked(4, true);
		phone.click(R.id.BSuivant);
		// The checked ids come back in one string, each followed by "-".
		assertEquals("D1-D2-", shadowOf(select).getResultIntent().getStringExtra("ids"));
		phone.front(ShotActivity.class);
	}
}
