/*
 * The door time as a raw string plus the act list in stored order; both getters return the stored
 * values, possibly null.
 */
package com.belvevia.Babylon.service.dto.cms;

import java.util.List;

/**
 * An event's door time and its acts.
 */
public class Program {
    private String doorsOpen;
    private List<Act> acts;

    public String getDoorsOpen() {
        return doorsOpen;
    }

    public List<Act> getActs() {
        return acts;
    }
}
