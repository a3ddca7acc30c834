/*
 * Imports P12 data that arrives as Base64 text, handing the decoded bytes and an optional password
 * to ImportP12Activity. The fields are filled chunk by chunk through the put methods before
 * handleTratement runs. handleFinTraitement then marks the command valid when the import activity
 * reports a result other than 2. serializer writes only an empty CMD element carrying VALUE.
 */
package com.jaldetor.shotnget.cmd;

import android.content.Intent;
import android.util.Log;

import com.jaldetor.shotnget.activity.ImportP12Activity;
import com.jaldetor.shotnget.activity.ShotActivity;
import com.jaldetor.shotngetcore.util.Base64Coder;

import java.io.IOException;

import org.xmlpull.v1.XmlSerializer;

public class CertCmd extends Cmd
{
	private String label;
	private String mode;
	private String data;
	private String password;
	
	private final static String MODE_P12 = "P12";
	
	public final static String VALUE = "CERT";
	
	@Override
	public void serializer(XmlSerializer serializer, byte[] kpub)
	{
		try
		{
			serializer.startTag(null, "CMD");
			serializer.attribute(null, "VALUE", VALUE);	
			
			serializer.endTag(null, "CMD");
	
		} catch (IllegalArgumentException e)
		{
			Log.i("", ""+e.toString());
		} catch (IllegalStateException e)
		{
			Log.i("", ""+e.toString());
		} catch (IOException e)
		{
			Log.i("", ""+e.toString());
		}
	}
	

	public CertCmd()
	{
		super(VALUE);
	}

	@Override
	public boolean handleTratement(ShotActivity a)
	{


		boolean valide = false;
		a.dismissDialog(0);
		
		// A mode other than P12, or no mode at all, completes at once without setValide, so the
		// command stays not valid.
		if (mode != null && mode.equals(MODE_P12))
		{
			byte[] p12 = null;
			
			try
			{
				// Data that fails to decode ends the command as complete, without marking it valid
				// and without opening the import screen.
				p12 = Base64Coder.decode(data);
			} catch (Exception e)
			{
				// data is not Base64
				return true;
			}
			
			Intent i = new Intent(a,ImportP12Activity.class);
			i.putExtra("data", p12);
			if (password != null)
			{
				i.putExtra("password", password);
			}
			a.startActivityForResult(i,ShotActivity.REQUEST_P12);
		}
		else
		{
			valide = true;
		}			
		
		return valide;
		
	}

	
	@Override
	public boolean handleFinTraitement(ShotActivity a, Intent intent)
	{
		boolean complete = false;
		if (intent != null)
		{
			// A missing extra defaults to 2, so only an explicit result other than 2 counts as
			// success.
			int result = intent.getIntExtra("result", 2);
			
			if (result != 2)
			{
				setValide(true);
				complete = true;
			}			
		}
		
		return complete;
	}
	
	

	
	
	public void putLabel(String labelpart)
	{
		if (label == null)
		{
			label = labelpart;
		}
		else
		{
			label = label.concat(labelpart);
		}
	}
	
	

	
	
	public void putMode(String modepart)
	{
		if (mode == null)
		{
			mode = modepart;
		}
		else
		{
			mode = mode.concat(modepart);
		}
	}
	
	

	
	
	public void putData(String datapart)
	{
		if (data == null)
		{
			data = datapart;
		}
		else
		{
			data = data.concat(datapart);
		}
	}
	
	

	
	
	public void putPassword(String passwordpart)
	{
		if (password == null)
		{
			password = passwordpart;
		}
		else
		{
			password = password.concat(passwordpart);
		}
	}
}
