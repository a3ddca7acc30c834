/*
 * Stateless helpers that mirror parts of Crypto: one reads the Base64 key from the app's raw
 * resource kpub, one forwards signature checks to Crypto.verifySign, and one computes SHA-1
 * digests.
 */
package com.jaldetor.shotngetcore.crypto;

import android.content.Context;

import com.jaldetor.shotngetcore.util.Base64Coder;

import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class CryptoOperation {

	/**
	 * Same steps as Crypto.getphoneKpub: a lookup by name, a single read of the available() bytes,
	 * then Base64 decoding.
	 */
	public static byte[] getShotngetPublicKey(Context context) throws IOException {
		int kpubid = context.getResources().getIdentifier(context.getPackageName() + ":raw/kpub", null, null);
        byte[] kpub = null;


		InputStream in = context.getResources().openRawResource(kpubid);
		
		byte[] buffer = new byte[in.available()];
		in.read(buffer);
		kpub = Base64Coder.decode(new String(buffer));

		return kpub;
	}
    public static boolean verifySign(byte[] data, byte[] publicKey, byte[] signToVerify) throws InvalidKeyException, InvalidKeySpecException, NoSuchAlgorithmException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException {
        return Crypto.verifySign(data, publicKey, signToVerify);
    }
    /**
     * Same result as Crypto.sha1, a 20-byte digest.
     */
    public static byte[] sha1(byte[] value) throws NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance("SHA1");
        md.update(value);
        return md.digest();
    }



}
