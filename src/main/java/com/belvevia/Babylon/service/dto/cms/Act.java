/*
 * A program act read from JSON: start date, act type and title, with getters and no setters.
 */
package com.belvevia.Babylon.service.dto.cms;

/**
 * One act of an event program.
 */
public class Act {
    private String startDate;
    private String actType;
    private String title;

    public String getStartDate() {
        return startDate;
    }

    public String getActType() {
        return actType;
    }

    public String getTitle() {
        return title;
    }
}
