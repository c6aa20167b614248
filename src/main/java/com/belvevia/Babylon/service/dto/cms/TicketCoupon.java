/*
 * Result of a ticket coupon request, with a message and the ticket code and link.
 */
package com.belvevia.Babylon.service.dto.cms;

public class TicketCoupon
{
	public String code;
	public String message;
	public String ticketCode;
	public String ticketUrl;
}
