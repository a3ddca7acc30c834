package com.jaldetor.shotnget.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jaldetor.shotnget.R;
import com.jaldetor.shotnget.data.DataManager;
import com.jaldetor.shotnget.data.Fiche;

import java.util.ArrayList;

/* *************************************************************************************************
 * 			Adapteur pour la construction des listes de fiches avec des entêtes de type
 * ************************************************************************************************/

public class SectionedListAdapter extends BaseAdapter  
{
	/**
	 * For section i, the title is in headers, the type in headersType and the rows in sections,
	 * all at index i. addSection keeps the three aligned.
	 */
	private ArrayList<Adapter> sections = new ArrayList<Adapter>() ; 
	private ArrayAdapter<String> headers ;
	private ArrayList<String> headersType ;
	private int TYPE_SECTION_HEADER = 0 ;
	private LayoutInflater inflater ;
	private int numSection ;
	private Context c ;
	private boolean icon ;
  
	public SectionedListAdapter(Context context, boolean icon) 
	{
		this.headers = new ArrayAdapter<String>(context, R.layout.lvheader) ;
		this.headersType = new ArrayList<String>() ;
		this.inflater = LayoutInflater.from(context) ;
		this.c = context ;
		this.icon = icon ;
	}
  
	public void addSection(String section, String type, Adapter adapter) 
	{
		this.headers.add(section) ;
		this.headersType.add(type) ;
		this.sections.add(adapter) ;
	}
  
	@Override
	public Object getItem(int position) 
	{
		// Each section takes its row count plus one positions, header first. With sections of 2
		// and 3 rows the total is 7: position 3 is the second header and 4 is its first row. A
		// header position returns the section adapter itself.
		int num = 0 ;
		for(Adapter adapter : this.sections) 
		{
			num++ ;
			int size = adapter.getCount() + 1 ;

			// Vérifier si la position demandée se trouve dans cette section (entête)
			if (position == 0) { numSection = num ; return adapter; }
			// Sinon vérifier si la section contient cette position (élément)
			if (position < size) { numSection = num ; return adapter.getItem(position - 1) ; }

			// Si aucune cellule des deux ci-dessus n'a été renvoyée, changer de section
			position -= size ;
		}
		// numSection keeps the 1-based section of the last getItem call, or 0 when the position
		// is past the end.
		numSection = 0 ;
		return null ;
	}
  
	@Override
	public int getCount() 
	{
		// Parcours le nombre de parties et additionne le nombre de cellules dans chacunes d'elles
		int total = 0 ;
		for(Adapter adapter : this.sections)
		{
			total += adapter.getCount() + 1 ; // +1 pour l'entête
		}
		return total ;
	}
  
	@Override
	public int getViewTypeCount() 
	{
		// Assume that headers count as one, then total all sections
		int total = 1 ;
		for(Adapter adapter : this.sections)
		{
			total += adapter.getViewTypeCount() ;
		}
		return total ;
	}
  
	@Override
	public int getItemViewType(int position) 
	{
		// The header type is 0. Section types follow in order, each offset by the type counts
		// before it, so two sections with one type each map to 1 and 2.
		int type = 1;
		for (Adapter adapter : this.sections) 
		{
			int size = adapter.getCount() + 1 ;
			if (position == 0) { return TYPE_SECTION_HEADER ; }
			if (position < size) { return type + adapter.getItemViewType(position - 1) ; }
			position -= size ;
			type += adapter.getViewTypeCount() ;
		}
		return -1 ;
	}
  
	public boolean areAllItemsSelectable()
	{
		return false ;
	}
  
	@Override
	public boolean isEnabled(int position) 
	{
		// Section headers cannot be clicked.
		return this.getItemViewType(position) != this.TYPE_SECTION_HEADER ;
	}
  
	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		// sectionnum is 0-based, unlike getNumSection.
		int sectionnum = 0;
		for(Adapter adapter : this.sections) 
		{
			int size = adapter.getCount() + 1 ;
			if(position == 0) 
			{
				convertView = inflater.inflate(R.layout.lvheader, null) ;
				if(icon)
				{
					ImageView ivtype = (ImageView)convertView.findViewById(R.id.IVType) ;
					String type = headersType.get(sectionnum) ;
					Fiche model = DataManager.GetModel(type) ;
					if(model!=null)
					{
						String img = model.getImg().replace(".png", "") ;
						// The header icon uses the model's image name plus "separator", so
						// "Card.png" gives "cardseparator". It is made visible only when that
						// drawable exists.
						img = img.toLowerCase()+"separator" ;
						int resid = c.getResources().getIdentifier(c.getPackageName()+":drawable/"+img, null, null);
				        if(resid!=0) 
				        {
				        	ivtype.setImageResource(resid);
				        	ivtype.setVisibility(ImageView.VISIBLE) ;
				        }
					}
				}
				TextView tv = (TextView) convertView.findViewById(R.id.TVName) ;
				tv.setText(headers.getItem(sectionnum)) ;
				return convertView ;
			}
			if(position < size) { return adapter.getView(position - 1, convertView, parent) ; }
			position -= size ;
			sectionnum++ ;
		}
		return null ;
	}
  
	@Override
	public long getItemId(int position) 
	{
		return position ;
	}
	
	public int getNumSection() { return this.numSection ; }
 
}
