/*
 * Changes only the layout of PopupFragment. It always asks for full screen, so no margin is added,
 * and it passes no colour, so the layout's own background shows.
 */
package com.belvevia.Babylon.ui;

import com.belvevia.Babylon.R;

/**
 * The alternative popup container MainActivity.openPopup adds over main_container when "left" is
 * true: a plain full-screen page with a title. The page itself goes into frame_container.
 */
public class PopupAlternativeFragment extends PopupFragment {

    public static PopupAlternativeFragment newInstance(String title) {
        PopupAlternativeFragment fragment = new PopupAlternativeFragment();
        fragment.setArguments(arguments(title, null, true));
        return fragment;
    }

    @Override
    protected int layoutId() {
        return R.layout.fragment_popup_alternative;
    }
}
