/*
 * Track entry with a name and a code.
 */
package com.belvevia.Babylon.service.dto.radio;

public class RadioTrack {
    public String name;
    public String code;
}
