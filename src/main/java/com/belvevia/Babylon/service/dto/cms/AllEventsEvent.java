/*
 * Holds one event from an all-events listing in flat form and turns it into an Event with a nested
 * Venue and Images.
 */
package com.belvevia.Babylon.service.dto.cms;

public class AllEventsEvent
{
	public String id;
	public String title;
	public String subCategory;
	public String date;
	public String dateTime;
	public String ticketCode;
	public String venue;
	public String venueID;
	public String imageCode;

	/**
	 * Builds a new Event on each call, moving venueID and the venue name into a separate Venue;
	 * subCategory and date are not carried over.
	 */
	public Event getEvent() {
		Event event = new Event();

		event.setId(id);
		event.setTitle(title);
		event.setDateTime(dateTime);
		event.setTicketCode(ticketCode);

		Venue venue = new Venue();
		venue.setId(venueID);
		venue.setTitle(this.venue);
		event.setVenue(venue);

		Images images = new Images();
		// Each size URL uses the same fixed host and path, with imageCode in the middle and the
		// size name as the file; a null imageCode puts the text null into every URL.
		images.setThumb("http://api.media-host.example/images/event/" + imageCode + "/thumb.png");
		images.setExtraSmall("http://api.media-host.example/images/event/" + imageCode + "/extraSmall.png");
		images.setSmall("http://api.media-host.example/images/event/" + imageCode + "/small.png");
		images.setMedium("http://api.media-host.example/images/event/" + imageCode + "/medium.png");
		images.setLarge("http://api.media-host.example/images/event/" + imageCode + "/large.png");
		images.setExtraLarge("http://api.media-host.example/images/event/" + imageCode + "/extraLarge.png");
		images.setHuge("http://api.media-host.example/images/event/" + imageCode + "/huge.png");
		images.setBase("http://api.media-host.example/images/event/" + imageCode + "/base.png");
		event.setImages(images);

		return event;
	}
}
