package com.tallalin.customers.visiontvnetwork;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
