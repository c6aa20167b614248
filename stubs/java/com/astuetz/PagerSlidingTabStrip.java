// Stand-in for com.astuetz:pagerslidingtabstrip, with the updateActivateTab(int) that the app's
// version had: one text tab per page title of the ViewPager's adapter, filling the strip's width.
// Tapping a tab selects its page; the selected page's tab is the active one (bold, full colour).
// Reads android:textSize and android:textColor from the layout, as the library does.
package com.astuetz;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * No indicator or underline is drawn, unlike the library, which paints both under the tabs in
 * onDraw.
 */
public class PagerSlidingTabStrip extends HorizontalScrollView {

    private static final int[] ATTRS = new int[] { android.R.attr.textSize, android.R.attr.textColor };

    private final LinearLayout mTabsContainer;
    private final int mTabTextSize;
    private final int mTabTextColor;
    private ViewPager mPager;

    public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFillViewport(true);
        setHorizontalScrollBarEnabled(false);

        TypedArray a = context.obtainStyledAttributes(attrs, ATTRS);
        mTabTextSize = a.getDimensionPixelSize(0, (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics()));
        mTabTextColor = a.getColor(1, 0xFF666666);
        a.recycle();

        mTabsContainer = new LinearLayout(context);
        mTabsContainer.setOrientation(LinearLayout.HORIZONTAL);
        addView(mTabsContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setViewPager(ViewPager pager) {
        mPager = pager;
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                updateActivateTab(position);
            }
        });
        notifyDataSetChanged();
    }

    public void notifyDataSetChanged() {
        mTabsContainer.removeAllViews();
        PagerAdapter adapter = mPager.getAdapter();
        // A pager without an adapter gives an empty strip here, unlike the library, whose
        // setViewPager throws IllegalStateException.
        int count = adapter != null ? adapter.getCount() : 0;
        for (int i = 0; i < count; i++) {
            final int position = i;
            TextView tab = new TextView(getContext());
            tab.setText(adapter.getPageTitle(i));
            tab.setGravity(Gravity.CENTER);
            tab.setSingleLine();
            tab.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTabTextSize);
            tab.setFocusable(true);
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    mPager.setCurrentItem(position);
                }
            });
            mTabsContainer.addView(tab, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1.0f));
        }
        updateActivateTab(mPager.getCurrentItem());
    }

    /** Marks the tab at position as the active one. */
    public void updateActivateTab(int position) {
        for (int i = 0; i < mTabsContainer.getChildCount(); i++) {
            TextView tab = (TextView) mTabsContainer.getChildAt(i);
            boolean active = i == position;
            tab.setTypeface(null, active ? Typeface.BOLD : Typeface.NORMAL);
            tab.setTextColor(active ? mTabTextColor : (mTabTextColor & 0x00FFFFFF) | 0x80000000);
            tab.setSelected(active);
        }
    }
}
