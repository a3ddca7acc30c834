/*
 * Runs one scan-and-answer exchange: a QR scan, or a shotnget web link at startup, fills the
 * shared static fields (rand, url, urlRep), and sendInitRequest sends an init XML request on a
 * RequestThread whose reply comes back through the HReqest handler. runProcessingResponse then
 * takes the reply's commands one at a time, collecting handled ones in CmdTraitee. When none
 * remain, validation either sends the next request built from them or first opens
 * ValidationActivity. Most of this state is static and read across callbacks, and cancelling the
 * spinner sets cmdStopped so a late reply is dropped.
 */
package com.jaldetor.shotnget.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.google.zxing.client.android.CaptureActivity;
import com.jaldetor.shotnget.R;
import com.jaldetor.shotnget.SplashActivity;
import com.jaldetor.shotnget.cmd.Cmd;
import com.jaldetor.shotnget.cmd.PasswordChecker;
import com.jaldetor.shotnget.cmd.RespCmd;
import com.jaldetor.shotnget.data.DataManager;
import com.jaldetor.shotnget.data.Trace;
import com.jaldetor.shotnget.data.TracesManager;
import com.jaldetor.shotnget.data.XmlReq;
import com.jaldetor.shotnget.thread.RequestThread;
import com.jaldetor.shotnget.util.DialogFactory;
import com.jaldetor.shotnget.util.MyHttpClient;
import com.jaldetor.shotnget.util.RandDecoder;
import com.jaldetor.shotnget.util.RequestChecker;
import com.jaldetor.shotnget.util.Response;
import com.jaldetor.shotnget.util.Var;
import com.jaldetor.shotngetcore.util.Base64Coder;
import com.jaldetor.shotngetcore.util.Constants;

import java.util.ArrayList;

/**
 * Acts as its own click listener for the end-of-round dialog (onClick) and as the cancel listener
 * of the progress spinner (onCancel).
 */
public class ShotActivity extends SherlockBaseActivity implements DialogInterface.OnClickListener,DialogInterface.OnCancelListener{
    public static final int REQUEST_RESP_URL = 123;
    public static final int RESULT_SETTINGS = 2033;

    /**
     * Request codes for command screens started for result; a RESULT_CANCELED result whose code is
     * neither REQUEST_RESP_URL nor REQUEST_VALIDATION goes to cmdEnCours.handleFinTraitement.
     */
    public static final int REQUEST_CMD_URL = 2020;
    public static final int REQUEST_CMD_CGU = 2021;
    public static final int REQUEST_CMD_AUTH = 2022;
    public static final int REQUEST_CMD_CREATION_COMPTE = 2023;
    public static final int REQUEST_CMD_PAY = 2024;
    public static final int REQUEST_CMD_READ = 2025;
    public static final int REQUEST_CMD_READ_MULTI = 2026;
    public static final int REQUEST_CMD_READ_CREATION = 2027;
    public static final int REQUEST_CMD_PLUGIN = 2028;
    public static final int REQUEST_CMD_PAY_CREATION = 2029;
    public static final int REQUEST_BUY_UNLIMITED = 2030;
    public static final int REQUEST_CHANGE_ACCOUNT = 2031;
    public static final int REQUEST_CMD_LIST = 2032 ;
    public static final int REQUEST_CONFIRMATION = 2033 ;

    public static final int REQUEST_P12 = 2034 ;
	public static final int REQUEST_CREATE_ACCOUNT = 3000 ;

    /**
     * Cleared before each scan started from the shot button; only menu item 1 sets it to true.
     */
    public static boolean forceAccountCreation = false;
    /**
     * Request code for ValidationActivity; its "valide" extra decides whether the built request is
     * sent.
     */
    private final int REQUEST_VALIDATION = 2000;
    /**
     * Screen to open once a Var.ResultMDP result reports the password as unlocked, kept in
     * targetActivity.
     */
    private static final int TARGET_SCAN = 1;
    private static final int TARGET_SETTINGS = 2;

    public static boolean isPluginCmdAllowed = false;

    private static final boolean LOG_INIT = false;

    /**
     * Only rand is assigned in this class, from a reply that carries one; urlRep is the address
     * each RequestThread posts to, and url is what a badly formatted QR code falls back to.
     */
    public static String rand = null;
    public static Uri url = null;
    public static Uri urlRep = null;
    public static String pcName = null;

    private Button BShot;

    private ProgressDialog dialog;

    /**
     * Commands handled in the current round; replaced by a new list in sendInitRequest and in
     * sendRequest, and checked by validation.
     */
    public static ArrayList<Cmd> CmdTraitee;
    /**
     * Commands of the last request built from CmdTraitee, kept through that reset for the reply's
     * RespCmd.
     */
    public static ArrayList<Cmd> CmdEnvoyees;
    /**
     * Command being handled; runProcessingResponse moves it into CmdTraitee before taking the next
     * one.
     */
    public static Cmd cmdEnCours;
    /**
     * When true, only RespCmd commands are handled and every other command is dropped.
     */
    public static boolean hasCmdResp;
    public static boolean hasCmdPlugin;

    /**
     * Held as Base64 text and decoded by getKpub on each call.
     */
    private static String kpub = null;
    /**
     * Last XML sent, resent as-is when sendRequest is called with null after a network failure.
     */
    public static String lastXml = null;

    private RequestThread treq;
    /**
     * Set when the spinner is cancelled so HReqest ignores the pending reply; cleared each time a
     * request is sent.
     */
    private boolean cmdStopped;
    public static Response response;

    public static boolean inTestMode = false;
    private static final boolean LOG_VALIDATION = false;

    /**
     * At the end of a round, makes the flow mark all handled commands invalid and run validation
     * again instead of closing.
     */
    public static boolean allowRetry = false;

    private int targetActivity;

    /**
     * True only when the activity was opened from a web link, so the screen closes once the round
     * ends.
     */
    public static boolean closeAtEnd = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Turns off the transition animation for entering this screen.
        overridePendingTransition(0, 0);

        setContentView(R.layout.shot);

        LinearLayout LShot = (LinearLayout) findViewById(R.id.LShot);

        LayoutAnimationController controller = AnimationUtils.loadLayoutAnimation(this, R.anim.layout_anim_in);
        LShot.setLayoutAnimation(controller);


        BShot = (Button) findViewById(R.id.BShot);
        BShot.setOnClickListener(new OnBShotClick());

        needCheckPassword = false;

        // Called last, so a pending web link starts its init request only after the layout and
        // button are set up.
        isShotngetProtocol();
    }

    @Override
    protected void onResume() {
        PasswordChecker.updateMasterKey(this, false);
        super.onResume();
    }

    //=================================== [ Action ] =====================================

    private class OnBShotClick implements View.OnClickListener{
        public void onClick(View v) {
            forceAccountCreation = false;
            runShot();
        }
    }

    private long tpsBackPressed = 0;
    @Override
    public void onBackPressed() {
        // Exit needs two presses within Var.tpsBackPressedMax ms: the first records the time and
        // shows a toast, and a later press outside the window re-arms it. For example, with a 2000
        // ms limit, presses at 0 and 1500 exit, while presses at 0 and 3000 only show the toast
        // again.
        if (tpsBackPressed == 0) {
            tpsBackPressed = System.currentTimeMillis();
            Toast.makeText(this, getString(R.string.toast_quitter), Toast.LENGTH_SHORT).show();
        } else if (System.currentTimeMillis() - tpsBackPressed <= Var.tpsBackPressedMax) {
        	super.onBackPressed();
        } else {
        	tpsBackPressed = System.currentTimeMillis();
        	Toast.makeText(this, getString(R.string.toast_quitter), Toast.LENGTH_SHORT).show();
        }
    }

	@Override
	protected void onDestroy() {
    	// DataManager is freed before the activity is torn down.
    	DataManager.Free();
		super.onDestroy();
	}

	//=================================== [ Result ] =====================================

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // Branches on the result code first and then on the request code, so the same request code
        // can take different paths.
        String erreur = null;
        switch (resultCode)
        {
            case RESULT_OK:
                // A scan decodes into the shared fields. The init request goes out at once if the
                // password check passes; otherwise TARGET_SCAN is kept so the request goes out
                // when the unlock result arrives.
                if (requestCode == Constants.REQUEST_CODE) {
                    erreur = RandDecoder.decodeQrCode(this, data, requestCode, resultCode);
                    if (erreur == null) {
                        int result = PasswordChecker.checkPassword(this);
                        if(result == PasswordChecker.RESULT_CHECKEd) {
                            sendInitRequest();
                        }else {
                            targetActivity = TARGET_SCAN;
                        }
                    } else if (erreur.equals(getString(R.string.error_format))){
                        msgBoxErreurQrCode(erreur);
                    } else {
                        DialogFactory.build(this, getString(R.string.msgbox_error_title), erreur).show();
                    }
                }
                break;
            case RESULT_CANCELED:
                switch(requestCode)
                {
                    case REQUEST_RESP_URL:
                        if(data != null)
                        {
                            // "suivant" is the UrlActivity answer shown at the end of a round; a
                            // missing extra counts as false and is traced as a cancellation.
                            boolean suivant = data.getBooleanExtra("suivant", false);
                            // Goes on to the next round when retries are allowed. Otherwise the
                            // screen closes when the round came from a shotnget link.
                            if (suivant) {
                                if(allowRetry) {
                                	validation();
                                }else if(closeAtEnd){
                                	finish();
                                }
                            }

                            else {
                            	TracesManager.addErrorTrace(this, "", Trace.ERROR_CERTPHONE_COMMAND_CANCELED, rand, false);
                            }
                        } else {
                        	TracesManager.addErrorTrace(this, "", Trace.ERROR_CERTPHONE_COMMAND_CANCELED, rand, false);
                        }
                        break;

                    case REQUEST_VALIDATION:
                        if(data != null)
                        {
                            // Once the user accepts, the request is rebuilt from the still-pending
                            // CmdTraitee and sent, with the spinner shown again.
                            boolean valide = data.getBooleanExtra("valide", false);
                            if (valide) {
                                showDialog(0);
                                String xml = XmlReq.GetXmlRequest(this, rand, CmdTraitee, getKpub());
                                sendRequest(xml,false);
                            } else {
                                TracesManager.addErrorTrace(this, "", Trace.ERROR_CERTPHONE_COMMAND_CANCELED, rand, false);
                            }
                        } else {
                        	TracesManager.addErrorTrace(this, "", Trace.ERROR_CERTPHONE_COMMAND_CANCELED, rand, false);
                        }
                        break;

                    default:
                        if (cmdEnCours != null) {
                            if (data != null) {
                                // The codes are added so the command can tell which screen
                                // answered; with no data, handleFinTraitement gets null.
                                data.putExtra("requestCode", requestCode);
                                data.putExtra("resultCode", resultCode);
                            }
                            // True means the command is done, and the round goes on with the next
                            // command.
                            if (cmdEnCours.handleFinTraitement(this, data)) {
                                traiterReponse();
                            }
                        }
                        break;
                }
                break;
            case Var.ResultMDP:

                // "debloque" true resumes the action saved in targetActivity; a false value leaves
                // it unrun.
                boolean mdpOk = data.getBooleanExtra("debloque", false);

                if(mdpOk) {
                    switch (targetActivity) {
                        case TARGET_SCAN :
                            sendInitRequest();
                            break;
                        case TARGET_SETTINGS :
                            Intent settingsIntent = new Intent(this, SettingsActivity.class);
                            startActivityForResult(settingsIntent, 0);
                            break;
                    }
                }
                break;
        }

    }

    //=================================== [ Menu ] =====================================

    public boolean onCreateOptionsMenu(Menu menu) {
        // All entries sit in one always-visible submenu, and their ids 2 to 6 match the cases in
        // onMenuItemSelected.
        SubMenu subMenu1 = menu.addSubMenu("menu");
        MenuItem subMenu1Item = subMenu1.getItem();
        subMenu1Item.setIcon(R.drawable.ic_plus_menu);
        subMenu1Item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        subMenu1.add(0, 2, 2, getString(R.string.opt_files_list)).setIcon(android.R.drawable.ic_menu_sort_by_size);
        subMenu1.add(0, 3, 3, getString(R.string.opt_navigation)).setIcon(android.R.drawable.ic_menu_search);
        subMenu1.add(0, 4, 4, getString(R.string.opt_aide)).setIcon(android.R.drawable.ic_menu_help);
        subMenu1.add(0, 5, 5, getString(R.string.tab_settings)).setIcon(android.R.drawable.ic_menu_preferences);
        subMenu1.add(0, 6, 6, getString(R.string.tab_auto_connect)).setIcon(android.R.drawable.ic_menu_help);

        return true;
    }

    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        switch (item.getItemId()) {
            case 1:
                forceAccountCreation = true;
                runShot();
                break;
            case 2:
                Intent filesIntent = new Intent(this, FilesActivity.class);
                this.startActivityForResult(filesIntent, 0);
                break;
            case 3:
            	Intent navigationIntent = new Intent(this, NavigationActivity.class);
        		startActivityForResult(navigationIntent, 0);
            
            	break;
            case 4:
                HelpActivity.ANCREAIDE = HelpActivity.ANCRE_SCAN;
                Intent helpActivity = new Intent(this, HelpActivity.class);
                startActivityForResult(helpActivity, 0);
                break;

            // [ Settings One Click ]
            case 5:
                // Settings use the same password gate as scanning: if unchecked, TARGET_SETTINGS
                // is kept and the screen opens from the Var.ResultMDP result.
                int result = PasswordChecker.checkPassword(this);
                if(result == PasswordChecker.RESULT_CHECKEd) {
                    Intent settingsIntent = new Intent(this, SettingsActivity.class);
                    startActivityForResult(settingsIntent, 0);
                }else {
                    targetActivity = TARGET_SETTINGS;
                }
                break;

            case 6:
                Intent i = new Intent(this, AutoConnectActivity.class);
                startActivityForResult(i, 0);
                break;
        }

        return super.onMenuItemSelected(featureId, item);
    }

    //================================= [ PROGRESS ] =========================================

    protected Dialog onCreateDialog(int id){
        // Every showDialog call here uses id 0. The platform builds the dialog once per id and
        // calls onPrepareDialog before each showing.
        dialog = new ProgressDialog(this);
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.setMessage(getString(R.string.chargement_label));
        // Cancelling routes to onCancel, which stops the round from reacting to the reply.
        dialog.setCancelable(true);
        dialog.setOnCancelListener(this);
        return  dialog;
    }

    protected void onPrepareDialog (int id, Dialog d){
        dialog.setIndeterminate(true);
    }

	@Override
	public void onCancel(DialogInterface dialog) {
		// The RequestThread is not stopped here; cmdStopped only makes the handler ignore its
		// message.
		TracesManager.addErrorTrace(this, "",Trace.ERROR_CERTPHONE_COMMAND_CANCELED, rand, false);
		cmdStopped = true;
		
	}

    //================================= [ TRAITEMENT ] =========================================

    private void sendInitRequest() {
        showDialog(0);
        // Starts a new round: no command handled yet and no pending model.
        CmdTraitee = new ArrayList<Cmd>();
        Var.modeltemp = null;
        cmdStopped = false;

        String xml = XmlReq.GetXmlCmdInit(rand, this);
        
        // A null init XML ends the round with a toast and no network call.
        if(xml != null) {
        	sendRequest(xml, false);
        } else {
            dismissDialog(0);
            Toast.makeText(this, getString(R.string.erreur), Toast.LENGTH_LONG).show();
        }
    }

    private void sendRequest(String xml, boolean log) {
    	// Null means resend: lastXml is reused and CmdEnvoyees is left alone. A new XML is
    	// remembered and CmdEnvoyees takes the list it was built from.
    	if(xml == null)
    		xml = lastXml;
    	else {
    		lastXml = xml;
    		CmdEnvoyees = CmdTraitee;
    	}
    	if(xml == null) {
        	// Reached only when there is neither a new nor a previous XML to send.
        	TracesManager.addErrorTrace(this, "", Trace.ERROR_CERTPHONE_ENCRYPTION_PLUGIN_ERROR, rand, false);
            String msg = getString(R.string.erreur);
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
            dismissDialog(0);
    	} else {
	        // The final request was already built from CmdTraitee before this reset, and its
	        // commands stay in CmdEnvoyees.
	        CmdTraitee = new ArrayList<Cmd>();
	        Var.modeltemp = null;
	        cmdStopped = false;
	        // The handler is created on the calling UI thread, so the reply is handled on that
	        // thread.
	        HReqest hreq = new HReqest();
	        treq = new RequestThread(this, hreq, urlRep, xml, log);
	        treq.start();
    	}
    }

    private class HReqest extends Handler{
        public void handleMessage(Message msg){
            Bundle data = msg.getData();
            // Drops the reply if the spinner was cancelled after this request started.
            if(cmdStopped) return;

            // "result" false means the request itself failed, which leads to the retry dialog
            // further down.
            boolean result = data.getBoolean("result", false);
            if (result) {
                response = treq.getResponse();
                // An unfinished response shows a dialog for error 12 and a toast for any other
                // error. With no response or no error text, only the spinner is hidden.
                if(response == null || !response.isFinished()){
                    dismissDialog(0);
                    String error = response != null ? response.getError() : null;
                    if (error != null) {
                        if (error.equals(Trace.ERROR_CERTPHONE_CMD_UNKNOW)) {
                            TracesManager.addErrorTrace(ShotActivity.this, "", Trace.ERROR_CERTPHONE_CMD_UNKNOW, rand, false);
                            Dialog alert = DialogFactory.build(ShotActivity.this,
                                    getString(R.string.msgbox_error_title),
                                    getString(R.string.error_cmds));
                            alert.show();
                        } else {
                        	TracesManager.addErrorTrace(ShotActivity.this, "", Trace.ERROR_CERTPHONE_XML_NOT_VALID, rand, false);
                            String msgBoxError = getString(R.string.erreur);
                            Toast.makeText(ShotActivity.this, msgBoxError, Toast.LENGTH_LONG).show();
                        }
                    }

                }
                else{
                	// Tells RequestChecker whether any command has been handled since this request
                	// was sent.
                	boolean newRequest = CmdTraitee.size()==0;
                	String error = RequestChecker.check(ShotActivity.this, response, newRequest);
                	if(error == null) {
	                    // Keeps the previous rand when the reply carries none.
	                    if(response.getRand() != null) {
	                        rand = response.getRand();
	                    }
	                    traiterReponse();
                	} else {
                		dismissDialog(0);
                		Toast.makeText(ShotActivity.this, error, Toast.LENGTH_LONG).show();
                	}
                }
            } else {
                dismissDialog(0);
                String strTitreErreurQRCode = getString(R.string.msgbox_error_title);
                final String error = data.getString("error");
                String strMsgErreurQRCode = MyHttpClient.GetMsgErreur(ShotActivity.this);
                strMsgErreurQRCode +="\n\n" + getString(R.string.msgbox_retry);

                // The first listener resends lastXml through sendRequest(null); the second shows
                // the raw error text the thread supplied.
                AlertDialog  alert = DialogFactory.buildYesNoNeutral(ShotActivity.this,
                        strTitreErreurQRCode,
                        strMsgErreurQRCode,
                        "Detail",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // launch request again
                                showDialog(0);
                                sendRequest(null, false);
                            }
                        },
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // show error detail
                                AlertDialog  alert = DialogFactory.build(ShotActivity.this, null, error);
                                alert.show();
                            }
                        });
                alert.show();
            }
        }
    }

    public void traiterReponse(){
        // In test mode, each step waits for a yes; a no only hides the spinner and leaves the
        // round where it is.
        if (inTestMode) {
            String titre = getString(R.string.shotactivity_in_test_mode_title);
            String msg = getString(R.string.shotactivity_in_test_mode);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(titre);
            builder.setMessage(msg)
                    .setCancelable(false)
                    .setPositiveButton(getString(R.string.msgbox_boui), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            runProcessingResponse();
                        }
                    })
                    .setNegativeButton(getString(R.string.msgbox_bnon), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dismissDialog(0);
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        } else {
            runProcessingResponse();
        }


    }

    private void runProcessingResponse() {
        // Files the command that just finished before the next one is taken.
        if(cmdEnCours != null) {
            CmdTraitee.add(cmdEnCours);
            cmdEnCours = null;
        }
        // Takes the next command off the front of the reply's list, so the list shrinks as the
        // round goes on.
        if(response.getListCmd().size() > 0){
            cmdEnCours = response.getListCmd().get(0);
            response.getListCmd().remove(cmdEnCours);
        }

        if(cmdEnCours != null) {
            if(!hasCmdResp) {
                // On true the loop goes on at once. On false it resumes only from
                // onActivityResult, when handleFinTraitement returns true and calls
                // traiterReponse.
                if(cmdEnCours.handleTratement(this)) traiterReponse();
            }
            else {
                if(!cmdEnCours.getValue().equals(RespCmd.VALUE)) {
                    // It was taken off the list above: it is skipped and the next one is handled.
                    cmdEnCours = null;
                    runProcessingResponse();
                }
                else if(cmdEnCours.handleTratement(this)) {
                    validation();
                }
            }
        }
        else {
            // No command left in the reply, so the round is checked and sent.
            validation();
        }
    }

    private void validation() {
        // An empty CmdTraitee counts as valid and is sent at once. For example, if one of three
        // commands reports isModification true, the user goes to ValidationActivity first.
        boolean valide = true;
        for(Cmd cmd : CmdTraitee) {
            if(!cmd.isValide() || cmd.isModification()) {
                valide = false;
            }
        }

        if(valide) {
            showDialog(0);
            String xml = XmlReq.GetXmlRequest(this, rand, CmdTraitee, getKpub());
            sendRequest(xml, false);
        }
        else {
            dismissDialog(0);
            Intent intent = new Intent(this, ValidationActivity.class);
            startActivityForResult(intent, REQUEST_VALIDATION);
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Reads the current command as a RespCmd. A non-empty URL opens UrlActivity, whose answer
        // comes back as REQUEST_RESP_URL with "suivant".
        String url = ((RespCmd)cmdEnCours).getUrl();
        if(!url.equals("")){
            Intent intent = new Intent(this, UrlActivity.class);
            intent.putExtra("url", url);
            intent.putExtra("messagefin", true);
            startActivityForResult(intent, REQUEST_RESP_URL);
        }
        else {
            if(allowRetry) {
            	// Marking each command invalid forces validation to route through
            	// ValidationActivity instead of sending again.
            	for(Cmd cmd : CmdTraitee)
            		cmd.setValide(false);
            	validation();
            } else {
	            if(closeAtEnd) finish();
            }
        }
    }

    private void msgBoxErreurQrCode(String msg) {
	    // The msg argument is not used: the scanned url is traced as an outside connection and
	    // opened in NavigationActivity.
	    TracesManager.addOtherConnectionTrace(getApplicationContext(), url.toString());

	    Intent i = new Intent(getApplicationContext(), NavigationActivity.class);
	    i.putExtra("url", url.toString());
	    startActivityForResult(i, 0);
    }

	private void runShot() {
        // Starts the ZXing scanner; its result returns to onActivityResult with
        // Constants.REQUEST_CODE.
        Intent intent = new Intent(this, CaptureActivity.class);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setAction("com.google.zxing.client.android.SCAN");
        startActivityForResult(intent, Constants.REQUEST_CODE);
	}

	
	private void showNoFilesMsg() {
		DialogFactory.build(this, getString(R.string.shotactivity_no_files_title),
								  getString(R.string.shotactivity_no_files),
								  		new DialogInterface.OnClickListener() {
									        
									        @Override
									        public void onClick(DialogInterface dialog, int which) {
									        	forceAccountCreation = false;
									        	ShotActivity.this.runShot();
									        }
								        	})
		.show();
	}

    private void isShotngetProtocol(){
        // The provider is switched back so a recreated activity does not replay the same link, and
        // closeAtEnd makes the screen close when the round ends.
        if(SplashActivity.provider == SplashActivity.WEB_PROVIDER){
        	closeAtEnd = true;
            SplashActivity.provider = SplashActivity.BROWSER_PROVIDER;
            String error = RandDecoder.decodeShotngetProtocol(this, SplashActivity.webLink);
            if(error == null) sendInitRequest();
            else Toast.makeText(this, error, Toast.LENGTH_LONG).show();
        } else {
        	closeAtEnd = false;
        }
    }

    //=============================[ KPub AuthP ]===============================

    public static byte[] getKpub(){
        // Returns null when no key is set; otherwise decodes the stored Base64 text on each call.
        return kpub != null? Base64Coder.decode(kpub) : null;
    }

    public static String getStringKpub(){
        return kpub;
    }

    public static void setKpub(byte[] kp){
        // The bytes are stored as text without encoding, and getKpub decodes them as Base64, so
        // they must already be Base64 characters.
        kpub = new String(kp);
    }

    public static void setKpub(String kp){
        kpub = kp;
    }

    public static void resetKpub(){
        kpub = null;
    }
}
