/*
 * A gallery item that carries only its image set; getImages may return null.
 */
package com.belvevia.Babylon.service.dto.cms;

/**
 * One gallery item.
 */
public class Item {
    private Images images;

    public Images getImages() {
        return images;
    }
}
