package com.jaldetor.shotnget;

import static org.junit.Assert.assertEquals;

import android.net.Uri;

import com.jaldetor.shotnget.activity.UrlActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: launches the app as the launcher does (or opens the URI that -Dshotnget.uri gives),
 * lets the splash time pass, prints the screen in front and draws it into -Dshotnget.png
 * (target/screen.png). On a new install that is the welcome page.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		String uri = System.getProperty("shotnget.uri", "");
		Phone phone = new Phone().launch(uri.isEmpty() ? null : Uri.parse(uri));
		System.out.println(phone.screen());
		phone.picture(System.getProperty("shotnget.png", "target/screen.png"));
		if (uri.isEmpty())
			assertEquals(UrlActivity.class, phone.front().getClass());
	}
}
