// Stand-in for Google Play services sign-in (com.google.android.gms.auth.api.credentials): how the account picker looks.
package com.google.android.gms.auth.api.credentials;

public class CredentialPickerConfig {
    public final boolean showCancelButton;
    public final int prompt;

    CredentialPickerConfig(boolean showCancelButton, int prompt) {
        this.showCancelButton = showCancelButton;
        this.prompt = prompt;
    }

    public static final class Builder {
        private boolean showCancelButton;
        private int prompt;

        public Builder setShowCancelButton(boolean show) {
            showCancelButton = show;
            return this;
        }

        public Builder setPrompt(int prompt) {
            this.prompt = prompt;
            return this;
        }

        public CredentialPickerConfig build() {
            return new CredentialPickerConfig(showCancelButton, prompt);
        }
    }
}
