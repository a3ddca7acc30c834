package com.jaldetor.shotngetcore.task;

import android.content.Context;
import android.os.AsyncTask;

import com.jaldetor.shotngetcore.data.Request;
import com.jaldetor.shotngetcore.listener.OnPluginListener;

/**
 * Sends the PLUGIN and READ request to the plugin endpoint and reads the reply.
 */
public class PluginListeningTask extends AsyncTask<Void, Void, Void> {

	private Context context;
	private OnPluginListener listener;

	private Request request;

	private Request responseRequest;

	public PluginListeningTask(Context context, Request request, OnPluginListener listener) {
		this.context = context;
		this.listener = listener;
		this.request = request;
	}

	@Override
	protected void onPreExecute() {
		listener.onStart();
	}

	@Override
	protected Void doInBackground(Void... arg0) {
		responseRequest = InitCommandTask.send(context, request);
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		// responseRequest is null after a failure.
		listener.onFinish(responseRequest);
	}
}
