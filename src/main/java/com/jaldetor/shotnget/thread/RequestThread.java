/*
 * Sends one XML request on a worker thread and reports the outcome to a Handler. The reply stream
 * from MyHttpClient is parsed by a RequestHandler through Parser. A Message whose Bundle carries a
 * boolean "result" and a string "error" is then posted. getResponse exposes the parsed reply.
 */
package com.jaldetor.shotnget.thread;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.jaldetor.shotnget.handler.RequestHandler;
import com.jaldetor.shotnget.util.MyHttpClient;
import com.jaldetor.shotnget.util.Response;
import com.jaldetor.shotngetcore.util.Parser;
import com.jaldetor.shotngetcore.util.Utils;

import java.io.InputStream;

public class RequestThread extends Thread{

	private Handler handler;
	private Uri url;
	private String xml;
	private Context c;
	private boolean log;
	private Response response;
	
	public RequestThread(Context c,Handler h, Uri url, String xml, boolean log)
	{
		this.handler = h;
		this.url = url;
		this.xml = xml;
		this.c = c;
		this.log =log;
	}
	public void run()
	{
		Bundle data = new Bundle();
		
		if(Utils.isDebug(c))
			Log.i("SEND XML",xml+"");
		InputStream in;
		// MyHttpClient keeps the reply in fields shared with SynchroThread: it is taken before
		// another request can replace it.
		synchronized (MyHttpClient.class) {
			MyHttpClient.Requete(c, url, xml,log);
			in = MyHttpClient.xmlrep;
		}
				
		RequestHandler requestHandler = new RequestHandler();
		Parser parser = new Parser(requestHandler);
		
		// A null stream is reported as a connection error with result false, and response then
		// stays null.
		if(in != null){
			data.putBoolean("result", parser.Parse(in));
			data.putString("error", parser.getError());
			response = requestHandler.getReponse();
		}
		else{
			data.putBoolean("result", false);
			data.putString("error", "Connection error.");
		}

		// Send message
		Message msg = handler.obtainMessage();
		msg.setData(data);
		handler.sendMessage(msg);
	}
	
	public Response getResponse()
	{
		return response;
	}
}
