/*
 * One type holds both the token reply and the CRM status reply. A reply fills only the fields
 * whose keys it contains, and the others keep their defaults, so one object may have a token and
 * no message, or the other way round.
 */
package com.belvevia.Babylon.service.dto.crm;

import com.google.gson.annotations.SerializedName;

/**
 * Token answer and CRM status envelope. Every key is named explicitly, so the UPPER_CAMEL_CASE
 * converters and a plain Gson read the same keys. The token keys are the OAuth ones, with the
 * CRM spelling accepted too.
 */
public class AuthResponse {
    /**
     * With Gson's alternate names, either key fills this field; if a reply has both, the one Gson
     * processes last wins.
     */
    @SerializedName(value = "access_token", alternate = {"AccessToken"})
    private String accessToken;
    @SerializedName(value = "token_type", alternate = {"TokenType"})
    private String tokenType;
    /**
     * On a failed sign-in this holds JSON text with "Message" and "MessageCodeNumber".
     */
    @SerializedName("error_description")
    private String errorDescription;
    @SerializedName("Message")
    private String message;
    /**
     * This is a primitive, so a reply without the key leaves 0 rather than null.
     */
    @SerializedName("MessageCodeNumber")
    private int messageCodeNumber;
    @SerializedName("ErrorCode")
    private String errorCode;
    @SerializedName("StatusCode")
    private String statusCode;

    public String getAccessToken() {
        return accessToken;
    }

    public String getTokenType() {
        return tokenType;
    }

    public String getErrorDescription() {
        return errorDescription;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public int getMessageCodeNumber() {
        return messageCodeNumber;
    }

    public void setMessageCodeNumber(int messageCodeNumber) {
        this.messageCodeNumber = messageCodeNumber;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public String getStatusCode() {
        return statusCode;
    }
}
