/*
 * One independent URL string per image size. Nothing here derives one size from another, so a
 * missing size stays null, and a caller that wants a fallback must try the next size itself. Only
 * medium, large and extraLarge have getters.
 */
package com.belvevia.Babylon.service.dto.cms;

/**
 * Image URLs by size name. Radio DTOs use it too.
 */
public class Images {
    private String thumb;
    private String extraSmall;
    private String small;
    private String medium;
    private String large;
    private String extraLarge;
    private String huge;
    private String base;

    public void setThumb(String thumb) {
        this.thumb = thumb;
    }

    public void setExtraSmall(String extraSmall) {
        this.extraSmall = extraSmall;
    }

    public void setSmall(String small) {
        this.small = small;
    }

    public String getMedium() {
        return medium;
    }

    public void setMedium(String medium) {
        this.medium = medium;
    }

    public String getLarge() {
        return large;
    }

    public void setLarge(String large) {
        this.large = large;
    }

    public String getExtraLarge() {
        return extraLarge;
    }

    public void setExtraLarge(String extraLarge) {
        this.extraLarge = extraLarge;
    }

    public void setHuge(String huge) {
        this.huge = huge;
    }

    public void setBase(String base) {
        this.base = base;
    }
}
