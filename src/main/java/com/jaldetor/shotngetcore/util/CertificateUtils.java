package com.jaldetor.shotngetcore.util;

import java.security.Principal;

public class CertificateUtils 
{
	/**
	 * Returns the text after "CN=" up to the next comma, or the whole DN name unchanged when it
	 * has no "CN=".
	 */
	public static String extractDN( Principal subjectDN )
	{
		String DN = subjectDN.getName();
		int DeCN = DN.indexOf("CN=");
		// Computed before the CN check; when DeCN is -1 the result is unused.
		int FinCN = DN.indexOf(",", DeCN);
		if (DeCN != -1)
		{
			// CN may be the last component of the DN
			if (FinCN == -1)
			{
				FinCN = DN.length();
			}
			DN = DN.substring(DeCN + 3, FinCN);
		}
		return DN;
	}
}
