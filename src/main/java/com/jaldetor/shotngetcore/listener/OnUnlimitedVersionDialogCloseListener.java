/*
 * Single callback, onClose, that receives one boolean named inputData.
 */
package com.jaldetor.shotngetcore.listener;

public interface OnUnlimitedVersionDialogCloseListener
{
    void onClose(boolean inputData);
}
