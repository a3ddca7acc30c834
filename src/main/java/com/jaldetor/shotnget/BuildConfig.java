package com.jaldetor.shotnget;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
