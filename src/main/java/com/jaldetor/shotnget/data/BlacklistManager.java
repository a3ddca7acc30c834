/*
 * Answers whether a server name appears in the blacklist stored in the app's private files.
 * isBlacklisted reloads and parses that file with a BlacklistHandler on every call, then checks
 * the list for an exact match.
 */
package com.jaldetor.shotnget.data;

import android.content.Context;

import com.jaldetor.shotnget.handler.BlacklistHandler;
import com.jaldetor.shotngetcore.util.Parser;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

public class BlacklistManager {

	public static final String BLACKLIST_FILE = "blacklist.txt";
	
	/**
	 * Retourne false si le serveur n'est pas dans la blacklist
	 */
	public static boolean isBlacklisted(Context context, String serveur) {
		
		try {
			ArrayList<String> blacklist = loadBlacklist(context);
			return blacklist.contains(serveur);
		} catch (Exception e) {
			// Any failure, including a missing blacklist file, is reported as not blacklisted.
			return false;
		}		
	}	
	
	private static ArrayList<String> loadBlacklist(Context context) throws IOException {
		BlacklistHandler handler = new BlacklistHandler();
    	Parser parser = new Parser(handler);
    	
    	// On charge le fichier de blacklist
    	FileInputStream input = context.openFileInput(BLACKLIST_FILE);
    	try {
    		parser.Parse(input);
    	} finally {
    		input.close();
    	}
    	
    	return handler.getServers();
	}
}
