/*
 * A LinearLayout that fills itself from a layout resource when constructed; it has only the
 * attribute-set constructor, the one used when inflating from XML.
 */
package com.jaldetor.shotnget.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.jaldetor.shotnget.R;

public class SGListView extends LinearLayout{

	
	public SGListView(Context context, AttributeSet attrs) {
		// The children come from R.layout.sglistview, attached to this view.
		super(context, attrs);
		
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);		
		inflater.inflate(R.layout.sglistview, this);
		
	}
}
