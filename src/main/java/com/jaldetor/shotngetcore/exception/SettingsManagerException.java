package com.jaldetor.shotngetcore.exception;

/**
 * Classe SHOTN&GETCoreException handling SettingsManager exception
 *
 */
public class SettingsManagerException extends SHOTNGETCoreException
{
	/** Version d'exécution */
	private static final long	serialVersionUID = 1L;
	/**
	 * Constructor
	 * @param pE Exception
	 * @param pError Error number
	 */
	public SettingsManagerException(Exception pE, int pError) 
	{
		
		// Stores the wrapped exception and the error number unchanged in the base class.
		super(pE, pError);
	}
}
