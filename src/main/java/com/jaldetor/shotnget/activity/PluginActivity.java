/*
 * Pairs this phone with a remote client in three chained background steps, each started from the
 * callback of the one before. A connect task returns a reply and a QR code bitmap, which replaces
 * the progress bar. An init request then goes out with the reply's rand. Once the init reply holds
 * an INIT command, the record in Var.modeltemp is sent serialized, with this phone's public key,
 * in a listening request. When that reply brings a READ command, its XML is parsed into a record
 * and returned to the caller as the file extra under RESULT_OK.
 */
package com.jaldetor.shotnget.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jaldetor.shotnget.R;
import com.jaldetor.shotnget.data.Fiche;
import com.jaldetor.shotnget.handler.RequestHandler;
import com.jaldetor.shotnget.util.Var;
import com.jaldetor.shotngetcore.command.Command;
import com.jaldetor.shotngetcore.command.ConnectCommand;
import com.jaldetor.shotngetcore.command.InitCommand;
import com.jaldetor.shotngetcore.command.PluginCommand;
import com.jaldetor.shotngetcore.command.ReadCommand;
import com.jaldetor.shotngetcore.data.Request;
import com.jaldetor.shotngetcore.listener.OnConnectCommandListener;
import com.jaldetor.shotngetcore.listener.OnInitCommandListener;
import com.jaldetor.shotngetcore.listener.OnPluginListener;
import com.jaldetor.shotngetcore.task.InitCommandTask;
import com.jaldetor.shotngetcore.task.PluginConnectTask;
import com.jaldetor.shotngetcore.task.PluginListeningTask;
import com.jaldetor.shotngetcore.util.Base64Coder;
import com.jaldetor.shotngetcore.util.Parser;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class PluginActivity extends SherlockBaseActivity {

    private ImageView QRCodeImage;
    private ProgressBar loadingProgressBar;
    private TextView statusTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.plugin);

        this.QRCodeImage = (ImageView) findViewById(R.id.qrcodeImageView);
        this.loadingProgressBar = (ProgressBar) findViewById(R.id.loadingProgressBar);
        this.statusTextView = (TextView) findViewById(R.id.statusTextView);

        // Only the first step starts here; the rest of the chain runs from
        // ConnectCommandListener.onFinish and the listeners it creates.
        final ConnectCommand connectCommand = new ConnectCommand();
        final PluginConnectTask task = new PluginConnectTask(this, connectCommand, new ConnectCommandListener());
        task.execute();
    }

    private void updateStatus(int stringId) {
        statusTextView.setText(getString(stringId));
    }

    private class ConnectCommandListener implements OnConnectCommandListener {

        @Override
        public void onStart() {
        }

        @Override
        public void onFinish(Request responseRequest, Bitmap qrcode) {
            // A null reply ends the chain silently: the progress bar stays and no init request is
            // sent.
            if (responseRequest != null) {
                QRCodeImage.setImageBitmap(qrcode);

                QRCodeImage.setVisibility(View.VISIBLE);
                loadingProgressBar.setVisibility(View.GONE);

                // Each new request copies the rand from the reply just received.
                final String rand = responseRequest.getRand();
                final Request request = new Request();
                request.addCommand(new InitCommand());
                request.setRand(rand);

                final InitCommandTask task = new InitCommandTask(getApplicationContext(), request, new InitCommandListener());
                task.execute();
            }
        }
    }

    private class InitCommandListener implements OnInitCommandListener {

        @Override
        public void onStart() {
        }

        @Override
        public void onFinish(Request responseRequest) {
            if (responseRequest != null) {
                InitCommand initCommand = null;

                // There is no break, so if several commands have the value INIT the last is kept;
                // any command with that value is cast to InitCommand.
                for (final Command cmd : responseRequest.getCommands()) {
                    if (cmd.getValue().equals("INIT")) {
                        initCommand = (InitCommand) cmd;
                    }
                }

                if (initCommand != null) {
                    // With no record in Var.modeltemp nothing is sent and the screen stays on the
                    // QR code.
                    final Fiche file = Var.modeltemp;
                    if (file != null) {
                        try {
                            final String xmlFile = file.serialiser();

                            final String rand = responseRequest.getRand();
                            final Request request = new Request();
                            request.setRand(rand);

                            final PluginCommand pluginCommand = new PluginCommand();
                            pluginCommand.setName("Android phone");
                            // The public key bytes from Var.security are Base64-encoded into a
                            // String and sent in the plugin command, next to the serialized record
                            // in the read command.
                            String kpub = new String(Base64Coder.encode(Var.security.getPukey()));
                            pluginCommand.setKpub(kpub);
                            request.addCommand(pluginCommand);

                            final ReadCommand readCommand = new ReadCommand();
                            readCommand.setXmlFile(xmlFile);
                            request.addCommand(readCommand);

                            final PluginListeningTask task = new PluginListeningTask(getApplicationContext(), request, new PluginListener());
                            task.execute();
                        } catch (IllegalArgumentException e) {
                            e.printStackTrace();
                        } catch (IllegalStateException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        } catch (InvalidKeyException e) {
                            e.printStackTrace();
                        } catch (NoSuchAlgorithmException e) {
                            e.printStackTrace();
                        } catch (NoSuchPaddingException e) {
                            e.printStackTrace();
                        } catch (IllegalBlockSizeException e) {
                            e.printStackTrace();
                        } catch (BadPaddingException e) {
                            e.printStackTrace();
                        } catch (InvalidAlgorithmParameterException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    private class PluginListener implements OnPluginListener {

        @Override
        public void onStart() {
        }

        /**
         * The reply's READ carries the other phone's request: its entry, encrypted for this phone's
         * key, goes back in clear to the browser, which fills the page with it.
         */
        @Override
        public void onFinish(Request request) {
            if (request != null) {
                // finish() does not leave the loop, so a second ReadCommand would be parsed too
                // and overwrite the result; the last one set wins.
                for (final Command cmd : request.getCommands()) {
                    if (cmd instanceof ReadCommand) {
                        final RequestHandler handler = new RequestHandler();
                        // RequestHandler collects what Parser reads from the XML; getFile then
                        // gives the record that is serialized into the file extra.
                        new Parser(handler).parse(((ReadCommand) cmd).getXmlFile());
                        try {
                            setResult(RESULT_OK, new Intent().putExtra("file", handler.getFile().serialiser()));
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        finish();
                    }
                }
            }
        }
    }
}
