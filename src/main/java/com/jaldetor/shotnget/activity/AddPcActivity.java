/*
 * Screen with Next and Cancel buttons that reports the user's choice back to its caller. Next
 * returns RESULT_CANCELED with a "suivant" extra set to true, while Cancel closes without setting
 * a result. A RESULT_OK from a child is passed up, and a Var.ResultMDP result closes the screen
 * unless its "debloque" extra is true.
 */
package com.jaldetor.shotnget.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.jaldetor.shotnget.R;
import com.jaldetor.shotnget.util.Var;

public class AddPcActivity extends BaseActivity
{
	private Button      BSuivant;
	private Button      BAnnuler;

	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.addpc);
		
		setLayout((LinearLayout) findViewById(R.id.LAddPC));
		
        BSuivant = (Button) findViewById(R.id.BSuivant);
        BSuivant.setOnClickListener(new OnBSuivantClick());
        
        BAnnuler = (Button) findViewById(R.id.BAnnuler);
        BAnnuler.setOnClickListener(new OnBAnnulerClick());      
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode,resultCode,data);
		
		switch (resultCode)
		{
			case RESULT_OK:
				setResult(RESULT_OK);
				close();
				break;

			case Var.ResultMDP:
                boolean mdpOk = data.getBooleanExtra("debloque",false);
                if (!mdpOk) close();
                break;
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		menu.add(Menu.NONE, 1, 1, getString(R.string.opt_aide)).setIcon(android.R.drawable.ic_menu_help);
		return true;
	}
	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) 
    {		
		switch(item.getItemId())
		{
			case 1:
				Intent intent = new Intent(this,HelpActivity.class);
				// The anchor is a static field, so it is set before HelpActivity is started.
				HelpActivity.ANCREAIDE = HelpActivity.ANCRE_PLUGIN;
				startActivityForResult(intent,0);
			break;		
		}
		return super.onMenuItemSelected(featureId, item);
	}
	
	private class OnBSuivantClick implements View.OnClickListener
	{
		@Override
		public void onClick(View v) 
		{
	        Intent data = new Intent();
	        data.putExtra("suivant",true);
	        
			// Next and Cancel both end with RESULT_CANCELED, so the caller can only tell them
			// apart by the "suivant" extra.
			setResult(RESULT_CANCELED,data);
			close();
		}
	}
	
	private class OnBAnnulerClick implements View.OnClickListener
	{
		@Override
		public void onClick(View v) 
		{
			close();
		}
	}
}
