package com.jaldetor.shotnget;

import static org.junit.Assert.assertEquals;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;

import org.htmlunit.MockWebConnection;
import org.htmlunit.WebClient;
import org.htmlunit.WebRequest;
import org.htmlunit.WebWindow;
import org.htmlunit.html.HtmlInput;
import org.htmlunit.html.HtmlPage;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Runs res/raw/navigation.js in HtmlUnit on a login page, as NavigationActivity calls it:
 * "javascript:" + script + "shotnget_getFormToFill();" and + "shotnget_setdata(\"b64\");".
 */
public class NavigationScriptTest {

	/**
	 * One form holds a text field prefilled with "alice", an empty password field and a submit
	 * button.
	 */
	private static final String PAGE = "<html><body><form action='/login' method='post'>"
			+ "<input type='text' name='username' value='alice'>"
			+ "<input type='password' name='pass'>"
			+ "<input type='submit' value='OK'></form></body></html>";

	private WebClient client;
	/** The shotnget:// URL the page navigated to, kept from loading as shouldOverrideUrlLoading does. */
	private String shotngetUrl;
	private HtmlPage page;
	private String js;

	@Before
	public void setUp() throws Exception {
		// The path is relative to the working directory, so the test must run from the module
		// root.
		js = new String(Files.readAllBytes(Paths.get("src/main/res/raw/navigation.js")), StandardCharsets.UTF_8);
		client = new WebClient() {
			@Override
			public void download(WebWindow window, String target, WebRequest request, boolean checkHash,
					String forceAttachment, String description) {
				// Every other URL goes through the normal download path.
				if (request.getUrl().toString().startsWith("shotnget://")) {
					shotngetUrl = request.getUrl().toString();
				} else {
					super.download(window, target, request, checkHash, forceAttachment, description);
				}
			}
		};
		MockWebConnection connection = new MockWebConnection();
		// The mock connection answers only this URL, so the page loads without a network.
		connection.setResponse(new URL("http://site.example/login"), PAGE);
		client.setWebConnection(connection);
		page = client.getPage("http://site.example/login");
	}

	@After
	public void tearDown() {
		client.close();
	}

	@Test
	public void getFormToFillNavigatesWithTheFormAsCpdata() {
		page.executeJavaScript(js + "shotnget_getFormToFill();");

		String url = shotngetUrl;
		String prefix = "shotnget://localhost/?file=";
		// The check is done on the prefix alone, so a wrong scheme or query shows up as a plain
		// string difference.
		assertEquals(prefix, url.substring(0, prefix.length()));
		String xml = new String(Base64.getDecoder().decode(url.substring(prefix.length())), StandardCharsets.UTF_8);
		// The text field becomes IDUID (SEC C) carrying "alice"; the password field becomes PWD
		// (SEC M), empty because the field had no value.
		assertEquals("<CPDATA TYPE=\"WEBACCOUNT\"><PARAMS>"
				+ "<PARAM NAME=\"IDUID\" TYPE=\"IDUID\" SEC=\"C\" OPT=\"UW\">alice</PARAM>"
				+ "<PARAM NAME=\"PWD\" TYPE=\"PWD\" SEC=\"M\" OPT=\"UW\"></PARAM>"
				+ "</PARAMS></CPDATA>", xml);
	}

	@Test
	public void setdataFillsTheFieldsByParamType() {
		// As Fiche.serialiser() writes an entry
		String xml = "<?xml version='1.0' encoding='UTF-8' standalone='yes' ?>"
				+ "<CPDATA TYPE=\"WEBACCOUNT\" ID=\"F1\"><UKEY></UKEY><PARAMS>"
				+ "<PARAM ID=\"F1_P1\" NAME=\"NAME\" TYPE=\"NAME\" DISPLAYNAME=\"Nom\" SEC=\"P\" OPT=\"MUW\" KB=\"1\">site.example</PARAM>"
				+ "<PARAM ID=\"F1_P2\" NAME=\"IDMAIL\" TYPE=\"IDMAIL\" SEC=\"C\" OPT=\"NUW\" KB=\"3\">bob@site.example</PARAM>"
				+ "<PARAM ID=\"F1_P3\" NAME=\"PWD\" TYPE=\"PWD\" SEC=\"M\" OPT=\"UW\" KB=\"30\">s&amp;cr\u00e8t</PARAM>"
				+ "</PARAMS></CPDATA>";
		// Base64 has no quotes or backslashes, so it fits inside the double-quoted JavaScript
		// string literal.
		String b64 = Base64.getEncoder().encodeToString(xml.getBytes(StandardCharsets.UTF_8));

		page.executeJavaScript(js + "shotnget_setdata(\"" + b64 + "\");");

		// The username field gets the IDMAIL value, not the NAME value "site.example": fields are
		// matched by param type.
		assertEquals("bob@site.example", ((HtmlInput) page.getElementsByName("username").get(0)).getValue());
		// The &amp; entity comes out as "&" and the UTF-8 "è" survives the Base64 decoding.
		assertEquals("s&cr\u00e8t", ((HtmlInput) page.getElementsByName("pass").get(0)).getValue());
	}
}
