// Part of the local stand-in of the Play services host (stubs/): runs a call's work on the main
// looper, in the order the calls were made, whether or not a callback is set, and hands the result
// to the callback once both exist.
package com.google.android.gms.common.api.internal;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;

import java.util.function.Supplier;

public final class LocalPendingResult<R extends Result> extends PendingResult<R> {

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private R mResult;
    private ResultCallback<? super R> mCallback;

    public LocalPendingResult(final Supplier<R> work) {
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                R result = work.get();
                ResultCallback<? super R> callback;
                synchronized (LocalPendingResult.this) {
                    mResult = result;
                    callback = mCallback;
                    mCallback = null;
                }
                if (callback != null) {
                    callback.onResult(result);
                }
            }
        });
    }

    @Override
    public void setResultCallback(ResultCallback<? super R> callback) {
        final R result;
        synchronized (this) {
            if (mResult == null) {
                mCallback = callback;
                return;
            }
            result = mResult;
        }
        if (callback != null) {
            final ResultCallback<? super R> c = callback;
            MAIN.post(new Runnable() {
                @Override
                public void run() {
                    c.onResult(result);
                }
            });
        }
    }
}
