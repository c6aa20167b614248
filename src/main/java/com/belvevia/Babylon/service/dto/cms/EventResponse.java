/*
 * Single-event wrapper; getData returns the event as stored, possibly null.
 */
package com.belvevia.Babylon.service.dto.cms;

/**
 * One event under "data".
 */
public class EventResponse {
    private Event data;

    public Event getData() {
        return data;
    }
}
