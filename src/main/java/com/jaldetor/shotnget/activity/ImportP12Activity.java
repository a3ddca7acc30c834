/*
 * Imports a PKCS#12 identity, meaning a private key with its certificate chain, into a Fiche the
 * user picks. The launching intent supplies the source, either a file path or raw bytes, and can
 * prefill the password. The file button opens FileSelectionActivity, and onActivityResult stores
 * the chosen Fiche. The import button then starts ImportP12Task, which shows a progress dialog and
 * loads the store off the UI thread. The task adds certificate and key params to the Fiche under
 * one new group id, saves it, and returns a code that onPostExecute turns into a message dialog.
 */
package com.jaldetor.shotnget.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.jaldetor.shotnget.R;
import com.jaldetor.shotnget.cmd.PasswordChecker;
import com.jaldetor.shotnget.data.DataManager;
import com.jaldetor.shotnget.data.Fiche;
import com.jaldetor.shotnget.data.FilesManager;
import com.jaldetor.shotnget.data.Param;
import com.jaldetor.shotnget.util.DialogFactory;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

public class ImportP12Activity extends BaseActivity {

	/**
	 * Intent extra keys: KEY_DATA, KEY_PATH and KEY_PASSWORD are read in onCreate, and KEY_RESULT
	 * is written into the result intent after a successful import.
	 */
	public static final String KEY_DATA = "data";
	public static final String KEY_PATH = "path";
	public static final String KEY_PASSWORD = "password";
	public static final String KEY_RESULT = "result";
	
	/**
	 * RESULT_NOK is compared in onActivityResult, where it is read together with the boolean extra
	 * "debloque".
	 */
	public static final int RESULT_OK = RESULT_FIRST_USER;
	public static final int RESULT_NOK = RESULT_FIRST_USER + 1;
	
	/**
	 * Only this request code is treated as a Fiche choice; every other request code falls to the
	 * result-code switch.
	 */
	private static final int REQUEST_FICHE = 2000 + 32;
	
	private TextView fileTextView;
	private EditText passwordEditText;
	private CheckBox renforcedCheckBox;
	
	/**
	 * Only one source is used per import: when p12Path is non-null it is chosen and data is
	 * ignored.
	 */
	private String p12Path;
	private byte[] data;
	
	/**
	 * Stays null until a selection returns, and an import attempted while it is null ends with
	 * RESULT_FILE_NOT_SELECTED.
	 */
	private Fiche file;
	
	
    /** Called when the activity is first created. */
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		
        super.onCreate(savedInstanceState);
        setContentView(R.layout.importp12);
        
        fileTextView = (TextView)findViewById(R.id.fileTextView);
        passwordEditText = (EditText)findViewById(R.id.passwordEditText);
        renforcedCheckBox = (CheckBox)findViewById(R.id.renforcedCheckBox);
        
        Button fileButton = (Button)findViewById(R.id.fileButton);
        fileButton.setOnClickListener(new OnSelectFileClick());
        
        Button importButton = (Button)findViewById(R.id.importButton);
        importButton.setOnClickListener(new OnImportClick());
        
        Intent i = getIntent();
        p12Path = i.getStringExtra(KEY_PATH);
        data = i.getByteArrayExtra(KEY_DATA);
        String password = i.getStringExtra(KEY_PASSWORD);
        if(password != null){
        	passwordEditText.setText(password);
        }
        
        PasswordChecker.checkPassword(this);
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch(requestCode){
		case REQUEST_FICHE :
			
			// A selection that returns no intent is treated as no choice, so the previous Fiche
			// and its label stay.
			String ficheName = data == null ? null : data.getStringExtra("id");
			
			if(ficheName != null){
				Fiche file = FilesManager.GetFiche(ficheName);
				// An id that GetFiche cannot resolve also leaves the earlier selection untouched.
				if(file != null){
					this.file = file;
					fileTextView.setText(this.file.getName());
				}
			}
			break;
		default:
			// For other request codes, RESULT_NOK closes the activity unless "debloque" is true,
			// Activity.RESULT_OK always closes it, and any other result code is ignored.
			switch(resultCode){
				case RESULT_NOK:{
					boolean mdpOk = data.getBooleanExtra("debloque", false);
					if(!mdpOk) { close(); }
					break;
				}
				case Activity.RESULT_OK:
					close();
					break;
			}
			break;
		}
	}
	
	
	private class OnSelectFileClick implements View.OnClickListener{

		@Override
		public void onClick(View v) {
			Intent i = new Intent(getApplicationContext(), FileSelectionActivity.class);
			i.putExtra("fileType", "IDENTITY");
			
			startActivityForResult(i, REQUEST_FICHE);
		}
		
	}
	
	private class OnImportClick implements View.OnClickListener{

		@Override
		public void onClick(View v) {
			// The password text, checkbox state and current Fiche are captured at click time, so
			// later edits do not affect a running task.
			if(p12Path != null){
				new ImportP12Task(ImportP12Activity.this, p12Path, passwordEditText.getText().toString(), renforcedCheckBox.isChecked(), file).execute();
			}
			else{
				new ImportP12Task(ImportP12Activity.this, data, passwordEditText.getText().toString(), renforcedCheckBox.isChecked(), file).execute();
			}
		}

	}
	
	private class ImportP12Task extends AsyncTask<Void, Void, Integer>{

		/**
		 * Codes returned by doInBackground and mapped to messages in onPostExecute. Inside the
		 * task, RESULT_OK means this value 1 and hides the activity's RESULT_OK.
		 */
		private static final int RESULT_FILE_NOT_SELECTED = 2;
		private static final int RESULT_FILE_HAS_CERTIFICATE = 3;

		private static final int RESULT_OK = 1;
		private static final int RESULT_CANNOT_OPEN_P12 = 5;
		
		private final Activity activity;
		private final String p12Path;
		private final byte[] data;
		private final String password;
		private ProgressDialog dialog;
		private final Fiche file;
		private final boolean renforced;
		
		public ImportP12Task(Activity activity, String p12Path, String password, boolean renforced, Fiche file){
			this(activity, p12Path, null, password, renforced, file);
		}
		
		public ImportP12Task(Activity activity, byte[] data, String password, boolean renforced, Fiche file){
			this(activity, null, data, password, renforced, file);
		}
		
		/**
		 * Called by the two narrower constructors, so exactly one of p12Path and data is passed as
		 * null by them.
		 */
		public ImportP12Task(Activity activity, String p12Path, byte[] data, String password, boolean renforced, Fiche file){
			this.activity = activity;
			this.p12Path = p12Path;
			this.data = data;
			this.password = password;
			this.renforced = renforced;
			this.file = file;
		}
		
		@Override
		protected void onPreExecute() {
			dialog = new ProgressDialog(activity);
			
			// The dialog cannot be cancelled, so the user waits until onPostExecute dismisses it.
			dialog.setCancelable(false);
			dialog.setIndeterminate(true);
			dialog.setMessage(activity.getString(R.string.inportp12_importation));
			
			dialog.show();
		}
		
		@Override
		protected Integer doInBackground(Void... params) {
			// Both checks run before the store is opened: an import needs a selected Fiche, and a
			// Fiche that already has an "IDCERT" param is refused rather than given a second one.
			if(file == null){
				return RESULT_FILE_NOT_SELECTED;
			}
			if(file.getParam("IDCERT") != null){
				return RESULT_FILE_HAS_CERTIFICATE;
			}
			
			try {
				InputStream in;
				if(p12Path != null){
					File p12File = new File(p12Path);
					// A missing file returns the same code as a wrong password or an unreadable
					// store.
					if(p12File.exists()){
						in = new FileInputStream(p12File);
					}
					else{
						return RESULT_CANNOT_OPEN_P12;
					}
				}
				else{
					in = new ByteArrayInputStream(this.data);
				}
				
				KeyStore keyStore = KeyStore.getInstance("pkcs12");
				try {
					// The finally block closes the stream whether loading succeeds or throws. A
					// wrong password makes load throw IOException, which is caught below.
					keyStore.load(in, password.toCharArray());			
				} finally {
					in.close();
				}
										
				// The last key entry of the store is the one imported (certificate-only entries are
				// skipped)
				String alias = "";
				X509Certificate cert = null;
				BigInteger serialNb = null;  
				Enumeration<String> aliases = keyStore.aliases();
				while(aliases.hasMoreElements()) {
				  String next = aliases.nextElement();
				  if(!keyStore.isKeyEntry(next)) continue;
				  alias = next;
				  cert = (X509Certificate) keyStore.getCertificate(alias);
				  serialNb = cert.getSerialNumber();
				}
				
				// The store password is also used to unlock the key.
				PrivateKey key = (PrivateKey) keyStore.getKey(alias, password.toCharArray());
				Certificate[] chain = keyStore.getCertificateChain(alias);
				// A store without a key entry has nothing to import.
				if(key == null){
					return RESULT_CANNOT_OPEN_P12;
				}
				
				// Every param created by this import gets this one group id, which ties the
				// certificate, the CA certificates and the key together.
				int idGroup = file.getNewGroupId();
				
				Param originCertParam = DataManager.GetTmplParam("IDCERT");
				
				byte[] bytesCert = cert.getEncoded();
				Param certParam = originCertParam.copy(null);
				// Param ids join the Fiche id, "_P" and a new param id. For example, a Fiche with
				// id F1 and a new param id of 4 gives "F1_P4".
				certParam.setId(file.getId()+"_P"+FilesManager.getNewParamId(file));
				certParam.setValue(bytesCert);
				certParam.setGroup(idGroup);
				file.AjouterParam(certParam);
				
				// Every other certificate of the chain is stored as a CA certificate
				Param originCertCaParam = DataManager.GetTmplParam("IDCERTCA");
				for(Certificate it : chain){
					X509Certificate x509Cert = (X509Certificate)it;
					// The end-entity certificate is recognised by its serial number and skipped,
					// because it was already stored as the "IDCERT" param.
					if(x509Cert.getSerialNumber().equals(serialNb)){
						continue;
					}
					byte[] bytesCertCa = it.getEncoded();
					Param certCaParam = originCertCaParam.copy(null);
					certCaParam.setId(file.getId()+"_P"+FilesManager.getNewParamId(file));
					certCaParam.setValue(bytesCertCa);
					certCaParam.setGroup(idGroup);
					file.AjouterParam(certCaParam);
				}
								
				Param originKeyParam = DataManager.GetTmplParam("IDKPRI");
				
				// The key is stored in its encoded byte form, copied from the "IDKPRI" template.
				byte[] bytesKey = key.getEncoded();
				Param keyParam = originKeyParam.copy(null);
				keyParam.setId(file.getId()+"_P"+FilesManager.getNewParamId(file));
				keyParam.setValue(bytesKey);
				keyParam.setGroup(idGroup);
				// The checkbox affects only the key param, which gets sec "M"; the certificate
				// params keep the template's value.
				if(renforced){
					keyParam.setSec("M");
				}
				file.AjouterParam(keyParam);
				// The Fiche is saved once, after all params have been added; an exception thrown
				// earlier returns before this call.
				FilesManager.SauvegarderFiche(true, file, activity, null, true, false);
				
			} catch (KeyStoreException e) {
				return RESULT_CANNOT_OPEN_P12;
			} catch (NoSuchAlgorithmException e) {
				return RESULT_CANNOT_OPEN_P12;
			} catch (CertificateException e) {
				return RESULT_CANNOT_OPEN_P12;
			} catch (IOException e) {
				return RESULT_CANNOT_OPEN_P12;
			} catch (UnrecoverableKeyException e) {
				return RESULT_CANNOT_OPEN_P12;
			}
			
			return RESULT_OK;
		}
		
		@Override
		protected void onPostExecute(final Integer result) {
			if(dialog.isShowing()){
				dialog.dismiss();
			}
			
			// The password field is cleared after every attempt, whatever the result.
			passwordEditText.setText("");
			
			String messageErreur;
			switch(result){
			case RESULT_OK:
				messageErreur = activity.getString(R.string.inportp12_importation_ok);
				break;
			case RESULT_FILE_NOT_SELECTED:
				messageErreur = activity.getString(R.string.inportp12_importation_file_not_selected);
				break;
			case RESULT_FILE_HAS_CERTIFICATE:
				messageErreur = activity.getString(R.string.inportp12_importation_file_has_certificate);
				break;
			case RESULT_CANNOT_OPEN_P12:
				messageErreur = activity.getString(R.string.inportp12_importation_cannot_open_p12);
				break;
			default:
				messageErreur = activity.getString(R.string.inportp12_importation_error);
			}
			DialogFactory.build(activity, 
					null, 
					messageErreur,
					new DialogInterface.OnClickListener() {
							
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Only success finishes the activity when the message is dismissed;
							// other results leave the screen open for another try. KEY_RESULT
							// carries the task's RESULT_OK (1), while the activity result code is
							// RESULT_CANCELED.
							if(result == RESULT_OK){
								Intent data = new Intent();
								data.putExtra(KEY_RESULT, RESULT_OK);
								ImportP12Activity.this.setResult(RESULT_CANCELED, data);
								
								ImportP12Activity.this.finish();
							}
						}
					}
			).show();
		}
		
    }
    
}
