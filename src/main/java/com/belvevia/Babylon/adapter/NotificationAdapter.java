/*
 * Binds push notifications into item_notification rows, with the short and long text joined in one
 * view whose background marks the item as read or unread. The drawables come from the main
 * activity's resources, so Application.setmMainActivity must have been called before the list is
 * shown.
 */
package com.belvevia.Babylon.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.belvevia.Babylon.Application;
import com.belvevia.Babylon.R;
import com.belvevia.Babylon.service.dto.pns.PnsApiNotification;
import com.belvevia.Babylon.util.Util;

import java.util.List;

public class NotificationAdapter extends BaseAdapter {

    /**
     * Null until setItems is called; getCount then reports 0.
     */
    private List<PnsApiNotification> mItems;

    public void setItems(List<PnsApiNotification> items) {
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
        View view = convertView;
        if (convertView == null) {
            view = Application.getLayoutInflater().inflate(R.layout.item_notification, null);
        }

        PnsApiNotification item = mItems.get(position);
        setValues(view, item);

        return view;
    }

    public static void setValues(View v, PnsApiNotification notification) {
        TextView txtTitle = (TextView) v.findViewById(R.id.item_notification_title);

        // Each bind starts from the unread background, so a reused row never keeps the read look
        // of an earlier item.
        txtTitle.setBackground(Application.getmMainActivity().getResources().getDrawable(R.drawable.notification_back_unread));
        // Padding is applied again after every setBackground because a background drawable can
        // replace the view's padding with its own.
        txtTitle.setPadding(Util.getPx(13), Util.getPx(8), Util.getPx(10), Util.getPx(10));
        // Two newlines separate the short text from the long text, leaving a blank line between
        // them.
        txtTitle.setText(notification.shortText + "\n\n" + notification.longText);

        // Any non-null readAt counts as read; its value is not inspected.
        if (notification.readAt != null) {
            txtTitle.setBackground(Application.getmMainActivity().getResources().getDrawable(R.drawable.notification_back_read));
            txtTitle.setPadding(Util.getPx(13), Util.getPx(8), Util.getPx(10), Util.getPx(10));
        }
    }
}
