/*
 * Plays three AUTH rounds against the site and phone that RoundTest provides. newAccount drives a
 * NEW command through the entry, summary and send screens. Each test then checks the values sent
 * and what the stored entry holds. The other two tests start from that saved account and answer a
 * NONE or CHANGE command by picking it from the list.
 */
package com.jaldetor.shotnget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.jaldetor.shotnget.activity.FileDetailActivity;
import com.jaldetor.shotnget.activity.FileSelectionActivity;
import com.jaldetor.shotnget.activity.ShotActivity;
import com.jaldetor.shotnget.activity.ValidationActivity;
import com.jaldetor.shotnget.data.Fiche;
import com.jaldetor.shotnget.util.Var;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** AUTH rounds: a new account, a stored one, a changed password. */
@RunWith(RobolectricTestRunner.class)
public class AuthRoundTest extends RoundTest {

	/**
	 * Builds an AUTH command with an empty PWD param and SIZEPWD 12, which the tests check as the
	 * length of the password sent. The login is inserted as written, so it must already be
	 * XML-escaped: "alice&amp;co" reads back as "alice&co".
	 */
	static String auth(String opt, String login) {
		return "<CMD VALUE=\"AUTH\"><LABEL>Espace clients &amp; partenaires</LABEL><TYPEPWD>3</TYPEPWD><SIZEPWD>12</SIZEPWD>"
				+ "<OPT>" + opt + "</OPT><CPDATA TYPE=\"WEBACCOUNT\"><PARAMS><PARAM TYPE=\"IDUID\" SEC=\"C\" OPT=\"UW\">" + login
				+ "</PARAM><PARAM TYPE=\"PWD\" SEC=\"M\" OPT=\"UW\"></PARAM></PARAMS></CPDATA></CMD>";
	}

	/** AUTH NEW as a user answers it: the proposed account, Suivant, then Valider on the summary. */
	Fiche newAccount() throws Exception {
		scan(auth("NEW", "alice&amp;co")).front(FileDetailActivity.class);
		phone.click(R.id.BEnregistrer).run(1000).front(ValidationActivity.class);
		send(R.id.BValider).front(ShotActivity.class);
		// The new entry is the last one in Var.ListeFiches.
		return Var.ListeFiches.get(Var.ListeFiches.size() - 1);
	}

	@Test
	public void newAccountIsSentThenSavedOnResp0() throws Exception {
		Fiche account = newAccount();
		assertTrue(site.received(rand).contains("<LABEL>Espace clients &amp; partenaires</LABEL>"));
		assertEquals("alice&co", sent("IDUID"));
		assertEquals(12, sent("PWD").length());
		// The request at index 1 must not contain the password text itself.
		assertFalse(site.requests(rand).get(1).contains(sent("PWD")));
		assertEquals(1, Var.ListeFiches.size());
		assertEquals(sent("PWD"), account.GetParamValue("PWD"));
		assertEquals("alice&co", account.GetParamValue("IDUID"));
	}

	@Test
	public void storedAccountOfTheSiteIsSent() throws Exception {
		Fiche account = newAccount();
		// With an empty login and NONE, the choice is left to the list, where entry 0 is the only
		// account.
		scan(auth("NONE", "")).front(FileSelectionActivity.class);
		phone.item(R.id.ListView, 0);
		reply().front(ShotActivity.class);
		assertEquals("alice&co", sent("IDUID"));
		assertEquals(account.GetParamValue("PWD"), sent("PWD"));
	}

	@Test
	public void changedPasswordIsSavedAndSent() throws Exception {
		Fiche account = newAccount();
		String old = account.GetParamValue("PWD");
		scan(auth("CHANGE", "")).front(FileSelectionActivity.class);
		phone.item(R.id.ListView, 0).front(ValidationActivity.class);
		send(R.id.BValider).front(ShotActivity.class);
		Fiche saved = Var.ListeFiches.get(0);
		assertNotEquals(old, sent("PWD"));
		assertEquals(12, sent("PWD").length());
		assertEquals(sent("PWD"), saved.GetParamValue("PWD"));
		// The previous password moves to OLDPWD while PWD takes the new one.
		assertEquals(old, saved.GetParamValue("OLDPWD"));
	}
}
