/*
 * Plain record of one coupon campaign, with the venue kept as a single string.
 */
package com.belvevia.Babylon.service.dto.cms;

public class CouponCampaign
{
	public String id;
	public String title;
	public String dateTime;
	public String imageCode;
	public String venue;
}
