/*
 * Drives whole export and import rounds through the app's screens on a Robolectric phone.
 * installed, entry and pair build a vault holding one web account and one paired PC, and vault and
 * pcs snapshot entries in memory and PCs on storage. setting, export, browse, importWith and
 * unlock work the settings, export, file explorer, import and password screens. Tests compare
 * snapshots taken before an export with those after an import, even when entries, PCs or the
 * master password changed in between. They also cover refusals, the timeout and the migration of a
 * 2.1.0 vault.
 */
package com.jaldetor.shotnget;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.preference.Preference;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.jaldetor.shotnget.activity.ExportActivity;
import com.jaldetor.shotnget.activity.FileExplorerActivity;
import com.jaldetor.shotnget.activity.ImportActivity;
import com.jaldetor.shotnget.activity.PasswordActivity;
import com.jaldetor.shotnget.activity.SettingsActivity;
import com.jaldetor.shotnget.activity.ShotActivity;
import com.jaldetor.shotnget.data.Backup;
import com.jaldetor.shotnget.data.Chiffrement;
import com.jaldetor.shotnget.data.DataManager;
import com.jaldetor.shotnget.data.Fiche;
import com.jaldetor.shotnget.data.FilesManager;
import com.jaldetor.shotnget.data.Param;
import com.jaldetor.shotnget.data.SecurityManager;
import com.jaldetor.shotnget.data.SettingsManager;
import com.jaldetor.shotnget.util.Var;
import com.jaldetor.shotngetcore.data.PC;
import com.jaldetor.shotngetcore.manager.PcsManager;
import com.jaldetor.shotngetcore.util.Base64Coder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.TreeMap;

@RunWith(RobolectricTestRunner.class)
public class BackupTest {

	/** A new install ("secret12") holding the web account "Banque" and the paired PC "Bureau"; main screen in front. */
	static Phone installed() {
		Phone phone = new Phone().restart().install("secret12");
		phone.sdcard();
		phone.menu(2).back(); // the entries screen makes the list
		// WAURL is set after entry has saved the fiche, so it is saved a second time, here with
		// true as first argument.
		Fiche bank = entry(phone, "WEBACCOUNT", "Banque");
		bank.getParam("WAURL").setValue("https://banque.example/");
		FilesManager.SauvegarderFiche(true, bank, phone.app, null, true, false);
		pair(phone, "Bureau");
		return phone;
	}

	/** A new entry from the template of the type, named, saved as FileDetailActivity saves it. */
	static Fiche entry(Phone phone, String type, String name) {
		// Follows the template of the type: params whose OPT contains N are left out. The others
		// are copied, with the template id replaced by the new entry's id inside their own id.
		Fiche model = DataManager.GetModel(type);
		Date now = new Date();
		Fiche f = new Fiche(FilesManager.getNewId(phone.app), type, now, now, now);
		for (Param p : model.getParams()) {
			if (p.getOpt().contains("N"))
				continue;
			Param c = p.copy(null);
			c.setId(p.getId().replace(model.getId(), f.getId()));
			f.AjouterParam(c);
		}
		f.getParam("NAME").setValue(name);
		FilesManager.SauvegarderFiche(false, f, phone.app, null, true, false);
		// Adding it to Var.ListeFiches lets vault() and the list screens see the entry.
		Var.ListeFiches.add(f);
		return f;
	}

	/** A PC paired as PluginCmd pairs it. */
	static void pair(Phone phone, String name) {
		PC pc = new PC();
		pc.setDisplayname(name);
		// The key is just the name's bytes, enough to tell PCs apart after a round trip.
		pc.setKpub(name.getBytes());
		PcsManager.addNewPc(pc, phone.app);
	}

	/** The entries in memory: id, type, each param's type and clear value. */
	static String vault() {
		// A TreeMap keyed by entry id makes the string independent of list order, so a vault
		// reloaded in another order still compares equal. Values are decoded with each entry's
		// uKey and shown as text.
		TreeMap<String, String> all = new TreeMap<>();
		for (Fiche f : Var.ListeFiches) {
			StringBuilder s = new StringBuilder(f.getType());
			for (Param p : f.getParams())
				s.append(' ').append(p.getType()).append('=').append(new String(p.getValue(f.getuKey())));
			all.put(f.getId(), s.toString());
		}
		return all.toString();
	}

	static String pcs(Phone phone) {
		ArrayList<String> names = new ArrayList<>();
		// Reads the PCs back from storage rather than memory, e.g. "[Bureau]" after installed().
		for (PC pc : PcsManager.loadPcs(phone.app))
			names.add(pc.getDisplayname());
		return names.toString();
	}

	/** Opens an item of the settings from the screen in front (main screen or settings). */
	static Phone setting(Phone phone, String key) {
		// menu(5) opens the settings screen from the main screen; the preference's click listener
		// is then called directly instead of through a click.
		if (!(phone.front() instanceof SettingsActivity))
			phone.menu(5);
		Preference p = phone.front(SettingsActivity.class).findPreference(key);
		p.getOnPreferenceClickListener().onPreferenceClick(p);
		return phone.run();
	}

	static Phone export(Phone phone, String name, String password, String confirm) {
		setting(phone, "exporter").type(R.id.ETName, name);
		return phone.type(R.id.ETPass, password).type(R.id.ETConfirmPass, confirm).click(R.id.BExport).run(1500);
	}

	static Phone unlock(Phone phone, String password) {
		return phone.type(R.id.ETMdp, password).click(R.id.BDeverouiller).run(1500);
	}

	/** Imports the backup shown by the import screen in front, then answers the backup's vault password. */
	static Phone importWith(Phone phone, String password, String vaultPassword) {
		// The positive button answers the dialog that BImport raises. The success toast and the
		// password screen with TVImport shown mean the backup was read. Unlocking then needs the
		// master password that the backup carried.
		phone.type(R.id.ETPass, password).click(R.id.BImport).answer(DialogInterface.BUTTON_POSITIVE).run(2000);
		assertEquals("Op\u00e9ration termin\u00e9e avec succ\u00e8s.", ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, phone.front(PasswordActivity.class).findViewById(R.id.TVImport).getVisibility());
		return unlock(phone, vaultPassword);
	}

	/** The file explorer of the import screen, on the shotnget folder: picks the file by name. */
	static Phone browse(Phone phone, String name) {
		ListView list = (ListView) phone.click(R.id.BPath).run(500).front(FileExplorerActivity.class).findViewById(R.id.ListView);
		// Every row whose name matches is clicked, so names are expected to be unique in the
		// folder.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (((FileExplorerActivity.Fichier) list.getAdapter().getItem(i)).name.equals(name))
				list.performItemClick(null, i, i);
		return phone.run();
	}

	/** The path that the screen in front shows in that view, its separators as File writes them. */
	static String shown(Phone phone, int id) {
		// Passing the text through File lets the comparison hold whatever separators the screen
		// shows.
		return new File(((TextView) phone.front().findViewById(id)).getText().toString()).getPath();
	}

	@Test
	public void theImportExplorerGoesUpOneFolderAtATimeAndListsNoOtherFolderUnderAPath() {
		Phone phone = new Phone().restart().install("secret12");
		File docs = new File(phone.sdcard(), "shotnget/docs");
		assertTrue(new File(docs, "sub").mkdirs());
		// Going into docs, then sub, then back once must leave docs shown, one level up.
		setting(phone, "importer").click(R.id.BPath).run(500).item("docs").item("sub").back();
		assertEquals(docs.getPath(), shown(phone, R.id.TVPath));
		// the folder shown is removed meanwhile: its subfolder can't be listed
		assertTrue(new File(docs, "sub").delete() && docs.delete());
		// With docs deleted, opening sub must hide the list layout instead of listing some other
		// folder.
		phone.item("sub");
		assertEquals(View.GONE, phone.front(FileExplorerActivity.class).findViewById(R.id.ListLayout).getVisibility());
	}

	@Test
	public void theExplorerReturnsANameTypedInASubfolderAndAFileOfTheExtensionAsked() throws Exception {
		Phone phone = new Phone().restart().install("secret12");
		File docs = new File(phone.sdcard(), "shotnget/docs");
		assertTrue(docs.mkdirs() && new File(docs, "cle.p12").createNewFile());
		ImportActivity importer = setting(phone, "importer").front(ImportActivity.class);
		// With open false a name can be typed: the result is that name inside the folder browsed
		// to, though no such file exists.
		importer.startActivityForResult(new Intent(phone.app, FileExplorerActivity.class).putExtra("open", false), 0);
		phone.run(500).item("docs").type(R.id.ETName, "coffre").click(R.id.BOk).front(ImportActivity.class);
		assertEquals(new File(docs, "coffre").getPath(), shown(phone, R.id.TVPath));
		// ext asks for files ending in .p12, and picking one returns its full path.
		importer.startActivityForResult(new Intent(phone.app, FileExplorerActivity.class).putExtra("ext", ".p12"), 0);
		phone.run(500).item("docs").item("cle.p12").front(ImportActivity.class);
		assertEquals(new File(docs, "cle.p12").getPath(), shown(phone, R.id.TVPath));
	}

	@Test
	public void anExportReadBackFromSettingsReplacesTheVaultSecurityAndPairedPcs() throws Exception {
		Phone phone = installed();
		String exported = vault();
		byte[] kpub = Var.security.getPukey();
		TextView name = (TextView) setting(phone, "exporter").front(ExportActivity.class).findViewById(R.id.ETName);
		// The default backup name is a timestamp: four-digit year, month and day, then hours, an
		// h, and minutes.
		assertTrue(name.getText().toString().matches("\\d{4}-\\d\\d-\\d\\d \\d\\dh\\d\\d"));
		phone.back();

		export(phone, "coffre", "exp1", "exp1").front(SettingsActivity.class);
		File folder = new File(phone.sdcard(), "shotnget");
		assertTrue(new File(folder, "coffre.shotnget").isFile());
		// The first trace must carry event 4 after the export, and 3 after the import below.
		assertEquals("4", Var.traces.get(0).getEvent());
		// the same name again, sent by mail
		setting(phone, "exporter").type(R.id.ETName, "coffre").type(R.id.ETPass, "exp1").type(R.id.ETConfirmPass, "exp1");
		phone.click(R.id.CBMail).click(R.id.BExport).run(1500);
		Intent mail = phone.outside.get(phone.outside.size() - 1).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		// A second export under a taken name gets " (1)" before the extension, and the mail's
		// stream is that new file's file URI.
		assertEquals(Uri.parse("file://" + new File(folder, "coffre (1).shotnget")), mail.getParcelableExtra(Intent.EXTRA_STREAM));
		assertTrue(new File(folder, "coffre (1).shotnget").isFile());
		phone.back().front(SettingsActivity.class);

		// the phone changes: another entry, another PC, another master password
		FilesManager.SupprimerFiche(Var.ListeFiches.get(0).getId(), phone.app);
		entry(phone, "WEBACCOUNT", "Autre");
		pair(phone, "Maison");
		Preference mdp = phone.front(SettingsActivity.class).findPreference("mdp");
		mdp.getOnPreferenceClickListener().onPreferenceClick(mdp);
		phone.run().type(R.id.ETMdpActu, "secret12").type(R.id.ETNouveauMdp, "other34").type(R.id.ETConfirm, "other34");
		phone.click(R.id.BValider).run(1000).front(SettingsActivity.class);

		setting(phone, "importer");
		browse(phone, "coffre.shotnget");
		assertEquals(new File(folder, "coffre.shotnget").getPath(), new File(((TextView) phone.front(ImportActivity.class).findViewById(R.id.TVPath)).getText().toString()).getPath());
		// The import restores the master password from export time, so other34 is refused and
		// secret12 unlocks.
		importWith(phone, "exp1", "other34");
		assertEquals("Mot de passe incorrect.", ShadowToast.getTextOfLatestToast());
		unlock(phone, "secret12").front(SettingsActivity.class);
		assertEquals(exported, vault());
		// Maison, paired after the export, is gone and Bureau is back, along with the exported
		// public key.
		assertEquals("[Bureau]", pcs(phone));
		assertArrayEquals(kpub, Var.security.getPukey());
		assertEquals("3", Var.traces.get(0).getEvent());
	}

	@Test
	public void aBackupOpenedAsAFileOrAMailAttachmentIsImportedThenTheMainScreenOpens() throws Exception {
		Phone phone = installed();
		String exported = vault();
		File backup = new File(phone.sdcard(), "shotnget/coffre.shotnget");
		export(phone, "coffre", "exp1", "exp1");

		FilesManager.SupprimerFiche(Var.ListeFiches.get(0).getId(), phone.app);
		// Launching on a backup file asks for the master password first, then opens the import
		// screen with that file chosen.
		phone.restart().launch(Uri.fromFile(backup));
		unlock(phone, "secret12");
		assertEquals(backup.getPath(), ((TextView) phone.front(ImportActivity.class).findViewById(R.id.TVPath)).getText());
		importWith(phone, "exp1", "secret12").front(ShotActivity.class);
		assertEquals(exported, vault());

		Uri attachment = Uri.parse("content://mail.example/attachment/1");
		phone.serve(attachment, Files.readAllBytes(backup.toPath()));
		// Deleting the file leaves the served attachment bytes as the only copy the import can
		// read.
		assertTrue(backup.delete());
		FilesManager.SupprimerFiche(Var.ListeFiches.get(0).getId(), phone.app);
		phone.restart().launch(attachment);
		unlock(phone, "secret12");
		// Opened from a content URI, the screen shows a label instead of a path.
		assertEquals("Sauvegarde re\u00e7ue par e-mail", ((TextView) phone.front(ImportActivity.class).findViewById(R.id.TVPath)).getText());
		importWith(phone, "exp1", "secret12").front(ShotActivity.class);
		assertEquals(exported, vault());
	}

	@Test
	public void anEntryBetweenTwoEntriesSectionsIsSkipped() throws Exception {
		Phone phone = installed();
		String exported = vault();
		export(phone, "coffre", "exp1", "exp1");
		File backup = new File(phone.sdcard(), "shotnget/coffre.shotnget");
		String xml = new String(Backup.readBackup(Files.readAllBytes(backup.toPath()), "exp1"), "UTF-8");
		// The offset of 9 skips the nine characters of "<CPDATAS>".
		String entries = xml.substring(xml.indexOf("<CPDATAS>") + 9, xml.indexOf("</CPDATAS>"));
		// The text becomes an empty section, the entries, then a section holding the entries. The
		// copy outside any section must be skipped, so one entry remains, not two.
		xml = xml.replace("<CPDATAS>", "<CPDATAS></CPDATAS>" + entries + "<CPDATAS>");
		Backup.writeBackup(xml.getBytes("UTF-8"), backup.getPath(), "exp1", phone.app);
		setting(phone, "importer");
		browse(phone, "coffre.shotnget");
		importWith(phone, "exp1", "secret12").front(SettingsActivity.class);
		assertEquals(exported, vault());
		assertEquals(1, Var.ListeFiches.size());
	}

	@Test
	public void anEmptyVaultIsReadBack() throws Exception {
		Phone phone = new Phone().restart().install("secret12");
		phone.sdcard();
		// Opening the entries screen makes the list, as in installed(), so the export writes an
		// empty vault.
		phone.menu(2).back();
		export(phone, "vide", "exp1", "exp1");
		setting(phone, "importer");
		browse(phone, "vide.shotnget");
		importWith(phone, "exp1", "secret12").front(SettingsActivity.class);
		assertEquals(0, Var.ListeFiches.size());
	}

	@Test
	public void badPasswordsAndUnreadableBackupsAreRefusedAndTheVaultStays() throws Exception {
		Phone phone = installed();
		String vault = vault();
		// Each refusal below leaves the export screen in front and writes no file.
		export(phone, "coffre", "", "");
		assertEquals("Saisissez le mot de passe de la sauvegarde.", ShadowToast.getTextOfLatestToast());
		phone.front(ExportActivity.class);
		phone.type(R.id.ETPass, "exp1").type(R.id.ETConfirmPass, "exp2").click(R.id.BExport).run(500);
		assertEquals("Les deux mots de passe ne sont pas identiques.", ShadowToast.getTextOfLatestToast());
		assertFalse(new File(phone.sdcard(), "shotnget/coffre.shotnget").exists());
		phone.type(R.id.ETConfirmPass, "exp1").click(R.id.BExport).run(1500).front(SettingsActivity.class);

		// Import is tried with no file chosen, then with an empty password, then with the wrong
		// exp2; each is refused with its own toast.
		setting(phone, "importer").type(R.id.ETPass, "exp1").click(R.id.BImport);
		assertEquals("Choisissez d'abord un fichier de sauvegarde.", ShadowToast.getTextOfLatestToast());
		browse(phone, "coffre.shotnget").type(R.id.ETPass, "").click(R.id.BImport);
		assertEquals("Saisissez le mot de passe de la sauvegarde.", ShadowToast.getTextOfLatestToast());
		phone.type(R.id.ETPass, "exp2").click(R.id.BImport).answer(DialogInterface.BUTTON_POSITIVE).run(1500);
		assertEquals("Mot de passe de la sauvegarde incorrect.", ShadowToast.getTextOfLatestToast());
		phone.front(ImportActivity.class);
		assertEquals(vault, vault());

		// a backup file that can't be read
		phone.restart().launch(Uri.fromFile(new File(phone.sdcard(), "shotnget/parti.shotnget")));
		unlock(phone, "secret12").type(R.id.ETPass, "exp1").click(R.id.BImport).answer(DialogInterface.BUTTON_POSITIVE).run(1000);
		assertEquals("Impossible de lire le fichier de sauvegarde.", ShadowToast.getTextOfLatestToast());
		phone.front(ImportActivity.class);
		// A fresh start into the settings checks that the stored vault was left as it was.
		phone.restart().launch(null).menu(5);
		unlock(phone, "secret12").front(SettingsActivity.class);
		assertEquals(vault, vault());
	}

	@Test
	public void settingsAndExportAskThePasswordOnceWhenReturnedToAfterTheTimeout() {
		Phone phone = new Phone().restart().install("secret12").menu(5);
		phone.home();
		// Moving Var.TPS_HOME back 31 s makes the return late enough to ask for the password once,
		// after which the same screen comes back.
		Var.TPS_HOME -= 31000;
		phone.reopen().front(PasswordActivity.class);
		unlock(phone, "secret12").front(SettingsActivity.class);

		setting(phone, "exporter").home();
		Var.TPS_HOME -= 31000;
		phone.reopen();
		unlock(phone, "secret12").front(ExportActivity.class);
		phone.home();
		// Moving it back only 20 s brings the export screen straight back without asking.
		Var.TPS_HOME -= 20000;
		phone.reopen().front(ExportActivity.class);
	}

	@Test
	public void aVaultAndABackupOfVersion210AreMigratedWhenOpened() throws Exception {
		Phone phone = new Phone().restart().install("secret12");
		phone.sdcard();
		phone.menu(2).back();
		// as version 2.1.0 left them: a program account, the KPUB encrypted with the master key
		Fiche program = entry(phone, "WEBACCOUNT", "Logiciel");
		program.setType("PROGRAMMACCOUNT");
		FilesManager.SauvegarderFiche(true, program, phone.app, null, true, false);
		byte[] kpub = Var.security.getPukey();
		// The stored key becomes the Base64 text of its AES encryption under the master key; kpub
		// keeps the plain key for the checks.
		Var.security.setPukey(new String(Base64Coder.encode(Chiffrement.cryptAES(kpub, Var.security.getmKey()))));
		Var.VERSION = "2.1.0";
		SecurityManager.SauvegarderSecurity(phone.app, null, true);
		SettingsManager.SauvegarderConf(phone.app, null, true);
		// The backup is made while the vault is in its 2.1.0 form, so importing it must migrate as
		// well.
		export(phone, "ancien", "exp1", "exp1");

		phone.restart().launch(null).menu(5);
		unlock(phone, "secret12").front(SettingsActivity.class);
		// After unlocking, the entry type, the key and the version are migrated, and they stay so
		// after the import and another restart.
		assertEquals("WEBACCOUNT", FilesManager.GetFiche(program.getId()).getType());
		assertArrayEquals(kpub, Var.security.getPukey());
		assertEquals("2.1.5", Var.settings.getVersion());

		setting(phone, "importer");
		browse(phone, "ancien.shotnget");
		importWith(phone, "exp1", "secret12").front(SettingsActivity.class);
		assertEquals("WEBACCOUNT", FilesManager.GetFiche(program.getId()).getType());
		assertArrayEquals(kpub, Var.security.getPukey());
		assertEquals("2.1.5", Var.settings.getVersion());
		phone.restart().launch(null).menu(5);
		unlock(phone, "secret12").front(SettingsActivity.class);
		assertEquals("WEBACCOUNT", FilesManager.GetFiche(program.getId()).getType());
		assertArrayEquals(kpub, Var.security.getPukey());
	}
}
