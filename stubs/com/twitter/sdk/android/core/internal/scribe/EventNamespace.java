// Stand-in for Twitter Kit (com.twitter.sdk.android.core.internal.scribe): names an analytics event.
package com.twitter.sdk.android.core.internal.scribe;

public class EventNamespace {
    /**
     * Colon-joined parts, unset ones as null; Twitter Kit keeps each of the six parts in its own
     * field.
     */
    public final String name;

    EventNamespace(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }

    public static class Builder {
        private final String[] parts = new String[6];

        public Builder setClient(String client) {
            parts[0] = client;
            return this;
        }

        public Builder setPage(String page) {
            parts[1] = page;
            return this;
        }

        public Builder setSection(String section) {
            parts[2] = section;
            return this;
        }

        public Builder setComponent(String component) {
            parts[3] = component;
            return this;
        }

        public Builder setElement(String element) {
            parts[4] = element;
            return this;
        }

        public Builder setAction(String action) {
            parts[5] = action;
            return this;
        }

        public EventNamespace builder() {
            return new EventNamespace(String.join(":", parts));
        }
    }
}
