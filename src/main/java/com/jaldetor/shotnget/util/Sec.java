/*
 * Turns a password into a stored hash and a 16-byte wrapping key, wraps and unwraps the master key
 * and the user key, encrypts single values, and generates passwords, salts and keys.
 * setPwdDerivedKey stores its key in Var.pwdDerivedKey, and chiffrermKey and dechiffrermKey read
 * it from there, so it must run first. The uKey methods read the master key from Var.security when
 * no kpub is given. Most of the wrapping methods log a crypto exception and return null instead of
 * throwing.
 */
package com.jaldetor.shotnget.util;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.jaldetor.shotnget.activity.PasswordActivity;
import com.jaldetor.shotnget.cmd.PasswordChecker;
import com.jaldetor.shotnget.data.Chiffrement;
import com.jaldetor.shotngetcore.util.Base64Coder;
import com.jaldetor.shotngetcore.util.Utils;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

public class Sec {
	/* Gestion du mot de passe */
	public static final String TYPEPWD_NUMERIQUE = "1";
	public static final String TYPEPWD_ALPHA = "2";
	public static final String TYPEPWD_ALPHANUMERIQUE = "3";
	public static final String TYPEPWD_SPECIAL = "4";
	
	/**
	 * Returns true only when a master key is already loaded in Var.security. On the backup path it
	 * always returns false, because the outcome arrives later through the started activity's
	 * result.
	 */
	public static boolean checkMDP(Activity c, boolean reprise, boolean backup)
	{    
		// Après une importation, la master key de la sauvegarde s'ouvre avec son mot de passe : l'écran attend la réponse (2, "debloque")
		if(backup)
		{
			Intent intent = new Intent(c, PasswordActivity.class);
			intent.putExtra("import", true);
			c.startActivityForResult(intent, 0);
			return false;
		}
		// Au retour sur un écran, le même contrôle d'expiration que PasswordChecker ; le temps passé dehors ne compte qu'une fois
		if(reprise)
		{
			PasswordChecker.updateMasterKey(c);
			Var.TPS_HOME = 0;
		}
		return Var.security.getmKey() != null;
	}
	
	
	/**
	 * Feeds the constant, then the salt, then the password bytes into SHA-1, and rehashes 11388
	 * times. Only the first round sees the full input; each later round hashes the previous
	 * 20-byte digest. With a 256-byte salt and the 4-byte password "abcd", the first input is 12 +
	 * 256 + 4 = 272 bytes, and the result is 28 Base64 characters. It returns null if SHA1 is
	 * unavailable.
	 */
	public static String transformerPwd(byte[] salt, String pwd)
	{
		try
		{
			MessageDigest hashfunc = MessageDigest.getInstance("SHA1");
			
			int nbRound = 11388;
			
			// Hash password
			byte[] pwd_array = pwd.getBytes(); // le mpd
			byte[] rand = "GhsdeZyt6oi3".getBytes(); // valeur constante
			if(salt == null)
				salt = new byte[0]; // au cas où le sel n'existe pas dans la db
			
			byte[] dataToHash = new byte[rand.length + salt.length + pwd_array.length];
			
			int j=0;
			for(int i=0; i < rand.length; i++) // on ajoute les données au tableau
				dataToHash[i] = rand[j++];
			
			j=0;
			for(int i=rand.length; i < rand.length+salt.length; i++)
			 	dataToHash[i] = salt[j++];
			
			j=0;
			for(int i = rand.length+salt.length; i < rand.length + salt.length + pwd_array.length; i++)
				dataToHash[i] = pwd_array[j++];
			
			for(int i=0;i<nbRound;i++)
			{
				hashfunc.update(dataToHash);
				dataToHash = hashfunc.digest();
			}
			
			String hashPwd = new String(Base64Coder.encode(dataToHash));
			
			return hashPwd;
		} 
		catch (NoSuchAlgorithmException e)
		{
			Log.i("","" + e.toString());
		}
		return null;
	}
	
	
	// Création de la clé de protection de la clé de chiffrement On la conserve en mémoire car demandée à
	// chaque chiffrement
	public static void setPwdDerivedKey(byte[] salt, String pwd)
	{
		try
		{
			MessageDigest hashfunc = MessageDigest.getInstance("SHA1");
	
			int nbRound = 3265;
			
			// Hash password
			byte[] rand = "Ds27g_Td12LqW(Hfg".getBytes(); // valeur constante
			byte[] pwd_array = pwd.getBytes();
			if(salt == null)
				salt = new byte[0];
			byte[] dataToHash = new byte[rand.length + pwd_array.length + salt.length];
			
			int j=0;
			for(int i=0; i < rand.length; i++) // on ajoute les données au tableau
				dataToHash[i] = rand[j++];
			
			j=0;
			for(int i=rand.length; i < rand.length + pwd_array.length; i++)
				dataToHash[i] = pwd_array[j++];
			
			j=0;
			for(int i = rand.length+pwd_array.length; i < rand.length + pwd_array.length + salt.length; i++)
				dataToHash[i] = salt[j++];
			
			for(int i=0;i<nbRound;i++)
			{
				hashfunc.update(dataToHash);
				dataToHash = hashfunc.digest();
			}
			
			// On keep les 128 premiers bits
			byte[] pwdDerivedKey = new byte[128/8]; // 128 bits
			for(int i=0;i<pwdDerivedKey.length;i++)
				pwdDerivedKey[i] = dataToHash[i];
			
			// Later calls to chiffrermKey and dechiffrermKey read this field, so they use
			// whichever password was set most recently.
			Var.pwdDerivedKey = pwdDerivedKey;
		} 
		catch (NoSuchAlgorithmException e)
		{
			Log.i("","" + e.toString());
		}
	}
	
	
	// Déchiffrement de la master key avec la pwdDerivedKey générée à partir du pwd
	public static byte[] dechiffrermKey(String value)
	{
		byte[] mkey = null;
		try
		{
				byte[] pwdDerivedKey = Var.pwdDerivedKey;
				
				byte[] clairemKey = Base64Coder.decode(value);
				mkey = Chiffrement.decryptAES(clairemKey, pwdDerivedKey);
		}
		catch (InvalidKeyException e)
		{
			Log.i("","" + e.toString());
		}
		catch (NoSuchAlgorithmException e)
		{
			Log.i("","" + e.toString());
		} 
		catch (NoSuchPaddingException e)
		{
			Log.i("","" + e.toString());
		}
		catch (IllegalBlockSizeException e)
		{
			Log.i("","" + e.toString());
		}
		catch (BadPaddingException e)
		{
			Log.i("","" + e.toString());
		} 
		catch (InvalidAlgorithmParameterException e)
		{
			Log.i("","" + e.toString());
		}
		return mkey;
	}
	
	// Chiffrement de la master key avec la pwdDerivedKey générée à partir du pwd
	public static String chiffrermKey(byte[] value)
	{
		String res = null;
		try
		{
				byte[] pwdDerivedKey = Var.pwdDerivedKey;
				
				byte[] bi = Chiffrement.cryptAES(value, pwdDerivedKey);
				
				res = new String(Base64Coder.encode(bi));
				
				return res;
		}
		catch (InvalidKeyException e)
		{
			Log.i("","" + e.toString());
		}
		catch (NoSuchAlgorithmException e)
		{
			Log.i("","" + e.toString());
		} 
		catch (NoSuchPaddingException e)
		{
			Log.i("","" + e.toString());
		}
		catch (IllegalBlockSizeException e)
		{
			Log.i("","" + e.toString());
		}
		catch (BadPaddingException e)
		{
			Log.i("","" + e.toString());
		} 
		catch (InvalidAlgorithmParameterException e)
		{
			Log.i("","" + e.toString());
		}
		return res;
	}
	
	
	// Déchiffrement de la uKey avec la mKey
	public static byte[] dechiffreruKey(String value, byte[] kpub)
	{
		byte[] uKey = null;
		try
		{
				byte[] mKey = null;
				if(kpub == null)// on déchiffra la uKey avec la mKey
					mKey = Var.security.getmKey();
				else // on déchiffre la uKey ave la kpub
					mKey = kpub;
			
				byte[] clairmKey = Base64Coder.decode(value);
				uKey = Chiffrement.decryptAES(clairmKey, mKey);
		}
		catch (InvalidKeyException e)
		{
			Log.i("","" + e.toString());
		}
		catch (NoSuchAlgorithmException e)
		{
			Log.i("","" + e.toString());
		} 
		catch (NoSuchPaddingException e)
		{
			Log.i("","" + e.toString());
		}
		catch (IllegalBlockSizeException e)
		{
			Log.i("","" + e.toString());
		}
		catch (BadPaddingException e)
		{
			Log.i("","" + e.toString());
		} 
		catch (InvalidAlgorithmParameterException e)
		{
			Log.i("","" + e.toString());
		}
		return uKey;
	}
	
	// Chiffrement de la uKey avec la mKey
	public static String chiffreruKey(byte[] value, byte[] kpub)
	{
		String res = null;
		try
		{
				if(kpub != null) // on chiffre via kpub si existe
				{
					byte[] bi = Chiffrement.cryptRSA(value, kpub);
					res = new String(Base64Coder.encode(bi));
				}
				else // on chiffre via la umaster key
				{
					byte[] mKey = Var.security.getmKey();
					
					byte[] bi = Chiffrement.cryptAES(value, mKey);
					
					res = new String(Base64Coder.encode(bi));
				}
		}
		catch (InvalidKeyException e)
		{
			Log.i("","" + e.toString());
		}
		catch (NoSuchAlgorithmException e)
		{
			Log.i("","" + e.toString());
		} 
		catch (NoSuchPaddingException e)
		{
			Log.i("","" + e.toString());
		}
		catch (IllegalBlockSizeException e)
		{
			Log.i("","" + e.toString());
		}
		catch (BadPaddingException e)
		{
			Log.i("","" + e.toString());
		} 
		catch (InvalidKeySpecException e)
		{
			Log.i("","" + e.toString());
		}
		catch (InvalidAlgorithmParameterException e)
		{
			Log.i("","" + e.toString());
		}
		return res;
	}
	
	
	/* Masterkey, usercode/key */
	
	public static byte[] generatemKey() throws NoSuchAlgorithmException
	{
		// A 128-bit AES key, so the encoded form is 16 bytes.
		KeyGenerator kg = KeyGenerator.getInstance("AES");
		kg.init(128);
		SecretKey sk = kg.generateKey();
		
		return sk.getEncoded();
	}
	

	
	/**
	 * Returns the same 16 bytes on every call, the same length as the keys from generatemKey.
	 */
	public static byte[] generateFixedUKey() throws NoSuchAlgorithmException
	{
		byte[] key = new byte[]{01,01,01,01,01,01,01,01,01,01,01,01,01,01,01,01};
		return key;
	}
	
	public static KeyPair generateKeyPair() throws NoSuchAlgorithmException
	{
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(1024);
		return generator.genKeyPair();
	}
	
	
	/**
	 * Unlike dechiffrerParam, this passes every crypto exception on to the caller.
	 */
	public static String chiffrerParam(byte[] clair, byte[] key) throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException, InvalidAlgorithmParameterException
	{
		byte[] bi = Chiffrement.cryptAES(clair, key);
		
		return new String(Base64Coder.encode(bi));
	}
	
	/**
	 * If decoding or decryption throws for any reason, it returns the raw bytes of param instead,
	 * so callers get bytes either way.
	 */
	public static byte[] dechiffrerParam(String param, byte[] key)
	{
		byte[] clair = null;
		
		try
		{
			byte[] valueDecode = Base64Coder.decode(param);
			clair = Chiffrement.decryptAES(valueDecode, key);
		} 
		catch(Exception e)
		{
			Log.i("","" + e.toString());
			clair = param.getBytes();
		} 
		
		return clair;
	}

	/**
	 * Each character is drawn independently with SecureRandom from the set chosen by typeMDP. If
	 * typeMDP matches none of the four constants, choix stays empty and nextInt(0) throws
	 * IllegalArgumentException as soon as size is at least 1. A size of 0 returns "".
	 */
	public static String genererMotDePasse(int size, String typeMDP)
	{
		String nombres = "0123456789";
		String majmin = "abcdefghijklmnopqrstuvxyzABCDEFGHIJKLMNOPQRSTUVXYZ";
		String speciaux = "\u00e9~#-\u00e8_\u00e7\u00e0=$\u00a3\u00f9%\u00a7\u00b0-+*";
		
		
		String choix = "";
	
		if(typeMDP.equals(TYPEPWD_NUMERIQUE))// juste des n en [0-9]
			choix = nombres;
		else if(typeMDP.equals(TYPEPWD_ALPHA))// juste des n en [a-zA-Z]
			choix = majmin;
		else if(typeMDP.equals(TYPEPWD_ALPHANUMERIQUE))// [0-9][a-zA-Z]
			choix = majmin+nombres;
		else if(typeMDP.equals(TYPEPWD_SPECIAL))// [0-9][a-zA-Z][éè...]
			choix = majmin+nombres+speciaux;
	
		String mdp = "";
		SecureRandom random = new SecureRandom();
	
		for(int i=0;i<size;i++){
			int rand = random.nextInt(choix.length());
			mdp += choix.charAt(rand);
		}
	
		return mdp;
	}
	
	/**
	 * Writes each byte as two lowercase hex digits, and negative bytes print as their unsigned
	 * form: {0x0a, -1} gives "0aff".
	 */
	public static String hexToAsci(byte[] in)
	{
		StringBuilder output = new StringBuilder();
        
        for (byte b : in)
            output.append(String.format("%02x", b));
        
        return output.toString();
	}
	
	/**
	 * The length argument is passed unchanged to Utils.generateRandomByteArray.
	 */
	public static byte[] generateSalt()
	{
		 // Génère un sel aléatoire
		 return Utils.generateRandomByteArray(256);
	}
}
