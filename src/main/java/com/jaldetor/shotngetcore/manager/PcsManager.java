/*
 * Persists the list of registered PCs as an encrypted XML document named pcs.xml in the app's
 * files directory. loadPcs decrypts it with Constants.key through IO.read and rebuilds the PC
 * objects with PcsHandler. savePcs serializes them under a PCS root element and writes them back
 * through IO.write. hasRegistered and addNewPc are load-modify-save helpers built on these two,
 * and every failure is reported as null or false rather than thrown.
 */
package com.jaldetor.shotngetcore.manager;

import android.content.Context;
import android.util.Log;
import android.util.Xml;

import com.jaldetor.shotngetcore.data.PC;
import com.jaldetor.shotngetcore.exception.XmlException;
import com.jaldetor.shotngetcore.util.Base64Coder;
import com.jaldetor.shotngetcore.util.Constants;
import com.jaldetor.shotngetcore.util.IO;
import com.jaldetor.shotngetcore.util.Parser;
import com.jaldetor.shotngetcore.xmlhandler.PcsHandler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.zip.DataFormatException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.xmlpull.v1.XmlSerializer;

public class PcsManager
{
    public static ArrayList<PC> loadPcs(Context context)
    {
        File fPcs = new File(context.getFilesDir() + "/pcs.xml");

        // First run: the file is created and an empty PCS document is written into it, so later
        // loads find an encrypted document instead of an empty file.
        if (!fPcs.exists())
        {
            try
            {
                fPcs.createNewFile();
            }
            catch (IOException e)
            {
                Log.i("", e.toString());
                return null;
            }

            ArrayList<PC> pcs = new ArrayList<PC>();
            // The result of savePcs is ignored, so the caller still gets an empty list even when
            // that write failed.
            savePcs(pcs, null, false, context);

            return pcs;
        }
        else
        {
            try
            {
                byte[] key = Constants.key;

                // read pcs file
                byte[] decryptedData = IO.read(fPcs.getPath(), key);

                ByteArrayInputStream in = new ByteArrayInputStream(decryptedData);

                // handler of XML for self defined data structure
                PcsHandler handler = new PcsHandler();

                Parser parser = new Parser(handler);

                // parse input
                parser.Parse(in);

                // Get the list of PCs built while parsing
                return handler.getPcs();
            }
            catch (IOException e)
            {
                // Read, decryption and data-format errors all map to null, so callers must read
                // null as unreadable storage, not as an empty list of PCs.
                return null;
            }
            catch (InvalidKeyException | NoSuchAlgorithmException | NoSuchPaddingException | IllegalBlockSizeException | BadPaddingException | DataFormatException | InvalidAlgorithmParameterException e)
            {
                return null;
            }
        }
    }

    /**
     * With copy false, it builds a standalone UTF-8 document, writes it to pcs.xml and returns
     * whether that write succeeded. With copy true, it only appends the PCS element to the
     * caller's serializer, which must already be non-null and started, and returns true without
     * touching disk. A null pcs argument is replaced by the stored list.
     */
    public static boolean savePcs(ArrayList<PC> pcs, XmlSerializer serializer, boolean copy, Context context)
    {
        try
        {
            if (pcs == null)
                pcs = loadPcs(context);

            ByteArrayOutputStream outputStream = null;

            if (!copy)
            {
                serializer = Xml.newSerializer();
                outputStream = new ByteArrayOutputStream();
                serializer.setOutput(outputStream, "UTF-8");
                serializer.startDocument(null, Boolean.valueOf(true));
            }

            serializer.startTag(null, "PCS");

            // If loading also produced null, an empty PCS element is still written.
            if(pcs != null)
            {
                for (PC pc : pcs)
                    pc.serialiser(serializer);
            }

            serializer.endTag(null, "PCS");

            // When copying, the caller owns the document, so endDocument and flush are left to it.
            if (copy)
                return true;

            serializer.endDocument();
            serializer.flush();

            try
            {
                byte[] key = Constants.key;
                IO.write(outputStream.toByteArray(), "pcs.xml", key, context);
                return true;
            }
            catch (IOException e)
            {
                return false;
            }
            catch (InvalidKeyException | NoSuchAlgorithmException | NoSuchPaddingException | IllegalBlockSizeException | BadPaddingException | InvalidAlgorithmParameterException e)
            {
                return false;
            }
        }
        catch (FileNotFoundException e)
        {
            Log.i("", e.toString());
            return false;
        }
        catch (IllegalArgumentException e)
        {
            Log.i("", e.toString());
            return false;
        }
        catch (IllegalStateException e)
        {
            Log.i("", e.toString());
            return false;
        }
        catch (IOException e)
        {
            Log.i("", e.toString());
            return false;
        }
        catch (XmlException e)
        {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Base64-encodes the key and compares it with each stored PC's kpub string; an unreadable list
     * gives false. The loop keeps going after a match, but the result is the same.
     */
    public static boolean hasRegistered(byte[] kpub, Context context)
    {
        boolean hasRegistered = false;

        ArrayList<PC> pcs = loadPcs(context);

        String b64Kpub = new String(Base64Coder.encode(kpub));

        if (pcs == null)
            return hasRegistered;

        for (PC pc : pcs)
            if ((pc.getKpub() != null) && b64Kpub.equals(pc.getKpub()))
                hasRegistered = true;

        return hasRegistered;
    }

    public static boolean addNewPc(PC pc, Context context)
    {
        boolean success = false;

        ArrayList<PC> pcs = loadPcs(context);
        if (pcs == null)
            pcs = new ArrayList<PC>();

        // A PC without a public key is not added, yet the list is still written back, so the
        // return value reflects only the save.
        if (pc.getKpub() != null)
            pcs.add(pc);

        success = savePcs(pcs, null, false, context);

        return success;
    }
}
