/*
 * Supplies two classes through getters, each returned as a Class<?> value.
 */
package com.jaldetor.shotngetcore.i;

public interface IActivityProxy
{
    public Class<?> getFileCreateActivity();

    public Class<?> getUrlCommandActivity();
}
