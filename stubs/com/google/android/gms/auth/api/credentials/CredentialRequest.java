// Stand-in for Google Play services sign-in (com.google.android.gms.auth.api.credentials): which saved credentials to ask for.
package com.google.android.gms.auth.api.credentials;

public class CredentialRequest {
    public final boolean passwordLoginSupported;

    CredentialRequest(boolean passwordLoginSupported) {
        this.passwordLoginSupported = passwordLoginSupported;
    }

    public static final class Builder {
        private boolean passwordLoginSupported;

        public Builder setPasswordLoginSupported(boolean supported) {
            passwordLoginSupported = supported;
            return this;
        }

        /**
         * Never throws here. Play services' builder throws IllegalStateException when no sign-in
         * method is set.
         */
        public CredentialRequest build() {
            return new CredentialRequest(passwordLoginSupported);
        }
    }
}
