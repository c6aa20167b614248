/*
 * Shows recently played tracks as radio_program_guide_track_item rows. setItems copies the given
 * list, getView inflates a fresh row for every position and setValues fills the cover, artist,
 * album and track fields only where the nested values are present.
 */
package com.belvevia.Babylon.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belvevia.Babylon.Application;
import com.belvevia.Babylon.R;
import com.belvevia.Babylon.service.dto.radio.RadioCurrent;
import com.koushikdutta.ion.Ion;

import java.util.ArrayList;
import java.util.List;

public class RadioLastTracksAdapter extends BaseAdapter {

    private List<RadioCurrent> mItems;

    public void setItems(List<RadioCurrent> items) {
        // Makes a new shallow copy, so later changes to the caller's list don't reach the adapter
        // until setItems is called again.
        mItems=new ArrayList<RadioCurrent>();
        for(RadioCurrent rc:items) {
            mItems.add(rc);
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
        RadioCurrent rc=((RadioCurrent)getItem(position));

        // convertView is ignored and a new row is inflated each time, so fields skipped by
        // setValues show the layout defaults rather than another row's values.
        v= Application.getLayoutInflater().inflate(R.layout.radio_program_guide_track_item, null);

        setValues(v,rc);

        return v;
    }

    private void setValues(View v,RadioCurrent rc)
    {
        TextView txtTrackName=(TextView)v.findViewById(R.id.radio_program_guide_track_name);
        TextView txtArtistName=(TextView)v.findViewById(R.id.radio_program_guide_track_artist_name);
        TextView txtDescription=(TextView)v.findViewById(R.id.radio_program_guide_track_description);

        if(rc.album!=null) {
            // The cover is requested only when its URL is non-empty; otherwise the layout's image
            // stays.
            if(rc.album.cover!=null  && rc.album.cover.length()>0) {
                Ion.with((ImageView) v.findViewById(R.id.radio_program_guide_track_album_image)).load(rc.album.cover);
            }
        }

        if(rc.artist!=null) {
            if(rc.artist.name!=null) {
                txtArtistName.setText(rc.artist.name);
            }
        }

        // The album name goes into the description view; the track name goes into the title view
        // below.
        if(rc.album!=null) {
            if(rc.album.name!=null) {
                txtDescription.setText(rc.album.name);
            }
        }

        if(rc.track!=null) {
            if(rc.track.name!=null) {
                txtTrackName.setText(rc.track.name);
            }
        }
    }

}
