/*
 * Runs CERT, LIST and CBC rounds against an identity that holds an imported certificate and RSA
 * key. A PKCS#12 file is built once with the JDK's keytool and cached, and store() reads it back
 * to get the expected key and chain. importAlice drives a CERT round that imports the file into a
 * newly created identity and finishes the round. The tests check the params stored, what the site
 * received, and cipher or signature results, using the standard Java crypto classes.
 */
package com.jaldetor.shotnget;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.TextView;

import com.jaldetor.shotnget.activity.ConfirmationActivity;
import com.jaldetor.shotnget.activity.FileSelectionActivity;
import com.jaldetor.shotnget.activity.ImportP12Activity;
import com.jaldetor.shotnget.activity.ShotActivity;
import com.jaldetor.shotnget.data.Fiche;
import com.jaldetor.shotnget.util.Var;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.w3c.dom.Element;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import javax.crypto.Cipher;

/** CERT, LIST and CBC rounds: a certificate imported into an identity, identities listed, its RSA key used. */
@RunWith(RobolectricTestRunner.class)
public class IdentityRoundTest extends SiteCmdTest {

	static final String P12_PWD = "p12pass";
	static File p12;
	static final byte[] MSG = "Bon pour accord".getBytes();

	/** alice.p12: the key of CN=Alice Martin and its chain up to CN=Test CA, made once with keytool. */
	static File p12() throws Exception {
		// The file is built on the first call and reused by every later test in the same JVM.
		if (p12 == null) {
			File f = File.createTempFile("alice", ".p12");
			// Removes the empty temp file so that keytool creates the keystore at that path
			// instead of trying to load an empty one.
			f.delete();
			f.deleteOnExit();
			String[] store = {"-keystore", f.toString(), "-storepass", P12_PWD, "-storetype", "pkcs12", "-keyalg", "RSA", "-keysize", "1024"};
			// The CA key is marked as a certificate authority so that it can sign the next key.
			keytool(store, "-genkeypair", "-alias", "ca", "-dname", "CN=Test CA", "-ext", "bc:c");
			keytool(store, "-genkeypair", "-alias", "alice", "-dname", "CN=Alice Martin", "-signer", "ca");
			// Removing the CA's own entry leaves only the signed key, whose chain still holds the
			// CA certificate as its second element.
			keytool(store, "-delete", "-alias", "ca");
			p12 = f;
		}
		return p12;
	}

	static void keytool(String[] store, String... args) throws Exception {
		List<String> cmd = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/keytool"));
		cmd.addAll(Arrays.asList(args));
		// The keystore options are appended after the command's own arguments.
		cmd.addAll(Arrays.asList(store));
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		// The output is read before waiting, so the process cannot block on a full pipe; it
		// becomes the failure message.
		String out = new String(p.getInputStream().readAllBytes());
		if (p.waitFor() != 0)
			throw new AssertionError(out);
	}

	static KeyStore store() throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(p12())) {
			ks.load(in, P12_PWD.toCharArray());
		}
		return ks;
	}

	static String b64(byte[] b) {
		return Base64.getEncoder().encodeToString(b);
	}

	/** A CERT round sending alice.p12 with its password, the import screen in front. */
	void certRound() throws Exception {
		// The whole PKCS#12 file travels base64-encoded, with its password beside it.
		scan("<CMD VALUE=\"CERT\"><LABEL>Votre certificat</LABEL><MODE>P12</MODE><DATA>" + b64(Files.readAllBytes(p12().toPath()))
				+ "</DATA><PASSWORD>" + P12_PWD + "</PASSWORD></CMD>").front(ImportP12Activity.class);
	}

	/** On the identity picker: a new identity of that name, created from its template. */
	void newIdentity(String name) {
		// Starts a new entry from the picker's menu and takes the third row of the template list.
		phone.menuItem(4).item(R.id.ListView, 2);
		param("Nom", name);
		phone.click(R.id.BEnregistrer).run(500).front(FileSelectionActivity.class);
	}

	/** A CERT round importing alice.p12 into a new identity "Alice" (key marked M when renforced), other new identities beside. */
	Fiche importAlice(boolean renforced, String... others) throws Exception {
		certRound();
		// Opens the identity picker from the import screen.
		phone.click(R.id.fileButton);
		newIdentity("Alice");
		for (String other : others)
			newIdentity(other);
		// The first row of the picker becomes the import's target.
		phone.item(R.id.ListView, 0);
		((CheckBox) phone.front().findViewById(R.id.renforcedCheckBox)).setChecked(renforced);
		// run(1000) gives the import time to finish before its dialog is answered.
		phone.click(R.id.importButton).run(1000);
		phone.answer(DialogInterface.BUTTON_POSITIVE);
		reply().front(ShotActivity.class);
		// The identity is looked up by name among the loaded entries once the round is over.
		return Var.ListeFiches.stream().filter(f -> f.getName().equals("Alice")).findFirst().get();
	}

	@Test
	public void certIsStoredInTheChosenIdentityAndRefusedWhereOneIs() throws Exception {
		Fiche alice = importAlice(false);
		Certificate[] chain = store().getCertificateChain("alice");
		assertEquals("Alice", alice.getName());
		// The certificate, the CA certificate and the private key each land in their own param,
		// matching the keystore's bytes.
		assertArrayEquals(chain[0].getEncoded(), alice.getParam("IDCERT").getValue(alice.getuKey()));
		assertArrayEquals(chain[1].getEncoded(), alice.getParam("IDCERTCA").getValue(alice.getuKey()));
		assertArrayEquals(store().getKey("alice", P12_PWD.toCharArray()).getEncoded(), alice.getParam("IDKPRI").getValue(alice.getuKey()));
		// The site receives a bare CERT command.
		assertEquals("<CMD VALUE=\"CERT\"/>", site.received(rand).replaceAll(".*<CMDS>(.*)</CMDS>.*", "$1"));
		// the p12's password that the round carried went to no log
		assertTrue(ShadowLog.getLogs().stream().noneMatch(l -> l.msg.contains(P12_PWD)));

		int params = alice.getParams().size();
		// A second import into the same identity must be refused.
		certRound();
		phone.click(R.id.fileButton);
		phone.item(R.id.ListView, 0).click(R.id.importButton).run(1000);
		assertTrue(phone.screen(), phone.screen().contains("Cette identité contient déjà un certificat."));
		phone.answer(DialogInterface.BUTTON_POSITIVE).front(ImportP12Activity.class);
		// The refusal leaves the identity's params untouched, and nothing is sent to the site.
		assertEquals(params, alice.getParams().size());
		assertNull(site.received(rand));
	}

	@Test
	public void listSendsTheIdentitiesMatchingTheFilterWithThePickOrWithoutOnNoselect() throws Exception {
		String alice = importAlice(false, "Bob").getId();
		String list = "<CMD VALUE=\"LIST\"><LABEL>Vos certificats</LABEL><OPT>%s</OPT><CPDATA TYPE=\"IDENTITY\"><PARAMS>"
				+ "<PARAM TYPE=\"IDCERT\" SEC=\"C\" OPT=\"U\"></PARAM></PARAMS></CPDATA></CMD>";
		// The filter asks for identities that carry IDCERT, so only the one with a certificate is
		// listed.
		scan(String.format(list, "")).front(FileSelectionActivity.class);
		assertTrue(phone.screen().contains("Alice"));
		assertTrue(!phone.screen().contains("Bob"));
		phone.item(R.id.ListView, 0);
		reply().front(ShotActivity.class);
		Element sent = cmd(0);
		assertEquals("0", text(sent, "RESULT"));
		assertEquals(alice, text(sent, "SELECTED"));
		// A single CPDATA is sent, and its param text is the identity's name.
		assertEquals(1, sent.getElementsByTagName("CPDATA").getLength());
		assertEquals("Alice", text(sent, "PARAM"));

		// With NOSELECT no picker is shown, and the same list is sent without SELECTED.
		scan(String.format(list, "NOSELECT")).front(ShotActivity.class);
		sent = cmd(0);
		assertNull(text(sent, "SELECTED"));
		assertEquals(1, sent.getElementsByTagName("CPDATA").getLength());
		assertEquals("Alice", text(sent, "PARAM"));
	}

	@Test
	public void cbcSignsCiphersDeciphersWithTheIdentityKeyAndSendsHashUnsupported() throws Exception {
		String id = importAlice(false).getId();
		Certificate cert = store().getCertificate("alice");
		Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		// MSG is encrypted with the certificate's public key, to serve as UNCIPHER's input.
		c.init(Cipher.ENCRYPT_MODE, cert.getPublicKey());
		String cbc = "<CMD VALUE=\"CBC\"><TYPE>%s</TYPE><ALGO>RSA</ALGO><HASH>SHA256</HASH><PADDING>PKCS1</PADDING>%s<DATA>%s</DATA></CMD>";
		String withId = "<ID>" + id + "</ID>";
		// One scan carries four commands: SIGN has no ID and so brings up the picker, while the
		// three others name the identity.
		scan(String.format(cbc, "SIGN", "", b64(MessageDigest.getInstance("SHA-256").digest(MSG)))
				+ String.format(cbc, "CYPHER", withId, b64(MSG)) + String.format(cbc, "UNCIPHER", withId, b64(c.doFinal(MSG)))
				+ String.format(cbc, "HASH", withId, b64(MSG))).front(FileSelectionActivity.class);
		phone.item(R.id.ListView, 0);
		reply().front(ShotActivity.class);

		// the site checks the signature with the certificate sent, deciphers what was ciphered for the identity
		Certificate sentCert = CertificateFactory.getInstance("X.509").generateCertificate(new java.io.ByteArrayInputStream(site.paramBytes(rand, "IDCERT")));
		assertEquals(cert, sentCert);
		Signature s = Signature.getInstance("SHA256withRSA");
		s.initVerify(sentCert);
		s.update(MSG);
		assertEquals("0", text(cmd(0), "RESULT"));
		// The SHA-256 digest was sent for signing, yet the result verifies as a SHA256withRSA
		// signature over MSG itself.
		assertTrue(s.verify(Base64.getDecoder().decode(text(cmd(0), "DATA"))));
		c.init(Cipher.DECRYPT_MODE, (PrivateKey) store().getKey("alice", P12_PWD.toCharArray()));
		assertEquals("0", text(cmd(1), "RESULT"));
		// What the CYPHER command returned decrypts with the private key back to MSG.
		assertArrayEquals(MSG, c.doFinal(Base64.getDecoder().decode(text(cmd(1), "DATA"))));
		assertEquals("0", text(cmd(2), "RESULT"));
		assertArrayEquals(MSG, Base64.getDecoder().decode(text(cmd(2), "DATA")));
		// HASH comes back with result 10 and empty data.
		assertEquals("10", text(cmd(3), "RESULT"));
		assertEquals("", text(cmd(3), "DATA"));
	}

	@Test
	public void cbcAsksConfirmationBeforeUsingAKeyMarkedM() throws Exception {
		String id = importAlice(true).getId();
		// Ticking the box on import marks the private key M.
		assertEquals("M", Var.ListeFiches.get(0).getParam("IDKPRI").getSec());
		scan("<CMD VALUE=\"CBC\"><TYPE>SIGN</TYPE><ALGO>RSA</ALGO><HASH>SHA1</HASH><PADDING>PKCS1</PADDING><ID>" + id + "</ID><DATA>"
				+ b64(MessageDigest.getInstance("SHA-1").digest(MSG)) + "</DATA></CMD>").front(ConfirmationActivity.class);
		assertTrue(((TextView) phone.front().findViewById(R.id.text)).getText().toString().contains("Alice Martin"));
		assertNull(site.received(rand));
		// Answering yes sends the signature, which verifies against the certificate.
		send(R.id.yes).front(ShotActivity.class);
		Signature s = Signature.getInstance("SHA1withRSA");
		s.initVerify(store().getCertificate("alice"));
		s.update(MSG);
		assertTrue(s.verify(Base64.getDecoder().decode(text(cmd(0), "DATA"))));
	}
}
