/*
 * Hosts the Spotify player screen as two child fragments and routes player events to both.
 * onCreateView puts a SpotifyState1Fragment and a SpotifyState2Fragment into their placeholders.
 * It also registers this fragment and both children with the SpotifyPlayerManager singleton, which
 * is how updateTrackInfo reaches the children's buttons. updatePlayerState forwards to the
 * children. updateTrackInfo acts only when the track URI changes: it resets the like and
 * add-to-playlist buttons, fetches the track from the Spotify Web API with the session token, and
 * on success updates the player service notification and both children. onAttach and onDetach keep
 * the host activity as a BBFragmentManager.
 */
package com.belvevia.Babylon.ui;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belvevia.Babylon.R;
import com.belvevia.Babylon.manager.BBFragmentManager;
import com.belvevia.Babylon.manager.SpotifyPlayerManager;
import com.belvevia.Babylon.spotify.SpotifySession;
import com.spotify.sdk.android.player.PlayerState;

import java.util.Date;
import java.util.List;

import kaaes.spotify.webapi.android.SpotifyApi;
import kaaes.spotify.webapi.android.SpotifyService;
import kaaes.spotify.webapi.android.models.ArtistSimple;
import kaaes.spotify.webapi.android.models.Image;
import kaaes.spotify.webapi.android.models.Track;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class SpotifyPlayerFragment extends Fragment {
    // the fragment initialization parameters, e.g. ARG_ITEM_NUMBER
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    // TODO: Rename and change types of parameters
    private String mParam1;
    private String mParam2;
    private View parentView = null;

    /**
     * URI of the last track looked up. updateTrackInfo compares against it so the API is called
     * once per track change, not once per call.
     */
    private String oldTrackUri;
    private Date updateTrackLastCalled;

    private BBFragmentManager fragmentManager;

    /**
     * Child fragments created in onCreateView. They are null until then, which is why
     * updatePlayerState checks them.
     */
    private SpotifyState1Fragment state1Fragment;
    private SpotifyState2Fragment state2Fragment;


    public static SpotifyPlayerFragment newInstance(String param1, String param2) {
        SpotifyPlayerFragment fragment = new SpotifyPlayerFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    public SpotifyPlayerFragment() {
        // Required empty public constructor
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
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        parentView = inflater.inflate(R.layout.fragment_spotify_player, container, false);

        // The manager keeps this fragment, and below both children, so code holding only the
        // manager can reach them. updateTrackInfo reads the children back this way.
        SpotifyPlayerManager.getInstance().playerFragment = this;
        FragmentManager childFragMan = getChildFragmentManager();

        FragmentTransaction childFragTrans1 = childFragMan.beginTransaction();

        state1Fragment = new SpotifyState1Fragment();

        // replace rather than add, so recreating the view swaps out any child already in the
        // placeholder instead of stacking a second one.
        childFragTrans1.replace(R.id.FRAGMENT_STATE1_PLACEHOLDER, state1Fragment);
        childFragTrans1.commit();
        SpotifyPlayerManager.getInstance().setState1Fragment(state1Fragment);

        // Each child gets its own transaction. Commits run asynchronously, so the children may not
        // have views yet when onCreateView returns.
        FragmentTransaction childFragTrans2 = childFragMan.beginTransaction();

        state2Fragment = SpotifyState2Fragment.newInstance("true", null);

        childFragTrans2.replace(R.id.FRAGMENT_STATE2_PLACEHOLDER, state2Fragment);
        childFragTrans2.commit();
        SpotifyPlayerManager.getInstance().setState2Fragment(state2Fragment);




        parentView.setClickable(true);

        return parentView;
    }

    public void updatePlayerState() {
        if (state1Fragment != null) {
            state1Fragment.updatePlayerState();
        }

        if (state2Fragment != null) {
            state2Fragment.updatePlayerState();
        }
    }

    public void updateTrackInfo(final PlayerState playerState, final String trackUri, final int trackDuration, final int trackPosition){



        // The null test covers the first call. The URI is stored before the request is sent, so a
        // failed lookup is not retried until a different track arrives.
        if (oldTrackUri == null || !oldTrackUri.equals(trackUri)) {
            oldTrackUri = trackUri;

            // On each new track the buttons go back to their default drawables. They are reached
            // through the manager's references rather than the local fields.
            SpotifyPlayerManager.getInstance().state1Fragment.btnState1Like.setBackgroundResource(R.drawable.radio_like);
            SpotifyPlayerManager.getInstance().state1Fragment.btnState1AddToSpotifyPlaylist.setBackgroundResource(R.drawable.spotify_add_to_playlist);

            SpotifyPlayerManager.getInstance().state2Fragment.btnState2Like.setBackgroundResource(R.drawable.radio_track_like);
            SpotifyPlayerManager.getInstance().state2Fragment.btnState2AddToSpotifyPlaylist.setBackgroundResource(R.drawable.spotify_add_to_playlist);

            SpotifyApi api = new SpotifyApi();
            // The token is read from the shared session at call time, and a new SpotifyApi is
            // built for each track change.
            api.setAccessToken(SpotifySession.getSharedSession().accessToken);

            SpotifyService spotify = api.getService();

            // getTrack runs asynchronously. Player state, duration and position are captured as
            // they were when the change was seen, not when the response arrives.
            spotify.getTrack(trackUri, new Callback<Track>() {
                @Override
                public void success(Track track, Response response) {
                    String tempTrackName = track.name;
                    List<ArtistSimple> tempTrackArtists = track.artists;
                    List<Image> tempTrackAlbumImages = track.album.images;


                    String artistsStr = "";

                    if (tempTrackArtists != null) {
                        for (ArtistSimple artist : tempTrackArtists) {
                            // Each artist adds a space, the name and an ampersand, and the final
                            // ampersand is then cut. For artists A and B this builds " A & B &"
                            // and trims it to " A & B ", keeping the outer spaces. An empty list
                            // leaves the string empty, which the length test skips.
                            artistsStr += " " + artist.name + " &";
                        }
                        if (artistsStr.length() > 1 && artistsStr.substring(artistsStr.length() -1).equals("&") ) {
                            artistsStr = artistsStr.substring(0, artistsStr.length() -1);
                        }
                    }

                    String hrefAlbumImage= null;
                    if (tempTrackAlbumImages != null && tempTrackAlbumImages.size() != 0) {
                        // Only the first image in the album's list is used. With no images the URL
                        // stays null.
                        hrefAlbumImage = tempTrackAlbumImages.get(0).url;
                    }


                    // The notification is updated only when the player service exists, but the
                    // children are updated either way.
                    if (SpotifyPlayerManager.getInstance().spotifyPlayerService != null) {
                        SpotifyPlayerManager.getInstance().spotifyPlayerService.trackName = tempTrackName;
                        SpotifyPlayerManager.getInstance().spotifyPlayerService.artistName = artistsStr;
                        SpotifyPlayerManager.getInstance().spotifyPlayerService.albumName = track.album.name;
                        SpotifyPlayerManager.getInstance().spotifyPlayerService.updateNotification(false);

                    }

                    // Both children receive the same data, including the raw artist list alongside
                    // the joined string.
                    state1Fragment.updateTrackInfo(playerState,trackUri, trackDuration, trackPosition, tempTrackName, artistsStr, track.album.name, hrefAlbumImage, tempTrackArtists);
                    state2Fragment.updateTrackInfo(playerState,trackUri, trackDuration, trackPosition, tempTrackName, artistsStr, track.album.name, hrefAlbumImage, tempTrackArtists);
                }

                @Override
                public void failure(RetrofitError error) {
                    // A failure is only logged, so the buttons stay reset but the children's track
                    // details are not updated.
                    Log.w("SpotifyPlayerFragment", "track info failed: " + error.getLocalizedMessage());
                }
            });


        }
    }


    /*
    * Base Fragment Methods
    */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Any activity that does not implement BBFragmentManager fails this cast, and the
            // error is rethrown with the activity's description.
            fragmentManager = (BBFragmentManager) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that this fragment keeps no reference to a detached activity.
        fragmentManager = null;
    }

    @Override
    public void onResume() {
        super.onResume();
    }


}
