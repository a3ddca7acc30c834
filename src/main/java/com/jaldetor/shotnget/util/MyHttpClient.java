/*
 * Sends one HTTP POST with an optional byte body and optional headers, and reports the outcome
 * through static fields. Requete builds a fresh client for each call through init, which sets
 * 30-second connect and read timeouts and trusts HTTPS servers by a keystore read from the raw
 * cacerts resource. On status 200 the response stream is left in xmlrep for the caller. Otherwise
 * CodeErreur gets a status or negative code, which GetMsgErreur turns into a localized message.
 * These fields are shared by all callers, so they must be read before the next request.
 */
package com.jaldetor.shotnget.util;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.util.Log;

import com.jaldetor.shotnget.R;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class MyHttpClient {

    /**
     * Last response received; each request that reaches the server overwrites it.
     */
    public static HttpResponse httprep;
    /**
     * Last failure code: an HTTP status other than 200, or -1, -2 or -3 for exceptions. A
     * successful request does not reset it.
     */
    public static int CodeErreur = 0;
    /**
     * Body stream of the last 200 response. It is set only on success, so after a failure it still
     * holds an earlier stream.
     */
    public static InputStream xmlrep = null;

    /**
     * Creates a client whose connection manager registers plain http on port 80 and https on port
     * 443.
     */
    private static DefaultHttpClient init(Context context){
    	HttpParams httpParameters = new BasicHttpParams();
    	// Set the timeout in milliseconds until a connection is established.
    	int timeoutConnection = 30000;
    	HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
    	// Set the default socket timeout (SO_TIMEOUT)
    	// in milliseconds which is the timeout for waiting for data.
    	int timeoutSocket = 30000;
    	HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
        final Resources resources = context.getResources();

        DefaultHttpClient httpclient = new DefaultHttpClient(httpParameters) {
            @Override
            protected ClientConnectionManager createClientConnectionManager() {
            	SchemeRegistry registry = new SchemeRegistry();
                registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
                // When resources are available, https trusts the certificates in the bundled
                // keystore. Otherwise the library's default socket factory is used.
                if(resources != null)
                	registry.register(new Scheme("https", newSslSocketFactory(), 443));
                else
                	registry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
                // A single-connection manager is enough because each client serves one request.
                return new SingleClientConnManager(getParams(), registry);
            }
            
            /**
             * Returns a socket factory that trusts the certificates of the embedded keystore.
             */
            private SSLSocketFactory newSslSocketFactory() {
                try {
                    // Get an instance of the default KeyStore format
                    KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
                    // Get the raw resource, which contains the keystore with
                    // the trusted certificates
                    InputStream in = resources.openRawResource(R.raw.cacerts);
                    try {
                        // Initialize the keystore with the provided trusted certificates
                        // Also provide the password of the keystore
                        trusted.load(in, "changeit".toCharArray());
                    } finally {
                        // Closing in finally releases the resource stream even when load throws.
                        in.close();
                    }
                    // Pass the keystore to the SSLSocketFactory. The factory is responsible
                    // for the verification of the server certificate.
                    return new SSLSocketFactory(trusted);
                } catch (Exception e) {
                    // Any keystore failure becomes an AssertionError. That is not an Exception, so
                    // the catch blocks in Requete do not handle it.
                    throw new AssertionError(e);
                }
            }
        };
		return httpclient;
    }
	
    /*
     * Envoi une requete http a l'url specifiee avec la donnee xml
     */
	public static boolean Requete(Context context, Uri Url, String DonneesXml, boolean log) {  
		return Requete(context, Url, DonneesXml, null, log);
    }
    
    /*
     * Envoi une requete http a l'url specifiee avec la donnee xml
     */
	public static boolean Requete(Context context, Uri Url, String DonneesXml, HashMap<String, String> header, boolean log) {  
		DefaultHttpClient httpclient = init(context);
        try   
        {  
        	Uri uri;
        	if(Url.getScheme() == null)
        		uri = Uri.parse("http://"+Url.toString());
        	else 
        		uri = Url;
        	HttpPost httppost = new HttpPost(uri.toString());  
        	
        	if(header != null){
        		for(Map.Entry<String, String> head : header.entrySet()){
        			httppost.addHeader(head.getKey(), head.getValue());
        		}
        	}
                        
        	if(DonneesXml != null){
	        	// getBytes uses the platform default charset, so the body is encoded with that
	        	// charset.
	        	ByteArrayEntity xmlentity = new ByteArrayEntity((DonneesXml.getBytes()));
	        	httppost.setEntity(xmlentity);
        	}
        	
        	httprep = httpclient.execute(httppost);
        	
            switch(httprep.getStatusLine().getStatusCode()){
            case 200:   
            	// Without logging, the caller reads the body straight from the live response
            	// stream.
            	xmlrep = httprep.getEntity().getContent();
                if(log){
            		//debug output
	                byte[] body = EntityUtils.toByteArray(httprep.getEntity());
	                // toByteArray has consumed the stream, so xmlrep is replaced with a copy of
	                // the buffered bytes for the caller.
	                xmlrep = new ByteArrayInputStream(body);
	                InputStreamReader isr = new InputStreamReader(new ByteArrayInputStream(body));
	                BufferedReader br = new BufferedReader(isr);
	                String line = br.readLine();
	                // Lines are joined without separators, so the logged body loses its line
	                // breaks.
	                String datas = "data: ";
	                while(line!=null){
	                	datas += line;
	                    line = br.readLine();
	                }
	                Log.i("",""+datas);
                }
                
                return true;

            default:   
            	// Any status other than 200, including other 2xx codes, counts as a failure.
            	CodeErreur = httprep.getStatusLine().getStatusCode();
            	return false;
            }   
        }   
        catch (UnsupportedEncodingException ex)   
        {  
        	// -1, -2 and -3 mark encoding, protocol and I/O failures. Any other exception is also
        	// reported as -3.
        	CodeErreur = -1;
        	Log.i("HTTPCLIENT", ex.toString());
            return false; 
        }   
        catch (ClientProtocolException ex)   
        {  
        	CodeErreur = -2;
            Log.i("HTTPCLIENT", ex.toString());
        	return false; 
        }   
        catch (IOException ex)   
        {  
        	CodeErreur = -3;
        	Log.i("HTTPCLIENT", ex.toString());
        	return false; 
        } 
        catch (Exception e) {
        	CodeErreur = -3;
        	Log.i("HTTPCLIENT", e.toString());
        	return false;
		}
    }
    
    public static String GetMsgErreur(Context context){
    	String msg = context.getString(R.string.erreur);
    	
    	// Example: 408 gives the timeout message, 504 the proxy timeout message and -3 the
    	// not-connected message. Anything else, including -1, -2 and other statuses, gives the
    	// generic error.
    	switch(CodeErreur){
    	case -3:
    		msg = context.getString(R.string.erreur_socket_non_connecte);
    		break;
    	case -2:
    		msg = context.getString(R.string.erreur);
    		break;
    	case -1:
    		msg = context.getString(R.string.erreur);
    		break;
		case 408:
			msg = context.getString(R.string.erreur_timeout);
			break;
		case 504:
			msg = context.getString(R.string.erreur_timeoutproxy);
			break;
			
    	}
    	
    	return msg;
    }
}
