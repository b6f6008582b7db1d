// Stand-in for Twitter Kit (com.twitter.sdk.android.core.identity): the authorization in progress, one at a time.
package com.twitter.sdk.android.core.identity;

import android.app.Activity;

import java.util.concurrent.atomic.AtomicReference;

public class AuthState {
    public final AtomicReference<AuthHandler> authHandlerRef = new AtomicReference<>(null);

    public boolean beginAuthorize(Activity activity, AuthHandler authHandler) {
        if (isAuthorizeInProgress() || !authHandler.authorize(activity)) {
            return false;
        }
        return authHandlerRef.compareAndSet(null, authHandler);
    }

    public boolean isAuthorizeInProgress() {
        return authHandlerRef.get() != null;
    }

    public void endAuthorize() {
        authHandlerRef.set(null);
    }
}
