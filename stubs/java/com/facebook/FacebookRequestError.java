// Stand-in for the Facebook Android SDK: why a Graph request failed.
package com.facebook;

public final class FacebookRequestError {

    private final int mRequestStatusCode;
    private final String mErrorMessage;

    FacebookRequestError(int requestStatusCode, String errorMessage) {
        mRequestStatusCode = requestStatusCode;
        mErrorMessage = errorMessage;
    }

    @Override
    public String toString() {
        return "{HttpStatus: " + mRequestStatusCode + ", errorMessage: " + mErrorMessage + "}";
    }
}
