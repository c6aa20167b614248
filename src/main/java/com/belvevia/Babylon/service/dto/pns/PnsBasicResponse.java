/*
 * Generic push notification reply with an untyped result, a data part and an error.
 */
package com.belvevia.Babylon.service.dto.pns;

public class PnsBasicResponse {
    public Object result;
    public PnsBasicResponseData data;
    public PnsBasicResponseError error;
}
