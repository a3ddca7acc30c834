/*
 * Holds one parsed response: its commands in arrival order, its version, rand and error strings, a
 * URL signature that may arrive in pieces, and a finished flag. The constructor starts with an
 * empty command list and an unfinished state, so getListCmd never returns null unless setListCmd
 * is given null.
 */
package com.jaldetor.shotnget.util;

import com.jaldetor.shotnget.cmd.Cmd;

import java.util.ArrayList;

public class Response
{
	private ArrayList<Cmd> listCmd;
	private String ver;
	private String rand;
	private String error; // memorisation de l'erreur
	private String urlSign;
	private boolean isFinished;

	public Response()
	{
		this.listCmd = new ArrayList<Cmd>();
		isFinished = false;
	}

	/**
	 * Appends to the same list that getListCmd hands out, so callers see additions made later.
	 */
	public void AjouterCmd(Cmd cmd)
	{
		this.listCmd.add(cmd);
	}

	/**
	 * @return the ver
	 */
	public String getVer()
	{
		return ver;
	}

	/**
	 * @param ver
	 *          the ver to set
	 */
	public void setVer(String ver)
	{
		this.ver = ver;
	}

	public ArrayList<Cmd> getListCmd()
	{
		return this.listCmd;
	}

	public void setListCmd(ArrayList<Cmd> listCmd)
	{
		this.listCmd=listCmd;
	}

	public void setRand(String rand)
	{
		this.rand=rand;
	}

	public String getRand()
	{
		return this.rand;
	}
	
	/**
	 * Joins fragments in call order: "ab" then "cd" gives "abcd". The first fragment is stored as
	 * is, because there is nothing yet to join it to.
	 */
	public void addUrlSignValue(String ajout)
	{
		if(urlSign != null)
			urlSign = urlSign.concat(ajout);
		else
			urlSign = ajout;
	}
	public void setUrlsign(String urlSign)
	{
		this.urlSign=urlSign;
	}

	public String getUrlsign()
	{
		return this.urlSign;
	}
	
	public String getError() {
		return error;
	}

	public void setError(String error) {
		this.error = error;
	}
	
	public void setEnding() {
		this.isFinished = true;
	}
	
	public boolean isFinished() {
		return isFinished;
	}
}
