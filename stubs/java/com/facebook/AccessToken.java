// Stand-in for the Facebook Android SDK: the access token and the current one (kept in memory for
// the process, as the SDK's token manager does; LoginManager.logOut clears it).
package com.facebook;

public final class AccessToken {

    private static AccessToken sCurrentAccessToken;

    private final String mToken;

    public AccessToken(String token) {
        mToken = token;
    }

    public String getToken() {
        return mToken;
    }

    public static AccessToken getCurrentAccessToken() {
        return sCurrentAccessToken;
    }

    /**
     * Kept only in memory, unlike the SDK, which also saves it in shared preferences.
     */
    public static void setCurrentAccessToken(AccessToken accessToken) {
        sCurrentAccessToken = accessToken;
    }
}
