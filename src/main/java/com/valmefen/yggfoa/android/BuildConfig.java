package com.valmefen.yggfoa.android;

public final class BuildConfig {
    public static final boolean DEBUG = true;
}
