/*
 * Content item holder with read-only getters. layout is typed as plain Object entries, so code
 * that uses it must cast or serialise the entries rather than read fields from them.
 */
package com.belvevia.Babylon.service.dto.cms;

import java.util.List;

/**
 * One content item. The detail page serialises the whole object into its template,
 * so layout stays a raw structure.
 */
public class News {
    private String id;
    private String title;
    private String type;
    private String webUrl;
    private Images images;
    private List<Object> layout;

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getType() {
        return type;
    }

    public String getWebUrl() {
        return webUrl;
    }

    public Images getImages() {
        return images;
    }

    public List<Object> getLayout() {
        return layout;
    }
}
