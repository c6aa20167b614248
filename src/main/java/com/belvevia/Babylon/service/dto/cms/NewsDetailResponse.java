/*
 * Single content-item wrapper; getData returns it as stored, possibly null.
 */
package com.belvevia.Babylon.service.dto.cms;

/**
 * One content item under "data".
 */
public class NewsDetailResponse {
    private News data;

    public News getData() {
        return data;
    }
}
