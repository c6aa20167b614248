/*
 * Fills list rows for a member's saved preferences by resolving each entry's GenericId to a full
 * event through Cache and binding it into the item_event layout. setItems stores the caller's
 * list, and getView reuses or inflates a row, resets the title style and calls setValues.
 * setValues is static, so other code can bind an item_event view the same way.
 */
package com.belvevia.Babylon.adapter;

import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belvevia.Babylon.Application;
import com.belvevia.Babylon.R;
import com.belvevia.Babylon.dto.crm.DtoCrmMemberPreference;
import com.belvevia.Babylon.service.Cache;
import com.belvevia.Babylon.service.dto.cms.Event;
import com.belvevia.Babylon.util.Util;
import com.koushikdutta.ion.Ion;

import java.util.List;

public class CalendarEventListAdapter extends BaseAdapter {

    /**
     * Held by reference and null until setItems is called; getCount then reports 0.
     */
    private List<DtoCrmMemberPreference> mItems;

    public void setItems(List<DtoCrmMemberPreference> items) {
        mItems = items;
    }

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
        if (convertView == null) {
            convertView = Application.getLayoutInflater().inflate(R.layout.item_event, null);
        }

        // The size and line limit are reset on each bind because a reused row may still have the
        // 16sp size that an earlier item's posted check applied.
        final TextView txtTitle =(TextView) convertView.findViewById(R.id.item_event_title);
        txtTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        txtTitle.setMaxLines(3);

        DtoCrmMemberPreference item = mItems.get(position);
        setValues(convertView, item);

        return convertView;
    }

    public static void setValues(View v, DtoCrmMemberPreference calendarEvent) {
        // Looks in the event-detail cache first and falls back to the all-events cache, using the
        // same GenericId.
        Event ev = Cache.getEventDetail(calendarEvent.GenericId);
        if (ev == null)
            ev = Cache.getEventDetailFromAll(calendarEvent.GenericId).getEvent();

        final TextView txtEventTitle=(TextView)v.findViewById(R.id.item_event_title);
        txtEventTitle.setText(ev.getTitle());
        // The line count is only known after layout, so the check is posted; a title that wraps to
        // more than two lines drops from 20sp to 16sp.
        txtEventTitle.post(new Runnable() {
            @Override
            public void run() {
                int lineCount=txtEventTitle.getLineCount();
                if(lineCount>2){txtEventTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP,16);}
            }
        });
        ((TextView)v.findViewById(R.id.item_event_venue)).setText(ev.getVenue() == null ? "" : ev.getVenue().getTitle());
        ((TextView)v.findViewById(R.id.item_event_day)).setText(Util.GetPieceOfDateTime(ev.getDateTime(),"dd"));
        ((TextView)v.findViewById(R.id.item_event_monthyear)).setText(Util.GetPieceOfDateTime(ev.getDateTime(),"MMMM"));
        ((TextView)v.findViewById(R.id.item_event_hour)).setText(Util.GetPieceOfDateTime(ev.getDateTime(), "HH:mm"));
        ((TextView)v.findViewById(R.id.item_event_dayofweek)).setText(Util.GetPieceOfDateTime(ev.getDateTime(), "EEEE"));
        // Ion loads the medium image asynchronously into the row's ImageView.
        Ion.with((ImageView) v.findViewById(R.id.item_event_image)).load(ev.getImages().getMedium());
    }
}
