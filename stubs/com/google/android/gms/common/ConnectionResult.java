// Stand-in for Google Play services' ConnectionResult (com.google.android.gms:play-services-basement),
// which works only through the Play services app of a device. Part of the plain local stand-in of
// the Play services host in stubs/.
package com.google.android.gms.common;

public final class ConnectionResult {

    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;
    public static final int INTERNAL_ERROR = 8;

    private final int mErrorCode;

    public ConnectionResult(int errorCode) {
        mErrorCode = errorCode;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    /** The local host offers no resolution screens for a failed connection. */
    public boolean hasResolution() {
        return false;
    }

    public boolean isSuccess() {
        return mErrorCode == SUCCESS;
    }

    @Override
    public String toString() {
        return "ConnectionResult{statusCode=" + mErrorCode + "}";
    }
}
