/*
 * Loads and saves the shared Settings object as conf.xml in the app's files directory, and checks
 * a licence by comparing the stored plugin identifier with Utils.getImei. Loading reads the file
 * with Var.key through IO.read and parses it with SettingsHandler; saving serializes Var.settings
 * and writes it through IO.write. Unlike the security file, no backup copy is made on save, and a
 * failed load does not fall back to conf2.xml. setPluginPurshased stores the identifier and saves
 * at once.
 */
package com.jaldetor.shotnget.data;

import android.content.Context;
import android.util.Log;
import android.util.Xml;

import com.jaldetor.shotnget.handler.SettingsHandler;
import com.jaldetor.shotnget.util.Var;
import com.jaldetor.shotngetcore.util.IO;
import com.jaldetor.shotngetcore.util.Parser;
import com.jaldetor.shotngetcore.util.Utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.zip.DataFormatException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.xmlpull.v1.XmlSerializer;

public class SettingsManager {

    /**
     * Chargement du fichier de configuration "conf.xml"
     * 
     * @param c
     * @param second
     *            true si on charge le fichier de secours
     * @return
     */
    public static boolean load(Context c, boolean second) {
        File fconfig = null;

        // second only chooses conf2.xml as the file name; the load itself is the same.
        if (!second) {
            fconfig = new File(c.getFilesDir() + "/conf.xml");
        } else {
            fconfig = new File(c.getFilesDir() + "/conf2.xml");
        }

        return load(fconfig, second);

    }

    /**
     * The second argument is not read by this overload.
     */
    public static boolean load(File fconfig, boolean second) {
        boolean ret = false;

        // --- Si le fichier n'existe pas
        if (!fconfig.exists()) {
            // A missing file is created empty and reported as a successful load without parsing,
            // so this method changes no settings in that case.
            try {
                // On créé le fichier
                fconfig.createNewFile();

                ret = true;

            } catch (IOException ex) {
                Log.i("", "" + ex.toString());
            }
        }
        // --- Si le fichier existe, on charge
        else {

            try {
                byte[] key = Var.key;

                byte[] data = IO.read(fconfig.getPath(), key);
                InputStream stream = new ByteArrayInputStream(data);

                SettingsHandler myExampleHandler = new SettingsHandler();
                Parser parser = new Parser(myExampleHandler);
                // The result is whatever Parse reports; every exception below is only logged and
                // leaves false.
                ret = parser.Parse(stream);

            } catch (IOException ex) {
                Log.i("", "" + ex.toString());
            } catch (InvalidKeyException ex) {
                Log.i("", "" + ex.toString());
            } catch (NoSuchAlgorithmException ex) {
                Log.i("", "" + ex.toString());
            } catch (NoSuchPaddingException ex) {
                Log.i("", "" + ex.toString());
            } catch (IllegalBlockSizeException ex) {
                Log.i("", "" + ex.toString());
            } catch (BadPaddingException ex) {
                Log.i("", "" + ex.toString());
            } catch (DataFormatException ex) {
                Log.i("", "" + ex.toString());
            } catch (InvalidAlgorithmParameterException ex) {
                Log.i("", "" + ex.toString());
            }
        }

        return ret;
    }

    /**
     * Sauvegarde le fichier de configuration "conf.xml"
     * 
     * @return
     */
    public static boolean SauvegarderConf(Context c, XmlSerializer serializer, boolean create) {
        boolean ret = false;
        ByteArrayOutputStream bos = null;

        try {
            // With create false, the SETTINGS element is appended to the caller's document and
            // true is returned at once, leaving endDocument and the file write to the caller.
            if (create) {
                serializer = Xml.newSerializer();
                bos = new ByteArrayOutputStream();
                serializer.setOutput(bos, "UTF-8");
                serializer.startDocument(null, Boolean.valueOf(true));
            }

            // XML du fichier de configuration
            Settings s = Var.settings;
            // The boolean from serialiser is ignored, so a failed serialization still proceeds to
            // the write.
            s.serialiser(serializer);

            if (!create) {
                return true;
            }

            serializer.endDocument();
            serializer.flush();

            // On chiffre dans un fichier ; les erreurs d'écriture sont ignorées
            try {
                byte[] key = Var.key;
                // Write failures are swallowed and true is still returned, so true means
                // serialization finished, not that conf.xml was written.
                IO.write(bos.toByteArray(), "conf.xml", key, c);
            } catch (IOException ex) {
            } catch (InvalidKeyException ex) {
            } catch (NoSuchAlgorithmException ex) {
            } catch (NoSuchPaddingException ex) {
            } catch (IllegalBlockSizeException ex) {
            } catch (BadPaddingException ex) {
            } catch (InvalidAlgorithmParameterException ex) {
            }

            return true;
        } catch (FileNotFoundException fe) {
            Log.i("", "" + fe.toString());
        } catch (IllegalArgumentException ie) {
            Log.i("", "" + ie.toString());
        } catch (IllegalStateException ise) {
            Log.i("", "" + ise.toString());
        } catch (IOException ex) {
            Log.i("", "" + ex.toString());
        }

        return ret;
    }

    public static boolean isPluginPurshased(Context c) {
        boolean ret = false;

        // Check licence
        try {
            String imei = Utils.getImei(c);

            String iplugin = Var.settings.getIPlugin();

            // A null identifier counts as not purchased, and a NoSuchAlgorithmException from
            // Utils.getImei also yields false rather than propagating.
            if (iplugin != null) {
                ret = iplugin.equals(imei);
            }

        } catch (NoSuchAlgorithmException e) {
            ret = false;
        }

        return ret;
    }

    /**
     * Unlike the check above, the exception from Utils.getImei propagates here, and the save's
     * return value is ignored.
     */
    public static void setPluginPurshased(Context c) throws NoSuchAlgorithmException {
        String imei = Utils.getImei(c);

        Var.settings.setIPlugin(imei);

        // Sauvegarde chiffrée
        SauvegarderConf(c, null, true);
    }

    /**
     * On a successful load this returns the shared Var.settings object, not a new one, so the
     * caller gets the same instance other code reads through Var.
     */
    public static Settings test(File f, boolean second) {
        if (load(f, second)) {
            return Var.settings;
        } else {
            return null;
        }
    }
}
