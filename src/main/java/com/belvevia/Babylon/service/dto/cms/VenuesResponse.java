/*
 * Venue list wrapper; getData returns the stored list itself, possibly null.
 */
package com.belvevia.Babylon.service.dto.cms;

import java.util.List;

/**
 * A list of venues under "data".
 */
public class VenuesResponse {
    private List<Venue> data;

    public List<Venue> getData() {
        return data;
    }
}
