/*
 * Feeds a ListView with paired PCs, one row per PC in the given list's order. Each row is the
 * platform's one-line text item holding the PC's display name in the app's text colour.
 */
package com.jaldetor.shotnget.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jaldetor.shotnget.R;
import com.jaldetor.shotngetcore.data.PC;

import java.util.ArrayList;

/* *************************************************************************************************
 * 								Adapteur pour la liste des PCs
 * ************************************************************************************************/

public class PcsAdapter extends BaseAdapter
{
	private ArrayList<PC> pcs = new ArrayList<PC>() ;
	private LayoutInflater inflater ;
	private Context c ;
	
	/**
	 * Keeps the caller's list itself rather than a copy, so rows follow its later changes once the
	 * view is refreshed.
	 */
	public PcsAdapter(ArrayList<PC> pcs, Context c) 
 	{
 		this.pcs = pcs ;
 		this.inflater = LayoutInflater.from(c) ;
 		this.c = c ;
 	}

	@Override
	public int getCount() 
	{
		return this.pcs.size() ;
	}

	@Override
	public Object getItem(int position) 
	{
		return this.pcs.get(position) ;
	}

	@Override
	public long getItemId(int position) 
	{
		// The position doubles as the id.
		return position ;
	}

	@Override
	public View getView(int pos, View convertView, ViewGroup parent)
	{
		PC pc = (PC) this.getItem(pos) ;
		
		View view = inflater.inflate(android.R.layout.simple_list_item_1, null) ;
		
		// Afficher le nom du PC
		TextView tv = (TextView) view.findViewById(android.R.id.text1) ;
		tv.setTextColor(this.c.getResources().getColor(R.color.text_color)) ;
		tv.setText(pc.getDisplayname()) ;
		
		return view ;
	}

}
