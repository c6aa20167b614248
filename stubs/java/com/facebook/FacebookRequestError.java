// Stand-in for the Facebook Android SDK: why a Graph request failed.
package com.facebook;

public final class FacebookRequestError {

    /**
     * Carries no code or message, unlike the SDK's error object.
     */
    FacebookRequestError() {
    }
}
