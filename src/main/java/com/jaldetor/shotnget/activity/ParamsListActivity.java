/*
 * Shows the parameters of the sheet model named by the "type" extra and returns the type of the
 * one tapped under "typeparam" with Var.ResultParamTypes. When "paramsuniques" is given,
 * parameters whose type appears in it and those whose options contain "H" are left out, and the
 * rest are added as copies. Without it, the whole model list is shown. An unknown model gives an
 * empty list.
 */
package com.jaldetor.shotnget.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.jaldetor.shotnget.R;
import com.jaldetor.shotnget.adapter.ParamsListAdapter;
import com.jaldetor.shotnget.data.DataManager;
import com.jaldetor.shotnget.data.Fiche;
import com.jaldetor.shotnget.data.Param;
import com.jaldetor.shotnget.util.Var;

import java.util.ArrayList;

public class ParamsListActivity extends BaseActivity implements AdapterView.OnItemClickListener{
	
	private ListView LVParams;	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.paramslist);
		setLayout((LinearLayout)findViewById(R.id.LParamList));
		
		LVParams = (ListView)findViewById(R.id.ListView);
		LVParams.setOnItemClickListener(this);
		String paramsuniques = getIntent().getStringExtra("paramsuniques");		
		ArrayList<Param> listparams = new ArrayList<Param>();
		
		String type = getIntent().getStringExtra("type");
		Fiche model = DataManager.GetModel(type);
		
		if(model!=null)
		{			
			if(paramsuniques!=null)
			{
				// The excluded types are separated by ";". For example, "A;B" hides the parameters
				// of type A or B, and each parameter is compared against every listed type.
				String[] values = paramsuniques.split(";");
				for(Param tmplp:model.getParams())
				{
					if(!tmplp.getOpt().contains("H"))
					{
						boolean ok = true;
						for(String value:values)
						{
							if (value.equals(tmplp.getType())) ok=false;
						}						
						if(ok)
						{
							Param pcopy = tmplp.copy(null);
							listparams.add(pcopy);
						}		
					}									
				}
			}
			else
			{
				// A new list holding the model's own Param objects, with "H" parameters included.
				listparams = new ArrayList<Param>(model.getParams());
			}
		}
		
		ParamsListAdapter adapt = new ParamsListAdapter(listparams, this);
		LVParams.setAdapter(adapt);
	}
	
	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
		// Takes the row's Param from the adapter by position; only its type is sent back, and
		// ParamEditionActivity applies it with setType.
		Param p = (Param)LVParams.getAdapter().getItem(arg2);
		Intent data = new Intent();
		data.putExtra("typeparam", p.getType());
		setResult(Var.ResultParamTypes, data);
		close();
	}
	
	/**
     * création du menu d'options
     */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		menu.add(0, 1, 1, getString(R.string.opt_aide)).setIcon(android.R.drawable.ic_menu_help);
		return true;
	}

	/**
	 * action au clic sur le menuitem
	 */
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) 
	{
		switch(item.getItemId()){
	    case 1:
	        Intent intent = new Intent(this, HelpActivity.class);
	        HelpActivity.ANCREAIDE = HelpActivity.ANCRE_AJOUTER_PARAMETRE;
	        startActivityForResult(intent, 0);
	    	break;
	    }
		return super.onMenuItemSelected(featureId, item);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);		
		switch (resultCode)
	    {
		// Any RESULT_OK reply closes this list and passes RESULT_OK up to its caller.
		case Activity.RESULT_OK:
	        setResult(Activity.RESULT_OK);
	        close();
			break;
        case Var.ResultMDP:
        	//Retour de mot de passe
    		boolean mdpOk = data.getBooleanExtra("debloque", false);
    		if(!mdpOk) close();  
		    break;
		}
	}
}
