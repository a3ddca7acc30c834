/*
 * Lists model fiches as lvitem rows, each showing the model's display name next to a drawable
 * resolved from its own image file name. Unlike FilesAdapter, the image comes straight from each
 * listed item, with no DataManager lookup. Every call inflates a new row.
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
import com.jaldetor.shotnget.data.Fiche;

import java.util.ArrayList;

/* *************************************************************************************************
 * 							Adapteur pour l'affichage des modèles
 * ************************************************************************************************/

public class ModelsAdapter extends BaseAdapter
{
	private ArrayList<Fiche> ListeTypes = new ArrayList<Fiche>() ;
	private LayoutInflater inflater ;
	private Context c ;
	
	public ModelsAdapter(ArrayList<Fiche> ListeTypes, Context c) 
 	{
 		this.ListeTypes = ListeTypes ;
 		this.c = c ;
 		this.inflater = LayoutInflater.from(c) ;
 	}

	@Override
	public int getCount() 
	{
		return this.ListeTypes.size() ;
	}

	@Override
	public Object getItem(int position) 
	{
		return this.ListeTypes.get(position) ;
	}

	@Override
	public long getItemId(int position) 
	{
		return position ;
	}

	@Override
	public View getView(int pos, View convertView, ViewGroup parent) 
	{
		Fiche type = (Fiche) this.getItem(pos) ;
		
		View view = inflater.inflate(R.layout.lvitem, null) ;
		
		ImageView ivtype = (ImageView)view.findViewById(R.id.IVType) ;
		// replace strips every ".png" occurrence, not just a suffix, and lowercasing matches
		// Android drawable naming, so "Card.png" becomes "card". getImg must not return null here.
		String img = type.getImg().replace(".png", "").toLowerCase() ;
		int resid = c.getResources().getIdentifier(c.getPackageName()+":drawable/"+img, null, null);
        // A getIdentifier result of 0 means the drawable is missing; the icon is hidden but keeps
        // its space.
        if(resid!=0) ivtype.setImageResource(resid);
        else ivtype.setVisibility(ImageView.INVISIBLE) ;
        
		TextView tv = (TextView) view.findViewById(R.id.TVName) ;
		tv.setText(type.getDisplay()) ;
		
		return view ;
	}

}
