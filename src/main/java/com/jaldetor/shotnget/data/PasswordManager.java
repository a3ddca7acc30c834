package com.jaldetor.shotnget.data;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.jaldetor.shotnget.R;
import com.jaldetor.shotnget.util.Sec;
import com.jaldetor.shotnget.util.Var;

import java.security.NoSuchAlgorithmException;

/**
 * Checks the unlock password on a background thread and posts one message: "erreur" is 0 for
 * correct, 1 for empty, 2 for wrong, and "fin" is true. Cancelling the dialog drops the result.
 */
public class PasswordManager implements DialogInterface.OnCancelListener
{ 
	private Activity activity;
	private Handler handler;
	private volatile boolean isUnlocking = false;
	private TUnlock tUnlock; 
	
	private ProgressDialog dialog;
	
	public PasswordManager(Activity activity, Handler handler) 
	{
		this.activity = activity;
		this.handler = handler;
	}
	
    public void unlock(String password) 
    {
		dialog = new ProgressDialog(activity);
		dialog.setMessage(activity.getString(R.string.mdp_dialog));
		dialog.setCancelable(true);
		dialog.setOnCancelListener(this);
		dialog.show();
    	// Set before the thread starts, so a fast result is not discarded.
    	isUnlocking = true;
	    tUnlock = new TUnlock(password);
	    tUnlock.start();
	} 
    
    /**
     * Only valid after unlock, which creates the dialog. Cancelling the dialog also fires
     * onCancel.
     */
    public void free()
    {
    	dialog.cancel();
    	isUnlocking = false;
    }
    
    @Override
	public void onCancel(DialogInterface dialog) 
	{
    	isUnlocking = false;
	}
    
	private class TUnlock extends Thread
	{
		private String password;
		
		public TUnlock(String password) 
		{
			this.password = password;
		}
		
		public void run()
		{
			// Variables
			Message msg = handler.obtainMessage();
			Bundle data = new Bundle();
			
			if (password.length() != 0) // Le champ mot de passe n'est pas vide...
			{
				String unlockPassword = Var.security.getPwd(); // Récupération du mot de passe de déverouillage (hashé)
				byte[] salt = Var.security.getsalt(); // Récupération du sel du mot de passe
				String transformedPassword = Sec.transformerPwd(salt, password); // Transformation du mot de passe saisi
				
				if (transformedPassword.equals(unlockPassword)) // On vérifie le mot de passe
				{
					data.putInt("erreur", 0); // Mot de passe correct
					Sec.setPwdDerivedKey(salt, password); // dérivation de clef de chiffrement
					
					byte[] mkey = Sec.dechiffrermKey(Var.security.getCryptedMasterKey()); // déchiffrement de la master key
					Var.security.setUncryptedMasterKey(mkey);
					
					// With no salt yet, the comparison above ran with a null salt. A fresh salt is
					// then generated and the password stored and saved.
					if (salt == null) // test première utilisation
					{
						try 
						{
							Var.security.setSalt(Sec.generateSalt());
							Var.security.getmKey();
							
							Var.security.setPwd(password);
		
							Var.security.checkKeys(activity);
							SecurityManager.SauvegarderSecurity(activity, null, true);
						}
						catch (NoSuchAlgorithmException e) 
						{
							e.printStackTrace();
						}
					}
					
					// Keys are checked on every successful unlock. Failures are ignored here.
					try
					{
						Var.security.checkKeys(activity);
					} 
					catch (Exception e)
					{
					}
				}
				else // Mot de passe incorrect
				{
					data.putInt("erreur", 2);
				}
			}
			else // Mot de passe vide
			{
				data.putInt("erreur", 1);
			}
		    
			// Nothing is posted if the dialog was cancelled or free was called meanwhile.
			if (isUnlocking)
			{
				data.putBoolean("fin", true);
				msg.setData(data);
			    handler.sendMessage(msg); 
			}
	    }
	}

    /* 
     * Vérifie un mot de passe sans passer par un handler ; en cas de succès,
     * la clef dérivée est initialisée puis les clefs sont vérifiées.
     */
	public static boolean testUnlock(Activity activity, String password)
	{
		String unlockPassword = Var.security.getPwd();
		String transformedPassword = Sec.transformerPwd(Var.security.getsalt(), password);
		if (transformedPassword.equals(unlockPassword)) // On vérifie le mot de passe
		{
			Sec.setPwdDerivedKey(Var.security.getsalt(), password);
		}
		else
		{
			return false;
		}
		
		// A failed key check counts as a failed unlock, even though the derived key has already
		// been set.
		try
		{
			Var.security.checkKeys(activity);
		} 
		catch (Exception e)
		{
			return false;
		}
		
		return true;
	}
}
