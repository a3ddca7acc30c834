package com.jaldetor.shotnget.data;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.Xml;

import com.jaldetor.shotnget.R;
import com.jaldetor.shotnget.handler.CpdatasHandler;
import com.jaldetor.shotnget.handler.SecurityHandler;
import com.jaldetor.shotnget.handler.SettingsHandler;
import com.jaldetor.shotnget.util.Sec;
import com.jaldetor.shotnget.util.Var;
import com.jaldetor.shotngetcore.manager.PcsManager;
import com.jaldetor.shotngetcore.util.IO;
import com.jaldetor.shotngetcore.util.Parser;
import com.jaldetor.shotngetcore.util.Utils;
import com.jaldetor.shotngetcore.xmlhandler.PcsHandler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.zip.DataFormatException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.xml.sax.helpers.DefaultHandler;
import org.xmlpull.v1.XmlSerializer;

public class Backup {

    /*
     * Nombre de tours pour la génération de la clé secrete AES
     */
    private static final int NB_TOURS = 5422;

    /*
     * Constantes pour gerer les erreurs
     */
    public static final int NO_ERROR = 0;          // Aucun erreur
    public static final int ERROR_DECRYPT = 1;     // Erreur de décryptage (mauvais mot de passe)
    public static final int ERROR = 2;             // Erreur diverses lors de la lecture de la sauvegarde
    public static final int ERROR_INPUT_NULL = 3;  // Les données en entrée sont null

    // Ecrit un fichier de sauvegarde (physique)
    public static boolean writeBackup(byte[] xml, String path, String mdp, Context context) throws NoSuchAlgorithmException, InvalidKeyException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException, IOException, InvalidAlgorithmParameterException
    {
	
	MessageDigest md = MessageDigest.getInstance("SHA1");
	
	// Génération de la clé de cryptage
	byte[] mdpByte = ("SALT_PLACEHOLDER"+mdp).getBytes();
	for(int i=0;i<NB_TOURS;i++){
	    md.update(mdpByte);
	    mdpByte = md.digest();
	}
	byte[] key = new byte[16];
	for(int j=0;j<16;j++)
	    key[j] = mdpByte[j];
	
	
	// On génere la clé aléatoire
	byte[] randKey = Sec.generatemKey();
	
	// On construit la clé de cryptage final (clé de cryptage XOR variable aleatoire)
	byte[] finalKey = new byte[16];
	for(int j=0;j<16;j++)
	    finalKey[j] = (byte) (key[j]^randKey[j]);
	
	// On crypte notre xml
	byte[] xmlCrypt = Chiffrement.cryptAES(IO.compress(xml),finalKey);
	
	byte[] rsp = new byte[xmlCrypt.length+16];
	// On alimente le tableau de reponse avec les données xml cryptée	
	for(int j=0;j<xmlCrypt.length;j++)
	    rsp[j] = xmlCrypt[j];
	
	// et le tableau de cle
	for(int j=xmlCrypt.length;j<rsp.length;j++)
	    rsp[j] = randKey[j-xmlCrypt.length];
	
	// On crypte le tableau final
	rsp = Chiffrement.cryptAES(rsp,key);
	
	File file = new File(path);
	FileOutputStream fos = new FileOutputStream(file);
	try {
	    fos.write(rsp);
	    fos.flush();
	} finally {
	    fos.close();
	}
	return true;
    }
    
    // Lit un fichier de sauvegarde pour le décomposer
    public static byte[] readBackup(byte[] bkup, String mdp)
	    throws IOException, NoSuchAlgorithmException,
	    InvalidKeyException, NoSuchPaddingException,
	    IllegalBlockSizeException, BadPaddingException, DataFormatException, InvalidAlgorithmParameterException
    {

	MessageDigest md = MessageDigest.getInstance("SHA1");
	
	// Génération de la clé de cryptage
	byte[] mdpByte = ("SALT_PLACEHOLDER" + mdp).getBytes();
	for(int i=0;i<NB_TOURS;i++){
	    md.update(mdpByte);
	    mdpByte = md.digest();
	}
	byte[] key = new byte[16];
	for(int j=0;j<16;j++)
	    key[j] = mdpByte[j];
	
	
	// On décrypte le tableau d'entré
	byte[] xmlCrypt = Chiffrement.decryptAES(bkup, key);
	
	// On extrait la clé aléatoire (les 16 derniers octets)
	byte[] randKey = new byte[16];
	for(int j=xmlCrypt.length-1,i=0;j>xmlCrypt.length-17;j--,i++)
	    randKey[15-i] = xmlCrypt[j];
	// On extrait le xml
	byte[] xml = new byte[xmlCrypt.length-16];
	for(int j=0;j<xml.length;j++)
	    xml[j] = xmlCrypt[j];
	
	// On construit la clé de décryptage final (clé de cryptage XOR variable aleatoire)
	for(int j=0;j<16;j++)
	    key[j] = (byte) (key[j]^randKey[j]);

	//Enfin on décrypte le xml
	byte[] xmlDecompressed = IO.uncompress(Chiffrement.decryptAES(xml,key));
	return xmlDecompressed;
	
    }

    // Exporte toute la config du téléphone
    public static boolean BackupExport(String cpath, String mdp, Context context, Handler handler)
    {
	boolean res = true;
	try
	{
	    XmlSerializer serializer = Xml.newSerializer();
	    ByteArrayOutputStream out = new ByteArrayOutputStream();
	    serializer.setOutput(out, "UTF-8");
	    serializer.startDocument(null, true);
	    serializer.startTag(null, "CERTPHONE");
	    
	    int indexSlash = cpath.lastIndexOf("/");
	    String filename = null;
	    if(indexSlash != -1)
		filename = cpath.substring(indexSlash);
	    else
	    {
		indexSlash = cpath.lastIndexOf("\\");
		if(indexSlash != -1)
		    filename = cpath.substring(indexSlash);
		else
		    filename = cpath;
	    }
	    
	    serializer.attribute(null, "VER", Var.VERSION);
	    serializer.attribute(null, "NAME", filename);
	    serializer.attribute(null, "DATEC", Utils.formatDate(new Date()));
	    
	    Bundle b = new Bundle();
	    int nbTaches = 6;
	    int indTache = 0;
	    int tacheAjout = 100/nbTaches;
	    
	    // écriture de chaque fiche
	    b.putString("action", context.getString(R.string.backup_progress_sauvegarde_fiches));
	    indTache++;
	    b.putInt("progress", indTache*tacheAjout);
	    Message msg = handler.obtainMessage();
	    msg.setData(b);
	    handler.sendMessage(msg);
	    serializer.startTag(null, "CPDATAS");
	    int nbFiches = Var.ListeFiches.size();
	    int nbFichesTraitees = 0;
	    for (Fiche f : Var.ListeFiches)
	    {
		FilesManager.SauvegarderFiche(false, f, context, serializer, false, false);
		
		nbFichesTraitees++;
		b.clear();
		b.putString("action", context.getString(R.string.backup_progress_sauvegarde_fiches) + " (" + nbFichesTraitees + "/" + nbFiches + ")");
		b.putInt("progress", indTache*tacheAjout);
		msg = handler.obtainMessage();
		msg.setData(b);
		handler.sendMessage(msg);
	    }
	    serializer.endTag(null, "CPDATAS");
	    
	    // écriture de la config
	    serializer.startTag(null, "CONF");
	    b = new Bundle();
	    b.putString("action", context.getString(R.string.backup_progress_sauvegarde_conf));
	    indTache++;
	    b.putInt("progress", indTache*tacheAjout);
	    msg = handler.obtainMessage();
	    msg.setData(b);
	    handler.sendMessage(msg);
	    SecurityManager.SauvegarderSecurity(context, serializer, false);
	    b = new Bundle();
	    b.putString("action", context.getString(R.string.backup_progress_sauvegarde_conf));
	    indTache++;
	    b.putInt("progress", indTache*tacheAjout);
	    msg = handler.obtainMessage();
	    msg.setData(b);
	    handler.sendMessage(msg);
	    SettingsManager.SauvegarderConf(context, serializer, false);
	    b = new Bundle();
	    b.putString("action", context.getString(R.string.backup_progress_sauvegarde_pcs));
	    indTache++;
	    b.putInt("progress", indTache*tacheAjout);
	    msg = handler.obtainMessage();
	    msg.setData(b);
	    handler.sendMessage(msg);
	    PcsManager.savePcs(null,serializer,true,context);
	    serializer.endTag(null, "CONF");
	    
	    
	    b = new Bundle();
	    b.putString("action", context.getString(R.string.backup_progress_fin));
	    indTache++;
	    b.putInt("progress", indTache*tacheAjout);
	    msg = handler.obtainMessage();
	    msg.setData(b);
	    handler.sendMessage(msg);
	    
	    serializer.endTag(null, "CERTPHONE");
	    serializer.endDocument();
	    serializer.flush();
	    
	    byte[] xml = out.toByteArray();
	    res = writeBackup(xml, cpath, mdp, context);
	    if(res)
		TracesManager.addExporttrace(context);
	} catch (IllegalArgumentException e)
	{
	    Log.i("", ""+e.toString());
	    res = false;
	} catch (IllegalStateException e)
	{
	    Log.i("", ""+e.toString());
	    res = false;
	} catch (IOException e)
	{
	    Log.i("", ""+e.toString());
	    res = false;
	} catch (InvalidKeyException e)
	{
	    Log.i("", ""+e.toString());
	    res = false;
	} catch (NoSuchAlgorithmException e)
	{
	    Log.i("", ""+e.toString());
	    res = false;
	} catch (NoSuchPaddingException e)
	{
	    Log.i("", ""+e.toString());
	    res = false;
	} catch (IllegalBlockSizeException e)
	{
	    Log.i("", ""+e.toString());
	    res = false;
	} catch (BadPaddingException e)
	{
	    Log.i("", ""+e.toString());
	    res = false;
	} catch (InvalidAlgorithmParameterException e)
	{
	    Log.i("", ""+e.toString());
	    res = false;
	}
	return res;
    }

    
    
    // Importe toute la config du téléphone avec un fichier de backup complet exporté par le téléphone lui meme.
    public static int BackupImport(byte[] bkup, String mdp, Context context, Handler handler)
    {
	int result = NO_ERROR;
	if(bkup != null)
	{
		byte[] xml=null;
	    try
	    {
		xml = readBackup(bkup, mdp);
	    } catch (InvalidKeyException e)
	    {
		Log.i("", ""+e.toString());
		return ERROR_DECRYPT;
	    } catch (NoSuchAlgorithmException e)
	    {
		Log.i("", ""+e.toString());
		return ERROR_DECRYPT;
	    } catch (NoSuchPaddingException e)
	    {
		Log.i("", ""+e.toString());
		return ERROR_DECRYPT;
	    } catch (IllegalBlockSizeException e)
	    {
		// mauvais mdp
		Log.i("", ""+e.toString());
		return ERROR_DECRYPT;
	    } catch (BadPaddingException e)
	    {
		// mauvais mdp
		Log.i("", ""+e.toString());
		return ERROR_DECRYPT;
	    } catch (IOException e)
	    {
		// mauvais mdp
		Log.i("", ""+e.toString());
		return ERROR_DECRYPT;
	    } catch (DataFormatException e)
	    {
		// mauvais mdp
		Log.i("", ""+e.toString());
		return ERROR_DECRYPT;
	    } catch (InvalidAlgorithmParameterException e)
	    {
		Log.i("", ""+e.toString());
		return ERROR_DECRYPT;
	    }
	    ByteArrayInputStream input = new ByteArrayInputStream(xml);
	    DataManager.Free();
	    // traiter l'import
	    
	    Bundle b = new Bundle();
	    int nbTaches = 5;
	    int indTache = 0;
	    int tacheAjout = 100/nbTaches;
	    
	    b.putString("action", context.getString(R.string.backup_progress_importation_config));
	    indTache++;
	    b.putInt("progress", indTache*tacheAjout);
	    Message msg = handler.obtainMessage();
	    msg.setData(b);
	    handler.sendMessage(msg);
	    
	    // Security
	    DefaultHandler h = new SecurityHandler();
	    Parser p = new Parser(h);
	    // on réalise le parsing directement sur le stream
	    if (p.Parse(input))
	    {
		b = new Bundle();
		b.putString("action", context.getString(R.string.backup_progress_importation_config));
		indTache++;
		b.putInt("progress", indTache*tacheAjout);
		msg = handler.obtainMessage();
		msg.setData(b);
		handler.sendMessage(msg);
		
		// Settings
		h = new SettingsHandler();
		p = new Parser(h);
		// on réalise le parsing directement sur le stream
		input.reset();
		if (p.Parse(input))
		{
		    b = new Bundle();
		    b.putString("action", context.getString(R.string.backup_progress_importation_fiches));
		    indTache++;
		    b.putInt("progress", indTache*tacheAjout);
		    msg = handler.obtainMessage();
		    msg.setData(b);
		    handler.sendMessage(msg);
		    
		    h = new CpdatasHandler(context, handler, true);
		    p = new Parser(h);
		    // on réalise le parsing directement sur le stream
		    input.reset();
		    if (p.Parse(input))
		    {
			h = new PcsHandler();
			p = new Parser(h);
			// on réalise le parsing directement sur le stream
			input.reset();
			if (p.Parse(input))
			{
			    
			    // supprime tous les fichiers internes sauf traces et stats
		    	    for(String s : context.fileList())
		    	    {
		    		if(!s.equals("traces.xml") && !s.equals("stats.xml"))
		    		    context.deleteFile(s);
		    	    }
			    
			    PcsManager.savePcs(((PcsHandler)h).getPcs(),null,false,context);
			    SecurityManager.SauvegarderSecurity(context, null, true);
			    SettingsManager.SauvegarderConf(context, null, true);
			    FilesManager.SauvegarderFiches(context, handler, true);
			    // mise a jour previous : l'Updater a besoin de la master key de la sauvegarde, il passe donc au
			    // chargement des fiches qui suit son déverrouillage (Sec.checkMDP) avec la version lue ici
			    Var.ListeFiches = null;
			    b = new Bundle();
			    b.putString("action", context.getString(R.string.backup_progress_sauvegarde_modeles));
			    indTache++;
			    b.putInt("progress", indTache*tacheAjout);
			    msg = handler.obtainMessage();
			    msg.setData(b);
			    handler.sendMessage(msg);
				DataManager.ChargerTemplatesFiche(context);
			    
			    TracesManager.addImportTrace(context);
			} else
			    return ERROR;
		    } else
			return ERROR;
		} else
		    return ERROR;
	    } else
		return ERROR;
	} else
	    result = ERROR_INPUT_NULL;
	return result;
    }


}
