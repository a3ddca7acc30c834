/*
 * URL command that is valid from construction and steps through two states. startProcess opens the
 * activity supplied by RequestActivity.activityproxy, passing the url, and moves to STATE_END.
 * endProcess then succeeds only if the returned Intent has a true "suivant" extra. Otherwise it
 * records a canceled-command error trace tagged with RequestActivity.rand. serialiser writes
 * nothing, so this command adds no XML.
 */
package com.jaldetor.shotngetcore.command;

import android.content.Intent;

import com.jaldetor.shotngetcore.activity.RequestActivity;
import com.jaldetor.shotngetcore.data.Trace;
import com.jaldetor.shotngetcore.exception.XmlException;
import com.jaldetor.shotngetcore.listener.OnProcessTerminatedListener;
import com.jaldetor.shotngetcore.manager.TracesManager;

import org.xmlpull.v1.XmlSerializer;

/**
 * Commande URL.
 */
public class UrlCommand extends Command {
	private static final int STATE_START = 1;
	private static final int STATE_END = 2;

	public static final String VALUE = "URL";

	private String url;
	private int state;

	public UrlCommand() {
		super(VALUE);
		// Starting valid means this command does not stop RequestActivity.validation unless it is
		// marked modified.
		setValide(true);
		state = STATE_START;
	}

	@Override
	public void process(RequestActivity activity, Intent returnIntent, OnProcessTerminatedListener listener) {
	}

	private boolean startProcess(RequestActivity activity) {
		// activityproxy must be set before this runs, because it supplies the class of the
		// activity to open.
		Intent intent = new Intent(activity, RequestActivity.activityproxy.getUrlCommandActivity());
		intent.putExtra("url", getUrl());
		// The result comes back through RequestActivity.onActivityResult under this request code.
		activity.startActivityForResult(intent, RequestActivity.REQUEST_CMD);
		state = STATE_END;
		// Returns false because the command is not finished until endProcess sees the result.
		return false;
	}

	private boolean endProcess(RequestActivity activity, Intent returnIntent) {
		boolean result = false;
		// A missing Intent and a missing or false "suivant" extra are treated alike: an error
		// trace is added and false is returned.
		if (returnIntent != null) {
			final boolean suivant = returnIntent.getBooleanExtra("suivant", false);
			if (suivant) {
				result = true;
			} else {
				TracesManager.addErrorTrace(activity, "", Trace.ERROR_CERTPHONE_COMMAND_CANCELED, RequestActivity.rand, false);
			}
		} else {
			TracesManager.addErrorTrace(activity, "", Trace.ERROR_CERTPHONE_COMMAND_CANCELED, RequestActivity.rand, false);
		}
		return result;
	}

	@Override
	public void serialiser(XmlSerializer serialiser) throws XmlException {
		// nothing
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
