package com.jaldetor.shotnget.data;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.Xml;
import android.widget.ListAdapter;

import com.jaldetor.shotnget.R;
import com.jaldetor.shotnget.adapter.FilesAdapter;
import com.jaldetor.shotnget.adapter.SectionedListAdapter;
import com.jaldetor.shotnget.handler.CpdatasHandler;
import com.jaldetor.shotnget.util.Sec;
import com.jaldetor.shotnget.util.Var;
import com.jaldetor.shotngetcore.util.IO;
import com.jaldetor.shotngetcore.util.Parser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.zip.DataFormatException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.xmlpull.v1.XmlSerializer;

public class FilesManager 
{
	// Permet de définir la séparation des valeurs des paramètres
	private static final String strSeparation = ",";
	
	public static final int TRI_DATE_CREATION = 5;
	public static final int TRI_DATE_ACCES = 6;
	public static final int TRI_DATE_MODIF = 7;
	public static final int TRI_NOM = 3;
	public static final int TRI_TYPE = 4;
	
	/**
	 * Cette méthode permet de charger les fiches depuis le fichier de sauvegarde
	 * @param c Le contexte à utiliser pour l'ouverture du fichier
	 * @param handler Le handler à utiliser pour la gestion de la progression
	 * @return boolean Le résultat de la réussite ou de l'échec
	 */
	public static boolean ChargerFiches(Context c, Handler handler)
	{
		// Emptied first, so fiches held in memory are dropped even if every file then fails to
		// load.
		Var.ListeFiches.clear();
		// Indiquer le message de progression
		Bundle data = new Bundle();
		data.putString("action", c.getString(R.string.progress_chargement_fiches));
		Message msg = handler.obtainMessage();
		msg.setData(data);
		handler.sendMessage(msg);
		
		// La progression
		float fichesloaded = 0;

		// Ouvrir le dossier
		File cpdatadir = c.getFilesDir();
		
		// Pour chaque fiches
		File[] listFiles=cpdatadir.listFiles();
		// Counts every entry in the folder, fiche or not, so progress rises one step per file and
		// ends at 100; with 4 files each step adds 25. An empty folder skips the loop and never
		// divides.
		float nbfiches = listFiles.length;
		byte[] key = Var.key;
		for(File fichier : listFiles)
		{
			// Si ce fichier est une fiche, le charger
			if(fichier.getName().startsWith("D") && fichier.getName().endsWith(".xml"))
			{
				// A file that cannot be read or parsed is skipped silently and loading goes on.
				try 
				{
					byte[] content = IO.read(fichier.getPath(), key);
					
					// Initialiser le parser
					ByteArrayInputStream in = new ByteArrayInputStream(content);
			        CpdatasHandler h = new CpdatasHandler(c, null, true);
			        Parser parser = new Parser(h);
			        // Parser le fichier de Cpdatas
					parser.Parse(in);
				} 
				catch (IOException e) {} catch (InvalidKeyException e) {} catch (NoSuchAlgorithmException e) {} 
				catch (NoSuchPaddingException e) {} catch (IllegalBlockSizeException e) {} catch (BadPaddingException e) {} 
				catch (DataFormatException e) {} catch (InvalidAlgorithmParameterException e) {}
			}
			
			fichesloaded++;
			float ficheprogress = (((fichesloaded/nbfiches)*100));
			// Indiquer le message de progression
			data.clear();
			data.putInt("progress", (int)ficheprogress);
	 		data.putString("action", c.getString(R.string.progress_chargement_fiches));
	 		msg = handler.obtainMessage();
	 		msg.setData(data);
			handler.sendMessage(msg);
		}

		// On nettoie la memoire
		System.gc();

		// Always returns true, whatever the files contained.
		return true;
	}
	
	/**
	 * Cette méthode permet de Sauvegarder les fiches enregistrées dans la classe Var dans le fichier de sauvegarde
	 * @param c Le contexte à utiliser pour la sauvegarde
	 * @param h Le handler à utiliser pour la gestion de progression
	 * @param importation True si la sauvegarde est appelée par la fonction d'importation, sinon false
	 * @return Le résultat de la réussite ou de l'échec
	 */
	public static boolean SauvegarderFiches(Context c, Handler h, boolean importation)
	{
		int nbfiches = 0;
		Bundle data = new Bundle();
		
		for(Fiche f : Var.ListeFiches)
		{
			// Sauvegarde de la fiche
			if(!SauvegarderFiche(false, f, c, null, true, importation))
				return false;
			
			nbfiches++;
			// Indiquer la progression
			data.clear();
			data.putString("action", c.getString(R.string.backup_progress_sauvegarde_fiches)+" ("+nbfiches+")");
			Message msg = h.obtainMessage();
			msg.setData(data);
			h.sendMessage(msg);
		}
		
		return true;
	}
	
	/**
	 * Cette méthode permet de Sauvegarder la fiche passée en Paramètre
	 * @param MAJ True si la collection de fiche doit être mise à jour (remplacée)
	 * @param fiche La fiche à stocker
	 * @param c Le contexte à utiliser pour les opérations de Sauvegarde
	 * @param serializer Le XMLSerializer
	 * @param document True si le serializer doit être passé en mode document
	 * @param importation True si est appelé par la fonction d'importation, sinon false.
	 * @return Le résultat de la réussite ou de l'échec
	 */
	public static boolean SauvegarderFiche(boolean MAJ, Fiche fiche, Context c, XmlSerializer serializer, boolean document, boolean importation)
	{
		try 
		{
			ByteArrayOutputStream stream = null;
			// When document is false, the caller's serializer is used, stream stays null and
			// nothing is written to disk here.
			if(document)
			{
				// Récupérer un seriaizeur
				serializer = Xml.newSerializer();
				// Instancier la mémoire de sauvegarde temporaire
			    stream = new ByteArrayOutputStream();
				// Configurer les paramètres de sérialisation
				serializer.setOutput(stream, "UTF-8");
				// Commencer le document
				serializer.startDocument(null, true);
			}

			if(!importation)
			{
				for(Param p : fiche.getParams())
				{
					// Each value is read with the current uKey before that key is replaced just
					// below; moving this after setuKey would read the values with the new key.
					p.getValue(fiche.getuKey());
				}
			}
			
			try 
			{
				// A non-import save gives the fiche a fresh uKey each time; imported fiches keep
				// the key they came with.
				if(!importation)
					fiche.setuKey(Sec.generatemKey());
				// Sérialiser la fiche
				fiche.serialiser(serializer, null, importation, true);
				
				if(document)
				{
					// Finir le document
					serializer.endDocument();
					// Envoyer vers la mémoire
					serializer.flush();

					// Sauvegarder la fiche chiffrée dans le dossier privé
					try 
					{
						byte[] key = Var.key;
						// enregistrer le fichier
						String FileName = fiche.getId()+".xml";
						// The name is the id plus ".xml", e.g. "D12.xml", which is what
						// ChargerFiches and getNewId look for.
						IO.write(stream.toByteArray(), FileName, key, c);
					}
					catch (IOException e) {return false;} catch (InvalidKeyException e) {return false;} 
					catch (NoSuchAlgorithmException e) {return false;} catch (NoSuchPaddingException e) {return false;} 
					catch (IllegalBlockSizeException e) {return false;} catch (BadPaddingException e) {return false;} catch (InvalidAlgorithmParameterException e) {return false;}
				}

				if(MAJ)
				{
					// Supprimer la fiche de la collection de fiche
					for(int i = Var.ListeFiches.size()-1; i >= 0; i--)
					{
						Fiche f = Var.ListeFiches.get(i);
						
						if(f.getId().equals(fiche.getId()))
							Var.ListeFiches.remove(f);
					}
					// Ajouter la fiche à la collection
					Var.ListeFiches.add(fiche);
				}
			} 
			catch (NoSuchAlgorithmException e) 
			{
                // Returns false without logging.
                return false;
			}
		} 
		catch (FileNotFoundException e) 
		{
			// Serializer failures are logged with an empty tag and reported as false.
			Log.i("","" +e.toString());
			return false;
		} 
		catch (IllegalArgumentException e) 
		{
			Log.i("","" +e.toString());
			return false;
		} 
		catch (IllegalStateException e) 
		{
			Log.i("","" +e.toString());
			return false;
		} 
		catch (IOException e) 
		{
			Log.i("","" +e.toString());
			return false;
		}
		// On nettoie la memoire
		System.gc();
		return true;
	}
	
	/**
	 * Cette méthode permet de supprimer une fiche de la collection
	 * @param Id L'identifiant de la fiche à supprimer
	 * @param c Le contexte à utiliser pour la suppression
	 */
	public static boolean SupprimerFiche(String Id, Context c)
	{
		// Supprimer le fichier XML
		c.deleteFile(Id+".xml");

		// Supprimer les éventuels fichiers de la fiche
		for(String f : c.fileList())
		{
			// The "_P" in the prefix keeps fiche D1 from matching files of D11: "D11_P2.file" does
			// not start with "D1_P".
			if(f.startsWith(Id+"_P") && f.endsWith(".file"))
			{
				c.deleteFile(f);
			}
		}
		
		// Supprimer la fiche de la collection
		for(Fiche f: Var.ListeFiches)
		{
			if(f.getId().equals(Id))
			{
				// Returns right after removing, so the for-each never resumes on the changed list;
				// only the first match is removed. Returns false when no entry matches, even
				// though the files were already deleted.
				Var.ListeFiches.remove(f);
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Cette méthode permet de récupérer une fiche spécifique
	 * @param Id L'identifiant de la fiche à récupérer
	 * @return La fiche récupérée
	 */
	public static Fiche GetFiche(String Id)
	{
		for(int i = 0; i < Var.ListeFiches.size(); i++)
		{
			if(Var.ListeFiches.get(i).getId().equals(Id))
				return Var.ListeFiches.get(i);
		}
		// Null when no fiche has this id.
		return null;
	}
	
	public static ArrayList<Fiche> getWebAccounts(Uri uri, boolean matchFullDomain)
	{
		// On recupere l'host de l'uri
		String host = uri.getHost();
		
		// No host, no match: null rather than an empty list.
		if(host == null)
			return null;
		
		ArrayList<Fiche> result = new ArrayList<Fiche>();
		
		for(Fiche f : Var.ListeFiches)
		{
			// Si la fiche est de type web account, on fait le traitement ...
			if(f.getType().equals("WEBACCOUNT"))
			{
				// On recupere les paramètres
				for(Param p : f.getParams())
				{
					// S'il s'agit de l'url, on récupère l'host
					if(p.getType().equals("WAURL"))
					{
						String content = new String(p.getValue(f.getuKey()));
						Uri url = Uri.parse(content);
						if(url.getScheme() == null)
							url = Uri.parse("http://"+content);
						String phost = url.getHost();
						if(phost != null)
						{
							if(host.equals(phost))
								result.add(f);
							else if(!matchFullDomain)
							{
								// On va tenter de réduire pour voir si ça marche
								String[] hostParts = host.split("\\.");
								String[] phostParts = phost.split("\\.");
								// Without full matching, the second and third dot-separated parts
								// must agree: "a.shop.test" and "m.shop.test" match, while
								// "shop.test" never matches because it has only two parts. A fiche
								// is added once per matching WAURL param.
								if(hostParts.length > 2 && phostParts.length > 2
								   && hostParts[2].equals(phostParts[2])
								   && hostParts[1].equals(phostParts[1]))
									result.add(f);
							}
						}
					}
				}
			}
		}
		return result;
	}
	
	/**
	 * Returns null when no fiche has this type, the fiche id when exactly one does, and "multi"
	 * when several do.
	 */
	public static String getNbFiches(String type)
	{
		int nb = 0;
		String Id = null;
		for(Fiche f: Var.ListeFiches)
		{
			if(f.getType().equals(type))
			{
				nb++;
				Id = f.getId();
			}
		}
		if(nb > 1)
			Id = "multi";
		return Id;
	}
	
	/**
	 * Returns "D" plus one more than the highest number among "D*.xml" files: D3 and D7 give "D8",
	 * none gives "D1". Every "D" is stripped before parseInt, and a non-numeric remainder makes it
	 * throw.
	 */
	public static String getNewId(Context con)
	{
		// On regarde dans les fiches existantes pour definir la nouvelle id
		int idfiche = 0;
		
		for(String fich : con.fileList())
		{
			// Si c'est un fichier de fiche
			if(fich.startsWith("D") && fich.endsWith(".xml"))
			{
				// Récupérer l'identifiant
				String idtrouve = fich.replace(".xml", "");
				idtrouve = idtrouve.replace("D", "");

				if(idfiche < Integer.parseInt(idtrouve))
					idfiche = Integer.parseInt(idtrouve);
			}
		}
		// Gerer ce nouvel id
		idfiche++;

		return "D"+idfiche;
	}
	
	/**
	 * Param ids are the fiche id, "_P" and a number: D4_P2 and D4_P5 give 6; a fiche with no
	 * params gives 1.
	 */
	public static int getNewParamId(Fiche fiche)
	{
		// Définir le nouvel id du paramètre
		int idParam = 0;
		for(Param p : fiche.getParams())
		{
			String idtrouve = p.getId();
			idtrouve = idtrouve.replace(fiche.getId()+"_P", "");
			if(idParam < Integer.parseInt(idtrouve))
			{
				idParam = Integer.parseInt(idtrouve);
			}
		}
		idParam++;
		return idParam;
	}
	
	/**
	 * The copy keeps the model's id and uKey; each param is copied with that key.
	 */
	public static Fiche createFileWithModel(Fiche model)
	{
		Fiche f = new Fiche();
		// On copie les paramètres généraux
		f.setDatea(model.getDatea());
		f.setDatec(model.getDatec());
		f.setDatem(model.getDatem());
		f.setDisplay(model.getDisplay());
		f.setFromRequest(model.isFromRequest());
		f.setId(model.getId());
		f.setImg(model.getImg());
		f.setType(model.getType());
		f.setuKey(model.getuKey());
		
		// On copie les params
		for(Param p : model.getParams())
		{
			Param n = p.copy(model.getuKey());
			
			// On récupère le paramètre du modèle
			Param pm = DataManager.GetTmplParam(p.getType());
			// Optional and sensitive flags come from the template param of the same type when one
			// exists, otherwise they stay as copied.
			if(pm != null)
			{
				// Reapplication de l'optionnel et de l'info sensible
				n.setOpt(pm.getOpt());
				n.setSec(pm.getSec());
			}
			// On ajoute le param
			f.AjouterParam(n);
		}
		return f;
	}
	
	public static ListAdapter trierFiches(Context c, ArrayList<Fiche> liste, int typeTri)
	{
 		ListAdapter lAdapt = null;
 		switch (typeTri) 
		{
			case TRI_NOM:
				lAdapt = FilesManager.trierNom(c, liste);
				break;
			case TRI_TYPE:
				lAdapt = FilesManager.trierType(c, liste);
				break;
			case FilesManager.TRI_DATE_CREATION:
				lAdapt = trierDate(c, liste, FilesManager.TRI_DATE_CREATION);
				break;
			case FilesManager.TRI_DATE_ACCES:
				lAdapt = trierDate(c, liste, FilesManager.TRI_DATE_ACCES);
				break;
			case FilesManager.TRI_DATE_MODIF:
				lAdapt = trierDate(c, liste, FilesManager.TRI_DATE_MODIF);
				break;
			// Any other sort code returns null.
			default:
				break;
		}
		return lAdapt;
	}
	
	/**
	 * Sorts the caller's list in place, ignoring case.
	 */
	public static FilesAdapter trierNom(Context c, ArrayList<Fiche> Liste)
 	{
 		// On effectue le tri
 		Collections.sort(Liste,new Comparator<Fiche>()
 		{
 			@Override
 		    public int compare(Fiche f1, Fiche f2)
 		    {
				// On trie par nom !!!!
 				return f1.getName().compareToIgnoreCase(f2.getName()); 
 		    }
 		});
 		// On crée l'adapteur
 		return new FilesAdapter(Liste, c, true);
 	}
	
	public static SectionedListAdapter trierType(Context c, ArrayList<Fiche> liste)
 	{
 		SectionedListAdapter adapt = new SectionedListAdapter(c, true);
 		// Tableaux temporaires pour le calcul du trie
 		ArrayList<String> types = new ArrayList<String>();
 		ArrayList<String> typesdisplay = new ArrayList<String>();
 		ArrayList<ArrayList<Fiche>> fiches = new ArrayList<ArrayList<Fiche>>();
 		
 		// On classe les fiches par type 
		for(Fiche fiche: liste)
		{
			boolean trouve = false;
			int idTrouve = -1;
			for(int i = 0; i < types.size(); i++)
			{
				if(fiche.getType().equals(types.get(i)))
				{
					idTrouve = i;
					trouve = true;
				}
			}
			
			if(!trouve)
			{
				types.add(fiche.getType());
				fiches.add(new ArrayList<Fiche>());
				idTrouve = types.size() - 1;
			}
			
			fiches.get(idTrouve).add(fiche);
		}
		
		// On va créer le tableau des types à afficher
		for(int i = 0; i < types.size(); i++)
		{
			boolean trouve = false;
			for(Fiche model : Var.ListeTmplFiches)
			{
				if(model.getType().equals(types.get(i)))
				{
					typesdisplay.add(model.getDisplay());
					trouve = true;
				}
			}
			// Si le modèle n'est pas présent, affichage du type
			if(!trouve)
				typesdisplay.add(types.get(i));
		}
		
 		// On trie les types par Ordre alphabétique
 		// Tableaux temporaires pour le calcul du trie
 		ArrayList<String> ttypes = new ArrayList<String>();
 		ArrayList<String> ttypesdisplay = new ArrayList<String>();
 		ArrayList<ArrayList<Fiche>> tfiches = new ArrayList<ArrayList<Fiche>>();
 		
 		// Selection sort on display names, case-sensitive; types and fiches are moved in step so
 		// the three lists stay aligned by index. On equal names the earlier entry goes first.
 		while(typesdisplay.size() > 0)
 		{
 			int selID = 0;
 			String sel = typesdisplay.get(0);
 			
 			for(int i = 0; i < typesdisplay.size(); i++)
 			{
 				if(typesdisplay.get(i).compareTo(sel) < 0)
 				{
 					sel = typesdisplay.get(i);
 					selID = i;
 				}
 			}
 			
 			ttypesdisplay.add(sel);
 			typesdisplay.remove(selID);
 			ttypes.add(types.get(selID));
 			types.remove(selID);
 			tfiches.add(fiches.get(selID));
 			fiches.remove(selID);
 		}
 		
 		types = ttypes;
 		typesdisplay = ttypesdisplay;
 		fiches = tfiches;
		
 		// On va effectuer le tri par type puis par ordre alphabetique
 		for(int i = 0; i < types.size(); i++)
 		{
 			// On execute le tri des lv pour la section
 			ArrayList<Fiche> Liste = fiches.get(i);
 			// Sorts this section's list in place; the returned adapter is not needed.
 			FilesManager.trierNom(c, Liste);
 			
 			// On charge l'affichage de la section
 			adapt.addSection(typesdisplay.get(i), types.get(i), new FilesAdapter(Liste, c, false));
 		}
 		
 		return adapt;
 	}
	
 	public static SectionedListAdapter trierDate(Context c, ArrayList<Fiche> liste, int typeDate)
 	{
 		SectionedListAdapter adapt = new SectionedListAdapter(c, false);
 		ArrayList<Fiche> ListeJour = new ArrayList<Fiche>();
 		ArrayList<Fiche> ListeHier = new ArrayList<Fiche>();
 		ArrayList<Fiche> ListeSemaine = new ArrayList<Fiche>();
 		ArrayList<Fiche> ListePlusAncien = new ArrayList<Fiche>();
 		
 		// Récupérer la date d'aujourd'hui
 		Date today = new Date();
 		
 		// On construit la liste des fiches
 		
 		// On définit le calendrier
 		Calendar calendrierToday = Calendar.getInstance();
 		calendrierToday.setTime(today);
 		// Days are counted from the epoch in local time, so the year plays its part.
 		int joursToday = (int) ((today.getTime() + calendrierToday.get(Calendar.ZONE_OFFSET) + calendrierToday.get(Calendar.DST_OFFSET)) / 86400000L);
 		
 		// With any typeDate other than the three date constants, date is never set and every fiche
 		// goes to the oldest section.
 		Date date = null;
 		Calendar calendrierDate = Calendar.getInstance();
 		for(Fiche f : liste)
 		{
 			switch (typeDate) 
 			{
				case FilesManager.TRI_DATE_CREATION:
					date = f.getDatec();
					break;
				case FilesManager.TRI_DATE_ACCES:
					date = f.getDatea();
					break;
				case FilesManager.TRI_DATE_MODIF:
					date = f.getDatem();
					break;
			}

 			// s'il y a une date
 			if(date != null)
 			{
 				// On définit le calendrier
 				calendrierDate.setTime(date);
 				int joursDate = (int) ((date.getTime() + calendrierDate.get(Calendar.ZONE_OFFSET) + calendrierDate.get(Calendar.DST_OFFSET)) / 86400000L);
 	
 				// On fait la soustraction
 				int diffJours = joursToday - joursDate;
 				
 				// Buckets: 0 is today, 1 is yesterday, 2 to 7 is this week, anything else or
 				// negative is older.
 				if(diffJours > 7 || diffJours < 0)
 				{
 					// On ajoute a la liste plus ancien
 					ListePlusAncien.add(f);
 				}
 				else if(diffJours > 1 && diffJours <= 7)
 				{
 					// On ajoute a la liste semaine
 					ListeSemaine.add(f);
 				}
 				else if(diffJours == 1)
 				{
 					// On ajoute a la liste hier
 					ListeHier.add(f);
 				}
 				else if(diffJours == 0)
 				{
 					// On ajoute a la liste jour
 					ListeJour.add(f);
 				}
 			}
 			else
 			{
 				// On ajoute a la liste plus ancien
				ListePlusAncien.add(f);
 			}
 		}
 		
 		// On trie les tableaux
 		trierNom(c,ListeJour);
 		trierNom(c,ListeHier);
 		trierNom(c,ListeSemaine);
 		trierNom(c,ListePlusAncien);
 		   
 		// On vérifie les tri de chaque liste et on les ajoute
 		String libelleJour="";
 		String libelleHier="";
 		String libelleSemaine="";
 		String libellePlus="";

 		switch (typeDate) 
 		{
			case FilesManager.TRI_DATE_CREATION:
				libelleJour = c.getString(R.string.tri_date_creation_jour);
				libelleHier = c.getString(R.string.tri_date_creation_hier);
				libelleSemaine = c.getString(R.string.tri_date_creation_semaine);
				libellePlus = c.getString(R.string.tri_date_creation_plus);
				break;
			case FilesManager.TRI_DATE_ACCES:
				libelleJour = c.getString(R.string.tri_date_acces_jour);
				libelleHier = c.getString(R.string.tri_date_acces_hier);
				libelleSemaine = c.getString(R.string.tri_date_acces_semaine);
				libellePlus = c.getString(R.string.tri_date_acces_plus);
				break;
			case FilesManager.TRI_DATE_MODIF:
				libelleJour = c.getString(R.string.tri_date_modif_jour);
				libelleHier = c.getString(R.string.tri_date_modif_hier);
				libelleSemaine = c.getString(R.string.tri_date_modif_semaine);
				libellePlus = c.getString(R.string.tri_date_modif_plus);
				break;
 		}
 		
 		// Empty sections are not added to the adapter.
 		if(ListeJour.size() > 0)
 			adapt.addSection(libelleJour,"", new FilesAdapter(ListeJour, c, true));
 		if(ListeHier.size() > 0)
 			adapt.addSection(libelleHier,"", new FilesAdapter(ListeHier, c, true));
 		if(ListeSemaine.size() > 0)
 			adapt.addSection(libelleSemaine,"", new FilesAdapter(ListeSemaine, c, true));
 		if(ListePlusAncien.size() > 0)
 			adapt.addSection(libellePlus,"", new FilesAdapter(ListePlusAncien, c, true));
 		
 		return adapt;
 	}
 	
 	public static ArrayList<String> getAutoCompleteValues(Param param, String fileType)
 	{
 		ArrayList<String> values = new ArrayList<String>();
 		
 		// On va rechercher les valeurs présentes dans les fiches utilisateur
 		for(Fiche f : Var.ListeFiches)
 		{
 			for(Param p : f.getParams())
 			{
 				// Keeps params of the requested type, and also IDMAIL values when IDUID is
 				// requested.
 				if(!p.getType().equals(param.getType()) && (!param.getType().equals("IDUID") || !p.getType().equals("IDMAIL")))
 					continue;
 				
 				String v = new String(p.getValue(f.getuKey()));
 				boolean ok = true;
 				// Empty values and duplicates are skipped; values keep their first-seen order.
 				if(!v.equals(""))
 				{
 					for(String value : values)
 						if(value.equals(v))
 							ok = false;
 					if(ok)
 						values.add(v);
 				}
 			}
 		}
 		
 		// On va rechercher les valeurs présentes dans les types de fiches
 		Fiche f = DataManager.GetModel(fileType);
 		if(f != null)
 		{
 			for(Param p : f.getParams())
 			{
 				if(!p.getType().equals(param.getType()))
 					continue;
 				// Template values are read without a key; a comma-separated value gives one
 				// suggestion per part, so "a,b,,c" yields a, b and c.
 				String pvalue = new String(p.getValue(null));
 				String[] pvalues;
 				if(pvalue.contains(FilesManager.strSeparation))
 					pvalues = pvalue.split(FilesManager.strSeparation);
 				else
 				{
 					pvalues = new String[1];
 					pvalues[0] = pvalue;
 				}
 				for(String v : pvalues)
 				{
 					boolean ok = true;
 					if(!v.equals(""))
 					{
 						for(String value : values)
 							if(value.equals(v))
 								ok = false;
 						if(ok)
 							values.add(v);
 					}
 				}
 			}
 		}
 		return values;
 	}
}
