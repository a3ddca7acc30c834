package com.jaldetor.shotnget.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jaldetor.shotnget.R;
import com.jaldetor.shotnget.data.DataManager;
import com.jaldetor.shotnget.data.Param;
import com.jaldetor.shotnget.data.ParamTypesValues;
import com.jaldetor.shotnget.data.Paramutils;
import com.jaldetor.shotngetcore.util.CertificateUtils;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Iterator;

/* *************************************************************************************************
 * 								Adapteur pour l'affichage des paramètres
 * ************************************************************************************************/

public class ParametersAdapter extends BaseAdapter
{
	private ArrayList<Param> ListeParams = new ArrayList<Param>() ;
	private LayoutInflater inflater ;
	private Context c ;
	/**
	 * Values longer than this are cut to 25 characters plus "...", so a 30-character value shows
	 * as 28 characters.
	 */
	private static final int DISPLAYED_LENGTH = 25 ; 
	boolean inValidation ;
	private byte[] ukey ;
	
	public ParametersAdapter(ArrayList<Param> ListeParams, Context c, byte[] ukey, boolean inValidation) 
 	{
		init(ListeParams, c, ukey, inValidation) ;
 	}
	
	private void init(ArrayList<Param> ListeParams, Context c, byte[] ukey, boolean inValidation) 
 	{
		this.ListeParams = ListeParams ;
 		this.inflater = LayoutInflater.from(c) ;
 		this.ukey = ukey ;
 		this.c = c ;
 		this.inValidation = inValidation ;
 		// Sorting happens once, here. Positions used by getItem and getView refer to the sorted
 		// list.
 		trierParams() ;
 	}

	@Override
	public int getCount() 
	{	
		// Only non-hidden parameters are counted, which matches the positions getItem walks.
		int count = 0 ;
		for(Param p : this.ListeParams)
		{
			if(!p.isHidden()) count++ ;
		}

		// Renvoyer le nombre de paramètres non cachés
		return count ;
	}

	@Override
	public Object getItem(int position) 
	{
		
		// The position counts visible parameters only. With hidden, visible, visible, position 1
		// is the third entry. Past the last visible one the result is null.
		int count = 0 ;
		Param p = null ;
		for(Iterator<Param> iterator = this.ListeParams.iterator() ; iterator.hasNext() ;)
		{
			p = iterator.next() ;
			if(count==position)
			{
				if(!p.isHidden())
					return p ;
			}
			if(!p.isHidden())
				count++ ;
		}
		
		// Aucun paramètre visible à la position 'position'
		return null ;
	}

	@Override
	public long getItemId(int position) 
	{
		return position ;
	}

	@Override
	public View getView(int pos, View convertView, ViewGroup parent)
	{
		// Récupertation de el'élement à la position 'pos'
		Param param = (Param) this.getItem(pos) ;
		// In validation mode, an "S" row is an empty view, and a row whose sec
		// contains "M" shows its name only. The exact "S" test runs first.
		if(param.getSec().equals("S") && inValidation) return new View(this.c) ;
		else if(!param.getSec().contains("M") || !inValidation)
		{
			// Mise en place des 2 textview
			convertView = inflater.inflate(android.R.layout.simple_list_item_2, null) ;
			
			// Remplissage du premier (nom ou valeur)
			TextView tv = (TextView) convertView.findViewById(android.R.id.text1) ;
			tv.setTextColor(this.c.getResources().getColor(R.color.text_color)) ;
			
			// Récupérer la valeur du paramètre et troncaturer si besoin
			String value = new String(param.getValue(this.ukey)) ;
			// Truncation only changes the displayed text. The certificate below is parsed from the
			// full raw value.
			if(value.length()>DISPLAYED_LENGTH) value = value.substring(0,DISPLAYED_LENGTH)+"..." ;
			switch(param.getKb())
			{
				// Image kinds show a placeholder, and only when the value is non-empty. Otherwise
				// the first line stays blank.
				case ParamTypesValues.kb_img:
				case ParamTypesValues.kb_imgsel:
					if(!value.equals("")) tv.setText("[Image]") ;
					break ;
				case ParamTypesValues.kb_cert:
					if(!value.equals(""))
					{
						// If no certificate can be extracted, the first line stays blank.
						X509Certificate certificate = Paramutils.extractCertificate(param.getValue(this.ukey)) ;
						if(certificate!=null) tv.setText(CertificateUtils.extractDN(certificate.getSubjectDN())) ;
					}
					break ;
				default:
					tv.setText(value) ;
			}

			// Remplissage du 2ème textbiew (nom)
			tv = (TextView) convertView.findViewById(android.R.id.text2) ;
			tv.setTextColor(this.c.getResources().getColor(R.color.text_color)) ;
			String display = this.getDisplay(param) ;
			tv.setText(display) ;
			tv.setTextSize(12.0f) ;
		}
		else
		{
			convertView = inflater.inflate(android.R.layout.simple_list_item_1, null) ;
        	TextView tv = (TextView) convertView.findViewById(android.R.id.text1) ;
        	tv.setTextColor(this.c.getResources().getColor(R.color.text_color)) ;
        	// Récupérer le nom du paramètre
        	String display = getDisplay(param) ;
        	tv.setText(display) ;
			
		}		
		return convertView ;
	}
	
	// Fonction de tri des paramètres (par id croissant)
	private void trierParams()
	{
		ArrayList<Param> listeTemp = new ArrayList<Param>() ;
		ArrayList<Param> oldLust = new ArrayList<Param>(this.ListeParams) ;
		Param pTemp = null ;
		
		// Tant qu'il reste des paramètres a trier
		while(oldLust.size() > 0)
		{
			// This is a selection sort on the number after the first "P": "P12" gives 12, and an
			// id without "P" is parsed whole. A non-numeric remainder throws
			// NumberFormatException. Only a strictly smaller id replaces the candidate, so equal
			// ids keep their input order.
			int id = -1 ;
			// Pour chaque paramètre
			for(Param p : oldLust)
			{
				String strId = p.getId() ;
				// On compare les ids
				if(strId != null)
				{
					int idParam = Integer.parseInt(strId.substring(strId.indexOf("P") + 1));
					if (id == -1) {
						id = idParam;
						pTemp = p;
					} else if (idParam < id) {
						id = idParam;
						pTemp = p;
					}
				}
				else { pTemp = p ; }
			}
			// On l'ajoute à la liste temporaire
			listeTemp.add(pTemp) ;
			// On l'enlève de la liste non triée
			oldLust.remove(pTemp) ;
		}
		// On remplace la liste des paramètres triés par la liste temporaire
		this.ListeParams = new ArrayList<Param>(listeTemp) ;
	}
	
	private String getDisplay(Param param)
	{
		// Récupérer le nom du paramètre
		String display = param.getDisplayname() ;
		// A null or empty display name falls back to the template's name for the type, or else to
		// the parameter's own name.
		if(display==null)
    	{
    		// Récupérer le nom depuis la table des paramètres
    		String type = param.getType() ;
    		Param pTmpl = DataManager.GetTmplParam(type) ;
    		if(pTmpl!=null)
    			display = pTmpl.getDisplayname() ;
    		else
    			display = param.getName() ;
    	}
    	else if(display.equals(""))
    	{
    		String type = param.getType() ;
    		Param pTmpl = DataManager.GetTmplParam(type) ;
    		if(pTmpl!=null)
    			display = pTmpl.getDisplayname() ;
    		else
    			display = param.getName() ;
    	}
		// Récupérer la valeur du paramètre et indiquer s'il est obligatoire si vide
    	String value = new String(param.getValue(this.ukey)) ;
		// Mandatory is read from opt here, not sec. An empty value with "M" in opt gets a "* "
		// prefix.
		if(param.getOpt().contains("M") && value.equals("")) display = "* "+display ;
		return display ;
	}

}
