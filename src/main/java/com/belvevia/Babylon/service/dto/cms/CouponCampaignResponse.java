/*
 * Wraps a list of coupon campaigns under a data field.
 */
package com.belvevia.Babylon.service.dto.cms;

import java.util.List;

public class CouponCampaignResponse
{
	public List<CouponCampaign> data;
}
