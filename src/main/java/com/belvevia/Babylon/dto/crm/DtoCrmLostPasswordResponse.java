/*
 * Result of a lost-password request, holding status, error code and message.
 */
package com.belvevia.Babylon.dto.crm;

public class DtoCrmLostPasswordResponse {
    public int MessageCodeNumber;
    public int ErrorCode;
    public String Message;
    public int StatusCode;
}
