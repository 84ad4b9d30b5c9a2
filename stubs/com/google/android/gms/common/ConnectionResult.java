// Stand-in for Google Play services' ConnectionResult (the Play services app is not here).
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
}
