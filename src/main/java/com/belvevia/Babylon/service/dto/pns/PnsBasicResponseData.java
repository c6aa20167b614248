/*
 * Holds only a success flag, which stays false unless it is set.
 */
package com.belvevia.Babylon.service.dto.pns;

public class PnsBasicResponseData {
    public boolean success;
}
