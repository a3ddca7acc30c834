package com.jaldetor.shotngetcore.exception;

/**
 * Classe SHOTN&GETCoreException handling FileManager exception
 *
 */
public class FileManagerException extends SHOTNGETCoreException
{
	/** Version d'exécution */
	private static final long	serialVersionUID = 1L;

	/**
	 * Constructor
	 * @param e Exception
	 * @param error Error number
	 */
	private FileManagerException(Exception e, int error) {
		
		// The constructor is private, so only this class itself can create instances.
		super(e, error);
	}

	
}
