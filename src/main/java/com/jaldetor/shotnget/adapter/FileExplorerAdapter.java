/*
 * Backs a list of file-system entries, building each row fresh from the fileexploreritem layout
 * and leaving convertView unused. Files get the file icon and folders the folder icon. File names
 * ending in ".shotnget" or ".certphone" are also tinted blue and show their creation date. The row
 * id is simply the position.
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
import com.jaldetor.shotnget.activity.FileExplorerActivity;
import com.jaldetor.shotngetcore.util.Utils;

import java.util.ArrayList;

/* *************************************************************************************************
 * 								Adapteur pour l'affichage des fichiers
 * ************************************************************************************************/

public class FileExplorerAdapter extends BaseAdapter
{
	/**
	 * The constructor replaces this empty list with the caller's own list object rather than a
	 * copy, so getCount and getView always read whatever that list holds at call time.
	 */
	private ArrayList<FileExplorerActivity.Fichier> ListeFichiers = new ArrayList<FileExplorerActivity.Fichier>() ;
	private LayoutInflater inflater ;
	private Context c ;
	
	public FileExplorerAdapter(ArrayList<FileExplorerActivity.Fichier> ListeFichiers, Context c) 
 	{
 		this.ListeFichiers = ListeFichiers ;
 		this.inflater = LayoutInflater.from(c) ;
 		this.c = c ;
 	}

	@Override
	public int getCount() 
	{
		return this.ListeFichiers.size() ;
	}

	@Override
	public Object getItem(int position) 
	{
		return this.ListeFichiers.get(position) ;
	}

	@Override
	public long getItemId(int position) 
	{
		return position ;
	}

	@Override
	public View getView(int pos, View convertView, ViewGroup parent) 
	{
		FileExplorerActivity.Fichier f = (FileExplorerActivity.Fichier) this.getItem(pos) ;
		
		// A new row is inflated on every call with no parent and no reuse, so no earlier row's
		// colour or date visibility can carry over into this one.
		View view = inflater.inflate(R.layout.fileexploreritem, null) ;
		
		ImageView iv = (ImageView) view.findViewById(R.id.IVIcon) ;
		TextView tvname = (TextView) view.findViewById(R.id.TVName) ;

		tvname.setText(f.name) ;
		// Any type value other than FICHIER falls to the folder branch.
		if(f.type==FileExplorerActivity.Fichier.FICHIER)
		{
			// Fichier
			iv.setImageResource(R.drawable.file) ;
			
			// Tester si le fichier est un fichier ShotnGet ou un certificat
			if(f.name.endsWith(".shotnget") || f.name.endsWith(".certphone"))
			{
				// Colorer le nom du fichier en bleu et afficher la date de création du fichier
				tvname.setTextColor(this.c.getResources().getColor(R.color.bleu)) ;
				// The date view is only filled and shown for the two extensions; other files keep
				// the layout's default state. The check is case-sensitive, so "a.shotnget" gets a
				// date and "A.SHOTNGET" does not.
				TextView tvdate = (TextView) view.findViewById(R.id.TVDate) ;
				tvdate.setText(Utils.formatDateToLocal(f.datecreation)) ;
				tvdate.setVisibility(TextView.VISIBLE) ;
			}
		}
		else
		{
			// Dossier
			iv.setImageResource(R.drawable.folder) ;
		}
		
		return view ;
	}

}
