package com.jaldetor.shotnget.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;

import com.jaldetor.shotnget.R;
import com.jaldetor.shotnget.util.DefaultWebViewClient;
import com.jaldetor.shotnget.util.Var;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * L'Activity des CGU. Cette Activity propose soit d'accepter/refuser les CGU si c'est la première ouverture 
 * ou qu'elles ont été modifiées, soit juste de les consulter.
 */
public class CGUActivity extends BaseActivity {
	
	//La webview dans laquelle les conditions vont s'afficher
	private WebView WVConditions;
	//Les boutons
	private Button BAccepter, BRefuser, BFermer;
	//Le ProgressDialog
	private ProgressDialog dialog;
	
	//Si cetle activity à été créée pour juste afficher les conditions d'utilisation
	private boolean consultation;
	
	//Vrai si on affiche les CGU de l'application
	private boolean certphoneCGU;
	
	//L'url vers les CGU
	private String url;
	
	/** {@inheritDoc} */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The extra "consultation" picks the mode: true shows only Fermer, false shows Accepter
		// and Refuser. Absent extras read as false, and url may be null.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cgu);
        setLayout((LinearLayout) findViewById(R.id.LCgu));
		
        consultation = getIntent().getBooleanExtra("consultation", false);
        certphoneCGU = getIntent().getBooleanExtra("certphoneCGU", false);
        url = getIntent().getStringExtra("url");
        
        WVConditions = (WebView) findViewById(R.id.WVConditions);
        //On va simplement afficher du texte donc on désactive javascript et les caches
        WVConditions.getSettings().setJavaScriptEnabled(false);
        WVConditions.getSettings().setAppCacheEnabled(false);
        WVConditions.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        //On ajoute un webviewclient qui cache le pd lorsque la page a été chargée
        DefaultWebViewClient webviewclient = new DefaultWebViewClient(this) {
        	@Override
        	public void onPageFinished(WebView view, String url) {
        		// Checked because onPostExecute may already have dismissed the dialog when there
        		// was nothing to load.
        		if (dialog.isShowing()) {
        			dialog.dismiss();
        		}
        		super.onPageFinished(view, url);
        	}
        };
        WVConditions.setWebViewClient(webviewclient);
        
        BAccepter = (Button) findViewById(R.id.BAccepter);
        BRefuser = (Button) findViewById(R.id.BRefuser);
        BFermer = (Button) findViewById(R.id.BFermer);
        
        if (consultation) {
        	BFermer.setOnClickListener(new OnBFermerClick());
        	BAccepter.setVisibility(View.GONE);
        	BRefuser.setVisibility(View.GONE);
        }else {
        	BAccepter.setOnClickListener(new OnBAccepterClick());
        	BRefuser.setOnClickListener(new OnBRefuserClick());
        	BFermer.setVisibility(View.GONE);
        }
        
        // Must stay last: execute() runs onPreExecute on this thread, which creates the dialog
        // that the web client's onPageFinished and onPostExecute dismiss.
        new LoadingTask(this).execute();
	}
	
	/** {@inheritDoc} */
	@Override
	public void onBackPressed() {
		// Outside consultation mode, leaving with Back counts as a refusal: result code 1 with
		// accepter false, the same as Refuser.
		if (!consultation) {
			Intent intent = new Intent();
			intent.putExtra("accepter", false);
			setResult(Var.ResultCGU, intent);
		}
		close();
	}
	
	/** {@inheritDoc} */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		switch (resultCode) {
		// A child returning -1 makes this screen return -1 and close too, so the whole chain
		// unwinds. Code 2 must come with data holding "debloque".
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
            // HelpActivity reads its anchor from this static field, so it must be set before the
            // activity starts.
            HelpActivity.ANCREAIDE = HelpActivity.ANCRE_CGU;
            startActivityForResult(intent, 0);
            break;
        }
        return super.onMenuItemSelected(featureId, item);
    }
	
	/**
	 * Teste si les CGU ont déjà été acceptées
	 * @param a L'Activity courante
	 * @return vrai si elles ont déjà été acceptées, faux sinon
	 */
	public static boolean CheckCGU(Activity a) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(a);
		// 0 means never accepted. Any stored value other than Var.VERSION_CGU, such as an older
		// version, asks for acceptance again.
		int checkCGU = prefs.getInt("versionCGUChecked", 0);
		
		if (checkCGU != Var.VERSION_CGU) {
			Intent cguintent = new Intent(a, CGUActivity.class);
			cguintent.putExtra("consultation", false);
	    	cguintent.putExtra("certphoneCGU", true);
	    	// Returns at once. The answer arrives later in the caller's onActivityResult as code 1
	    	// with the extra "accepter".
	    	a.startActivityForResult(cguintent, 0);
	    	return false;
		}
		return true;
	}
	
	/**
	 * Un AsyncTask pour charger les conditions dans la webview sans bloquer l'UI
	 */
	 private class LoadingTask extends AsyncTask<Void, Void, String> {
		 
		 //L'activity courante
         private final Activity activity;
 
         /**
          * @param activity L'activity courante
          */
         public LoadingTask(Activity activity) {
                 this.activity = activity;
         }
         
         /** {@inheritDoc} */
         @Override
         protected void onPreExecute() {
     		//On initialise le progress dialog
     		dialog = new ProgressDialog(activity);
     		dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
     		dialog.setMessage(activity.getString(R.string.chargement_label));
     		dialog.setCancelable(false);
     		dialog.setIndeterminate(true);
     		
     		//On l'affiche
     		dialog.show();
         }
 
         /** {@inheritDoc} */
         @Override
         protected String doInBackground(Void... params) {
        	 //On va afficher les conditions d'utilisation écrites directement dans la webview
        	 if (certphoneCGU) {
        		 //On charge les CGU depuis raw/cgu
        		 int resNum = getResources().getIdentifier(getPackageName() + ":raw/cgu", null, null);
        		 InputStream inputStream = getResources().openRawResource(resNum);
        		 
	             try {
	            	 String ligne;
	            	 String data = "";
		             // Lecture du fichier txt
		             BufferedReader buffer = new BufferedReader(new InputStreamReader(inputStream));
	                 /*Tant que le buffer n'est pas vide*/ 
		             while ((ligne = buffer.readLine()) != null){
		            	 // readLine drops line endings, so the lines are joined with a space.
		            	 data = data + ligne + " ";
		             }
		             // loadData takes the text like a URL, so '%', '#' and '?' are
		             // percent-encoded. '%' goes first so the escapes added after it are not
		             // encoded twice: "50% #1" becomes "50%25 %231".
		             return data.replace("%", "%25").replace("#", "%23").replace("\\", "%5C").replace("?", "%3f");
	             } catch ( IOException ioe ){
		             Log.i("", ioe.toString() + "");;
	             } finally {
		             try { inputStream.close(); } catch (IOException e) {}
	             }
        	 }
        	 // null when certphoneCGU is false or the read failed. onPostExecute then only closes
        	 // the dialog, unless a url was given.
        	 return null;
         }
 
         /** {@inheritDoc} */
         @Override
         protected void onPostExecute(String result) {
        	 //S'il faut en fait simplement charger une page contenant les CGU, on charge l'url donnée
        	 if (url != null) {
        		 // A given url always wins over text read from raw/cgu.
        		 WVConditions.loadUrl(url);
        	 }else {
        		//S'il n'y a pas de données, on ferme le progress dialog et on fait rien
            	if (result == null) {
                    if (dialog.isShowing()) {
                            dialog.dismiss();
                    }
                    return;
                }
                //On affiche les conditions dans la webview
                WVConditions.loadData(result, "text/html; charset=UTF-8", "UTF-8");
        	 }
         }
	 }
	 
	 //Les 3 classes suivantes gèrent le clic sur les boutons de l'activity
	 
	 /**
	  * L'OnClick du bouton "Accepter"
	  */
	 private class OnBAccepterClick implements View.OnClickListener {

     	/*Lorsque le bouton Accepter se fait cliquer*/
			public void onClick(View v) {
				Intent intent = new Intent();
				//Si on affiche les CGU de l'app. on met dans le sharedpreferences principal que l'user les a accepté
				if (certphoneCGU) {
					// Storing the accepted version makes CheckCGU return true until
					// Var.VERSION_CGU changes. commit writes it before the screen closes.
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(CGUActivity.this);
		        	SharedPreferences.Editor editor = prefs.edit();
		        	editor.putInt("versionCGUChecked", Var.VERSION_CGU);
		        	editor.commit();
		        	//Et on renvoie que les CGU ont été acceptées à l'activity demandeuse
		        	intent.putExtra("accepter", true);
		        	// The app's own CGU answer uses code 1. Other CGU answer with code 0, both
		        	// with accepter true.
		        	setResult(Var.ResultCGU, intent);
				}else {
					intent.putExtra("accepter", true);
		        	setResult(0, intent);
				}
				close();
			}
     }
	 /**
	  * L'OnClick du bouton "Refuser"
	  */
     private class OnBRefuserClick implements View.OnClickListener {

     	/*Lorsque le bouton "Refuser" se fait cliquer*/
			public void onClick(View v) {
				//On indique que l'user a refusé les CGU et on ferme l'activity
				Intent intent = new Intent();
				intent.putExtra("accepter", false);
		        // A refusal leaves the stored version alone, so CheckCGU asks again next time.
		        setResult(Var.ResultCGU, intent);
		        close();
			}
     }
     /**
	  * L'OnClick du bouton "Fermer"
	  */
     private class OnBFermerClick implements View.OnClickListener {

    	/*Lorsque le bouton "Fermer" se fait cliquer*/
		public void onClick(View v) {
			Intent intent = new Intent();
			// Code 1 without an "accepter" extra, so a caller reading it gets its own default.
			setResult(Var.ResultCGU, intent);
	        close();
		}
     }
}
