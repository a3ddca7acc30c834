/*
 * Runs a queue of commands handed over through static fields that are set before the activity
 * starts. onCreate resets the processed list, clears forceAccountCreation and then makes the first
 * queued command current. The commands also read the static fields: for example, UrlCommand reads
 * activityproxy and rand. validation finishes the activity with RESULT_NO_ERROR only once every
 * processed command is valid and unmodified.
 */
package com.jaldetor.shotngetcore.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;

import com.jaldetor.shotngetcore.R;
import com.jaldetor.shotngetcore.command.Command;
import com.jaldetor.shotngetcore.i.IActivityProxy;

import java.util.ArrayList;

public class RequestActivity extends Activity {
	public static Uri url;
	/**
	 * Must be non-null before onCreate, because processCommands reads its size and takes items
	 * from its head.
	 */
	public static ArrayList<Command> commands;
	public static String rand;
	public static Uri responseUrl;
	public static IActivityProxy activityproxy;
	public static boolean forceAccountCreation;
	public static final int REQUEST_CMD = 2020;
	public static final int RESULT_NO_ERROR = 1;

	public static ArrayList<Command> processedCommands;
	private Command currentCommand;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.request);

		// A new list is made on every creation, so results from an earlier instance are not kept.
		processedCommands = new ArrayList<Command>();

		checkCommands();
		processCommands();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case REQUEST_CMD:
			Command cmd = currentCommand;
			if (cmd != null) {
				// When the started activity returned no Intent, nothing is added.
				if (data != null) {
					// Intégration du code de retour
					data.putExtra("requestCode", requestCode);
					data.putExtra("resultCode", resultCode);
				}
			}
			break;

		}
	}

	private void checkCommands() {
		// Any value set before launch is overwritten here.
		forceAccountCreation = false;
	}

	/**
	 * Moves the current command to processedCommands, then takes the head of commands. With
	 * commands [A, B], a first call makes A current and leaves [B]. A second call records A and
	 * makes B current.
	 */
	private void processCommands() {
		if (currentCommand != null) {
			processedCommands.add(currentCommand);
			currentCommand = null;
		}
		if (commands.size() > 0) {
			currentCommand = commands.get(0);
			commands.remove(currentCommand);
		}
	}

	/**
	 * An empty processed list counts as valid and finishes the activity at once. If any command
	 * fails the check, the activity stays open with no result set.
	 */
	private void validation() {
		boolean valide = true;
		for (Command cmd : processedCommands) {
			if (!cmd.isValide() || cmd.hasModified()) {
				valide = false;
			}
		}
		if (valide) {
			setResult(RESULT_NO_ERROR);
			finish();
		}
	}
}
