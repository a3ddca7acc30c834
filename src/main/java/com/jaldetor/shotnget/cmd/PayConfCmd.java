/*
 * Stands for the PAYCONF command with no handling on the device: both handlers return false, so no
 * screen opens and no result is consumed.
 */
package com.jaldetor.shotnget.cmd;

import android.content.Intent;

import com.jaldetor.shotnget.activity.ShotActivity;

public class PayConfCmd extends Cmd{
	public static String VALUE = "PAYCONF";

	public PayConfCmd() {
		super(VALUE);
	}

	@Override
	public boolean handleTratement(ShotActivity activity) {
		return false;
	}

	@Override
	public boolean handleFinTraitement(ShotActivity activity, Intent data) {
		return false;
	}

}
