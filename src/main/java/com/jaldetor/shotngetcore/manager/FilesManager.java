/*
 * Keeps one process-wide FilesManager, created lazily by getInstance and dropped by free, that
 * owns an ordered list of File objects. The lookups scan that list from the front and return the
 * first File whose id or type equals the argument, or null when none matches.
 */
package com.jaldetor.shotngetcore.manager;

import com.jaldetor.shotngetcore.file.File;
import com.jaldetor.shotngetcore.file.Param;

import java.util.ArrayList;

public class FilesManager
{
    private ArrayList<File> files = new ArrayList<File>();
    private boolean filesLoaded = false;

    private static FilesManager instance = null;

    private FilesManager()
    {
    }

    public void loadFiles()
    {

    }

    public void saveFiles()
    {

    }

    public File getFileById(String id)
    {
        // Linear scan; with duplicate ids the earliest entry wins. getId() is the receiver of
        // equals, so it must not return null for any stored File.
        for (File f : files)
        {
            if (f.getId().equals(id))
                return f;
        }

        return null;
    }

    public File getFileByType(String type)
    {
        for (File f : files)
        {
            if (f.getType().equals(type))
                return f;
        }

        return null;
    }

    public ArrayList<File> getFilesByUrl()
    {
        return null;
    }

    public String getNumberOfFiles(String url)
    {
        return null;
    }

    public void removeFile(String id)
    {
    }

    public String getNewId()
    {
        return null;
    }

    public String getNewParamId(File f)
    {
        return null;
    }

    public Param copyParam(Param p)
    {
        return null;
    }

    public File copyFile(File f)
    {
        return null;
    }

    public ArrayList<String> getAutocompleteValues(Param param, String url)
    {
        return null;
    }

    /**
     * The first call creates the instance, and later calls reuse it until free is called.
     */
    public static FilesManager getInstance()
    {
        if (instance == null)
            instance = new FilesManager();

        return instance;
    }

    /**
     * After free, the next getInstance builds a new manager with an empty list.
     */
    public static void free()
    {
        instance = null;
    }

    public boolean isFilesLoaded()
    {
        return filesLoaded;
    }
}
