/*
 * Callback pair: a no-argument onStart, and an onFinish that receives a Request.
 */
package com.jaldetor.shotngetcore.listener;

import com.jaldetor.shotngetcore.data.Request;

public interface OnPluginListener
{
    public void onStart();

    public void onFinish(Request response);
}
