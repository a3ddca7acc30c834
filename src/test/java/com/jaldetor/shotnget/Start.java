package com.jaldetor.shotnget;

import static org.junit.Assert.assertEquals;

import android.net.Uri;

import com.jaldetor.shotnget.activity.UrlActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import stub.StandInServer;

/**
 * The start: launches the app as the launcher does (or opens the URI that -Dshotnget.uri gives),
 * lets the splash time pass, prints the screen in front and draws it into -Dshotnget.png
 * (target/screen.png). On a new install that is the welcome page. -Dshotnget.site (CMD elements)
 * first starts the stand-in site with a session sending them, whose QR code the scanner then reads.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		String cmds = System.getProperty("shotnget.site");
		if (cmds != null) {
			StandInServer site = StandInServer.start();
			site.pointHostsHere();
			String rand = site.newSession(cmds);
			System.setProperty("shotnget.scan", site.qrPng(rand).toString());
			System.out.println("site: " + site.qrText(rand) + "\nQR: " + site.qrPng(rand) + "\nlink: " + site.shotngetLink(rand));
		}
		String uri = System.getProperty("shotnget.uri", "");
		Phone phone = new Phone().launch(uri.isEmpty() ? null : Uri.parse(uri));
		System.out.println(phone.screen());
		phone.picture(System.getProperty("shotnget.png", "target/screen.png"));
		if (uri.isEmpty())
			assertEquals(UrlActivity.class, phone.front().getClass());
	}
}
