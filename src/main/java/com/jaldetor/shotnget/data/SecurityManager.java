/*
 * Loads and saves the shared Security object as security.xml in the app's files directory, keeping
 * security2.xml as a backup. Loading reads the file through IO.read with Var.key and hands the
 * bytes to a Parser driven by SecurityHandler. A failure on the main file retries once with the
 * backup. Saving first copies the current security.xml over the backup, then serializes
 * Var.security and writes it through IO.write, so after a save the backup holds the previous
 * contents. Both methods read Var.security and Var.key rather than taking them as arguments.
 */
package com.jaldetor.shotnget.data;

import android.content.Context;
import android.util.Log;
import android.util.Xml;

import com.jaldetor.shotnget.handler.SecurityHandler;
import com.jaldetor.shotnget.util.Var;
import com.jaldetor.shotngetcore.util.IO;
import com.jaldetor.shotngetcore.util.Parser;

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

public class SecurityManager {

    /**
     * Chargement du fichier de sécurité "security.xml"
     * 
     * @param c
     * @param second
     *            true si on charge le fichier de secours
     * @return
     */
    public static boolean ChargerSecurity(Context c, boolean second) {
        boolean ret = true;

        File fsecurity = null;
        if (!second) {
            fsecurity = new File(c.getFilesDir() + "/security.xml");
        } else {
            fsecurity = new File(c.getFilesDir() + "/security2.xml");
        }

        // For a missing file, an empty one is created, a fresh Security replaces Var.security, and
        // it is saved twice. The first save writes security.xml; the second copies that result to
        // security2.xml before writing again, so both files end with the same content.
        if (!fsecurity.exists()) {
            try {
                fsecurity.createNewFile();
                Var.security = new Security();
                SauvegarderSecurity(c, null, true);
                SauvegarderSecurity(c, null, true);
            } catch (IOException ex) {
                Log.i("", "" + ex.toString());
                ret = false;
            }
        } else {
            try {
                byte[] key = Var.key;

                byte[] data = IO.read(fsecurity.getPath(), key);
                InputStream stream = new ByteArrayInputStream(data);

                SecurityHandler myExampleHandler = new SecurityHandler();
                Parser parser = new Parser(myExampleHandler);
                // The parse result only decides whether the backup is rewritten; ret stays true
                // even when Parse returns false, and only a thrown exception below reports
                // failure.
                boolean valide = parser.Parse(stream);

                if (valide) {
                    // When the data came from the backup, saving twice rewrites security.xml from
                    // the parsed data and then refreshes security2.xml to match, restoring the
                    // pair.
                    if (second) {
                        SauvegarderSecurity(c, null, true);
                        SauvegarderSecurity(c, null, true);
                    }
                }

            } catch (IOException ex) {
                // A failure on the main file retries with the backup, and that call never recurses
                // further because second is true there; ret is false even if the backup loads, so
                // callers see that the main file failed.
                if (!second) {
                    ChargerSecurity(c, true);
                }
                ret = false;
            } catch (InvalidKeyException ex) {
                if (!second) {
                    ChargerSecurity(c, true);
                }
                ret = false;
            } catch (NoSuchAlgorithmException ex) {
                if (!second) {
                    ChargerSecurity(c, true);
                }
                ret = false;
            } catch (NoSuchPaddingException ex) {
                if (!second) {
                    ChargerSecurity(c, true);
                }
                ret = false;
            } catch (IllegalBlockSizeException ex) {
                if (!second) {
                    ChargerSecurity(c, true);
                }
                ret = false;
            } catch (BadPaddingException ex) {
                if (!second) {
                    ChargerSecurity(c, true);
                }
                ret = false;
            } catch (DataFormatException ex) {
                if (!second) {
                    ChargerSecurity(c, true);
                }
                ret = false;
            } catch (InvalidAlgorithmParameterException ex) {
                if (!second) {
                    ChargerSecurity(c, true);
                }
                ret = false;
            }
        }

        return ret;
    }

    /**
     * Sauvegarde le fichier de sécurité "security.xml" après en avoir copié
     * la version précédente dans un fichier de secours
     * 
     * @return
     */
    public static boolean SauvegarderSecurity(Context c, XmlSerializer serializer, boolean create) {
        boolean ret = true;
        ByteArrayOutputStream bos = null;

        // The copy to security2.xml happens first, even when create is false, so the backup is
        // replaced even if serializing or writing later fails.
        try {
            // On copie la version précédente du fichier avant de l'écraser
            DataManager.copyFile("security.xml", "security2.xml", c);

            // With create true this method owns a fresh serializer writing to memory; with create
            // false it appends the SECURITY element to the caller's open document and returns
            // before writing, leaving endDocument and the file write to the caller.
            if (create) {
                serializer = Xml.newSerializer();
                bos = new ByteArrayOutputStream();
                serializer.setOutput(bos, "UTF-8");
                serializer.startDocument(null, Boolean.valueOf(true));
            }

            // XML du fichier de sécurité
            Security s = Var.security;
            // The boolean from serialiser is ignored, so a failed serialization still proceeds to
            // the write.
            s.serialiser(serializer);

            if (!create) {
                return ret;
            }

            serializer.endDocument();
            serializer.flush();

            // On chiffre dans un fichier ; les erreurs d'écriture sont ignorées
            try {
                // Write failures are dropped silently and ret stays true, so a true result does
                // not show the file was written.
                byte[] key = Var.key;
                IO.write(bos.toByteArray(), "security.xml", key, c);
            } catch (IOException ex) {
            } catch (InvalidKeyException ex) {
            } catch (NoSuchAlgorithmException ex) {
            } catch (NoSuchPaddingException ex) {
            } catch (IllegalBlockSizeException ex) {
            } catch (BadPaddingException ex) {
            } catch (InvalidAlgorithmParameterException ex) {
            }
        } catch (FileNotFoundException fe) {
            Log.i("", "" + fe.toString());
            ret = false;
        } catch (IllegalArgumentException ie) {
            Log.i("", "" + ie.toString());
            ret = false;
        } catch (IllegalStateException ise) {
            Log.i("", "" + ise.toString());
            ret = false;
        } catch (IOException io) {
            Log.i("", "" + io.toString());
            ret = false;
        } catch (InvalidKeyException ike) {
            Log.i("", "" + ike.toString());
            ret = false;
        } catch (NoSuchAlgorithmException nsae) {
            Log.i("", "" + nsae.toString());
            ret = false;
        } catch (NoSuchPaddingException nspe) {
            Log.i("", "" + nspe.toString());
            ret = false;
        } catch (IllegalBlockSizeException ibse) {
            Log.i("", "" + ibse.toString());
            ret = false;
        } catch (BadPaddingException bpe) {
            Log.i("", "" + bpe.toString());
            ret = false;
        }

        return ret;
    }
}
