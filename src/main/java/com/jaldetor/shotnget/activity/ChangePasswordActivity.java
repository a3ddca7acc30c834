package com.jaldetor.shotnget.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jaldetor.shotnget.R;
import com.jaldetor.shotnget.util.Sec;
import com.jaldetor.shotnget.util.Var;

import java.security.NoSuchAlgorithmException;

/**
 * L'activity qui permet de changer de mot de passe.
 */
//L'interface OnClickListener est pour gérer le click sur les boutons de l'activity
public class ChangePasswordActivity extends BaseActivity implements
		View.OnClickListener {
	
	/* Les attributs du layout */
	private TextView TVMdpActu, TVNouveauMdp;
    private EditText ETMdpActu, ETNouveauMdp, ETConfirm;
    private Button BAnnuler, BValider;
    private Button BNum, BAlpha;
    
    private boolean firstRegistration;
    
    //Le mdp actuel de l'utilisateur
    private String mdpactu;
    
    //Le ProgressDialog du changement de mot de passe
    private ProgressDialog dialog;
    //Le sharedpreferences de l'activité
    private SharedPreferences prefs;
    private SharedPreferences.Editor edit;
	
	/** {@inheritDoc} */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.changepassword);
        setLayout((LinearLayout) findViewById(R.id.LChangePassword));
        
        // The extra key is "firstRegistry"; only this flag decides the result set in onDestroy.
        firstRegistration = getIntent().getBooleanExtra("firstRegistry", false);
        
        //Les attributs du layout
        TVMdpActu = (TextView) findViewById(R.id.TVMdpActu);
        TVNouveauMdp = (TextView) findViewById(R.id.TVNouveauMdp);
        BAnnuler = (Button) findViewById(R.id.BAnnuler);
        BAnnuler.setOnClickListener(this);
        BValider = (Button) findViewById(R.id.BValider);
        BValider.setOnClickListener(this);
        BAlpha = (Button) findViewById(R.id.BAlpha);
        BAlpha.setOnClickListener(this);
        BNum = (Button) findViewById(R.id.BNum);
        BNum.setOnClickListener(this);
        ETMdpActu = (EditText) findViewById(R.id.ETMdpActu);
        ETNouveauMdp = (EditText) findViewById(R.id.ETNouveauMdp);
        ETConfirm = (EditText) findViewById(R.id.ETConfirm);
        
        //On cache les claviers
        InputMethodManager imm = (InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE);
        
        if (mdpactu != null) {
        	imm.hideSoftInputFromWindow(ETMdpActu.getWindowToken(), 0);
        }
        imm.hideSoftInputFromWindow(ETNouveauMdp.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(ETConfirm.getWindowToken(), 0);
        
    	//On récupère le sharedpreferences
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		edit = prefs.edit();
        
        //On récupère le type de clavier utilisé avant
		String keyboardType = prefs.getString("mdp_keyboard_type", "alpha");
        //On met à jour le clavier
        MAJKeyboard(keyboardType);
        
        //On récupère le mdp actuel de l'user
		mdpactu = Var.security.getPwd();
		// An empty current password means none is set yet. The current-password field and its
		// label are hidden, and the new-password label shows the first-time text.
		if ("".equals(mdpactu)){
			ETMdpActu.setVisibility(View.GONE);
			TVMdpActu.setVisibility(View.GONE);
			TVNouveauMdp.setText(getString(R.string.changermdp_tvmdp_init));
		}
	}
	
	/** {@inheritDoc} */
	@Override
	public void onBackPressed() {
		close();
	}
	
	/** {@inheritDoc} */
	@Override
	protected void onDestroy() {
		//Si c'est la première inscription, on indique que l'user n'a pas été déverouillé
		Intent intent = new Intent();
		if (firstRegistration) {
			intent.putExtra("debloque", false);
			setResult(-1, intent);
		}
		super.onDestroy();
	}
	
	/** {@inheritDoc} */
	public void onClick(View v) {
		InputMethodManager imm = (InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE);
		switch (v.getId()) {
		//Si l'utilisateur a cliqué sur Annuler, on fait rien
		case R.id.BAnnuler:
			//On cache les claviers
			if (mdpactu != null) {
	        	imm.hideSoftInputFromWindow(ETMdpActu.getWindowToken(), 0);
	        }
	        imm.hideSoftInputFromWindow(ETNouveauMdp.getWindowToken(), 0);
	        imm.hideSoftInputFromWindow(ETConfirm.getWindowToken(), 0);
			//On ferme l'activity
			close();
			break;
		//Si il a cliqué sur l'un des boutons du clavier virtuel on change le type de clavier
		//On se contente ici de modifier le type d'inputType et le transformationmethod
		case R.id.BAlpha:
			MAJKeyboard("alpha");
			//Et on affiche le clavier
			if (ETMdpActu.isFocused()) {imm.showSoftInput(ETMdpActu, 0);}
			if (ETNouveauMdp.isFocused()) {imm.showSoftInput(ETNouveauMdp, 0);}
			if (ETConfirm.isFocused()) {imm.showSoftInput(ETConfirm, 0);}
			break;
		case R.id.BNum:
			MAJKeyboard("num");
			//Et on affiche le clavier
			if (ETMdpActu.isFocused()) {imm.showSoftInput(ETMdpActu, 0);}
			if (ETNouveauMdp.isFocused()) {imm.showSoftInput(ETNouveauMdp, 0);}
			if (ETConfirm.isFocused()) {imm.showSoftInput(ETConfirm, 0);}
			break;
		case R.id.BValider:
			// onCreateDialog builds the dialog once. onPrepareDialog runs on every showDialog(0),
			// so each press of Valider starts one change thread.
			showDialog(0);
			break;
		}
	}
	
	/** {@inheritDoc} */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, 1, 1, getString(R.string.opt_aide)).setIcon(android.R.drawable.ic_menu_help);
		return true;
	}

	/** {@inheritDoc} */
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch (item.getItemId()) {
		case 1:
			Intent intent = new Intent(this, HelpActivity.class);
			HelpActivity.ANCREAIDE = HelpActivity.ANCRE_CHANGER_MDP;
			startActivity(intent);
			break;
		}
		return super.onMenuItemSelected(featureId, item);
	}
	
	/** {@inheritDoc} */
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
			if (!mdpOk) {
				close();
			}
			break;
		}
	}
	
	/**
	 * Mettre à jour le clavier
	 * @param type le nouveau type du clavier
	 */
	private void MAJKeyboard(String type) {
		// The cursor of the focused field is saved here and put back after the input type changes
		// below.
		int pos = 0;
		//On libère les datas du précédent type
		if (ETMdpActu.isFocused()) {pos = ETMdpActu.getSelectionStart();}
		else if (ETNouveauMdp.isFocused()) {pos = ETNouveauMdp.getSelectionStart();}
		else if (ETConfirm.isFocused()) {pos = ETConfirm.getSelectionStart();}
		
		//On charge les données du nouveau clavier
		if (type.equals("alpha")) {
        	ETMdpActu.setInputType(InputType.TYPE_CLASS_TEXT);
        	ETNouveauMdp.setInputType(InputType.TYPE_CLASS_TEXT);
        	ETConfirm.setInputType(InputType.TYPE_CLASS_TEXT);
		}else {
			ETMdpActu.setInputType(InputType.TYPE_CLASS_PHONE);
        	ETNouveauMdp.setInputType(InputType.TYPE_CLASS_PHONE);
        	ETConfirm.setInputType(InputType.TYPE_CLASS_PHONE);
		}
    	// Masking is set on all three fields for both keyboards, after the input type (which can
    	// replace it), so the text stays hidden after a switch.
    	ETMdpActu.setTransformationMethod(new PasswordTransformationMethod());
		ETNouveauMdp.setTransformationMethod(new PasswordTransformationMethod());
		ETConfirm.setTransformationMethod(new PasswordTransformationMethod());
		//On sélectionne le bon EditText et on le met à jour l'offset
		if (ETMdpActu.isFocused()) {
			ETMdpActu.setSelection(pos);
		}
		else if (ETNouveauMdp.isFocused()) {
			ETNouveauMdp.setSelection(pos);
		}
		else if (ETConfirm.isFocused()) {
			ETConfirm.setSelection(pos);
		}
		
		// Saved so the next opening starts with the same keyboard.
		edit.putString("mdp_keyboard_type", type);
		edit.commit();
	}
	
	/** {@inheritDoc} */
	@Override
    protected Dialog onCreateDialog(int id) {
        dialog = new ProgressDialog(this);
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.setMessage(getString(R.string.changermdp_progresstitle));
        dialog.setCancelable(true);
        return dialog;
    }
 
    /** {@inheritDoc} */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
    	//On définit si la barre est en "loading" ou si on peut voir le pourcentage
        this.dialog.setIndeterminate(true);
        //On dit au ProgressDialog qu'elle est UI, en le faisant géré par un Handler
    	HChargement mHandler = new HChargement();
        // A new thread on every prepare. Its result reaches the UI only through the Handler's
        // message.
        TChargement thread = new TChargement(this, mHandler);
        thread.start();
    }
    
    /**
     * Changer de mot de passe
     */
    private class TChargement extends Thread{

		//Le handler du changement de mot de passe
    	private Handler h;
    	//Le contexte de l'activité
    	private Context c;
        public TChargement(Context c, Handler h){ 
            super(); 
            this.h = h;
            this.c = c;
        } 
        public void run() {
            // The Bundle always carries "message". "debloque" is added only when the new password
            // was saved.
            Message msg = h.obtainMessage(); //Créé l'objet
			Bundle b = new Bundle();
		    
			//On initialise notre message
			String message = c.getString(R.string.toast_effectue);
			boolean ok = false;
			
			//Et on change le pwd
			if (!"".equals(mdpactu)) {
            	String essai = ETMdpActu.getText().toString();
            	if (essai.length() != 0) {
	            	//On encode la tentative de mot de passe de façon à pouvoir tester avec
	            	essai = Sec.transformerPwd(Var.security.getsalt(), essai);
	            	//S'ils sont pareils, on continue
	            	if (essai.equals(mdpactu)) {
	            		ok = true;
	            	}else {
	            		message = c.getString(R.string.changermdp_toastmdpactufaux);
	            	}
            	}else {
            		message = c.getString(R.string.changermdp_toastmdpvide);
            	}
            }else {
            	ok = true;
            }
			
			if (ok) {
            	String mdp = ETNouveauMdp.getText().toString();
            	String confirm = ETConfirm.getText().toString();
            	if (mdp.length() != 0 &&
            			confirm.length() != 0) {
	            	if (mdp.equals(confirm)) {
	            		try {
	    					// A new salt is made for every change and set before the password. The
	    					// keys are rechecked after both, then everything is saved.
	    					Var.security.setSalt(Sec.generateSalt());
							Var.security.setPwd(mdp);
							//On dit à security qu'il faut rechecker les keys en passant le contexte
							Var.security.checkKeys(c);
							//Et on sauvegarde toutes ces nouvelles clés
							com.jaldetor.shotnget.data.SecurityManager.SauvegarderSecurity(c, null, true);
							// A first registration opens a new, empty vault: no unlock loads it.
							if (firstRegistration) Var.ListeFiches = new java.util.ArrayList<com.jaldetor.shotnget.data.Fiche>();
							//On cache les claviers
							InputMethodManager imm = (InputMethodManager) ChangePasswordActivity.this.getSystemService(INPUT_METHOD_SERVICE);
				            if (mdpactu != null) {
				            	imm.hideSoftInputFromWindow(ETMdpActu.getWindowToken(), 0);
				            }
							imm.hideSoftInputFromWindow(ETNouveauMdp.getWindowToken(), 0);
							imm.hideSoftInputFromWindow(ETConfirm.getWindowToken(), 0);
							b.putBoolean("debloque", true);
	    				} catch (NoSuchAlgorithmException e) {
	    					// On this error "debloque" stays unset, so the handler shows the error
	    					// and keeps the screen open.
	    					message = c.getString(R.string.erreur);
	    				}
	            	}else {
	            		message = c.getString(R.string.changermdp_toastmdpdifferent);
	            	}
            	}else {
            		message = c.getString(R.string.changermdp_toastmdpvide);
            	}
			}
            b.putString("message", message);
            msg.setData(b);
            
            h.sendMessage(msg);
        }
    }
    
    /**
     * Modifier l'interface après le changement de mot de passe
     */
    private class HChargement extends Handler {
		@Override
		public void handleMessage(Message msg)
				{
			// Récupération du Bundle
			Bundle b = msg.getData();
			// Récupération de la chaine
			String message = b.getString("message");
			// getBoolean gives false when "debloque" is absent, which is every failed attempt.
			boolean debloque = b.getBoolean("debloque");
			
			//On ferme le dialog
			dismissDialog(0);
			Toast.makeText(ChangePasswordActivity.this, message, Toast.LENGTH_SHORT).show();
			
			//Si le mot de passe a été changé, on déverouille l'user
			if (debloque) {
				//On indique que l'user peut continuer
				Intent resultDebloque = new Intent();
				resultDebloque.putExtra("debloque", true);
				// Code 2 with debloque true is what the callers' case 2 in onActivityResult reads.
				// If it is false there, that screen closes.
				setResult(Var.ResultMDP, resultDebloque);
				//On ferme l'activity
				close();
			}
		}
	}
}
