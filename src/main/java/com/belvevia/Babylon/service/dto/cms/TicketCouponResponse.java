/*
 * Wraps a single TicketCoupon result under a data field.
 */
package com.belvevia.Babylon.service.dto.cms;

public class TicketCouponResponse
{
	public TicketCoupon data;
}
