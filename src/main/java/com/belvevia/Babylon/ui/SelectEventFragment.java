/*
 * Lets the user pick an event from a list, passes its title and id back to the
 * EnterBarcodeFragment held in caller, then pops this screen. Events come from Cache when it holds
 * any. Otherwise a loading animation runs while ServiceController fetches them, and the list fills
 * when OnDataUpdated receives the result for the "all-event-list" tag registered in onResume. The
 * view is inflated once and returned again on later onCreateView calls.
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
import com.belvevia.Babylon.adapter.SelectEventAdapter;
import com.belvevia.Babylon.manager.AnalyticsManager;
import com.belvevia.Babylon.manager.BBFragmentManager;
import com.belvevia.Babylon.manager.LoadingAnimationManager;
import com.belvevia.Babylon.other.ServiceController;
import com.belvevia.Babylon.service.Cache;
import com.belvevia.Babylon.service.DataListener;
import com.belvevia.Babylon.service.dto.cms.AllEventsEvent;
import com.belvevia.Babylon.util.Util;

import java.util.List;

public class SelectEventFragment extends Fragment implements DataListener {
  private static final String ARG_PARAM1 = "param1";
  private static final String ARG_PARAM2 = "param2";
  
  private BBFragmentManager fragmentManager;
  
  private String mParam1;
  private String mParam2;
  private View mainView;
  public EnterBarcodeFragment caller;
  
  private SelectEventAdapter adapter;
  private ListView lstEvents;
  
  private RelativeLayout animationHolder;
  private LoadingAnimationManager animationManager;
  
  public static SelectEventFragment newInstance(String param1, String param2) {
    SelectEventFragment fragment = new SelectEventFragment();
    
    Bundle args = new Bundle();
    args.putString(ARG_PARAM1, param1);
    args.putString(ARG_PARAM2, param2);
    args.putString("title", Util.getString(R.string.choose_event_title));
    fragment.setArguments(args);

    return fragment;
  }

  public SelectEventFragment() {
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
    if (mainView != null)
      return mainView;

    mainView = inflater.inflate(R.layout.fragment_select_event, container, false);
    // Clickable so taps on empty areas stop at this view instead of reaching views underneath.
    mainView.setClickable(true);
    
    lstEvents = (ListView) mainView.findViewById(R.id.choose_event_event_list);
    animationHolder = (RelativeLayout) mainView.findViewById(R.id.display_barcode_loading_holder);
    // The loading animation plays inside a holder layout that is part of this fragment's own view.
    animationManager = new LoadingAnimationManager(getActivity(), animationHolder);
    
    adapter = new SelectEventAdapter();
    lstEvents.setAdapter(adapter);
    lstEvents.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        AllEventsEvent evt = (AllEventsEvent) lstEvents.getItemAtPosition(position);
        
        // Without an item or a caller the tap does nothing; an event missing its ticket code or
        // title only shows a toast and keeps the list open.
        if(evt != null && caller != null) {
          if(evt.ticketCode == null || evt.title == null) {
            Toast.makeText(Application.getContext(), R.string.choose_event_no_ticket_id, Toast.LENGTH_SHORT).show();
          }
          else {
            // Hands the choice to the caller first, then pops this screen through the host.
            caller.setEventTitleAndId(evt.title, evt.id);
            fragmentManager.pop();
          }
        }
      }
    });
    
    // A null cache and an empty cache both trigger a fetch; with cached events the list fills at
    // once and no request is made.
    if ((Cache.getAllEvents() == null) || (Cache.getAllEvents().size() == 0)) {
      animationManager.startAnimation();
      ServiceController.getAllEvents();
    }
    else {
      adapter.setItems(Cache.getAllEvents());
      adapter.notifyDataSetChanged();
    }
    
    return mainView;
  }

  @Override
  public void OnDataUpdated(String tag, Object data) {
    // The animation stops on every delivery; null data means the fetch failed, so only a toast
    // appears and the list keeps its items.
    animationManager.stopAnimation();
    
    if(data == null) {
      Toast.makeText(Application.getContext(), Util.getString(R.string.events_cant_get_event_list), Toast.LENGTH_LONG).show();
    }
    else {
      // Non-null data is cast to a list of AllEventsEvent without checking the tag.
      adapter.setItems((List<AllEventsEvent>) data);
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
      throw new ClassCastException(activity.toString() + " must implement OnFragmentInteractionListener");
    }
  }
  
  @Override
  public void onDetach() {
    // Removes the listener added in onResume; registration repeats on each resume, but removal
    // happens only here.
    ServiceController.unregisterDataListener("all-event-list", this);
    super.onDetach();
    fragmentManager = null;
  }
  
  @Override
  public void onResume() {
    ServiceController.registerDataListener("all-event-list", this);
    AnalyticsManager.getSharedManager().sendAnalyticsScreenName(AnalyticsManager.BBAnalyticsScreenChooseEvent);
    super.onResume();
  }
}
