// Stand-in for Google Play services sign-in (com.google.android.gms.common.api): the answer of a Play services call, with its status.
package com.google.android.gms.common.api;

public interface Result {
    Status getStatus();
}
