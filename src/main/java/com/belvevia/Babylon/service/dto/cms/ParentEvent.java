/*
 * A read-only pair of parent id and title, either of which may be null.
 */
package com.belvevia.Babylon.service.dto.cms;

/**
 * The parent an event belongs to; used as an event filter.
 */
public class ParentEvent {
    private String id;
    private String title;

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }
}
