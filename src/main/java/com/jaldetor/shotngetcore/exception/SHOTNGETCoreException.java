package com.jaldetor.shotngetcore.exception;

/**
 * Classe générique de gestion des exceptions
 * 
 *
 */
public class SHOTNGETCoreException extends Throwable
{
	/** Version d'exécution */
	private static final long	serialVersionUID = 1L;

	/** Variable pour stocker l'exception traitée */
	private Exception		e;
	/** Numéro d'erreur lié à l'exception */
	private int				error;
	
	/**
	 * Constructeur
	 * @param pE Exception
	 * @param pError Numéro d'erreur / type de traitement
	 */
	protected SHOTNGETCoreException(Exception pE, int pError)
	{
		//Sauvegarde de l'objet et de l'erreur
		e = pE;
		// The cause is kept in a field and not passed to Throwable, so getCause() returns null;
		// use getException(). The class extends Throwable, so catch (Exception) does not catch it.
		error = pError;
	}
	
	/**
	 * Lancer l'exception
	 * @param e Exception
	 * @param error Numero d'erreur
	 * @throws SHOTNGETCoreException
	 */
	public static void throwIt(Exception e, int error) throws SHOTNGETCoreException
	{
		// Always throws the base type, never a subclass, and never returns normally.
		throw new SHOTNGETCoreException(e, error);
	}
	
	/**
	 * Renvoyer l'exception
	 * @return Exception sauvegardée par le constructeur
	 */
	public Exception getException()
	{
		return e;
	}
	
	/**
	 * Renvoyer l'erreur
	 * @return Numéro d'erreur sauvegardé par le constructeur
	 */
	public int getError()
	{
		return error;
	}
}
