package com.belvevia.Babylon.ui;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belvevia.Babylon.R;
import com.belvevia.Babylon.manager.BBFragmentManager;

/**
 * The alternative popup container MainActivity.openPopup adds over main_container when "left" is
 * true: a plain full-screen page with a title. The page itself goes into frame_container.
 */
public class PopupAlternativeFragment extends Fragment {
    private static final String ARG_TITLE = "popupTitle";

    private String mTitle;

    private View mainView;
    private BBFragmentManager fragmentManager;

    /**
     * The back stack entry is named by the hosted page, so no "title" is put here.
     */
    public static PopupAlternativeFragment newInstance(String title) {
        PopupAlternativeFragment fragment = new PopupAlternativeFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        fragment.setArguments(args);
        return fragment;
    }

    public PopupAlternativeFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mTitle = getArguments().getString(ARG_TITLE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mainView = inflater.inflate(R.layout.fragment_popup_alternative, container, false);
        // Touches stop here instead of reaching the page below the popup.
        mainView.setClickable(true);

        TextView txtTitle = (TextView) mainView.findViewById(R.id.popup_title);
        if (mTitle != null) {
            txtTitle.setText(mTitle);
        } else {
            txtTitle.setVisibility(View.GONE);
        }

        return mainView;
    }

    @Override
    public void onDestroyView() {
        // The hosted page was added without a back stack entry, so it leaves with the popup.
        Fragment page = getFragmentManager().findFragmentById(R.id.frame_container);
        if (page != null) {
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
