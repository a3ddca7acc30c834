/*
 * Builds AlertDialogs with OK, yes/no or yes/no/neutral buttons. Each dialog is non-cancelable, so
 * it closes only through a button, and the title is omitted when it is null. Dialogs are returned
 * created but not shown, so callers must call show().
 */
package com.jaldetor.shotnget.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.jaldetor.shotnget.R;

public class DialogFactory {

	/**
	 * The single positive button is labelled from the msgbox_bok string and receives the caller's
	 * listener.
	 */
	public static AlertDialog build(Context context, String title, String message, DialogInterface.OnClickListener listener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
        if(title != null)builder.setTitle(title);
        builder.setMessage(message)
               .setCancelable(false)
               .setPositiveButton(context.getString(R.string.msgbox_bok), listener);
        AlertDialog alert = builder.create();
        return alert;
	}
	
	/**
	 * OK-only dialog whose button does nothing beyond the dismissal that AlertDialog performs on
	 * any button click.
	 */
	public static AlertDialog build(Context context, String title, String message) {
		DialogInterface.OnClickListener listener =  new DialogInterface.OnClickListener() {
			public void onClick(@SuppressWarnings("unused") final DialogInterface dialog, @SuppressWarnings("unused") final int id) {}
		};
        return build(context,title, message, listener);
	}
	
	/**
	 * Both labels come from string resources. Yes is the positive button and no is the negative
	 * one.
	 */
	public static AlertDialog buildYesNo(Context context, String title, String message, DialogInterface.OnClickListener yes, DialogInterface.OnClickListener no) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
        if(title != null)builder.setTitle(title);
        builder.setMessage(message)
               .setCancelable(false)
               .setPositiveButton(context.getString(R.string.msgbox_boui), yes)
               .setNegativeButton(context.getString(R.string.msgbox_bnon), no);
        AlertDialog alert = builder.create();
        return alert;
	}
	
	/**
	 * Yes/no dialog where no just dismisses, through an empty listener.
	 */
	public static AlertDialog buildYesNo(Context context, String title, String message, DialogInterface.OnClickListener yes) {
		DialogInterface.OnClickListener no =  new DialogInterface.OnClickListener() {
			public void onClick(@SuppressWarnings("unused") final DialogInterface dialog, @SuppressWarnings("unused") final int id) {}
		};
        return buildYesNo(context, title, message, yes, no);
	}
	
	/**
	 * Yes/no/neutral dialog with a neutral button labelled by the caller. The no button has a null
	 * listener, so pressing it only dismisses the dialog and the caller is never told.
	 */
	public static AlertDialog buildYesNoNeutral(Context context, String title, String message, String neutralButton, DialogInterface.OnClickListener yes, DialogInterface.OnClickListener neutral) {
		
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
        if(title != null)builder.setTitle(title);
        builder.setMessage(message)
               .setCancelable(false)
               .setNeutralButton(neutralButton, neutral)
               .setPositiveButton(context.getString(R.string.msgbox_boui), yes)
               .setNegativeButton(context.getString(R.string.msgbox_bnon), null);
        AlertDialog alert = builder.create();
        return alert;
	}
}
