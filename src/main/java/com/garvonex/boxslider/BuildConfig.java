package com.garvonex.boxslider;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
