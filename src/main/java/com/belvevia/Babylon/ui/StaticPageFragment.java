/*
 * Shows the agreement text as a page of its own. newInstance packs the title and the flag into the
 * arguments, onCreate reads them back, and onCreateView inflates the page and puts an
 * AgreementFragment, created with false, into its container. The view is kept in mainView, so a
 * later onCreateView reuses that view and does not add the child fragment again. onAttach requires
 * the host activity to be a BBFragmentManager, and onDetach drops that reference.
 */
package com.belvevia.Babylon.ui;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belvevia.Babylon.R;
import com.belvevia.Babylon.manager.AnalyticsManager;
import com.belvevia.Babylon.manager.BBFragmentManager;

/**
 * A static text page under its title. The only such text the app has is the agreement, so the
 * page hosts AgreementFragment without its accept button.
 */
public class StaticPageFragment extends Fragment {
    /**
     * Argument key for the flag; the title travels under the literal key "title".
     */
    private static final String ARG_PARAM2 = "param2";

    private String mTitle;
    private boolean mParam2;

    private View mainView;
    private BBFragmentManager fragmentManager;

    /**
     * The title names the back stack entry and the top bar. The flag is kept as given.
     */
    public static StaticPageFragment newInstance(String title, boolean param2) {
        StaticPageFragment fragment = new StaticPageFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putBoolean(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    public StaticPageFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are absent only when the fragment is built with the bare constructor instead
        // of newInstance, and then mTitle stays null.
        if (getArguments() != null) {
            mTitle = getArguments().getString("title");
            mParam2 = getArguments().getBoolean(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Returning the cached view keeps the child transaction below from running a second time
        // when the fragment returns from the back stack.
        if (mainView != null) {
            return mainView;
        }

        mainView = inflater.inflate(R.layout.fragment_static_page, container, false);
        // Clickable, so taps on blank parts of this page are consumed here and do not fall through
        // to views beneath it.
        mainView.setClickable(true);

        // AgreementFragment reads the text from Cache (tag "agreement") and fills raw/agreement.
        getChildFragmentManager().beginTransaction()
                .replace(R.id.static_page_container, AgreementFragment.newInstance(false))
                .commit();

        return mainView;
    }

    @Override
    public void onResume() {
        super.onResume();
        AnalyticsManager.getSharedManager().sendAnalyticsScreenName(AnalyticsManager.BBAnalyticsScreenStaticPage);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The cast is the check: a host that is not a BBFragmentManager fails attachment with
            // a ClassCastException.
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
