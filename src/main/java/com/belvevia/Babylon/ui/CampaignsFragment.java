/*
 * Shows the cached campaigns in a ListView, with an empty view when there are none. The view is
 * inflated once and reused when the page comes back, and onResume reloads the adapter from Cache
 * each time. A row tap logs an analytics event and asks the hosting activity, through
 * BBFragmentManager, to open the matching CampaignDetailFragment.
 */
package com.belvevia.Babylon.ui;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.belvevia.Babylon.R;
import com.belvevia.Babylon.manager.AnalyticsManager;
import com.belvevia.Babylon.manager.BBFragmentManager;
import com.belvevia.Babylon.service.Cache;
import com.belvevia.Babylon.service.dto.loyalty.Campaign;
import com.belvevia.Babylon.util.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * The member's loyalty campaigns. The list is read from Cache, which sign-in fills; no tag is
 * published for it. A tap opens the campaign's detail page.
 */
public class CampaignsFragment extends Fragment {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    private View mainView;
    private ListView lstCampaigns;
    private CampaignAdapter mAdapter;
    private BBFragmentManager fragmentManager;

    public static CampaignsFragment newInstance(String param1, String param2) {
        CampaignsFragment fragment = new CampaignsFragment();
        Bundle args = new Bundle();
        // The title is resolved from resources when the fragment is built, so it stays in the
        // language active then.
        args.putString("title", Util.getString(R.string.campaigns_title));
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The framework needs an empty public constructor to recreate the fragment; the arguments set
     * in newInstance come back with it.
     */
    public CampaignsFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Returns the view built earlier, so a later call reuses the same ListView and adapter
        // instead of inflating again. The listeners below are set only on the first build.
        if (mainView != null) {
            return mainView;
        }

        mainView = inflater.inflate(R.layout.fragment_campaigns, container, false);
        // Clickable, so touches on empty areas are consumed here and do not reach a page
        // underneath.
        mainView.setClickable(true);

        lstCampaigns = (ListView) mainView.findViewById(R.id.campaigns_list);
        // The ListView shows this view whenever the adapter count is 0, for example before sign-in
        // has filled the cache.
        lstCampaigns.setEmptyView(mainView.findViewById(R.id.campaigns_empty));

        mAdapter = new CampaignAdapter(inflater);
        lstCampaigns.setAdapter(mAdapter);

        lstCampaigns.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                AnalyticsManager.getSharedManager().sendAnalyticsProcessWithType(
                        AnalyticsManager.BBAnalyticsProcessGoToCampaignDetailFromCampaigns,
                        AnalyticsManager.BBAnalyticsProcessType.BBAnalyticsProcessTypeScreenChangeOther);

                // The position indexes the adapter's own copy, so the campaign opened is the one
                // drawn in that row even if the cache has changed since. fragmentManager is set
                // between onAttach and onDetach.
                fragmentManager.openPage(CampaignDetailFragment.newInstance((Campaign) mAdapter.getItem(position)));
            }
        });

        return mainView;
    }

    @Override
    public void onResume() {
        super.onResume();

        AnalyticsManager.getSharedManager().sendAnalyticsScreenName(AnalyticsManager.BBAnalyticsScreenCampaigns);

        // Read on every resume, since sign-in may fill the cache after the page was built.
        mAdapter.setItems(Cache.getCampaigns());
        // Makes the list redraw from the new copy; without it the ListView would keep the old
        // count.
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity must implement BBFragmentManager; any other activity fails here
            // when the fragment attaches.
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

    /**
     * One row per campaign: its name and mobile description, in English when the language is
     * English and the English text is non-empty, as CampaignDetailFragment shows them.
     */
    private static class CampaignAdapter extends BaseAdapter {
        private final LayoutInflater mInflater;
        /**
         * Starts empty, so getCount is 0 before the first setItems.
         */
        private List<Campaign> mItems = new ArrayList<Campaign>();

        CampaignAdapter(LayoutInflater inflater) {
            mInflater = inflater;
        }

        void setItems(List<Campaign> items) {
            // Copies the list, so later changes to the cached list do not change the rows until
            // the next resume; a null list becomes an empty one.
            mItems = items == null ? new ArrayList<Campaign>() : new ArrayList<Campaign>(items);
        }

        @Override
        public int getCount() {
            return mItems.size();
        }

        @Override
        public Object getItem(int position) {
            return mItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View v, ViewGroup parent) {
            if (v == null) {
                // A row is inflated only when the ListView has no recycled view to pass in; a
                // recycled row is filled in fully below.
                v = mInflater.inflate(R.layout.item_campaign, parent, false);
            }

            Campaign campaign = mItems.get(position);
            // Checked for each row, so rows pick up a language change the next time they are
            // drawn.
            boolean english = Util.getCurrentLanguage() == Util.BBLanguage.ENGLISH;

            TextView txtName = (TextView) v.findViewById(R.id.campaign_item_name);
            TextView txtDescription = (TextView) v.findViewById(R.id.campaign_item_description);

            // Example: with the language set to English, a campaignNameEn of "" shows
            // campaignName, and so does a null one; only a non-empty English name replaces it.
            if (english && campaign.campaignNameEn != null && campaign.campaignNameEn.length() > 0) {
                txtName.setText(campaign.campaignNameEn);
            } else {
                txtName.setText(campaign.campaignName);
            }

            if (english && campaign.mobileDescriptionEn != null && campaign.mobileDescriptionEn.length() > 0) {
                txtDescription.setText(campaign.mobileDescriptionEn);
            } else {
                txtDescription.setText(campaign.mobileDescription);
            }

            return v;
        }
    }
}
