/*
 * Handles a LIST command by checking the command model's type against the allowed types, then
 * collecting stored entries that match that type and a filter. With the NOSELECT option the list
 * is built at once. Otherwise a file-selection screen is launched, and the list is built only when
 * handleFinTraitement receives the chosen id. serializer then reports the result code, the
 * optional selected id and the collected entries as XML, so it should run after the handlers have
 * set those fields.
 */
package com.jaldetor.shotnget.cmd;

import android.content.Intent;
import android.util.Log;

import com.jaldetor.shotnget.R;
import com.jaldetor.shotnget.activity.FileSelectionActivity;
import com.jaldetor.shotnget.activity.ShotActivity;
import com.jaldetor.shotnget.data.Fiche;
import com.jaldetor.shotnget.data.FilesManager2;
import com.jaldetor.shotnget.data.Param;
import com.jaldetor.shotnget.data.Trace;
import com.jaldetor.shotnget.data.TracesManager;
import com.jaldetor.shotnget.util.DialogFactory;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlSerializer;

public class ListCmd extends Cmd {
	
	/**
	 * The only option value handleTratement reacts to; any other value, or none, leads to the
	 * selection screen.
	 */
	private static final String OPT_NOSELECT = "NOSELECT";
	/**
	 * Result codes written into the RESULT element; only the "IDENTITY" model type passes the
	 * check.
	 */
	private static final String RESULT_OK = "0";
	private static final String RESULT_FILE_TYPE_NOT_ALLOWED = "1";
	private static final String[] ALLOWED_TYPES = {"IDENTITY"};
	
	public static final String VALUE = "LIST";
	private String opt;
	/**
	 * Starts empty so that a rejected or unfinished command still serializes an empty CPDATAS
	 * element.
	 */
	private ArrayList<Fiche> files = new ArrayList<Fiche>();
	/**
	 * Keeps "0" unless the type check in handleTratement fails.
	 */
	private String result = RESULT_OK;
	private String selectedFile;
	private String label;

	public ListCmd() {
		super(VALUE);
	}
	
	@Override
	public void serializer(XmlSerializer serializer, byte[] kpub) {
		// IO and state errors are only logged and not rethrown, so a failure leaves the output
		// with whatever tags were already written.
		try {
			serializer.startTag(null, "CMD");
			serializer.attribute(null, "VALUE", VALUE);
			serializer.startTag(null, "RESULT");
			serializer.text(result);
			serializer.endTag(null, "RESULT");
			
			// Set only through the selection screen, so the NOSELECT path writes no SELECTED
			// element.
			if (selectedFile!=null) {
				serializer.startTag(null, "SELECTED");
				serializer.text(selectedFile);
				serializer.endTag(null, "SELECTED");
			}
			serializer.startTag(null, "CPDATAS");
			for (Fiche fiche:files) {
				fiche.serialiser(serializer, kpub, false, false);
			}			
			serializer.endTag(null, "CPDATAS");
			serializer.endTag(null, "CMD");
		} catch (IllegalArgumentException e) {
			Log.i("", ""+e.toString());
		} catch (IllegalStateException e) {
			Log.i("", ""+e.toString());
		} catch (IOException e) {
			Log.i("", ""+e.toString());
		}
	}
	
	
	/** return true if not need to wait about result */
	@Override
	public boolean handleTratement(ShotActivity activity) {
		activity.dismissDialog(0);
		String type = getModel().getType();
		boolean allowed = false;
		// A null model type matches nothing, so it is treated as not allowed.
		for (String allowedType : ALLOWED_TYPES) {
			if (allowedType.equals(type)) {
				allowed = true;
				break;
			}
		}
		if (!allowed) {
			DialogFactory.build(activity, null, activity.getString(R.string.file_type_not_allowed)).show();
			// Recorded so the serializer reports the rejection to the other side.
			result = RESULT_FILE_TYPE_NOT_ALLOWED;
			return false;
		}
		
		// Nothing is awaited here, which is why this path returns true.
		if (opt!=null && opt.equals(OPT_NOSELECT)) {
			initfileList();
			setValide(true);
			return true;
		}
		
		
		// Requires the model to have at least three params; the third one's type is used as the
		// filter.
		String filter = getModel().getParams().get(2).getType();
		Intent intent = new Intent(activity, FileSelectionActivity.class);
        intent.putExtra("fileType", type);
        intent.putExtra("filter", filter);
        intent.putExtra("hideOptions", true);
        // The chosen entry comes back through handleFinTraitement.
        activity.startActivityForResult(intent, ShotActivity.REQUEST_CMD_LIST); // file selection
		return false;
	}

	
	/** return true if it was a result for this command */
	@Override
	public boolean handleFinTraitement(ShotActivity activity, Intent data) {
		// A cancelled screen leaves selectedFile and files unchanged and logs a canceled trace.
		if (data==null){
			TracesManager.addErrorTrace(activity, "", Trace.ERROR_CERTPHONE_COMMAND_CANCELED, ShotActivity.rand, false);
			return false;
		}
		String id = data.getStringExtra("id");
		if (id==null){
			TracesManager.addErrorTrace(activity, "", Trace.ERROR_CERTPHONE_COMMAND_CANCELED, ShotActivity.rand, false);
			return false;
		}
		selectedFile = id;
		initfileList();
		setValide(true);
		return true;
	}
	
	/**
	 * Each step replaces the list with the previous step's output: first by model type, then by
	 * the third param's type as a filter.
	 */
	private void initfileList(){
		String type = getModel().getType();
		String filter = getModel().getParams().get(2).getType();
		files = FilesManager2.getFilesWithType(type);
		files = FilesManager2.getFilesWithParam(files, filter);
		files = FilesManager2.copyFiles(files);
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	/**
	 * Must be called before handleTratement to take effect.
	 */
	public void setOpt(String opt){
		this.opt = opt;
	}
	
	
}
