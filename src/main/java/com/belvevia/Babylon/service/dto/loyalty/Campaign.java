/*
 * Loyalty campaign holder. Names and descriptions are public fields with English twins; the dates,
 * times and image URL stay private behind getters as raw strings.
 */
package com.belvevia.Babylon.service.dto.loyalty;

import java.util.List;

/**
 * One loyalty campaign. Dates are "yyyy-MM-dd'T'HH:mm:ss", times "HH:mm:ss". validDays is a day
 * mask: bit 6 is Monday, bit 0 is Sunday.
 */
public class Campaign {
    public String campaignName;
    public String campaignNameEn;
    public String mobileDescription;
    public String mobileDescriptionEn;
    public List<CampaignBenefit> campaignBenefits;
    /**
     * Example: Monday to Friday sets bits 6 down to 2, which is 1111100 in binary, or 124.
     */
    public int validDays;
    private String startDate;
    private String endDate;
    private String startTime;
    private String endTime;
    private String campaignImageURL;

    public String getStartDate() {
        return startDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public String getStartTime() {
        return startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public String getCampaignImageURL() {
        return campaignImageURL;
    }
}
