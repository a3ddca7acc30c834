/*
 * Holds the master key, password, password timeout, private key, public key and salt as strings.
 * Each is assembled from text chunks by its own put method and read back through getters.
 * serialiser writes MKEY, PWD, TIMEOUTPWD, KPRI and KPUB in that order. Empty text is substituted
 * wherever a value is missing, so the serializer never receives null.
 */
package com.jaldetor.shotngetcore.data;

import com.jaldetor.shotngetcore.SGErrors;
import com.jaldetor.shotngetcore.exception.XmlException;
import com.jaldetor.shotngetcore.i.ISerializable;
import com.jaldetor.shotngetcore.util.Base64Coder;

import java.io.IOException;

import org.xmlpull.v1.XmlSerializer;

public class Security implements ISerializable {
	private String cert;
	private String cryptedMasterKey;
	private String cryptedPrivateKey;
	private String cryptedPublicKey;
	private byte[] uncryptedMasterKey;
	private byte[] uncryptedPrivateKey;
	private byte[] uncryptedPublicKey;
	private String password;
	private String passwordTimeout;
	private String salt;

	public void serialiser(XmlSerializer ser) throws XmlException {
        try {
            ser.startTag(null, "SECURITY");
                ser.startTag(null, "MKEY");
                    // A missing master key is written as an empty MKEY element.
                    ser.text(cryptedMasterKey == null ? "" : cryptedMasterKey);
                ser.endTag(null, "MKEY");

                ser.startTag(null, "PWD");
                    // getPassword and getPasswordTimeout return empty text for null, so these
                    // elements are always written.
                    ser.text(getPassword());
                ser.endTag(null, "PWD");

                ser.startTag(null, "TIMEOUTPWD");
                    ser.text(getPasswordTimeout());
                ser.endTag(null, "TIMEOUTPWD");

                ser.startTag(null, "KPRI");
                ser.text(serializePrivateKey());
                ser.endTag(null, "KPRI");

                ser.startTag(null, "KPUB");
                ser.text(serializePublicKey());
                ser.endTag(null, "KPUB");
            ser.endTag(null, "SECURITY");
        } catch (IllegalArgumentException e) {
            throw new XmlException(e, SGErrors.XML_SERIALIZER);
        } catch (IllegalStateException e) {
            throw new XmlException(e, SGErrors.XML_SERIALIZER);
        } catch (IOException e) {
            throw new XmlException(e, SGErrors.XML_SERIALIZER);
        }
    }

    private String serializePrivateKey() {
        return "";
    }

    private String serializePublicKey() {
        return "";
    }

    /**
     * Every put method follows one rule: the first chunk replaces null and later chunks are
     * appended. For example, ab then cd yields abcd, so a value split across several text events
     * is rebuilt whole.
     */
    public void putMasterKeyPart(String text) {
        if(cryptedMasterKey == null) {
            cryptedMasterKey = text;
        } else {
            cryptedMasterKey = cryptedMasterKey.concat(text);
        }
    }

    public void putPasswordTimeoutPart(String text) {
        if(passwordTimeout == null) {
            passwordTimeout = text;
        } else {
            passwordTimeout = passwordTimeout.concat(text);
        }
    }

    public void putPrivateKeyPart(String text) {
        if(cryptedPrivateKey == null) {
            cryptedPrivateKey = text;
        } else {
            cryptedPrivateKey = cryptedPrivateKey.concat(text);
        }
    }

    public void putPublicKeyPart(String text) {
        if(cryptedPublicKey == null) {
            cryptedPublicKey = text;
        } else {
            cryptedPublicKey = cryptedPublicKey.concat(text);
        }
    }

    public void putPasswordPart(String text) {
        if(password == null) {
            password = text;
        } else {
            password = password.concat(text);
        }
    }

    public void putSaltPart(String text) {
        if(salt == null) {
            salt = text;
        } else {
            salt = salt.concat(text);
        }
    }

	/**
	 * Returns empty text instead of null, which serialiser relies on when writing PWD.
	 */
	public String getPassword() {
        if(password == null) {
            return "";
        }
        return password;
    }

    /**
     * The same null-to-empty rule feeds TIMEOUTPWD.
     */
    public String getPasswordTimeout() {
        if(passwordTimeout == null) {
            return "";
        }
        return passwordTimeout;
    }

    public String getCert() {
        if(cert == null) {
            return "";
        }
        return cert;
    }

    /**
     * Decodes the accumulated salt text from Base64 into bytes on every call.
     */
    public byte[] getSalt() {
        return Base64Coder.decode(salt);
    }

    public byte[] getMasterKey() {
        return uncryptedMasterKey;
    }

    public byte[] getPrivateKey() {
        return uncryptedPrivateKey;
    }

    public byte[] getPublicKey() {
        return uncryptedPublicKey;
    }
}
