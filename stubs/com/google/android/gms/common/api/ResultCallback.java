// Stand-in for Google Play services sign-in (com.google.android.gms.common.api): receives the answer of a pending call.
package com.google.android.gms.common.api;

public interface ResultCallback<R extends Result> {
    void onResult(R result);
}
