/*
 * Holds only the sub-category title, read-only and possibly null.
 */
package com.belvevia.Babylon.service.dto.cms;

/**
 * An event's sub-category.
 */
public class SubCategory {
    private String title;

    public String getTitle() {
        return title;
    }
}
