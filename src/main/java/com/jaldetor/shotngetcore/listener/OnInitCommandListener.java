/*
 * Callback pair: a no-argument onStart, and an onFinish that receives a Request.
 */
package com.jaldetor.shotngetcore.listener;

import com.jaldetor.shotngetcore.data.Request;

public interface OnInitCommandListener
{
    public void onFinish(Request request);

    public void onStart();
}
