/*
 * Shows a single-choice list built from two string-array resources whose ids come in the launching
 * intent, with the current value preselected. The entries array gives the labels and the values
 * array the strings returned, matched by position. The chosen value goes back to the caller under
 * Var.ResultPicker. A help menu item opens HelpActivity at the anchor given in the ancre extra.
 */
package com.jaldetor.shotnget.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.jaldetor.shotnget.R;
import com.jaldetor.shotnget.adapter.PickerAdapter;
import com.jaldetor.shotnget.util.Var;

public class PickerActivity extends BaseActivity implements AdapterView.OnItemClickListener {

	private ListView LVItems;
	private String[] entries;
	private String[] values;
	private String ancre = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.picker);
		setLayout((LinearLayout)findViewById(R.id.LPicker));
		
		// Both ids must be given; if either is -1 the arrays stay null and no item is preselected.
		int idEntries = getIntent().getIntExtra("entries", -1);
		int idValues = getIntent().getIntExtra("values", -1);
		ancre = getIntent().getStringExtra("ancre");
		String value = getIntent().getStringExtra("value");
		int indexValue = -1;
		if(idEntries != -1 && idValues != -1){
			entries = getResources().getStringArray(idEntries);
			values = getResources().getStringArray(idValues);
			
			// There is no break, so the last match wins, and a null or absent value matches
			// nothing and leaves indexValue at -1; with values {"1","5","10"} and value "5",
			// indexValue becomes 1.
			for(int i = 0; i < values.length; i++){
				if(values[i].equals(value))indexValue = i;
			}
		}
		
		
		
		LVItems = (ListView) findViewById(R.id.ListView);

		LVItems.setAdapter( new PickerAdapter(entries, this, indexValue) );
		LVItems.setOnItemClickListener(this); 
	}
	


	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {

		// pos comes from the list of entries, so entries and values must have the same length and
		// order.
		String value = values[pos];

		Intent data = new Intent();
		data.putExtra("value", value);
		setResult(Var.ResultPicker, data);
		close();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (resultCode) {
		case RESULT_OK:
			setResult(RESULT_OK);
			close();
			break;

		case Var.ResultMDP:
			boolean mdpOk = data.getBooleanExtra("debloque", false);
			if (mdpOk == false) {
				close();
			}
			break;

		default:
			break;
		}
	}
	
	
	@Override
	public boolean onCreateOptionsMenu(android.view.Menu menu) {
		int i = 1;
		menu.add(Menu.NONE, i, i++, getString(R.string.opt_aide)).setIcon(android.R.drawable.ic_menu_help);
		return true;
	};
	
	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch (item.getItemId()) {
		case 1:
			Intent i = new Intent(this, HelpActivity.class);
			// The anchor is passed through a static field that must be set before the start; ancre
			// is null when the intent had no ancre extra.
			HelpActivity.ANCREAIDE = ancre;
			startActivityForResult(i, 0);
			break;

		default:
			break;
		}
		return super.onMenuItemSelected(featureId, item);
	}
}
