/*
 * Restores a password-protected backup, either from a file path or, for the mail provider, from
 * bytes in the launching intent's "data" extra. The path comes from the intent or from
 * FileExplorerActivity, which returns Var.ResultFileExplorer. Import checks the inputs, asks for
 * confirmation and calls showDialog(0), and onPrepareDialog then starts a TImport thread that runs
 * Backup.BackupImport. That thread reports through an HImport handler on the UI thread, which
 * drives the progress dialog and shows the outcome. After a success, importOk tells
 * onActivityResult where to go once the password check replies.
 */
package com.jaldetor.shotnget.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jaldetor.shotnget.R;
import com.jaldetor.shotnget.SplashActivity;
import com.jaldetor.shotnget.cmd.PasswordChecker;
import com.jaldetor.shotnget.data.Backup;
import com.jaldetor.shotnget.util.Sec;
import com.jaldetor.shotnget.util.Var;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class ImportActivity extends BaseActivity implements View.OnClickListener, DialogInterface.OnCancelListener {

	private TextView TVPath;
	private Button BPath;
	private Button BImport;
	private EditText ETPass;
	private String path;
	/**
	 * One of the SplashActivity provider constants; it decides whether a path is required and
	 * where back and success lead.
	 */
	private int provider;
	private ProgressDialog dialog;
	private TImport timport;
	private HImport himport;
	/**
	 * True only after a successful import; read when Var.ResultMDP comes back.
	 */
	private boolean importOk = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {//appelé lors de la création de la fenetre 
		super.onCreate(savedInstanceState);
		setContentView(R.layout.importer);	

		setLayout((LinearLayout) findViewById(R.id.LImport));		

		TVPath = (TextView) findViewById(R.id.TVPath);

		BPath = (Button) findViewById(R.id.BPath);
		BPath.setOnClickListener(this);

		ETPass = (EditText) findViewById(R.id.ETPass);

		BImport = (Button) findViewById(R.id.BImport);
		BImport.setOnClickListener(this);	

		// With no provider extra the screen acts as if opened from the browser; the intent must
		// still carry extras, since getExtras() is dereferenced directly.
		provider = getIntent().getExtras().getInt("provider", SplashActivity.BROWSER_PROVIDER);

		switch(provider) {
		case SplashActivity.FILE_SHOTNGET_PROVIDER:
			path = getIntent().getExtras().getString("path");
			if(path != null) 
				TVPath.setText(path);
			break;
		case SplashActivity.MAIL_SHOTNGET_PROVIDER:
			String text = getString(R.string.backup_import_from_mail);
			TVPath.setText(text);
			break;
		}
		PasswordChecker.checkPassword(this);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.BPath:		 
			Intent intent = new Intent(this, FileExplorerActivity.class);
			startActivityForResult(intent, 0);
			break;
		case R.id.BImport:		
			// A path is required except for the mail provider, whose bytes come from the intent.
			// An empty password is rejected before the confirmation dialog.
			if(path == null && provider != SplashActivity.MAIL_SHOTNGET_PROVIDER) { //si aucun chemin indiqué (et pas d'appli mail)
				Toast.makeText(ImportActivity.this, getString(R.string.backup_import_toast),Toast.LENGTH_LONG).show();
			}
			else {
				if (ETPass.getText().toString().length()==0){		
					Toast.makeText(ImportActivity.this, getString(R.string.backup_import_toastmdp), Toast.LENGTH_LONG).show();	
				}
				else{
					MsgBoxImporter();					
				}	
			}
			break;
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch(resultCode) {
		case Activity.RESULT_OK:
			setResult(Activity.RESULT_OK);
			close();
			break;
		case Var.ResultMDP:
			// Ignored unless the import succeeded; file and mail imports then open ShotActivity in
			// dev mode, other providers just close.
			if(importOk) {
				if(provider == SplashActivity.FILE_SHOTNGET_PROVIDER || provider == SplashActivity.MAIL_SHOTNGET_PROVIDER) {
					Intent intent = new Intent(this, ShotActivity.class);
					intent.putExtra("dev", true);
					startActivity(intent);
					finish();
				} else 
					close();
			}
			break;
		case Var.ResultFileExplorer:
			// A null intent leaves the current path unchanged.
			if(data != null) {
				path = data.getStringExtra("path"); 
				TVPath.setText(path);
			}
			break;
		}	
	}
	@Override//lors d'un appui sur la touche back
	public void onBackPressed() {
		// Only the browser provider simply closes; the others return to ShotActivity in dev mode.
		if (provider==SplashActivity.BROWSER_PROVIDER) {
			close();
		}
		else{
			Intent intent = new Intent(this, ShotActivity.class);
			intent.putExtra("dev", true);
			startActivity(intent);
			close();
		}  
	}

	@Override
	public boolean onCreateOptionsMenu(Menu m) {
		m.add(Menu.NONE, 1, 1, getString(R.string.opt_aide)).setIcon(android.R.drawable.ic_menu_help);
		return true;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		Intent intent;
		switch(item.getItemId()) {
		case 1:
			intent = new Intent(this, HelpActivity.class);
			// Sets the shared anchor before starting, so the help opens at the backup import
			// section.
			HelpActivity.ANCREAIDE = HelpActivity.ANCRE_BACKUP_IMPORT;
			startActivity(intent);
			break;
		}
		return super.onMenuItemSelected(featureId, item);
	}

	private void MsgBoxImporter(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.msgbox_warning_title));
		builder.setMessage(getString(R.string.backup_import_msgbox_texte))
		.setCancelable(false)
		.setPositiveButton(getString(R.string.msgbox_boui), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// Hides the keyboard opened by the password field before the progress dialog
				// appears.
				InputMethodManager imm = (InputMethodManager) getSystemService( Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(ETPass.getWindowToken(), 0);
				showDialog(0);
			}
		})
		.setNegativeButton(getString(R.string.msgbox_bnon), new DialogInterface.OnClickListener() { 
			public void onClick(DialogInterface dialog, int id) {			
			}
		});

		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * With a path, reads the file in one read sized by available(); a missing file is logged and
	 * yields null. With no path, returns the intent's "data" bytes. Either result goes to
	 * Backup.BackupImport as is.
	 */
	private byte[] getFileData(String path) {
		byte[] data = null;

		if(path != null) {
			//chargement depuis le fichier
			try {
				File f = new File(path);
				FileInputStream fin = new FileInputStream(f);

				// Lis le contenu
				data = new byte[fin.available()];		
				fin.read(data);

				// Clotûre le fichier
				fin.close();
			} catch (FileNotFoundException e) {
				Log.i("", "" + e.toString());
			} catch (IOException e) {
				Log.i("", "" + e.toString());
			}
		} else {
			//chargement depuis les données de l'intent
			data = getIntent().getExtras().getByteArray("data");
		}

		return data;
	}

	
	@Override
	protected Dialog onCreateDialog(int id) {
		// Android calls this only the first time dialog 0 is shown and reuses the dialog
		// afterwards, so per-import setup lives in onPrepareDialog.
		dialog = new ProgressDialog(this);
		dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		dialog.setMessage(getString(R.string.backup_progress_initialisation));
		dialog.setCancelable(false);

		return dialog;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog d) {
		// Runs on every showDialog(0): resets both bars and starts a new handler and thread for
		// each confirmed import.
		dialog.setProgress(0);
		dialog.setSecondaryProgress(0);
		
		himport = new HImport();
		timport = new TImport(himport);
		timport.start();
	}
	
	@Override
	public void onCancel(DialogInterface dialog) {
		timport.stop();
	}

	private class HImport extends Handler {
		@Override
		public void handleMessage(Message msg) {
			Bundle b = msg.getData();

			// Messages without a result key are progress updates; TImport's final message always
			// carries one.
			int result = b.getInt("result", -1);

			if(result == -1) {
				String action = b.getString("action");

				if(action != null) {
					dialog.setMessage(action);

					String secondaction = b.getString("secondaction");

					// With both texts, e.g. action A and secondaction B, the message reads "A -
					// B".
					if(secondaction != null)
						dialog.setMessage(action + " - " + secondaction);
				}

				// A missing secondprogress resets the secondary bar to 0, whereas a missing
				// progress leaves the main bar as it is.
				int secondprogress = b.getInt("secondprogress");
				dialog.setSecondaryProgress(secondprogress);

				int progress = b.getInt("progress", -1);
				if(progress != -1)
					dialog.setProgress(progress);
			} else {
				dismissDialog(0);
				importOk = false;

				// Success clears the form and path, so another import needs a new selection. It
				// flags the file list as changed and runs the Sec password check, and importOk
				// marks the success for onActivityResult.
				if(result == Backup.NO_ERROR) {
					ETPass.setText("");
					TVPath.setText("");
					path = null;
					
					Toast.makeText(ImportActivity.this,getString(R.string.backup_import_toast_backup_ok),Toast.LENGTH_LONG).show();
					Var.MODIFICATIONs_FICHES = true;
					Sec.checkMDP(ImportActivity.this, false, true);
					importOk = true;
				} else if(result == Backup.ERROR) {
					Toast.makeText(ImportActivity.this,getString(R.string.erreur),Toast.LENGTH_LONG).show();
					dismissDialog(0);
				} else if(result == Backup.ERROR_DECRYPT) {
					Toast.makeText(ImportActivity.this,getString(R.string.backup_import_toast_error_mdp),Toast.LENGTH_LONG).show();
					dismissDialog(0);
				} else if(result == Backup.ERROR_INPUT_NULL) {
					Toast.makeText(ImportActivity.this,getString(R.string.backup_import_toast_error_no_input),Toast.LENGTH_LONG).show();
					dismissDialog(0);
				}
			}
		}
	}
	
	private class TImport extends Thread {
		Handler handler;
		
		public TImport(Handler h) {
			handler = h;
		}
		
		public void run() {
			// Runs off the UI thread. The handler goes to Backup.BackupImport for progress
			// messages, then this thread posts the result code as the last message.
			byte[] fileData = getFileData(path);
			Bundle data = new Bundle();
			
			int result = Backup.BackupImport(fileData, ETPass.getText().toString(), ImportActivity.this, handler);
			
			data.putInt("result", result);
			Message msg = handler.obtainMessage();
			msg.setData(data);
			handler.sendMessage(msg);
		}
	}
}
