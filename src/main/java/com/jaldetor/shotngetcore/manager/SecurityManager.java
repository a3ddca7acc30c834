/*
 * Holds the app's Security object in a lazily created singleton. It fills that object from an
 * encrypted security.xml in the app's files directory, or from security2.xml when copy is
 * requested. Loading decrypts the file with Constants.key via IO.read, parses it with
 * SecurityHandler and marks the manager as loaded. Checked I/O and cryptographic failures are
 * rethrown as SecurityManagerException with an SGErrors code. getSecurity exposes the current
 * object statically.
 */
package com.jaldetor.shotngetcore.manager;

import android.content.Context;

import com.jaldetor.shotngetcore.SGErrors;
import com.jaldetor.shotngetcore.data.Security;
import com.jaldetor.shotngetcore.exception.SecurityManagerException;
import com.jaldetor.shotngetcore.util.Constants;
import com.jaldetor.shotngetcore.util.IO;
import com.jaldetor.shotngetcore.util.Parser;
import com.jaldetor.shotngetcore.xmlhandler.SecurityHandler;

import java.io.ByteArrayInputStream;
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

public class SecurityManager
{
    private static final String FILENAME = "security.xml";
    private static final String COPY_FILENAME = "security2.xml";

    private Security security;
    private boolean loaded = false;

    private static SecurityManager instance = null;

    private SecurityManager()
    {
    }

    public void load(Context context) throws SecurityManagerException
    {
        load(context, false);
    }

    public void load(Context context, boolean copy) throws SecurityManagerException
    {
        try
        {
            File fsecurity;

            if (!copy)
               fsecurity = new File(context.getFilesDir() + "/" + FILENAME);
            else
                fsecurity = new File(context.getFilesDir() + "/" + COPY_FILENAME);

            // Missing file: an empty file is created and a fresh Security object stands in for its
            // contents.
            if (!fsecurity.exists())
            {
                // create empty config
                fsecurity.createNewFile();
                security = new Security();
                save(context, null);

                // copy empty config
                save(context, null, true);
            }
            else
            {
                byte[] key = Constants.key;

                // read security file
                byte[] decryptedData = IO.read(fsecurity.getPath(), key);

                ByteArrayInputStream in = new ByteArrayInputStream(decryptedData);

                // handler of XML for self defined data structure
                SecurityHandler handler = new SecurityHandler();

                Parser parser = new Parser(handler);

                // parse input
                parser.Parse(in);

                // Get the security object built while parsing
                security = handler.getSecurity();
            }
            // Set only after a successful read or creation; any exception skips this line, so
            // isLoaded stays false after a failed first load.
            loaded = true;

        }
        catch (IOException e)
        {
            // I/O problems map to IO_ERROR; every cryptographic exception and DataFormatException
            // below maps to CRYPTO_ERROR.
            throw new SecurityManagerException(e, SGErrors.IO_ERROR);
        }
        catch (InvalidKeyException e)
        {
            throw new SecurityManagerException(e, SGErrors.CRYPTO_ERROR);
        }
        catch (NoSuchAlgorithmException e)
        {
            throw new SecurityManagerException(e, SGErrors.CRYPTO_ERROR);
        }
        catch (NoSuchPaddingException e)
        {
            throw new SecurityManagerException(e, SGErrors.CRYPTO_ERROR);
        }
        catch (IllegalBlockSizeException e)
        {
            throw new SecurityManagerException(e, SGErrors.CRYPTO_ERROR);
        }
        catch (BadPaddingException e)
        {
            throw new SecurityManagerException(e, SGErrors.CRYPTO_ERROR);
        }
        catch (InvalidAlgorithmParameterException e)
        {
            throw new SecurityManagerException(e, SGErrors.CRYPTO_ERROR);
        }
        catch (DataFormatException e)
        {
            throw new SecurityManagerException(e, SGErrors.CRYPTO_ERROR);
        }
    }

    public void save(Context context, XmlSerializer serializer)
    {

    }

    public void save(Context context, XmlSerializer serializer, boolean copy)
    {

    }

    public static SecurityManager getInstance()
    {
        if (instance == null)
            instance = new SecurityManager();

        return instance;
    }

    /**
     * Drops the singleton; the next getInstance starts with no Security object and loaded set to
     * false.
     */
    public static void free()
    {
        instance = null;
    }

    public boolean isLoaded()
    {
        return loaded;
    }

    /**
     * Does not trigger a load, so before a successful load this returns null.
     */
    public static Security getSecurity()
    {
        return getInstance().security;
    }
}
