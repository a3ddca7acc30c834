/*
 * Shows a history of traces as two-line platform rows: the trace's date on top and an event label
 * below. The label comes from TracesManager, except for the two error events. For those, the first
 * ";"-separated field of the trace value replaces it when that field is not empty. Each call
 * inflates a new row.
 */
package com.jaldetor.shotnget.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jaldetor.shotnget.R;
import com.jaldetor.shotnget.data.Trace;
import com.jaldetor.shotnget.data.TracesManager;

import java.util.ArrayList;

/* *************************************************************************************************
 * 								Adapteur pour l'affichage des traces
 * ************************************************************************************************/

public class TracesAdapter extends BaseAdapter
{
	private ArrayList<Trace> traces = new ArrayList<Trace>() ;
	private LayoutInflater inflater ;
	private Context c ;
	
	public TracesAdapter(ArrayList<Trace> traces, Context c) 
 	{	
 		this.traces = traces ;
 		this.inflater = LayoutInflater.from(c) ;
 		this.c = c ;
 	}

	@Override
	public int getCount() 
	{
		return this.traces.size() ;
	}

	@Override
	public Object getItem(int position) 
	{
		return this.traces.get(position) ;
	}

	@Override
	public long getItemId(int position) 
	{
		return position ;
	}

	@Override
	public View getView(int pos, View convertView, ViewGroup parent)
	{
		// Récupérer la trace à la position 'pos'
		Trace trace = (Trace) this.getItem(pos) ;

		// Mise en place des 2 textviews
		View view = inflater.inflate(android.R.layout.simple_list_item_2, null) ;
		TextView tv = (TextView) view.findViewById(android.R.id.text1) ;
		tv.setTextColor(this.c.getResources().getColor(R.color.text_color)) ;
		// Afficher la date de la trace
		if(trace.getDate()!=null) tv.setText(trace.getDate().toLocaleString()) ;
		
		// Afficher le nom de l'événement
		tv = (TextView) view.findViewById(android.R.id.text2) ;
		tv.setTextColor(this.c.getResources().getColor(R.color.text_color)) ;
		String event = trace.getEvent() ; 
		// getEvent must not return null, since equals is called on it next.
		String eventLabel = TracesManager.getEventLabel(event,this.c) ;
		if(event.equals(Trace.EVENT_CERTPHONE_ERROR) || event.equals(Trace.EVENT_SERVER_ERROR))
		{
			// Utiliser la première valeur de la trace comme libellé si elle est renseignée
			String[] values = trace.getValue().split(";") ;
			// For the value "Timeout;42" the label becomes "Timeout". For "" or ";42", split gives
			// an empty first field, so the TracesManager label is kept. getValue must not be null
			// for these two events.
			if(values.length>0 && !values[0].equals("")) eventLabel = values[0] ;
		}
		
		tv.setText(eventLabel) ;
	
		return view ;
	}

}
