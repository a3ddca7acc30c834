package com.jaldetor.shotngetcore.exception;

/**
 * Classe SHOTN&GETCoreException handling Network exception
 *
 */
public class NetworkException   extends SHOTNGETCoreException
{
	/** Version d'exécution */
	private static final long	serialVersionUID = 1L;
	/**
	 * Constructor
	 * @param e Exception
	 * @param error Error number
	 */
	public NetworkException(Exception e, int error) {
		
		// Stores the wrapped exception and the error number unchanged in the base class.
		super(e, error);
	}

}
