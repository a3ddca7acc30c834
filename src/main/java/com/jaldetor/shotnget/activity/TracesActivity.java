/*
 * Shows the stored traces from Var.traces in a list, filtered by a category picked from the
 * options menu, and opens a detail dialog for the trace tapped. The field filtreActu is the shared
 * state: the menu reads it to check an item, a menu choice writes it, and TracesLoadTask reads it
 * to build tracesFiltre and the filter label. Each change (first display, new filter, deletion)
 * starts a new TracesLoadTask, which filters in the background and installs a fresh TracesAdapter
 * when it is done. Detail text is built by splitting a trace's value on semicolons and placing the
 * fields according to the event type.
 */
package com.jaldetor.shotnget.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.jaldetor.shotnget.R;
import com.jaldetor.shotnget.adapter.TracesAdapter;
import com.jaldetor.shotnget.data.Trace;
import com.jaldetor.shotnget.data.TracesManager;
import com.jaldetor.shotnget.util.Var;

import java.util.ArrayList;

public class TracesActivity extends SherlockBaseActivity implements AdapterView.OnItemClickListener {

	/**
	 * Shows tracesFiltre through a TracesAdapter; each finished load replaces the adapter instead
	 * of updating the old one.
	 */
	private ListView LVHistorique;

	/**
	 * Filter codes double as the item ids of menu group 1, so onMenuItemSelected can copy a chosen
	 * item's id straight into filtreActu.
	 */
	private final int FILTRE_TOUT = 0;
	private final int FILTRE_CONNECT = 1;
	private final int FILTRE_PAYMENT = 2;
	private final int FILTRE_IMPORT = 3;
	private final int FILTRE_EXPORT = 4;

	/**
	 * Traces kept by the current filter; rebuilt by the background task and read in onPostExecute,
	 * so it reflects the last finished load.
	 */
	private ArrayList<Trace> tracesFiltre;

	private TextView TVFiltrage;

	/**
	 * Active filter; read by onCreateOptionsMenu to check the matching item and by the load task
	 * to select traces and build the label text.
	 */
	private int filtreActu = FILTRE_TOUT;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.traces);
		this.setLayout((LinearLayout) findViewById(R.id.LTraces));

		LVHistorique = (ListView) findViewById(R.id.ListView);
		LVHistorique.setOnItemClickListener(this);

		TVFiltrage = (TextView) findViewById(R.id.TVFiltrage);

		// The first load shows every trace, since filtreActu starts at FILTRE_TOUT.
		new TracesLoadTask(this).execute();
	}

	/**
	 * The position indexes the current adapter, which holds the filtered list, so the detail
	 * matches the tapped row even when a filter hides other traces.
	 */
	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int pos, long arg3) {
		// On récupère et on affiche le détail l'historique sur lequel on a cliqué
		Trace trace = (Trace) LVHistorique.getAdapter().getItem(pos);
		msgBoxDetailHisto(trace);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A child finishing with RESULT_OK is passed up and this screen closes too; a
		// Var.ResultMDP result closes it only when the "debloque" extra is false or absent.
		switch (resultCode) {
		case Activity.RESULT_OK:
			setResult(RESULT_OK);
			close();
			break;
		case Var.ResultMDP:
			boolean mdpOk = data.getBooleanExtra("debloque", false);
			if (!mdpOk) {
				close();
			}
			break;
		default:
			;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// All actions sit under one submenu item that is always shown in the action bar: group 0
		// holds delete (id 1), the filter submenu (id 2) and help (id 3); group 1 holds the
		// filters.
		SubMenu sub = menu.addSubMenu("menu");
		MenuItem subMenu1Item = sub.getItem();
		subMenu1Item.setIcon(R.drawable.ic_plus_menu);
		subMenu1Item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		sub.add(0, 1, 1, getString(R.string.traces_opt_supprimerhisto)).setIcon(android.R.drawable.ic_menu_delete);

		SubMenu filtre = sub.addSubMenu(0, 2, 2, getString(R.string.traces_opt_filtre)).setIcon(android.R.drawable.ic_menu_more);
		MenuItem item2 = filtre.add(1, FILTRE_TOUT, 0, getString(R.string.traces_opt_filtre_tout));
		if (filtreActu == FILTRE_TOUT) {
			item2.setChecked(true);
		}

		item2 = filtre.add(1, FILTRE_CONNECT, 1, getString(R.string.traces_event_connect));
		if (filtreActu == FILTRE_CONNECT) {
			item2.setChecked(true);
		}

		item2 = filtre.add(1, FILTRE_PAYMENT, 2, getString(R.string.traces_event_payment));
		if (filtreActu == FILTRE_PAYMENT) {
			item2.setChecked(true);
		}

		item2 = filtre.add(1, FILTRE_IMPORT, 3, getString(R.string.traces_event_import));
		if (filtreActu == FILTRE_IMPORT) {
			item2.setChecked(true);
		}

		item2 = filtre.add(1, FILTRE_EXPORT, 4, getString(R.string.traces_event_export));
		if (filtreActu == FILTRE_EXPORT) {
			item2.setChecked(true);
		}
		// Makes group 1 exclusive, so checking one filter unchecks the others; the initially
		// checked item was chosen above from filtreActu.
		filtre.setGroupCheckable(1, true, true);

		sub.add(0, 3, 3, getString(R.string.opt_aide)).setIcon(android.R.drawable.ic_menu_help);
		return true;
	}

	@Override
	public boolean onMenuItemSelected(int id, MenuItem item) {
		// Dispatch is by group first because ids 1 to 3 exist in both groups: id 1 means delete in
		// group 0 but FILTRE_CONNECT in group 1.
		switch (item.getGroupId()) {
		case 0:
			switch (item.getItemId()) {
			case 1:
				this.msgBoxSupprimerHisto();
				break;
			case 3:
				Intent intent = new Intent(this, HelpActivity.class);
				// The help anchor travels through a static field rather than the intent, so it has
				// to be set before the activity starts.
				HelpActivity.ANCREAIDE = HelpActivity.ANCRE_TRACES;
				startActivityForResult(intent, 0);
				break;
			default:
				;
			}
			break;
		case 1:
			item.setChecked(true);
			// The menu check changes at once, but the list only changes when the reload task
			// finishes.
			filtreActu = item.getItemId();
			new TracesLoadTask(this).execute();
			break;
		default:
			;
		}
		return super.onMenuItemSelected(id, item);
	}

	private void msgBoxSupprimerHisto() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Not cancelable, so the user must pick a button; only the positive one deletes.
		builder.setMessage(getString(R.string.traces_msgbox_supprimer_text)).setTitle(getString(R.string.traces_msgbox_supprimer_tile)).setCancelable(false)
				.setPositiveButton(getString(R.string.msgbox_boui), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						// Deletes through TracesManager and then reloads, so the list shows
						// whatever Var.traces holds after the deletion.
						TracesManager.deleteTraces(TracesActivity.this);
						new TracesLoadTask(TracesActivity.this).execute();
						Toast.makeText(TracesActivity.this, getString(R.string.toast_effectue), Toast.LENGTH_SHORT).show();
					}
				}).setNegativeButton(getString(R.string.msgbox_bnon), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}

	private void msgBoxDetailHisto(Trace trace) {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Trace values are fields joined by semicolons and read by position for each event type;
		// for example "a;b;c" gives values[0] = "a" and values[2] = "c".
		String[] values = trace.getValue().split(";");
		String text = "";
		// On affiche les détails suivant le type d'information
		String event = trace.getEvent();
		if (event.equals(Trace.EVENT_CONNECT)) {
			// Placeholders are filled with String.replace on each "%s", not String.format, so a
			// field containing % characters is inserted as it is.
			text = getString(R.string.traces_event_connect_detail).replace("%s", values[0]);
		} else if (event.equals(Trace.EVENT_DELETE)) {
			text = getString(R.string.traces_event_no_detail);
		} else if (event.equals(Trace.EVENT_EXPORT)) {
			text = getString(R.string.traces_event_no_detail);
		} else if (event.equals(Trace.EVENT_IMPORT)) {
			text = getString(R.string.traces_event_no_detail);
		} else if (event.equals(Trace.EVENT_PAYMENT)) {
			text = getString(R.string.traces_event_payment_site).replace("%s", values[0]);
			text = text + "\n\n"
					+ getString(R.string.traces_event_payment_amount).replace("%s", values[1] + " " + values[2]);
			text = text + "\n\n"
					+ getString(R.string.traces_event_payment_cardnumber).replace("%s", values[3]);
			// Optional payment fields: values[4] and values[5] are left out when they hold a
			// single space, values[6] when it is empty.
			if (!values[4].equals(" ")) {
				text = text + "\n\n"
						+ getString(R.string.traces_event_payment_url_banque).replace("%s", values[4]);
			}
			if (!values[5].equals(" ")) {
				text = text + "\n\n"
						+ getString(R.string.traces_event_payment_transaction).replace("%s", values[5]);
			}
			if (!values[6].equals("")) {
				text = text + "\n\n"
						+ getString(R.string.traces_event_payment_confurl).replace("%s", values[6]);
			}
		} else if (event.equals(Trace.EVENT_PLUGIN_CONNECT)) {
			text = getString(R.string.traces_event_plugin_connectconnect_site).replace("%s", values[0]);
			text = text + "\n\n"
					+ getString(R.string.traces_event_plugin_connectconnect_pluginname).replace("%s", values[1]);
		} else if (event.equals(Trace.EVENT_SEND_SERVER)) {
			// File names arrive comma-joined in the first field; replacing the commas puts one per
			// line, so "a.jpg,b.jpg" shows as two lines.
			String filenames = values[0].replace(",", "\n");
			text = getString(R.string.traces_event_send_server_filenames).replace("%s", filenames);
			text = text + "\n\n"
					+ getString(R.string.traces_event_plugin_connectconnect_site).replace("%s", values[1]);
			text = text + "\n\n"
					+ getString(R.string.traces_event_send_server_rand).replace("%s", values[2]);
		} else if (event.equals(Trace.EVENT_SEND_PLUGIN)) {
			String filenames = values[0].replace(",", "\n");
			text = getString(R.string.traces_event_send_server_filenames).replace("%s", filenames);
			text = text + "\n\n"
					+ getString(R.string.traces_event_plugin_connectconnect_pluginname).replace("%s", values[1]);
		} else if (event.equals(Trace.EVENT_SERVER_ERROR)) {
			text = getString(R.string.traces_event_server_error_message).replace("%s", values[0]);
			text = text + "\n\n"
					+ getString(R.string.traces_event_send_server_rand).replace("%s", values[2]);
		} else if (event.equals(Trace.EVENT_CERTPHONE_ERROR)) {
			text = getString(R.string.traces_event_server_error_message).replace("%s", values[0]);

			// The third field is shown only when the split produced more than two fields.
			if (values.length > 2) {
				text = text + "\n\n"
						+ getString(R.string.traces_event_send_server_rand).replace("%s", values[2]);
			}
		} else if (event.equals(Trace.EVENT_OTHER_CONNECTION)) {
			text = getString(R.string.traces_event_connect_detail).replace("%s", values[0]);
		}

		TextView message = new TextView(this);
		final SpannableString s = new SpannableString(text);
		// URLs in the text become link spans; the LinkMovementMethod set below is what lets taps
		// on them open the link.
		Linkify.addLinks(s, Linkify.WEB_URLS);
		message.setText(s);
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		message.setLayoutParams(params);
		message.setTextSize(16f);
		message.setPadding(8, 0, 8, 0);
		message.setMovementMethod(LinkMovementMethod.getInstance());

		// The title is TracesManager's label for the event; the only button just closes the
		// dialog.
		builder.setView(message).setTitle(TracesManager.getEventLabel(trace.getEvent(), this)).setCancelable(false)
				.setPositiveButton(getString(R.string.msgbox_bok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Builds the filtered list off the UI thread behind a spinner, then updates the label and the
	 * list on the UI thread. Runs at start, after each filter choice and after deletion.
	 */
	private class TracesLoadTask extends AsyncTask<Void, Void, Boolean> {
		private ProgressDialog dialog;

		private final Activity activity;
		private String text;

		public TracesLoadTask(Activity activity) {
			this.activity = activity;
		}

		@Override
		protected void onPreExecute() {
			// The user cannot dismiss the spinner; onPostExecute closes it.
			dialog = new ProgressDialog(activity);
			dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			dialog.setMessage(activity.getString(R.string.chargement_label));
			dialog.setCancelable(false);
			dialog.setIndeterminate(true);
			dialog.show();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			boolean result = true;

			// The label always starts with this prefix; when Var.traces is null the filter name is
			// not appended.
			text = getString(R.string.traces_tvfiltrage);
			if (Var.traces != null) {
				if (filtreActu == FILTRE_TOUT) {
					text = text + " " + getString(R.string.traces_opt_filtre_tout);
				} else {
					// For a specific filter the label is looked up by passing the filter number as
					// text, so FILTRE_PAYMENT is passed as "2".
					text = text + " " + TracesManager.getEventLabel("" + filtreActu, TracesActivity.this);
				}

				// A new list on each run, so results from an earlier filter are never mixed in.
				tracesFiltre = new ArrayList<Trace>();
				for (Trace t : Var.traces) {

					if (filtreActu == FILTRE_TOUT) {
						tracesFiltre.add(t);
					} else if (filtreActu == FILTRE_CONNECT) {
						// The connect filter covers both direct and plugin connections.
						if (t.getEvent().equals(Trace.EVENT_CONNECT) || t.getEvent().equals(Trace.EVENT_PLUGIN_CONNECT)) {
							tracesFiltre.add(t);
						}
					} else if (filtreActu == FILTRE_PAYMENT) {
						if (t.getEvent().equals(Trace.EVENT_PAYMENT)) {
							tracesFiltre.add(t);
						}
					} else if (filtreActu == FILTRE_IMPORT) {
						if (t.getEvent().equals(Trace.EVENT_IMPORT)) {
							tracesFiltre.add(t);
						}
					} else if (filtreActu == FILTRE_EXPORT) {
						if (t.getEvent().equals(Trace.EVENT_EXPORT)) {
							tracesFiltre.add(t);
						}
					}
				}
			} else {
				// With no traces loaded, false makes onPostExecute show an error toast and leave
				// the previous adapter in place.
				result = false;
			}
			return result;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (dialog.isShowing()) {
				dialog.dismiss();
			}

			TVFiltrage.setText(text);
			if (!result) {
				Toast.makeText(TracesActivity.this, getString(R.string.traces_toast_erreur_chargemnt), Toast.LENGTH_SHORT).show();
			} else {
				// Only a successful load replaces the adapter with the new filtered list.
				TracesAdapter adapt = new TracesAdapter(tracesFiltre, TracesActivity.this);
				LVHistorique.setAdapter(adapt);
			}
		}
	}
}
