/*
 * Binds single events into item_event rows and shows a month header above the first row of each
 * new year-and-month run. Events enter either through addItem, which filters them one by one, or
 * through setItems, which replaces the whole list unfiltered. getView resets the title style, asks
 * showHeader whether this row starts a new month and passes that to the static setValues, which
 * toggles the header holder and fills the text and image fields.
 */
package com.belvevia.Babylon.adapter;

import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belvevia.Babylon.Application;
import com.belvevia.Babylon.R;
import com.belvevia.Babylon.service.dto.cms.Event;
import com.belvevia.Babylon.util.Util;
import com.koushikdutta.ion.Ion;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class EventAdapter extends BaseAdapter{

    /**
     * Starts as an empty list so addItem works without setItems; setItems swaps in the caller's
     * list by reference.
     */
    private List<Event> mItems = new ArrayList<Event>();

    public void addItem(Event item){
        // Only events with a non-empty date-time whose level equals "SingleEvent" are kept; all
        // others are dropped without notice.
        if(item.getDateTime()!=null && item.getDateTime().length()>=1)
            if(item.getLevel().equals("SingleEvent"))
            mItems.add(item);
    }

    public void setItems(List<Event> items){
        mItems = items;
    }

    /**
     * Compares each row with the one above it, so the result depends on list order: a month that
     * appears again after another month gets a second header.
     */
    private boolean showHeader(int position){
        // The first row always shows a header.
        if(position<=0)
            return true;

        Event item = mItems.get(position);
        Event prevItem = mItems.get(position - 1);

        // Parses getDate, not getDateTime; two consecutive items in the same year and month return
        // false, so no header is shown.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        Calendar cal = Calendar.getInstance();
        Calendar prevCal = Calendar.getInstance();

        try {
            Date itemDate = sdf.parse(item.getDate());
            Date prevItemDate = sdf.parse(prevItem.getDate());

            cal.setTime(itemDate);
            prevCal.setTime(prevItemDate);

            if(cal.get(Calendar.YEAR)==prevCal.get(Calendar.YEAR) && cal.get(Calendar.MONTH)==prevCal.get(Calendar.MONTH))
                return false;

            else
                return true;
        } catch (Exception ex){
            ex.printStackTrace();
            return false;
        }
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

    /**
     * Reports two view types to the list, while every row is inflated from item_event.
     */
    @Override
    public int getViewTypeCount(){
        return 2;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = Application.getLayoutInflater().inflate(R.layout.item_event, null);
        }

        Event item = mItems.get(position);
        final TextView txtTitle=(TextView)convertView.findViewById(R.id.item_event_title);
        // Reset on each bind because a reused row may carry the 16sp size from an earlier item.
        txtTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP,20);
        txtTitle.setMaxLines(3);

        // Worked out for each position on every bind, because a reused row may still hold the
        // previous item's header visibility.
        boolean showHeader = showHeader(position);
        setValues(convertView,item, showHeader);

        return convertView;
    }

    public static void setValues(View v,Event event, boolean showHeader){
        final TextView headerTv = (TextView)v.findViewById(R.id.item_event_month_header);
        final RelativeLayout headerHolder = (RelativeLayout)v.findViewById(R.id.item_event_month_header_holder);

        if(showHeader){
            // The header text is the month name taken from getDateTime.
            headerTv.setText(Util.GetPieceOfDateTime(event.getDateTime(),"MMMM"));
            headerHolder.setVisibility(View.VISIBLE);
        }
        else {
            headerHolder.setVisibility(View.GONE);
        }

        final TextView txtEventTitle=((TextView)v.findViewById(R.id.item_event_title));
        txtEventTitle.setText(event.getTitle());
        // Runs after layout, when the line count is known; more than two lines shrinks the title
        // to 16sp.
        txtEventTitle.post(new Runnable()
        {
            @Override
            public void run() {
                int lineCount=txtEventTitle.getLineCount();
                if(lineCount>2){txtEventTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP,16);}
            }
        });
        if(event.getVenue()!=null)
            ((TextView)v.findViewById(R.id.item_event_venue)).setText(event.getVenue().getTitle());
        else
            ((TextView)v.findViewById(R.id.item_event_venue)).setText("");
        ((TextView)v.findViewById(R.id.item_event_day)).setText(Util.GetPieceOfDateTime(event.getDateTime(),"dd"));
        ((TextView)v.findViewById(R.id.item_event_monthyear)).setText(Util.GetPieceOfDateTime(event.getDateTime(),"MMMM"));
        ((TextView)v.findViewById(R.id.item_event_hour)).setText(Util.GetPieceOfDateTime(event.getDateTime(), "HH:mm"));
        ((TextView)v.findViewById(R.id.item_event_dayofweek)).setText(Util.GetPieceOfDateTime(event.getDateTime(), "EEEE"));
        // Ion fills the image asynchronously with the medium-size picture.
        Ion.with((ImageView) v.findViewById(R.id.item_event_image)).load(event.getImages().getMedium());
    }
}
