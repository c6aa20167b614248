/*
 * Read-only wrapper; getData returns the stored list as it is, possibly null.
 */
package com.belvevia.Babylon.service.dto.cms;

import java.util.List;

/**
 * The flat all-events list under "data".
 */
public class AllEventsResponse {
    private List<AllEventsEvent> data;

    public List<AllEventsEvent> getData() {
        return data;
    }
}
