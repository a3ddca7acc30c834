/*
 * Keeps the navigation script current while a progress dialog is shown. In the background it reads
 * the stored copy, falling back to the bundled raw resource, and sends that script's SHA-1 in
 * Base64 as a request header. If the server answers 200 with a body other than SUCCESS, the body
 * is adopted only when the signature in another header verifies against the public key. An adopted
 * body is saved and replaces the local one, and any failure keeps the local script. On completion
 * the dialog is dismissed and, unless the task was cancelled, the listener receives the script.
 */
package com.jaldetor.shotngetcore.task;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.jaldetor.shotngetcore.R;
import com.jaldetor.shotngetcore.crypto.CryptoOperation;
import com.jaldetor.shotngetcore.exception.NetworkException;
import com.jaldetor.shotngetcore.listener.OnNavigationScriptUpdaterResultListener;
import com.jaldetor.shotngetcore.manager.NetworkManager;
import com.jaldetor.shotngetcore.util.Base64Coder;
import com.jaldetor.shotngetcore.util.ReaderUtils;
import com.jaldetor.shotngetcore.util.Utils;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;

public class NavigationScriptUpdaterTask extends AsyncTask<Void, Void, Void> {

    private static final String JS_FILENAME = "navigation.js";

    /**
     * The server base comes from the system property shotnget.srv.vendor, with a built-in default
     * when that property is unset.
     */
    private final String JAVASCRIPT_URL = System.getProperty("shotnget.srv.vendor", "https://srv.vendor.example") + "/sec/javascript.php";
    private final String JAVASCRIPT_DEBUG_URL = "http://dev-host.example/plugin/javascript.php";
    private final static boolean GET_DEBUG_VERSION = false;

    /**
     * A body equal to this means there is nothing new, so the local script is kept.
     */
    private final static String SUCCESS_RESPONSE = "SUCCESS";
    private final static String HEADER_HASHJAVASCRIPT = "Certphone-Hashjavascript";
    private final static String HEADER_SIGNJAVASCRIPT = "Certphone-Signjavascript";

    private final Activity activity;
    private ProgressDialog dialog;
    private int result;
    /**
     * Set by onCancelled and read by onPostExecute to suppress the listener callback.
     */
    private boolean isCancelled;
    private OnNavigationScriptUpdaterResultListener listener;
    /**
     * Starts as the local copy and is replaced only by a server copy whose signature verified and
     * which was saved.
     */
    private String navigationScript;

    public NavigationScriptUpdaterTask(Activity activity, String progressDialogMessage, OnNavigationScriptUpdaterResultListener listener) {
        this.activity = activity;
        this.listener = listener;
        isCancelled = false;

        // Indeterminate spinner, shown in onPreExecute and dismissed in onPostExecute.
        dialog = new ProgressDialog(activity);
        dialog.setIndeterminate(true);
        dialog.setMessage(progressDialogMessage);
    }

    @Override
    protected void onPreExecute() {
        dialog.show();
    }

    @Override
    protected Void doInBackground(Void... params) {
        // On commence par récupérer le script local
        navigationScript = getLocalScript();

        // This catch-all, runtime exceptions included, keeps every failure in hashing, the
        // request, header reading or verification inside the background thread, leaving
        // navigationScript as the local copy.
        try {
            // Calcul du hash de navigation.js
            byte[] bNavigationJS = navigationScript.getBytes("UTF-8");
            byte[] bHashNavigationJS = CryptoOperation.sha1(bNavigationJS);

            // On construit le hash en Base64
            String sHashNavigationJS = new String(Base64Coder.encode(bHashNavigationJS));

            // On dépose ce hash dans un header Certphone-Hashjavascript
            HashMap<String, String> headers = new HashMap<String, String>();
            headers.put(HEADER_HASHJAVASCRIPT, sHashNavigationJS);

            // Et on exécute l'accès URL au serveur
            try {
                // GET_DEBUG_VERSION is false, so this condition always picks JAVASCRIPT_URL,
                // whatever Utils.isDebug returns.
                HttpResponse response = NetworkManager.getInstance().execute(activity,
                        Utils.isDebug(activity) && GET_DEBUG_VERSION ? JAVASCRIPT_DEBUG_URL : JAVASCRIPT_URL, null, headers);

                if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    String sNavigationJS = ReaderUtils.readStream(response.getEntity().getContent());

                    // Any other body is treated as a candidate script and must pass the signature
                    // check before it is used.
                    if (!sNavigationJS.equals(SUCCESS_RESPONSE)) {
                        Utils.isDebug(activity);
                        // Signature du serveur
                        Header shotnGetHeader = response.getFirstHeader(HEADER_SIGNJAVASCRIPT);
                        String sSignature = shotnGetHeader.getValue();
                        byte[] bSignature = Base64Coder.decode(sSignature);

                        byte[] bKPub = CryptoOperation.getShotngetPublicKey(activity);
                        // The signature is checked over the UTF-8 bytes of the received text; a
                        // failed check discards the download without raising an error.
                        boolean signOK = CryptoOperation.verifySign(sNavigationJS.getBytes("UTF-8"), bKPub, bSignature);

                        if (signOK) {
                            // The script is saved before it is adopted. If saving throws, the
                            // outer catch skips the next line, so the in-memory script stays the
                            // previous local one.
                            saveScript(sNavigationJS);
                            navigationScript = sNavigationJS;
                        }
                    }
                }
            } catch (NetworkException ne) {
                // On ne fait rien --> Utilisation forcee du javascript local
            }
        } catch (Exception e) {
            // Utilisation du javascript local
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        if (dialog.isShowing()) { dialog.dismiss(); }
        if (!isCancelled) { listener.onResult(this.result, navigationScript); }
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        isCancelled = true;
    }

    /**
     * Reads the private file first and falls back to R.raw.navigation on IOException. If both
     * reads fail it returns an empty string, and that empty string is still hashed and sent.
     */
    private String getLocalScript() {
        String navigationJS = "";
        try {
            navigationJS = ReaderUtils.readFile(activity, JS_FILENAME);
        } catch (IOException e) {
            // Cela signifie que JS_FILENAME n'a pas encore été créé.
            // On utilise donc le RAW
            try {
                navigationJS = ReaderUtils.readResource(activity, R.raw.navigation);
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        return navigationJS;
    }

    private void saveScript(String script) throws IOException {
        // MODE_PRIVATE overwrites any earlier copy; this is the file getLocalScript reads on the
        // next run.
        FileOutputStream fos = activity.openFileOutput(JS_FILENAME, Context.MODE_PRIVATE);
        try {
            fos.write(script.getBytes());
            fos.flush();
        } finally {
            fos.close();
        }
    }

    public String getNavigationScript() {
        return navigationScript;
    }
}
