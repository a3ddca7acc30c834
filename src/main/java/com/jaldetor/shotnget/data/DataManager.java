/*
 * Manages the shared template list in Var.ListeTmplFiches. It loads the list from tmplfiles.xml in
 * app storage, first copying that file from a raw resource, and writes the list back to the same
 * file. It also builds new records or param copies from the templates by type. Parsing goes
 * through Parser with a TmplHandler, and saving writes each template with Fiche.serialiser.
 * Lookups compare against Fiche.getType, which upper-cases, so callers should pass upper-case
 * types. Free drops the shared lists and settings held in Var, and the loader thread recreates the
 * lists before loading.
 */
package com.jaldetor.shotnget.data;

import android.content.Context;
import android.util.Log;
import android.util.Xml;

import com.jaldetor.shotnget.handler.TmplHandler;
import com.jaldetor.shotnget.util.Var;
import com.jaldetor.shotngetcore.util.Parser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;

import org.xmlpull.v1.XmlSerializer;

public class DataManager {
	
	/**
	 * Returns true at once when templates are already in memory. Otherwise, with the stored file
	 * deleted first, the raw resource is copied into app storage and the same stream is then
	 * parsed. A copy error logs and returns false.
	 */
	public static boolean ChargerTemplatesFiche(Context context)
	{
		boolean res = false;
		
		context.deleteFile("tmplfiles.xml");
		
		if (Var.ListeTmplFiches.size() != 0)
		{
			res = true;
		}
		else
		{
			File file = new File(context.getFilesDir() + "/tmplfiles.xml");
			InputStream is = null;
			if (!file.exists())
			{
				int id = context.getResources().getIdentifier(context.getPackageName() + ":raw/tmplfiles", null, null);
				is = context.getResources().openRawResource(id);
				FileOutputStream fos;
				try
				{
					fos = new FileOutputStream(file);
					byte[] buf = new byte[1024];
					int len;
					while ((len = is.read(buf)) != -1)
					{
						fos.write(buf, 0, len);
					}
					// rewind the resource stream so it can be parsed below
					is.reset();
					fos.flush();
					fos.close();
				}
				catch (FileNotFoundException e)
				{
					Log.i("", "" + e.toString());
					return false;
				}
				catch (IOException e)
				{
					Log.i("", "" + e.toString());
					return false;
				}
			}
			TmplHandler handler = new TmplHandler();
			Parser parser = new Parser(handler);
			res = parser.Parse(is);
			
		}
		
		return res;
	}
	
	/**
	 * With ActivateSerializer true, this opens tmplfiles.xml privately, creates a serializer if
	 * none is given and writes a full document. With it false, only the TMPLFILES element goes
	 * into the caller's serializer, which must already be started and is not flushed or closed
	 * here. Each template is written with no key, not as an export and as storage, so params
	 * marked S are kept. Any caught error logs and returns false.
	 */
	public static boolean SauvegarderTemplatesFiches(Context context, XmlSerializer serializer, boolean ActivateSerializer)
	{
		boolean res = false;
		
		FileOutputStream fos = null;
		try
		{
			if (ActivateSerializer)
			{
				if (serializer == null)
				{
					serializer = Xml.newSerializer();
				}
				fos = context.openFileOutput("tmplfiles.xml", Context.MODE_PRIVATE);
				serializer.setOutput(fos, "UTF-8");
				serializer.startDocument(null, Boolean.valueOf(true));
			}
			serializer.startTag(null, "TMPLFILES");
			Iterator<Fiche> iterator = Var.ListeTmplFiches.iterator();
			while (iterator.hasNext())
			{
				Fiche fiche = iterator.next();
				fiche.serialiser(serializer, null, false, true);
			}
			serializer.endTag(null, "TMPLFILES");
			if (ActivateSerializer)
			{
				serializer.endDocument();
				serializer.flush();
				fos.close();
			}
			res = true;
		}
		catch (FileNotFoundException e)
		{
			Log.i("", "" + e.toString());
		}
		catch (IllegalArgumentException e)
		{
			Log.i("", "" + e.toString());
		}
		catch (IllegalStateException e)
		{
			Log.i("", "" + e.toString());
		}
		catch (IOException e)
		{
			Log.i("", "" + e.toString());
		}
		
		return res;
	}
	
	/**
	 * Returns the first template whose type equals Type, or null if none does. It hands back the
	 * shared template itself, so changing it changes the list.
	 */
	public static Fiche GetModel(String Type)
	{
		Fiche res = null;
		Iterator<Fiche> iterator = Var.ListeTmplFiches.iterator();
		while (iterator.hasNext())
		{
			Fiche fiche = iterator.next();
			if (fiche.getType().equals(Type))
			{
				res = fiche;
				break;
			}
		}
		return res;
	}
	
	/**
	 * Builds a new record from the first template of the given type. The record gets a fresh id
	 * from FilesManager, the same type and display name, and a copy of each template param. Params
	 * are added through AjouterParam, so a U-marked param whose type is already present is
	 * dropped. No dates or key are set, and null is returned when no template matches.
	 */
	public static Fiche getFileFromModel(Context context, String type)
	{
		Fiche file = null;
		
		for (Fiche modele : Var.ListeTmplFiches) {
			if (!modele.getType().equals(type))
			{
				continue;
			}
			
			file = new Fiche();
			file.setId(FilesManager.getNewId(context));
			file.setType(modele.getType());
			file.setDisplay(modele.getDisplay());
			
			for (Param modelP : modele.getParams()) {
				file.AjouterParam(modelP.copy(null));
			}
			
			return file;
		}
		
		return file;
	}
	
	/**
	 * Replaces the param list with a new one that keeps only params whose option string lacks N.
	 * For example, options "N", "U" and "" keep the last two.
	 */
	public static void removeOptioalParams(Fiche src)
	{
		ArrayList<Param> list = new ArrayList<Param>();
		
		for (Param p : src.getParams()) {
			if (!p.getOpt().contains("N"))
			{
				list.add(p);
			}
		}
		
		src.setParams(list);
	}
	
	/**
	 * Scans every template in order and returns a copy of the first param of that type, or null if
	 * there is none. The inner break only leaves the current template, so the null check is what
	 * stops the outer loop.
	 */
	public static Param GetTmplParam(String Type)
	{
		Param res = null;
		for (Fiche fiche : Var.ListeTmplFiches)
		{
			for (Param TmplParam : fiche.getParams())
			{
				if (TmplParam.getType().equals(Type))
				{
					res = TmplParam.copy(null);
					break;
				}
			}
			if (res != null)
			{
				break;
			}
		}
		return res;
	}
	
	/**
	 * Copies one app-private file to another and overwrites the destination, since MODE_PRIVATE
	 * does not append. A failure to open either file, or a read or write error, returns false.
	 */
	public static boolean copyFile(String filesrc, String filedest, Context context)
	{
		try
		{
			FileInputStream fis = context.openFileInput(filesrc);
			FileOutputStream fos = context.openFileOutput(filedest, Context.MODE_PRIVATE);
			
			byte[] buf = new byte[1024];
			int len = 0;
			while ((len = fis.read(buf)) > 0)
				fos.write(buf, 0, len);
			
			fis.close();
			fos.close();
		}
		catch (FileNotFoundException e)
		{
			return false;
		}
		catch (IOException e)
		{
			return false;
		}
		
		return true;
	}
	
	/**
	 * Clears each shared list before nulling it, so code still holding a reference sees it empty.
	 * FilesLoadingThread recreates the lists when it finds them null.
	 */
	public static void Free()
	{
		if (Var.ListeFiches != null)
		{
			Var.ListeFiches.clear();
			Var.ListeFiches = null;
		}
		if (Var.ListeTmplFiches != null)
		{
			Var.ListeTmplFiches.clear();
			Var.ListeTmplFiches = null;
		}
		if (Var.traces != null)
		{
			Var.traces.clear();
			Var.traces = null;
		}
		Var.settings = null;
		Var.security = null;
		Var.paramTemp = null;
		Var.imgTemp = null;
	}
}
