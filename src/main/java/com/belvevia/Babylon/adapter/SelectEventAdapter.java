/*
 * Feeds a list of events to an Android list view, filling each new or recycled row with the
 * event's title, venue, date pieces and image. setItems supplies the list, and getView hands each
 * row to setValues; images load asynchronously through Ion.
 */
package com.belvevia.Babylon.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belvevia.Babylon.Application;
import com.belvevia.Babylon.R;
import com.belvevia.Babylon.service.dto.cms.AllEventsEvent;
import com.belvevia.Babylon.util.Util;
import com.koushikdutta.ion.Ion;

import java.util.List;

public class SelectEventAdapter extends BaseAdapter {

    private List<AllEventsEvent> mItems;

    /**
     * Keeps the caller's list by reference; getCount reports zero while it is null, so no rows are
     * requested.
     */
    public void setItems(List<AllEventsEvent> items) {
        mItems = items;
    }

    @Override
    public int getCount() {

        return mItems == null ? 0 : mItems.size();
    }

    @Override
    public Object getItem(int position) {
        return mItems == null ? null : mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // A row layout is inflated only when the list has no recycled row to reuse.
        if (convertView == null) {
            convertView = Application.getLayoutInflater().inflate(R.layout.item_event, null);
        }
        AllEventsEvent event = mItems.get(position);
        setValues(convertView, event);
        return convertView;
    }

    private void setValues(View view, AllEventsEvent event) {
        ((TextView)view.findViewById(R.id.item_event_title)).setText(event.title);
        // Blank text is set rather than skipped, because a reused row would otherwise keep the
        // previous event's venue.
        if ( event.venue != null) {
            ((TextView)view.findViewById(R.id.item_event_venue)).setText(event.venue);
        } else {
            ((TextView)view.findViewById(R.id.item_event_venue)).setText("");
        }
        TextView txtEventDay = (TextView)view.findViewById(R.id.item_event_day);
        TextView txtEventMonthAndYear = (TextView)view.findViewById(R.id.item_event_monthyear);
        TextView txtEventHour = (TextView)view.findViewById(R.id.item_event_hour);
        TextView txtEventDayOfTheWeek = (TextView)view.findViewById(R.id.item_event_dayofweek);
        // A date string of five characters or fewer counts as no date. Each piece comes from its
        // own pattern, such as "dd" for the day and "EEEE" for the weekday name, which is
        // uppercased.
        if (event.dateTime != null && event.dateTime.length()>5){
            txtEventDay.setText(Util.GetPieceOfDateTime(event.dateTime,"dd"));
            txtEventMonthAndYear.setText(Util.GetPieceOfDateTime(event.dateTime,"MMMM yyyy"));
            txtEventHour.setText(Util.GetPieceOfDateTime(event.dateTime,"HH:mm"));
            txtEventDayOfTheWeek.setText(Util.GetPieceOfDateTime(event.dateTime,"EEEE").toUpperCase());

        }
        else{
            // All four fields are cleared so that a recycled row shows no stale date.
            txtEventDay.setText("");
            txtEventMonthAndYear.setText("");
            txtEventHour.setText("");
            txtEventDayOfTheWeek.setText("");
        }

        ImageView img = (ImageView)view.findViewById(R.id.item_event_image);
        // The image URL is a fixed image path, then imageCode, then "/medium.png".
        Ion.with(img).load("http://api.events-host.example/images/event/" + event.imageCode + "/medium.png");

    }
}
