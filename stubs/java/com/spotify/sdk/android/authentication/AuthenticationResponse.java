// Stand-in for the Spotify Android SDK (authentication): the answer of a login.
package com.spotify.sdk.android.authentication;

public class AuthenticationResponse {

    /**
     * The library's Type also has TOKEN and UNKNOWN, so a token login cannot be asked for here.
     */
    public enum Type { CODE, ERROR, EMPTY }

    private final Type mType;
    private final String mCode;

    AuthenticationResponse(Type type, String code) {
        mType = type;
        mCode = code;
    }

    public Type getType() {
        return mType;
    }

    public String getCode() {
        return mCode;
    }
}
