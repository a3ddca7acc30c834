/*
 * Builds, edits and saves one record (a Fiche) from one of three sources named by the "source"
 * extra: a listed record in Var.ListeFiches, a stored model, or the temporary model in
 * Var.modeltemp. onCreate copies the source params into a new Fiche, renaming ids and prefilling
 * generated passwords, generated keys or single autocomplete values. Tapping a row hands that
 * Param to ParamEditionActivity through the static Var.paramTemp (and Var.imgTemp for images), and
 * onActivityResult merges the outcome back according to the result code. SaveFileTask checks
 * mandatory params, writes through FilesManager and sets the result returned to the caller before
 * closing.
 */
package com.jaldetor.shotnget.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.SubMenu;
import com.jaldetor.shotnget.R;
import com.jaldetor.shotnget.adapter.ParametersAdapter;
import com.jaldetor.shotnget.cmd.AuthCmd;
import com.jaldetor.shotnget.data.DataManager;
import com.jaldetor.shotnget.data.Fiche;
import com.jaldetor.shotnget.data.FilesManager;
import com.jaldetor.shotnget.data.Param;
import com.jaldetor.shotnget.data.ParamEditionInit;
import com.jaldetor.shotnget.data.ParamTypesValues;
import com.jaldetor.shotnget.data.Paramutils;
import com.jaldetor.shotnget.util.DialogFactory;
import com.jaldetor.shotnget.util.Sec;
import com.jaldetor.shotnget.util.Var;
import com.jaldetor.shotngetcore.util.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class FileDetailActivity extends SherlockBaseActivity implements AdapterView.OnItemClickListener,
		View.OnClickListener {

	private ListView LVParams;
	private Button BEnregistrer;
	private String source;
	private Fiche fiche;
	/**
	 * Key passed to Param.copy and Param.getValue; it stays null for the "model" source and is
	 * taken from the record or temporary model for the other two.
	 */
	private byte[] ukey = null;
	/**
	 * Set whenever a param is added, edited or removed; only when it is true does Back offer to
	 * save first.
	 */
	private boolean modification = false;
	/**
	 * Read from the "savemodel" extra (default true); when false the save button reads "next" and
	 * the modeltemp save skips writing a new record.
	 */
	private boolean saveModel;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.filedetail);
		setLayout((LinearLayout) findViewById(R.id.LFileDetail));

		// source selects which of the three branches below builds fiche and params; the loop at
		// the end of onCreate then iterates params.
		source = getIntent().getStringExtra("source");
		saveModel = getIntent().getBooleanExtra("savemodel", true);

		ArrayList<Param> params = null;
		ArrayList<Param> paramsCopie = new ArrayList<Param>();
		String idModel = null;

		if (source.equals("fiche")) {
			Fiche fichesource = null;
			String idfiche = getIntent().getStringExtra("id");
			// The scan keeps the last record whose id equals idfiche.
			for (int i = 0; i < Var.ListeFiches.size(); i++) {
				Fiche f = Var.ListeFiches.get(i);
				if (f.getId().equals(idfiche))
					fichesource = f;
			}

			String type = fichesource.getType();
			Date datec = fichesource.getDatec();
			Date datea = fichesource.getDatea();
			Date datem = fichesource.getDatem();
			ukey = fichesource.getuKey();

			// A fresh Fiche with the same id, type, dates and display is built, so edits land on
			// this copy and its own params list.
			fiche = new Fiche(idfiche, type, datec, datea, datem);
			fiche.setDisplay(fichesource.getDisplay());

			params = fichesource.getParams();

		} else if (source.equals("model")) {
			String type = getIntent().getStringExtra("type");

			// On this path idModel holds the model id, and each param id has it replaced by the
			// new record id further down.
			Fiche model = DataManager.GetModel(type);
			if (type.equals("WEBACCOUNT"))
				showPluginInfo();
			idModel = model.getId();
			String id = FilesManager.getNewId(this);
			Date date = new Date();

			fiche = new Fiche(id, type, date, date, date);
			fiche.setDisplay(model.getDisplay());

			params = model.getParams();

		} else if (source.equals("modeltemp")) {
			// The empty string marks the modeltemp path, on which param ids are renumbered in
			// sequence rather than rewritten.
			idModel = "";
			String id = FilesManager.getNewId(this);
			String type = Var.modeltemp.getType();
			Date date = new Date();

			fiche = new Fiche(id, type, date, date, date);
			fiche.setDisplay(Var.modeltemp.getDisplay());

			params = Var.modeltemp.getParams();
			// When the temporary model holds only its NAME param, the stored model's other params
			// for that type are appended as copies, skipping NAME so it is not duplicated.
			if (params.size() == 1) { // On a seulement le param "NAME"
				ArrayList<Param> paramsTmpl = DataManager.GetModel(type).getParams();
				for (Param p : paramsTmpl)
					if (!p.getType().equals("NAME"))
						params.add(p.copy(null));
			}

			ukey = Var.modeltemp.getuKey();
		}

		int numParam = 1;

		for (Param p : params) {
			String paramid = p.getId();
			// A null idModel (the "fiche" source) keeps ids as they are. The != test compares
			// references, which separates the literal "" set above from a model id. Example: model
			// id M1, param M1_P2 and new id F9 give F9_P2; on modeltemp three params become F9_P1,
			// F9_P2 and F9_P3.
			if (idModel != null) {
				if (idModel != "")
					paramid = paramid.replace(idModel, fiche.getId());
				else {
					paramid = fiche.getId() + "_P" + numParam;
					numParam++;
				}
			}

			Param pcopy = p.copy(ukey);
			pcopy.setId(paramid);

			// Prefilling applies to every param of a record built from a model, but on the
			// modeltemp path only to params whose decoded value is empty.
			if (source.equals("model")
					|| (source.equals("modeltemp") && new String(pcopy.getValue(ukey)).equals(""))) {
				if (pcopy.getKb().equals(ParamTypesValues.kb_pwd)) {
					// Defaults are tailleDefaut and type "3". When the pending ShotActivity
					// command is an AuthCmd, its size and type are used instead, and a size of 0
					// or an empty type falls back to the defaults.
					int taille = ParamEditionInit.tailleDefaut;
					String type = "3";
					if (ShotActivity.cmdEnCours != null && ShotActivity.cmdEnCours.getValue().equals(AuthCmd.VALUE)) {
						taille = ((AuthCmd) ShotActivity.cmdEnCours).getSizepwd();
						if (taille == 0) // si taille n'a pas été définie dans
											// la commande
							taille = ParamEditionInit.tailleDefaut;
						type = ((AuthCmd) ShotActivity.cmdEnCours).getTypepwd();
						if (type.equals(""))
							type = "3";
					}

					String password = Sec.genererMotDePasse(taille, type);

					pcopy.setValue(password);
				}

				else if (pcopy.getKb().equals(ParamTypesValues.kb_key)) {
					// Key-kind params get a generated value rather than a password.
					Paramutils.generateKeyValue(pcopy);
				}

				else if (!pcopy.getType().equals("OLDPWD")) {
					// Si une valeur est déjà présente pour ce type de champ
					// dans une autre fiche,
					// on ajoute par défaut cette valeur au champ nouvellement
					// créé.
					ArrayList<String> values = FilesManager.getAutoCompleteValues(pcopy,
							fiche.getType());
					// Exactly one known value for this field type is used as the default; zero or
					// several values leave the field empty.
					if (values.size() == 1)
						pcopy.setValue(values.get(0));
					else
						pcopy.setValue(null);

				} else
					// Si le type est "ancien mot de passe", le champ sera
					// fourni vide.
					pcopy.setValue(null);
			}

			// For the "model" source, params whose opt contains "N" are left out of the new
			// record; every param is kept for the other sources.
			if ((source.equals("model") && !pcopy.getOpt().contains("N")) || !source.equals("model"))
				paramsCopie.add(pcopy);
		}

		fiche.setParams(paramsCopie);

		ParametersAdapter adapt = new ParametersAdapter(fiche.getParams(), this, ukey, false);
		LVParams = (ListView) findViewById(R.id.ListView);
		LVParams.setAdapter(adapt);
		LVParams.setOnItemClickListener(this);
		// Registering here gives each row the copy-value context menu built in
		// onCreateContextMenu.
		LVParams.setOnCreateContextMenuListener(this);

		BEnregistrer = (Button) findViewById(R.id.BEnregistrer);
		BEnregistrer.setOnClickListener(this);
		if (!saveModel)
			BEnregistrer.setText(getString(R.string.fichedetails_suivant));

	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// Group 2, item 0 is the pair that onContextItemSelected checks.
		menu.add(2, 0, 0, getString(R.string.fichedetails_opt_copiervaleur));
		super.onCreateContextMenu(menu, v, menuInfo);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The menu position indexes the adapter. The value is decoded with ukey, copied as plain
		// text when it is not empty, and a toast reports either outcome.
		AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		Param param = (Param) LVParams.getAdapter().getItem(menuInfo.position);

		if (item.getGroupId() == 2) {
			switch (item.getItemId()) {
			case 0: {
				String valeur = new String(param.getValue(ukey));
				if (!valeur.equals("")) {
					ClipboardManager clipboard = (ClipboardManager) this
							.getSystemService(CLIPBOARD_SERVICE);
					ClipData clip;
					clip = ClipData.newPlainText("value", valeur);
					clipboard.setPrimaryClip(clip);
					Toast.makeText(this, getString(R.string.toast_effectue), Toast.LENGTH_SHORT)
							.show();
				} else
					Toast.makeText(this, getString(R.string.fichedetails_toast_pasdevaleur),
							Toast.LENGTH_SHORT).show();
				break;

			}
			default:
				break;
			}
		}
		return super.onContextItemSelected(item);
	}

	@SuppressLint("InlinedApi")
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// A single submenu holds items 1 to 4, whose ids are the ones onMenuItemSelected switches
		// on.
		SubMenu sub = menu.addSubMenu("menu");
		com.actionbarsherlock.view.MenuItem subMenu1Item = sub.getItem();
		subMenu1Item.setIcon(R.drawable.ic_plus_menu);

		subMenu1Item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS
				| MenuItem.SHOW_AS_ACTION_WITH_TEXT);

		sub.add(0, 1, 1, getString(R.string.fichedetails_ajouter_param)).setIcon(
				android.R.drawable.ic_menu_add);

		// Delete is offered only for an existing record, because model-based records are not
		// stored yet.
		if (!source.equals("model") && !source.equals("modeltemp"))
			sub.add(0, 2, 2, getString(R.string.fichedetails_supprimer)).setIcon(
					android.R.drawable.ic_menu_delete);

		sub.add(0, 3, 3, getString(R.string.dichedetails_opt_plus)).setIcon(
				android.R.drawable.ic_menu_add);

		sub.add(0, 4, 4, getString(R.string.opt_aide)).setIcon(android.R.drawable.ic_menu_help);

		return (true);
	}

	@Override
	public boolean onMenuItemSelected(int id, com.actionbarsherlock.view.MenuItem item) {
		switch (item.getItemId()) {
		case 1:
			Param p;
			String listparams = "";
			// Builds a semicolon-separated list of the types of params whose opt contains "U"; for
			// example, types NAME and EMAIL give "NAME;EMAIL". It is sent with the record type,
			// and the chosen type comes back as result code 3.
			for (int i = 0; i < fiche.getParams().size(); i++) {
				p = fiche.getParams().get(i);
				if (p.getOpt().contains("U")) {
					if (!listparams.equals(""))
						listparams += ";";
					listparams += p.getType();
				}
			}
			Intent i = new Intent(this, ParamsListActivity.class);
			i.putExtra("paramsuniques", listparams);
			i.putExtra("type", fiche.getType());
			startActivityForResult(i, 1);
			break;
		case 2:
			// If this case is reached for a model-based record, the screen closes instead of
			// asking to delete.
			if (!source.equals("model") && !source.equals("modeltemp"))
				MsgBoxSupprimer();
			else
				close();
			break;
		case 3:
			msgBoxMoreInfo();
			break;

		case 4:
			Intent intent = new Intent(this, HelpActivity.class);
			// The static anchor must be set before HelpActivity starts, because it is what selects
			// the help section.
			HelpActivity.ANCREAIDE = HelpActivity.ANCRE_DETAILS_FICHE;
			startActivityForResult(intent, 0);
			break;

		default:
			break;
		}

		return super.onMenuItemSelected(id, item);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, final View view, final int pos, final long id) {

		Param param = (Param) LVParams.getAdapter().getItem(pos);
		String kb = param.getKb();

		// The image bytes are parked in Var.imgTemp and cleared from the param. The listed Param
		// object itself goes into Var.paramTemp, so edits made through it change this row
		// directly.
		if (kb.equals(ParamTypesValues.kb_img) || kb.equals(ParamTypesValues.kb_imgsel))
		// Image bitmap en mémoire temporaire en attendant de prendre une
		// photo du code barre par exemple
		{
			Var.imgTemp = param.getValue(null);
			param.setValue(null);
		}
		Var.paramTemp = param;

		Intent intent = new Intent(this, ParamEditionActivity.class);
		// pos comes back in the result so that an update can be told apart from an addition, which
		// uses pos -1.
		intent.putExtra("pos", pos);
		intent.putExtra("typefiche", fiche.getType());
		if (source.equals("modeltemp")) {
			intent.putExtra("changetype", ShotActivity.hasCmdPlugin);
			intent.putExtra("changeLabel", true);
		}

		// On the modeltemp path a password row also carries the AuthCmd size and type for
		// generation.
		if (kb.equals(ParamTypesValues.kb_pwd) && source.equals("modeltemp")
				&& ShotActivity.cmdEnCours.getValue().equals(AuthCmd.VALUE)) {
			intent.putExtra("taillepwd", ((AuthCmd) ShotActivity.cmdEnCours).getSizepwd());
			intent.putExtra("typepwd", ((AuthCmd) ShotActivity.cmdEnCours).getTypepwd());
		}

		startActivityForResult(intent, 0);

	}

	// Clic sur un bouton
	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.BEnregistrer:
			sauvegarderFiche();
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The soft keyboard is hidden on every return from a child screen.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		// Dispatches on the result code, not the request code. RESULT_OK is passed on to the
		// caller and closes this screen.
		switch (resultCode) {
		case RESULT_OK:
			setResult(RESULT_OK);
			close();
			break;
		case Var.ResultMDP: // Si mot de passe débloqué, alors ouverture de la fiche
			// Returning from the password prompt without an unlock closes the record.
			boolean mdpOk = data.getBooleanExtra("debloque", false);
			if (!mdpOk)
				close();
			break;
		case 3: // Si l'ajout d'un nouveau param a été fait
			if (data != null) {
				// The new param gets id <record id>_P<n>, using n from getNewParamId, and a
				// cleared value. It is not added here; it opens at once in ParamEditionActivity
				// without pos, and is appended only when a result 4 arrives with pos -1.
				int id = FilesManager.getNewParamId(fiche);
				String typeparam = data.getStringExtra("typeparam");

				Param p = DataManager.GetTmplParam(typeparam);

				String idparam = fiche.getId() + "_P" + id;

				Param pcopy = p.copy(ukey);
				pcopy.setId(idparam);
				pcopy.setValue(null);

				// The flag is set as soon as an addition starts, even before the edit returns.
				modification = true;

				String kb = pcopy.getKb();
				if (kb.equals(ParamTypesValues.kb_img) || kb.equals(ParamTypesValues.kb_imgsel))
				// Image bitmap en mémoire temporaire en attendant de prendre
				// une photo du code barre par exemple
				{
					Var.imgTemp = pcopy.getValue(null);
					pcopy.setValue(null);
				}

				Var.paramTemp = pcopy;

				Intent intent = new Intent(this, ParamEditionActivity.class);
				intent.putExtra("typefiche", fiche.getType());
				if (source.equals("modeltemp"))
					intent.putExtra("changetype", ShotActivity.hasCmdPlugin);
				if (kb.equals(ParamTypesValues.kb_pwd) && source.equals("modeltemp")
						&& ShotActivity.cmdEnCours.getValue().equals(AuthCmd.VALUE)) {
					intent.putExtra("taillepwd", ((AuthCmd) ShotActivity.cmdEnCours).getSizepwd());
					intent.putExtra("typepwd", ((AuthCmd) ShotActivity.cmdEnCours).getTypepwd());
				}
				startActivityForResult(intent, 0);
			}
			break;
		case 4: // detail d'un param
			if (data != null) {
				int pos = -1;
				if (!data.getBooleanExtra("supprimer", false)) { // si c'est pas
																	// une
																	// suppression
																	// de
																	// parametre
					String oldValue = data.getStringExtra("oldValue");
					pos = data.getIntExtra("pos", -1);
					if (pos == -1) // ajout nouveau param
					{
						// New params are appended as a copy of Var.paramTemp made with the
						// record's own key.
						Param pcopy = Var.paramTemp.copy(fiche.getuKey());
						fiche.AjouterParam(pcopy);

					} else { // Traitement d'un update

						// For an update, Var.paramTemp is the listed Param itself, so only side
						// effects are handled here.
						String value = new String(Var.paramTemp.getValue(null));

						String kb = Var.paramTemp.getKb();

						// Si c'est un mot de passe et qu'il a été modifié,
						// on ajoute un champ ancien mot de passe
						if (kb.equals(ParamTypesValues.kb_pwd) && oldValue != null) {
							// A changed, non-empty old password is kept as an extra OLDPWD param.
							// It has opt "N", a fresh id, and a display name suffixed with the
							// time in dd/MM/yy HH:mm:ss form; it is skipped if no OLDPWD template
							// exists.
							if (!oldValue.equals("") && !oldValue.equals(value)) {
								Param pOldPassword = DataManager
										.GetTmplParam("OLDPWD").copy(null);

								if (pOldPassword != null) {
									int id = FilesManager.getNewParamId(fiche);
									pOldPassword.setId(fiche.getId() + "_P" + id);
									pOldPassword.setOpt("N");
									pOldPassword.setValue(oldValue);

									SimpleDateFormat format = new SimpleDateFormat(
											"dd/MM/yy HH:mm:ss");
									String date = format.format(new Date());

									pOldPassword.setDisplayname(pOldPassword.getDisplayname()
											+ " (" + date + ")");
									fiche.AjouterParam(pOldPassword);
								}
							}
						}
						// Si c'est un param image et qu'il a été modifié,
						// on remet dans le param l'image modifiée
						else if (kb.equals(ParamTypesValues.kb_img) || kb.equals(ParamTypesValues.kb_imgsel))
							Var.paramTemp.setValue(Var.imgTemp);
					}

				} else {

					// Supprimer un parametre

					pos = data.getIntExtra("pos", -1);
					// The position is checked against the param count before the row is removed.
					if (pos != -1 && pos < fiche.getParams().size()) {

						Param p = (Param) LVParams.getAdapter().getItem(pos);

						// Si le parametre a un groupe (ex: carte de crédit)
						// Alors on supprime
						// ce groupe entier (tous les paramètres portant ce groupe)

						String group = p.getGroup();
						// Removing a grouped param also removes every other param with the same
						// non-empty group, for example all the fields of a credit card. The loop
						// runs backwards so that removals do not shift indexes not yet visited.
						ArrayList<Param> params = fiche.getParams();
						params.remove(p);
						if (group != null && !group.equals("")) {

							for (int i = params.size() - 1; i >= 0; i--) {

								String pGroup = params.get(i).getGroup();
								if (pGroup != null && (pGroup.equals(group)))
									params.remove(i);
							}
						}
					}

				}
				// The adapter is rebuilt over the changed list. The scroll lands two rows above
				// the edited one and only when pos is 3 or more; for example, pos 5 selects row 3,
				// while a deletion or an addition (pos -1) leaves the list at the top.
				ParametersAdapter adapt = new ParametersAdapter(fiche.getParams(), this, ukey,
						false);
				LVParams.setAdapter(adapt);
				pos = pos - 2;
				if (pos > 0)
					LVParams.setSelection(pos);

				modification = true;

			}
			break;
		}
	}

	// Sur appui du bouton Retour
	@Override
	public void onBackPressed() {
		// A temporary model closes at once. Otherwise, unsaved changes bring up a dialog where yes
		// saves, cancel stays on the screen, and no closes without saving.
		if (!source.equals("modeltemp"))
			if (modification) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(getString(R.string.msgbox_warning_title));
				builder.setMessage(getString(R.string.fichedetails_msgboxmessage))
						.setCancelable(false)
						.setPositiveButton(getString(R.string.msgbox_boui),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										sauvegarderFiche();
									}
								})
						.setNegativeButton(getString(R.string.msgbox_bannuler),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
									}
								})
						.setNeutralButton(getString(R.string.msgbox_bnon),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										close();
									}
								});

				AlertDialog alert = builder.create();
				alert.show();
			} else
				close();
		else
			close();
	}

	private void MsgBoxSupprimer() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.msgbox_warning_title));
		builder.setMessage(getString(R.string.msgbox_suppression))
				.setCancelable(false)
				.setPositiveButton(getString(R.string.msgbox_boui),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// Once the user confirms, the stored record is deleted by id and
								// the global change flag is raised so the list is refreshed.
								FilesManager.SupprimerFiche(fiche.getId(), FileDetailActivity.this);
								Toast.makeText(FileDetailActivity.this,
										getString(R.string.toast_effectue), Toast.LENGTH_LONG)
										.show();
								Var.MODIFICATIONs_FICHES = true;
								close();
							}
						})
				.setNegativeButton(getString(R.string.msgbox_bnon),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
							}
						});
		AlertDialog alert = builder.create();
		alert.show();
	}

	private void showPluginInfo() {
		String title = getString(R.string.fichedetails_infoplugin_titre);
		String text = getString(R.string.fichedetails_infoplugin_msg);

		DialogFactory.build(FileDetailActivity.this, title, text).show();
	}

	private void sauvegarderFiche() {
		new SaveFileTask(this).execute();
	}

	/**
	 * MAJ true updates an existing file and stamps the modification date, while false adds fiche
	 * to the global list. The method returns false when FilesManager fails to write.
	 */
	private boolean appelSauevegarde(boolean MAJ) {
		boolean saved = true;

		if (FilesManager.SauvegarderFiche(MAJ, fiche, this, null, true, false)) {
			if (!MAJ)
				Var.ListeFiches.add(fiche);
			else
				fiche.setDatem(new Date());

			Var.MODIFICATIONs_FICHES = true;
		} else
			saved = false;
		return saved;
	}

	private void msgBoxMoreInfo() {
		// Shows the access, modification and creation dates, formatted for the locale.
		String text = getString(R.string.opt_sortbydateacces) + ":\n"
				+ Utils.formatDateToLocal(fiche.getDatea());

		text += "\n\n" + getString(R.string.opt_sortbydatemodif) + ":\n"
				+ Utils.formatDateToLocal(fiche.getDatem());

		text += "\n\n" + getString(R.string.opt_sortbydatecreation) + ":\n"
				+ Utils.formatDateToLocal(fiche.getDatec());

		DialogFactory.build(this, null, text).show();
	}

	/**
	 * Task saving the file in the background
	 */
	private class SaveFileTask extends AsyncTask<Void, Void, Integer> {

		public SaveFileTask(Activity activity) {
			this.activity = activity;
		}

		/**
		 * Codes returned by doInBackground and dispatched in onPostExecute.
		 */
		private static final int RESULT_NO_ERROR = 1;
		private static final int RESULT_MENDATORY_FIELDS_NEEDED = 2;
		private static final int RESULT_ERROR = 3;

		private ProgressDialog dialog;
		private final Activity activity;

		@Override
		protected void onPreExecute() {
			// The spinner cannot be cancelled, which blocks interaction until the save ends.
			this.dialog = new ProgressDialog(activity);
			this.dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			this.dialog.setMessage(activity.getString(R.string.enregistrement_label));
			this.dialog.setCancelable(false);
			this.dialog.setIndeterminate(true);
			this.dialog.show();
		}

		@Override
		protected Integer doInBackground(Void... params) {

			int result = RESULT_NO_ERROR;

			//verification que tous les champs mendatory soient remplis
			for (Param param : fiche.getParams()) {
				// Any param whose opt contains "M" and whose decoded value is empty stops the task
				// before anything is written.
				if (param.getOpt().contains("M") && new String(param.getValue(ukey)).equals("")) {
					return RESULT_MENDATORY_FIELDS_NEEDED;
				}
			}

			// An existing record is saved as an update, and the caller gets RESULT_CANCELED with
			// the record id.
			if (source.equals("fiche")) {
				if (!appelSauevegarde(true)) {
					result = RESULT_ERROR;
				}

				// Renvoi de l'ID à la page précédente

				Intent data = new Intent();
				data.putExtra("id", fiche.getId());
				setResult(RESULT_CANCELED, data);

			} else if (source.equals("model")) {
				// A record built from a model is also saved with MAJ true, under its newly created
				// id.
				if (!appelSauevegarde(true)) {
					result = RESULT_ERROR;
				}
			} else if (source.equals("modeltemp")) {
				// When saveModel is set, a record derived with createFileWithModel is saved as new
				// and listed. In either case the edited fiche becomes Var.modeltemp and the caller
				// gets "suivant" set to true.
				if (saveModel) {
					Fiche newFiche = FilesManager.createFileWithModel(fiche);
					if (FilesManager.SauvegarderFiche(false, newFiche, FileDetailActivity.this, null, true, false)) {
						Var.ListeFiches.add(newFiche);
						Var.MODIFICATIONs_FICHES = true;
						result = RESULT_NO_ERROR;
					} else {
						result = RESULT_ERROR;
					}
				}

				Var.modeltemp = fiche;

				Intent data = new Intent();
				data.putExtra("suivant", true);
				setResult(RESULT_CANCELED, data);
			}

			return result;
		}

		@Override
		protected void onPostExecute(Integer result) {
			// Only a successful save closes the screen; on missing fields or an error the user
			// stays here to correct the record.
			if (dialog.isShowing())
				this.dialog.dismiss();

			switch (result) {
				case RESULT_NO_ERROR:
					Toast.makeText(FileDetailActivity.this, getString(R.string.toast_effectue), Toast.LENGTH_SHORT)
							.show();
					close();
					break;
				case RESULT_MENDATORY_FIELDS_NEEDED:
					Toast.makeText(
							FileDetailActivity.this,
							getString(R.string.dichedetails_toast_champs_obligatoires),
							Toast.LENGTH_SHORT).show();
					break;
				case RESULT_ERROR:
					Toast.makeText(FileDetailActivity.this, getString(R.string.erreur), Toast.LENGTH_SHORT)
							.show();
					break;
			}
		}
	}
}
