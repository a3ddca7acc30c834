/*
 * Single no-argument callback, onTerminated, that passes no data back.
 */
package com.jaldetor.shotngetcore.listener;

public interface OnProcessTerminatedListener
{
    public void onTerminated();
}
