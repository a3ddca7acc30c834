/*
 * Holds settings (a version string, a plugin counter, a plugin identifier and two other strings)
 * and writes the SETTINGS XML element that SettingsManager embeds in conf.xml. The version
 * defaults to Var.VERSION at construction.
 */
package com.jaldetor.shotnget.data;

import android.util.Log;

import com.jaldetor.shotnget.util.Var;

import java.io.IOException;

import org.xmlpull.v1.XmlSerializer;

public class Settings {

    private String version, pInv, timeV;
    private int cplugin;
    private String iplugin;

    public boolean loaded;

    public Settings() {
        loaded = false;
        this.version = Var.VERSION;
    }

    // *****
    // XML *
    // *****
    public boolean serialiser(XmlSerializer serializer) {
        // Only VER, CPLUGIN and IPLUGIN are written; pInv, timeV and the version field are not.
        // VER always takes Var.VERSION, so a value set through setVersion is not carried into the
        // output.
        boolean ret = false;

        try {

            serializer.startTag(null, "SETTINGS");

            serializer.startTag(null, "VER");
            serializer.text(Var.VERSION);
            serializer.endTag(null, "VER");

            serializer.startTag(null, "CPLUGIN");
            serializer.text("" + getCPlugin());
            serializer.endTag(null, "CPLUGIN");

            // String concatenation turns a null iplugin into the text "null", so an unset value is
            // stored as that literal.
            serializer.startTag(null, "IPLUGIN");
            serializer.text("" + getIPlugin());
            serializer.endTag(null, "IPLUGIN");

            serializer.endTag(null, "SETTINGS");

            ret = true;
        } catch (IllegalArgumentException e) {
            Log.i("", "" + e.toString());
        } catch (IllegalStateException e) {
            Log.i("", "" + e.toString());
        } catch (IOException e) {
            Log.i("", "" + e.toString());
        }

        return ret;
    }

    // ***************
    // GETTER/SETTER *
    // ***************
    // CPLUGIN
    public void addCPlugin() {
        // Increments with no upper check, so the int wraps around past Integer.MAX_VALUE.
        this.cplugin++;
    }

    // PINV
    public String getpInv() {
        return pInv;
    }

    public void setpInv(String pInv) {
        this.pInv = pInv;
    }

    // TIMEV
    public String getTimeV() {
        return timeV;
    }

    public void setTimeV(String timeV) {
        this.timeV = timeV;
    }

    // VERSION
    public void setVersion(String version) {
        this.version = version;
    }

    public String getVersion() {
        if (version == null) {
            return "";
        }
        return version;
    }

    // CPLUGIN
    public void setCPlugin(int cplugin) {
        this.cplugin = cplugin;
    }

    /**
     * Any parse failure, including null, empty or non-numeric text such as "3a", resets the
     * counter to 0 instead of keeping the old value.
     */
    public void setCPlugin(String cplugin) {
        try {
            this.cplugin = Integer.parseInt(cplugin);
        } catch (Exception e) {
            this.cplugin = 0;
        }
    }

    public int getCPlugin() {
        return cplugin;
    }

    // IPLUGIN - Si IPLUGIN != IMEI alors pas de licence achetée
    public void setIPlugin(String iplugin) {
        this.iplugin = iplugin;
    }

    public String getIPlugin() {
        return iplugin;
    }
}
