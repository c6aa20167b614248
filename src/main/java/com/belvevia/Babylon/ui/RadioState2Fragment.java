/*
 * Shows a compact radio bar with the current artist and track, plus play/pause, share, like and
 * add-to-playlist buttons. Tapping the bar itself asks MainActivity to switch the player to its
 * full state. The view is inflated once and kept in parentView, so later onCreateView calls return
 * the same view with its listeners already attached. updateTrackInfo and setAlphaAndVisibility are
 * the public entry points for new songs and for fading the bar. Play/pause toggles RadioManager's
 * player, while like and add-to-playlist forward to RadioManager's state1Fragment, and a param1 of
 * "true" makes the bar start hidden.
 */
package com.belvevia.Babylon.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.belvevia.Babylon.R;
import com.belvevia.Babylon.manager.AnalyticsManager;
import com.belvevia.Babylon.manager.BBFragmentManager;
import com.belvevia.Babylon.manager.RadioManager;
import com.belvevia.Babylon.manager.ShareManager;
import com.belvevia.Babylon.service.dto.radio.RadioSong;
import com.belvevia.Babylon.util.Util;
import com.koushikdutta.ion.Ion;

public class RadioState2Fragment extends Fragment {
  private static final String ARG_PARAM1 = "param1";
  private static final String ARG_PARAM2 = "param2";
  
  /**
   * Set only in newInstance and not restored from the arguments, so an instance made through the
   * empty constructor starts visible.
   */
  private boolean hiddenAtStart = false;
  
  private String mParam1;
  private String mParam2;
  
  private BBFragmentManager fragmentManager;
  
  private ImageView imgState2Back;
  private TextView txtState2Title;
  private TextView txtState2Description;
  public Button btnState2PlayPause;
  private Button btnState2Share;
  public Button btnState2Like;
  public Button btnState2AddToSpotifyPlaylist;
  
  private View parentView;
  private Bitmap pausedBitmap;

  private RadioSong radioSong;
  // false once the bar is shown again, so a pending hide leaves it visible
  private boolean hideRequested = false;
  
  /**
   * Stores both params as arguments; only a param1 of exactly "true" makes the first inflated view
   * start GONE, and null or any other text counts as false.
   */
  public static RadioState2Fragment newInstance(String param1, String param2) {
    RadioState2Fragment fragment = new RadioState2Fragment();
    Bundle args = new Bundle();
    args.putString(ARG_PARAM1, param1);
    args.putString(ARG_PARAM2, param2);
    fragment.setArguments(args);
    
    if(param1 != null && param1.equals("true")) {
      fragment.hiddenAtStart = true;
    }
    else {
      fragment.hiddenAtStart = false;
    }
    return fragment;
  }
  
  public RadioState2Fragment() {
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
    if(parentView != null)
      return parentView;
    
    parentView = inflater.inflate(R.layout.fragment_radio_state2, container, false);

    btnState2PlayPause = (Button) parentView.findViewById(R.id.radio_state2_play);
    btnState2Share = (Button) parentView.findViewById(R.id.radio_state2_share);
    btnState2AddToSpotifyPlaylist = (Button) parentView.findViewById(R.id.radio_state2_add_to_playlist);
    btnState2Like = (Button) parentView.findViewById(R.id.radio_state2_like);

    txtState2Title = (TextView) parentView.findViewById(R.id.radio_state2_artist_name);
    txtState2Description = (TextView) parentView.findViewById(R.id.radio_state2_track_name);
    imgState2Back = (ImageView) parentView.findViewById(R.id.radio_state2_image_back);

    if(hiddenAtStart)
      parentView.setVisibility(View.GONE);
    // Tapping the bar outside its buttons opens the full player; the cast requires the host
    // activity to be a MainActivity.
    parentView.setOnClickListener(new OnClickListener() {
      
      @Override
      public void onClick(View v) {
        MainActivity mainActivity = (MainActivity) getActivity();
        mainActivity.setRadioState(RadioManager.BBPlayerState.FULL, RadioManager.BBAnimatedStyle.ANIMATED);
      }
    });

    btnState2PlayPause.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        // Refreshes the main radio fragment's track info first, when that fragment exists, then
        // toggles based on whether RadioManager reports playback.
        if (RadioManager.getInstance().radioFragment != null) {
          RadioManager.getInstance().radioFragment.updateTrackInfo();
        }
        
        if (RadioManager.getInstance().isRadioPlaying()) {
          RadioManager.getInstance().stopPlayer();
        }
        else {
          RadioManager.getInstance().startPlayingWithUrl();
        }
      }
    });
    
    btnState2Share.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {

        // Share image: the bitmap shown in the background ImageView when its drawable is a
        // BitmapDrawable, otherwise the one Ion holds for that view; it stays null only if the
        // ImageView is missing.
        Bitmap b = null;
        if(imgState2Back != null) {
          if (imgState2Back.getDrawable() instanceof BitmapDrawable) {
            b = ((BitmapDrawable) imgState2Back.getDrawable()).getBitmap();
          } else {
            b = Ion.with(imgState2Back).getBitmap();
          }
        }
        
        // Default share text, kept when no artist with a non-empty name is known.
        String title = "@tunestation";
        if(radioSong != null && radioSong.current != null && radioSong.current.artist != null && radioSong.current.artist.name.length() > 0) {
          AnalyticsManager.getSharedManager().sendAnalyticsEvent(AnalyticsManager.BBAnalyticsShareArtistCategory, radioSong.current.artist.name, "radyo");
          if(radioSong.current.track != null)
            AnalyticsManager.getSharedManager().sendAnalyticsEvent(AnalyticsManager.BBAnalyticsShareSongCategory, radioSong.current.artist.name + " - " + radioSong.current.track.name, "radyo");
          
          try {
            if(Util.getCurrentLanguage() == Util.BBLanguage.TURKISH)
              title = "Şu anda [" + radioSong.current.artist.name + " / " + radioSong.current.track.name + "] parçasını dinliyorum. @tunestation";
            else
              title = "I'm listening [" + radioSong.current.artist.name + " / " + radioSong.current.track.name + "] now. @tunestation";
          }
          catch(Exception e) {
            // Reached when building the sentence throws, for example when track is null, so the
            // share still goes out with only the artist name.
            title = radioSong.current.artist.name + " @tunestation";
          }
        }
        
        ShareManager.shareManager.shareItem(title, "http://www.tunestation.example", b, null, ShareManager.BBShareType.BBShareTypeRadioPlayingNowFromState2);
      }
    });
    
    btnState2AddToSpotifyPlaylist.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        // Like and add-to-playlist both delegate to RadioManager's state1Fragment, so that
        // fragment must exist by the time either button is tapped.
        RadioManager.getInstance().state1Fragment.addToSpotifyPlaylist();
      }
    });
    
    btnState2Like.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        RadioManager.getInstance().state1Fragment.addToLikedSongs();
      }
    });

    // Fills the labels at once from the song RadioManager already holds, so a bar created during
    // playback is not blank.
    if(RadioManager.getInstance().currentSong != null) {
      updateTrackInfo(RadioManager.getInstance().currentSong);
    }
    
    return parentView;
  }
  
  /**
   * Alpha 0 fades out over 300 ms, then sets GONE after the same 300 ms so the hidden bar takes no
   * space or touches, unless the bar was shown again meanwhile. Any other value makes the bar
   * VISIBLE, resets alpha to 0 and fades up to the target.
   */
  public void setAlphaAndVisibility(float alpha) {
    // Exact comparison: only 0 takes the hide path, so 0.01 still shows the bar, just nearly
    // transparent.
    if(alpha == (float) 0.0) {
      hideRequested = true;
      parentView.animate().alpha((float) 0.0).setDuration(300).setInterpolator(new AccelerateInterpolator()).start();
      parentView.postDelayed(new Runnable() {
        @Override
        public void run() {
          // Checked when the delay ends, so a show call made within the 300 ms window keeps the
          // bar visible.
          if(hideRequested)
            parentView.setVisibility(View.GONE);
        }
      }, 300);
      
    }
    else {
      hideRequested = false;
      parentView.setVisibility(View.VISIBLE);
      // Alpha restarts at 0 on every show, so the bar fades in even when it was already fully
      // visible; e.g. 0.8 animates from 0 to 0.8 over 300 ms.
      parentView.setAlpha(0);
      parentView.animate().alpha(alpha).setDuration(300).setInterpolator(new AccelerateInterpolator()).start();
    }
  }
  /**
   * Only logs the reported playing state; nothing in the bar changes.
   */
  public void handlePlayingChangedNotification(boolean is_playing) {
    Log.d("BB.RadioState2Fragment","handle playing info notification came!");
    if (is_playing) {
      Log.d("BB.RadioState2Fragment","is playing true");
    }
    else {
      Log.d("BB.RadioState2Fragment","is playing false");
    }
  }

  /**
   * A null song, or one without a current item, is ignored, and the previous song is kept for
   * sharing.
   */
  public void updateTrackInfo(RadioSong rs) {
    if(rs == null || rs.current == null)
      return;
    
    radioSong = rs;
    
    try {
      // Labels are null until onCreateView has run; in that case only radioSong is stored, and
      // onCreateView later fills the labels from RadioManager's currentSong when it has one.
      if(txtState2Title != null) {
        
        // Items longer than ten minutes (600000 ms) are treated as programs, and the host's name
        // from state1Fragment's programNow replaces the artist when the whole chain is present.
        // E.g. 3600000 ms with a known host shows host over track, while 240000 ms shows artist
        // over track.
        if(rs.current != null && rs.current.duration > 10*60*1000) {

          if(RadioManager.getInstance().state1Fragment != null && RadioManager.getInstance().state1Fragment.programNow != null && RadioManager.getInstance().state1Fragment.programNow.host != null && RadioManager.getInstance().state1Fragment.programNow.host.name != null) {
            txtState2Title.setText(RadioManager.getInstance().state1Fragment.programNow.host.name);
            txtState2Description.setText(rs.current.track.name);
          }
          else {
            txtState2Title.setText(rs.current.artist.name);
            txtState2Description.setText(rs.current.track.name);
          }
        }
        else {
          txtState2Title.setText(rs.current.artist.name);
          txtState2Description.setText(rs.current.track.name);
        }
      }
    }
    catch (Exception ex) {
      // Any failure, such as a missing artist or track, leaves the labels as far as they got and
      // only prints the stack trace.
      ex.printStackTrace();
    }
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    try {
      // The host activity must implement BBFragmentManager; otherwise attaching fails with a
      // ClassCastException naming the activity.
      fragmentManager = (BBFragmentManager) activity;
    } catch (ClassCastException e) {
      throw new ClassCastException(activity.toString() + " must implement OnFragmentInteractionListener");
    }
  }
  
  @Override
  public void onDetach() {
    super.onDetach();
    fragmentManager = null;
  }
  
  @Override
  public void onPause() {
    // Snapshots the current view before pausing; the snapshot is null when the view has zero width
    // or height.
    pausedBitmap = loadBitmapFromView(getView());
    super.onPause();
  }

  /**
   * Draws v into a new ARGB_8888 bitmap of its current size; v must not be null, and null is
   * returned when either dimension is 0, e.g. before the first layout pass.
   */
  public static Bitmap loadBitmapFromView(View v) {
    Bitmap b = null;
    
    if ((v.getWidth() != 0) && (v.getHeight() != 0)) {
      b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
      Canvas c = new Canvas(b);
      v.layout(0, 0, v.getWidth(), v.getHeight());
      v.draw(c);
    }
    return b;
  }
}
