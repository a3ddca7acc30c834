/*
 * Common base for the app's screens. It removes the title bar and the opening animation, records
 * the time when a screen is paused, runs PasswordChecker.updateMasterKey on resume while
 * needCheckPassword is true, and routes Back through close().
 */
package com.jaldetor.shotnget.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.widget.LinearLayout;

import com.jaldetor.shotnget.cmd.PasswordChecker;
import com.jaldetor.shotnget.util.AnimManager;
import com.jaldetor.shotnget.util.Var;

public class BaseActivity extends Activity
{
    /**
     * Set to true in onCreate; a subclass can clear it after calling super.onCreate to skip the
     * check on resume.
     */
    protected boolean needCheckPassword;
    
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		overridePendingTransition(0, 0);
		
		// Subclasses must call super.onCreate before setContentView, because a window feature
		// cannot be requested once content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		needCheckPassword = true;
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		Var.TPS_HOME = System.currentTimeMillis();
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();

		if (needCheckPassword)	PasswordChecker.updateMasterKey(this);
	}


	@Override
	public void onBackPressed() 
	{
		close();
	}
	
	public void close()
	{		  
        finish();
	}
	
	public void setLayout(LinearLayout layout)
	{	
		AnimManager.initAnimation(this,layout);	
	}
}
