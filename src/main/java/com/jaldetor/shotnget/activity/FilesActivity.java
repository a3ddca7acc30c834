/*
 * Lists the Fiche records held in Var.ListeFiches so the user can open, delete, add or (in picker
 * mode) choose one, filtered by search text and an optional source type and sorted by a saved
 * order. onCreate builds the SearchView and calls init only when PasswordChecker returns 1.
 * Otherwise init waits for a Var.ResultMDP result in onActivityResult. Recherche is the central
 * refresh: it rebuilds ListeFiltre from FilesManager2, narrows it with FiltrerSource, sorts it by
 * TRI_ACTU and switches the empty-state layouts. The search listeners, MAJLVFiches and returns
 * from child activities all go through Recherche. The sort choice is kept in the default
 * SharedPreferences under "listefichestri", except in picker mode.
 */
package com.jaldetor.shotnget.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.actionbarsherlock.widget.SearchView;
import com.jaldetor.shotnget.R;
import com.jaldetor.shotnget.cmd.PasswordChecker;
import com.jaldetor.shotnget.data.DataManager;
import com.jaldetor.shotnget.data.Fiche;
import com.jaldetor.shotnget.data.FilesManager;
import com.jaldetor.shotnget.data.FilesManager2;
import com.jaldetor.shotnget.util.Var;

import java.util.ArrayList;
import java.util.Date;

public class FilesActivity extends SherlockBaseActivity implements
		AdapterView.OnItemClickListener{

	// ----------------------------
	// *** ATTRIBUTS
	// ----------------------------

	private static final int REQUEST_ADD = 1000;
	
	// Attributs du layout
	private LinearLayout LNoFiles;
	private LinearLayout searchLayout;
	private LinearLayout LNoFiches;
	private LinearLayout LFiches;
	private Button BCreate;
	private ListView LVFiches;

	// Menu
	private SearchView searchView;
	private MenuItem searchMenuItem;
	
	/**
	 * Fiche type to restrict the list to; null shows every type, and with a url the list comes
	 * from FilesManager.getWebAccounts instead.
	 */
	private String source;
	private String url;
	/**
	 * True when the activity chooses a fiche for its caller rather than browsing; it forces the
	 * name sort and stops the sort from being saved.
	 */
	private boolean picker;
	private boolean modeltemp;

	/**
	 * Current sort key, one of the FilesManager.TRI_* values; every rebuild of the adapter sorts
	 * by it.
	 */
	private int TRI_ACTU;
	/**
	 * Working list behind the adapter; replaced by a new list on each search and filter, separate
	 * from Var.ListeFiches.
	 */
	private ArrayList<Fiche> ListeFiltre;

	private Intent createIntent;

	private SharedPreferences uiprefs;
	private SharedPreferences.Editor edituiprefs;

	// ----------------------------
	// *** ANDROID METHODES
	// ----------------------------

	/** Création de l'activité */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.files);
		setLayout((LinearLayout) findViewById(R.id.LFiles));
		
		// Built once here so the same view can be attached as the action view in
		// onCreateOptionsMenu, and its query can be reread by MAJLVFiches and onActivityResult.
		searchView = new SearchView(getSupportActionBar()
				.getThemedContext());
		searchView.setQueryHint(getString(R.string.fiches_etrecherche));
		searchView.setOnQueryTextListener(new OnSearchViewQuerryTextChange());
		// Closing the search view reloads the list with an empty query.
		searchView.setOnCloseListener(new SearchView.OnCloseListener() {
			@Override
			public boolean onClose() {
				Recherche("");
				return true;
			}
		});
		
		// Kept in a field because init may run later, from onActivityResult, after the password
		// screen returns.
		createIntent = getIntent();

		// Any value other than 1 leaves the views and extras unset until a Var.ResultMDP result
		// with "debloque" true calls init.
		if (PasswordChecker.checkPassword(this) == 1) {
			init();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	
	private void init() {
		source = createIntent.getStringExtra("source");
		url = createIntent.getStringExtra("url");
		picker = createIntent.getBooleanExtra("picker", false);
		modeltemp = createIntent.getBooleanExtra("modeltemp", false);
		// The shared list is created empty when nothing is loaded, so the copy below and later
		// loops have a list to read.
		if (Var.ListeFiches == null) {
			Var.ListeFiches = new ArrayList<Fiche>();
		}
		ListeFiltre = new ArrayList<Fiche>(Var.ListeFiches);
		searchLayout=(LinearLayout) findViewById(R.id.searchLayout);

		if (picker) {
			String texte = getString(R.string.fiches_picker);
			Fiche model = DataManager.GetModel(source);
			if (model != null) {
				texte.replace("%s", model.getDisplay());
			} else {
				texte.replace("%s", source);
			}
		}

		LNoFiles = (LinearLayout) findViewById(R.id.LNoFiles);
		LNoFiches = (LinearLayout) findViewById(R.id.LNoFiches);
		LFiches = (LinearLayout) findViewById(R.id.LFiches);
		BCreate = (Button) findViewById(R.id.BCreate);
		if (picker) {
			BCreate.setOnClickListener(new OnBCreateClickListener());
		} else {
			BCreate.setVisibility(View.GONE);
		}
		LVFiches = (ListView) findViewById(R.id.ListView);
		LVFiches.setOnItemClickListener(this);
		LVFiches.setOnCreateContextMenuListener(this);

		uiprefs = PreferenceManager.getDefaultSharedPreferences(this);
		edituiprefs = uiprefs.edit();

		// Recuperation du tri sauvegardé
		TRI_ACTU = (int) uiprefs.getLong("listefichestri", FilesManager.TRI_NOM);
		FiltrerSource();

		// Picker mode ignores the saved sort and always starts by name; the sort cases in
		// onMenuItemSelected also skip saving while picking.
		if (picker) {
			TRI_ACTU = FilesManager.TRI_NOM;
			LVFiches.setAdapter(FilesManager.trierFiches(this, ListeFiltre, TRI_ACTU));
			if (LVFiches.getAdapter().getCount() == 0) {
				LVFiches.setVisibility(ListView.GONE);
				LNoFiles.setVisibility(LinearLayout.VISIBLE);
			}
		}
		// Recherche with an empty query, then MAJLVFiches, which searches again with the current
		// query and sets the no-fiches layout.
		Recherche("");
		MAJLVFiches();
	}

	// ----------------------------
	// *** MENU CONTEXTUEL
	// ----------------------------

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		// Group 2 keeps these items apart from the options menu, whose items use groups 0 and 1.
		menu.add(2, 0, 0, getString(R.string.opt_details));
		menu.add(2, 1, 1, getString(R.string.opt_supprimer));
		super.onCreateContextMenu(menu, v, menuInfo);
	}

	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		// Recuperation de la fiche selectionnee
		final AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		// The position indexes the current adapter, so the fiche is the one displayed under the
		// active filter and sort.
		final Fiche fiche = (Fiche) LVFiches.getAdapter().getItem(
				menuInfo.position);
		if (item.getGroupId() == 2) {
			switch (item.getItemId()) {
			case 0:
				Intent intent = new Intent(this, FileDetailActivity.class);
				intent.putExtra("source", "fiche");
				intent.putExtra("id", fiche.getId());
				startActivityForResult(intent, 0);
				break;
			case 1:
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(getString(R.string.msgbox_warning_title));
				builder.setMessage(getString(R.string.msgbox_suppression))
						.setCancelable(false)
						.setPositiveButton(getString(R.string.msgbox_boui),
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int id) {
										// After a successful delete, MAJLVFiches rebuilds the list
										// so the row disappears and the empty state is updated.
										if(FilesManager.SupprimerFiche(fiche.getId(), FilesActivity.this)){
											MAJLVFiches();
											Toast.makeText(FilesActivity.this,getString(R.string.toast_effectue),Toast.LENGTH_LONG).show();
										}else{
											Toast.makeText(FilesActivity.this,getString(R.string.erreur),Toast.LENGTH_LONG).show();
										}
									}
								})
						.setNegativeButton(getString(R.string.msgbox_bnon),
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int id) {
									}
								});
				AlertDialog alert = builder.create();
				alert.show();
				break;
			default:
				break;
			}
		}

		return super.onContextItemSelected(item);
	}

	// ----------------------------
	// *** MENU
	// ----------------------------

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Kept in a field so onQueryTextSubmit can collapse the search view.
		searchMenuItem = menu.add("Search");
		searchMenuItem.setIcon(R.drawable.abs__ic_search)
	    	.setActionView(searchView)
	    	.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
		
		SubMenu sub=menu.addSubMenu("menu");
		MenuItem subMenu1Item = sub.getItem();
		subMenu1Item.setIcon(R.drawable.ic_plus_menu);
		subMenu1Item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS|MenuItem.SHOW_AS_ACTION_WITH_TEXT); 
		
		// Item ids used by onMenuItemSelected: 1 add, 2 sort submenu, 3 to 7 the sort orders in
		// group 1, 9 help.
		MenuItem item2=sub.add(0,1, 1, getString(R.string.opt_add));
		item2.setIcon(android.R.drawable.ic_menu_add);

		SubMenu trier = sub.addSubMenu(0,2,2,getString(R.string.opt_sort));
		trier.setIcon(android.R.drawable.ic_menu_sort_alphabetically);

		trier.setHeaderIcon(android.R.drawable.ic_menu_sort_alphabetically);
		item2 = trier.add(1, 3, 3, getString(R.string.opt_sortbyname));
		if (TRI_ACTU == FilesManager.TRI_NOM) {
			item2.setChecked(true);
		}
		item2 = trier.add(1, 4, 4, getString(R.string.opt_sortbytype));
		if (TRI_ACTU == FilesManager.TRI_TYPE) {
			item2.setChecked(true);
		} 
		item2 = trier.add(1, 5, 5, getString(R.string.opt_sortbydatecreation));
		if (TRI_ACTU == FilesManager.TRI_DATE_CREATION) {
			item2.setChecked(true);
		} 
		item2 = trier.add(1, 6, 6, getString(R.string.opt_sortbydateacces));
		if (TRI_ACTU == FilesManager.TRI_DATE_ACCES) {
			item2.setChecked(true);
		} 
		item2 = trier.add(1, 7, 7, getString(R.string.opt_sortbydatemodif));
		if (TRI_ACTU == FilesManager.TRI_DATE_MODIF) {
			item2.setChecked(true);
		} 
		// Group 1 is exclusive, so only one sort order stays checked; the initial check follows
		// TRI_ACTU.
		trier.setGroupCheckable(1, true, true);
		item2=sub.add(0, 9, 8, getString(R.string.opt_aide));
		item2.setIcon(android.R.drawable.ic_menu_help);
		
		return true;
	}

	@Override
	public boolean onMenuItemSelected(int id, MenuItem item) {
		// Only groups 0 and 1 are handled here; context menu items of group 2 go through
		// onContextItemSelected.
		if (((item.getGroupId() == 0) || (item.getGroupId() == 1))) {
			switch (item.getItemId()) {
			case 1:
				// Without a source the user first picks a template in TmplListActivity; with one,
				// FileDetailActivity opens directly on a new fiche of that type.
				if (source == null) {
					Intent intent = new Intent(this, TmplListActivity.class);
					startActivityForResult(intent, 0);
				} else {
					Intent intent = new Intent(this,
							FileDetailActivity.class);
					if (modeltemp) {
						intent.putExtra("source", "modeltemp");
					} else {
						intent.putExtra("source", "model");
					}
					intent.putExtra("type", source);
					startActivityForResult(intent, 0);
				}
				break;
			case 3:
				// Each sort case re-sorts the already filtered ListeFiltre and sets TRI_ACTU so
				// later searches keep the order, saving it unless picking.
				item.setChecked(true);
				LVFiches.setAdapter(FilesManager.trierNom(this,ListeFiltre));
				TRI_ACTU = FilesManager.TRI_NOM;
				if (!picker) {
					edituiprefs.putLong("listefichestri", TRI_ACTU);
					edituiprefs.commit();
				}
				break;
			case 4:
				item.setChecked(true);
				LVFiches.setAdapter(FilesManager.trierType(this,ListeFiltre));
				TRI_ACTU = FilesManager.TRI_TYPE;
				if (!picker) {
					edituiprefs.putLong("listefichestri", TRI_ACTU);
					edituiprefs.commit();
				}
				break;
			case 5:
				item.setChecked(true);
				LVFiches.setAdapter(FilesManager.trierDate(this,ListeFiltre,FilesManager.TRI_DATE_CREATION));
				TRI_ACTU = FilesManager.TRI_DATE_CREATION;
				if (!picker) {
					edituiprefs.putLong("listefichestri", TRI_ACTU);
					edituiprefs.commit();
				}
				break;
			case 6:
				item.setChecked(true);
				LVFiches.setAdapter(FilesManager.trierDate(this,ListeFiltre,FilesManager.TRI_DATE_ACCES));
				TRI_ACTU = FilesManager.TRI_DATE_ACCES;
				if (!picker) {
					edituiprefs.putLong("listefichestri", TRI_ACTU);
					edituiprefs.commit();
				}
				break;
			case 7:
				item.setChecked(true);
				LVFiches.setAdapter(FilesManager.trierDate(this,ListeFiltre,FilesManager.TRI_DATE_MODIF));
				TRI_ACTU = FilesManager.TRI_DATE_MODIF;
				if (!picker) {
					edituiprefs.putLong("listefichestri", TRI_ACTU);
					edituiprefs.commit();
				}
				break;
			case 9:
				// HelpActivity reads the static anchor, so it must be set before the activity
				// starts.
				HelpActivity.ANCREAIDE = HelpActivity.ANCRE_LISTE_FICHES;
				Intent intentaide=new Intent(this,HelpActivity.class);
				startActivityForResult(intentaide, 0);
				break;
			default:
				break;
			}
		}
		return super.onMenuItemSelected(id, item);
	}

	// ----------------------------
	// *** AUTRES EVENEMENTS
	// ----------------------------

	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
		final Fiche fiche = (Fiche) LVFiches.getAdapter().getItem(pos);
		// Opening a fiche stamps its access date; under the access-date sort,
		// Var.MODIFICATIONs_FICHES flags that the order has changed.
		fiche.setDatea(new Date());
		if (TRI_ACTU==FilesManager.TRI_DATE_ACCES){
			Var.MODIFICATIONs_FICHES=true;
		}
		if (!picker) {
			Intent intent = new Intent(this, FileDetailActivity.class);
			intent.putExtra("source", "fiche");
			intent.putExtra("id", fiche.getId());
			startActivityForResult(intent, 0);
		} else {
			// In picker mode the chosen fiche's id and name go back to the caller under
			// RESULT_CANCELED, then the activity closes.
			Intent data = new Intent();
			data.putExtra("id", fiche.getId());
			data.putExtra("name", fiche.getName());
			setResult(RESULT_CANCELED, data);
			close();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// For the create request, any non-null data means a fiche was created; its id is read from
		// Var.modeltemp and handed to this activity's caller.
		if (requestCode == REQUEST_ADD) {
		if (data != null) {
				Intent resultData = new Intent();
	            resultData.putExtra("id", Var.modeltemp.getId());
				setResult(RESULT_CANCELED, resultData);
				close();
			}
		} else {
			// For other requests, RESULT_OK from a child closes this activity too, and
			// Var.ResultMDP carries the password outcome: "debloque" true runs init, otherwise
			// close.
			switch (resultCode) {
			case RESULT_OK:
				close();
				return;
			case Var.ResultMDP:
				boolean mdpOk = data.getBooleanExtra("debloque", false);
				if (mdpOk == true) {
					init();
				} else {
					close();
					return;
				}
				break;
			}
		}
		// Reloads with the current query, so changes made in a child activity show up.
		Recherche(searchView.getQuery().toString());

	}

	// ----------------------------
	// *** RECHERCHE
	// ----------------------------

	private void Recherche(String text){
		// FilesManager2 applies the search text; the result is copied into a new list before
		// FiltrerSource and the sort.
		ListeFiltre = new ArrayList<Fiche>(FilesManager2.getFilesWithsearch(text));
		FiltrerSource();
		LVFiches.setAdapter(FilesManager.trierFiches(this,ListeFiltre, TRI_ACTU));
		// LNoFiles and the search layout appear only when nothing matches; LNoFiches is left to
		// MAJLVFiches.
		if (LVFiches.getAdapter().getCount() == 0) {
			LFiches.setVisibility(LinearLayout.GONE);
			LNoFiles.setVisibility(LinearLayout.VISIBLE);
			searchLayout.setVisibility(LinearLayout.VISIBLE);
		} else {
			LFiches.setVisibility(LinearLayout.VISIBLE);
			LNoFiles.setVisibility(LinearLayout.GONE);
			searchLayout.setVisibility(LinearLayout.GONE);
		}
	}
	// ----------------------------
	// *** FILTRE
	// ----------------------------

	/* Filtre listFiches si on a une source */
	private void FiltrerSource() {
		// Does nothing without a source. With a url, the search result is replaced by the web
		// accounts for that URL. Otherwise only exact type matches stay: with source "x" and types
		// "x", "y", "x", the first and third remain.
		if (source != null) {
			ArrayList<Fiche> ListeTemp = new ArrayList<Fiche>();
			if (url != null) {
				ListeTemp.addAll(FilesManager.getWebAccounts(Uri.parse(url),
						false));
			} else {
				Fiche f;
				for (int i = 0; i < ListeFiltre.size(); i++) {
					f = ListeFiltre.get(i);
					if (f.getType().equals(source)) {
						ListeTemp.add(f);
					}
				}
			}
			ListeFiltre=new ArrayList<Fiche>(ListeTemp);
		}
	}

	// ----------------------------
	// *** MISE A JOUR
	// ----------------------------

	public void MAJLVFiches() {
		// Recherche rebuilds the adapter first, so the empty state reflects the list as it is now.
		Recherche(searchView.getQuery().toString());
		// Runs after Recherche and toggles LNoFiches, the layout Recherche does not touch.
		if (LVFiches.getAdapter().getCount() == 0) {
			LFiches.setVisibility(LinearLayout.GONE);
			LNoFiches.setVisibility(LinearLayout.VISIBLE);
		} else {
			LFiches.setVisibility(LinearLayout.VISIBLE);
			LNoFiches.setVisibility(LinearLayout.GONE);
		}
	}

	// ----------------------------
	// *** EVENEMENTS
	// ----------------------------

	private class OnBCreateClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Same choice as the add menu item, but with REQUEST_ADD so the created fiche's id is
			// returned to the picker's caller.
			if (source == null) {
				Intent intent = new Intent(FilesActivity.this,
						TmplListActivity.class);
				startActivityForResult(intent, REQUEST_ADD);
			} else {
				Intent intent = new Intent(FilesActivity.this,
						FileDetailActivity.class);
				if (modeltemp) {
					intent.putExtra("source", "modeltemp");
				} else {
					intent.putExtra("source", "model");
				}

				intent.putExtra("type", source);
				startActivityForResult(intent, REQUEST_ADD);
			}
		}

	}
	
	/**
	 * Classe pour l'événement : saisie dans le SearchView
	 */
	private class OnSearchViewQuerryTextChange implements SearchView.OnQueryTextListener {

		@Override
		public boolean onQueryTextSubmit(String query) {
			// Submitting clears the filter and collapses the search view, while each keystroke
			// filters live through onQueryTextChange.
			Recherche("");
			searchMenuItem.collapseActionView();
			return true;
		}

		@Override
		public boolean onQueryTextChange(String newText) {
			Recherche(newText);
			return true;
		}
	}
	
}
