// Stand-in for Google Play services sign-in (com.google.android.gms.common.api): a call whose answer is known at once and handed to the callback.
package com.google.android.gms.common.api;

public class PendingResult<R extends Result> {
    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    public void setResultCallback(ResultCallback<? super R> callback) {
        // Called at once, on the caller's thread.
        callback.onResult(result);
    }
}
