/*
 * Fills key parameters with random bytes and parses X.509 certificates out of parameter values.
 * The certificate path runs from a file's IDCERT parameter, through its value read with the file's
 * key, to a CertificateFactory parse, and any failure on the way yields null.
 */
package com.jaldetor.shotnget.data;

import com.jaldetor.shotngetcore.util.Utils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

public class Paramutils {
	
	public static void generateKeyValue(Param param)
	{
		if (param != null)
		{
			// Only parameters with keyboard code 31 get a value; the length comes from the type,
			// KEY16, KEY32 or KEY64 bytes, and 128 for any other type.
			if (param.getKb().equals(ParamTypesValues.kb_key))
			{
				int nbOctet = 128;
				String type = param.getType();
				
				if (type.equals("KEY16"))
					nbOctet = 16;
				else if (type.equals("KEY32"))
					nbOctet = 32;
				else if (type.equals("KEY64"))
					nbOctet = 64;
				
				byte[] value = Utils.generateRandomByteArray(nbOctet);
				param.setValue(value);
			}
		}
	}
	
	public static X509Certificate extractCertificate(Fiche file)
	{
		Param param = file.getParam("IDCERT");
		
		return extractCertificate(param, file.getuKey());
	}
	
	public static X509Certificate extractCertificate(Param param, byte[] key)
	{
		byte[] value = param.getValue(key);
		
		return extractCertificate(value);
	}
	
	public static X509Certificate extractCertificate(byte[] value)
	{
		X509Certificate certificate = null;
		// Any failure, including a null or malformed value, prints the stack trace and returns
		// null.
		try 
		{
			InputStream inStream = new ByteArrayInputStream(value);
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			certificate = (X509Certificate)cf.generateCertificate(inStream);
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		return certificate;
	}
	
}
