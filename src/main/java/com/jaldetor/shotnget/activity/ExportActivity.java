/*
 * Exports an encrypted backup to external storage and can mail it afterwards. The export button
 * checks the password pair and calls showDialog(0). onPrepareDialog then resets the progress bars
 * and starts a TExport worker bound to a new HExport handler. The worker picks an unused file
 * name, runs Backup.BackupExport and posts a final message carrying an "error" code. The handler
 * treats messages without that key as progress updates. On the final code it dismisses the dialog
 * and then opens a mail chooser, closes, or shows an error toast.
 */
package com.jaldetor.shotnget.activity;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.jaldetor.shotnget.R;
import com.jaldetor.shotnget.data.Backup;
import com.jaldetor.shotnget.util.Sec;
import com.jaldetor.shotnget.util.Var;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ExportActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Request code for the mail chooser; onActivityResult closes the activity whenever this code
	 * comes back, whatever the result.
	 */
	static private final int REQUEST_SENDMAIL = 188;
	private Handler hexport;
	private CheckBox CBMail;
	/**
	 * Starts as the "path" extra, then the worker overwrites it with the chosen backup file, which
	 * the handler attaches to the mail.
	 */
	private String path;
	private TExport texport;
	private Button BExport;
	private EditText ETName, ETPass, ETConfirmPass;
	private ProgressDialog dialog;
	/**
	 * Keeps the original extra unchanged; onBackPressed only checks whether it is null.
	 */
	private String pathprovenance = null;
	/**
	 * Set just before the mail chooser starts, so that the next onRestart skips the password check
	 * once.
	 */
	private boolean sendingMail = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.export);
		setLayout((LinearLayout) findViewById(R.id.LExport));
		CBMail = (CheckBox) findViewById(R.id.CBMail);
		pathprovenance = path = getIntent().getStringExtra("path");

		BExport = (Button) findViewById(R.id.BExport);
		BExport.setOnClickListener(this);

		ETName = (EditText) findViewById(R.id.ETName);
		// Default backup name is the current time to the minute, with a literal 'h' between hour
		// and minute.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH'h'mm");
		String date = format.format(new Date());
		ETName.setText(date);

		ETPass = (EditText) findViewById(R.id.ETPass);
		ETConfirmPass = (EditText) findViewById(R.id.ETConfirmPass);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Coming back to this screen normally asks for the password again through Sec.checkMDP.
		// The flag skips that once and is then cleared, so the following restart checks again.
		if (!sendingMail) {
			Sec.checkMDP(this, true, false);
		} else {
			sendingMail = false;
		}
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {

		case R.id.BExport:
			String mdp = ETPass.getText().toString();
			String confirm = ETConfirmPass.getText().toString();
			// An empty password and a mismatched confirmation each show their own toast; only a
			// non-empty matching pair reaches showDialog.
			if (mdp.length() != 0) {
				if (mdp.equals(confirm)) {
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(ETName.getWindowToken(), 0);
					imm.hideSoftInputFromWindow(ETPass.getWindowToken(), 0);
					imm.hideSoftInputFromWindow(ETConfirmPass.getWindowToken(),
							0);
					// The export thread is started by onPrepareDialog, which runs on every
					// showDialog call, not by this method directly.
					showDialog(0);
				} else {
					Toast
							.makeText(
									this,
									getString(R.string.backup_import_toastmdp_confirm),
									Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(this, getString(R.string.backup_import_toastmdp),
						Toast.LENGTH_SHORT).show();
			}

			break;

		}
	}

	// Déclaration du handler du thread
	private static class HExport extends Handler {
		/**
		 * Weak reference so that queued messages don't keep a closed activity alive; if it has
		 * been collected, the message is ignored.
		 */
		private final WeakReference<ExportActivity> ref;

		public HExport(ExportActivity activity) {
			this.ref = new WeakReference<ExportActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {

			ExportActivity activity = this.ref.get();
			if (activity != null) {
				Bundle b = msg.getData();
				// The -1 default marks progress messages; the worker's final message always
				// carries 0, 1 or 2.
				int error = b.getInt("error", -1);
				if (error == -1) {// Progression
					String action = b.getString("action");
					if (action != null) {
						activity.dialog.setMessage(action);
						String secondaction = b.getString("secondaction");
						if (secondaction != null) {
							activity.dialog.setMessage(action + " - "
									+ secondaction);
						}
					}
					// Missing progress keys read as 0.
					int secondprogress = b.getInt("secondprogress");
					activity.dialog.setSecondaryProgress(secondprogress);
					int progress = b.getInt("progress");
					activity.dialog.setProgress(progress);
				} else {// Fin de l'operation, fin du dialog et affichage du
						// resultat
					try {
						// Wrapped so that a failed dismissal is only logged and the result is
						// still handled.
						activity.dismissDialog(0);
					} catch (Exception e) {
						Log.i("", "" + e.toString());
					}
					if (error == 0) {// Export OK

						if (activity.CBMail.isChecked()) {

							Intent intentMail = new Intent(
									android.content.Intent.ACTION_SEND);
							intentMail.setType("application/octet-stream");
							intentMail
									.putExtra(
											android.content.Intent.EXTRA_SUBJECT,
											activity
													.getString(R.string.backup_export_mail_subject));
							String text = activity
									.getString(R.string.backup_export_mail_text);
							// Each "%s" in the mail text is replaced by the locale-formatted
							// current date.
							text = text.replace("%s", new Date()
									.toLocaleString());
							intentMail.putExtra(
									android.content.Intent.EXTRA_TEXT, text);
							// By now path holds the file the worker actually wrote, including any
							// " (n)" suffix.
							intentMail.putExtra(Intent.EXTRA_STREAM, Uri
									.parse("file://" + activity.path));

							activity.sendingMail = true;
							Intent chooser = Intent
									.createChooser(
											intentMail,
											activity
													.getString(R.string.backup_export_mail_app_chooser));
							activity.startActivityForResult(chooser,
									REQUEST_SENDMAIL);

						} else {
							Toast
									.makeText(
											activity,
											activity
													.getString(R.string.backup_import_toast_backup_ok),
											Toast.LENGTH_LONG).show();
							activity.close();
						}
					} else if (error == 2) {// Pas de SD
						Toast.makeText(activity,
								activity.getString(R.string.backup_no_sdcard),
								Toast.LENGTH_SHORT).show();
					} else {// Erreur
						Toast
								.makeText(activity,
										activity.getString(R.string.erreur),
										Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}

	// Thread de sauvegarde
	private class TExport extends Thread {

		public TExport(Handler h) {
			handler = h;
		}

		/**
		 * Also handed to Backup.BackupExport, which receives it alongside the path and password.
		 */
		Handler handler;

		public void run() {
			File sdcard = Environment.getExternalStorageDirectory();
			String sdcardMontee = Environment.getExternalStorageState();
			Bundle data = new Bundle();

			if (sdcardMontee.equals(Environment.MEDIA_MOUNTED)) {

				// Base path without extension, built from the name field as read from this worker
				// thread.
				path = sdcard.getPath() + "/shotnget/"
						+ ETName.getText().toString();
				File backupFolder = new File(Environment
						.getExternalStorageDirectory().getAbsolutePath()
						+ "/shotnget/");
				backupFolder.mkdirs();

				// Recherche d'un nom de fichier libre
				File file;
				boolean continuer = true;
				// Tries "name.shotnget", then "name (1).shotnget", "name (2).shotnget" and so on
				// until a file doesn't exist. For example, if the first two exist, path becomes
				// "name (2).shotnget".
				for (int i = 0; continuer; i++) {
					if (i == 0) {
						file = new File(path + ".shotnget");
					} else {
						file = new File(path + " (" + i + ")" + ".shotnget");
					}

					if (!file.exists()) {
						continuer = false;
						path = file.getPath();
					}
				}

				// A true result maps to code 0 and false to code 1.
				if (Backup.BackupExport(path,
						ETPass.getText().toString(), ExportActivity.this,
						handler)) {
					data.putInt("error", 0);
				} else {
					data.putInt("error", 1);
				}

			} else {// Pas de carte SD
				data.putInt("error", 2);
			}

			// On envoie au handler un message qui contient le code
			// d'erreur precisant
			// si l'operation s'est bien effectuee
			Message msg = handler.obtainMessage();
			msg.setData(data);
			handler.sendMessage(msg);
		}
	}

	@Override
	public void onBackPressed() {
		// Without a "path" extra the activity just closes; otherwise it first reopens ShotActivity
		// with "dev" set to true.
		if (pathprovenance == null)
			close();
		else {
			Intent intent = new Intent(this, ShotActivity.class);
			intent.putExtra("dev", true);
			startActivity(intent);
			close();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_SENDMAIL) {
			close();
		} else {
			// Other requests: RESULT_OK is passed on to the parent before closing, and a
			// Var.ResultMDP result closes the activity unless its "debloque" extra is true.
			switch (resultCode) {
			case Activity.RESULT_OK:
				getParent().setResult(Activity.RESULT_OK);
				close();
				break;
			case Var.ResultMDP:
				boolean mdpOk = data.getBooleanExtra("debloque", false);
				if (!mdpOk) {
					close();
				}
				break;
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE, Menu.FIRST, Menu.FIRST, getString(R.string.opt_aide))
				.setIcon(android.R.drawable.ic_menu_help);
		return true;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch (item.getItemId()) {
		case Menu.FIRST:
			Intent intent = new Intent(ExportActivity.this, HelpActivity.class);
			// Static anchor set before launch so the help screen opens at the export section.
			HelpActivity.ANCREAIDE = HelpActivity.ANCRE_BACKUP_EXPORT;
			ExportActivity.this.startActivity(intent);
			break;
		}
		return super.onMenuItemSelected(featureId, item);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Stored in the field the handler updates; not cancelable, so it stays up until the final
		// message dismisses it.
		dialog = new ProgressDialog(ExportActivity.this);
		dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		dialog.setMessage(getString(R.string.backup_progress_initialisation));
		dialog.setCancelable(false);
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog d) {
		// The dialog is reused across exports, so the bars are reset and a new handler and thread
		// are created for each run.
		dialog.setProgress(0);
		dialog.setSecondaryProgress(0);
		hexport = new HExport(this);
		texport = new TExport(hexport);
		texport.start();
	}

}
