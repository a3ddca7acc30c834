package com.jaldetor.shotnget.handler;

import com.jaldetor.shotnget.activity.ShotActivity;
import com.jaldetor.shotnget.cmd.AuthCmd;
import com.jaldetor.shotnget.cmd.CBCCmd;
import com.jaldetor.shotnget.cmd.CGVCmd;
import com.jaldetor.shotnget.cmd.CertCmd;
import com.jaldetor.shotnget.cmd.Cmd;
import com.jaldetor.shotnget.cmd.ListCmd;
import com.jaldetor.shotnget.cmd.PayCmd;
import com.jaldetor.shotnget.cmd.PluginCmd;
import com.jaldetor.shotnget.cmd.ReadCmd2;
import com.jaldetor.shotnget.cmd.RespCmd;
import com.jaldetor.shotnget.cmd.UrlCmd;
import com.jaldetor.shotnget.data.DataManager;
import com.jaldetor.shotnget.data.Fiche;
import com.jaldetor.shotnget.data.Param;
import com.jaldetor.shotnget.data.Trace;
import com.jaldetor.shotnget.util.Response;
import com.jaldetor.shotnget.util.Var;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Parses an SRVTOCP request into a Response. Each CMD element becomes a Cmd chosen by its VALUE
 * attribute, is filled from child elements, and is added to the Response when CMD closes.
 */
public class RequestHandler extends DefaultHandler
{	
	//Booleens indiquant dans quel tag de la requête nous sommes
	private boolean inVER = false;
	private boolean inRAND = false;
	private boolean inURLSIGN = false;
	private boolean inCMDS = false;
	private boolean inCMD = false;
	private boolean inLABEL = false;
	private boolean inAMOUNT = false;
	private boolean inCURRENCY = false;
	private boolean inBANKNAME = false;
	private boolean inBANKURL = false;
	private boolean inCONFURL = false;
	private boolean inNAME = false;
	private boolean inKPUB = false;
	private boolean inURL = false;
	private boolean inTYPEPWD = false;
	private boolean inSIZEPWD = false;
	private boolean inOPT = false;
	private boolean inCPDATA = false;
	private boolean inPARAM = false;
	private boolean inUKEY = false;
	private boolean inRESULT = false;
	private boolean inMSG = false;
	
	private boolean inTYPE = false;
	private boolean inALGO = false;
	private boolean inHASH = false;
	private boolean inPADDING = false;
	private boolean inID = false;
	private boolean inIDPARAM = false;
	private boolean inDATA = false;
	
	private boolean inSRVTOCP = false;
	
	private boolean inMODE = false;
	private boolean inPASSWORD = false;
	
	private Param param;
	private String value;
	private Cmd cmd;
	private Fiche fiche;
	private Response reponseRequete;
	
	private boolean hasError = false;
	
	public RequestHandler()
	{
		// Called once per handler, before any element is parsed.
		ShotActivity.resetKpub();
		
		reponseRequete = new Response();
	}
	
	public Response getReponse()
	{
		return reponseRequete;	
	}
	
	/**
	 * After this every SAX callback returns at once. The command being built is never added, and
	 * the Response keeps only the commands closed before the error.
	 */
	private void setError(String code)
	{
		reponseRequete.setError(code);
		
		hasError = true;
	}
	
	@Override
	public void startDocument() throws SAXException 
	{
		
	}

	@Override
	public void endDocument() throws SAXException 
	{

	}
	
	public Fiche getFile()
	{
		return fiche;	
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attr) throws SAXException 
	{
		
		// Once an error is recorded nothing is handled, including the closing tags that would
		// reset flags.
		if(!hasError)
		{
			if(localName.equals("SRVTOCP"))
			{
				inSRVTOCP = true;
			}
			else if(localName.equals("VER"))
			{
				inVER = true;
			}
			else if(localName.equals("RAND"))
			{
				inRAND = true;
			}
			else if(localName.equals("URLSIGN"))
			{
				inURLSIGN = true;
			}
			else if(localName.equals("CMDS"))
			{
				inCMDS = true;
			}
			//Si l'on trouve un début de tag "cmd", alors, nous sommes dans une commande
			else if(localName.equals("CMD"))
			{
				inCMD = true;
				
				// value keeps the VALUE of the latest CMD even after that CMD closes, and the
				// CPDATA, PARAM and text branches dispatch on it. A CMD without VALUE creates no
				// command.
				value = attr.getValue("VALUE");
				
				if(value != null)
				{
					if(value.equals(UrlCmd.VALUE))
					{
						cmd = new UrlCmd();
					}
					else if(value.equals(CGVCmd.VALUE))
					{
						cmd = new CGVCmd();
					}
					else if(value.equals(AuthCmd.VALUE))
					{
						cmd = new AuthCmd();
					}
					else if(value.equals(ReadCmd2.VALUE))
					{
						cmd = new ReadCmd2();
					}
					else if(value.equals(PayCmd.VALUE))
					{
						cmd = new PayCmd();
					}
					else if(value.equals(PluginCmd.VALUE))
					{
						cmd = new PluginCmd();
					}
					else if(value.equals(RespCmd.VALUE))
					{
						cmd = new RespCmd();
					}
					else if(value.equals("LIST"))
					{
						cmd = new ListCmd();
					}
					else if(value.equals("CBC"))
					{
						cmd = new CBCCmd();
					}
					else if(value.equals("CERT"))
					{
						cmd = new CertCmd();
					}
					//Erreur sur la valeur de la commande de la requête
					else
					{
						// An unknown command VALUE records error code 12, and the rest of the
						// document is ignored.
						setError(Trace.ERROR_CERTPHONE_CMD_UNKNOW);
					}
				}
			}
			//Si l'on trouve un début de tag "label", on l'indique
			else if(localName.equals("LABEL"))
			{
				inLABEL = true;
			}
			else if(localName.equals("AMOUNT"))
			{
				inAMOUNT = true;
			}
			else if(localName.equals("CURRENCY"))
			{
				inCURRENCY = true;
			}
			else if(localName.equals("BANKNAME"))
			{
				inBANKNAME = true;
			}
			else if(localName.equals("BANKURL"))
			{
				inBANKURL = true;	
			}
			else if(localName.equals("CONFURL"))
			{
				inCONFURL = true;
			}
			//Si l'on trouve un début de tag "name", on l'indique
			else if(localName.equals("NAME"))
			{
				inNAME = true;
			}
			else if(localName.equals("KPUB"))
			{
				inKPUB = true;
			}
			//Si l'on trouve un début de tag "url", on l'indique
			else if(localName.equals("URL"))
			{
				inURL = true;
			}
			//Si l'on trouve un début de tag "typepwd", on l'indique
			else if(localName.equals("TYPEPWD"))
			{
				inTYPEPWD = true;
			}
			//Si l'on trouve un début de tag "sizepwd", on l'indique
			else if(localName.equals("SIZEPWD"))
			{
				inSIZEPWD = true;
			}
			//Si l'on trouve un début de tag "opt", on l'indique
			else if(localName.equals("OPT"))
			{
				inOPT = true;
			}
			//Si l'on trouve un début de tag "cpdata", on est dans un modèle de fiche
			else if(localName.equals("CPDATA"))
			{	
				inCPDATA = true;
					
				// A fiche is only built inside a CMD that has a VALUE. Outside one, fiche keeps
				// its previous object.
				if(value != null && inCMD)
				{
					fiche = new Fiche(attr, true);
					
					Param nameParam = DataManager.GetTmplParam("NAME");
					// For an authentication command the NAME param defaults to the host of
					// ShotActivity.url.
					if(value.equals(AuthCmd.VALUE))
						nameParam.setValue(ShotActivity.url.getHost());
					fiche.AjouterParam(nameParam);
										
					Param gParam = DataManager.GetTmplParam("GROUP");
					gParam.setValue(null);
					gParam = gParam.copy(null);
					
					fiche.AjouterParam(gParam);
					
					if(value.equals(AuthCmd.VALUE))
					{
						Param urlParam = DataManager.GetTmplParam("WAURL");
						urlParam = urlParam.copy(null);
						
						// WAURL holds ShotActivity.url with "?" and its query string removed, so
						// query parameters are not stored in the fiche.
						urlParam.setValue(ShotActivity.url.toString().replace("?"+ShotActivity.url.getQuery(), ""));
						
						fiche.AjouterParam(urlParam);
					}
				}					
			}
			//Si l'on trouve un début de tag "param", alors nous sommes dans un paramètre de la fiche
			else if(localName.equals("PARAM"))
			{
				inPARAM = true;
					
				//On garde en mémoire le tag "param"
				param = new Param(attr);
			}
			else if(localName.equals("UKEY"))
			{
				inUKEY = true;		
			}
			else if(localName.equals("RESULT"))
			{
				inRESULT = true;
			}
			else if(localName.equals("MSG"))
			{
				inMSG = true;	
			}
			else if(localName.equals("TYPE"))
			{
				inTYPE = true;
			}
			else if(localName.equals("ALGO"))
			{
				inALGO = true;
			}
			else if(localName.equals("HASH"))
			{
				inHASH = true;
			}
			else if(localName.equals("PADDING"))
			{
				inPADDING = true;
			}
			else if(localName.equals("ID"))
			{
				inID = true;
			}
			else if(localName.equals("IDPARAM"))
			{
				inIDPARAM = true;
			}
			else if(localName.equals("DATA"))
			{
				inDATA = true;
			}
			else if(localName.equals("MODE"))
			{
				inMODE = true;
			}
			else if(localName.equals("PASSWORD"))
			{
				inPASSWORD = true;
			}
		}
	}
	
	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException 
	{
		if(!hasError)
		{
			if(localName.equals("SRVTOCP"))
			{
				inSRVTOCP = false;
				// Only reached when SRVTOCP closes before any error.
				reponseRequete.setEnding();
			}
			else if(localName.equals("VER"))
			{
				inVER = false;
			}
			else if(localName.equals("RAND"))
			{
				inRAND = false;
			}
			else if(localName.equals("URLSIGN"))
			{
				inURLSIGN = false;
			}
			else if(localName.equals("CMDS"))
			{
				inCMDS = false;
			}
			//A la fin du tag "cmd", on indique la fin de la commande
			else if(localName.equals("CMD"))
			{
				inCMD = false;
				
				// A CMD with an unknown or missing VALUE has no cmd, so nothing is added.
				if(cmd != null)
				{
					if(reponseRequete != null)
						reponseRequete.AjouterCmd(cmd);
					cmd = null;
				}
			}
			//A la fin du tag "label", on l'indique
			else if(localName.equals("LABEL"))
			{
				inLABEL = false;
			}
			else if(localName.equals("AMOUNT"))
			{
				inAMOUNT = false;
			}
			else if(localName.equals("CURRENCY"))
			{
				inCURRENCY = false;
			}
			else if(localName.equals("BANKNAME"))
			{
				inBANKNAME = false;
			}	
			else if(localName.equals("BANKURL"))
			{
				inBANKURL = false;	
			}
			else if(localName.equals("CONFURL"))
			{
				inCONFURL = false;
			}
			//A la fin du tag "name", on l'indique
			else if(localName.equals("NAME"))
			{
				inNAME = false;
			}
			else if(localName.equals("KPUB"))
			{
				inKPUB = false;	
			}
			//A la fin du tag "url", on l'indique
			else if(localName.equals("URL"))
			{
				inURL = false;
			}
			//A la fin du tag "typepwd", on l'indique
			else if(localName.equals("TYPEPWD"))
			{
				inTYPEPWD = false;
			}
			//A la fin du tag "sizepwd", on l'indique
			else if(localName.equals("SIZEPWD"))
			{
				inSIZEPWD = false;
			}
			//A la fin du tag "opt", on l'indique
			else if(localName.equals("OPT"))
			{
				inOPT = false;
			}
			//A la fin du tag "cpdata", on a finit le modèle de la fiche
			else if(localName.equals("CPDATA"))
			{
				inCPDATA = false;
				// Only authentication, ReadCmd2 and LIST commands receive the fiche as their
				// model. For other commands the fiche is built but not attached.
				if(inCMD && value != null && (value.equals(AuthCmd.VALUE) || value.equals(ReadCmd2.VALUE) || value.equals("LIST")))
				{
					cmd.setModel(fiche);
				}
			}
			else if(localName.equals("PARAM"))
			{
				inPARAM = false;
				if(inCMD && value != null && (value.equals(AuthCmd.VALUE) || value.equals(ReadCmd2.VALUE) || value.equals("LIST")))
				{
					// kb is taken from the template param with the same type, and with several
					// matches the last one wins. Var.ListeTmplFiches must be non-null here,
					// because this handler does not create it.
					for(Fiche f : Var.ListeTmplFiches)
					{
						for(Param p : f.getParams())
						{
							if(param.getType().equals(p.getType()))
								param.setKb(p.getKb());
						}
					}
					// A param whose opt contains "R" gets kb "0", whatever the template gave.
					if(param.getOpt().contains("R"))
						param.setKb("0");
					
					// GROUP was already added at CPDATA start, so a GROUP PARAM updates that param
					// instead of adding a second one. Its value is read with the ukey gathered so
					// far, so UKEY text after this PARAM is not used for it.
					if(param.getType().equals("GROUP"))
					{
						Param g = fiche.getParam("GROUP");
						if(g != null)
						{
							g.setOpt(param.getOpt());
							g.setKb(param.getKb());
							g.setValue(param.getValue(fiche.getuKey()));
						}
					}
					else
						fiche.AjouterParam(param);
				}
			}
			else if(localName.equals("UKEY"))
			{
				inUKEY = false;
			}
			else if(localName.equals("RESULT"))
			{
				inRESULT = false;
			}
			else if(localName.equals("MSG"))
			{
				inMSG = false;
			}
			else if(localName.equals("TYPE"))
			{
				inTYPE = false;
			}
			else if(localName.equals("ALGO"))
			{
				inALGO = false;
			}
			else if(localName.equals("HASH"))
			{
				inHASH = false;
			}
			else if(localName.equals("PADDING"))
			{
				inPADDING = false;
			}
			else if(localName.equals("ID"))
			{
				inID = false;
			}
			else if(localName.equals("IDPARAM"))
			{
				inIDPARAM = false;
			}
			else if(localName.equals("DATA"))
			{
				inDATA = false;
			}
			else if(localName.equals("MODE"))
			{
				inMODE = false;
			}
			else if(localName.equals("PASSWORD"))
			{
				inPASSWORD = false;
			}
		}	
	}
	
	@Override
	public void characters(char ch[], int start, int lenght)
			throws SAXException 
	{
		if(!hasError)
		{
			// SAX may split one text node into several calls. Fields built from get plus chunk, or
			// through add methods, accumulate the pieces, while plain setters receive each piece
			// in turn.
			String chaine = new String(ch, start, lenght);
			
			// The first flag that is true wins, so this order decides which field gets the text
			// when tags are nested.
			if(inVER)
			{
				reponseRequete.setVer(chaine);
			}
			else if(inRAND)
			{
				reponseRequete.setRand(chaine);
			}
			else if(inURLSIGN)
			{
				reponseRequete.addUrlSignValue(chaine);
			}
			else if(inLABEL)
			{
				//Si nous sommes dans une commande d'authentification, alors, on enregistre le label
				if(cmd != null && value.equals(AuthCmd.VALUE))
				{
					((AuthCmd)cmd).setLabel(((AuthCmd)cmd).getLabel() + chaine);
				}
				else if(cmd != null && value.equals(ReadCmd2.VALUE))
				{
					((ReadCmd2)cmd).setLabel(((ReadCmd2)cmd).getLabel() + chaine);
				}
				else if(cmd != null && value.equals(PayCmd.VALUE))
				{
					((PayCmd)cmd).setLabel(((PayCmd)cmd).getLabel() + chaine);
				}
				else if(cmd != null && value.equals("LIST"))
				{
					((ListCmd)cmd).setLabel(chaine);
				}
				else if(cmd != null && value.equals("CERT"))
				{
					((CertCmd)cmd).putLabel(chaine);
				}
			}
			else if(inAMOUNT)
			{
				if(cmd != null)
				{
					((PayCmd)cmd).setAmount(chaine);
				}
			}
			else if(inCURRENCY)
			{
				if(cmd != null)
				{
					((PayCmd)cmd).setDevise(chaine);
				}
			}
			else if(inBANKNAME)
			{
				if(cmd != null)
				{
					((PayCmd)cmd).setBankname(((PayCmd)cmd).getBankname() + chaine);
				}
			}
			else if(inBANKURL)
			{
				if(cmd != null)
				{
					((PayCmd)cmd).setBankurl(((PayCmd)cmd).getBankurl() + chaine);
				}
			}
			else if(inCONFURL)
			{
				if(cmd != null)
				{
					((PayCmd)cmd).setConfurl(((PayCmd)cmd).getConfurl() + chaine);
				}
			}
			else if(inNAME)
			{
				((PluginCmd)cmd).setName(chaine);
			}
			else if(inKPUB)
			{
				((PluginCmd)cmd).addKpubValue(chaine);
			}
			//Si l'on est dans le tag "url", alors on récupère la valeur
			else if(inURL)
			{
				if(value.equals(UrlCmd.VALUE))
				{
					((UrlCmd)cmd).setUrl( ((UrlCmd)cmd).getUrl() + chaine);
				}
				else if(value.equals(CGVCmd.VALUE))
				{
					((CGVCmd)cmd).setUrl( ((CGVCmd)cmd).getUrl() + chaine);
				}
				else if(value.equals(PluginCmd.VALUE))
				{
					((PluginCmd)cmd).setUrl(((PluginCmd)cmd).getUrl() + chaine);
				}
				else if(value.equals(RespCmd.VALUE))
				{
					((RespCmd)cmd).setUrl( ((RespCmd)cmd).getUrl() + chaine);
				}
			}
			//Si l'on est dans le tag "typepwd", alors on récupère la valeur
			else if(inTYPEPWD)
			{
				//On concatène le type de mot de passe
				((AuthCmd)cmd).setTypepwd( ((AuthCmd)cmd).getTypepwd() + chaine);
			}
			//Si l'on est dans le tag "sizepwd", alors on récupère la valeur
			else if(inSIZEPWD)
			{
				//On enregistre la taille du mot de passe
				((AuthCmd)cmd).setSizepwd(chaine);
			}
			//Si l'on est dans le tag "opt", alors on récupère la valeur
			else if(inOPT)
			{
				if(inCMD && value.equals(AuthCmd.VALUE))
				{
					((AuthCmd)cmd).setOpt(chaine);
				}
				else if(inCMD && value.equals("LIST"))
				{
					((ListCmd)cmd).setOpt(chaine);
				}
			}
			//Si l'on est dans le tag "param", alors on récupère la valeur
			else if(inPARAM)
			{
				// PARAM text is kept only for authentication and ReadCmd2 commands. LIST params
				// are still added at PARAM end, but without this text.
				if(inCMD && value != null && (value.equals(AuthCmd.VALUE) || value.equals(ReadCmd2.VALUE)))
				{
					param.addValue(chaine);
				}
			}
			//Si l'on est dans le tag "ukey", alors on récupère la valeur
			else if(inUKEY)
			{
				fiche.addUkeyValue(chaine);
			}
			else if(inRESULT)
			{
				if(cmd != null)
				{
					((RespCmd)cmd).setResult( ((RespCmd)cmd).getResult() + chaine);
				}
			}
			else if(inMSG)
			{
				((RespCmd)cmd).setMsg( ((RespCmd)cmd).getMsg() + chaine);
			}
			else if(inTYPE)
			{
				((CBCCmd)cmd).putTypePart(chaine);
			}
			else if(inALGO)
			{
				((CBCCmd)cmd).putAlgoPart(chaine);
			}
			else if(inHASH)
			{
				((CBCCmd)cmd).putHashPart(chaine);
			}
			else if(inPADDING)
			{
				((CBCCmd)cmd).putPaddingPart(chaine);
			}
			else if(inID)
			{
				((CBCCmd)cmd).putIdPart(chaine);
			}
			else if(inIDPARAM)
			{
				((CBCCmd)cmd).putIdParamPart(chaine);
			}
			else if(inDATA)
			{
				// DATA text goes to the CBC or CERT command depending on VALUE. Under any other
				// command it is dropped.
				if(inCMD && value.equals("CBC"))
					((CBCCmd)cmd).putDataPart(chaine);
				else if(inCMD && value.equals("CERT"))
					((CertCmd)cmd).putData(chaine);
			}
			else if(inMODE)
			{
				((CertCmd)cmd).putMode(chaine);
			}
			else if(inPASSWORD)
			{
				((CertCmd)cmd).putPassword(chaine);
			}
		}
	}
	
}
