/*
 * Sends HTTP POST requests through Apache HttpClient and returns the response only when the server
 * answers 200 OK. The body is the given string as bytes, and each entry in the header map becomes
 * a request header. Any other status, and any protocol or I/O failure, surfaces as a
 * NetworkException carrying SGErrors.NETWORK_ERROR. Access goes through a lazily created
 * singleton.
 */
package com.jaldetor.shotngetcore.manager;

import android.content.Context;

import com.jaldetor.shotngetcore.SGErrors;
import com.jaldetor.shotngetcore.exception.NetworkException;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class NetworkManager
{
    private static NetworkManager instance = null;

    /**
     * Standard constructor is disabled, we use a singleton.
     */
    private NetworkManager()
    {

    }

    public HttpResponse execute(Context context, String url, String data, HashMap<String, String> header) throws NetworkException
    {
        try
        {
            HttpClient httpclient = getHttpClient();

            HttpPost httppost = new HttpPost(url);

            if (data != null)
            {
                // getBytes() with no argument encodes with the platform default charset; when data
                // is null the POST goes out with no body.
                ByteArrayEntity bae = new ByteArrayEntity(data.getBytes());
                httppost.setEntity(bae);
            }

            if (header != null)
            {
                for (Map.Entry<String, String> e : header.entrySet())
                    httppost.addHeader(e.getKey(), e.getValue());
            }

            HttpResponse response = httpclient.execute(httppost);

            // Only 200 passes. A 201 or a 404, for example, both reach default and throw with a
            // null cause, so callers never receive a non-200 response.
            int statusCode = response.getStatusLine().getStatusCode();
            switch (statusCode)
            {
                case HttpStatus.SC_OK:
                    break;
                default:
                    throw new NetworkException(null, SGErrors.NETWORK_ERROR);
            }

            return response;
        }
        catch (ClientProtocolException e)
        {
            throw new NetworkException(e, SGErrors.NETWORK_ERROR);
        }
        catch (IOException e)
        {
            throw new NetworkException(e, SGErrors.NETWORK_ERROR);
        }
    }

    /**
     * Builds a new DefaultHttpClient on every call, so connections and cookie stores are not
     * shared between execute calls.
     */
    private HttpClient getHttpClient()
    {
        return new DefaultHttpClient();
    }

    public static NetworkManager getInstance()
    {
        if (instance == null)
            instance = new NetworkManager();

        return instance;
    }
}
