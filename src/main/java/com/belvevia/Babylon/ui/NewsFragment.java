/*
 * Lists news items in a ListView backed by NewsAdapter. When the Cache already has items, the
 * adapter is filled from it; otherwise a loading animation starts and ServiceController is asked
 * to fetch them. Results arrive through OnDataUpdated under the "news-list" tag, registered in
 * onResume and removed in onDetach. Tapping a row opens a NewsDetailFragment for that item through
 * the host's BBFragmentManager.
 */
package com.belvevia.Babylon.ui;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.belvevia.Babylon.Application;
import com.belvevia.Babylon.R;
import com.belvevia.Babylon.adapter.NewsAdapter;
import com.belvevia.Babylon.manager.AnalyticsManager;
import com.belvevia.Babylon.manager.BBFragmentManager;
import com.belvevia.Babylon.manager.LoadingAnimationManager;
import com.belvevia.Babylon.other.ServiceController;
import com.belvevia.Babylon.service.Cache;
import com.belvevia.Babylon.service.DataListener;
import com.belvevia.Babylon.service.dto.cms.News;
import com.belvevia.Babylon.util.Util;

import java.util.List;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement
 * {@link BBFragmentManager}.
 * Use the {@link NewsFragment#newInstance} factory method to
 * create an instance of this fragment.
 *
 */
public class NewsFragment extends Fragment implements DataListener {

    /**
     * Built once and returned on later onCreateView calls, so the list and adapter keep their
     * state.
     */
    private View mainView;
    private ListView listView;
    NewsAdapter adapter;

    private BBFragmentManager fragmentManager;

    private RelativeLayout animationHolder;
    /**
     * Created only when the cache was empty, so it stays null when the list was filled from Cache.
     */
    private LoadingAnimationManager animationManager;

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment NewsFragment.
     */
    public static NewsFragment newInstance() {
        NewsFragment fragment = new NewsFragment();
        Bundle args = new Bundle();
        // The only argument stored is the localized title.
        args.putString("title", Util.getString(R.string.news_title));
        fragment.setArguments(args);
        return fragment;
    }

    public NewsFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view;
        if (mainView != null) {
            view = mainView;
        }
        else
        {

            view = inflater.inflate(R.layout.fragment_news, container, false);
            mainView = view;

            view.setClickable(true);

            listView = (ListView) view.findViewById(R.id.news_list);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The row's News object comes from the adapter, and its id and title are
                    // passed to the detail page.
                    News news = (News) listView.getItemAtPosition(position);
                    NewsDetailFragment fragment = NewsDetailFragment.newInstance(news.getId(), news.getTitle());

                    fragmentManager.openPage(fragment);

                    // The analytics event is sent after the detail page has been requested.
                    AnalyticsManager.getSharedManager().sendAnalyticsProcessWithType(AnalyticsManager.BBAnalyticsProcessGoToNewsDetailFromNews, AnalyticsManager.BBAnalyticsProcessType.BBAnalyticsProcessTypeScreenChangeOther);
                }
            });

            adapter = new NewsAdapter();
            listView.setAdapter(adapter);

            // A null cache and an empty one are treated alike: both start the animation and a
            // fetch.
            if (Cache.getNews() == null || Cache.getNews().size() == 0) {
                animationHolder = (RelativeLayout) mainView.findViewById(R.id.news_fragment_loading_holder);
                animationManager = new LoadingAnimationManager(getActivity(), animationHolder);

                animationManager.startAnimation();

                ServiceController.getNews();
            } else {
                adapter.setItems(Cache.getNews());
                adapter.notifyDataSetChanged();
            }
        }
        return view;
    }

    @Override
    public void OnDataUpdated(String tag, Object data) {
        // The null check covers the case where the list came from Cache and no animation was
        // created.
        if (animationManager != null) {
            animationManager.stopAnimation();
        }

        // A null payload shows a failure toast and leaves the current items in place; the
        // application context does not depend on an attached activity.
        if (data == null){
            Toast.makeText(Application.getContext(), Util.getString(R.string.news_cant_get_news), Toast.LENGTH_SHORT).show();
        } else {
            // The payload must be a List of News; it replaces the adapter's items as a whole.
            adapter.setItems((List<News>) data);
            adapter.notifyDataSetChanged();
        }
    }

    public void onButtonPressed(Uri uri) {
        if (fragmentManager != null) {
            fragmentManager.onFragmentInteraction(uri);
        }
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
        // Unregistering here rather than in onPause keeps updates coming while the fragment is
        // paused but still attached.
        ServiceController.unregisterDataListener("news-list", this);
        super.onDetach();
        fragmentManager = null;
    }

    @Override
    public void onResume() {
        ServiceController.registerDataListener("news-list", this);

        AnalyticsManager.getSharedManager().sendAnalyticsScreenName(AnalyticsManager.BBAnalyticsScreenNews);

        super.onResume();
    }

}
