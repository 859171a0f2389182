package com.melmenia.feimi;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
