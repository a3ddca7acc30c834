/*
 * Lists fiches by name in the platform multiple-choice row. This adapter never sets the check
 * state itself; the hosting ListView's choice mode drives the checkmark on the CheckedTextView.
 * Each call inflates a new row.
 */
package com.jaldetor.shotnget.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

import com.jaldetor.shotnget.R;
import com.jaldetor.shotnget.data.Fiche;

import java.util.ArrayList;

/* *************************************************************************************************
 * 								Adapteur pour la liste de fiches sélectionnables
 * ************************************************************************************************/

public class SelectableFilesAdapter extends BaseAdapter
{
	private ArrayList<Fiche> fiches = new ArrayList<Fiche>() ;
	private LayoutInflater inflater ;
	private Context c ;
	
	public SelectableFilesAdapter(ArrayList<Fiche> fiches, Context c) 
 	{
 		this.fiches = fiches ;
 		this.inflater = LayoutInflater.from(c) ;
 		this.c = c ;
 	}

	@Override
	public int getCount() 
	{
		return this.fiches.size() ;
	}

	@Override
	public Object getItem(int position) 
	{
		return this.fiches.get(position) ;
	}

	@Override
	public long getItemId(int position) 
	{
		return position ;
	}

	/**
	 * The suppression covers Resources.getColor(int), which is deprecated on newer Android API
	 * levels.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public View getView(int pos, View convertView, ViewGroup parent)
	{	
		Fiche fiche = (Fiche) this.getItem(pos) ;
		
		View view = inflater.inflate(android.R.layout.simple_list_item_multiple_choice, null) ;
	
		CheckedTextView cb = (CheckedTextView) view.findViewById(android.R.id.text1) ;
		// The text colour is forced from app resources instead of relying on the platform row's
		// themed colour.
		cb.setTextColor(this.c.getResources().getColor(R.color.text_color)) ;
		cb.setText(fiche.getName()) ;
		
		return view ;
	}
	

}
