/*
 * Single callback, onFinished, that receives one int value named what.
 */
package com.jaldetor.shotngetcore.listener;

public interface OnPasswordCheckerListener
{
    public void onFinished(int what);
}
