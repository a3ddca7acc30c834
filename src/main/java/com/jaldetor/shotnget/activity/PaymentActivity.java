/*
 * Shows a payment request passed in the launching intent (amount with currency, optional label,
 * bank name and link) and lets the user pick a stored card before going on. Picking a card opens a
 * file picker under request 2024, and its reply fills idCarte and the selected-card line. The Next
 * button then sends that id back under result code 0. A RESULT_OK coming back from any child
 * screen is passed up and closes this one, and a password result that is not unlocked closes it
 * too.
 */
package com.jaldetor.shotnget.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jaldetor.shotnget.R;
import com.jaldetor.shotnget.data.Fiche;
import com.jaldetor.shotnget.data.FilesManager;
import com.jaldetor.shotnget.util.Var;

public class PaymentActivity extends BaseActivity implements View.OnClickListener
{
	private TextView TVLabel;
	private TextView TVMnt;
	private TextView TVInfosCom;
	private Button BSelectCarte;
	private Button BSuivant;
	private Button BAnnuler;
	private TextView TVInfosCarte;
	private String label;
	private double mnt;
	private String devise;
	private String idCarte;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.payment);
        setLayout((LinearLayout)findViewById(R.id.LPayment));
        
        Intent intent = getIntent();
        
        label = intent.getStringExtra("label");
        mnt = intent.getDoubleExtra("mnt", 0);
        devise = intent.getStringExtra("devise");
		idCarte = intent.getStringExtra("id");
        
        
        BSelectCarte = (Button)findViewById(R.id.BSelectCarte);
        BSelectCarte.setOnClickListener(this);
        BSuivant = (Button)findViewById(R.id.BSuivant);
        BSuivant.setOnClickListener(this);
        BAnnuler = (Button)findViewById(R.id.BAnnuler);
        BAnnuler.setOnClickListener(this);
        
        TVMnt = (TextView)findViewById(R.id.TVMnt);
        // A missing amount defaults to 0, and the double prints as Java formats it, so 10 shows as
        // "10.0" followed by the currency.
        TVMnt.setText(mnt+" "+devise);
        
        TVLabel = (TextView)findViewById(R.id.TVLabel);
        if (label!=null)
        	TVLabel.setText(label);
        else
        	TVLabel.setVisibility(View.GONE);

		TVInfosCom=(TextView) this.findViewById(R.id.TVInfosComp);

		String bName = getIntent().getStringExtra("bankname");
		// Empty strings replace missing extras, since concatenating null would put the word null
		// into the text below.
		if (bName == null) 	bName = "";

		String bUrl = getIntent().getStringExtra("bankurl");
		if (bUrl == null) 	bUrl = "";

		String informations = "* " + getString(R.string.payment_bankname) + "\n" + bName + "\n\n" + "* " + getString(R.string.payment_bankurl) + "\n" + bUrl;
		SpannableString ss = new SpannableString(informations);
		// Only web addresses in the combined text become link spans; the link movement method set
		// next is what makes them respond to taps.
		Linkify.addLinks(ss, Linkify.WEB_URLS);

		TVInfosCom.setText(ss);
		TVInfosCom.setMovementMethod(LinkMovementMethod.getInstance());

		TVInfosCarte=(TextView) this.findViewById(R.id.TVCarteSelect);

		// With no card passed in, the selected-card line stays hidden until the picker returns
		// one.
		if (idCarte == null) {
			TVInfosCarte.setVisibility(View.GONE);
		}else {
			MAJInfosCarte();
		}
		
    }
    
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.BSuivant:
			if(idCarte!=null){
				Intent res = new Intent ();
				res.putExtra("id", idCarte);
				// 0 is the value of RESULT_CANCELED, so the caller reads the card id from a result
				// carrying that code.
				setResult(0,res);
				close();
			}else{
				Toast.makeText(this,getString(R.string.paiement_toast_cartenonselec), Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.BAnnuler:
			close();
			break;
		case R.id.BSelectCarte:
			Intent intent=new Intent(this, FilesActivity.class);
			intent.putExtra("picker", true);
			intent.putExtra("source", "CREDITCARD");
			intent.putExtra("modeltemp", true);
			// The source extra limits the picker to credit card entries, and onActivityResult
			// checks 2024 to recognise this reply.
			startActivityForResult(intent,2024);
			break;
		}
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
        	// Result 0 with data from request 2024 is the picker's reply carrying the chosen card
        	// id; a result 0 from any other request is ignored.
        	case 0:
        		if(requestCode==2024 && data!=null)
        		{
        			idCarte = data.getStringExtra("id");
        			MAJInfosCarte();
        		}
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
		menu.add(0, 1, 1, getString(R.string.opt_aide)).setIcon(android.R.drawable.ic_menu_help);
		return true;
	}
	
	public boolean onMenuItemSelected(int featureId, MenuItem item) 	//Gestion des clicks du menu
	{
		switch(item.getItemId())
		{
		case 1:
			Intent aide = new Intent(this, HelpActivity.class);
			// The help screen reads this shared static anchor, so it has to be set before the
			// launch.
			HelpActivity.ANCREAIDE=HelpActivity.ANCRE_PAIEMENT;
			startActivityForResult(aide, 0);
			break;
		}
		
		return super.onMenuItemSelected(featureId, item);
	}
	
	private void MAJInfosCarte(){
		// Looks the card up by id through FilesManager and shows its name after the prefix string.
		Fiche carte=FilesManager.GetFiche(idCarte);
		String s = getString(R.string.paiement_tvcarteselect) + carte.getName();
		TVInfosCarte.setText(s);
		TVInfosCarte.setVisibility(View.VISIBLE);
	}
}
