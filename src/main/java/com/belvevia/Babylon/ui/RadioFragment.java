/*
 * Hosts the two radio player child fragments and polls what is playing, pushing each result to
 * both of them. onCreateView places both children, hands them and itself to the RadioManager
 * singleton, then calls updateTrackInfo, which starts the poll. Each poll reads the now-playing
 * line on a background thread, builds a RadioSong, stores it in RadioManager, updates both
 * children on the UI thread and posts another updateTrackInfo ten seconds later; the recent-tracks
 * list is refreshed through a Retrofit callback in the same pass. Polling continues only while the
 * radio is playing or both the app and the player are visible.
 */
package com.belvevia.Babylon.ui;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belvevia.Babylon.Application;
import com.belvevia.Babylon.R;
import com.belvevia.Babylon.manager.BBFragmentManager;
import com.belvevia.Babylon.manager.RadioManager;
import com.belvevia.Babylon.service.RadioServiceClient;
import com.belvevia.Babylon.service.dto.radio.RadioAlbum;
import com.belvevia.Babylon.service.dto.radio.RadioArtist;
import com.belvevia.Babylon.service.dto.radio.RadioCurrent;
import com.belvevia.Babylon.service.dto.radio.RadioSong;
import com.belvevia.Babylon.service.dto.radio.RadioTrack;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class RadioFragment extends Fragment {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private String mParam1;
    private String mParam2;
    private View parentView;
    /**
     * Both children are also stored in RadioManager, and the poll's UI update calls them directly.
     */
    private RadioState1Fragment radioState1Fragment;
    private RadioState2Fragment radioState2Fragment;

    private BBFragmentManager fragmentManager;

    public static RadioFragment newInstance(String param1, String param2) {
        RadioFragment fragment = new RadioFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    public RadioFragment() {
        // Required empty public constructor
    }

    /**
     * Time of the latest updateTrackInfo call that passed the visibility check, used to drop calls
     * that come less than one second apart.
     */
    private Date updateTrackLastCalled;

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
        parentView = inflater.inflate(R.layout.fragment_radio, container, false);

        // Each new view replaces the fragment reference held by the RadioManager singleton.
        RadioManager.getInstance().radioFragment = this;

        FragmentManager childFragMan = getChildFragmentManager();
        FragmentTransaction childFragTrans1 = childFragMan.beginTransaction();
        radioState1Fragment = new RadioState1Fragment();
        // replace removes any child left in the placeholder from an earlier view, so recreating
        // the view does not stack duplicate children.
        childFragTrans1.replace(R.id.FRAGMENT_STATE1_PLACEHOLDER, radioState1Fragment);
        childFragTrans1.commit();
        RadioManager.getInstance().setState1Fragment(radioState1Fragment);

        FragmentTransaction childFragTrans2 = childFragMan.beginTransaction();
        radioState2Fragment = RadioState2Fragment.newInstance("true", null);
        childFragTrans2.replace(R.id.FRAGMENT_STATE2_PLACEHOLDER, radioState2Fragment);
        childFragTrans2.commit();
        RadioManager.getInstance().setState2Fragment(radioState2Fragment);

        // Starts the ten-second poll; the first fetch happens here if the visibility check passes.
        updateTrackInfo();

        parentView.setClickable(true);

        return parentView;
    }

    public void updateTrackInfo() {
        // Visibility is read from the main activity on every call, so the poll can stop once the
        // app is hidden while the radio is not playing.
        boolean isAppVisible = Application.getmMainActivity().isVisible;
        RadioManager.BBPlayerState radioState = Application.getmMainActivity().radioState;
        boolean isRadioVisible = true;

        if (radioState == RadioManager.BBPlayerState.HIDDEN) {
            isRadioVisible = false;
        }

        // When this is false nothing is fetched and no next poll is scheduled, so the loop stops
        // until updateTrackInfo is called again.
        if (RadioManager.getInstance().isRadioPlaying() || (isAppVisible && isRadioVisible)) {

            // skip calls that come less than a second after the previous one
            if (updateTrackLastCalled == null) {
                updateTrackLastCalled = new Date();
            } else {
                // A call within one second of the previous one returns without fetching and
                // without scheduling a poll; for example, calls at 0 ms and 400 ms give one fetch.
                // The timestamp is still renewed on that early return, so calls that keep coming
                // less than a second apart never fetch.
                if ((new Date().getTime() - updateTrackLastCalled.getTime()) < 1000) {
                    updateTrackLastCalled = new Date();
                    return;
                } else {
                    updateTrackLastCalled = new Date();
                }
            }

            callCurrentTrackService();
            callLastTracksService();
        }
    }

    /**
     * Built on the first request and reused for every later one.
     */
    private Callback<List<RadioCurrent>> cbLastTracks;

    private void callLastTracksService() {
        if (cbLastTracks == null) {
            cbLastTracks = new Callback<List<RadioCurrent>>() {
                @Override
                public void success(List<RadioCurrent> radioCurrents, Response response) {
                    // Any exception while filtering or updating is swallowed, and a failure
                    // response is ignored, so the last-tracks list keeps its previous content.
                    try {
                        // With no last-tracks fragment registered on Application the response is
                        // dropped.
                        if (Application.mLastTracksFragment != null) {
                            List<RadioCurrent> radioLastTracks = new ArrayList<RadioCurrent>();

                            // Only entries with a non-empty track name and a non-empty artist name
                            // are kept; if none remain, updateLastTracks still receives an empty
                            // list.
                            for (RadioCurrent rc : radioCurrents) {
                                if (rc.track != null && rc.track.name != null && rc.track.name.length() > 0
                                        && rc.artist != null && rc.artist.name != null && rc.artist.name.length() > 0) {
                                    radioLastTracks.add(rc);
                                }
                            }

                            Application.mLastTracksFragment.updateLastTracks(radioLastTracks);
                        }
                    } catch (Exception ex) {

                    }
                }

                @Override
                public void failure(RetrofitError error) {
                }
            };
        }

        RadioServiceClient.getLastTracks("main", cbLastTracks);

    }

    private Callback<String> cbRadioSong;

    private void callCurrentTrackService() {

        // The blocking network read runs on a fresh thread; views are only touched through
        // runOnUiThread and postDelayed.
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    // A system property can override the address; otherwise the built-in default
                    // is used.
                    URL url = new URL(System.getProperty("babylon.nowplaying.url", "http://nowplaying.radio.example/track.txt"));

                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();

                    // A connection attempt that takes longer than ten seconds throws into the
                    // catch, which still schedules the next poll.
                    conn.setConnectTimeout(10000);

                    BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));

                    // An empty body or first line leaves all three names empty, but the song is
                    // still published.
                    String line = reader.readLine();

                    final RadioSong song = new RadioSong();
                    // Progress and duration are fixed values here, not read from the response.
                    song.progress = 50;
                    song.current = new RadioCurrent();
                    song.current.duration = 60000;
                    song.current.artist = new RadioArtist();
                    song.current.album = new RadioAlbum();
                    song.current.track = new RadioTrack();

                    String artist = "";
                    String album = "";
                    String track = "";

                    // fixed-width line: artist, album and track in 40-character columns
                    if (line != null && !line.isEmpty()) {
                        // Each field needs its whole column: for a 100-character line the artist
                        // is characters 0-39 and the album 40-79, while the track stays empty
                        // because the line is shorter than 120.
                        if (line.length() > 39)
                            artist = line.substring(0, 40).trim();

                        if (line.length() > 79)
                            album = line.substring(40, 80).trim();

                        if (line.length() > 119)
                            track = line.substring(80, 120).trim();
                    }

                    reader.close();

                    song.current.artist.name = artist;
                    song.current.album.name = album;
                    song.current.track.name = track;
                    // Published on the shared singleton from the background thread, before the
                    // UI-thread update below runs.
                    RadioManager.getInstance().currentSong = song;

                    // getActivity() is read on the background thread, so a fragment detached
                    // during the read makes this throw, and the catch then schedules the next
                    // poll.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            radioState1Fragment.updateTrackInfo(song);
                            radioState2Fragment.updateTrackInfo(song);

                            try {
                                // When the track code differs from the one last seen by the
                                // state-1 child, the new code is recorded and the like and
                                // add-to-playlist buttons on both children go back to their
                                // default images.
                                if (!RadioManager.getInstance().currentSong.current.track.code.equals(RadioManager.getInstance().state1Fragment.lastTrackUri)) {
                                    RadioManager.getInstance().state1Fragment.lastTrackUri = RadioManager.getInstance().currentSong.current.track.code;

                                    RadioManager.getInstance().state1Fragment.btnState1Like.setBackgroundResource(R.drawable.radio_like);
                                    RadioManager.getInstance().state1Fragment.btnState1AddToSpotifyPlaylist.setBackgroundResource(R.drawable.spotify_add_to_playlist);
                                    RadioManager.getInstance().state2Fragment.btnState2Like.setBackgroundResource(R.drawable.radio_track_like);
                                    RadioManager.getInstance().state2Fragment.btnState2AddToSpotifyPlaylist.setBackgroundResource(R.drawable.spotify_add_to_playlist);
                                }
                            }
                            catch(Exception ex) {
                                // If the comparison throws, for example on a null code, the
                                // buttons are reset the same way but lastTrackUri keeps its old
                                // value.
                                RadioManager.getInstance().state1Fragment.btnState1Like.setBackgroundResource(R.drawable.radio_like);
                                RadioManager.getInstance().state1Fragment.btnState1AddToSpotifyPlaylist.setBackgroundResource(R.drawable.spotify_add_to_playlist);
                                RadioManager.getInstance().state2Fragment.btnState2Like.setBackgroundResource(R.drawable.radio_track_like);
                                RadioManager.getInstance().state2Fragment.btnState2AddToSpotifyPlaylist.setBackgroundResource(R.drawable.spotify_add_to_playlist);
                            }
                        }
                    });

                    // Schedules the next poll ten seconds on. After any exception above, the catch
                    // below schedules it instead, so one failed read does not stop the loop.
                    parentView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            updateTrackInfo();
                        }
                    }, 10000);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    parentView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            updateTrackInfo();
                        }
                    }, 10000);
                }
            }
        }).start();


    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host activity that is not a BBFragmentManager makes the attach fail here with a
            // ClassCastException.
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

    @Override
    public void onResume() {
        super.onResume();

    }
}
