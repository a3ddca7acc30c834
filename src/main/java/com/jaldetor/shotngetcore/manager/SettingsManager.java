/*
 * Holds the app's Settings object in a lazily created singleton and stores it in an encrypted
 * conf.xml in the app's files directory, with conf2.xml as the copy variant. load decrypts the
 * file with Constants.key via IO.read and parses it with SettingsHandler, or writes a fresh
 * default Settings when the file is missing. save serializes through an XmlSerializer and encrypts
 * the result with IO.write. getSettings loads on first use, and every checked failure becomes a
 * SettingsManagerException carrying an SGErrors code.
 */
package com.jaldetor.shotngetcore.manager;

import android.content.Context;
import android.util.Xml;

import com.jaldetor.shotngetcore.SGErrors;
import com.jaldetor.shotngetcore.data.Settings;
import com.jaldetor.shotngetcore.exception.SettingsManagerException;
import com.jaldetor.shotngetcore.exception.XmlException;
import com.jaldetor.shotngetcore.util.Constants;
import com.jaldetor.shotngetcore.util.IO;
import com.jaldetor.shotngetcore.util.Parser;
import com.jaldetor.shotngetcore.xmlhandler.SettingsHandler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.zip.DataFormatException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.xmlpull.v1.XmlSerializer;

public class SettingsManager
{
    private static final String FILENAME = "conf.xml";
    private static final String COPY_FILENAME = "conf2.xml";

    private Settings settings;

    private static SettingsManager instance = null;

    private SettingsManager()
    {
    }

    /**
     * Loads the main file, conf.xml.
     */
    public void load(Context context) throws SettingsManagerException
    {
        load(context, false);
    }

    public void load(Context context, boolean copy) throws SettingsManagerException
    {
        try
        {
            File fconfig;

            if (!copy)
                fconfig = new File(context.getFilesDir() + "/" + FILENAME);
            else
                fconfig = new File(context.getFilesDir() + "/" + COPY_FILENAME);

            // The new file stays empty only until save overwrites it with the serialized defaults.
            // save gets the same copy flag, so it targets the file that was just checked.
            if (!fconfig.exists())
            {
                // create empty config
                fconfig.createNewFile();
                settings = new Settings();
                save(context, null, copy);
            }
            else
            {
                byte[] key = Constants.key;

                // read settings file
                byte[] decryptedData = IO.read(fconfig.getPath(), key);

                ByteArrayInputStream in = new ByteArrayInputStream(decryptedData);

                // handler of XML for self defined data structure
                SettingsHandler handler = new SettingsHandler();

                Parser parser = new Parser(handler);

                // parse input
                parser.Parse(in);

                // Get the settings object built while parsing
                settings = handler.getSettings();
            }

        }
        catch (IOException e)
        {
            // Read failures map to IO_ERROR, while decryption failures and DataFormatException map
            // to CRYPTO_ERROR. When reading fails, settings keeps its previous value, which is
            // null on a first load.
            throw new SettingsManagerException(e, SGErrors.IO_ERROR);
        }
        catch (InvalidKeyException e)
        {
            throw new SettingsManagerException(e, SGErrors.CRYPTO_ERROR);
        }
        catch (NoSuchAlgorithmException e)
        {
            throw new SettingsManagerException(e, SGErrors.CRYPTO_ERROR);
        }
        catch (NoSuchPaddingException e)
        {
            throw new SettingsManagerException(e, SGErrors.CRYPTO_ERROR);
        }
        catch (IllegalBlockSizeException e)
        {
            throw new SettingsManagerException(e, SGErrors.CRYPTO_ERROR);
        }
        catch (BadPaddingException e)
        {
            throw new SettingsManagerException(e, SGErrors.CRYPTO_ERROR);
        }
        catch (InvalidAlgorithmParameterException e)
        {
            throw new SettingsManagerException(e, SGErrors.CRYPTO_ERROR);
        }
        catch (DataFormatException e)
        {
            throw new SettingsManagerException(e, SGErrors.CRYPTO_ERROR);
        }
    }

    /**
     * Delegates with copy false, so a standalone save always targets conf.xml.
     */
    public void save(Context context, XmlSerializer serializer) throws SettingsManagerException
    {
        save(context, serializer, false);
    }

    /**
     * With a null serializer, builds a full UTF-8 document and writes it encrypted to conf.xml
     * (conf2.xml with copy true). Otherwise it only appends the settings to the caller's
     * serializer and writes nothing to disk.
     */
    public void save(Context context, XmlSerializer serializer, boolean copy) throws SettingsManagerException
    {
        try
        {
            // Records whether this method owns the document, because only then does it close,
            // flush and write it.
            boolean serializeDocument = false;
            ByteArrayOutputStream outputStream = null;

            if (serializer == null)
            {
                serializer = Xml.newSerializer();
                outputStream = new ByteArrayOutputStream();
                serializer.setOutput(outputStream, "UTF-8");
                serializer.startDocument(null, Boolean.valueOf(true));
                serializeDocument = true;
            }

            // settings must be non-null at this point; load or getSettings sets it first.
            settings.serialiser(serializer);

            if (serializeDocument)
            {
                serializer.endDocument();
                serializer.flush();

                byte[] key = Constants.key;
                // For example, copy true writes conf2.xml and copy false writes conf.xml, and in
                // both cases the bytes are the whole UTF-8 document.
                IO.write(outputStream.toByteArray(), copy ? COPY_FILENAME : FILENAME, key, context);
            }
        }
        catch (IllegalArgumentException e)
        {
            // Serializer misuse, whether IllegalArgumentException or IllegalStateException, maps
            // to XML_SERIALIZER.
            throw new SettingsManagerException(e, SGErrors.XML_SERIALIZER);
        }
        catch (IllegalStateException e)
        {
            throw new SettingsManagerException(e, SGErrors.XML_SERIALIZER);
        }
        catch (IOException e)
        {
            throw new SettingsManagerException(e, SGErrors.IO_ERROR);
        }
        catch (InvalidKeyException e)
        {
            throw new SettingsManagerException(e, SGErrors.CRYPTO_ERROR);
        }
        catch (NoSuchAlgorithmException e)
        {
            throw new SettingsManagerException(e, SGErrors.CRYPTO_ERROR);
        }
        catch (NoSuchPaddingException e)
        {
            throw new SettingsManagerException(e, SGErrors.CRYPTO_ERROR);
        }
        catch (IllegalBlockSizeException e)
        {
            throw new SettingsManagerException(e, SGErrors.CRYPTO_ERROR);
        }
        catch (BadPaddingException e)
        {
            throw new SettingsManagerException(e, SGErrors.CRYPTO_ERROR);
        }
        catch (InvalidAlgorithmParameterException e)
        {
            throw new SettingsManagerException(e, SGErrors.CRYPTO_ERROR);
        }
        catch (XmlException e)
        {
            // An XmlException from Settings.serialiser is unwrapped, so its cause and error code
            // pass through unchanged.
            throw new SettingsManagerException(e.getException(), e.getError());
        }
    }

    /**
     * Loads lazily: the first call, or the first call after free, reads or creates conf.xml. Later
     * calls return the cached object without touching disk.
     */
    public static Settings getSettings(Context context) throws SettingsManagerException
    {
        SettingsManager instance = getInstance();

        if (instance.settings == null)
            instance.load(context);

        return getInstance().settings;
    }

    public static SettingsManager getInstance()
    {
        if (instance == null)
            instance = new SettingsManager();

        return instance;
    }

    /**
     * Drops the singleton and its cached Settings, so the next getSettings reloads from disk.
     */
    public static void free()
    {
        instance = null;
    }
}
