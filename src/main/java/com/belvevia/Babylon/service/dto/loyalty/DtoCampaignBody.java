/*
 * Campaign request body keyed by member, campaign type and QR code.
 */
package com.belvevia.Babylon.service.dto.loyalty;

public class DtoCampaignBody {
    public String MemberGuid;
    public String CampaignTypeId;
    public String QRCode;
    public boolean IsTimeAndValidDaysOk;
}
