package org.galnelia.daneko;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
