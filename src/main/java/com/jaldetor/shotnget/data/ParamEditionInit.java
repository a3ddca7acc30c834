/*
 * Fills and wires the parameter-edition screen from the shared Var.paramTemp. intiView picks the
 * widgets from the parameter's keyboard code: a text field with a matching input type, an image
 * area, a password generator with a length bar and a character-set spinner, a date picker, or a
 * certificate summary. It then sets up the buttons, the confidentiality spinner, the type row and
 * the label row. The activity itself is registered as the listener for the buttons, the list, the
 * spinners and the seek bar. Image bytes pass through Var.imgTemp and Var.tempBitmap, and the
 * static length fields are shared with MAJTVTaille, so a bar progress only maps to a length after
 * intiView has set tailleMin.
 */
package com.jaldetor.shotnget.data;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.text.InputType;
import android.view.Display;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.jaldetor.shotnget.R;
import com.jaldetor.shotnget.activity.ParamEditionActivity;
import com.jaldetor.shotnget.util.Sec;
import com.jaldetor.shotnget.util.Var;
import com.jaldetor.shotngetcore.util.CertificateUtils;
import com.jaldetor.shotngetcore.util.Utils;

import java.io.ByteArrayOutputStream;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Calendar;

public class ParamEditionInit {
	
	/**
	 * JPEG quality on the 0 to 100 scale, used whenever ChargerImage or loadBitmap re-encodes an
	 * image into Var.imgTemp.
	 */
	private static final int IMG_QUALITY = 90;
	
	/**
	 * Bounds for generated password lengths; the seek bar's progress is an offset from tailleMin,
	 * and intiView lowers tailleMin when the requested default is smaller, which lasts for later
	 * calls because the field is static.
	 */
	public static int tailleMin = 4;
	public static int tailleMax = 31;
	public static int tailleDefaut = 8;
	
	/**
	 * changeType decides whether the type row stays, changeLabel which label row stays, and
	 * fileType is passed on to the autocomplete lookup.
	 */
	public static void intiView(ParamEditionActivity activity, boolean changeType, boolean changeLabel, String fileType)
	{	
		// An empty keyboard code is handled as plain alphabetic input.
		String kb = Var.paramTemp.getKb();
		if (kb.equals(""))
			kb = ParamTypesValues.kb_alpha;
		// Read with a null key; this string is the starting text for every branch that fills
		// ETValue.
		String value =new String(Var.paramTemp.getValue(null));
		EditText ETValue = (EditText)activity.findViewById(R.id.ETValue);
		ETValue.requestFocus();
		// No keyboard: the value is shown but can be neither edited nor focused, and no
		// suggestions appear.
		if (kb.equals(ParamTypesValues.kb_aucun))	
		{		
			ETValue.setEnabled(false);
			ETValue.setFocusable(false);
			initAideSaisie(activity, false, fileType);
			ETValue.setText(value);
		}		
		else if (kb.equals(ParamTypesValues.kb_alpham))
		{
			ETValue.setText(value);
			ETValue.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
			initAideSaisie(activity, true, fileType);
		}
		else if (kb.equals(ParamTypesValues.kb_alpha))
		{
			ETValue.setText(value);
			ETValue.setInputType(InputType.TYPE_CLASS_TEXT);
			initAideSaisie(activity, true, fileType);
		}
		else if (kb.equals(ParamTypesValues.kb_mail))
		{
			ETValue.setText(value);
			ETValue.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
			initAideSaisie(activity, true, fileType);
		}
		else if (kb.equals(ParamTypesValues.kb_url))
		{
			ETValue.setText(value);
			ETValue.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
			initAideSaisie(activity, true, fileType);
		}
		else if (kb.equals(ParamTypesValues.kb_note))
		{
			ETValue.setText(value);
			ETValue.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
			initAideSaisie(activity, true, fileType);
		}
		else if (kb.equals(ParamTypesValues.kb_num))	
		{
			ETValue.setText(value);
			ETValue.setInputType(InputType.TYPE_CLASS_NUMBER);
			initAideSaisie(activity, true, fileType);
		}
		else if (kb.equals(ParamTypesValues.kb_tel))	
		{
			ETValue.setText(value);
			ETValue.setInputType(InputType.TYPE_CLASS_PHONE);
			initAideSaisie(activity, true, fileType);
		}
		else if (kb.equals(ParamTypesValues.kb_img) || kb.equals(ParamTypesValues.kb_imgsel))	
		{
			// Images replace the text field; the button click goes to the activity, and
			// ChargerImage shows whatever is in Var.imgTemp.
			ETValue.setVisibility(View.GONE);
			activity.findViewById(R.id.LImage).setVisibility(View.VISIBLE);
			Button BImage = (Button)activity.findViewById(R.id.BImage);
			BImage.setOnClickListener(activity);
			ChargerImage(activity);
			initAideSaisie(activity, false, fileType);
		}
		else if (kb.equals(ParamTypesValues.kb_pwd))	
		{
			ETValue.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
			
			LinearLayout LMdp = (LinearLayout)activity.findViewById(R.id.LMdp);
			LMdp.setVisibility(View.VISIBLE);
			Button BGenerer = (Button)activity.findViewById(R.id.BGenerer);
			BGenerer.setOnClickListener(activity);
			
			// Reset before reading the extra so a value from an earlier call is not reused; a
			// missing or zero extra gives 8.
			tailleDefaut = 8;
			tailleDefaut = activity.getIntent().getIntExtra("taillepwd", tailleDefaut);
			if (tailleDefaut == 0)
				tailleDefaut = 8;
			if (tailleDefaut < tailleMin)
				tailleMin = tailleDefaut;
			
			String typePwd = activity.getIntent().getStringExtra("typepwd");
			SeekBar SBTailleMdp = (SeekBar)activity.findViewById(R.id.SBTailleMdp);
			// The bar's progress plus tailleMin gives the length. With 4 and 31, the max is 27, so
			// progress 0 gives length 4 and progress 27 gives 31.
			SBTailleMdp.setMax(tailleMax - tailleMin);
			// With the defaults, 8 - 4 gives progress 4.
			SBTailleMdp.setProgress(tailleDefaut - tailleMin);
			SBTailleMdp.setOnSeekBarChangeListener(activity);
			SBTailleMdp.refreshDrawableState();
			
			Spinner STypePwd = (Spinner)activity.findViewById(R.id.STypePwd);
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item);
			adapter.add(activity.getString(R.string.fichemodifierparametre_rbalpha));
			adapter.add(activity.getString(R.string.fichemodifierparametre_rbalphanum));
			adapter.add(activity.getString(R.string.fichemodifierparametre_rbnum));
			adapter.add(activity.getString(R.string.fichemodifierparametre_rbspecial));
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			STypePwd.setAdapter(adapter);
			
			// Spinner order is alpha, alphanumeric, numeric, special, so code 2 selects 0, 1
			// selects 2, 4 selects 3, and any other code selects alphanumeric.
			if (typePwd != null)
			{
				if (typePwd.equals("1"))
					STypePwd.setSelection(2);
				else if (typePwd.equals("4"))
					STypePwd.setSelection(3);
				else if (typePwd.equals("2"))
					STypePwd.setSelection(0);
				else
					STypePwd.setSelection(1);
			}
			else // 3
			{
				// With no extra the type falls back to 3, the alphanumeric entry, so the generator
				// below always gets a non-null type.
				typePwd = "3";
				STypePwd.setSelection(1);
			}
			
			// Only an empty stored password is replaced; the length is read back from the bar,
			// e.g. progress 4 plus tailleMin 4 gives 8 characters.
			if (value.equals(""))
				value = Sec.genererMotDePasse(SBTailleMdp.getProgress()+tailleMin, typePwd);
			
			ETValue.setText(value);
			
			MAJTVTaille(activity, SBTailleMdp.getProgress());
			
			initAideSaisie(activity, false, fileType);
		}
		else if (kb.equals(ParamTypesValues.kb_date4) || kb.equals(ParamTypesValues.kb_date6) || kb.equals(ParamTypesValues.kb_date8) || kb.equals(ParamTypesValues.kb_datecc))
		{
			ETValue.setVisibility(View.GONE);
			activity.findViewById(R.id.LDate).setVisibility(View.VISIBLE);
			
			// An empty value leaves the picker at the date it starts with.
			if (!value.equals(""))
			{
				// Today's date is the fallback; fields parsed before a failing parse keep their
				// parsed values and the rest stay at today.
				Calendar calendar = Calendar.getInstance();
				int annee = calendar.get(Calendar.YEAR);
				int mois = calendar.get(Calendar.MONTH)+1;
				int jour = calendar.get(Calendar.DAY_OF_MONTH);
				try
				{
					if (kb.equals(ParamTypesValues.kb_date4))
					{
						// Characters 0-1 plus 2000 give the year and everything from index 3 the
						// month, skipping index 2, so characters 24 and 05 give May 2024.
						annee = Integer.parseInt(value.substring(0, 2));
						annee = annee+2000;
						mois = Integer.parseInt(value.substring(3));
					}
					else if (kb.equals(ParamTypesValues.kb_date6))
					{
						// Year from characters 0-1 plus 2000, month from 3-4, day from index 6 on,
						// so 24, 05 and 17 give 17 May 2024.
						annee = Integer.parseInt(value.substring(0, 2));
						annee = annee+2000;
						mois = Integer.parseInt(value.substring(3, 5));
						jour = Integer.parseInt(value.substring(6));
					}
					else if (kb.equals(ParamTypesValues.kb_date8))
					{
						// Four-digit year from characters 0-3, month from 5-6, day from index 8
						// on, with no 2000 offset.
						annee = Integer.parseInt(value.substring(0, 4));
						mois = Integer.parseInt(value.substring(5, 7));
						jour = Integer.parseInt(value.substring(8));
					}
					else if (kb.equals(ParamTypesValues.kb_datecc))
					{
						// Here the month comes first: characters 0-1 are the month and everything
						// from index 3 is the year plus 2000, so 05 and 27 give May 2027.
						annee = Integer.parseInt(value.substring(3));
						annee = annee+2000;
						mois = Integer.parseInt(value.substring(0, 2));
					}
				}
				catch (Exception e) 
				{}
				
				DatePicker DPDate = (DatePicker)activity.findViewById(R.id.DPDate);
				// DatePicker months count from 0, so May (5) becomes 4.
				mois--;
				try
				{
					// An out-of-range date throws IllegalArgumentException, which is swallowed and
					// leaves the picker at its own date.
					DPDate.init(annee, mois, jour, null);	
				}catch (IllegalArgumentException e) 
				{}
			}
			
			initAideSaisie(activity, false, fileType);			
		}
		else if (kb.equals(ParamTypesValues.kb_cert))
		{
			activity.findViewById(R.id.TVValue).setVisibility(View.GONE);
			activity.findViewById(R.id.ETValue).setVisibility(View.GONE);
			
			activity.findViewById(R.id.certificateLayout).setVisibility(View.VISIBLE);
			
			// Extracted with a null key, like the text value; a failed extraction gives null and
			// an empty summary.
			X509Certificate certificate = Paramutils.extractCertificate(Var.paramTemp, null);
			
			String strCert = "";
			if (certificate != null)
			{
				strCert += activity.getString(R.string.fichemodifierparam_certificate_name)+" "+CertificateUtils.extractDN(certificate.getSubjectDN())+"\n";
				strCert += activity.getString(R.string.fichemodifierparam_certificate_issuer)+" "+CertificateUtils.extractDN(certificate.getIssuerDN())+"\n";
				strCert += activity.getString(R.string.fichemodifierparam_certificate_not_before)+" "+Utils.formatDateToLocal(certificate.getNotBefore())+"\n";
				strCert += activity.getString(R.string.fichemodifierparam_certificate_not_after)+" "+Utils.formatDateToLocal(certificate.getNotAfter());
			}
			((TextView)activity.findViewById(R.id.certificateInfotextView)).setText(strCert);
		}
		else
		{
			// Codes with no branch, such as the key code 31, keep the layout's input type and
			// leave the suggestion list untouched.
			ETValue.setText(value);
		}
		
		boolean deletable = true;
		// An option string containing M keeps the delete button unwired and not made visible.
		if (Var.paramTemp.getOpt().contains("M"))
			deletable = false;
		
		initButtons(activity, deletable);
		
		String type = Var.paramTemp.getType();
		// Text and number parameters always get the editable label row, whatever the caller asked
		// for.
		if (type.equals(ParamTypesValues.text) || type.equals(ParamTypesValues.number))
			changeLabel = true;
		
		initSec(activity);
		initChangeType(activity, changeType);
		initLabel(activity, changeLabel);
	}

	private static void initLabel(ParamEditionActivity activity,
			boolean changeLabel) {
		// Exactly one of the two label rows is hidden: the locked one when the label may change,
		// the editable one otherwise.
		if (changeLabel)
			((LinearLayout)activity.findViewById(R.id.LLockDisplay)).setVisibility(View.GONE);
		else
			((LinearLayout)activity.findViewById(R.id.LDisplay)).setVisibility(View.GONE);
	}

	private static void initSec(ParamEditionActivity activity) {
		Spinner SSec = (Spinner)activity.findViewById(R.id.SSec);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item);
		adapter.add(activity.getString(R.string.fichemodifierparam_ssce_public));
		adapter.add(activity.getString(R.string.fichemodifierparam_ssce_confidentiel));
		adapter.add(activity.getString(R.string.fichemodifierparam_ssce_confidentiel_plus));
		adapter.add(activity.getString(R.string.fichemodifierparam_ssce_prive));
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		SSec.setAdapter(adapter);
		// Codes P, C, M and S map to the four entries in order; null picks the third, and any
		// other code leaves the spinner's current selection.
		String sec = Var.paramTemp.getSec();
		if (sec != null)
		{
			if (sec.equals("P"))
				SSec.setSelection(0);
			else if (sec.equals("C"))
				SSec.setSelection(1);
			else if (sec.equals("M"))
				SSec.setSelection(2);
			else if (sec.equals("S"))
				SSec.setSelection(3);
		}
		else
			SSec.setSelection(2);
		// Only text parameters may change confidentiality; for the others the spinner only shows
		// the level.
		if (Var.paramTemp.getType().equals(ParamTypesValues.text))
		{
			SSec.setEnabled(true);
			SSec.setOnItemSelectedListener(activity);
		}
		else
			SSec.setEnabled(false);
	}

	private static void initAideSaisie(ParamEditionActivity activity, boolean enable, String fileType) 
	{
		LinearLayout LAideSaisie = (LinearLayout)activity.findViewById(R.id.LAideSaisie);
		ListView LVAideSaisie = (ListView)activity.findViewById(R.id.ListView);
		// The click listener is set even when the list ends up hidden.
		LVAideSaisie.setOnItemClickListener(activity);
		if (enable)
		{
			ArrayList<String> values = FilesManager.getAutoCompleteValues(Var.paramTemp, fileType);
			// The list shows only when input is enabled and the lookup returns at least one value;
			// null or empty hides it.
			if (values != null)
			{
				if (values.size() != 0)
				{
					ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, R.layout.paramautocomplete ,values);
					LVAideSaisie.setAdapter(adapter);
					LAideSaisie.setVisibility(View.VISIBLE);
				}
				else
					LAideSaisie.setVisibility(View.GONE);
			}
			else
				LAideSaisie.setVisibility(View.GONE);
			
		}
		else
		{
			LAideSaisie.setVisibility(View.GONE);
		}
	}

	/**
	 * Validation is always wired; delete is wired and shown only when deletable, otherwise it
	 * stays as the layout defines it.
	 */
	private static void initButtons(ParamEditionActivity activity, boolean deletable) {
		Button BValider = (Button)activity.findViewById(R.id.BValider);
		BValider.setOnClickListener(activity);
		
		if (deletable)
		{
			Button BSupprimer = (Button)activity.findViewById(R.id.BSupprimer);
			BSupprimer.setOnClickListener(activity);
			BSupprimer.setVisibility(View.VISIBLE);
		}
	}
	
	private static void initChangeType(ParamEditionActivity activity, boolean changeType) {
		LinearLayout LType = (LinearLayout)activity.findViewById(R.id.LType);
		// When false the whole type row is hidden, so its label and change button are left unset.
		if (changeType)
		{
			TextView TVType = (TextView)activity.findViewById(R.id.TVType);
			MAJTVType(activity, TVType);
			Button BChangeType = (Button)activity.findViewById(R.id.BChangeType);
			BChangeType.setOnClickListener(activity);
		}
		else
		{
			LType.setVisibility(View.GONE);
		}
	}
	
	public static void MAJTVType(ParamEditionActivity activity, TextView TVType)
	{
		String texte = activity.getString(R.string.fichemodifierparametre_tvtype);
		String type = Var.paramTemp.getType();
		String display = type;
		// Every parameter of every template file is scanned and the last one with the same type
		// code gives the display name; with no match the raw code is shown.
		for (Fiche f : Var.ListeTmplFiches)
			for (Param p : f.getParams())
				if (p.getType().equals(type))
					display = p.getDisplayname();
		texte += " "+display;
		TVType.setText(texte);
	}
	
	public static void ChargerImage(ParamEditionActivity activity)
	{
		ImageView IVImage = (ImageView)activity.findViewById(R.id.IVImage);
		TextView TVImage = (TextView)activity.findViewById(R.id.TVImage);
		byte[] data = Var.imgTemp;
		if (data != null)
		{
			// The first pass reads only the dimensions without allocating pixels.
			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inJustDecodeBounds = true;
			BitmapFactory.decodeByteArray(data,0,data.length,o);
			final Display display = activity.getWindowManager().getDefaultDisplay();
			Point sizeP = new Point();
			display.getSize(sizeP);
			final int REQUIRED_SIZE = sizeP.x;
		    int width_tmp=o.outWidth, height_tmp=o.outHeight;
		    int scale=1;
		    // Halve until another halving would take either side below the screen width: 4000x3000
		    // on a 1080-wide screen passes at 2000x1500 and stops at 1000, so the scale is 2. If
		    // the bounds could not be read the sizes are -1 and the scale stays 1.
		    while(true)
		    {
		    	if(width_tmp/2<REQUIRED_SIZE || height_tmp/2<REQUIRED_SIZE)
		    	    break;
		    	width_tmp/=2;
		    	height_tmp/=2;
		    	scale*=2;
		    }
		    //decode with current scale values
		    BitmapFactory.Options o2 = new BitmapFactory.Options();
		    o2.inSampleSize=scale;
		    Bitmap img = BitmapFactory.decodeByteArray(data,0,data.length, o2);
			if (img != null)
			{
				ByteArrayOutputStream blob;
				blob = new ByteArrayOutputStream();
				// Var.imgTemp is overwritten with the downsampled JPEG, so each call re-compresses
				// the stored bytes.
				img.compress(Bitmap.CompressFormat.JPEG, IMG_QUALITY, blob);
				byte [] compressedData = blob.toByteArray();
				Var.imgTemp = compressedData;
				TVImage.setVisibility(View.GONE);
				IVImage.setVisibility(View.VISIBLE);
				IVImage.setImageBitmap(img);
			}
			else
			{
				// Data that cannot be decoded shows the placeholder text instead.
				TVImage.setVisibility(View.VISIBLE);
				IVImage.setVisibility(View.GONE);
			}
		}
		else
		{
			TVImage.setVisibility(View.VISIBLE);
			IVImage.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Same display and re-encoding as ChargerImage, but from Var.tempBitmap as it is, with no
	 * downsampling; any Activity works because only views are looked up.
	 */
	public static void loadBitmap(Activity activity)
	{
		ImageView IVImage = (ImageView)activity.findViewById(R.id.IVImage);
		TextView TVImage = (TextView)activity.findViewById(R.id.TVImage);
		Bitmap img = Var.tempBitmap;
		if (img != null)
		{
			ByteArrayOutputStream blob;
			blob = new ByteArrayOutputStream();
			img.compress(Bitmap.CompressFormat.JPEG, IMG_QUALITY, blob);
			byte [] compressedData = blob.toByteArray();
			Var.imgTemp = compressedData;
			TVImage.setVisibility(View.GONE);
			IVImage.setVisibility(View.VISIBLE);
			IVImage.setImageBitmap(img);
		}
		else
		{
			TVImage.setVisibility(View.VISIBLE);
			IVImage.setVisibility(View.GONE);
		}
	}
	
	public static void MAJTVTaille(ParamEditionActivity activity, int progress)
	{
		String texte = activity.getString(R.string.fichemodifierparametre_tvtaille);
		// The resource's %s placeholder is replaced by the length, e.g. progress 4 with minimum 4
		// gives 8.
		texte = texte.replace("%s", ""+(tailleMin+progress));
		TextView TVTaille = (TextView)activity.findViewById(R.id.TVTaille);
		TVTaille.setText(texte);
	}
}
