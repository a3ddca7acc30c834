/*
 * Tests PAY commands scanned from a site, using SiteCmdTest's scan, reply, cmd, text, sent, site
 * and rand. In the first round there is no card yet: the app offers to create one, and the test
 * fills its fields, sets the expiry with the date picker and saves. It then sees the PAY screen,
 * confirms, and checks the sent request and the trace. A second scan of the same command picks the
 * stored card and checks that no card was added. The second test scans from a host without https
 * and expects a refusal toast and a trace.
 */
package com.jaldetor.shotnget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.DatePicker;
import android.widget.ListView;

import com.jaldetor.shotnget.activity.FileDetailActivity;
import com.jaldetor.shotnget.activity.PaymentActivity;
import com.jaldetor.shotnget.activity.ShotActivity;
import com.jaldetor.shotnget.activity.ValidationActivity;
import com.jaldetor.shotnget.data.Fiche;
import com.jaldetor.shotnget.data.Param;
import com.jaldetor.shotnget.util.Var;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** PAY rounds: a card created or chosen, the amount confirmed, the card sent; refused off https. */
@RunWith(RobolectricTestRunner.class)
public class PayRoundTest extends SiteCmdTest {

	/**
	 * The label, bank name and bank URL carry &amp; escapes; payScreen checks they are shown
	 * unescaped.
	 */
	static final String PAY = "<CMD VALUE=\"PAY\"><LABEL>Commande 42 &amp; port</LABEL><AMOUNT>12.5</AMOUNT><CURRENCY>EUR</CURRENCY>"
			+ "<BANKNAME>Banque Dupont &amp; fils</BANKNAME><BANKURL>https://bank.example/?a=1&amp;b=2</BANKURL></CMD>";

	/** The PAY screen in front shows the site's label, amount, currency and bank, each whole. */
	void payScreen() {
		phone.front(PaymentActivity.class);
		String screen = phone.screen();
		// Amount and currency are shown joined by one space, as "12.5 EUR".
		assertTrue(screen, screen.contains("Commande 42 & port") && screen.contains("12.5 EUR")
				&& screen.contains("Banque Dupont & fils") && screen.contains("https://bank.example/?a=1&b=2"));
	}

	/** Suivant on the PAY screen, Valider on the summary, the amount confirmed: the final request is sent. */
	void confirm() {
		phone.click(R.id.BSuivant).run(500).front(ValidationActivity.class);
		phone.click(R.id.BValider);
		// Valider alone sends nothing: a dialog repeating the amount must be confirmed first.
		assertTrue(phone.screen(), phone.screen().contains("Confirmez-vous le paiement de 12.5 EUR ?"));
		phone.answer(DialogInterface.BUTTON_POSITIVE);
		// reply() stands for the site's answer, after which the scan screen is back in front.
		reply().front(ShotActivity.class);
	}

	@Test
	public void aNewCardThenTheStoredOneIsSentOnceTheAmountIsConfirmed() throws Exception {
		scan(PAY, "https://shop.example", "S");
		assertTrue(phone.screen(), phone.screen().contains("Vous n'avez aucune carte bancaire"));
		phone.answer(DialogInterface.BUTTON_POSITIVE).front(FileDetailActivity.class);
		param("Nom", "Ma carte");
		// The number is typed with spaces and is sent with them unchanged, as checked below.
		param("Numéro de carte", "4970 1000 0000 0063");
		param("Cryptogramme visuel", "123");
		ListView list = phone.front().findViewById(R.id.ListView);
		// The expiry row is found by its param type CCEXPIRY and tapped to open the date picker.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (list.getAdapter().getItem(i) instanceof Param && "CCEXPIRY".equals(((Param) list.getAdapter().getItem(i)).getType()))
				phone.item(R.id.ListView, i);
		((DatePicker) phone.front().findViewById(R.id.DPDate)).updateDate(2029, 10, 1);
		phone.click(R.id.BValider).click(R.id.BEnregistrer).run(500);
		payScreen();
		assertTrue(phone.screen().contains("Carte choisie : Ma carte"));
		confirm();
		Fiche card = Var.ListeFiches.get(0);
		assertEquals("11/29", card.GetParamValue("CCEXPIRY"));
		assertEquals("12.5", text(cmd(0), "AMOUNT"));
		assertEquals("EUR", text(cmd(0), "CURRENCY"));
		assertEquals("Commande 42 & port", text(cmd(0), "LABEL"));
		assertEquals("4970 1000 0000 0063", sent("CCNUMBER"));
		assertEquals("11/29", sent("CCEXPIRY"));
		assertEquals("123", sent("CCCVV"));
		assertEquals("2", Var.traces.get(0).getEvent());
		// The trace holds the host, amount, currency, the card masked down to its last four
		// digits, and rand last.
		assertEquals("shop.example;12.5;EUR;xxxx xxxx xxxx 0063; ; ;;" + rand, Var.traces.get(0).getValue());

		// The same command again: the card now exists, so it is chosen from the list rather than
		// created.
		scan(PAY, "https://shop.example", "S");
		payScreen();
		phone.click(R.id.BSelectCarte);
		phone.item(R.id.ListView, 0);
		assertTrue(phone.screen().contains("Carte choisie : Ma carte"));
		confirm();
		assertEquals("4970 1000 0000 0063", sent("CCNUMBER"));
		// Still one entry, so the second round added no card.
		assertEquals(1, Var.ListeFiches.size());
	}

	@Test
	public void payIsRefusedUnlessTheSignedHostIsHttps() throws Exception {
		// This scan gives no https host, so the command is refused before the PAY screen.
		scan(PAY).front(ShotActivity.class);
		assertEquals("Le paiement n'est possible que sur une connexion sécurisée (https).", ShadowToast.getTextOfLatestToast());
		// Exactly one request for this rand reaches the site: the refusal sent back.
		assertEquals(1, site.requests(rand).size());
		// The trace records the code 8 just before rand.
		assertTrue(Var.traces.get(0).getValue(), Var.traces.get(0).getValue().contains(";8;" + rand));
	}
}
