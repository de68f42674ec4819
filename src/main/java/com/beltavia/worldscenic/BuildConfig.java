package com.beltavia.worldscenic;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
