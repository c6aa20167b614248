/*
 * Binds events into compact calendar rows that show the title, the venue and a short dd.MM.yy
 * date. setItems keeps the caller's list by reference, and getView reuses or inflates
 * item_calendar_event before the static setValues fills it.
 */
package com.belvevia.Babylon.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.belvevia.Babylon.Application;
import com.belvevia.Babylon.R;
import com.belvevia.Babylon.service.dto.cms.Event;
import com.belvevia.Babylon.util.Util;

import java.util.List;

public class CalendarEventsAdapter extends BaseAdapter {

    /**
     * Null until setItems is called, in which case getCount reports 0.
     */
    private List<Event> mItems;

    public void setItems(List<Event> items){
        mItems = items;
    }

    public int getCount(){
        return mItems==null ? 0 : mItems.size();
    }

    @Override
    public Object getItem(int position){
        return mItems==null ? null : mItems.get(position);
    }

    @Override
    public long getItemId(int position){
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        if (v == null) {
            v = Application.getLayoutInflater().inflate(R.layout.item_calendar_event, null);
        }

        Event item = mItems.get(position);
        setValues(v,item);

        return v;
    }

    public static void setValues(View v,Event event){
        ((TextView)v.findViewById(R.id.calendar_event_title)).setText(event.getTitle());

         // The venue gets a leading space and is cleared when the event has no venue.
         if(event.getVenue()!=null)
            ((TextView)v.findViewById(R.id.calendar_event_venue)).setText(" " + event.getVenue().getTitle());
         else
            ((TextView)v.findViewById(R.id.calendar_event_venue)).setText("");
        // Each date piece comes from the same getDateTime string, formatted with a different
        // pattern.
        String dd= Util.GetPieceOfDateTime(event.getDateTime(),"dd");
        int year= Integer.parseInt(Util.GetPieceOfDateTime(event.getDateTime(),"yyyy"));

        String mm= Util.GetPieceOfDateTime(event.getDateTime(), "MM");
        // Two-digit year by remainder: 2016 % 2000 gives "16". No zero padding is added, so 2005
        // gives "5".
        String yy= Integer.toString(year%2000);
        // Example: day "05", month "03" and year "16" produce "05.03.16" in the date view.
        String mm_yy= mm + "." + yy;
        ((TextView) v.findViewById(R.id.calendar_event_date)).setText(dd + "." + mm_yy);
    }
}
