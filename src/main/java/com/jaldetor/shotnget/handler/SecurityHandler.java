package com.jaldetor.shotnget.handler;

import com.jaldetor.shotnget.data.Security;
import com.jaldetor.shotnget.util.Var;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Gère les informations de sécurité
 * Ces informations contiennent la mkey, les clés privée et publique, le mot de passe, le sel, ...
 */
public class SecurityHandler extends DefaultHandler
{

	private boolean inSECURITY;
	//Booleen permettant de savoir si l'on est dans le tag TIMEOUTPWD
	private boolean inTIMEOUTPWD;
	//Booleen permettant de savoir si l'on est dans le tag MKEY
	private boolean inMKEY;
	//Booleen permettant de savoir si l'on est dans le tag KPRI
	private boolean inPIKEY;
	//Booleen permettant de savoir si l'on est dans le tag KPUB
	private boolean inPUKEY;
	//Booleen permettant de savoir si l'on est dans le tag CERT
	private boolean inCERT;
	//Booleen permettant de savoir si l'on est dans le tag PWD
	private boolean inPWD;
	//Booleen permettant de savoir si l'on est dans le tag SALT
	private boolean inSALT;

	/**
	 * Writes straight into the shared Var.security. Each SECURITY start replaces it with a new
	 * Security, so data from an earlier SECURITY element is dropped.
	 */
	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes ettr) throws SAXException
	{
		//Si on a un début de tag "SECURITY", alors on indique que l'on en est dans le tag et on crée l'objet pour récupérer les données
		if(localName.equals("SECURITY"))
		{
			inSECURITY = true;
			Var.security = new Security();
		}
		else if(localName.equals("TIMEOUTPWD"))
		{
			inTIMEOUTPWD = true;		
		}
		else if(localName.equals("MKEY"))
		{
			inMKEY = true;		
		}
		else if(localName.equals("KPRI"))
		{
			inPIKEY = true;		
		}
		else if(localName.equals("KPUB"))
		{
			inPUKEY = true;		
		}
		else if(localName.equals("CERT"))
		{
			inCERT = true;		
		}
		else if(localName.equals("PWD"))
		{
			inPWD = true;		
		}
		else if(localName.equals("SALT"))
		{
			inSALT = true;		
		}
	}
	
	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException
	{
		if(localName.equals("SECURITY"))
		{
			inSECURITY = false;
		}
		else if(localName.equals("TIMEOUTPWD"))
		{
			inTIMEOUTPWD = false;		
		}
		else if(localName.equals("MKEY"))
		{
			inMKEY = false;		
		}
		else if(localName.equals("KPRI"))
		{
			inPIKEY = false;		
		}
		else if(localName.equals("KPUB"))
		{
			inPUKEY = false;		
		}
		else if(localName.equals("CERT"))
		{
			inCERT = false;		
		}
		else if(localName.equals("PWD"))
		{
			inPWD = false;		
		}
		else if(localName.equals("SALT"))
		{
			inSALT = false;		
		}
	}
	
	/**
	 * SAX may deliver one text node in several calls, so every kept field is extended with each
	 * chunk rather than set once. Text outside the listed tags, such as whitespace between them,
	 * is ignored.
	 */
	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException
	{
		String chaine = new String(ch, start, length);
		
		// Only text inside SECURITY is kept: a backup also holds the KPUB of each paired PC under
		// CONF/PCS.
		if(!inSECURITY)
			return;
		
		// The first flag that is true wins, and MKEY is checked before the others.
		if(inMKEY)
		{
			Var.security.addmKeyValue(chaine);
		}
		else if(inTIMEOUTPWD)
		{
			// TIMEOUTPWD and PWD are rebuilt from the current value plus the new chunk.
			Var.security.setTimeoutPwd(Var.security.getTimeoutPwd() + chaine);
		}
		else if(inPIKEY)
		{
			Var.security.addPikeyValue(chaine);	
		}
		else if(inPUKEY)
		{
			Var.security.addPukeyValue(chaine);	
		}
		else if(inCERT)
		{
			//Le contenu du tag CERT n'est pas conservé
		}
		else if(inPWD)
		{
			Var.security.initPwd(Var.security.getPwd() + chaine);
		}
		else if(inSALT)
		{
			Var.security.concatSalt(chaine);
		}
	}
}
