package com.jaldetor.shotnget;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListView;

import com.jaldetor.shotnget.activity.ShotActivity;
import com.jaldetor.shotnget.data.Param;
import com.jaldetor.shotnget.thread.RequestThread;

import org.junit.After;
import org.junit.Before;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import stub.StandInServer;

/**
 * A site round run as a user runs it: the stand-in site is started and the hosts pointed at it
 * before the app, the app installed (main screen in front), then each round scans the QR code of
 * a new site session on the main screen. The command tests extend it.
 */
public abstract class RoundTest {

	protected static final String PWD = "secret12";
	protected StandInServer site;
	protected Phone phone;
	/** The rand of the last session. */
	protected String rand;

	@Before
	public void startSiteAndApp() throws Exception {
		site = StandInServer.start();
		site.pointHostsHere();
		phone = new Phone().install(PWD);
	}

	@After
	public void stopSite() {
		site.stop();
	}

	/** A new site session sending these commands (CMD elements) after INIT, its QR code set for the scanner. */
	protected String session(String cmds) throws Exception {
		rand = site.newSession(cmds);
		System.setProperty("shotnget.scan", site.qrPng(rand).toString());
		return rand;
	}

	/** Scans the session's QR code on the main screen and lets the round reach its next screen. */
	protected Phone scan(String cmds) throws Exception {
		session(cmds);
		phone.front(ShotActivity.class);
		return send(R.id.BShot);
	}

	/** Clicks a button of the screen in front and lets the request it makes to the site be answered. */
	protected Phone send(int id) {
		phone.click(id);
		return reply();
	}

	/**
	 * Lets the app's requests to the site (RequestThread) end and their replies be handled: time
	 * passes until no request runs and the main looper holds no reply left to handle, so the
	 * round's next screen is in front.
	 */
	protected Phone reply() {
		phone.run(200).until(RoundTest::settled);
		return phone;
	}

	/** No request to the site runs and no reply is left to handle on the main looper. */
	static boolean settled() {
		return !Phone.running(RequestThread.class) && shadowOf(Looper.getMainLooper()).isIdle();
	}

	/** Edits the parameter shown under that name in the list in front: its row, the value typed, Valider. */
	protected Phone param(String name, String value) {
		ListView list = phone.front().findViewById(R.id.ListView);
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (list.getAdapter().getItem(i) instanceof Param && name.equals(((Param) list.getAdapter().getItem(i)).getDisplayname()))
				return phone.item(R.id.ListView, i).type(R.id.ETValue, value).click(R.id.BValider);
		throw new AssertionError("no parameter " + name + " in " + phone.screen());
	}

	/** Value (decrypted) of the parameter of that type in the last final request the site received, or null. */
	protected String sent(String type) throws Exception {
		NodeList l = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new InputSource(new StringReader(site.received(rand)))).getElementsByTagName("PARAM");
		for (int i = 0; i < l.getLength(); i++)
			if (type.equals(((Element) l.item(i)).getAttribute("TYPE")))
				return l.item(i).getTextContent();
		return null;
	}
}
