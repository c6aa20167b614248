/*
 * Campaign list for a member, along with that member's name and surname.
 */
package com.belvevia.Babylon.service.dto.loyalty;

import java.util.List;

public class DtoCampaignResponse {
    public String MemberName;
    public String MemberSurname;
    public List<Campaign> BLGetCampaignListForMemberResponseItems;
}
