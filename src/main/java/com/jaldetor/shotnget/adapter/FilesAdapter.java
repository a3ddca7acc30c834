/*
 * Shows a list of fiches as lvitem rows, each with the fiche's name and, when icon is true, an
 * image taken from the model that DataManager returns for the fiche's type. Each call inflates a
 * new row, and the position serves as the id.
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
import com.jaldetor.shotnget.data.DataManager;
import com.jaldetor.shotnget.data.Fiche;

import java.util.ArrayList;

/* *************************************************************************************************
 * 								Adapteur pour la liste de fiches
 * ************************************************************************************************/

public class FilesAdapter extends BaseAdapter
{
	private ArrayList<Fiche> ListeFiches = new ArrayList<Fiche>() ;
	private LayoutInflater inflater ;
	/**
	 * When false, the type image is removed from the row layout instead of looked up.
	 */
	private boolean icon = true ;
	private Context c ;
	
	public FilesAdapter(ArrayList<Fiche> ListeFiches, Context c, boolean icon) 
 	{
 		this.ListeFiches = ListeFiches ;
 		this.icon = icon ;
 		this.c = c ;
 		this.inflater = LayoutInflater.from(c) ;
 	}

	@Override
	public int getCount() 
	{
		return this.ListeFiches.size() ;
	}

	@Override
	public Object getItem(int position) 
	{
		return this.ListeFiches.get(position) ;
	}

	@Override
	public long getItemId(int position) 
	{
		return position ;
	}

	@Override
	public View getView(int pos, View convertView, ViewGroup parent) 
	{
		Fiche fiche = (Fiche) this.getItem(pos) ;
		
		View view = inflater.inflate(R.layout.lvitem, null) ;
		
		ImageView ivtype = (ImageView)view.findViewById(R.id.IVType) ;
		if(this.icon)
		{
			Fiche model = DataManager.GetModel(fiche.getType()) ;
			// If no model matches the type, the image view is left exactly as the layout defines
			// it.
			if(model!=null)
			{
				// The model's image file name becomes a drawable name: "Contact.png" turns into
				// "contact", which is then resolved in this app's package. A result of 0 means no
				// such drawable, and INVISIBLE still keeps the icon's space so names stay aligned.
				String img = model.getImg().replace(".png", "").toLowerCase() ;
				int resid = c.getResources().getIdentifier(c.getPackageName()+":drawable/"+img, null, null);
		        if(resid!=0) ivtype.setImageResource(resid);
		        else ivtype.setVisibility(ImageView.INVISIBLE) ;
			}
		}
		else
		{
			// GONE drops the icon's space entirely, so names shift to the left edge.
			ivtype.setVisibility(ImageView.GONE) ;
		}
		
		TextView tv = (TextView) view.findViewById(R.id.TVName) ;
		tv.setText(fiche.getName()) ;
		
		return view ;
	}

}
