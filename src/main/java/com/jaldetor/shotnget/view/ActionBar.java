/*
 * An empty LinearLayout subclass with only a Context constructor and no added behavior.
 */
package com.jaldetor.shotnget.view;

import android.content.Context;
import android.widget.LinearLayout;

public class ActionBar extends LinearLayout{
	
	public ActionBar(Context context) {
		super(context);
		
	}
	
}
