/*
 * Shows program-guide entries as radio_program_guide_track_item rows with title, summary, a local
 * time range and the program image. setItems copies the broadcasts into an Object list and getView
 * inflates a fresh row each time, ignoring convertView. setValues casts each item back and turns
 * the UTC start and end plus a "HH:mm:ss" offset into text such as "Monday 19:00 - 20:00".
 */
package com.belvevia.Babylon.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belvevia.Babylon.Application;
import com.belvevia.Babylon.R;
import com.belvevia.Babylon.service.dto.radio.RadioBroadcastInfo;
import com.koushikdutta.ion.Ion;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class RadioProgramAdapter  extends BaseAdapter {

    /**
     * Typed as Object, but every element comes from setItems as a RadioBroadcastInfo, which the
     * cast in setValues relies on.
     */
    private List<Object> mItems;

    public void setItems(List<RadioBroadcastInfo> items)
    {
        mItems=new ArrayList<Object>();
        for(RadioBroadcastInfo rbi:items) {
            mItems.add(rbi);
        }
    }

    public int getCount() {
        return mItems==null ? 0 : mItems.size();
    }

    @Override
    public Object getItem(int position) {
        return mItems==null ? null : mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View v, ViewGroup parent) {
        Object o=getItem(position);


        v=Application.getLayoutInflater().inflate(R.layout.radio_program_guide_track_item, null);

        setValues(v,o);

        return v;
    }

    private void setValues(View v,Object obj)
    {

            RadioBroadcastInfo rbi=(RadioBroadcastInfo)obj;

            TextView txtTrackName=(TextView)v.findViewById(R.id.radio_program_guide_track_name);
            TextView txtArtistName=(TextView)v.findViewById(R.id.radio_program_guide_track_artist_name);
            TextView txtDescription=(TextView)v.findViewById(R.id.radio_program_guide_track_description);

            // Without a program, both show the fixed station name.
            if(rbi.program!=null) {
                txtArtistName.setText(rbi.program.title);
                txtTrackName.setText(rbi.program.textSummary);
            }
            else {
                txtTrackName.setText("Example Radio");
                txtArtistName.setText("Example Radio");
            }

            // If any of the three time fields is missing, the raw startDate string is shown
            // instead, or an empty string when it is null.
            if(rbi.startDate==null || rbi.endDate==null || rbi.utcTimeOffset==null) {
                txtDescription.setText(rbi.startDate != null ? rbi.startDate : "");
            }
            else {

                // Any parse failure leaves txtDescription with the layout's default text.
                try {

                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                    // The start and end strings are read as UTC; the short, long and day formats
                    // below use the device zone.
                    dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

                    SimpleDateFormat dateFormatShort = new SimpleDateFormat("HH:mm");
                    SimpleDateFormat dateFormatLong = new SimpleDateFormat("HH:mm:ss");
                    SimpleDateFormat dateFormatDay = new SimpleDateFormat("EEEE");

                    // The offset is parsed as a clock time on the epoch day in the device zone, so
                    // getTime equals the offset minus the zone's offset at that time.
                    Date timeOffset = dateFormatLong.parse(rbi.utcTimeOffset);
                    Date startDate = dateFormat.parse(rbi.startDate);

                    startDate.setTime(startDate.getTime()-timeOffset.getTime());
                    Date endDate = dateFormat.parse(rbi.endDate);

                    endDate.setTime(endDate.getTime()-timeOffset.getTime());

                    // Trace with a "02:00:00" offset and a +1h zone: timeOffset is 1h, so a 20:00
                    // UTC start becomes 19:00 and then 18:00 UTC, which prints locally as "19:00".
                    int tzOffset= TimeZone.getDefault().getRawOffset();

                    startDate.setTime(startDate.getTime()-tzOffset);
                    endDate.setTime(endDate.getTime()-tzOffset);

                    String startDateLocal=dateFormatShort.format(startDate);
                    String endDateLocal=dateFormatShort.format(endDate);
                    // The day name comes from the adjusted start only, so a range that crosses
                    // midnight still shows the starting day.
                    String day=dateFormatDay.format(startDate);

                    txtDescription.setText(day+" "+startDateLocal+" - "+endDateLocal);
                }
                catch (Exception ex){

                }

            }
            if(rbi.program!=null) {
                if(rbi.program.images!=null) {
                    // The large image is loaded only when there is a program with images.
                    Ion.with((ImageView) v.findViewById(R.id.radio_program_guide_track_album_image)).load(rbi.program.images.getLarge());
                }
            }
    }
}
