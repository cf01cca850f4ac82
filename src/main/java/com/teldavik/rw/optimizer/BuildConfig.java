package com.teldavik.rw.optimizer;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
