/*
 * Drives the app on a simulated phone to import a PKCS#12 file into an IDENTITY entry of the
 * vault. The first test copies the bundled identity.p12 to external storage and opens it as a
 * file. It goes through the refusals (no identity chosen, then a wrong password) to a successful
 * import. It then reads the vault back, compares the stored certificate, CA certificate and
 * private key with those loaded straight from the resource, and checks that a second import into
 * the same identity is refused. The second test builds stores in memory, saves each through
 * imported and checks the message shown.
 */
package com.jaldetor.shotnget;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.net.Uri;
import android.widget.ListView;
import android.widget.TextView;

import com.jaldetor.shotnget.activity.FileSelectionActivity;
import com.jaldetor.shotnget.activity.ImportP12Activity;
import com.jaldetor.shotnget.data.Fiche;
import com.jaldetor.shotnget.data.FilesManager;
import com.jaldetor.shotnget.data.Param;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.Certificate;

@RunWith(RobolectricTestRunner.class)
public class ImportP12Test {

	/** identity.p12 (password "p12pass"): the key and certificate of CN=Test, signed by CN=TestCA. */
	private static Phone importP12(Phone phone, String password) {
		// The 1.5 s run lets the import work end and its result dialog show before the caller
		// reads the screen.
		phone.type(R.id.passwordEditText, password).click(R.id.importButton).run(1500);
		return phone;
	}

	@Test
	public void aP12OpenedAsAFileGoesIntoTheChosenIdentityAndAWrongPasswordIsRefused() throws Exception {
		// restart clears the app's statics; the master password set here is the one every later
		// unlock types.
		Phone phone = new Phone().restart().install("secret12");
		File p12 = new File(phone.sdcard(), "Download/identity.p12");
		p12.getParentFile().mkdirs();
		Files.copy(getClass().getResourceAsStream("/identity.p12"), p12.toPath());
		phone.menu(2).back();
		// The WEBACCOUNT entry is there to be left out: the identity list checked below must hold
		// only the one IDENTITY entry.
		BackupTest.entry(phone, "WEBACCOUNT", "Banque");
		// The id is kept to read this entry back from FilesManager after a later restart.
		String id = BackupTest.entry(phone, "IDENTITY", "Moi").getId();

		// Opening the file URI starts SplashActivity with ACTION_VIEW; once the vault is unlocked
		// the import screen must be in front.
		phone.restart().launch(Uri.fromFile(p12));
		BackupTest.unlock(phone, "secret12").front(ImportP12Activity.class);
		importP12(phone, "p12pass");
		assertTrue(phone.screen(), phone.screen().contains("Aucune identit\u00e9 choisie pour recevoir le certificat."));
		phone.answer(DialogInterface.BUTTON_POSITIVE).click(R.id.fileButton);
		ListView identities = (ListView) phone.front(FileSelectionActivity.class).findViewById(R.id.ListView);
		assertEquals(1, identities.getAdapter().getCount());
		// Tapping row 0 finishes the selection screen; run() hands its result back, and the import
		// screen then shows the identity's name.
		identities.performItemClick(null, 0, 0);
		assertEquals("Moi", ((TextView) phone.run().front(ImportP12Activity.class).findViewById(R.id.fileTextView)).getText());
		importP12(phone, "p12bad");
		assertTrue(phone.screen(), phone.screen().contains("Impossible d'ouvrir le certificat."));
		// The check box is ticked before the good import; the key param is then expected to carry
		// SEC "M" below.
		phone.answer(DialogInterface.BUTTON_POSITIVE).click(R.id.renforcedCheckBox);
		importP12(phone, "p12pass");
		assertTrue(phone.screen(), phone.screen().contains("Certificat import\u00e9."));
		phone.answer(DialogInterface.BUTTON_POSITIVE);
		// After a success the import screen has finished: nothing is in front, or another screen
		// is.
		assertTrue(phone.front() == null || !(phone.front() instanceof ImportP12Activity));

		// Expected values come from the JDK keystore under alias "me": chain[0] is the holder's
		// certificate, chain[1] the CA's, and key is the encoded private key.
		KeyStore store = KeyStore.getInstance("pkcs12");
		store.load(getClass().getResourceAsStream("/identity.p12"), "p12pass".toCharArray());
		Certificate[] chain = store.getCertificateChain("me");
		byte[] key = store.getKey("me", "p12pass".toCharArray()).getEncoded();
		// read back from the vault when the app is opened again with the same file
		phone.restart().launch(Uri.fromFile(p12));
		BackupTest.unlock(phone, "secret12").front(ImportP12Activity.class);
		// The entry is read back after a restart and unlock; each value is decrypted with the
		// entry's own uKey.
		Fiche identity = FilesManager.GetFiche(id);
		Param cert = identity.getParam("IDCERT"), ca = identity.getParam("IDCERTCA"), kpri = identity.getParam("IDKPRI");
		assertArrayEquals(chain[0].getEncoded(), cert.getValue(identity.getuKey()));
		assertArrayEquals(chain[1].getEncoded(), ca.getValue(identity.getuKey()));
		assertArrayEquals(key, kpri.getValue(identity.getuKey()));
		assertEquals("M", kpri.getSec());
		// The three params must share one non-empty group.
		assertTrue(!cert.getGroup().isEmpty() && cert.getGroup().equals(ca.getGroup()) && cert.getGroup().equals(kpri.getGroup()));

		// Choosing the same identity again makes the import fail, because it already holds a
		// certificate.
		phone.click(R.id.fileButton);
		((ListView) phone.front(FileSelectionActivity.class).findViewById(R.id.ListView)).performItemClick(null, 0, 0);
		importP12(phone.run(), "p12pass");
		assertTrue(phone.screen(), phone.screen().contains("Cette identit\u00e9 contient d\u00e9j\u00e0 un certificat."));
	}

	@Test
	public void aP12WithoutAKeyIsRefusedAndOneEndingWithACertificateOnlyEntryGivesItsKey() throws Exception {
		Phone phone = new Phone().restart().install("secret12");
		phone.menu(2).back();
		BackupTest.entry(phone, "IDENTITY", "Moi");
		// caOnly will hold only the CA certificate, with no key entry at all.
		KeyStore store = KeyStore.getInstance("pkcs12"), caOnly = KeyStore.getInstance("pkcs12");
		store.load(getClass().getResourceAsStream("/identity.p12"), "p12pass".toCharArray());
		Certificate ca = store.getCertificateChain("me")[1];
		// KeyStore.load(null, null) starts an empty store; setting an entry on a store that was
		// never loaded throws KeyStoreException.
		caOnly.load(null, null);
		caOnly.setCertificateEntry("ca", ca);
		// startsWith is used because the refusal message may carry more text after this sentence.
		assertTrue(imported(phone, caOnly).startsWith("Impossible d'ouvrir le certificat."));
		store.setCertificateEntry("ca", ca); // after the key entry: the last alias
		assertEquals("Certificat import\u00e9.", imported(phone, store));
	}

	/** The store saved as a .p12 file ("p12pass"), opened, imported into the identity: the message shown. */
	private static String imported(Phone phone, KeyStore store) throws Exception {
		// Each call writes the same store.p12; FileOutputStream truncates it, so the file holds
		// only this store.
		File p12 = new File(phone.sdcard(), "Download/store.p12");
		p12.getParentFile().mkdirs();
		try (java.io.FileOutputStream out = new java.io.FileOutputStream(p12)) {
			// Saved under "p12pass", the password that importP12 types.
			store.store(out, "p12pass".toCharArray());
		}
		phone.restart().launch(Uri.fromFile(p12));
		BackupTest.unlock(phone, "secret12").front(ImportP12Activity.class);
		phone.click(R.id.fileButton);
		((ListView) phone.front(FileSelectionActivity.class).findViewById(R.id.ListView)).performItemClick(null, 0, 0);
		importP12(phone.run(), "p12pass");
		// The result is the message text of the latest dialog, whichever import outcome it
		// reports.
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
	}
}
