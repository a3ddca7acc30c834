/*
 * Loads templates, traces and records on a background thread while a progress dialog shows over
 * the activity, then reports the outcome to the caller's handler. The worker sends progress and a
 * final message through HChargement, which updates the dialog on the thread that called load. At
 * the end HChargement closes the dialog and sends a loaded flag. Each step runs only if the one
 * before it succeeded, except trace loading, which runs in every case.
 */
package com.jaldetor.shotnget.data;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.jaldetor.shotnget.R;
import com.jaldetor.shotnget.updater.Updater;
import com.jaldetor.shotnget.util.Var;

import java.util.ArrayList;

public class FilesLoader implements DialogInterface.OnCancelListener {
	
	private Handler endHandler;
	
	private final Activity activity;
	private ProgressDialog dialog;
	
	public FilesLoader(Activity activity) {
		this.activity = activity;
	}
	
	/**
	 * Must be called on a thread with a Looper, normally the UI thread, because HChargement is
	 * created here and so handles its messages on this thread, where the dialog lives. The user
	 * can't dismiss the dialog, so it closes only on the final message.
	 */
	public void load(Handler endHandler) {
		this.endHandler = endHandler;
		
		dialog = new ProgressDialog(activity);
		dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		dialog.setMessage(activity.getString(R.string.progress_chargement_modeles));

		dialog.setCancelable(false);
		dialog.setProgress(0);
		dialog.setSecondaryProgress(0);
		dialog.show();
		
		HChargement h = new HChargement();
		FilesLoadingThread t = new FilesLoadingThread(h, activity);
		t.start();
	}
	
	@Override
	public void onCancel(DialogInterface dialog) {
		 
	}
	
	/**
	 * A message without fin carries progress. action, and secondaction if present, set the dialog
	 * text, while progress and secondprogress set the bars, with missing ints read as 0.
	 */
	private class HChargement extends Handler {
		public void handleMessage(Message msg) {
			Bundle b = msg.getData();
			boolean fin = b.getBoolean("fin", false);
			
			if (!fin) {
				String action = b.getString("action");
				if (action != null) {
					dialog.setMessage(action);

					String secondaction = b.getString("secondaction");
					if (secondaction != null) {
						dialog.setMessage(action + " - " + secondaction);
					}
				}

				int secondprogress = b.getInt("secondprogress");
				dialog.setSecondaryProgress(secondprogress);
				int progress = b.getInt("progress");
				dialog.setProgress(progress);
			} else {
				// The final message closes the dialog and forwards ok to the caller's handler as
				// loaded.
				boolean ok = b.getBoolean("ok", false);
				
				dialog.cancel();
				
				Bundle bundle = new Bundle();
				Message m = new Message();
				bundle.putBoolean("loaded", ok);
				m.setData(bundle);
				endHandler.sendMessage(m);
			}
		}
	}
	
	private class FilesLoadingThread extends Thread {
		
		Handler handler;
		Context context;
		
		public FilesLoadingThread(Handler h, Context context) {
			handler = h;
			this.context = context;
		}
		
		/**
		 * Creates the shared lists only when they are null, so data already in memory is kept.
		 * Records load only after templates load, and the updater runs with the stored settings
		 * version only after both succeed. The result of trace loading is ignored.
		 */
		public void run() {
			boolean ok;
			Message m;
			Bundle b;
			
			if (Var.ListeFiches == null) {
				Var.ListeFiches = new ArrayList<Fiche>();
			}
			if (Var.ListeTmplFiches == null) {
				Var.ListeTmplFiches = new ArrayList<Fiche>();
			}
			
			ok = DataManager.ChargerTemplatesFiche(context);
			TracesManager.loadTraces(context);
			
			if (ok) {
				ok = FilesManager.ChargerFiches(context, handler);
			}
			
			if (ok) {
				Updater updater = new Updater();
				updater.process(context, Var.settings.getVersion());
			}
			
			m = handler.obtainMessage();
			b = new Bundle();
			b.putBoolean("fin" , true);
			b.putBoolean("ok" , ok);
			m.setData(b);
			handler.sendMessage(m);
		}
	}
	
	public static boolean test()
	{
		return true;
	}
}
