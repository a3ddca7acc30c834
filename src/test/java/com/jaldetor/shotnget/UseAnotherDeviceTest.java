package com.jaldetor.shotnget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.jaldetor.shotnget.activity.NavigationActivity;
import com.jaldetor.shotnget.activity.PluginActivity;
import com.jaldetor.shotnget.util.Var;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.w3c.dom.Document;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.function.BooleanSupplier;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

import stub.StandInServer;

/** The browser's "use another device": the page is filled from another phone's vault through the relay. */
@RunWith(RobolectricTestRunner.class)
public class UseAnotherDeviceTest {

	private static final String LOGIN = "<CPDATA TYPE=\"WEBACCOUNT\"><PARAMS><PARAM NAME=\"IDUID\" TYPE=\"IDUID\" SEC=\"C\" OPT=\"UW\">bob</PARAM>"
			+ "<PARAM NAME=\"PWD\" TYPE=\"PWD\" SEC=\"M\" OPT=\"UW\"></PARAM></PARAMS></CPDATA>";

	private StandInServer server;
	private Phone phone;
	private String script;
	/** The round's commands as the other phone got them, and its URLSIGN. */
	private volatile String commands, urlsign;

	@Before
	public void setUp() throws Exception {
		server = StandInServer.start();
		server.pointHostsHere();
		phone = new Phone();
		script = new String(Files.readAllBytes(Paths.get("src/main/res/raw/navigation.js")), StandardCharsets.UTF_8);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void theOtherPhonesEntryFillsThePage() throws Exception {
		phone.install("secret12");
		WebView web = open("http://site.example/login");
		useAnotherDevice(web);
		until(() -> phone.front().findViewById(R.id.qrcodeImageView).getVisibility() == View.VISIBLE);
		otherPhone(true, "NAME", "P", "MUW", "site", "WAURL", "P", "W", "http://site.example/", "IDUID", "C", "UW", "bob", "PWD", "M", "UW", "pw1");
		until(() -> phone.front() instanceof NavigationActivity);

		String xml = setdata(web);
		assertTrue(xml, xml.contains(">bob<") && xml.contains(">pw1<"));
		assertEquals(0, Var.settings.getCPlugin()); // counted on the other phone
		// what the other phone was handed: this phone's key to encrypt for (signed), the page's form to fill
		String kpub = Base64.getEncoder().encodeToString(Var.security.getPukey());
		assertTrue(urlsign, urlsign.contains(",P,") && urlsign.endsWith("," + kpub));
		assertTrue(commands, commands.contains("<KPUB>" + kpub + "</KPUB><URL>http://site.example/login</URL>"));
		assertTrue(commands, commands.contains("<CMD VALUE=\"READ\"><CPDATA TYPE=\"WEBACCOUNT\"") && commands.contains(">bob</PARAM>"));
	}

	@Test
	public void nothingIsFilledWhenNobodyScansTheOtherPhoneRefusesOrTheRelayIsDown() throws Exception {
		phone.install("secret12");
		WebView web = open("http://site.example/login");
		server.relay.hold(1000);
		useAnotherDevice(web); // nobody scans: the relay gives up on INIT
		until(() -> phone.front().findViewById(R.id.qrcodeImageView).getVisibility() == View.VISIBLE);
		phone.run(1500).back();
		assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("shotnget_getFormToFill();"));

		useAnotherDevice(web); // the other phone takes the round, its user says no: no answer
		until(() -> phone.front().findViewById(R.id.qrcodeImageView).getVisibility() == View.VISIBLE);
		otherPhone(false);
		until(() -> commands != null);
		phone.run(1500).back();
		assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("shotnget_getFormToFill();"));

		server.stop(); // no relay: no QR code
		useAnotherDevice(web);
		phone.run(1000);
		assertEquals(View.VISIBLE, phone.front(PluginActivity.class).findViewById(R.id.loadingProgressBar).getVisibility());
		assertEquals(View.GONE, phone.front().findViewById(R.id.qrcodeImageView).getVisibility());
		phone.back();
		assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("shotnget_getFormToFill();"));
		assertEquals(0, Var.settings.getCPlugin());
	}

	private WebView open(String address) {
		phone.menu(3);
		phone.click(R.id.urlTextView).type(R.id.urlEditText, address).click(R.id.urlButton);
		return (WebView) phone.front(NavigationActivity.class).findViewById(R.id.navigationWebView);
	}

	/** Plus-menu "use another device", then the page script's navigation with the page's form. */
	private void useAnotherDevice(WebView web) {
		phone.menu(phone.app.getString(R.string.useAnotherDevice));
		assertEquals("javascript:" + script + "shotnget_getFormToFill();", shadowOf(web).getLastLoadedUrl());
		String url = "shotnget://localhost/?file=" + Base64.getEncoder().encodeToString(LOGIN.getBytes(StandardCharsets.UTF_8));
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url));
		phone.run();
		phone.front(PluginActivity.class);
	}

	private void until(BooleanSupplier done) {
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++)
			phone.run(100);
		assertTrue(phone.screen(), done.getAsBoolean());
	}

	/** The entry XML of the shotnget_setdata call, after the page script, last loaded into the page. */
	private String setdata(WebView web) {
		String url = shadowOf(web).getLastLoadedUrl(), head = "javascript:" + script + "shotnget_setdata(\"";
		assertTrue(url, url.startsWith(head) && url.endsWith("\");"));
		return new String(Base64.getDecoder().decode(url.substring(head.length(), url.length() - 3)), StandardCharsets.UTF_8);
	}

	/**
	 * The other phone, as its round runs (ShotActivity, XmlReq, InitCmd, ReadCmd2, Fiche and Sec): it
	 * scans the QR code, posts its INIT, takes PLUGIN and READ, and if its user picks an entry, sends
	 * it back as its final request, encrypted for the URLSIGN's key: UKEY the RSA-encrypted record
	 * key, each value not of SEC "P" AES-CBC under it. params: (type, sec, opt, value) each.
	 */
	private void otherPhone(boolean answers, String... params) throws Exception {
		String qr = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(new BufferedImageLuminanceSource(
				ImageIO.read(server.qrPng(server.relay.lastRand()).toFile()))))).getText();
		String endpoint = qr.substring(0, qr.indexOf('?')), rand = qr.substring(qr.indexOf("shotnget=") + 9);
		String head = "<?xml version='1.0' encoding='UTF-8' standalone='yes' ?><CPTOSRV><VER>2.1.5</VER><RAND>" + rand + "</RAND><CMDS>";
		new Thread(() -> {
			try {
				commands = post(endpoint, head + "<CMD VALUE=\"INIT\"><IMEI>490154203237518</IMEI><MODEL>Pixel</MODEL><OS>Android 35</OS>"
						+ "<CERT></CERT><KPUB></KPUB><LANG>français</LANG><COUNTRY>France</COUNTRY></CMD></CMDS></CPTOSRV>");
				Document d = DocumentBuilderFactory.newDefaultInstance().newDocumentBuilder()
						.parse(new ByteArrayInputStream(commands.getBytes(StandardCharsets.UTF_8)));
				urlsign = d.getElementsByTagName("URLSIGN").item(0).getTextContent();
				if (!answers)
					return;
				byte[] key = new byte[16];
				new SecureRandom().nextBytes(key);
				Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding"), aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
				rsa.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(
						new X509EncodedKeySpec(Base64.getDecoder().decode(urlsign.split(",")[4]))));
				StringBuilder entry = new StringBuilder("<CMD VALUE=\"READ\"><CPDATAS><CPDATA TYPE=\"WEBACCOUNT\" ID=\"4\"><UKEY>")
						.append(Base64.getEncoder().encodeToString(rsa.doFinal(key))).append("</UKEY><PARAMS>");
				for (int i = 0; i < params.length; i += 4) {
					aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(new byte[16]));
					entry.append("<PARAM ID=\"4_P").append(i / 4 + 1).append("\" NAME=\"").append(params[i]).append("\" TYPE=\"").append(params[i])
							.append("\" SEC=\"").append(params[i + 1]).append("\" OPT=\"").append(params[i + 2]).append("\">")
							.append(params[i + 1].equals("P") ? params[i + 3]
									: Base64.getEncoder().encodeToString(aes.doFinal(params[i + 3].getBytes(StandardCharsets.UTF_8))))
							.append("</PARAM>");
				}
				post(endpoint, head + entry + "</PARAMS></CPDATA></CPDATAS></CMD></CMDS></CPTOSRV>");
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}).start();
	}

	private static String post(String url, String body) throws Exception {
		return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url)).POST(HttpRequest.BodyPublishers.ofString(body)).build(),
				HttpResponse.BodyHandlers.ofString()).body();
	}
}
