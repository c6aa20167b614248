/*
 * Builds the slide-out menu screen. Each row in the inflated layout gets a click handler that
 * sends an analytics event, tells the host activity (cast to BBFragmentManager in onAttach) to
 * close the menu, and then opens a new page fragment, pops every page, or shows a quit prompt. The
 * host reference is set in onAttach and cleared in onDetach, so the handlers expect the fragment
 * to be attached when a row is tapped. Prompts come from an AlertViewManager bound to the
 * activity's main layout, not to this fragment's own view.
 */
package com.belvevia.Babylon.ui;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.belvevia.Babylon.R;
import com.belvevia.Babylon.manager.AlertViewManager;
import com.belvevia.Babylon.manager.AnalyticsManager;
import com.belvevia.Babylon.manager.BBFragmentManager;
import com.belvevia.Babylon.util.Util;

/**
 * A simple {@link android.support.v4.app.Fragment} subclass.
 * Activities that contain this fragment must implement
 * {@link BBFragmentManager}.
 * Use the {@link MenuFragment#newInstance} factory method to
 * create an instance of this fragment.
 *
 */
public class MenuFragment extends Fragment {

    /**
     * Bundle keys under which newInstance stores its two strings and onCreate reads them back.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    /**
     * Copies of the two factory arguments, filled in onCreate; both stay null when the fragment
     * has no arguments Bundle.
     */
    private String mParam1;
    private String mParam2;

    /**
     * Row views of the menu layout; each is looked up once in onCreateView and used only to attach
     * its click listener.
     */
    private FrameLayout lyMenuContainer;
    private LinearLayout lyHome, lyNotifications, lyqrCode, lyCampaigns, lyCalendar, lyFriends, lyEvents, lyExplore,
            lyVenues, lyProfile, lyQuit, lyEnterBarcode, lyInfo;
    /**
     * Host activity seen through its navigation interface; set in onAttach, set back to null in
     * onDetach, and called by every row handler.
     */
    private BBFragmentManager fragmentManager;


    /**
     * Shows the quit confirmation; it is built in onCreateView over lyMenuHolder.
     */
    private AlertViewManager alertViewManager;
    /**
     * Layout found by id in the activity rather than in this fragment's view, so prompts are
     * placed in the activity's layout.
     */
    private RelativeLayout lyMenuHolder;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment MenuFragment.
     */
    public static MenuFragment newInstance(String param1, String param2) {
        // Arguments go through setArguments so the framework can restore them when it recreates
        // the fragment with the empty constructor.
        MenuFragment fragment = new MenuFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The framework needs a public no-argument constructor to recreate the fragment; any state
     * comes only from the arguments Bundle.
     */
    public MenuFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments is null when the fragment was built with the constructor instead of
        // newInstance, and then both fields keep null.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_menu, container, false);
        // A clickable root consumes touches that land on empty parts of the menu, so they do not
        // reach the views beneath it.
        view.setClickable(true);
        // The lookup goes through getActivity, so this must run while the fragment is attached to
        // an activity whose layout holds main_relative_layout; if the id is absent, the
        // AlertViewManager receives null.
        lyMenuHolder = (RelativeLayout) getActivity().findViewById(R.id.main_relative_layout);
        alertViewManager = new AlertViewManager(lyMenuHolder);

        // Tapping the container itself, outside any row, only closes the menu.
        lyMenuContainer = (FrameLayout) view.findViewById(R.id.menu_container);
        lyMenuContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fragmentManager.closeMenu();
            }
        });

        lyHome = (LinearLayout) view.findViewById(R.id.menu_home);
        lyHome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each row handler keeps the same order: log the event, close the menu, then
                // navigate, so the menu is told to close before the next page is requested.
                AnalyticsManager.getSharedManager().sendAnalyticsProcessWithType(AnalyticsManager.BBAnalyticsProcessGoToHomeFromRightMenu, AnalyticsManager.BBAnalyticsProcessType.BBAnalyticsProcessTypeScreenChangeRightMenu);

                fragmentManager.closeMenu();
                // Home opens no page of its own and calls popAll instead of openPage.
                fragmentManager.popAll();
            }
        });

        lyNotifications = (LinearLayout) view.findViewById(R.id.menu_notifications);
        lyNotifications.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This row passes a literal event name instead of an AnalyticsManager constant, so
                // changes to the constants do not affect it.
                AnalyticsManager.getSharedManager().sendAnalyticsProcessWithType("menuden_bildirimlere_gecildi", AnalyticsManager.BBAnalyticsProcessType.BBAnalyticsProcessTypeScreenChangeRightMenu);

                fragmentManager.closeMenu();
                // Each tap builds a fresh fragment through its factory before passing it to
                // openPage.
                fragmentManager.openPage(NotificationsFragment.newInstance("", ""));
            }
        });

        lyqrCode = (LinearLayout) view.findViewById(R.id.menu_qrcode);
        lyqrCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsManager.getSharedManager().sendAnalyticsProcessWithType(AnalyticsManager.BBAnalyticsProcessGoToViewBarcodeFromRightMenu, AnalyticsManager.BBAnalyticsProcessType.BBAnalyticsProcessTypeScreenChangeRightMenu);

                fragmentManager.closeMenu();
                // The barcode page gets the fixed strings "message" and "barcode" as factory
                // arguments, while the other pages get nulls or no arguments.
                fragmentManager.openPage(DisplayBarcodeFragment.newInstance("message","barcode"));
            }
        });

        lyEnterBarcode = (LinearLayout) view.findViewById(R.id.menu_enter_barcode);
        lyEnterBarcode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsManager.getSharedManager().sendAnalyticsProcessWithType(AnalyticsManager.BBAnalyticsProcessGoToReadTicketFromRightMenu, AnalyticsManager.BBAnalyticsProcessType.BBAnalyticsProcessTypeScreenChangeRightMenu);

                fragmentManager.closeMenu();
                fragmentManager.openPage(EnterBarcodeFragment.newInstance(null, null));
            }
        });

        lyCampaigns = (LinearLayout) view.findViewById(R.id.menu_my_campaigns);
        lyCampaigns.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsManager.getSharedManager().sendAnalyticsProcessWithType(AnalyticsManager.BBAnalyticsProcessGoToCampaignsFromRightMenu, AnalyticsManager.BBAnalyticsProcessType.BBAnalyticsProcessTypeScreenChangeRightMenu);

                fragmentManager.closeMenu();
                fragmentManager.openPage(CampaignsFragment.newInstance(null, null));
            }
        });

        lyCalendar = (LinearLayout) view.findViewById(R.id.menu_my_calendar);
        lyCalendar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsManager.getSharedManager().sendAnalyticsProcessWithType(AnalyticsManager.BBAnalyticsProcessGoToCalendarFromRightMenu, AnalyticsManager.BBAnalyticsProcessType.BBAnalyticsProcessTypeScreenChangeRightMenu);

                fragmentManager.closeMenu();
                fragmentManager.openPage(CalendarFragment.newInstance());
            }
        });

        lyFriends = (LinearLayout) view.findViewById(R.id.menu_my_friends);
        lyFriends.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsManager.getSharedManager().sendAnalyticsProcessWithType(AnalyticsManager.BBAnalyticsProcessGoToFriendsFromRightMenu, AnalyticsManager.BBAnalyticsProcessType.BBAnalyticsProcessTypeScreenChangeRightMenu);

                fragmentManager.closeMenu();
                fragmentManager.openPage(FriendsFragment.newInstance());
            }
        });

        lyEvents = (LinearLayout) view.findViewById(R.id.menu_events);
        lyEvents.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsManager.getSharedManager().sendAnalyticsProcessWithType(AnalyticsManager.BBAnalyticsProcessGoToEventsFromRightMenu, AnalyticsManager.BBAnalyticsProcessType.BBAnalyticsProcessTypeScreenChangeRightMenu);

                fragmentManager.closeMenu();
                fragmentManager.openPage(EventsFragment.newInstance());
            }
        });

        lyExplore = (LinearLayout) view.findViewById(R.id.menu_news);
        lyExplore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsManager.getSharedManager().sendAnalyticsProcessWithType(AnalyticsManager.BBAnalyticsProcessGoToNewsFromRightMenu, AnalyticsManager.BBAnalyticsProcessType.BBAnalyticsProcessTypeScreenChangeRightMenu);

                fragmentManager.closeMenu();
                NewsFragment fragment = NewsFragment.newInstance();
                fragmentManager.openPage(fragment);
            }
        });

        lyVenues = (LinearLayout) view.findViewById(R.id.menu_venues);
        lyVenues.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsManager.getSharedManager().sendAnalyticsProcessWithType(AnalyticsManager.BBAnalyticsProcessGoToVenuesFromRightMenu, AnalyticsManager.BBAnalyticsProcessType.BBAnalyticsProcessTypeScreenChangeRightMenu);

                fragmentManager.closeMenu();
                fragmentManager.openPage(VenuesFragment.newInstance());
            }
        });

        lyProfile = (LinearLayout) view.findViewById(R.id.menu_profile);
        lyProfile.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Profile and Info make no analytics call, unlike the other navigation rows.
                fragmentManager.closeMenu();
                fragmentManager.openPage(ProfileFragment.newInstance(null, null));
            }
        });

        lyQuit = (LinearLayout) view.findViewById(R.id.quit);
        lyQuit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The menu closes before the prompt appears; the prompt gets the localized
                // question, confirm and cancel texts, and the host interface as its last argument.
                fragmentManager.closeMenu();
                alertViewManager.showPrompt(null, Util.getString(R.string.other_quit_sure), Util.getString(R.string.other_quit), Util.getString(R.string.other_quit_cancel), fragmentManager);
            }
        });

        lyInfo = (LinearLayout) view.findViewById(R.id.menu_info);
        lyInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fragmentManager.closeMenu();
                InfoFragment fragment = InfoFragment.newInstance(null, null);
                fragmentManager.openPage(fragment);
            }
        });

        return view;
    }

    /**
     * Forwards a Uri to the host only while attached; after onDetach the field is null and the
     * call does nothing.
     */
    public void onButtonPressed(Uri uri) {
        if (fragmentManager != null) {
            fragmentManager.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The cast fails at once if the host activity does not implement BBFragmentManager,
            // and the rethrown exception carries the activity's description.
            fragmentManager = (BBFragmentManager) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the reference lets go of the detached activity; anything that runs after this
        // sees null.
        fragmentManager = null;
    }
}
