// Stand-in for Firebase's FirebaseOptions: only the builder members the app calls.
package com.google.firebase;

/**
 * Options the builder collects; build() here accepts a missing application id, unlike Firebase,
 * which throws.
 */
public class FirebaseOptions {
    final String applicationId;
    final String apiKey;

    FirebaseOptions(String applicationId, String apiKey) {
        this.applicationId = applicationId;
        this.apiKey = apiKey;
    }

    public static class Builder {
        private String applicationId;
        private String apiKey;

        public Builder setApplicationId(String applicationId) {
            this.applicationId = applicationId;
            return this;
        }

        public Builder setApiKey(String apiKey) {
            this.apiKey = apiKey;
            return this;
        }

        public FirebaseOptions build() {
            return new FirebaseOptions(applicationId, apiKey);
        }
    }
}
