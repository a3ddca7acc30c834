package com.jaldetor.shotnget.cmd;

import android.content.Intent;

import com.jaldetor.shotnget.activity.ShotActivity;
import com.jaldetor.shotnget.data.DataManager;
import com.jaldetor.shotnget.data.Fiche;
import com.jaldetor.shotnget.data.FilesManager;
import com.jaldetor.shotnget.data.Param;

import org.xmlpull.v1.XmlSerializer;

/**
 * Classe abstraite dont doivent hériter toutes les commandes.
 */
public abstract class Cmd
{
	private String value;

	protected Fiche model;
	private boolean valide = false;
	private boolean modification = false;
	
	public Cmd(String value)
	{
		this.value = value;
	}
	
	public void serializer(XmlSerializer serializer, byte[] kpub) { };
	
	/**
	 * Gère le traitement initial de la commande.
	 * 
	 * @param a
	 * The calling activiy, must be a ShotActivity instance
	 * @return
	 * true if complete, false if the user's action is needed
	 */
	public abstract boolean handleTratement(ShotActivity a);
	
	/**
	 * Gère la fin du traitement d'une commande nécessitant une action de
	 * l'utilisateur.
	 * 
	 * @param a
	 * The calling activiy, must be a ShotActivity instance
	 * 
	 * @param intent
	 * The intent provided by the activity result. Null if the user canceled
	 * the user interface, otherwise, content depends on the wanted result and
	 * the type of operation.
	 * 
	 * @return
	 * true if complete, false otherwise
	 */
	public abstract boolean handleFinTraitement(ShotActivity a, Intent intent);
	
	/**
	 * 
	 * @param f
	 * Fiche donor
	 * 
	 * @return
	 * The sanitized fiche (sensitive params removed), or null when it is
	 * stored as the model instead
	 */
	public Fiche remplirFiche(Fiche f, boolean fRetour)
	{
		Fiche ficheRemplie;
		if (!fRetour) {
			ficheRemplie = getModel();
			if (ficheRemplie == null) ficheRemplie = new Fiche();
		} else {
			ficheRemplie = new Fiche();
		}
		ficheRemplie.setId(f.getId());
		ficheRemplie.setType(f.getType());
		
		if(ficheRemplie.getParams().size() == 2 || ficheRemplie.getParams().size() == 0 || (ficheRemplie.getParams().size() == 0 && this.value.equals(AuthCmd.VALUE)))
		{
			// le modele comporte id et type !!
			// il n'y a pas de params de model ou on initialise le telephone
			//pas de comparaison au modéle
			for(Param p : f.getParams())
			{
				if(!p.getSec().equals("S"))
				{					
					ficheRemplie.AjouterParam(p.copy(f.getuKey()));
				}
			}
		}
		else
		{
			for(Param p : f.getParams())
			{
				Param paramTrouve = null;
				for(Param param : ficheRemplie.getParams())
				{
					if(p.getType().equals(param.getType()))
					{
						if(! p.getSec().equals("S") && paramTrouve == null)
							paramTrouve = param;
					}
					
				}
				if(paramTrouve != null)
				{
					//on a le param on valorise ou on l'envoie (vaut pour les fiches en retour et récup)
					if(value.equals(AuthCmd.VALUE))
					{
						paramTrouve.setValue(p.getValue(f.getuKey()));
					}
					else
					{
						paramTrouve.setValue(p.getValue(f.getuKey()));
					}
					paramTrouve.setId(p.getId());
				}
				else
				{
					if(value.equals(AuthCmd.VALUE))
					{
						if(ShotActivity.hasCmdPlugin)
						{
							//on a une carte on a besoin de ce param
							ficheRemplie.AjouterParam(p.copy(f.getuKey()));
						}
					}
					
				}
			}
		}
		
		if (!fRetour)
		{
			setModel(ficheRemplie);
			ficheRemplie = null;
		}
		return ficheRemplie;
	}
	
	public Fiche MAJFiche(Fiche f)
	{
		if (f == null)
		{
			f = getModel();
		}
		Fiche ficheSauvee = FilesManager.GetFiche(f.getId());
		for(Param p : f.getParams())
		{
			boolean maj = false;
			for(Param paramSauve : ficheSauvee.getParams())
			{
				if (paramSauve.getId().equals(p.getId()))
				{
					paramSauve.setValue(p.getValue(ficheSauvee.getuKey()));
					maj = true;
				}
			}
			if(!maj)
			{
				Param paramTemp = DataManager.GetTmplParam(p.getType());
				if(paramTemp != null)
				{
					p.setOpt(paramTemp.getOpt());
					p.setSec(paramTemp.getSec());
				}
				else
				{
					p.setSec("C");
				}
				
				String dispName = p.getDisplayname();
				if (dispName == null) dispName = p.getName();
				if (dispName == null) dispName = p.getType();
				if (dispName == null) dispName = "";
				
				p.setDisplayname(dispName);
				
				int i = 0;
				for(Param paramSauve : ficheSauvee.getParams())
				{
					String paramtrouve = paramSauve.getId();
					paramtrouve = paramtrouve.replace(ficheSauvee.getId()+"_P", "");
					if(i < Integer.parseInt(paramtrouve))
					{
						i = Integer.parseInt(paramtrouve);
					}
				}
				i = i+1;
				p.setId(ficheSauvee.getId() + "_P" + i);
				ficheSauvee.AjouterParam(p);
			}
		}
		return ficheSauvee;
	}
	
	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public void setValide(boolean valide) {
		this.valide = valide;
	}

	public boolean isValide() {
		return valide;
	}

	public void setModification(boolean modification) {
		this.modification = modification;
	}

	public boolean isModification() {
		return modification;
	}
	
	public Fiche getFiche() {
		return null;
	}



	public void setFiche(Fiche f) {
	}



	public Fiche getModel() {
		return model;
	}



	public void setModel(Fiche model) {
		this.model = model;
	}
	
}
