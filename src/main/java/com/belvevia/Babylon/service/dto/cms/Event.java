/*
 * Event data holder: plain texts, a venue, images, a program, galleries, a parent event and a
 * sub-category. Getters return the stored references as they are, so lists and nested objects are
 * shared with the caller and may be null. Only some fields have setters, which lets code build or
 * patch an event by id, title, date time, ticket code, venue, images and program.
 */
package com.belvevia.Babylon.service.dto.cms;

import java.util.List;

/**
 * One event. Dates are raw "yyyy-MM-dd'T'HH:mm:ss" strings.
 */
public class Event {
    private String id;
    private String title;
    /**
     * date and dateTime are separate raw strings; nothing here parses them or keeps them
     * consistent.
     */
    private String date;
    private String dateTime;
    private String level;
    private String ticketCode;
    private String ticketUrl;
    private String webUrl;
    private String description;
    private Venue venue;
    private Images images;
    private Program program;
    /**
     * Each gallery carries its own type string, so a caller can pick the list it needs by type.
     */
    private List<Gallery> galleries;
    private ParentEvent parentEvent;
    private SubCategory subCategory;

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

    public String getDate() {
        return date;
    }

    public String getDateTime() {
        return dateTime;
    }

    public void setDateTime(String dateTime) {
        this.dateTime = dateTime;
    }

    public String getLevel() {
        return level;
    }

    public void setTicketCode(String ticketCode) {
        this.ticketCode = ticketCode;
    }

    public String getTicketUrl() {
        return ticketUrl;
    }

    public String getWebUrl() {
        return webUrl;
    }

    public String getDescription() {
        return description;
    }

    public Venue getVenue() {
        return venue;
    }

    public void setVenue(Venue venue) {
        this.venue = venue;
    }

    public Images getImages() {
        return images;
    }

    public void setImages(Images images) {
        this.images = images;
    }

    public Program getProgram() {
        return program;
    }

    public void setProgram(Program program) {
        this.program = program;
    }

    public List<Gallery> getGalleries() {
        return galleries;
    }

    public ParentEvent getParentEvent() {
        return parentEvent;
    }

    public SubCategory getSubCategory() {
        return subCategory;
    }
}
