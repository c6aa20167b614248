/*
 * Response wrapping one member record, with status, error code and message.
 */
package com.belvevia.Babylon.dto.crm;

public class DtoCrmMemberResponse {
    public DtoCrmMemberEntityModel EntityModel;
    public int ErrorCode;
    public String Message;
    public int MessageCodeNumber;
    public int StatusCode;
}
