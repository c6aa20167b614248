/*
 * Shows a four-page swipeable tutorial with a row of indicator circles and a skip button.
 * newInstance stores a boolean flag in the arguments as a string, and onCreate parses it back.
 * onCreateView wires the pager, its adapter and a page listener. The listener highlights the
 * circle for the selected page and shows the skip button only on the last page when the flag is
 * false. The skip button calls skip(), which relies on the host captured in onAttach and released
 * in onDetach.
 */
package com.belvevia.Babylon.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belvevia.Babylon.Application;
import com.belvevia.Babylon.R;
import com.belvevia.Babylon.manager.BBFragmentManager;
import com.belvevia.Babylon.util.Util;

public class TutorialFragment extends Fragment {
    /**
     * This key is used both to write the flag in newInstance and to read it in onCreate, so the
     * two must stay the same.
     */
    public static final String ARG_RIGHT_MENU = "";
    private boolean mRightMenuCheck;
    private LinearLayout lyCircles;
    private Button btnSkip;
    private BBFragmentManager fragmentManager;
    private TutorialPagerAdapter adapter;
    private ViewPager pgrTutorial;
    private ValueAnimator mColorAnimation;

    /**
     * The flag is stored as the string "true" or "false", and the tutorial title string is
     * resolved once, when the fragment is created.
     */
    public static TutorialFragment newInstance(boolean param1) {
        TutorialFragment fragment = new TutorialFragment();
        Bundle args = new Bundle();
        args.putString(ARG_RIGHT_MENU, String.valueOf(param1));
        args.putString("title", Util.getString(R.string.info_tutorial));
        fragment.setArguments(args);
        return fragment;
    }

    public TutorialFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Boolean.valueOf(String) gives true only for "true", ignoring case, so a missing
            // entry (null) leaves the flag false.
            mRightMenuCheck = Boolean.valueOf(getArguments().getString(ARG_RIGHT_MENU));
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        View view = inflater.inflate(R.layout.fragment_tutorial, container, false);

        lyCircles = (LinearLayout) view.findViewById(R.id.tutorial_pager_circles);
        btnSkip = (Button) view.findViewById(R.id.tutorial_skip);
        pgrTutorial = (ViewPager) view.findViewById(R.id.tutorial_pager);
        adapter = new TutorialPagerAdapter();
        pgrTutorial.setAdapter(adapter);
        // A limit of 4 is at least the adapter's page count, so after first creation every page is
        // kept alive instead of being destroyed and rebuilt.
        pgrTutorial.setOffscreenPageLimit(4);

        pgrTutorial.setBackgroundColor(Color.TRANSPARENT);
        final int color1 = Color.parseColor("#05E39F");
        pgrTutorial.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // The same solid color is set on every scroll callback, so the transparent
                // background set above lasts only until the user first drags the pager.
                pgrTutorial.setBackgroundColor(color1);

            }

            @Override
            public void onPageSelected(int position) {
                // Child i of the circle row is assumed to stand for page i, so the circles must be
                // laid out in page order with one per page.
                for (int i=0;i<lyCircles.getChildCount();i++){
                    if(i==position)
                        lyCircles.getChildAt(i).setBackgroundResource(R.drawable.pager_circle_white);
                    else
                        lyCircles.getChildAt(i).setBackgroundResource(R.drawable.pager_circle_black);
                }
                // Position 3 is the last of the four pages. For example, with the flag false,
                // swiping to page 3 shows the button and swiping back to page 2 hides it. This
                // runs only on page changes, so the button's starting visibility comes from the
                // layout.
                if(position==3 && !mRightMenuCheck)
                    btnSkip.setVisibility(View.VISIBLE);
                else
                    btnSkip.setVisibility(View.GONE);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }

        });

        btnSkip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                skip();
            }
        });

        return view;
    }

    /**
     * Marks the tutorial as skipped, drops the first entry of the main activity's fragment list
     * and the tutorial's back stack entry, then opens the landing page. It uses fragmentManager, so
     * it must run while the fragment is attached.
     */
    public void skip() {
        Util.skipTutorial();
        Application.getmMainActivity().fragments.remove(0);
        Application.getmMainActivity().getSupportFragmentManager().popBackStack();
        fragmentManager.openPage(LandingFragment.newInstance(null, null));
    }

    public void onButtonPressed(Uri uri) {
        if (fragmentManager != null) {
            fragmentManager.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement BBFragmentManager, or attaching fails with a
        // RuntimeException.
        if (context instanceof BBFragmentManager) {
            fragmentManager = (BBFragmentManager) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Once this is cleared, onButtonPressed does nothing because of its null check.
        fragmentManager = null;
    }

    /**
     * Builds each page on demand from one shared layout and fills its image, title and description
     * by position.
     */
    public class TutorialPagerAdapter extends PagerAdapter {
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The page is inflated without a parent and added to the container below. The view
            // itself is returned as the page key, which isViewFromObject compares by identity.
            View view = Application.getLayoutInflater().inflate(R.layout.include_tutorial_page, null);

            ImageView imgTutorial = (ImageView) view.findViewById(R.id.tutorial_item_image);
            TextView txtDescription = (TextView) view.findViewById(R.id.tutorial_item_description);
            TextView txtTitle = (TextView) view.findViewById(R.id.tutorial_item_title);
            switch (position) {
                case 0:
                    imgTutorial.setBackgroundResource(R.drawable.tutorial_tr1);
                    txtTitle.setText(Util.getString(R.string.tutorial_title1));
                    txtDescription.setText(Util.getString(R.string.tutorial_description1));
                    break;
                case 1:
                    imgTutorial.setBackgroundResource(R.drawable.tutorial_tr2);
                    txtTitle.setText(Util.getString(R.string.tutorial_title2));
                    txtDescription.setText(Util.getString(R.string.tutorial_description2));

                    break;
                case 2:
                    imgTutorial.setBackgroundResource(R.drawable.tutorial_tr3);
                    txtTitle.setText(Util.getString(R.string.tutorial_title3));
                    txtDescription.setText(Util.getString(R.string.tutorial_description3));

                    break;
                case 3:
                    imgTutorial.setBackgroundResource(R.drawable.tutorial_tr4);
                    txtTitle.setText(Util.getString(R.string.tutorial_title4));
                    txtDescription.setText(Util.getString(R.string.tutorial_description4));
                    // Only the last page shrinks its description text, to 12 dp.
                    txtDescription.setTextSize(TypedValue.COMPLEX_UNIT_DIP,12);

                    break;


            }


            container.addView(view);


            return view;
        }

        @Override
        public int getItemPosition(Object object) {
            // Returning POSITION_NONE makes the pager drop and rebuild every page whenever the
            // adapter reports a data change.
            return POSITION_NONE;
        }

        @Override
        public int getCount() {
            return 4;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }


}
