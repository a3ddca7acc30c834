/*
 * Wraps javax.crypto for two schemes: RSA with PKCS#1 padding, with keys passed as encoded bytes
 * (X.509 for public keys, PKCS#8 for private keys), and AES in CBC mode with PKCS7 padding. Each
 * method builds a new Cipher on every call and runs a single doFinal over the whole input, so
 * calls share no state. decryptAES reverses cryptAES only when given the same key bytes, because
 * both methods build the same initialization vector.
 */
package com.jaldetor.shotnget.data;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Chiffrement{
    
    
    
    
    public static byte[] cryptRSA(byte[] donnees,byte[] pukey) throws InvalidKeyException, InvalidKeySpecException, NoSuchAlgorithmException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException{
	byte[] res=null;
	// Returns null rather than throwing when either argument is null; decryptRSA has no such
	// check.
	if(pukey!=null && donnees!=null)
	{
	    KeyFactory kf;
	    kf = KeyFactory.getInstance("RSA");

	    X509EncodedKeySpec pukS = new X509EncodedKeySpec(pukey);
	    Cipher cipher;
	    cipher = Cipher.getInstance("RSA/ECB/PKCS1PADDING");
	    cipher.init(Cipher.ENCRYPT_MODE, kf.generatePublic(pukS));
	    res = cipher.doFinal(donnees);
	}
	return res;
    }
    
    
    public static byte[] decryptRSA(byte[] donnees, byte[] pikey) throws InvalidKeyException, InvalidKeySpecException, NoSuchAlgorithmException, IllegalBlockSizeException, BadPaddingException, NoSuchPaddingException
    {
	byte[] res;
	KeyFactory kf = KeyFactory.getInstance("RSA");
	PKCS8EncodedKeySpec piks = new PKCS8EncodedKeySpec(pikey);
	Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1PADDING");
	cipher.init(Cipher.DECRYPT_MODE, kf.generatePrivate(piks));
	res = cipher.doFinal(donnees);
	return res;
    }
    
    
    /**
     * Decrypts data processed with the matching private key; the public key bytes must be X.509
     * encoded, like those given to cryptRSA.
     */
    public static byte[] decryptRSAWithPublicKey(byte[] donnees,byte[] kpub) throws InvalidKeyException, InvalidKeySpecException, NoSuchAlgorithmException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException{
	byte[] res;
	KeyFactory kf;
	Cipher cipher;
	
	kf = KeyFactory.getInstance("RSA");
	X509EncodedKeySpec kpubS = new X509EncodedKeySpec(kpub);
	cipher = Cipher.getInstance("RSA/ECB/PKCS1PADDING");
	cipher.init(Cipher.DECRYPT_MODE, kf.generatePublic(kpubS));
	res = cipher.doFinal(donnees);

	return res;
    }
    
    public static byte[] cryptAES(byte[] donnees,byte[] cle) throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException, InvalidAlgorithmParameterException{
	// The key length picks the AES variant: the 16-byte keys built in Backup give AES-128, and a
	// length the provider rejects raises InvalidKeyException.
	SecretKeySpec skeySpec = new SecretKeySpec(cle, "AES");
	Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7PADDING");
	// The IV is 16 zero bytes (new Java arrays start zeroed, and the loop sets zero again),
	// identical to the one in decryptAES.
	byte[] iv = new byte[16];
	for(int i=0;i<16;i++)
	    iv[i] = 0;
	AlgorithmParameterSpec ivSpec = new IvParameterSpec(iv);
	cipher.init(Cipher.ENCRYPT_MODE, skeySpec, ivSpec);
	return cipher.doFinal(donnees);
    }
    
    
    public static byte[] decryptAES(byte[] donnees, byte[] cle) throws NoSuchAlgorithmException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException, InvalidKeyException, InvalidAlgorithmParameterException{
	byte[] res;
	SecretKeySpec skeySpec = new SecretKeySpec(cle, "AES");
	Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7PADDING");
	byte[] iv = new byte[16];
	for(int i=0;i<16;i++)
	    iv[i] = 0;
	AlgorithmParameterSpec ivSpec = new IvParameterSpec(iv);
	cipher.init(Cipher.DECRYPT_MODE, skeySpec, ivSpec);
	// A wrong key usually fails here with BadPaddingException, which BackupImport turns into
	// ERROR_DECRYPT.
	res = cipher.doFinal(donnees);
	return res;
    }

   
}
