/*
 * Runs one request/reply exchange off the UI thread. onPreExecute tells the listener it starts,
 * and doInBackground serialises the request, posts it and parses the reply through send.
 * onPostExecute then hands the parsed reply, or null, back on the UI thread. send is static and
 * keeps no state, so PluginListeningTask reuses it; the only shared state is responseRequest,
 * written in the background and read once that work ends.
 */
package com.jaldetor.shotngetcore.task;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Xml;

import com.jaldetor.shotngetcore.data.Request;
import com.jaldetor.shotngetcore.exception.NetworkException;
import com.jaldetor.shotngetcore.exception.XmlException;
import com.jaldetor.shotngetcore.listener.OnInitCommandListener;
import com.jaldetor.shotngetcore.manager.NetworkManager;
import com.jaldetor.shotngetcore.util.Parser;
import com.jaldetor.shotngetcore.xmlhandler.RequestHandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;

import org.apache.http.HttpResponse;
import org.xmlpull.v1.XmlSerializer;

/**
 * Sends the INIT request to the plugin endpoint and reads the reply.
 */
public class InitCommandTask extends AsyncTask<Void, Void, Void> {

	private Context context;
	private OnInitCommandListener listener;

	private Request request;

	private Request responseRequest;

	public InitCommandTask(Context context, Request request, OnInitCommandListener listener) {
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
		responseRequest = send(context, request);
		return null;
	}

	/**
	 * Posts the request's XML to the plugin endpoint and parses the reply; null after a failure.
	 */
	static Request send(Context context, Request request) {
		try {
			XmlSerializer serialiser = Xml.newSerializer();
			StringWriter xmlwriter = new StringWriter();
			serialiser.setOutput(xmlwriter);

			// Output goes to an in-memory writer; the document names no encoding, is marked
			// standalone, and the request writes its own elements into it.
			serialiser.startDocument(null, true);
			request.serialiser(serialiser);
			serialiser.endDocument();
			// Both flushes come before toString so no buffered output is missing from the posted
			// text.
			serialiser.flush();

			xmlwriter.flush();
			String sXML = xmlwriter.toString();

			// The server base comes from the shotnget.srv.vendor system property, falling back to
			// a built-in address, with the plugin input path appended.
			HttpResponse response = NetworkManager.getInstance().execute(context, System.getProperty("shotnget.srv.vendor", "https://srv.vendor.example") + "/plugin/plugin_input.php", sXML, null);

			InputStream is = response.getEntity().getContent();

			RequestHandler rh = new RequestHandler();
			Parser parser = new Parser(rh);
			parser.Parse(is);

			return rh.getRequest();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (XmlException e) {
			e.printStackTrace();
		} catch (NetworkException e) {
			e.printStackTrace();
		}
		// Every caught failure ends here as null, whether it comes from building the XML, from the
		// network or from parsing the reply.
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		// responseRequest is null after a failure.
		listener.onFinish(responseRequest);
	}
}
