/*
 * Event list wrapper; getData hands out the stored list itself, possibly null.
 */
package com.belvevia.Babylon.service.dto.cms;

import java.util.List;

/**
 * A list of events under "data".
 */
public class EventsResponse {
    private List<Event> data;

    public List<Event> getData() {
        return data;
    }
}
