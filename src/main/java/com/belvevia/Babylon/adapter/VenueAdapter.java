/*
 * Supplies venues to a list view and shows each venue's title and extra-large image in a custom
 * row. When all rows fit, the row's measured height stretches so the rows fill the fragment's
 * view. Row measuring reads the fragment's root view and the shared mItems list.
 */
package com.belvevia.Babylon.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belvevia.Babylon.R;
import com.belvevia.Babylon.service.dto.cms.Venue;
import com.koushikdutta.ion.Ion;

import java.util.List;

public class VenueAdapter extends BaseAdapter {

    private Context context;
    private Fragment fragment;
    private List<Venue> mItems;

    public VenueAdapter(Context context, Fragment fragment) {
        this.context = context;
        this.fragment = fragment;
    }

    public void setItems(List<Venue> items) {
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
        if (convertView == null){
            convertView = new VenueListViewItem(context);
        }

        Venue venue = mItems.get(position);
        setValues(convertView, venue);

        return convertView;
    }

    /**
     * Static, so any view holding the item_venue_name and item_venue_image ids can be filled this
     * way.
     */
    public static void setValues(View view, Venue venue) {
        ((TextView)view.findViewById(R.id.item_venue_name)).setText(venue.getTitle());
        Ion.with((ImageView)view.findViewById(R.id.item_venue_image)).load(venue.getImages().getExtraLarge());
    }


    private class VenueListViewItem extends RelativeLayout{

        public VenueListViewItem(Context context) {
            super(context);

            // Inflates item_venue into this layout, so the row is its own root.
            inflate(context, R.layout.item_venue, this);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

            // Until the fragment has a view, the row falls back to normal measuring.
            View view = fragment.getView();
            if (view != null) {
                int maxHeight = view.getHeight();

                ListView lvVenue = (ListView) view.findViewById(R.id.venues_list);
                // Dividers sit only between rows, so n rows have n-1 dividers; the 220 per row is
                // compared in raw pixels.
                int listDivHeight = lvVenue.getDividerHeight() * (mItems.size() - 1);
                int maxHeightOfVenueItems = mItems.size() * 220 + listDivHeight;

                int height = 110;

                // For example, with a view height of 1000, 3 venues and a divider of 2, the
                // dividers total 4 and the rows need 664, so each row gets (1000-4)/3 = 332.
                // Otherwise each row gets 110dp, which at density 2 is (int)220.5 = 220.
                if (maxHeight > maxHeightOfVenueItems) {

                    height = maxHeight - listDivHeight;
                    height = height / mItems.size();
                } else {
                    height = (int) (height * context.getResources().getDisplayMetrics().density + 0.5);
                }

                // AT_MOST only caps the height, so shorter content can measure smaller.
                super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        }
    }
}
