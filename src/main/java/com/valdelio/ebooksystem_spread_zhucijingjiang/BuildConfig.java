package com.valdelio.ebooksystem_spread_zhucijingjiang;

/** Automatically generated file. DO NOT MODIFY */
public final class BuildConfig {
    public final static boolean DEBUG = false;
}
