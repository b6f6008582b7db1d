// Stand-in for Google Play services sign-in (com.google.android.gms.auth.api.credentials): what the sign-in hint picker offers.
package com.google.android.gms.auth.api.credentials;

public class HintRequest {
    public final CredentialPickerConfig config;
    public final boolean emailAddressIdentifierSupported;
    public final String[] accountTypes;

    HintRequest(CredentialPickerConfig config, boolean emailAddressIdentifierSupported, String[] accountTypes) {
        this.config = config;
        this.emailAddressIdentifierSupported = emailAddressIdentifierSupported;
        this.accountTypes = accountTypes;
    }

    public static final class Builder {
        private CredentialPickerConfig config;
        private boolean emailAddressIdentifierSupported;
        private String[] accountTypes = new String[0];

        public Builder setHintPickerConfig(CredentialPickerConfig config) {
            this.config = config;
            return this;
        }

        public Builder setEmailAddressIdentifierSupported(boolean supported) {
            emailAddressIdentifierSupported = supported;
            return this;
        }

        public Builder setAccountTypes(String... accountTypes) {
            this.accountTypes = accountTypes;
            return this;
        }

        /**
         * Nothing is checked here, unlike Play services, which throws IllegalStateException when
         * no email, phone or account type is asked for.
         */
        public HintRequest build() {
            return new HintRequest(config, emailAddressIdentifierSupported, accountTypes);
        }
    }
}
