/*
 * Walks a fresh install through its first launch: welcome page, terms, password creation, then the
 * main screen. A local HTTP server receives the host lookups, so the test can check which request
 * setup makes. A second launch must go straight to the main screen with the security data read
 * back. Two smaller tests check that every password field is masked and that refused terms close
 * the app and are asked again.
 */
package com.jaldetor.shotnget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;
import android.text.method.PasswordTransformationMethod;
import android.webkit.WebView;
import android.widget.TextView;

import com.jaldetor.shotnget.activity.CGUActivity;
import com.jaldetor.shotnget.activity.ChangePasswordActivity;
import com.jaldetor.shotnget.activity.ShotActivity;
import com.jaldetor.shotnget.activity.UrlActivity;
import com.jaldetor.shotnget.util.Sec;
import com.jaldetor.shotnget.util.Var;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stub.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class FirstLaunchTest {

	@Test
	public void welcomeTermsPasswordThenMainScreenAndSecondLaunchGoesStraightThere() throws Exception {
		StandInServer server = StandInServer.start();
		// Host lookups resolve to this server until the finally block stops it, even if an
		// assertion fails.
		server.pointHostsHere();
		try {
			// No install step, so the app starts as on a first launch.
			Phone phone = new Phone().restart().launch(null);
			assertTrue(Phone.page((WebView) phone.front(UrlActivity.class).findViewById(R.id.WVView)).startsWith("Bienvenue"));
			phone.click(R.id.BSuivant);
			assertTrue(Phone.page((WebView) phone.front(CGUActivity.class).findViewById(R.id.WVConditions)).startsWith("Conditions d'utilisation"));
			phone.click(R.id.BAccepter);
			phone.front(ChangePasswordActivity.class);
			// A confirmation that differs from the new password is refused with a toast.
			phone.type(R.id.ETNouveauMdp, "secret12").type(R.id.ETConfirm, "secret13").click(R.id.BValider);
			assertEquals("Les deux nouveaux mots de passe ne sont pas identiques.", ShadowToast.getTextOfLatestToast());
			// run(1000) lets the setup finish before the main screen is expected.
			phone.type(R.id.ETConfirm, "secret12").click(R.id.BValider).run(1000);
			phone.front(ShotActivity.class);
			// Setup must have requested the blacklist path; the server's log is the failure
			// message.
			assertTrue(server.log().toString(), server.log().stream().anyMatch(l -> l.endsWith("/sec/blacklist.php")));

			// security.xml as a new process reads it: salt, password hash, master key, RSA key pair
			phone.restart().launch(null);
			phone.front(ShotActivity.class);
			// The stored password is the transform of the salt and the password typed, so it
			// matches only if both were read back.
			assertEquals(Sec.transformerPwd(Var.security.getsalt(), "secret12"), Var.security.getPwd());
			assertFalse(Var.security.getCryptedMasterKey().isEmpty());
			assertFalse(Var.security.serializerPikey().isEmpty());
			assertNotNull(Var.security.getPukey());
		} finally {
			server.stop();
		}
	}

	@Test
	public void thePasswordFieldsAreMaskedOnBothKeyboards() {
		Phone phone = new Phone().restart().launch(null).click(R.id.BSuivant).click(R.id.BAccepter);
		// 0 stands for the keyboard shown at first, with no click; then the numeric and alphabetic
		// keyboards are tried in turn.
		for (int keyboard : new int[] {0, R.id.BNum, R.id.BAlpha}) {
			if (keyboard != 0)
				phone.click(keyboard);
			for (int field : new int[] {R.id.ETMdpActu, R.id.ETNouveauMdp, R.id.ETConfirm})
				assertTrue(((TextView) phone.front(ChangePasswordActivity.class).findViewById(field)).getTransformationMethod() instanceof PasswordTransformationMethod);
		}
	}

	@Test
	public void refusedTermsCloseTheAppAndAreAskedAgainAtNextLaunch() {
		Phone phone = new Phone().restart().launch(null).click(R.id.BSuivant).click(R.id.BRefuser);
		// Refusing leaves no activity in front.
		assertNull(phone.front());
		// No terms version is recorded as accepted (0 is also the value when the key is absent).
		assertEquals(0, PreferenceManager.getDefaultSharedPreferences(phone.app).getInt("versionCGUChecked", 0));
		phone.restart().launch(null);
		// The terms screen comes back on the next launch.
		phone.front(CGUActivity.class);
	}
}
