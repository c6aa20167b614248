/*
 * Holds one type tag and the items of that type; both are read-only and may be null.
 */
package com.belvevia.Babylon.service.dto.cms;

import java.util.List;

/**
 * A typed list of gallery items, e.g. type "ImageList".
 */
public class Gallery {
    private String type;
    private List<Item> items;

    public String getType() {
        return type;
    }

    public List<Item> getItems() {
        return items;
    }
}
