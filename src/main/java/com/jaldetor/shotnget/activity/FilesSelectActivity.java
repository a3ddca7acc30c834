/*
 * Lets the user tick several fiches, grouped in sections by type, and returns their ids to the
 * caller. MAJLVFiches drops fiches whose type occurs in the "typesException" extra and groups the
 * rest by type. It names each group after the matching template in Var.ListeTmplFiches, orders
 * groups by that name and fiches by name, then fills a SectionedListAdapter. The next button
 * collects the checked positions into a dash-separated id string.
 */
package com.jaldetor.shotnget.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.jaldetor.shotnget.R;
import com.jaldetor.shotnget.adapter.SectionedListAdapter;
import com.jaldetor.shotnget.adapter.SelectableFilesAdapter;
import com.jaldetor.shotnget.data.Fiche;
import com.jaldetor.shotnget.util.Var;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class FilesSelectActivity extends BaseActivity implements
		android.view.View.OnClickListener,
		android.widget.AdapterView.OnItemSelectedListener {

	// ----------------------------
	// *** ATTRIBUTS
	// ----------------------------

	private ListView LVFiches;
	private Button BSuivant;
	private Button BAnnuler;
	private ArrayList<Fiche> fiches;
	/**
	 * Types to leave out; matched with String.contains, so a type is dropped when it appears
	 * anywhere inside this string.
	 */
	private String typesException;

	// ----------------------------
	// *** ANDROID METHODES
	// ----------------------------

	/** Création de l'activité */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.filesselect);
		setLayout((LinearLayout) findViewById(R.id.LFilesSelect));

		typesException = getIntent().getStringExtra("typesException");
		// A missing extra becomes an empty string so the contains test in MAJLVFiches has a string
		// to call on.
		if (typesException == null) {
			typesException = "";
		}

		LVFiches = (ListView) findViewById(R.id.ListView);
		LVFiches.setOnItemSelectedListener(this);
		// Multiple choice mode makes getCheckedItemPositions report every ticked row.
		LVFiches.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		BSuivant = (Button) findViewById(R.id.BSuivant);
		BSuivant.setOnClickListener(this);
		BAnnuler = (Button) findViewById(R.id.BAnnuler);
		BAnnuler.setOnClickListener(this);

		MAJLVFiches();
	}

	// ----------------------------
	// *** EVENEMENTS
	// ----------------------------

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case (R.id.BSuivant):

			int i;
			String ids = "";
			SectionedListAdapter adapt = (SectionedListAdapter) LVFiches
					.getAdapter();
			Fiche f;
			SparseBooleanArray items = this.LVFiches.getCheckedItemPositions();
			for (i = 0; i < items.size(); i++) {
				if (items.valueAt(i)) {
					f = (Fiche) adapt.getItem(items.keyAt(i));
					// Each id is followed by a dash: ticking ids 4 and 9 gives "4-9-". An empty
					// string means nothing was ticked, which shows a toast instead.
					ids += f.getId() + "-";
				}
			}
			if (ids.equals("")) {
				Toast.makeText(this,
						getString(R.string.fichesselect_toast_no_fiches),
						Toast.LENGTH_LONG).show();
			} else {
				Intent data = new Intent();
				data.putExtra("ids", ids);
				// The ids are returned under RESULT_CANCELED and the activity closes.
				setResult(RESULT_CANCELED, data);
				close();
			}
			break;
		case (R.id.BAnnuler):
			close();
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// A child's RESULT_OK is passed up before closing; a password result without "debloque"
		// true closes the screen.
		switch (resultCode) {
		case RESULT_OK:
			setResult(RESULT_OK);
			close();
			break;
		case Var.ResultMDP:
			boolean mdpOk = data.getBooleanExtra("debloque", false);
			if (mdpOk != true) {
				close();
			}
			break;
		}
	}

	// ----------------------------
	// *** MENU
	// ----------------------------

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuItem item;
		item = menu.add(Menu.NONE, 1, 1, getString(R.string.opt_aide));
		item.setIcon(android.R.drawable.ic_menu_help);
		return true;
	}

	@Override
	public boolean onMenuItemSelected(int id, MenuItem item) {
		switch (item.getItemId()) {
		case (1):
			Intent intent = new Intent(this, HelpActivity.class);
			// HelpActivity reads the static anchor, so it is set before the activity starts.
			HelpActivity.ANCREAIDE=HelpActivity.ANCRE_SELECT_FICHES;
			startActivityForResult(intent, 0);
			break;
		}
		return super.onMenuItemSelected(id, item);
	}

	// ----------------------------
	// *** MISE A JOUR
	// ----------------------------

	/** MAJLVFiches : Met a jour les fiches */
	private void MAJLVFiches() {

		this.fiches = new ArrayList<Fiche>();
		int i;
		for (Fiche f : Var.ListeFiches) {
			if (!typesException.contains(f.getType())) {
				this.fiches.add(f);
			}
		}
		SectionedListAdapter adapt = new SectionedListAdapter(this, true);

		ArrayList<String> types = new ArrayList<String>();
		ArrayList<String> typesdisplay = new ArrayList<String>();

		ArrayList<ArrayList<Fiche>> fiches = new ArrayList<ArrayList<Fiche>>();

		// Three parallel lists are kept: types[i] is a type, fiches[i] holds its fiches, and later
		// typesdisplay[i] holds its section title.
		for (Fiche fiche : this.fiches) {
			boolean inType = false;
			int index = -1;
			for (i = 0; i < types.size(); i++) {
				if (fiche.getType().equals(types.get(i))) {
					inType = true;
					index = i;
				}
			}
			if (!inType) {
				types.add(fiche.getType());
				fiches.add(new ArrayList<Fiche>());
				index = types.size() - 1;
			}
			fiches.get(index).add(fiche);
		}

		// The title comes from the template of the same type; a type with no template shows its
		// raw name.
		for (i = 0; i < types.size(); i++) {
			boolean ok = false;
			for (Fiche model : Var.ListeTmplFiches) {

				if (model.getType().equals(types.get(i))) {
					typesdisplay.add(model.getDisplay());
					ok = true;
				}
			}
			if (!ok) {
				typesdisplay.add(types.get(i));
			}
		}

		ArrayList<String> typesTemp = new ArrayList<String>();
		ArrayList<String> typesDisplayTemp = new ArrayList<String>();
		ArrayList<ArrayList<Fiche>> fichesTemp = new ArrayList<ArrayList<Fiche>>();

		/* Tri */
		while (typesdisplay.size() > 0) {
			int id = 0;
			String temp = typesdisplay.get(0);
			for (int j = 0; j < typesdisplay.size(); j++) {
				String type = typesdisplay.get(j);
				if (type.compareTo(temp) < 0) {
					temp = type;
					id = j;
				}
			}
			typesDisplayTemp.add(temp);
			typesdisplay.remove(id);
			typesTemp.add(types.get(id));
			types.remove(id);
			fichesTemp.add(fiches.get(id));
			fiches.remove(id);
		}
		types = typesTemp;
		typesdisplay = typesDisplayTemp;
		fiches = fichesTemp;

		for (i = 0; i < types.size(); i++) {
			ArrayList<Fiche> liste = fiches.get(i);

			// Inside a section, fiches are ordered by name, ignoring case.
			Collections.sort(liste, new Comparator<Fiche>() {
				public int compare(Fiche o1, Fiche o2) {
					return o1.getName().compareToIgnoreCase(o2.getName());
				}
			});

			// Each section is titled with its display name, keyed by its type, and shows its rows
			// through a SelectableFilesAdapter.
			adapt.addSection(typesdisplay.get(i), types.get(i),
					new SelectableFilesAdapter(liste, FilesSelectActivity.this));
		}

		LVFiches.setAdapter(adapt);
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		// Row selection (not ticking) only shows a toast.
		Toast.makeText(this, "onItemSelected", Toast.LENGTH_LONG).show();

	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		Toast.makeText(this, "onNothingSelected", Toast.LENGTH_LONG).show();
	}

}
