/*
 * Single-method contract: process receives a RequestActivity, an Intent and an
 * OnProcessTerminatedListener, all supplied by the caller.
 */
package com.jaldetor.shotngetcore.i;

import android.content.Intent;

import com.jaldetor.shotngetcore.activity.RequestActivity;
import com.jaldetor.shotngetcore.listener.OnProcessTerminatedListener;

public interface IProcecessable
{
    public void process(RequestActivity activity, Intent data, OnProcessTerminatedListener listener);
}
