// Stand-in for the Spotify Android SDK (authentication): what a login asks for.
package com.spotify.sdk.android.authentication;

public class AuthenticationRequest {

    private final AuthenticationResponse.Type mResponseType;
    private final String mRedirectUri;

    private AuthenticationRequest(Builder builder) {
        mResponseType = builder.mResponseType;
        mRedirectUri = builder.mRedirectUri;
    }

    public AuthenticationResponse.Type getResponseType() {
        return mResponseType;
    }

    public String getRedirectUri() {
        return mRedirectUri;
    }

    public static class Builder {
        private final AuthenticationResponse.Type mResponseType;
        private final String mRedirectUri;

        // The client id and scopes are what Spotify's login page would show; nothing here checks them.
        public Builder(String clientId, AuthenticationResponse.Type responseType, String redirectUri) {
            mResponseType = responseType;
            mRedirectUri = redirectUri;
        }

        public Builder setScopes(String[] scopes) {
            return this;
        }

        public AuthenticationRequest build() {
            return new AuthenticationRequest(this);
        }
    }
}
