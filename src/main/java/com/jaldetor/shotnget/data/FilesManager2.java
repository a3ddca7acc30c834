package com.jaldetor.shotnget.data;

import android.content.Context;

import com.jaldetor.shotnget.util.Var;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;

public class FilesManager2 {

	/**
	 * Does nothing when no template has a WAURL param, so the file is then neither changed nor
	 * saved.
	 */
	public static void addUrlParam(Context c, Fiche file, String url){
		Param p = getNewParamfromTemplate("WAURL");
		if (p != null){
			p.setValue(url);
			p.setId(file.getId()+"_P"+FilesManager.getNewParamId(file));
			file.AjouterParam(p);
			FilesManager.SauvegarderFiche(true, file, c, null, true, false);
		}
	}
	
	//Obtenir les fiches d'un type donné
	public static ArrayList<Fiche> getFilesWithType(String type){
		return getFilesWithType(null, type);
	}
	
	//Obtenir les fiches de la liste donnée d'un type donné
	public static ArrayList<Fiche> getFilesWithType(ArrayList<Fiche> files, String type){
		// A null list means all files in Var.ListeFiches, which is created empty here if it is
		// still null.
		if (files == null){
			if (Var.ListeFiches == null) {Var.ListeFiches = new ArrayList<Fiche>();}
			files = Var.ListeFiches;
		}
		ArrayList<Fiche> findedFiles = new ArrayList<Fiche>();
		for (Fiche file : files)
			if (file.getType().equals(type)) findedFiles.add(file);
		
		return findedFiles;
	}

	//Obtenir les fiches ayant un Paramètre WAURL avec l'url donné
	public static ArrayList<Fiche> getFilesWithUrl(String url) throws MalformedURLException{
		return getFilesWithUrl(null, url);
	}
	
	//Obtenir les fiches ayant un Paramètre WAURL avec l'url donné (la liste précisée contient ces fiches)
	public static ArrayList<Fiche> getFilesWithUrl(ArrayList<Fiche> files, String url){
		//Scannage de l'ensemble des fiches
		if (files == null) files = Var.ListeFiches;
		ArrayList<Fiche> findedFiles = new ArrayList<Fiche>();
		URL requestUrl = null;
		// Only a string that parses as a URL gets host matching. Any other input falls back to a
		// substring search over the decrypted WAURL values.
		try{ requestUrl = new URL(url); } catch (MalformedURLException e){
			for (Fiche file : files){
				ArrayList<Param> urlParams = getParamsByType(file, "WAURL");
				boolean isMatched = false;
				for (Param p : urlParams){
					if (p.getStringValue(file.getuKey()).contains(url)) isMatched = true;
				}
				if (isMatched) findedFiles.add(file);
			}
			return findedFiles; // Si l'url entrée N'EST PAS une url valide, on fait une recherche partielle
		}

		// Compares hosts only, ignoring case. Scheme, port and path are not checked.
		String host = requestUrl.getHost().toLowerCase();

		//Scannage de l'ensemble des fiches
		for (Fiche file : files){
			ArrayList<Param> urlParams = getParamsByType(file, "WAURL");
			boolean isMatched = false;
			for (Param p : urlParams){
				//Scannage de l'ensemble des Paramètres de la fiche
				URL tryedUrl = null;
				try{
					// Stored values that fail to parse are skipped by the empty catch, so they
					// never match.
					tryedUrl = new URL(p.getStringValue(file.getuKey()));

					String h = tryedUrl.getHost().toLowerCase();
					// Checked both ways, so "mail.example.com" and "example.com" match whichever
					// side is stored.
					if (isSameOrSubdomain(h, host) || isSameOrSubdomain(host, h)) //même domaine ou sous-domaine
						isMatched = true;					
				} catch (Exception e2){}
			}
			if (isMatched) findedFiles.add(file);
		}

		return findedFiles;
	}

	private static boolean isSameOrSubdomain(String host, String domain){
		if (host.length() == 0 || domain.length() == 0) return false;
		return host.equals(domain) || host.endsWith("." + domain);
	}

	//Obtenir les fiche contenant dans un paramètre texte (affichage) le text de recherche (insensible à la casse)
	public static ArrayList<Fiche> getFilesWithsearch(String text) {
		return getFilesWithsearch(null, text);
	}

	//Obtenir les fiche contenant dans un paramètre texte (affichage) le text de recherche dans la liste donnée (insensible à la casse)
	public static ArrayList<Fiche> getFilesWithsearch(ArrayList<Fiche> files, String text) {		
		ArrayList<Fiche> finded = new ArrayList<Fiche>();

		if (files == null) files = Var.ListeFiches;
		int length = files.size();
		for (int i = 0; i < length; i++) {
			Fiche f = files.get(i);

			ArrayList<Param> params = f.getParams();
			for (Param p : params) {
				// Only params with sec "P" are searched. A null sec reads as "C" and is skipped.
				if (p.getSec().equals("P")) {
					String value = new String(p.getValue(f.getuKey()));
					if (value.toLowerCase().contains(text.toLowerCase())) {
						boolean presente = false;
						for (Fiche fTemp : finded) {
							// A file with several matching params is added once, deduplicated by
							// id.
							if (fTemp.getId().equals(f.getId())) presente = true;
						}
						if (!presente) finded.add(f);
					}
				}				
			}
		}
		return finded;
	}
	
	public static ArrayList<Fiche> getFilesWithParam(String type){
		return FilesManager2.getFilesWithParam(null, type);
	}
	
	public static ArrayList<Fiche> getFilesWithParam(ArrayList<Fiche> files, String type){
		ArrayList<Fiche> finded = new ArrayList<Fiche>();
		if (files == null) files = Var.ListeFiches;
		
		for (Fiche file : files){
			ArrayList<Param> params = file.getParams();
			for (Param param : params)
				if (param.getType().equals(type)) { finded.add(file); break; }
		}
		return finded;
	}
	
	public static ArrayList<Fiche> copyFiles(ArrayList<Fiche> srcFiles){
		ArrayList<Fiche> files = new ArrayList<Fiche>();
		for (Fiche srcFile : srcFiles){
			Fiche file = new Fiche();
			file.setDatea(srcFile.getDatea());
			file.setDatec(srcFile.getDatec());
			file.setDatem(srcFile.getDatem());
			file.setDisplay(srcFile.getDisplay());
			file.setFromRequest(srcFile.isFromRequest());
			file.setId(srcFile.getId());
			file.setImg(srcFile.getImg());
			file.setType(srcFile.getType());
			file.setuKey(srcFile.getuKey());

			ArrayList<Param> srcParams = srcFile.getParams();
			for (Param srcParam : srcParams){
				// The copy holds the decrypted bytes of the source. It shares the same byte array
				// with the source param, which is also switched to bytes by this call.
				Param pCopy = srcParam.copy(srcFile.getuKey());
				file.AjouterParam(pCopy);
			}
			
			files.add(file);
		}
		return files;
	}

	//Obtenir les paramètres d'un fiche avec un type donné
	public static ArrayList<Param> getParamsByType(Fiche file, String type){
		ArrayList<Param> params = new ArrayList<Param>();
		for (Param p : file.getParams())
			if (p.getType().equals(type)) params.add(p);
		return params;
	}

	/**
	 * Get a new Param instance copied from the first template param of the given type
	 * (it should be modified before adding it to a given file).
	 * @param type the param type to look for
	 * @return the copy, or null if no template has a param of that type
	 */
	public static Param getNewParamfromTemplate(String type){
		Param param = null;
		// The labelled break stops at the first matching param across all templates, in list
		// order.
		templates:
		for (Fiche template : Var.ListeTmplFiches) {
			Iterator<Param> iterator = template.getParams().iterator();
			while (iterator.hasNext()) {
				Param p = iterator.next();
				if (p.getType().equals(type)) {
					// With a null key no decryption is done, so the template value is kept as its
					// raw bytes.
					param = p.copy(null);
					break templates;
				}
			}
		}
		return param;
	}
	

}
