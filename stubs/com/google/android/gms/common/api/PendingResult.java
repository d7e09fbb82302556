// Stand-in for Google Play services' PendingResult (play-services-basement): the result of a call to
// the local Play services stand-in, delivered later on the main thread.
package com.google.android.gms.common.api;

public abstract class PendingResult<R extends Result> {

    /** A null callback leaves the call to finish without anyone being told. */
    public abstract void setResultCallback(ResultCallback<? super R> callback);
}
