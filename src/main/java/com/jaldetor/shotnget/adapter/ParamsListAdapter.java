/*
 * Feeds a ListView with a template's parameters, one row per parameter in list order. Each row is
 * the platform's one-line text item showing the parameter's label in the app's text colour.
 */
package com.jaldetor.shotnget.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jaldetor.shotnget.R;
import com.jaldetor.shotnget.data.Param;

import java.util.ArrayList;

/* *************************************************************************************************
 * 						Adapteur pour la liste des paramètres d'un modèle
 * ************************************************************************************************/

public class ParamsListAdapter extends BaseAdapter
{
	private ArrayList<Param> params = new ArrayList<Param>() ;
	private LayoutInflater inflater ;
	private Context c ;
	
	/**
	 * Keeps the caller's list itself rather than a copy, so rows follow later changes to it once
	 * the view is told to refresh. The Context supplies the inflater and the colour resource.
	 */
	public ParamsListAdapter(ArrayList<Param> params, Context c) 
 	{
 		this.params = params ;
 		this.inflater = LayoutInflater.from(c) ;
 		this.c = c ;
 	}

	@Override
	public int getCount() 
	{
		return this.params.size() ;
	}

	@Override
	public Object getItem(int position) 
	{
		return this.params.get(position) ;
	}

	@Override
	public long getItemId(int position) 
	{
		// Ids are positions, so an item's id changes when the list above it changes.
		return position ;
	}

	@Override
	public View getView(int pos, View convertView, ViewGroup parent)
	{
		Param param = (Param) this.getItem(pos) ;
		
		View view = inflater.inflate(android.R.layout.simple_list_item_1, null) ;
		
		// Afficher le nom du paramètre, ou son nom interne s'il n'a pas de libellé
		String display = param.getDisplayname() ;
		if(display==null || display.equals("")) display = param.getName() ;
		TextView tv = (TextView) view.findViewById(android.R.id.text1) ;
		tv.setTextColor(this.c.getResources().getColor(R.color.text_color)) ;
		tv.setText(display) ;
		
		return view ;
	}

}
