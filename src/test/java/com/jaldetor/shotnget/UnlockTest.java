/*
 * Tests the password screen that guards the vault. After install and a restart the master key is
 * null, and only the right password brings back the same key and loads the lists. Two helpers give
 * a relaunched, locked phone and type and submit a password. The tests cover refusals and their
 * toasts, masking, the three-try block with its stored start time, relocking after time away, a
 * password change, and a damaged security file.
 */
package com.jaldetor.shotnget;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.TextView;

import com.jaldetor.shotnget.activity.ChangePasswordActivity;
import com.jaldetor.shotnget.activity.FilesActivity;
import com.jaldetor.shotnget.activity.HelpActivity;
import com.jaldetor.shotnget.activity.PasswordActivity;
import com.jaldetor.shotnget.activity.SettingsActivity;
import com.jaldetor.shotnget.activity.ShotActivity;
import com.jaldetor.shotnget.util.Var;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class UnlockTest {

	/** Installed with "secret12", then started anew: main screen, vault locked. */
	private static Phone relaunched(Phone phone) {
		// Launching after a second restart leaves the key unset, as asserted below, so every test
		// starts locked.
		phone.restart().install("secret12").restart().launch(null);
		phone.front(ShotActivity.class);
		assertNull(Var.security.getmKey());
		return phone;
	}

	private static Phone unlock(Phone phone, String password) {
		// run(500) lets the unlock finish before the caller reads the toast or the screen.
		return phone.type(R.id.ETMdp, password).click(R.id.BDeverouiller).run(500);
	}

	@Test
	public void wrongAndEmptyPasswordsAreRefusedTheRightOneUnlocksAndLoadsTheVault() {
		Phone phone = new Phone();
		phone.restart().install("secret12");
		byte[] masterKey = Var.security.getmKey();
		phone.restart().launch(null).menu(5);

		// A wrong and an empty password each give their own toast, and the screen and the null key
		// both stay.
		unlock(phone, "secret13");
		assertEquals("Mot de passe incorrect.", ShadowToast.getTextOfLatestToast());
		unlock(phone, "");
		assertEquals("Saisissez votre mot de passe.", ShadowToast.getTextOfLatestToast());
		phone.front(PasswordActivity.class);
		assertNull(Var.security.getmKey());

		unlock(phone, "secret12");
		phone.front(SettingsActivity.class);
		// The right password gives back the exact key created at install, sets LOADED and loads
		// the entries and the three templates.
		assertArrayEquals(masterKey, Var.security.getmKey());
		assertTrue(Var.LOADED);
		assertNotNull(Var.ListeFiches);
		assertEquals(3, Var.ListeTmplFiches.size());
	}

	@Test
	public void thePasswordIsMaskedAndTheAlertStopsBlinkingOnceTheScreenIsClosed() {
		Phone phone = relaunched(new Phone()).menu(5);
		assertTrue(((TextView) phone.front(PasswordActivity.class).findViewById(R.id.ETMdp)).getTransformationMethod() instanceof PasswordTransformationMethod);
		View alert = phone.front().findViewById(R.id.IVAlert);
		phone.back().front(ShotActivity.class);
		// The alert's visibility is read after leaving; 600 ms later it has not changed, so it no
		// longer blinks.
		int shown = alert.getVisibility();
		phone.run(600);
		assertEquals(shown, alert.getVisibility());
	}

	@Test
	public void threeWrongTriesBlockInputForSixtySeconds() {
		Phone phone = relaunched(new Phone()).menu(5);
		// Three failures hide the field and the button and show the countdown.
		for (int i = 0; i < 3; i++)
			unlock(phone, "bad");
		assertEquals(View.GONE, phone.front(PasswordActivity.class).findViewById(R.id.ETMdp).getVisibility());
		assertEquals(View.GONE, phone.front().findViewById(R.id.BDeverouiller).getVisibility());
		assertEquals(View.VISIBLE, phone.front().findViewById(R.id.TVTps).getVisibility());

		// the block holds when the screen opens again, and ends 60 s after it began
		phone.back().menu(5);
		assertEquals(View.GONE, phone.front(PasswordActivity.class).findViewById(R.id.ETMdp).getVisibility());
		// The block's start is stored in seconds under "tpsdebutblocage"; putting it 60 s in the
		// past ends the block on the next open.
		PreferenceManager.getDefaultSharedPreferences(phone.app).edit()
				.putLong("tpsdebutblocage", System.currentTimeMillis() / 1000 - 60).commit();
		phone.back().menu(5);
		assertEquals(View.VISIBLE, phone.front(PasswordActivity.class).findViewById(R.id.ETMdp).getVisibility());
		unlock(phone, "secret12").front(SettingsActivity.class);
	}

	@Test
	public void screensLockAgainAfterTheTimeoutUnlessItIsZero() {
		Phone phone = new Phone().restart().install("secret12").menu(4);
		phone.front(HelpActivity.class);
		phone.home();
		// 29 s back from the time home() left is under the timeout, so Help returns; 30 s away
		// then locks.
		Var.TPS_HOME -= 29000;
		phone.reopen().front(HelpActivity.class);
		phone.home();
		Var.TPS_HOME -= 30000;
		phone.reopen().front(PasswordActivity.class);
		assertNull(Var.security.getmKey());
		// Once unlocked, the screen that was locked comes back in front.
		unlock(phone, "secret12").front(HelpActivity.class);

		phone.back().menu(2).front(FilesActivity.class);
		phone.home();
		Var.TPS_HOME -= 31000;
		phone.reopen().front(PasswordActivity.class);
		unlock(phone, "secret12").front(FilesActivity.class);

		// A timeout of "0" turns relocking off: an hour away still reopens the files screen with
		// the key kept.
		Var.security.setTimeoutPwd("0");
		phone.home();
		Var.TPS_HOME -= 3600000;
		phone.reopen().front(FilesActivity.class);
		assertNotNull(Var.security.getmKey());
	}

	@Test
	public void afterAPasswordChangeTheVaultOpensWithTheNewPasswordOnly() {
		Phone phone = new Phone();
		phone.restart().install("secret12");
		byte[] masterKey = Var.security.getmKey();
		PreferenceActivity settings = phone.menu(5).front(SettingsActivity.class);
		Preference mdp = settings.findPreference("mdp");
		// Calls the preference's listener directly rather than clicking its row; run() lets the
		// change screen start.
		mdp.getOnPreferenceClickListener().onPreferenceClick(mdp);
		phone.run().front(ChangePasswordActivity.class);
		phone.type(R.id.ETMdpActu, "secret12").type(R.id.ETNouveauMdp, "other34").type(R.id.ETConfirm, "other34");
		phone.click(R.id.BValider).run(1000).front(SettingsActivity.class);

		phone.restart().launch(null).menu(5);
		// After a restart the old password is refused, and the new one opens the same key.
		unlock(phone, "secret12").front(PasswordActivity.class);
		unlock(phone, "other34").front(SettingsActivity.class);
		assertArrayEquals(masterKey, Var.security.getmKey());
	}

	@Test
	public void aDamagedSecurityFileIsReplacedByItsBackupCopy() throws Exception {
		Phone phone = new Phone().restart().install("secret12");
		try (FileOutputStream out = phone.app.openFileOutput("security.xml", 0)) {
			// security.xml is overwritten with 64 zero bytes; the unlock still reaching settings
			// shows the security data was recovered.
			out.write(new byte[64]);
		}
		phone.restart().launch(null).menu(5);
		unlock(phone, "secret12").front(SettingsActivity.class);
	}
}
