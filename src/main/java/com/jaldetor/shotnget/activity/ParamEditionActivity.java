/*
 * Edits one parameter held in the shared Var.paramTemp. The launching intent supplies the list
 * position, the sheet type and whether the type and label may change, and these are passed to
 * ParamEditionInit.intiView. On validation, onClick copies the value into Var.paramTemp from the
 * image buffer, the date picker or the text field, depending on the parameter's kb, stores the
 * edited display name, and returns the position with Var.ResultModifParam. Deletion returns the
 * same code with a "supprimer" flag after a confirmation dialog. Image picking and type changes
 * run through other activities, and their replies come back through onActivityResult.
 */
package com.jaldetor.shotnget.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.InputType;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.jaldetor.shotnget.R;
import com.jaldetor.shotnget.data.ParamEditionInit;
import com.jaldetor.shotnget.data.ParamTypesValues;
import com.jaldetor.shotnget.util.Sec;
import com.jaldetor.shotnget.util.Var;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Activity pour l'affichage d'un detail de fiche et la saisie des valeurs. Suivant le parametre, on peut générer un mot de passe, scanner une image, 
 * ou modifier le type de parametre associé
 */
public class ParamEditionActivity extends BaseActivity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener, AdapterView.OnItemClickListener, AdapterView.OnItemSelectedListener 
{
	/**
	 * Request code for the gallery pick; onActivityResult checks it to tell a picked image apart
	 * from other RESULT_OK replies, which close this screen instead.
	 */
	private static final int REQUEST_IMAGE = 10;
	
	/**
	 * Position of the parameter in the caller's list, or -1 when the intent lacks it; it is sent
	 * back unchanged with both the validate and the delete result.
	 */
	private int pos;
	private String typeFiche;
	private EditText ETValue;
	private EditText ETDisplay;
	private SeekBar SBTailleMdp;
	private Spinner STypePwd;
	private DatePicker DPDate;	
	/**
	 * Security codes indexed by the spinner position in onItemSelected, so position 2 stores "M";
	 * a spinner with more than four entries would overrun this array.
	 */
	private String[] secValues = {"P","C","M","S"};

    /**
     * Initialisation de la fiche
     */
    @Override
	protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.paramedition);
        setLayout((LinearLayout)findViewById(R.id.LParamEdition));
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        
        pos = getIntent().getIntExtra("pos", -1);
        typeFiche = getIntent().getStringExtra("typefiche");

        ETValue = (EditText)findViewById(R.id.ETValue);
        ETDisplay = (EditText)findViewById(R.id.ETDisplay);    

        // The display name fills both the editable field and the label; only ETDisplay is read
        // back on validation.
        String display = new String(Var.paramTemp.getDisplayname());        
        ETDisplay.setText(display);
        ETDisplay.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        TextView TVLabel = (TextView)findViewById(R.id.TVLabel);
        TVLabel.setText(display);
        
        changeType = getIntent().getBooleanExtra("changetype", false);
		changeLabel = getIntent().getBooleanExtra("changeLabel", false);
        
		// Must run after changeType and changeLabel are read from the intent, since it receives
		// them; onActivityResult calls it again after a type change.
		ParamEditionInit.intiView(this, changeType,  changeLabel, typeFiche);
		
		// Value as it was before any edit; a password validation returns it to the caller under
		// "oldValue".
		oldValue = new String(Var.paramTemp.getValue(null));
		
		SBTailleMdp = (SeekBar)findViewById(R.id.SBTailleMdp);	
		STypePwd = (Spinner)findViewById(R.id.STypePwd);
		DPDate = (DatePicker)findViewById(R.id.DPDate);
		// While chargementEnCours is true, onItemSelected leaves the security value alone. The field starts true
		// and is cleared only here, at the end of setup.
		chargementEnCours = false;
    }

    /**
     * destruction de l'activité
     */
	protected void onDestroy()      
	{
		// For the image kinds, Var.imgTemp is also written into the parameter here, so a picked
		// image reaches Var.paramTemp even when the screen is left without validating.
		super.onDestroy();		
		String kb = Var.paramTemp.getKb();
		if(kb.equals(ParamTypesValues.kb_img)||kb.equals(ParamTypesValues.kb_imgsel))
			Var.paramTemp.setValue(Var.imgTemp);
	}

	@Override
	public void onClick(View v) 
	{
		Intent data = new Intent();
	    switch(v.getId()) 
		{
	    case R.id.BValider:
    		data.putExtra("pos", pos);    		
    		// The parameter kind decides where the value comes from: "20"/"21" the picked image,
    		// "40" to "43" the date picker in a per-kind format, "50" (certificate) keeps its value,
    		// and anything else the text field.
    		String kb = Var.paramTemp.getKb();
    		if(kb.equals(ParamTypesValues.kb_img)||kb.equals(ParamTypesValues.kb_imgsel))
    		{
    			Var.paramTemp.setValue(Var.imgTemp);    					
    		}
    		else if (kb.equals(ParamTypesValues.kb_date4))
			{
				int year = DPDate.getYear();
                Calendar c = Calendar.getInstance();
                
                // Calendar.getInstance keeps the current time of day, and only year, month and day
                // come from the picker. Months are zero-based in both DatePicker and Calendar, so
                // index 0 passes through and is formatted as "01".
                c.set(year,DPDate.getMonth(),DPDate.getDayOfMonth());                
                Date d = c.getTime();                
                
                // Keeps only a two-digit year and the month, for example the year 2031 in March
                // gives "31-03"; the day chosen on the picker is dropped.
                SimpleDateFormat sdf = new SimpleDateFormat("yy-MM");               
                Var.paramTemp.setValue(sdf.format(d));
			}
    		else if (kb.equals(ParamTypesValues.kb_date6))
			{
				int year = DPDate.getYear();
                Calendar c = Calendar.getInstance();
                
                c.set(year,DPDate.getMonth(),DPDate.getDayOfMonth());                
                Date d = c.getTime();                
                
                SimpleDateFormat sdf = new SimpleDateFormat("yy-MM-dd");               
                Var.paramTemp.setValue(sdf.format(d));
			}
    		else if (kb.equals(ParamTypesValues.kb_date8))
			{
				int year = DPDate.getYear();
                Calendar c = Calendar.getInstance();
                
                c.set(year,DPDate.getMonth(),DPDate.getDayOfMonth());                
                Date d = c.getTime();
                
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");               
                Var.paramTemp.setValue(sdf.format(d));
			}
    		else if(kb.equals(ParamTypesValues.kb_datecc))
    		{
				int year = DPDate.getYear();
                Calendar c = Calendar.getInstance();
                
                c.set(year,DPDate.getMonth(),DPDate.getDayOfMonth());                
                Date d = c.getTime();
                
                SimpleDateFormat sdf = new SimpleDateFormat("MM/yy");               
                // Puts the month first, then the two-digit year, unlike the three hyphenated
                // formats above.
                Var.paramTemp.setValue(sdf.format(d));
    		}
    		else if (kb.equals(ParamTypesValues.kb_pwd))
			{
				Var.paramTemp.setValue(ETValue.getText().toString());
				// Only password edits send the value from before editing back, next to the new
				// value already set in Var.paramTemp.
				data.putExtra("oldValue", oldValue);
			}
    		else if (!kb.equals(ParamTypesValues.kb_cert))
            {
	    		Var.paramTemp.setValue(ETValue.getText().toString());
            }
    		
    		// The display name is stored for every kind, including certificates whose value is
    		// left untouched.
    		String display = ETDisplay.getText().toString();
    		Var.paramTemp.setDisplayname(display);
    		if (data != null) 
    		{
    			// setResult has to come before close so the caller receives the position with
    			// ResultModifParam.
    			setResult(Var.ResultModifParam, data);
    			close();
    		}
    	    break;
	    case R.id.BSupprimer:
    		MsgBoxConfirmerSuppression();
	    	break;
	    case R.id.BChangeType:
    		Intent paramTypesIntent = new Intent(this, ParamsListActivity.class);
    		paramTypesIntent.putExtra("type", typeFiche);
    		startActivityForResult(paramTypesIntent, 0);	    	
	    	break;	   	    	
	    case R.id.BGenerer:
	    	boolean editable = true;
	    	// Generation works only when the options contain "W"; otherwise the button does
	    	// nothing, as onItemClick does for list picks.
	    	if(!Var.paramTemp.getOpt().contains("W")) editable = false;
	    	if(editable)
	    	{
	    		String typePwd = "";	    		
	    		int pos = STypePwd.getSelectedItemPosition();
	    		// Turns the spinner position into the type code passed to Sec.genererMotDePasse:
	    		// positions 0 to 3 give "2", "3", "1" and "4", and any other position leaves the
	    		// code empty.
	    		switch(pos)
	    		{
	    		case 0:
	    			typePwd = "2";
	    			break;
	    		case 1:
	    			typePwd = "3";
	    			break;
	    		case 2:
	    			typePwd = "1";
	    			break;
	    		case 3:
	    			typePwd = "4";
	    			break;
	    		}	    
	    		
	    		// The length is the slider progress plus ParamEditionInit.tailleMin, so progress 0
	    		// gives the minimum length and progress 4 gives tailleMin + 4.
	    		String mdp = Sec.genererMotDePasse(SBTailleMdp.getProgress()+ParamEditionInit.tailleMin,typePwd);
	    		ETValue.setText(mdp);
	    	}
	    	break;
		case R.id.BImage:
			Intent i = new Intent(Intent.ACTION_PICK,android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			startActivityForResult(i, REQUEST_IMAGE);
			break;
	    }
	}	
	    
	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) 
	{
		// Copies the tapped row's text into the value field for writable parameters; the row view
		// is cast to TextView.
		if(Var.paramTemp.getOpt().contains("W"))
		{
			ETValue.setText(((TextView)arg1).getText().toString());			
		}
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
	        // The help anchor is a static field, so it is set before HelpActivity starts.
	        HelpActivity.ANCREAIDE = HelpActivity.ANCRE_MODIFIER_PARAMETRE;
	        startActivityForResult(intent, 0);
	    	break;
	    }
		return super.onMenuItemSelected(featureId, item);
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) 
	{
		// Refreshes the length label from the slider position whenever it moves.
		ParamEditionInit.MAJTVTaille(this, SBTailleMdp.getProgress());		
	}
	
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {}
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Branches on the result code each child activity returns; the request code matters only
		// within RESULT_OK.
		switch (resultCode)
		{
		case Activity.RESULT_OK:
		    if (requestCode == REQUEST_IMAGE) 
		    {
				Uri selectedImage = data.getData();
				String[] filePathColumn = {MediaStore.Images.Media.DATA};

				// Reads the file path column of the picked media URI from its first row; the file
				// is decoded into Var.tempBitmap and then shown by ParamEditionInit.loadBitmap.
				Cursor cursor = getContentResolver().query(selectedImage,filePathColumn, null, null, null);
				cursor.moveToFirst();

				int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
				String filePath = cursor.getString(columnIndex);
				cursor.close();
	            
                Var.tempBitmap = BitmapFactory.decodeFile(filePath);
                ParamEditionInit.loadBitmap(this);
		    }
	        else
	        {
	        	// Any other RESULT_OK reply closes this screen and passes RESULT_OK up to its own
	        	// caller.
	        	setResult(Activity.RESULT_OK);
	        	close();
	        }
	        break;
		case Var.ResultMDP:
    		//Retour de mot de passe
    		boolean mdpOk = data.getBooleanExtra("debloque", false);
    		// A password reply whose "debloque" flag is false or missing closes this screen.
    		if(!mdpOk) close();  
		    break;
		case Var.ResultParamTypes:
			if(data!=null)
			{
	    		// Applies the type picked in ParamsListActivity, then rebuilds the view for that
	    		// type with the same flags as in onCreate.
	    		Var.paramTemp.setType(data.getStringExtra("typeparam"));
	    		ParamEditionInit.intiView(this, changeType, changeLabel, typeFiche);
			}
			break;	
		case Var.ResultFileExplorer:
			if(data!=null)
			{
                String pathImage = data.getStringExtra("path");
				// The whole file goes into Var.imgTemp, which validation and onDestroy copy into
				// image parameters. On either exception a toast is shown and Var.imgTemp keeps its
				// previous content.
				File file = new File(pathImage);		    			
				FileInputStream fin;
		    	try 
		    	{
		    		fin = new FileInputStream(file);
					byte fileContent[] = new byte[fin.available()];
					fin.read(fileContent);
					
					Var.imgTemp = fileContent;						
					ParamEditionInit.ChargerImage(this);
					fin.close();
				} 
		    	catch (FileNotFoundException e) 
		    	{
		    		Log.i("", ""+e.toString());
		    		Toast.makeText(this, this.getString(R.string.erreur), Toast.LENGTH_SHORT).show();
		    	} 
		    	catch (IOException e)
		    	{
		    		Log.i("", ""+e.toString());
		    		Toast.makeText(this, this.getString(R.string.erreur), Toast.LENGTH_SHORT).show();
				}
			}
		break;
		}
	}    
	
	/************************************************************************
	 * MsgBox
	 ***********************************************************************/
	
	/**
	 * Affiche une boite de dialogue pour confirmer ou non la suppression du parametre
	 */
	private void MsgBoxConfirmerSuppression() 
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    builder.setTitle(getString(R.string.msgbox_warning_title));
		builder.setMessage(getString(R.string.msgbox_supprumerparam))
	    .setCancelable(false)
		.setPositiveButton(getString(R.string.msgbox_boui), new DialogInterface.OnClickListener() {
			// Confirmation returns the same code as validation, but with "supprimer" set and no
			// value copied; the negative button only dismisses the dialog.
			public void onClick(DialogInterface dialog, int id) {
				Intent data = new Intent();
				data.putExtra("supprimer", true);
				data.putExtra("pos", pos);
				setResult(Var.ResultModifParam, data);
				close();
			}
		});
		builder.setNegativeButton(getString(R.string.msgbox_bnon), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	@Override
	public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2,long arg3) 
	{
		if(!chargementEnCours) Var.paramTemp.setSec(secValues[arg2]);		
	}

	@Override
	public void onNothingSelected(AdapterView<?> arg0) {}
	
	
	/**
	 * Taken from the intent in onCreate and kept so intiView can be run again after a type change.
	 */
	private boolean changeType;
	private boolean changeLabel;
	private String oldValue;
	boolean chargementEnCours = true;
}
