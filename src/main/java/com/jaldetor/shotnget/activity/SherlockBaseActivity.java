/*
 * Base activity that turns off the opening transition, requests the progress window feature,
 * stores the time in Var.TPS_HOME when paused and runs PasswordChecker.updateMasterKey on each
 * resume unless a subclass clears needCheckPassword. Back presses go through close, so overriding
 * close changes both paths.
 */
package com.jaldetor.shotnget.activity;

import android.os.Bundle;
import android.widget.LinearLayout;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Window;
import com.jaldetor.shotnget.cmd.PasswordChecker;
import com.jaldetor.shotnget.util.AnimManager;
import com.jaldetor.shotnget.util.Var;

public class SherlockBaseActivity extends SherlockActivity {
    /**
     * Set to true in onCreate; a subclass that sets it to false afterwards skips the password
     * update in onResume.
     */
    protected boolean needCheckPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(0, 0);
        requestWindowFeature(Window.FEATURE_PROGRESS);

        needCheckPassword = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        Var.TPS_HOME = System.currentTimeMillis();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (needCheckPassword) {
            PasswordChecker.updateMasterKey(this);
        }
    }

    @Override
    public void onBackPressed() {
        close();
    }

    /**
     * Methode qui permet de fermer l'activité
     */
    public void close() {
        finish();
    }

    /**
     * Methode qui permet de mettre l'animation appropriée
     */
    public void setLayout(LinearLayout l) {
        AnimManager.initAnimation(this, l);
    }
}
