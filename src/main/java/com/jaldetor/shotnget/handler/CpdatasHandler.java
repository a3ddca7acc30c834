package com.jaldetor.shotnget.handler;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.jaldetor.shotnget.R;
import com.jaldetor.shotnget.data.DataManager;
import com.jaldetor.shotnget.data.Fiche;
import com.jaldetor.shotnget.data.Param;
import com.jaldetor.shotnget.util.Var;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Builds Fiche objects from CPDATA elements. In loading mode, each CPDATA inside CPDATAS is
 * appended to Var.ListeFiches. Otherwise the last fiche stays available through getFile.
 */
public class CpdatasHandler extends DefaultHandler
{
	//Booleen permettant de savoir si l'on est dans le tag CPDATA
	private boolean inCPDATA;
	//Booleen permettant de savoir si l'on est dans le tag PARAMS
	private boolean inPARAMS;
	//Booleen permettant de savoir si l'on est dans le tag PARAM
	private boolean inPARAM;
	//Booleen permettant de savoir si l'on est dans le tag UKEY
	private boolean inUKEY;
	
	//Fiche en cours d'analyse
	private Fiche fiche;
	//Param en cours d'analyse
	private Param param;
	
	//Booleen permettant de savoir si l'on est dans le tag CPDATAS
	private boolean inCPDATAS;
	
	//Contexte de l'application
	private Context c;
	//Handler utilisé pour l'affichage du nombre de fiches
	private Handler h;
		
	/**
	 * Collects the text of the current PARAM or UKEY. It is recreated at each of those start tags.
	 */
	private StringBuilder builder;
	
	private int nbfiches = 0;
	
	private boolean loadingMode = true;
	
	/**
	 * loadingMode stays true here. Passing true for _inCPDATAS stores CPDATA elements that have no
	 * CPDATAS wrapper as if they were wrapped.
	 */
	public CpdatasHandler(Context c, Handler h, boolean _inCPDATAS)
	{
		inCPDATAS = _inCPDATAS;
		
		this.c = c;
		this.h = h;
	}
	
	public CpdatasHandler(Context c, Handler h, boolean _inCPDATAS, boolean _loadingMode)
	{
		loadingMode = _loadingMode;
		
		inCPDATAS = _inCPDATAS;
		
		this.c = c;
		this.h = h;
	}
	
	@Override
	public void startDocument() throws SAXException 
	{
		
	}

	@Override
	public void endDocument() throws SAXException 
	{
		
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attr) throws SAXException 
	{
		if(localName.equals("CPDATAS"))
		{
			inCPDATAS = true;		
			// A loading-mode import without entries still leaves (empty) lists to save and reload.
			if(loadingMode && Var.ListeFiches == null) Var.ListeFiches = new ArrayList<Fiche>();
			if(loadingMode && Var.ListeTmplFiches == null) Var.ListeTmplFiches = new ArrayList<Fiche>();
		}
		else if(localName.equals("CPDATA"))
		{
			inCPDATA = true;
			
			// In loading mode, a CPDATA outside CPDATAS creates no fiche, so PARAM text and values
			// are skipped until one is created.
			if(inCPDATAS || !loadingMode)
				fiche = new Fiche(attr, false);
			
			if(!loadingMode)
			{
				Param nameParam = DataManager.GetTmplParam("NAME");
				fiche.AjouterParam(nameParam);
				
				Param gParam = DataManager.GetTmplParam("GROUP");
				gParam.setValue(null);
				gParam = gParam.copy(null);
				
				fiche.AjouterParam(gParam);	
			}
		}
		else if(localName.equals("PARAMS"))
		{
			inPARAMS = true;		
		}
		else if(localName.equals("PARAM"))
		{
			inPARAM = true;
			builder = new StringBuilder();
			
			if(fiche != null)
				param = new Param(attr);
		}
		else if(localName.equals("UKEY"))
		{
			inUKEY = true;	
			builder = new StringBuilder();
		}
	}
	
	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException 
	{
		if(localName.equals("CPDATAS"))
		{
			inCPDATAS = false;
		}
		else if(localName.equals("CPDATA"))
		{
			inCPDATA = false;
			// Stored fiches are cleared here, so getFile returns null after a loading-mode import.
			if(inCPDATAS && loadingMode)
			{
				if(Var.ListeFiches == null)
				{
					Var.ListeFiches = new ArrayList<Fiche>();
				}
			
				Var.ListeFiches.add(fiche);
				fiche = null;	
			}
			// Counts every closed CPDATA, whether stored or not. For the third one, the message
			// holds the progress label followed by " (3)".
			if(h != null)
			{
				nbfiches++;
				Bundle data = new Bundle();
				String progress = c.getString(R.string.backup_progress_importation_fiches);
				progress += " ("+nbfiches+")";
				data.putString("action", progress);
				Message msg = h.obtainMessage();
				msg.setData(data);
				h.sendMessage(msg);
			}
		}
		else if(localName.equals("PARAMS"))
		{
			//Si l'on est dans la balise "params", alors cela indique la fin des informations utiles pour une fiche
			inPARAMS = false;		
		}
		else if(localName.equals("PARAM"))
		{
			inPARAM = false;
			
			if(fiche != null)
			{
				param.addValue(builder.toString());
				if(Var.ListeTmplFiches == null)
					Var.ListeTmplFiches = new ArrayList<Fiche>();
				
				// The loop has no break, so when several templates have a param of this type, the
				// last one's kb wins. An empty template list leaves kb unchanged.
				for(Fiche f : Var.ListeTmplFiches)
				{
					for(Param p : f.getParams())
					{
						if(param.getType().equals(p.getType()))
							param.setKb(p.getKb());
					}
				}
				
				fiche.AjouterParam(param);
			}
		}
		else if(localName.equals("UKEY"))
		{
			inUKEY = false;
			if(fiche != null)
				fiche.addUkeyValue(builder.toString());			
		}		
	}
	
	@Override
	public void characters(char ch[], int start, int lenght)
			throws SAXException 
	{
		if(inPARAM && fiche != null)
		{
			try
			{
				builder.append(ch, start, lenght);
			}
			catch(OutOfMemoryError e)
			{
				// On memory exhaustion the text so far is handed over and collection restarts, so
				// one value may arrive as several addValue calls.
				param.addValue(builder.toString());
				builder = new StringBuilder();
			}
		}
		else if(inUKEY)
		{
			try
			{
				builder.append(ch, start, lenght);
			}
			catch(OutOfMemoryError e)
			{
				fiche.addUkeyValue(builder.toString());
				builder = new StringBuilder();
			}
		}
	}
	
	public Fiche getFile()
	{
		return fiche;	
	}
	
}
