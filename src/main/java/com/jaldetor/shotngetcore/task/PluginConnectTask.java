/*
 * Sends one connect command to the plugin server as serialized XML and parses the XML reply. It
 * then downloads the QR code image at the address the connect command carries. The listener's
 * onStart runs before the work and onFinish after it, with the parsed reply and the bitmap. Caught
 * exceptions are only printed, so either value can be null.
 */
package com.jaldetor.shotngetcore.task;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Xml;

import com.jaldetor.shotngetcore.command.Command;
import com.jaldetor.shotngetcore.command.ConnectCommand;
import com.jaldetor.shotngetcore.data.Request;
import com.jaldetor.shotngetcore.exception.NetworkException;
import com.jaldetor.shotngetcore.exception.XmlException;
import com.jaldetor.shotngetcore.listener.OnConnectCommandListener;
import com.jaldetor.shotngetcore.manager.NetworkManager;
import com.jaldetor.shotngetcore.util.Parser;
import com.jaldetor.shotngetcore.xmlhandler.RequestHandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.URL;

import org.apache.http.HttpResponse;
import org.xmlpull.v1.XmlSerializer;

public class PluginConnectTask extends AsyncTask<Void, Void, Void> {

	private Context context;
	private OnConnectCommandListener listener;

	private ConnectCommand connectCommand;
	private Bitmap qrcode;

	/**
	 * Stays null if the request or parsing fails before the handler's result is read.
	 */
	private Request responseRequest;

	public PluginConnectTask(Context context, ConnectCommand cmd, OnConnectCommandListener listener) {
		this.context = context;
		this.listener = listener;
		connectCommand = cmd;
	}

	@Override
	protected void onPreExecute() {
		listener.onStart();
	}

	@Override
	protected Void doInBackground(Void... arg0) {
		try {
			Request request = new Request();

			request.addCommand(connectCommand);

			// The command is wrapped in a Request, written as an XML string, and posted as the
			// body with no extra headers.
			XmlSerializer serialiser = Xml.newSerializer();
			StringWriter xmlwriter = new StringWriter();
			serialiser.setOutput(xmlwriter);

			serialiser.startDocument(null, true);
			request.serialiser(serialiser);
			serialiser.endDocument();
			serialiser.flush();

			xmlwriter.flush();
			String sXML = xmlwriter.toString();

			HttpResponse response = NetworkManager.getInstance().execute(context, System.getProperty("shotnget.srv.vendor", "https://srv.vendor.example") + "/plugin/plugin_input.php", sXML, null);

			InputStream is = response.getEntity().getContent();

			RequestHandler rh = new RequestHandler();
			Parser parser = new Parser(rh);
			parser.Parse(is);

			responseRequest = rh.getRequest();

			// The local command is replaced by the last CONNECT command in the reply, so the image
			// address comes from the server. With no such command, the original command's image
			// address is used.
			if (responseRequest != null) {
				for (Command cmd : responseRequest.getCommands()) {
					if (cmd.getValue().equals("CONNECT")) {
						connectCommand = (ConnectCommand) cmd;
					}
				}
			}

			String qrCodePath = connectCommand.getImg();
			InputStream in = new URL(qrCodePath).openStream();

			// BitmapFactory.decodeStream returns null when the data cannot be decoded, so qrcode
			// can be null even without an exception.
			qrcode = BitmapFactory.decodeStream(in);
			in.close();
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
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		// Runs on the UI thread after failures too, passing whatever was set.
		listener.onFinish(responseRequest, qrcode);
	}
}
