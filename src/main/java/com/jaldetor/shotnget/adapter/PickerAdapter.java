/*
 * Presents an array of strings as lvitem rows for picking one value. Only the row whose position
 * equals indexValue shows the green marker image; the rest keep an invisible, space-holding icon.
 * The position serves as the id.
 */
package com.jaldetor.shotnget.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jaldetor.shotnget.R;

/* *************************************************************************************************
 * 						Adapteur pour la sélection d'une valeur dans une liste
 * ************************************************************************************************/

public class PickerAdapter extends BaseAdapter
{
	private String[] entries ;
	private LayoutInflater inflater ;
	/**
	 * Position of the currently chosen entry; a value outside 0..length-1, such as -1, leaves
	 * every row unmarked.
	 */
	private int indexValue ;
	
	public PickerAdapter(String[] entries, Context c, int indexValue) 
 	{
 		this.entries = entries ;
 		this.inflater = LayoutInflater.from(c) ;
 		this.indexValue = indexValue ;
 	}

	@Override
	public int getCount() 
	{
		return entries.length ;
	}

	@Override
	public Object getItem(int position) 
	{
		return this.entries[position] ;
	}

	@Override
	public long getItemId(int position) 
	{
		return position ;
	}

	@Override
	public View getView(int pos, View convertView, ViewGroup parent) 
	{
		// Récupérer l'élément à la position 'pos'
		String value = (String) this.getItem(pos) ;
		
		convertView = inflater.inflate(R.layout.lvitem, null) ;

		// Afficher une image pour l'élément sélectionné
		ImageView iv = (ImageView) convertView.findViewById(R.id.IVType) ;
		// Hiding rather than removing the icon keeps all labels lined up with the marked row.
		if(pos==this.indexValue) iv.setImageResource(R.drawable.greenbutton) ;
		else iv.setVisibility(ImageView.INVISIBLE) ;
		
		// Afficher la valeur
		TextView tv = (TextView) convertView.findViewById(R.id.TVName) ;
		tv.setText(value) ;
		
		return convertView ;
	}
}
