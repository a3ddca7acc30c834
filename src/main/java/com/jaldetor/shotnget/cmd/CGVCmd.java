/*
 * Shows terms loaded from a URL in CGUActivity and completes only when the user accepts them. The
 * command is marked valid as soon as it is built. handleTratement always returns false, so the
 * caller waits for handleFinTraitement, which reads the boolean extra "accepter". A refusal or a
 * cancelled activity records an error trace and returns false.
 */
package com.jaldetor.shotnget.cmd;

import android.content.Intent;

import com.jaldetor.shotnget.activity.CGUActivity;
import com.jaldetor.shotnget.activity.ShotActivity;
import com.jaldetor.shotnget.data.Trace;
import com.jaldetor.shotnget.data.TracesManager;

public class CGVCmd extends Cmd
{
	public CGVCmd(String url)
	{
		super(VALUE);
		this.url  = url ;
		setValide(true);
	}
	
	public CGVCmd()
	{
		super(VALUE);
		setValide(true);
	}
	
	private String url;	
	
	public static String VALUE = "CGV";
	
	@Override
	public boolean handleTratement(ShotActivity a)
	{
		a.dismissDialog(0);
		Intent i = new Intent(a,CGUActivity.class);
		i.putExtra("url", getUrl()) ;
		a.startActivityForResult(i, ShotActivity.REQUEST_CMD_CGU) ; 
		return false ;
	}
	
	@Override
	public boolean handleFinTraitement(ShotActivity a, Intent intent)
	{
		boolean complete = false;
		if (intent != null) {
			boolean accepter = intent.getBooleanExtra("accepter", false) ;
			if (accepter) {
				complete = true;
			}
			else
			{
				TracesManager.addErrorTrace(a, "", Trace.ERROR_CERTPHONE_COMMAND_CANCELED,ShotActivity.rand,false);
			}
		} else {
			TracesManager.addErrorTrace(a, "", Trace.ERROR_CERTPHONE_COMMAND_CANCELED,ShotActivity.rand,false);
		}
		return complete;
	}

	public String getUrl() {
		// An unset URL is passed on as an empty string rather than null.
		return (url != null ? url : "");
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
