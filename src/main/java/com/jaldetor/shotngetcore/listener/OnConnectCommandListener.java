/*
 * Callback pair: a no-argument onStart, and an onFinish that carries a Request and a Bitmap icon.
 */
package com.jaldetor.shotngetcore.listener;

import android.graphics.Bitmap;

import com.jaldetor.shotngetcore.data.Request;

public interface OnConnectCommandListener
{
    public void onFinish(Request request, Bitmap icon);

    public void onStart();
}
