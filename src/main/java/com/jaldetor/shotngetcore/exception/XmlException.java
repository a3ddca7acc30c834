package com.jaldetor.shotngetcore.exception;

/**
 * Classe SHOTN&GETCoreException handling XML exception
 *
 */
public class XmlException extends SHOTNGETCoreException
{
	/** Version d'exécution */
	private static final long	serialVersionUID = 1L;
	/**
	 * Constructor
	 * @param e Exception
	 * @param error Error number
	 */
	public XmlException(Exception e, int error) {
		
		// Every XmlException thrown by the serializers in this code uses error number 1.
		super(e, error);
	}

}
