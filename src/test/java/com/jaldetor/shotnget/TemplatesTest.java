/*
 * After a fresh install, the new-entry rows are built from Var.ListeTmplFiches through
 * ModelsAdapter; the test checks their names, in order, and that each row has an icon. It then
 * checks that every template parameter has an id under its template and all of its type, sec, opt
 * and kb fields set. Last, DataManager.GetTmplParam must find parameters by type, with the kb
 * values asserted for PWD and IDCERT.
 */
package com.jaldetor.shotnget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.jaldetor.shotnget.adapter.ModelsAdapter;
import com.jaldetor.shotnget.data.DataManager;
import com.jaldetor.shotnget.data.Fiche;
import com.jaldetor.shotnget.data.Param;
import com.jaldetor.shotnget.util.Var;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TemplatesTest {

	@Test
	public void theVaultLoadsTheTemplatesWithIconsAndTheParamsTheCodeNames() {
		Phone phone = new Phone().restart().install("secret12");
		// the rows of the new-entry screen (TmplListActivity)
		ModelsAdapter models = new ModelsAdapter(Var.ListeTmplFiches, phone.front());
		StringBuilder names = new StringBuilder();
		for (int i = 0; i < models.getCount(); i++) {
			// With a null convertView and parent, each call inflates a new row.
			View row = models.getView(i, null, null);
			names.append(((TextView) row.findViewById(R.id.TVName)).getText()).append(';');
			assertNotNull(((ImageView) row.findViewById(R.id.IVType)).getDrawable());
		}
		assertEquals("Compte web;Carte bancaire;Identit\u00e9;", names.toString());

		for (Fiche t : Var.ListeTmplFiches)
			for (Param p : t.getParams()) {
				// Each parameter id starts with its template's id followed by "_P".
				assertTrue(p.getId(), p.getId().startsWith(t.getId() + "_P"));
				assertTrue(p.getId(), p.getType() != null && p.getSec() != null && !p.getOpt().isEmpty() && !p.getKb().isEmpty());
			}
		for (String type : new String[] { "NAME", "GROUP", "WAURL", "IDUID", "IDMAIL", "OLDPWD", "CCNUMBER", "IDCERTCA", "IDKPRI" })
			assertNotNull(type, DataManager.GetTmplParam(type));
		assertEquals("30", DataManager.GetTmplParam("PWD").getKb());
		assertEquals("50", DataManager.GetTmplParam("IDCERT").getKb());
	}
}
