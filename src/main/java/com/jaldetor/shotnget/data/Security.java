/*
 * Holds key material (a wrapped master key, a password value, a salt, a timeout value, a
 * certificate string and a private/public key pair) and writes it as a SECURITY XML element. The
 * salt and both keys sit in Object fields that hold text while being appended to in chunks, and
 * byte arrays once decoded or generated. The getters switch a field from text to bytes on first
 * use. The private key text is decrypted with the plain master key, so setUncryptedMasterKey must
 * run before getPikey. checkKeys creates a missing master key or key pair and asks SecurityManager
 * to save the result.
 */
package com.jaldetor.shotnget.data;

import android.content.Context;
import android.util.Log;

import com.jaldetor.shotnget.util.Sec;
import com.jaldetor.shotngetcore.util.Base64Coder;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.xmlpull.v1.XmlSerializer;

public class Security {

    private String mKey, pwd, timeoutPwd, cert;
    /**
     * Each of these holds either a String (raw text, as appended by the add/concat methods) or a
     * byte[] (decoded, decrypted or freshly generated), and the getter and serializer methods
     * branch on which type is present.
     */
    private Object pikey, salt, pukey;
    public boolean loaded;

    /**
     * Plain master key, while mKey holds its wrapped text; getPikey and serializerPikey pass this
     * value to Chiffrement, and it stays null until setUncryptedMasterKey or checkKeys sets it.
     */
    private byte[] uncryptedMasterKey;

    public Security() {
        loaded = false;
    }

    // *****
    // XML *
    // *****
    public boolean serialiser(XmlSerializer serializer) throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException {
        // Crypto exceptions from serializerPikey propagate to the caller; only XML and I/O errors
        // are caught below, and they leave the result false with the element possibly half
        // written.
        boolean ret = false;

        try {

            // Elements are written in the fixed order MKEY, PWD, SALT, TIMEOUTPWD, KPRI, KPUB, and
            // cert is not written; null values become empty text through the getter and serializer
            // helpers.
            serializer.startTag(null, "SECURITY");

            serializer.startTag(null, "MKEY");
            serializer.text(serializemKey());
            serializer.endTag(null, "MKEY");

            serializer.startTag(null, "PWD");
            serializer.text(getPwd());
            serializer.endTag(null, "PWD");

            serializer.startTag(null, "SALT");
            serializer.text(serializerSalt());
            serializer.endTag(null, "SALT");

            serializer.startTag(null, "TIMEOUTPWD");
            serializer.text(getTimeoutPwd());
            serializer.endTag(null, "TIMEOUTPWD");

            serializer.startTag(null, "KPRI");
            serializer.text(serializerPikey());
            serializer.endTag(null, "KPRI");

            serializer.startTag(null, "KPUB");
            serializer.text(serializerPukey());
            serializer.endTag(null, "KPUB");

            serializer.endTag(null, "SECURITY");

            ret = true;
        } catch (IllegalArgumentException e) {
            Log.i("", "" + e.toString());
        } catch (IllegalStateException e) {
            Log.i("", "" + e.toString());
        } catch (IOException e) {
            Log.i("", "" + e.toString());
        } catch (InvalidAlgorithmParameterException e) {
            Log.i("", "" + e.toString());
        }

        return ret;
    }

    // ***************
    // GETTER/SETTER *
    // ***************
    // MKEY
    public byte[] getmKey() {
        return uncryptedMasterKey;
    }

    public String getCryptedMasterKey() {
        return mKey;
    }

    public void setUncryptedMasterKey(byte[] key) {
        this.uncryptedMasterKey = key;
    }

    public String serializemKey() {
        if (mKey == null) {
            return "";
        }
        return mKey;
    }

    public void setmKey(String mKey) {
        this.mKey = mKey;
    }

    /**
     * Appends a chunk to the wrapped master key text, so text delivered in pieces such as "ab"
     * then "cd" ends up as "abcd"; a null field simply takes the chunk.
     */
    public void addmKeyValue(String mKey) {
        if (this.mKey != null) {
            this.mKey = this.mKey.concat(mKey);
        } else {
            this.mKey = mKey;
        }
    }

    // PIKEY
    public byte[] getPikey() throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException, InvalidAlgorithmParameterException {
        // Text means the value came from the file: it is decoded, then decrypted with the plain
        // master key, and the field is replaced by the resulting bytes so later calls skip both
        // steps; a byte[] value is returned as is.
        if (pikey instanceof String) {
            pikey = Base64Coder.decode((String) pikey);
            pikey = Chiffrement.decryptAES((byte[]) pikey, getmKey());
        }
        return (byte[]) pikey;
    }

    public void setPikey(Object pikey) {
        this.pikey = pikey;
    }

    public String serializerPikey() throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException, InvalidAlgorithmParameterException {
        String sTmp = "";
        // Text is returned unchanged because it is still the stored form; bytes, such as a pair
        // made by generateKeypair, go through Chiffrement.cryptAES with the plain master key
        // before encoding.
        if (pikey == null) {
            sTmp = "";
        } else if (pikey instanceof String) {
            sTmp = (String) pikey;
        } else {
            sTmp = new String(Base64Coder.encode(Chiffrement.cryptAES((byte[]) pikey, getmKey())));
        }

        return sTmp;
    }

    /**
     * Valid only while the field is null or holds text, because the existing value is cast to
     * String; once getPikey or generateKeypair has turned it into bytes, this cast throws
     * ClassCastException.
     */
    public void addPikeyValue(String pikey) {
        if (this.pikey != null) {
            this.pikey = ((String) this.pikey).concat(pikey);
        } else {
            this.pikey = pikey;
        }
    }

    // PUKEY
    public byte[] getPukey() throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException, InvalidAlgorithmParameterException {
        // Unlike the private key, the public key is only decoded, with no decryption step; the
        // field is likewise replaced by the decoded bytes.
        if (pukey instanceof String) {
            pukey = Base64Coder.decode((String) pukey);
        }
        return (byte[]) pukey;
    }

    public void setPukey(Object pukey) {
        this.pukey = pukey;
    }

    public String serializerPukey() throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException, InvalidAlgorithmParameterException {
        String sTmp = "";
        if (pukey == null) {
            sTmp = "";
        } else if (pukey instanceof String) {
            sTmp = (String) pukey;
        } else {
            sTmp = new String(Base64Coder.encode((byte[]) pukey));
        }
        return sTmp;
    }

    public void addPukeyValue(String pukey) {
        if (this.pukey != null) {
            this.pukey = ((String) this.pukey).concat(pukey);
        } else {
            this.pukey = pukey;
        }
    }

    // TIMEOUTPWD
    public String getTimeoutPwd() {
        // Stores the empty string into the field on a null read, whereas getCert and getPwd return
        // "" without changing their fields.
        if (timeoutPwd == null) {
            timeoutPwd = "";
        }

        return timeoutPwd;
    }

    public void setTimeoutPwd(String timeoutPwd) {
        this.timeoutPwd = timeoutPwd;
    }

    // CERT
    public String getCert() {
        if (cert == null) {
            return "";
        }
        return cert;
    }

    public void setCert(String cert) {
        this.cert = cert;
    }

    // PWD
    public String getPwd() {
        if (pwd == null) {
            return "";
        }
        return pwd;
    }

    /**
     * Sec.setPwdDerivedKey gets the current salt before Sec.transformerPwd's result is stored, so
     * the salt should be in place first; a null salt is passed through as null. initPwd below
     * stores its argument unchanged and calls neither method.
     */
    public void setPwd(String pwd) throws NoSuchAlgorithmException {
        Sec.setPwdDerivedKey(getsalt(), pwd);
        this.pwd = Sec.transformerPwd(getsalt(), pwd);
    }

    public void initPwd(String pwd) {
        this.pwd = pwd;
    }

    // SEL (salt)
    public String serializerSalt() {
        String sTmp = "";
        if (salt == null) {
            sTmp = "";
        } else if (salt instanceof String) {
            sTmp = (String) salt;
        } else {
            sTmp = new String(Base64Coder.encode((byte[]) salt));
        }

        return sTmp;
    }

    /**
     * A text salt is decoded on every call without caching, so each call returns a new array; a
     * byte[] salt is returned directly.
     */
    public byte[] getsalt() {
        if (salt == null) {
            return null;
        } else if (salt instanceof byte[]) {
            return (byte[]) salt;
        } else {
            return Base64Coder.decode((String) salt);
        }
    }

    public void setSalt(byte[] salt) {
        this.salt = salt;
    }

    /**
     * As with addPikeyValue, appending casts the existing value to String and throws
     * ClassCastException if setSalt has stored bytes.
     */
    public void concatSalt(String salt) {
        if (this.salt == null) {
            this.salt = new String(salt);
        } else {
            this.salt = ((String) this.salt).concat(salt);
        }
    }

    /**
     * Vérifie la presence des clés de chiffrement et des clés RSA. Si ces
     * précieuses sont manquantes, elles seront créées et automatiquement
     * sauvegardées dans le fichier security.xml
     * 
     * @param c
     * @throws NoSuchAlgorithmException
     */
    public void checkKeys(Context c) throws NoSuchAlgorithmException {

        // --- On check la masterKey
        boolean sauvegarde = false;

        // A missing wrapped key means nothing was loaded: a new plain key is generated and
        // wrapped, and the change is saved.
        if (mKey == null) {
            // On génère une nouvelle et on chiffre
            uncryptedMasterKey = Sec.generatemKey();
            mKey = Sec.chiffrermKey(uncryptedMasterKey);
            sauvegarde = true;
        } else if (uncryptedMasterKey != null) {
            // Wrapped again with the current derived key, which a password change replaces.
            mKey = Sec.chiffrermKey(uncryptedMasterKey);
        }

        // --- On check les bi-clés
        if (pikey == null || pukey == null) {
            generateKeypair();
            sauvegarde = true;
        } else {
            // With both keys present, getPikey and getPukey convert them to bytes as a side
            // effect; any failure there, such as a decryption error when the master key does not
            // match, leads to a new pair.
            try {
                if (getPikey() == null || getPukey() == null) {
                    generateKeypair();
                    sauvegarde = true;
                }
            } catch (Exception e) {
                generateKeypair();
                sauvegarde = true;
            }
        }

        // Only a new master key or a new key pair triggers a save; re-wrapping an existing master
        // key alone is left for a later save.
        if (sauvegarde) {
            SecurityManager.SauvegarderSecurity(c, null, true);
        }
    }

    /**
     * Both fields receive byte arrays, so serializerPikey will encrypt the private key and the
     * add*Value methods can no longer append to them.
     */
    private void generateKeypair() throws NoSuchAlgorithmException {
        Log.i("", "génération bi-clés");

        KeyPair kp = Sec.generateKeyPair();
        byte[] tab = kp.getPrivate().getEncoded();
        pikey = tab;

        tab = kp.getPublic().getEncoded();
        pukey = tab;
    }
}
