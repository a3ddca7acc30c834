/*
 * Single callback that delivers an int result together with a host string.
 */
package com.jaldetor.shotngetcore.listener;

public interface OnNavigationScriptUpdaterResultListener
{
    public void onResult(int result, String host);
}
