/*
 * Describes one campaign benefit through four descriptive text fields.
 */
package com.belvevia.Babylon.service.dto.loyalty;

public class CampaignBenefit {

    public String CampaignType;
    public String ProductName;
    public String RevenueCenterName;
    public String StoreName;
}
