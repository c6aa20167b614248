/*
 * Holds only an error message string.
 */
package com.belvevia.Babylon.service.dto.pns;

public class PnsBasicResponseError {
    public String message;
}
