/*
 * Popup container whose options travel in its arguments: newInstance packs the title, colour and
 * full-screen flag, onCreate unpacks them, and onCreateView applies them to a newly inflated
 * layout. Subclasses change only the layout, through layoutId. When its view is destroyed, it
 * removes whatever fragment sits in frame_container.
 */
package com.belvevia.Babylon.ui;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belvevia.Babylon.R;
import com.belvevia.Babylon.manager.BBFragmentManager;
import com.belvevia.Babylon.util.Util;

/**
 * Popup container that MainActivity.openPopup adds over main_container. The page itself goes into
 * frame_container.
 */
public class PopupFragment extends Fragment {
    private static final String ARG_TITLE = "popupTitle";
    private static final String ARG_COLOR = "hexColor";
    private static final String ARG_FULL_SCREEN = "fullScreen";

    private String mTitle;
    private String mHexColor;
    private boolean mFullScreen;

    private View mainView;
    private BBFragmentManager fragmentManager;

    /**
     * The back stack entry is named by the hosted page, so no "title" is put here.
     */
    public static PopupFragment newInstance(String title, String hexColor, Boolean fullScreen) {
        PopupFragment fragment = new PopupFragment();
        fragment.setArguments(arguments(title, hexColor, fullScreen));
        return fragment;
    }

    /**
     * Shared with subclasses so they use the same keys; a null fullScreen counts as false. For
     * example, arguments("T", null, null) gives a popup with margins and no colour.
     */
    static Bundle arguments(String title, String hexColor, Boolean fullScreen) {
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putString(ARG_COLOR, hexColor);
        args.putBoolean(ARG_FULL_SCREEN, fullScreen != null && fullScreen);
        return args;
    }

    /**
     * Override point for subclasses; the layout it returns must contain popup_title, which
     * onCreateView looks up.
     */
    protected int layoutId() {
        return R.layout.fragment_popup;
    }

    public PopupFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mTitle = getArguments().getString(ARG_TITLE);
            mHexColor = getArguments().getString(ARG_COLOR);
            mFullScreen = getArguments().getBoolean(ARG_FULL_SCREEN);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated fresh every time the view is created, so the arguments are applied again each
        // time.
        mainView = inflater.inflate(layoutId(), container, false);
        // Touches stop here instead of reaching the page below the popup.
        mainView.setClickable(true);

        if (mHexColor != null) {
            // Color.parseColor accepts forms such as "#RRGGBB" or "#AARRGGBB" and throws
            // IllegalArgumentException otherwise.
            mainView.setBackgroundColor(Color.parseColor(mHexColor));
        }

        // A popup that is not full screen leaves a margin of its colour around the page.
        if (!mFullScreen) {
            int margin = Util.getPx(20);
            mainView.setPadding(margin, margin, margin, margin);
        }

        TextView txtTitle = (TextView) mainView.findViewById(R.id.popup_title);
        if (mTitle != null) {
            txtTitle.setText(mTitle);
        } else {
            // Without a title, the title view is taken out of the layout so it takes no space.
            txtTitle.setVisibility(View.GONE);
        }

        return mainView;
    }

    @Override
    public void onDestroyView() {
        // The hosted page was added without a back stack entry, so it leaves with the popup.
        Fragment page = getFragmentManager().findFragmentById(R.id.frame_container);
        if (page != null) {
            // commitAllowingStateLoss lets the removal run even after the activity has saved its
            // state, though the removal may then be lost if the state is restored.
            getFragmentManager().beginTransaction().remove(page).commitAllowingStateLoss();
        }
        super.onDestroyView();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            fragmentManager = (BBFragmentManager) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        fragmentManager = null;
    }
}
