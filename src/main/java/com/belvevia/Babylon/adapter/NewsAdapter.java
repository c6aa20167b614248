/*
 * Binds news items into item_news rows with a title, a localized type label and an image. setItems
 * stores the caller's list by reference, and getView reuses or inflates a row before the private
 * setValues fills it. Title and type are each set only when present, and the image is always
 * requested.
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
import com.belvevia.Babylon.service.dto.cms.News;
import com.belvevia.Babylon.util.Util;
import com.koushikdutta.ion.Ion;

import java.util.List;

public class NewsAdapter extends BaseAdapter {

    /**
     * Null until setItems is called; getCount then reports 0.
     */
    private List<News> mItems;

    public void setItems(List<News> items){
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
    public View getView(int position, View v, ViewGroup parent) {
        if (v == null) {
            v = Application.getLayoutInflater().inflate(R.layout.item_news, null);
        }

        News item = mItems.get(position);
        setValues(v,item);

        return v;
    }

    private void setValues(View v,News news){


        // When the title is null the title view is left as it is, so a reused row keeps its
        // previous text.
        if (news.getTitle() != null) {
            final TextView txtNewsTitle=(TextView)v.findViewById(R.id.item_news_title);
            // Reset to 20sp each time because the posted check below may have shrunk this reused
            // view.
            txtNewsTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP,20);
            txtNewsTitle.setText(news.getTitle());
            txtNewsTitle.post(new Runnable() {
                @Override
                public void run() {
                    // Here the threshold is more than three lines, which is looser than the two
                    // lines used by the event adapters.
                    if(txtNewsTitle.getLineCount()>3){
                        txtNewsTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP,16);
                    }
                }
            });
        }

        if (news.getType() != null) {
            final TextView txtType = (TextView) v.findViewById(R.id.item_news_type);
            try {
                String newsType = news.getType();

                if (news.getType() != null) {
                    // Known type codes map to string resources, so "Article" becomes the
                    // news_type_article text; any other code is shown exactly as received.
                    if (newsType.equals("BlogEntry"))
                        newsType = Util.getString(R.string.news_type_blogentry);
                    else if (newsType.equals("LabelReview"))
                        newsType = Util.getString(R.string.news_type_labelreview);
                    else if (newsType.equals("AlbumReview"))
                        newsType = Util.getString(R.string.news_type_albumreview);
                    else if (newsType.equals("Article"))
                        newsType = Util.getString(R.string.news_type_article);
                    else if (newsType.equals("ArtistReview"))
                        newsType = Util.getString(R.string.news_type_artistreview);
                    else if (newsType.equals("News"))
                        newsType = Util.getString(R.string.news_type_news);

                    // Any exception raised while mapping or setting the type is swallowed, which
                    // leaves the label unchanged.
                    txtType.setText(newsType);
                }
            } catch (Exception ex) {
            }
        }
        // Ion loads the medium image asynchronously into the row.
        Ion.with((ImageView) v.findViewById(R.id.item_news_image)).load(news.getImages().getMedium());
    }
}
