/*
 * Content list wrapper; getData returns the stored list itself, possibly null.
 */
package com.belvevia.Babylon.service.dto.cms;

import java.util.List;

/**
 * A list of content items under "data".
 */
public class NewsResponse {
    private List<News> data;

    public List<News> getData() {
        return data;
    }
}
