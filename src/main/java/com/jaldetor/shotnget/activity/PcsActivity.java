/*
 * Lists the stored PCs and deletes one once the user confirms a tap on it. The list is filled from
 * PcsManager on creation. A confirmed deletion reloads the stored list, removes the entry whose
 * public key matches the tapped one and saves the result. It then refills the view from that same
 * list without loading it again.
 */
package com.jaldetor.shotnget.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.jaldetor.shotnget.R;
import com.jaldetor.shotnget.adapter.PcsAdapter;
import com.jaldetor.shotnget.util.Var;
import com.jaldetor.shotngetcore.data.PC;
import com.jaldetor.shotngetcore.manager.PcsManager;

import java.util.ArrayList;

public class PcsActivity extends BaseActivity implements AdapterView.OnItemClickListener
{
	private ListView LVPcs;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pcs);
        setLayout((LinearLayout)findViewById(R.id.LPcs));
        
        LVPcs = (ListView)findViewById(R.id.ListView);
        LVPcs.setOnItemClickListener(this);
        remplirLVPcs(null);
    }
	
	public void onItemClick(AdapterView<?> arg0, View arg1, int pos,
			long id) {
		// The cast relies on the adapter's items being PC objects.
		PC pc = (PC) LVPcs.getAdapter().getItem(pos);
		msgBoxDeletePc(pc);
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data)		//Gestion du retour
    {
        super.onActivityResult(requestCode, resultCode, data);
        switch (resultCode) 
        {
        case RESULT_OK:
        	setResult(RESULT_OK);
    		close();
    		break;
            case Var.ResultMDP:
                    boolean mdpOk = data.getBooleanExtra("debloque", false);
                    if(!mdpOk)
                            close();
                    break;
        }
    }
	
	public boolean onCreateOptionsMenu (Menu menu)			//Add des option du menu
	{
		menu.add(0, 3, 3, getString(R.string.opt_aide)).setIcon(android.R.drawable.ic_menu_help);
		
		return true;
	}
	
	public boolean onMenuItemSelected(int featureId, MenuItem item) 	//Gestion des clicks du menu
	{
		switch(item.getItemId())
		{
		case 3:
			Intent aide = new Intent(this, HelpActivity.class);
			HelpActivity.ANCREAIDE=HelpActivity.ANCRE_PCS;
			startActivityForResult(aide, 0);
			break;		
		}
		
		return super.onMenuItemSelected(featureId, item);
	}
	
	private void msgBoxDeletePc(final PC pcASupprimer)	//Fonction d'affichage de la fenêtre de suppresion de PC
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);	//Boîte de confirmation de la suppression
		// The %s placeholder is replaced literally with the display name, and the dialog cannot be
		// cancelled, so only its two buttons close it.
		builder.setMessage(getString(R.string.pcs_delete).replace("%s", pcASupprimer.getDisplayname() )).setTitle(getString(R.string.traces_msgbox_supprimer_tile)).setCancelable(false).setPositiveButton(getString(R.string.msgbox_boui), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// Works on the list as currently stored and matches by getKpub rather than by
				// object identity.
				ArrayList<PC> pcs = PcsManager.loadPcs(PcsActivity.this);
				if(pcs!=null)
				{
					PC pcTrouve = null;
					// The loop keeps scanning after a match, so if several entries share the key,
					// only the last one is removed.
					for(PC pc : pcs)
					{
						if(pc.getKpub().equals(pcASupprimer.getKpub())){
							pcTrouve = pc;
						}
					}
					
					if (pcTrouve!=null)
						pcs.remove(pcTrouve);
					
					// The list is saved even when no match was found, in which case it is written
					// back unchanged.
					PcsManager.savePcs(pcs,null,false, PcsActivity.this);
					// Passing the saved list refills the view without reading storage again.
					remplirLVPcs(pcs);
					Toast.makeText(PcsActivity.this, getString(R.string.toast_effectue), Toast.LENGTH_SHORT).show();
				}
			}
		}).setNegativeButton(getString(R.string.msgbox_bnon), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	private void remplirLVPcs(ArrayList<PC> pcs)
	{
		// A null argument means load from storage; if that load also gives null, the current
		// adapter is left as it was.
		if(pcs==null)
		{
			pcs = PcsManager.loadPcs(this);
		}
		if(pcs!=null)
		{
			PcsAdapter adapt = new PcsAdapter(pcs, this);
			LVPcs.setAdapter(adapt);
		}
	}
}
