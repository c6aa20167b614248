/*
 * Preference response holding only status, error code and message, with no entity payload.
 */
package com.belvevia.Babylon.dto.crm;

public class DtoCrmMemberPreferenceResponse {
    public int ErrorCode;
    public String Message;
    public int MessageCodeNumber;
    public int StatusCode;
}
