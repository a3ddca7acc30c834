package com.jaldetor.shotnget.util;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.jaldetor.shotnget.R;
import com.jaldetor.shotnget.activity.ShotActivity;
import com.jaldetor.shotnget.cmd.AuthCmd;
import com.jaldetor.shotnget.cmd.Cmd;
import com.jaldetor.shotnget.cmd.PayCmd;
import com.jaldetor.shotnget.cmd.PluginCmd;
import com.jaldetor.shotnget.cmd.ReadCmd2;
import com.jaldetor.shotnget.cmd.RespCmd;
import com.jaldetor.shotnget.data.BlacklistManager;
import com.jaldetor.shotnget.data.Fiche;
import com.jaldetor.shotnget.data.Param;
import com.jaldetor.shotnget.data.StatsManager;
import com.jaldetor.shotnget.data.Trace;
import com.jaldetor.shotnget.data.TracesManager;
import com.jaldetor.shotngetcore.crypto.CryptoOperation;
import com.jaldetor.shotngetcore.util.Base64Coder;
import com.jaldetor.shotngetcore.util.Utils;

import java.io.IOException;
import java.security.MessageDigest;

public class RequestChecker
{
	private static final String TEST_MODE = "test";
	private static byte[] lastSign;
	
	public static String check(Context c, Response reponse, boolean newRequest)
	{
		String strRetour = null;
		if(newRequest) // si nouvelle requete, on reset ces variables
		{
			ShotActivity.hasCmdPlugin = false;
			Var.modeltemp = null;
			ShotActivity.pcName = null;
			ShotActivity.hasCmdResp = false;
			ShotActivity.inTestMode = false;
			ShotActivity.cmdEnCours = null;
			ShotActivity.lastXml = null;
			
			lastSign = null;
		}
		
		// verification des signatures d'url
		try
		{
			if(!RequestChecker.checkUrlSign(c, reponse.getUrlsign()))
				return c.getString(R.string.error_urlsign);
		}
		catch (Exception e)
		{
			Log.i("", "VERIFY SIGN: " + e.toString());
			return c.getString(R.string.error_urlsign);
		}
		
		int nbCmd = reponse.getListCmd().size();
		int nbCmdAuth = 0; // on ne peut executer qu'une seule commande auth par reponse
		int nbCmdResp = 0; // on ne peut executer qu'une seule commande resp par reponse
		
		// on controle que les commandes sont conformes au niveau de securite
		for(int i = 0; i<nbCmd;i++)
		{
			Cmd cmd = reponse.getListCmd().get(i);
			String nom = cmd.getValue();
			if(nom.equals(AuthCmd.VALUE))
			{
				// On limite le nombre de commande auth par reponse (max 1)
				String type = cmd.getModel().getType();
				
				// on ne peut executer que les commandes auth (programaccount/webaccount)
				if(type.equals("PROGRAMMACCOUNT") || type.equals("WEBACCOUNT")) 
				{
					if(++nbCmdAuth > 1)
					{
						TracesManager.addErrorTrace(c, "", Trace.ERROR_CERTPHONE_MULTI_CMDATH, ShotActivity.rand, false);
						strRetour = c.getString(R.string.error_cmds);
						break;
					}
				}
				else
				{
					TracesManager.addErrorTrace(c, "", Trace.ERROR_CERTPHONE_XML_NOT_VALID, ShotActivity.rand, false);
					strRetour = c.getString(R.string.error_cmds);
					break;
				}
				
				// remplacement des valeurs par celles spécifiées dans l'url
				Fiche f = cmd.getModel();
				
				Param param = f.getParam("WAURL");
				param.setValue(ShotActivity.url.toString());
				
				param = f.getParam("NAME");
				param.setValue(ShotActivity.url.toString());
				
			}
			else if(nom.equals(ReadCmd2.VALUE))
			{
				if(((ReadCmd2)cmd).getModel() == null)// mode multiread
				{
					if((!ShotActivity.hasCmdPlugin)) // on exécute qu'avec le plugin
					{
						strRetour = c.getString(R.string.error_cmds_multiread);
						break;
					}
				}
				else // acces normal
				{
					String type = cmd.getModel().getType();
					
					// on n'exécute pas si lecture sur creditcard ou webaccount
					if(type.equals("CREDITCARD") || type.equals("WEBACCOUNT")) {
						if(!ShotActivity.hasCmdPlugin) {
							strRetour = c.getString(R.string.error_cmds_read);
							break;
						}
					}
				}
			}
			else if(nom.equals(PluginCmd.VALUE))
			{
				ShotActivity.hasCmdPlugin = true;
				StatsManager.addPlugin(c); // ajout stats
				
				PluginCmd pc = (PluginCmd) cmd;
				ShotActivity.setKpub(pc.getKpub());
				if(ShotActivity.getKpub() == null)
				{
					TracesManager.addErrorTrace(c, "", Trace.ERROR_CERTPHONE_COMMAND_ERROR, ShotActivity.rand, false);
					strRetour = c.getString(R.string.error_cmds);
					break;
				}
				
				// on ne peut exécuter une commande auth ou read avant une commande plugin
				if(i > 0)
				{
					TracesManager.addErrorTrace(c, "", Trace.ERROR_CERTPHONE_CMDPLUGIN_NOT_FIRST, ShotActivity.rand, false);
					strRetour = c.getString(R.string.error_cmds);
					break;
				}
					
				
				// on plugin n'est exécuté que si la configuration de la sécurité le permet
				if(!ShotActivity.isPluginCmdAllowed)
				{
					TracesManager.addErrorTrace(c, "", Trace.ERROR_CERTPHONE_PLUGIN_SERVER_NOT_VALID, ShotActivity.rand, false);
					strRetour = c.getString(R.string.error_cmds_plugin);
					break;
				}
			}
			else if(nom.equals(RespCmd.VALUE))
			{
				ShotActivity.hasCmdResp = true;
				
				// on limite le nb de commande resp à 1 par reponse
				if(++nbCmdResp > 1)
				{
					TracesManager.addErrorTrace(c, "", Trace.ERROR_CERTPHONE_MULTI_CMDRESP, ShotActivity.rand, false);
					strRetour = c.getString(R.string.error_cmds);
					break;
				}
				
				// on limite à la seule commande auth ou à la seule commande plugin, pas après
				if(i > 0)
				{
					TracesManager.addErrorTrace(c, "", Trace.ERROR_CERTPHONE_MULTI_CMDRESP, ShotActivity.rand, false);
					strRetour = c.getString(R.string.error_cmds);
					break;
				}
			}
			else if(nom.equals(PayCmd.VALUE))
			{
				// On n'exécute cette commande que si l'on est en https
				if(!ShotActivity.url.toString().startsWith("https"))
				{
					TracesManager.addErrorTrace(c, "", Trace.ERROR_CERTPHONE_CMDPAY_NOT_SSL, ShotActivity.rand, false);
					strRetour = c.getString(R.string.error_cmds_pay);
					break;
				}
			}
		}
		return strRetour;
	}
	

	// Vérification de la signature de l'Url
	private static boolean checkUrlSign(Context c, String urlsign) throws IOException, Exception
	{
		boolean res = false;
		
		if(urlsign == null)
			TracesManager.addErrorTrace(c, "", Trace.ERROR_CERTPHONE_NO_URLSIGN, ShotActivity.rand, false);
		else
		{
			// on récupère les valeurs
			String dataArray[] = urlsign.split(",");
		
			if(dataArray.length == 3) // Ancien format urlsign
				res = processOldCheck(c, dataArray);
			else if(dataArray.length == 5)
				res = processCheck(c, dataArray);
			else
				TracesManager.addErrorTrace(c, "", Trace.ERROR_CERTPHONE_NO_URLSIGN, ShotActivity.rand, false);
		}
		
		return res;
	}
	
	
	private static boolean processOldCheck(Context c, String[] dataArray) throws IOException, Exception 
	{
		boolean res = false;
		Uri url = ShotActivity.urlRep;
		String host = url.getHost();
		String strSignToVerify = dataArray[0];
		if(dataArray[1].equals("P"))
		{
			ShotActivity.isPluginCmdAllowed = true; // on peut utiliser le plugin
		}
		else
			ShotActivity.isPluginCmdAllowed = false;
		
		String signData = host+","+dataArray[1]+","+dataArray[2];
	
		byte[] publicKey = CryptoOperation.getShotngetPublicKey(c);
	
		if(strSignToVerify.equals(TEST_MODE))
		{
			if(Utils.isDebug(c)) // en mode test il faut que les DEBUG soient activées
				ShotActivity.inTestMode = true;
			else
				return res;
		}
		else
		{
			byte[] signToVerify = Base64Coder.decode(strSignToVerify);
			if(lastSign == null)
			{
				// C'est ici que l'on contrôle la signature
				if(CryptoOperation.verifySign(signData.getBytes(), publicKey, signToVerify))
				{
					lastSign = signToVerify; // on sauvegarde la signature
				}
				else
				{
					TracesManager.addErrorTrace(c, "", Trace.ERROR_CERTPHONE_URLSIGN_NOT_VALID, ShotActivity.rand, false);
					return false;
				}
			}
			else // signature déjà vérifiée : les signatures de contrôle doivent être identiques
			{
				if(!MessageDigest.isEqual(signToVerify, lastSign) || !CryptoOperation.verifySign(signData.getBytes(), publicKey, signToVerify))
				{
					TracesManager.addErrorTrace(c, "", Trace.ERROR_CERTPHONE_URLSIGN_NOT_VALID, ShotActivity.rand, false);
					return false;
				}
			}
		}
	
		if(BlacklistManager.isBlacklisted(c, host)) // pas d'execution si site blacklisté
			TracesManager.addErrorTrace(c, "", Trace.ERROR_CERTPHONE_SERVER_BLACKLISTED, ShotActivity.rand, false);
		else
			res = true;
	
		return res;
	}
	
	
	
	private static boolean processCheck(Context c, String[] dataArray) throws IOException, Exception 
	{
		boolean res = false;

		// On récupère les infos contenues dans urlsign
		String strSignToVerify = dataArray[0];
		String host = dataArray[1];
		String serverType = dataArray[2];
		String time = dataArray[3];
		String kpub = dataArray[4];
		
		ShotActivity.setKpub(kpub); // Sauvegarde de la kpud de chiffrement si elle est transmise dans l'url
		
		if(serverType.equals("P"))
		{
			ShotActivity.isPluginCmdAllowed = true; // on peut utiliser le plugin
		}
		else
			ShotActivity.isPluginCmdAllowed = false;
		
		String signData = host+","+serverType+","+time+","+kpub;
	
		byte[] publicKey = CryptoOperation.getShotngetPublicKey(c);
	
		if(strSignToVerify.equals(TEST_MODE))
		{
			if(Utils.isDebug(c)) // en mode test il faut que les DEBUG soient activées
				ShotActivity.inTestMode = true;
			else
				return res;
		}
		else
		{
			byte[] signToVerify = Base64Coder.decode(strSignToVerify);
			if(lastSign == null)
			{
				// C'est ici que l'on contrôle la signature
				if(CryptoOperation.verifySign(signData.getBytes(), publicKey, signToVerify))
				{
					lastSign = signToVerify; // on sauvegarde la signature
				}
				else
				{
					TracesManager.addErrorTrace(c, "", Trace.ERROR_CERTPHONE_URLSIGN_NOT_VALID, ShotActivity.rand, false);
					return res;
				}
			}
			else // signature déjà vérifiée : les signatures de contrôle doivent être identiques
			{
				if(!MessageDigest.isEqual(signToVerify, lastSign) || !CryptoOperation.verifySign(signData.getBytes(), publicKey, signToVerify))
				{
					TracesManager.addErrorTrace(c, "", Trace.ERROR_CERTPHONE_URLSIGN_NOT_VALID, ShotActivity.rand, false);
					return res;
				}
			}
		}
	
		// On récupère l'host dans un url que l'on set après
		Uri url = Uri.parse(host);
		
		if(BlacklistManager.isBlacklisted(c, host)) // pas d'execution si site blacklisté
			TracesManager.addErrorTrace(c, "", Trace.ERROR_CERTPHONE_SERVER_BLACKLISTED, ShotActivity.rand, false);
		else
		{
			// On set l'url
			ShotActivity.url = url;
			res = true;
		}
	
		return res;
	}
	
	
}
