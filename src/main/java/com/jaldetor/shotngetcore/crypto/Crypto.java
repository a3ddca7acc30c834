/*
 * Static helpers built on the JCA handle RSA encryption and decryption, AES-CBC, SHA-1 hashing,
 * RSA signing and signature checking, all taking and returning raw byte arrays. Public keys are
 * read as X.509 encodings and private keys as PKCS#8 encodings, and each call rebuilds its key
 * through a KeyFactory, so no state is shared between calls. verifySign combines sha1 with
 * decryptRSAWithPublicKey. signPkcs1Sha1 and signPkcs1Sha256 prepend a fixed prefix and pass the
 * result to signPkcs1. getphoneKpub loads a Base64 key from the app's raw resources.
 */
package com.jaldetor.shotngetcore.crypto;

import android.content.Context;

import com.jaldetor.shotngetcore.util.Base64Coder;

import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.security.SignatureException;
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

public class Crypto {
	/**
	 * This is the 15-byte prefix that verifySign expects before the 20-byte SHA-1 digest in a
	 * recovered block. It holds the same bytes that signPkcs1Sha1 builds inline.
	 */
	private static final byte[] SHA1_DIGEST_INFO_PREFIX = new byte[] {
		(byte) 0x30, (byte) 0x21, (byte) 0x30, (byte) 0x09, (byte) 0x06,
		(byte) 0x05, (byte) 0x2b, (byte) 0x0e, (byte) 0x03, (byte) 0x02,
		(byte) 0x1a, (byte) 0x05, (byte) 0x00, (byte) 0x04, (byte) 0x14
	};

	/**
	 * Encrypts data with an X.509-encoded RSA public key under PKCS#1 padding. If either argument
	 * is null, no work is done and the method returns null. PKCS#1 padding costs 11 bytes, so a
	 * 2048-bit key accepts at most 256 - 11 = 245 bytes of data.
	 */
	public static byte[] cryptRSA(byte[] data, byte[] pukey) throws InvalidKeyException,
			InvalidKeySpecException, NoSuchAlgorithmException,
			NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException {
		byte[] clear = null;
		
		if(pukey != null && data != null) {
			KeyFactory kf = KeyFactory.getInstance("RSA");
			X509EncodedKeySpec pukeySpec = new X509EncodedKeySpec(pukey);
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1PADDING");
			cipher.init(Cipher.ENCRYPT_MODE, kf.generatePublic(pukeySpec));
			clear = cipher.doFinal(data);
		}
		
		return clear;
	}
	
	/**
	 * Defaults the padding, so the transformation becomes RSA/ECB/PKCS1PADDING.
	 */
	public static byte[] decryptRSA(byte[] data, byte[] pikey) throws InvalidKeyException, InvalidKeySpecException, NoSuchAlgorithmException, IllegalBlockSizeException, BadPaddingException, NoSuchPaddingException {
        return decryptRSA(data, pikey, "PKCS1PADDING");
    }

    /**
     * The padding name is appended to RSA/ECB/, so NoPadding yields RSA/ECB/NoPadding. A name the
     * provider does not know makes getInstance throw.
     */
    public static byte[] decryptRSA(byte[] data, byte[] pikey, String algorithmPadding) throws InvalidKeyException, InvalidKeySpecException, NoSuchAlgorithmException, IllegalBlockSizeException, BadPaddingException, NoSuchPaddingException {
		KeyFactory kf = KeyFactory.getInstance("RSA");
		PKCS8EncodedKeySpec pikeySpec = new PKCS8EncodedKeySpec(pikey);
		Cipher cipher = Cipher.getInstance("RSA/ECB/" + algorithmPadding);
		cipher.init(Cipher.DECRYPT_MODE, kf.generatePrivate(pikeySpec));
		return cipher.doFinal(data);
	}
	
	/**
	 * Runs the RSA public-key operation in decrypt mode. This undoes the private-key encryption
	 * that signPkcs1 performs, and verifySign uses it to recover the signed block.
	 */
	public static byte[] decryptRSAWithPublicKey(byte[] data, byte[] kpub) throws InvalidKeyException, InvalidKeySpecException, NoSuchAlgorithmException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException {
		KeyFactory kf = KeyFactory.getInstance("RSA");
		X509EncodedKeySpec pukeySpec = new X509EncodedKeySpec(kpub);
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1PADDING");
		cipher.init(Cipher.DECRYPT_MODE, kf.generatePublic(pukeySpec));
		return cipher.doFinal(data);
	}
	
	/**
	 * The key must be 16, 24 or 32 bytes, otherwise init throws InvalidKeyException. With PKCS#7
	 * padding, the output is the input rounded up to the next full 16-byte block. For example, 20
	 * bytes become 32 and 32 bytes become 48.
	 */
	public static byte[] cryptAES(byte[] data, byte[] key) throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException, InvalidAlgorithmParameterException {
		// instantiate the key and cipher
		SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7PADDING");
		
		// CBC mode needs an IV; an all-zero one is used
		byte[] iv = new byte[16];
		for(int i = 0; i < 16; ++i) {
			iv[i] = 0;
		}
		
		// instantiate the iv
		AlgorithmParameterSpec ivSpec = new IvParameterSpec(iv);

		// initialise cipher and perform encryption
		cipher.init(Cipher.ENCRYPT_MODE, skeySpec, ivSpec);
		return cipher.doFinal(data);
	}
	
	/**
	 * Uses the same mode, padding and fixed IV as cryptAES, so it reverses cryptAES output made
	 * under the same key. Input whose length is not a multiple of 16 throws
	 * IllegalBlockSizeException.
	 */
	public static byte[] decryptAES(byte[] data, byte[] key) throws NoSuchAlgorithmException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException, InvalidKeyException, InvalidAlgorithmParameterException {
		// instantiate the key and cipher
		SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7PADDING");
		
		// CBC mode needs an IV; an all-zero one is used
		byte[] iv = new byte[16];
		for (int i = 0; i < 16; ++i) {
			iv[i] = 0;
		}
		
		// instantiate the iv
		AlgorithmParameterSpec ivSpec = new IvParameterSpec(iv);

		// initialise cipher and perform decryption
		cipher.init(Cipher.DECRYPT_MODE, skeySpec, ivSpec);
		return cipher.doFinal(data);
	}
	
	/**
	 * Looks up a resource named kpub by name in the app's own package. If it is missing,
	 * getIdentifier returns 0 and openRawResource throws Resources.NotFoundException. Otherwise
	 * the method reads the byte count reported by available() in a single read and Base64-decodes
	 * that text.
	 */
	public static byte[] getphoneKpub(Context context) throws IOException {
		int kpubid = context.getResources().getIdentifier(context.getPackageName() + ":raw/kpub", null, null);
		byte[] kpub = null;
		InputStream in = context.getResources().openRawResource(kpubid);
		
		byte[] buffer = new byte[in.available()];
		in.read(buffer);
		kpub = Base64Coder.decode(new String(buffer));
		
		return kpub;
	}

    /**
     * Recovers the signed block with the public key and compares it with the SHA-1 of data. Only
     * two layouts are accepted: the bare 20-byte digest, or 35 bytes made of the prefix followed
     * by the digest. A wrong key or a damaged signature can throw BadPaddingException from the
     * decrypt step instead of returning false.
     */
    public static boolean verifySign(byte[] data, byte[] publicKey, byte[] signToVerify) throws InvalidKeyException, InvalidKeySpecException, NoSuchAlgorithmException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException {
        byte[] sha1 = sha1(data);

        // The decrypted block must be the SHA-1 DigestInfo followed by the digest, or the bare digest.
        byte[] tmpBuff = Crypto.decryptRSAWithPublicKey(signToVerify, publicKey);
        if(tmpBuff == null) {
            return false;
        }
        if(tmpBuff.length == sha1.length) {
            return MessageDigest.isEqual(sha1, tmpBuff);
        }
        // With a 15-byte prefix and a 20-byte digest, any block other than 35 bytes is rejected
        // before the comparison array is built.
        if(tmpBuff.length != SHA1_DIGEST_INFO_PREFIX.length + sha1.length) {
            return false;
        }
        // Lays out the expected block with the prefix at offsets 0 to 14 and the digest at 15 to
        // 34.
        byte[] expected = new byte[SHA1_DIGEST_INFO_PREFIX.length + sha1.length];
        System.arraycopy(SHA1_DIGEST_INFO_PREFIX, 0, expected, 0, SHA1_DIGEST_INFO_PREFIX.length);
        System.arraycopy(sha1, 0, expected, SHA1_DIGEST_INFO_PREFIX.length, sha1.length);

        return MessageDigest.isEqual(expected, tmpBuff);
    }
	
	/**
	 * The signature name is built from both arguments, so SHA256 and RSA give SHA256withRSA.
	 * algorithm also selects the KeyFactory, so it must be a key type. Unlike the signPkcs1
	 * helpers, Signature hashes value itself.
	 */
	public static byte[] sign(byte[] value, byte[] pikey, String algorithm, String hashAlgo) throws NoSuchAlgorithmException, InvalidKeyException, SignatureException, InvalidKeySpecException {
        KeyFactory kf = KeyFactory.getInstance(algorithm);
		PKCS8EncodedKeySpec pikeySpec = new PKCS8EncodedKeySpec(pikey);

        Signature sign = Signature.getInstance(hashAlgo + "with" + algorithm);
		sign.initSign(kf.generatePrivate(pikeySpec));
		sign.update(value);
	    return sign.sign();
	}

    /**
     * value is not hashed here; it is placed after the 15-byte prefix as given. A 20-byte digest
     * therefore yields a 35-byte block, which signPkcs1 pads and encrypts. With value =
     * sha1(data), verifySign accepts the result in its prefixed form.
     */
    public static byte[] signPkcs1Sha1(byte[] value, byte[] pikey, String algorithm) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidKeySpecException, IllegalBlockSizeException, BadPaddingException {
        byte[] ASN1 = new byte[15];
        ASN1[0] = (byte) 0x30;
        ASN1[1] = (byte) 0x21;
        ASN1[2] = (byte) 0x30;
        ASN1[3] = (byte) 0x09;
        ASN1[4] = (byte) 0x06; // ASN1 tag (here = SHA1 ALGO)
        ASN1[5] = (byte) 0x05; // ASN1 tag (here = SHA1 ALGO)
        ASN1[6] = (byte) 0x2b; // ASN1 tag (here = SHA1 ALGO)
        ASN1[7] = (byte) 0x0e; // ASN1 tag (here = SHA1 ALGO)
        ASN1[8] = (byte) 0x03; // ASN1 tag (here = SHA1 ALGO)
        ASN1[9] = (byte) 0x02; // ASN1 tag (here = SHA1 ALGO)
        ASN1[10] = (byte) 0x1a; // ASN1 tag (here = SHA1 ALGO)
        ASN1[11] = (byte) 0x05; // ASN1 tag (here = SHA1 ALGO)
        ASN1[12] = (byte) 0x0; // EMPTY SIZE
        ASN1[13] = (byte) 0x04; // ASN1 NEXT BLOC TAG
        ASN1[14] = (byte) 0x14; // SIZE SHA1

        byte[] tmp = new byte[ASN1.length + value.length];
        System.arraycopy(ASN1, 0, tmp, 0, ASN1.length);
        System.arraycopy(value, 0, tmp, ASN1.length, value.length);
        return signPkcs1(tmp, pikey, algorithm);
    }

    /**
     * Same construction as signPkcs1Sha1 but with a 19-byte prefix, so a 32-byte value gives a
     * 51-byte block. verifySign compares only the SHA-1 layouts.
     */
    public static byte[] signPkcs1Sha256(byte[] value, byte[] pikey, String algorithm) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidKeySpecException, IllegalBlockSizeException, BadPaddingException {
        byte[] ASN1 = new byte[19];
        ASN1[0] = (byte) 0x30;
        ASN1[1] = (byte) 0x31;
        ASN1[2] = (byte) 0x30;
        ASN1[3] = (byte) 0x0d;
        ASN1[4] = (byte) 0x06; // ASN1 tag (here = SHA256 ALGO)
        ASN1[5] = (byte) 0x09;
        ASN1[6] = (byte) 0x60;
        ASN1[7] = (byte) 0x86;
        ASN1[8] = (byte) 0x48;
        ASN1[9] = (byte) 0x01;
        ASN1[10] = (byte) 0x65;
        ASN1[11] = (byte) 0x03;
        ASN1[12] = (byte) 0x04;
        ASN1[13] = (byte) 0x02;
        ASN1[14] = (byte) 0x01;
        ASN1[15] = (byte) 0x05;
        ASN1[16] = (byte) 0x0; // EMPTY SIZE
        ASN1[17] = (byte) 0x04; // ASN1 NEXT BLOC TAG
        ASN1[18] = (byte) 0x20; // DIGEST SIZE

        byte[] tmp = new byte[ASN1.length + value.length];
        System.arraycopy(ASN1, 0, tmp, 0, ASN1.length);
        System.arraycopy(value, 0, tmp, ASN1.length, value.length);
        return signPkcs1(tmp, pikey, algorithm);
    }

    /**
     * Performs the private-key RSA operation with PKCS#1 padding; with algorithm RSA the
     * transformation is RSA/NONE/PKCS1Padding.
     */
    public static byte[] signPkcs1(byte[] value, byte[] pikey, String algorithm) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidKeySpecException, IllegalBlockSizeException, BadPaddingException {
        KeyFactory kf = KeyFactory.getInstance(algorithm);
        PKCS8EncodedKeySpec pikeySpec = new PKCS8EncodedKeySpec(pikey);
        Cipher cipher = Cipher.getInstance(algorithm + "/NONE/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, kf.generatePrivate(pikeySpec));
        return cipher.doFinal(value);
    }

    /**
     * value enters the RSA operation unchanged, so any padding must already be part of it.
     */
    public static byte[] signNoPadding(byte[] value, byte[] pikey, String algorithm) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidKeySpecException, IllegalBlockSizeException, BadPaddingException {
        KeyFactory kf = KeyFactory.getInstance(algorithm);
        PKCS8EncodedKeySpec pikeySpec = new PKCS8EncodedKeySpec(pikey);

        Cipher cipher = Cipher.getInstance(algorithm + "/NONE/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, kf.generatePrivate(pikeySpec));
        return cipher.doFinal(value);
    }

    /**
     * Returns the 20-byte digest of the whole array.
     */
    public static byte[] sha1(byte[] value) throws NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance("SHA1");
        md.update(value);
        return md.digest();
    }

}
