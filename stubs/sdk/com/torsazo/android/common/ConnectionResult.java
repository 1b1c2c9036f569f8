// Stand-in for the maker's wearable client library ConnectionResult (no watch is reachable here).
package com.torsazo.android.common;

public class ConnectionResult {
    public final int errorCode;

    public ConnectionResult(int errorCode) {
        this.errorCode = errorCode;
    }
}
