/*
 * Venue data holder: contact texts, a web link, a coordinate string, images and galleries. Only id
 * and title can be set. All getters return the stored values as they are, so a caller must split
 * and parse the coordinate before using it as numbers.
 */
package com.belvevia.Babylon.service.dto.cms;

import java.util.List;

/**
 * One venue. coordinate is "lat,lng".
 */
public class Venue {
    private String id;
    private String title;
    private String description;
    private String address;
    private String phone;
    private String email;
    private String webUrl;
    /**
     * Raw text; for example "52.1,4.3" splits at the comma into latitude 52.1 and longitude 4.3.
     */
    private String coordinate;
    private Images images;
    private List<Gallery> galleries;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public String getAddress() {
        return address;
    }

    public String getPhone() {
        return phone;
    }

    public String getEmail() {
        return email;
    }

    public String getWebUrl() {
        return webUrl;
    }

    public String getCoordinate() {
        return coordinate;
    }

    public Images getImages() {
        return images;
    }

    public List<Gallery> getGalleries() {
        return galleries;
    }
}
