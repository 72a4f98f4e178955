package com.welrerio.richmessage;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
