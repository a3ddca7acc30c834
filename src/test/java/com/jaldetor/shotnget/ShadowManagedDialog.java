package com.jaldetor.shotnget;

import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part: Android calls onPrepareDialog each time showDialog shows a managed dialog;
 * Robolectric's ShadowActivity calls it only when it creates the dialog.
 */
@Implements(Activity.class)
public class ShadowManagedDialog extends ShadowActivity {

	@RealObject
	private Activity real;

	@Implementation
	@Override
	protected boolean showDialog(int id, Bundle args) {
		Dialog dialog = getDialogById(id);
		if (dialog == null)
			return super.showDialog(id, args);
		ReflectionHelpers.callInstanceMethod(real, "onPrepareDialog", from(int.class, id), from(Dialog.class, dialog), from(Bundle.class, args));
		dialog.show();
		return true;
	}
}
