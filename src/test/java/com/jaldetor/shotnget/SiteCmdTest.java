package com.jaldetor.shotnget;

import com.jaldetor.shotnget.activity.ShotActivity;

import org.w3c.dom.Element;
import org.xml.sax.InputSource;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

/** Rounds of the other commands: sessions signed for another host or server type, the commands the site received. */
public abstract class SiteCmdTest extends RoundTest {

	/** Scans the QR code of a session whose URLSIGN names that host and server type ("S", or "P" for PLUGIN). */
	protected Phone scan(String cmds, String host, String type) throws Exception {
		rand = site.newSession(cmds, host, type);
		System.setProperty("shotnget.scan", site.qrPng(rand).toString());
		phone.front(ShotActivity.class);
		return send(R.id.BShot);
	}

	/** The i-th CMD of the last request the site received, as sent (PARAM values still ciphered). */
	protected Element cmd(int i) throws Exception {
		java.util.List<String> requests = site.requests(rand);
		return (Element) DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new InputSource(new StringReader(requests.get(requests.size() - 1)))).getElementsByTagName("CMD").item(i);
	}

	/** Text of the first element with that tag under e, or null. */
	static String text(Element e, String tag) {
		return e.getElementsByTagName(tag).getLength() == 0 ? null : e.getElementsByTagName(tag).item(0).getTextContent();
	}
}
