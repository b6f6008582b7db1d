// Stand-in for Twitter Kit (com.twitter.sdk.android.core): keeps the active session.
package com.twitter.sdk.android.core;

/**
 * Memory only, unlike Twitter Kit's, which persists sessions across restarts.
 */
public class SessionManager<T> {
    private T activeSession;

    public void setActiveSession(T session) {
        activeSession = session;
    }

    public T getActiveSession() {
        return activeSession;
    }
}
