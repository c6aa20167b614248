/*
 * Single-venue wrapper; getData returns it as stored, possibly null.
 */
package com.belvevia.Babylon.service.dto.cms;

/**
 * One venue under "data".
 */
public class VenueResponse {
    private Venue data;

    public Venue getData() {
        return data;
    }
}
