// Stand-in for com.google.android.gms.common.ConnectionResult, written for this project; holds
// only the constants the project uses.
package com.google.android.gms.common;

public class ConnectionResult {

    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;
}
