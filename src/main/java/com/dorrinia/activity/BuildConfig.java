package com.dorrinia.activity;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
