package com.jaldetor.shotnget.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jaldetor.shotnget.R;
import com.jaldetor.shotnget.data.FilesLoader;
import com.jaldetor.shotnget.data.PasswordManager;
import com.jaldetor.shotnget.data.StatsManager;
import com.jaldetor.shotnget.thread.SynchroThread;
import com.jaldetor.shotnget.util.Var;

import java.util.Date;

/**
 * Classe de gestion de l'activité de déverrouillage par mot de passe
 *
 */
public class PasswordActivity extends BaseActivity implements DialogInterface.OnCancelListener
{
	private ProgressDialog dialog;
	private TextView TVTexte;					//Texte principal de la fenetre
	private TextView TVTps;						//Mnuteur de blocage
	private TextView TVMdpLabel;
	private EditText ETMdp;
	private Button BAlpha;
	private Button BNum;
	private Button BDeverouiller;
	private ImageView IVAlert;					//Icone d'alerte déclaré afin de premettre son "clignotement"
	private Handler HAttente;
	private Handler HImage;
	private SharedPreferences prefs;			//Stockage des préférences
	private SharedPreferences.Editor edit;
	private long tpsdebutblocage;
	private final int imageTick = 500;			//Délais de "clignotement" de l'icone d'alerte
	private int nbessai = 0;								//Compteur d'essai pour le déblocage
	private boolean debloque = false;					//Boolean d'affectation de déblocage (au besoin)
	private HUnlock hUnlock;
	/**
	 * Runs once per second while blocked. Times are whole seconds since the epoch, the same unit
	 * as the stored "tpsdebutblocage".
	 */
	private Runnable HAttenteUp = new Runnable() {			//Gestion affichage du compteur
		@Override
		public void run() {
			long tpsactu = (new Date()).getTime()/1000;
			long tpspasse = tpsactu - tpsdebutblocage;
			if(tpspasse>=Var.TPS_ATTENTE_DEBLOCAGE)
			{
				// Resetting the start to 0 makes a later onCreate compute a huge elapsed time, so
				// the screen opens unblocked.
				edit.putLong("tpsdebutblocage",0);
				edit.commit();
				TVTexte.setText(R.string.mdp_textedev);
				TVTps.setVisibility(View.GONE);
				TVMdpLabel.setVisibility(View.VISIBLE);
				ETMdp.setVisibility(View.VISIBLE);
				BDeverouiller.setVisibility(View.VISIBLE);
				// The listener is reattached because Essais removed it when the block started.
				BDeverouiller.setOnClickListener(new OnBDevClick());
				// The user gets the full number of attempts again after the wait.
				nbessai = 0;
				try {
					finalize();
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
			else
			{
				// Shows the remaining time, e.g. 30 s elapsed out of 300 displays Minuteur(270) =
				// "04m 30s".
				TVTps.setText(Minuteur(Var.TPS_ATTENTE_DEBLOCAGE-tpspasse));
				// This reposting is the only thing that keeps the countdown going until the branch
				// above is reached.
				HAttente.postDelayed(this, 1000);
			}
		}
	};
	/**
	 * Toggles the icon every 500 ms, so one full blink takes 1 s. It reposts itself until the
	 * screen is destroyed.
	 */
	private Runnable HImageUp = new Runnable() {			//Gestion de clignottement de l'icone d'alerte
		@Override
		public void run() {
			if(IVAlert.getVisibility()==View.VISIBLE)
				IVAlert.setVisibility(View.INVISIBLE);
			else
				IVAlert.setVisibility(View.VISIBLE);
			HImage.postDelayed(this, imageTick);
		}
	};
	private int dialog_actu = -1;
	
	PasswordManager pwdManager;
	
	/**
	 * onCancel acts only when dialog_actu equals this value. dialog_actu starts at -1.
	 */
	private static final int DEV_DIALOG = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.password);
		setLayout((LinearLayout)findViewById(R.id.LPassword));

		// The import notice is shown only when the caller passes "import" = true.
		boolean bImport = getIntent().getBooleanExtra("import", false);
		
		if (!bImport)
			findViewById(R.id.TVImport).setVisibility(View.GONE);
		
		IVAlert = (ImageView)findViewById(R.id.IVAlert);
		IVAlert.setImageResource(android.R.drawable.ic_dialog_alert);
		HImage = new Handler();
		HImage.removeCallbacks(HImageUp);
		HImage.postDelayed(HImageUp, imageTick);
		TVTexte = (TextView)findViewById(R.id.TVTexte);
		TVTps = (TextView)findViewById(R.id.TVTps);
		TVMdpLabel = (TextView)findViewById(R.id.TVMdpLabel);
		ETMdp = (EditText)findViewById(R.id.ETMdp);
		BAlpha = (Button)findViewById(R.id.BAlpha);
		BAlpha.setOnClickListener(new OnBAlphaClick());
		BNum = (Button)findViewById(R.id.BNum);
		BNum.setOnClickListener(new OnBNumClick());
		BDeverouiller = (Button)findViewById(R.id.BDeverouiller);
		BDeverouiller.setOnClickListener(new OnBDevClick());
		
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		edit = prefs.edit();
		String keyboardtype = prefs.getString("mdp_keyboard_type", "alpha");
		// Must come after ETMdp and edit are assigned, because MAJKeyboard reads the field and
		// writes the preference.
		MAJKeyboard(keyboardtype);
		
		// The block start is persisted, so a block survives restarting the activity. The default 0
		// means no block is active.
		tpsdebutblocage = prefs.getLong("tpsdebutblocage", 0);
		long tpsactu = (new Date()).getTime()/1000;
		long tpspasse = tpsactu - tpsdebutblocage;
		// Opens directly in the blocked state, with the input hidden and the countdown running.
		if(tpspasse<Var.TPS_ATTENTE_DEBLOCAGE)
		{
			TVTexte.setText(R.string.mdp_textebloc);
			TVTps.setVisibility(View.VISIBLE);
			TVMdpLabel.setVisibility(View.GONE);
			ETMdp.setVisibility(View.GONE);
			BDeverouiller.setVisibility(View.GONE);
			HAttente = new Handler();
			HAttente.removeCallbacks(HAttenteUp);
			HAttente.postDelayed(HAttenteUp, 1000);
		}
	}
	
	@Override
	public void onBackPressed() {
		Fermer();
	}
	
	@Override
	protected void onDestroy() {
		HImage.removeCallbacks(HImageUp);
		super.onDestroy();
	}
	
	/**
	 * Hides the keyboard and returns the shared dialog field, whatever the id.
	 */
	protected Dialog onCreateDialog(int id) 
	{
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(ETMdp.getWindowToken(), 0);
		
		return dialog;
	}
	
	/**
	 * Only cancelling DEV_DIALOG closes the screen, and it reports the screen as still locked.
	 */
	public void onCancel(DialogInterface dialog)
	{
		switch (dialog_actu)
		{
		case DEV_DIALOG:
			debloque = false;
			Fermer();
			break;
		}
	}
	
	/**
	 * Returns result code 2 with "debloque". Parent screens read that extra on code 2.
	 */
	private void Fermer()
	{
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(ETMdp.getWindowToken(), 0);
		Intent intentRetour = new Intent (); //Intent de retour
		intentRetour.putExtra("debloque", debloque); //Envoi si l'application est déverouillé ou non
		setResult(Var.ResultMDP, intentRetour); //Envoi du resultat (en fonction du comportement de l'application parent un callback sera effectué ou non)
		// When still locked, the result is replaced by RESULT_OK with the same extra before
		// closing.
		if(debloque)
		{
			// Files are loaded only if no list exists yet. Otherwise the screen closes at once.
			if (Var.ListeFiches==null)
			{
				FilesLoader filesLoader = new FilesLoader(PasswordActivity.this);
				filesLoader.load(new Handler()
				{
					public void handleMessage(Message msg)
					{
						boolean loaded = msg.getData().getBoolean("loaded");

						// On success, sets the loaded flag, starts synchronisation and records
						// activity stats before closing.
						if (loaded)
						{
							Var.LOADED = true;

							SynchroThread tSyncro = new SynchroThread(PasswordActivity.this);
							tSyncro.start();

							finish();	//Fermeture de l'activité

							//Creation des statistiques d'activité
							StatsManager.addActiv(PasswordActivity.this);

							close();
						}
						else
						{
							// On load failure the screen only finishes, after a toast.
							Toast.makeText(PasswordActivity.this, getString(R.string.erreur), Toast.LENGTH_LONG).show();
							finish();
						}
					}
				});
			}
			else
			{
				//Fermeture de l'activité
				close();
			}
		}
		else
		{
			//Fermeture de l'activité
			setResult(RESULT_OK, intentRetour);
			close();
		}
	}

	/**
	 * Acts only while the field is visible, so the keyboard cannot be changed during a block.
	 */
	private class OnBAlphaClick implements View.OnClickListener		//Classe de gestion du click sur le bouton BAlpha afin de passer le clavier du mot de passe en alphabétique
	{
		public void onClick(View v) {
			if(ETMdp.getVisibility()==View.VISIBLE)
			{
				MAJKeyboard("alpha");
				ETMdp.requestFocus();
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(ETMdp, 0);
			}
		}
	}
	
	private class OnBNumClick implements View.OnClickListener		//Classe de gestion du click sur le bouton BNum afin de passer le clavier du mot de passe en numérique
	{
		public void onClick(View v) {
			if(ETMdp.getVisibility()==View.VISIBLE)
			{
				MAJKeyboard("num");
				ETMdp.requestFocus();
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(ETMdp, 0);
			}
		}
	}
	
	/**
	 * Each click makes a new handler and PasswordManager. The result comes back asynchronously
	 * through HUnlock.
	 */
	private class OnBDevClick implements View.OnClickListener		//Classe de gestion du click sur le bouton BDeverrouiller afin d'appeler la fonction de vérification de mot de passe
	{
		public void onClick(View v) 
		{
			hUnlock = new HUnlock();
			pwdManager = new PasswordManager(PasswordActivity.this, hUnlock);
			pwdManager.unlock(ETMdp.getText().toString());
		}
	}
	
	/**
	 * Messages without "fin" = true are ignored. An empty password (1) does not count as an
	 * attempt; only a wrong one (2) does. Other codes do nothing.
	 */
	private class HUnlock extends Handler
	{
		@Override
		public void handleMessage(Message msg)
		{
			Bundle b =  msg.getData();
			
			boolean fin = b.getBoolean("fin", false);
			
			if (fin)
			{
				int erreur = b.getInt("erreur", 0);
				
				switch (erreur)
				{
				case 0:		//Mot de passe correct
					Var.TPS_HOME = 0;
					debloque = true;
					Fermer();
					break;
				case 1:		//Mot de passe vide
					Toast.makeText(PasswordActivity.this, getString(R.string.toast_mdp_vide), Toast.LENGTH_LONG).show();
					break;
				case 2:		//Mot de passe erroné
					Toast.makeText(PasswordActivity.this, getString(R.string.toast_mdp_error), Toast.LENGTH_LONG).show();
					Essais();
					break;
				}
				
				// Released after every final message, whatever the error code.
				pwdManager.free();
			}
		}
	}
	
	/**
	 * Counts a wrong password and clears the field. When the count reaches exactly NB_ESSAIS_MAX,
	 * it starts a block of TPS_ATTENTE_DEBLOCAGE seconds.
	 */
	private void Essais()			//Déclanchement des essais de mdp
	{
		nbessai++;
		ETMdp.setText("");
		if(nbessai==Var.NB_ESSAIS_MAX)
		{
			TVTexte.setText(getString(R.string.mdp_textebloc));
			TVMdpLabel.setVisibility(View.GONE);
			TVTps.setVisibility(View.VISIBLE);
			TVTps.setText(Minuteur(Var.TPS_ATTENTE_DEBLOCAGE));
			ETMdp.setVisibility(View.GONE);
			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(ETMdp.getWindowToken(), 0);
			BDeverouiller.setVisibility(View.GONE);
			// Removing the listener stops further attempts until HAttenteUp restores it.
			BDeverouiller.setOnClickListener(null);
			tpsdebutblocage = (new Date()).getTime()/1000;
			// Committed at once so the block still applies if the app is restarted.
			edit.putLong("tpsdebutblocage", tpsdebutblocage);
			edit.commit();
			HAttente = new Handler();
			HAttente.removeCallbacks(HAttenteUp);
			HAttente.postDelayed(HAttenteUp, 1000);
		}
	}
	
    /**
     * Formats seconds as two-digit parts and omits zero parts. For example, 3725 gives h=1, l=125,
     * m=2, s=5, so "01h 02m 05s". 0 gives "".
     */
    private String Minuteur(long secondes)		//Fonction de création du minuteur à afficher (au format h m s)
    {
    	String tps = "";
    	long h = secondes / 3600;
    	long l = secondes - (h*3600);
    	long m = l/60;
    	long s = l - (m*60);
    	if(h!=0)
    	{
    		if(h<10)
    		{
    			tps += "0"+h+"h ";
    		}
    		else
    		{
    			tps += h+"h ";
    		}
    	}
    	if(m!=0)
    	{
    		if(m<10)
    		{
    			tps += "0"+m+"m ";
    		}
    		else
    		{
    			tps += m+"m ";
    		}
    	}
		if(s!=0)
		{
			if(s<10)
			{
				tps += "0"+s+"s";
			}
			else
			{
				tps += s+"s ";
			}
		}
    	return tps;
    }
    
    /**
     * The field stays masked under both types. "alpha" selects a text keyboard; any other value
     * selects a phone keypad.
     */
    private void MAJKeyboard(String typeNew)
	{
    	// The caret position is read before the type change and restored after it.
    	int pos = ETMdp.getSelectionStart();
    	if(typeNew.equals("alpha"))
    	{
    		ETMdp.setInputType(InputType.TYPE_CLASS_TEXT);
    	}
    	else
    	{
    		ETMdp.setInputType(InputType.TYPE_CLASS_PHONE); 
    	}
    	// After the input type, which can replace the masking.
    	ETMdp.setTransformationMethod(new PasswordTransformationMethod());
    	ETMdp.setSelection(pos);
    	// Persisted so the next onCreate reopens with the same keyboard (default "alpha").
    	edit.putString("mdp_keyboard_type", typeNew);
    	edit.commit();
	}
}
