/*
 * Response to a ticket read, giving the experience points earned, member guid, status and message.
 */
package com.belvevia.Babylon.dto.loyalty;

public class DtoReadBiletixTicketResponse {
    public int EarnedExpPoint;
    public int ErrorCode;
    public String MemberGuid;
    public String Message;
    public int StatusCode;
}
