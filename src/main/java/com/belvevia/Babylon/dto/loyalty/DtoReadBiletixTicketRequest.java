/*
 * Request to read a ticket barcode for an event on behalf of a member.
 */
package com.belvevia.Babylon.dto.loyalty;

public class DtoReadBiletixTicketRequest {
    public String eventCode;
    public String memberGuid;
    public String ticketBarcode;

    public DtoReadBiletixTicketRequest() {

    }
}
