/*
 * Shows a compact Spotify player bar with artist, track and album image and play/pause, like and
 * add-to-playlist buttons, reading and driving SpotifyPlayerManager's shared state. The view is
 * built once. An alpha asked for before the view exists is kept in pendingAlpha, while earlier
 * updatePlayerState and updateTrackInfo calls are dropped, so track data shows only from the next
 * update after the view is built. Tapping the bar asks MainActivity for the full player, and the
 * like and playlist buttons forward to the manager's state1Fragment.
 */
package com.belvevia.Babylon.ui;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.belvevia.Babylon.R;
import com.belvevia.Babylon.manager.BBFragmentManager;
import com.belvevia.Babylon.manager.RadioManager;
import com.belvevia.Babylon.manager.SpotifyPlayerManager;
import com.koushikdutta.ion.Ion;
import com.spotify.sdk.android.player.PlayerState;

import java.util.List;

import kaaes.spotify.webapi.android.models.ArtistSimple;

/**
 * Compact Spotify player bar, the twin of RadioState2Fragment. Tapping it opens the full player.
 */
public class SpotifyState2Fragment extends Fragment {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    private BBFragmentManager fragmentManager;

    private View parentView;
    private ImageView imgState2Back;
    private TextView txtState2Title;
    private TextView txtState2Description;
    private Button btnState2PlayPause;
    public Button btnState2Like;
    public Button btnState2AddToSpotifyPlaylist;

    /**
     * Alpha asked for before the view existed; NaN when none.
     */
    private float pendingAlpha = Float.NaN;

    /**
     * Only the exact param1 "true" makes the bar start hidden.
     */
    public static SpotifyState2Fragment newInstance(String param1, String param2) {
        SpotifyState2Fragment fragment = new SpotifyState2Fragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    public SpotifyState2Fragment() {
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
        // The earlier view is returned, so listeners and the play/pause image are set only once.
        if (parentView != null)
            return parentView;

        parentView = inflater.inflate(R.layout.fragment_spotify_state2, container, false);

        btnState2PlayPause = (Button) parentView.findViewById(R.id.spotify_state2_play);
        btnState2AddToSpotifyPlaylist = (Button) parentView.findViewById(R.id.spotify_state2_add_to_playlist);
        btnState2Like = (Button) parentView.findViewById(R.id.spotify_state2_like);

        txtState2Title = (TextView) parentView.findViewById(R.id.spotify_state2_artist_name);
        txtState2Description = (TextView) parentView.findViewById(R.id.spotify_state2_track_name);
        imgState2Back = (ImageView) parentView.findViewById(R.id.spotify_state2_image_back);

        // A stored alpha wins over the param1 flag: it is applied at once without animation, and
        // alpha 0 also hides the bar.
        if (!Float.isNaN(pendingAlpha)) {
            parentView.setAlpha(pendingAlpha);
            parentView.setVisibility(pendingAlpha == 0.0f ? View.GONE : View.VISIBLE);
        } else if ("true".equals(mParam1)) {
            parentView.setVisibility(View.GONE);
        }

        // A tap on the bar outside its buttons expands the player.
        parentView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The host must be a MainActivity here, not just a BBFragmentManager, or the cast
                // throws.
                MainActivity mainActivity = (MainActivity) getActivity();
                mainActivity.setSpotifyState(RadioManager.BBPlayerState.FULL, RadioManager.BBAnimatedStyle.ANIMATED);
            }
        });

        btnState2PlayPause.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                SpotifyPlayerManager pm = SpotifyPlayerManager.getInstance();
                // Anything other than PLAYING, e.g. paused or stopped, starts the manager's stored
                // spotifyPlayerUri again.
                if (pm.spotifyPlayerState == SpotifyPlayerManager.BBPlayerPlayState.PLAYING) {
                    pm.pausePlaying();
                } else {
                    pm.startPlayingWithUrl(pm.spotifyPlayerUri, false);
                }
            }
        });

        btnState2AddToSpotifyPlaylist.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both buttons act through the full player's fragment held by the manager, so that
                // fragment must already be set there.
                SpotifyPlayerManager.getInstance().state1Fragment.addToSpotifyPlaylist();
            }
        });

        btnState2Like.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                SpotifyPlayerManager.getInstance().state1Fragment.addToLikedSongs();
            }
        });

        // The bar may be built while a track already plays, so the button image is set from the
        // current state right away.
        updatePlayerState();

        return parentView;
    }

    /**
     * Alpha 0 fades out and then hides the bar; any other value shows it and fades in. A call
     * before the view exists is applied when it is built.
     */
    public void setAlphaAndVisibility(float alpha) {
        // The value is only stored here; onCreateView applies it without animation.
        if (parentView == null) {
            pendingAlpha = alpha;
            return;
        }

        // Only exactly 0 hides the bar; e.g. 0.5 shows it and fades from 0 to 0.5.
        if (alpha == 0.0f) {
            parentView.animate().alpha(0.0f).setDuration(300).setInterpolator(new AccelerateInterpolator()).start();
            // GONE comes after the same 300 ms the fade takes, so the fade is seen before the bar
            // leaves the layout.
            parentView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    parentView.setVisibility(View.GONE);
                }
            }, 300);
        } else {
            parentView.setVisibility(View.VISIBLE);
            // Starting from transparent makes every fade-in run the full 300 ms from 0, even when
            // the bar was already visible.
            parentView.setAlpha(0);
            parentView.animate().alpha(alpha).setDuration(300).setInterpolator(new AccelerateInterpolator()).start();
        }
    }

    public void updatePlayerState() {
        // Before the view exists there is no button; onCreateView reads the state again.
        if (btnState2PlayPause == null)
            return;

        // Any state other than PLAYING shows the play image.
        if (SpotifyPlayerManager.getInstance().spotifyPlayerState == SpotifyPlayerManager.BBPlayerPlayState.PLAYING) {
            btnState2PlayPause.setBackgroundResource(R.drawable.radio_state2_pause);
        } else {
            btnState2PlayPause.setBackgroundResource(R.drawable.radio_state2_play);
        }
    }

    /**
     * Same arguments as SpotifyState1Fragment.updateTrackInfo; the bar shows the artist, the track
     * and the album image.
     */
    public void updateTrackInfo(PlayerState newState, String uri, int durationInMs, int positionInMs,
                                String track, String artist, String album, String hrefAlbumImage, List<ArtistSimple> artists) {
        // Nothing is stored before the view exists, so the track shows only from the next call
        // after the view is built.
        if (parentView == null)
            return;

        // Only artist, track and the album image link are used; the other arguments do not affect
        // the bar.
        txtState2Title.setText(artist);
        txtState2Description.setText(track);

        // With no image link the previous image stays.
        if (hrefAlbumImage != null) {
            Ion.with(imgState2Back).load(hrefAlbumImage);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host must be a BBFragmentManager, or attaching throws a ClassCastException that
            // names the activity.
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
}
