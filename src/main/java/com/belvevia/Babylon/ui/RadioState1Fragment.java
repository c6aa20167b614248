/*
 * Runs the full-screen radio view: current song, artist and cover, a progress slider with elapsed
 * time, play/pause, like, add-to-Spotify-playlist and share buttons, and a two-tab pager with a
 * program guide and a recent-tracks list. Song data enters through updateTrackInfo, which stores
 * the song, derives its start time on the local clock and fills the labels. A one-second repeating
 * task then turns elapsed time into a slider percentage through findSongNow and
 * updateRadioPercent. The broadcast schedule is fetched while the cache is empty, and
 * findProgramNow picks the entry on air for the title label and the guide tab.
 */
package com.belvevia.Babylon.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.astuetz.PagerSlidingTabStrip;
import com.belvevia.Babylon.R;
import com.belvevia.Babylon.dto.crm.DtoCrmMemberPreferenceResponse;
import com.belvevia.Babylon.manager.AnalyticsManager;
import com.belvevia.Babylon.manager.RadioManager;
import com.belvevia.Babylon.manager.ShareManager;
import com.belvevia.Babylon.other.ServiceController;
import com.belvevia.Babylon.service.CrmServiceClient;
import com.belvevia.Babylon.service.RadioServiceClient;
import com.belvevia.Babylon.service.dto.radio.RadioBroadcastInfo;
import com.belvevia.Babylon.service.dto.radio.RadioProgram;
import com.belvevia.Babylon.service.dto.radio.RadioSong;
import com.belvevia.Babylon.spotify.SpotifyHelper;
import com.belvevia.Babylon.spotify.SpotifySession;
import com.belvevia.Babylon.util.Util;
import com.google.gson.Gson;
import com.koushikdutta.ion.Ion;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedByteArray;

public class RadioState1Fragment extends android.support.v4.app.Fragment {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    public ImageView backgroundImageView;
    public Button btnState1PlayPause;
    public String lastTrackUri;
    public RadioLastTracksFragment radioLastTracksFragment;
    /**
     * Track code of the last song confirmed as liked; set by songLikedSuccessfully, and
     * addToLikedSongs returns early when the current code matches it.
     */
    public String lastTrackUriThatLiked;
    public Button btnState1Like;
    /**
     * Compared with the current track code in addToSpotifyPlaylist; a match makes that method
     * return before any request.
     */
    public String lastTrackUriThatAddedToSpotiftPlaylist;
    /**
     * Program of the broadcast found on air by findProgramNow; updateTrackInfo shows its host name
     * in the artist slot for items longer than ten minutes.
     */
    public RadioProgram programNow;
    public Button btnState1AddToSpotifyPlaylist;
    private String mParam1;
    private String mParam2;
    private ViewPager mViewPager;
    /**
     * Parses broadcast start and end strings; onCreateView sets it to UTC, so wall times are read
     * as UTC before the schedule offset is subtracted.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat(
            "yyyy-MM-dd'T'HH:mm:ss");
    private RadioProgramGuideFragment radioProgramGuideFragment;
    private PagerSlidingTabStrip pagerSlidingTabStrip;
    private RadioPagerAdapter mRadioPagerAdapter;
    private View parentView;
    private Button radioCloseButton;
    private View radioSliderViewLine1;
    private View radioSliderViewLine2;
    private View radioSliderViewCenter;
    private TextView radioSliderViewTextCurrentDuration;
	/**
	 * Last song passed to updateTrackInfo; while null, the one-second ticker does nothing and
	 * updateRadioPercent sets no time label.
	 */
	private RadioSong radioSong;
	/**
	 * Slider position from 0 to 100 as last clamped by updateRadioPercent; the deferred layout
	 * runnable reads it when it runs.
	 */
	private float radioPercent = 20;
	/**
	 * Milliseconds elapsed in the current song, as last returned by findSongNow.
	 */
	private float songNow = 0;
	/**
	 * Start of the current song on the local clock, derived in updateTrackInfo; stays null if
	 * parsing fails, and findSongNow then yields 0.
	 */
	Date songStartedAt;
    /**
     * Both formatters print elapsed milliseconds held in a Date; with UTC set before use, the Date
     * reads as a plain duration.
     */
    private SimpleDateFormat dateFormatShort = new SimpleDateFormat(
            "mm:ss");
    private SimpleDateFormat dateFormatLong = new SimpleDateFormat(
            "HH:mm:ss");

    /**
     * Schedule from the radio service; getRadioBroadcast requests it only while this is null or
     * empty, so a failed fetch is retried on the next call.
     */
    private List<RadioBroadcastInfo> broadcasts;
    /**
     * Entry currently on air; findProgramNow checks it first and skips the full scan while its
     * window still contains now.
     */
    private RadioBroadcastInfo broadcastNow;

    /**
     * Puts both strings in the argument bundle so onCreate reads them back, including after the
     * system recreates the fragment.
     */
    public static RadioState1Fragment newInstance(String param1, String param2) {
        RadioState1Fragment fragment = new RadioState1Fragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    public RadioState1Fragment() {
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
        // Passing false leaves attaching to the framework, which takes the returned view.
        parentView = inflater.inflate(R.layout.fragment_radio_state1, container,
                false);

        backgroundImageView = (ImageView) parentView
                .findViewById(R.id.radio_state1_image_back);

        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        radioCloseButton = (Button) parentView.findViewById(R.id.radio_state1_close);

        radioCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Collapses the player to the LITTLE state with animation; the cast requires the
                // host activity to be a MainActivity.
                MainActivity mainActivity = (MainActivity)getActivity();
                mainActivity.setRadioState(RadioManager.BBPlayerState.LITTLE, RadioManager.BBAnimatedStyle.ANIMATED);
            }
        });

        btnState1Like = (Button) parentView.findViewById(R.id.radio_state1_like);


        btnState1Like.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addToLikedSongs();
            }
        });


        btnState1AddToSpotifyPlaylist = (Button) parentView.findViewById(R.id.radio_state1_add_to_spotify_playlist);


        btnState1AddToSpotifyPlaylist.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                addToSpotifyPlaylist();

            }
        });


        Button btnShare = (Button) parentView.findViewById(R.id.radio_state1_share);

        btnShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The cover's bitmap is used directly when the drawable is a BitmapDrawable,
                // otherwise Ion is asked for the bitmap it loaded; it stays null if the view is
                // missing.
                Bitmap bitmap = null;
                ImageView iv = (ImageView) parentView.findViewById(R.id.radio_state1_image_back);

                if (iv != null) {
                    if (iv.getDrawable() instanceof BitmapDrawable)
                        bitmap = ((BitmapDrawable) iv.getDrawable()).getBitmap();
                    else
                        bitmap = Ion.with(iv).getBitmap();

                }

                String title ;

                // Artist and song analytics events and a message naming the song are produced only
                // when an artist name is non-empty; otherwise only the fixed tag is shared.
                if (radioSong != null && radioSong.current != null && radioSong.current.artist != null && radioSong.current.artist.name.length() > 0) {
                    AnalyticsManager.getSharedManager().sendAnalyticsEvent(AnalyticsManager.BBAnalyticsShareArtistCategory, radioSong.current.artist.name, "radyo");
                    if (radioSong.current.track != null)
                        AnalyticsManager.getSharedManager().sendAnalyticsEvent(AnalyticsManager.BBAnalyticsShareSongCategory, radioSong.current.artist.name + " - " + radioSong.current.track.name, "radyo");
                    // A null track throws while building the message, and the catch falls back to
                    // a title with the artist name alone.
                    try {

                        if (Util.getCurrentLanguage() == Util.BBLanguage.TURKISH)
                            title = "Şu anda [" + radioSong.current.artist.name + " / " + radioSong.current.track.name + "] parçasını dinliyorum. @sampleradio";
                        else
                            title = "I'm listening [" + radioSong.current.artist.name + " / " + radioSong.current.track.name + "] now. @sampleradio";
                    } catch (Exception ex){
                        title = radioSong.current.artist.name + " @sampleradio";
                    }
                } else {
                    title = "@sampleradio";

                }

                ShareManager.shareManager.shareItem(title, "http://www.sampleradio.example", bitmap, null, ShareManager.BBShareType.BBShareTypeRadioPlayingNowFromState1);

            }
        });

        // tab

        mViewPager = (ViewPager) parentView.findViewById(R.id.radio_pager);
        // The child fragment manager makes the tab fragments owned by this fragment rather than by
        // the activity.
        mRadioPagerAdapter = new RadioPagerAdapter(getChildFragmentManager());

        // A limit of 3 covers both pages, so neither tab fragment is destroyed when the user
        // switches tabs.
        mViewPager.setOffscreenPageLimit(3);

        mViewPager.setAdapter(mRadioPagerAdapter);


        pagerSlidingTabStrip = (PagerSlidingTabStrip) parentView.findViewById(R.id.radio_tabs);

        pagerSlidingTabStrip.setViewPager(mViewPager);

        pagerSlidingTabStrip.updateActivateTab(0);

        // slider

        radioSliderViewLine1 = parentView.findViewById(R.id.radio_slider_line1);
        radioSliderViewLine2 = parentView.findViewById(R.id.radio_slider_line2);
        radioSliderViewCenter = parentView
                .findViewById(R.id.radio_slider_center_view);
        radioSliderViewTextCurrentDuration = (TextView) parentView
                .findViewById(R.id.radio_slider_text_duration);

        // Starting position before any song arrives; with radioSong still null only the slider
        // views move.
        updateRadioPercent(10);

        getRadioBroadcast();

        // Every second, elapsed milliseconds are turned into a percent of the song duration and
        // the task re-posts itself. For example, 60,000 ms into a 240,000 ms song gives 25
        // percent.
        parentView.postDelayed(new Runnable() {
            @Override
            public void run() {


                if (radioSong != null && radioSong.current != null) {
                    songNow = findSongNow();

                    final float percent = songNow
                            / (radioSong.current.duration) * 100;

                    updateRadioPercent(percent);
                }
                parentView.postDelayed(this, 1000);
            }
        }, 1000);


        btnState1PlayPause =  (Button)parentView.findViewById(R.id.radio_state1_play);
        btnState1PlayPause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Refreshes the track info on RadioManager's radio fragment, when it exists,
                // before toggling playback.
                if (RadioManager.getInstance().radioFragment != null) {
                    RadioManager.getInstance().radioFragment.updateTrackInfo();
                }

                // The toggle follows RadioManager's playing state, not the button icon; the icon
                // is set here at once and again by handlePlayingChangedNotification.
                if (RadioManager.getInstance().isRadioPlaying()) {

                    RadioManager.getInstance().stopPlayer();

                    btnState1PlayPause.setBackgroundResource(R.drawable.radio_state1_play);
                } else {

                    RadioManager.getInstance().startPlayingWithUrl();

                    btnState1PlayPause.setBackgroundResource(R.drawable.radio_state1_pause);
                }
            }
        });
        return parentView;
    }

    /**
     * Reads the song from RadioManager.currentSong, not radioSong, and does nothing when the song,
     * its current item, track or track code is null.
     */
    public void addToSpotifyPlaylist() {
        RadioSong song = RadioManager.getInstance().currentSong;

        if (song == null || song.current == null || song.current.track == null ||song.current.track.code == null)
            return;

        final String code = song.current.track.code;

        // The Spotify session error count is reset before each attempt, including one that then
        // returns early on a repeated code.
        SpotifySession.getSharedSession().errorCount = 0;

        if (lastTrackUriThatAddedToSpotiftPlaylist != null && lastTrackUriThatAddedToSpotiftPlaylist.equals(code))
            return;

        String artistName = "";
        String trackName = "";

        // A missing artist or track object throws here, and both names fall back to empty.
        try {
            artistName = song.current.artist.name;
            trackName = song.current.track.name;
        } catch (Exception ex) {
            artistName = "";
            trackName = "";
        }

        String query = artistName + " " + trackName;

        // The query is artist, a space, then track; with both names empty it is one character
        // long, so no request is made. More than three characters are needed.
        if (query.length() > 3) {

            String songID = code;
            // A track code of zero or one character is replaced by a fixed id before the call.
            if(songID.equals("") || songID.length() == 0 || songID.length() == 1)
                songID = "05c41199-90bc-4b65-a8eb-779da989c390";


            SpotifyHelper.addTrackToSpotifyPlaylist(songID, query, "radio");


        }

    }

    /**
     * Same null guards as addToSpotifyPlaylist, plus an early return when this track code was
     * already liked.
     */
    public void addToLikedSongs() {
        RadioSong song = RadioManager.getInstance().currentSong;

        if (song == null || song.current == null || song.current.track == null ||song.current.track.code == null)
            return;

        final String code = song.current.track.code;

        SpotifySession.getSharedSession().errorCount = 0;

        if (lastTrackUriThatLiked != null && lastTrackUriThatLiked.equals(code))
            return;

        // Starts the main activity's animation; both callbacks stop it.
        ShareManager.shareManager.mainActivity.startAnimating();

        // Sends the track code with the RADYO_BABYLON id type and the current auth to the CRM
        // preference service.
        CrmServiceClient.addMemberPreference(ServiceController.getAuth(), code, CrmServiceClient.GenericIdTypes.RADYO_BABYLON.getValue(),
                new Callback() {
                    @Override
                    public void success(Object o, Response response) {
                        ShareManager.shareManager.mainActivity.stopAnimating();
                        songLikedSuccessfully(code);
                        ShareManager.shareManager.mainActivity.showAlert("", "Şarkı beğendiğiniz şarkıların listesine eklendi!", Util.getString(R.string.alert_ok));

                    }

                    @Override
                    public void failure(RetrofitError retrofitError) {
                        ShareManager.shareManager.mainActivity.stopAnimating();

                        DtoCrmMemberPreferenceResponse dtoObject = null;

                        // Only a status 400 reply with a body is parsed; the body is read as a
                        // TypedByteArray, and a parse failure leaves dtoObject null, which shows
                        // the error alert.
                        if (retrofitError.getResponse() != null && retrofitError.getResponse().getStatus() == 400
                                && retrofitError.getResponse() != null && retrofitError.getResponse().getBody() != null) {

                            String responseJson = new String(((TypedByteArray) retrofitError.getResponse().getBody()).getBytes());

                            Gson gson = new Gson();

                            try {
                                dtoObject = gson.fromJson(responseJson, DtoCrmMemberPreferenceResponse.class);
                            } catch (Exception ex) {

                            }
                        }

                        if(dtoObject == null) {
                            ShareManager.shareManager.mainActivity.showAlert(Util.getString(R.string.error), "Şarkı beğendiğiniz şarkıların listesine eklenirken hata oluştu!", Util.getString(R.string.alert_ok));
                        } else if(dtoObject.MessageCodeNumber == 79) {
                            songLikedSuccessfully(code);
                            ShareManager.shareManager.mainActivity.showAlert("", "Şarkı beğendiğiniz şarkıların listesine eklendi!", Util.getString(R.string.alert_ok));
                        } else {
                            ShareManager.shareManager.mainActivity.showAlert(Util.getString(R.string.error), "Şarkı beğendiğiniz şarkıların listesine eklenirken hata oluştu!", Util.getString(R.string.alert_ok));
                        }

                    }
                }
        );
    }

    /**
     * Records the code so the same track cannot be liked twice in a row, then fills the like
     * buttons here and in RadioManager's state2Fragment, which must exist.
     */
    public void songLikedSuccessfully(String likedTrackUri) {

        lastTrackUriThatLiked = likedTrackUri;

        btnState1Like.setBackgroundResource(R.drawable.radio_like_filled);

        RadioManager.getInstance().state2Fragment.btnState2Like.setBackgroundResource(R.drawable.radio_track_like_filled);
    }

    /**
     * With a cached schedule the current program is found synchronously; otherwise the fetch is
     * asynchronous, and on success the list is cached, the program is found, and the guide tab is
     * updated if it exists.
     */
    public void getRadioBroadcast() {
        if(broadcasts != null && broadcasts.size() > 0) {
            findProgramNow();
        } else {
            RadioServiceClient.getBroadcast(new Callback<List<RadioBroadcastInfo>>() {
                @Override
                public void success(List<RadioBroadcastInfo> radioBroadcastInfos, Response response) {

                    broadcasts = radioBroadcastInfos;

                    Log.d("RadioService", "Broadcasts came!");

                    findProgramNow();

                    if(radioProgramGuideFragment != null) {

                        radioProgramGuideFragment.updateBroadcastList(broadcasts);
                    }
                }

                @Override
                public void failure(RetrofitError retrofitError) {

                }
            });
        }
    }


    /**
     * Does nothing until the schedule is loaded.
     */
    public void findProgramNow() {
        if(broadcasts != null) {
            if (broadcastNow != null) {
                try {


                    Date d = new Date();
                    // The offset in hours is taken from the second character of utcTimeOffset as
                    // one digit; a string whose second character is '3' gives 10,800,000 ms.
                    Date timeOffset = new Date(Character.getNumericValue(broadcastNow.utcTimeOffset.charAt(1)) * 60 * 60 * 1000);

                    Date startDate = dateFormat.parse(broadcastNow.startDate);
                    Date endDate = dateFormat.parse(broadcastNow.endDate);


                    // Subtracting the offset turns schedule times parsed as UTC into real
                    // instants.
                    Date startDateUtc = new Date(startDate.getTime() - timeOffset.getTime());
                    Date endDateUtc = new Date(endDate.getTime() - timeOffset.getTime());

                    // Both comparisons are +1 only when now lies strictly between start and end,
                    // making the product positive. Now before start gives -1 times 1, and now
                    // equal to a bound gives 0.
                    if ((d.compareTo(startDateUtc) * endDateUtc.compareTo(d)) > 0)
                        return;
                } catch (Exception ex) {

                }
            }


            // The first entry in list order whose window contains now wins; the method returns
            // even if that entry has no program, leaving broadcastNow unchanged.
            for(RadioBroadcastInfo rbi: broadcasts) {

                try {
                    Date d = new Date();
                    Date timeOffset = new Date(Character.getNumericValue(rbi.utcTimeOffset.charAt(1)) * 60 * 60 * 1000);

                    Date startDate = dateFormat.parse(rbi.startDate);
                    Date endDate = dateFormat.parse(rbi.endDate);


                    Date startDateUtc = new Date(startDate.getTime() - timeOffset.getTime());
                    Date endDateUtc = new Date(endDate.getTime() - timeOffset.getTime());

                    if((d.compareTo(startDateUtc) * endDateUtc.compareTo(d)) > 0) {
                        if(rbi.program != null) {
                            broadcastNow = rbi;

                            programNow = rbi.program;

                            TextView tv = (TextView)parentView.findViewById(R.id.radio_state1_program_title);

                            tv.setText(programNow.title);

                            if(radioProgramGuideFragment != null) radioProgramGuideFragment.updateBroadcastNow(rbi);
                        }

                        return;
                    }
                } catch (ParseException e) {

                }
            }
        }
    }
    
	/**
	 * Elapsed milliseconds are now minus songStartedAt; with no song this yields 0, and a null
	 * start time throws inside the try and also yields 0.
	 */
	public float findSongNow() {
		float progress;
        try {
            if (radioSong == null)
                progress = 0f;
            else
                progress = new Date().getTime() - songStartedAt.getTime();
        } catch (Exception ex) {
            progress = 0f;
        }

		return progress;
	}

    /**
     * Sends a radio started or stopped analytics event, then shows pause while playing and play
     * while stopped.
     */
    public void handlePlayingChangedNotification(boolean isPlaying){

        if (isPlaying)
            AnalyticsManager.getSharedManager().sendAnalyticsProcessWithType(AnalyticsManager.BBAnalyticsProcessRadioStarted, AnalyticsManager.BBAnalyticsProcessType.BBAnalyticsProcessTypeRadio);
        else
            AnalyticsManager.getSharedManager().sendAnalyticsProcessWithType(AnalyticsManager.BBAnalyticsProcessRadioStopped, AnalyticsManager.BBAnalyticsProcessType.BBAnalyticsProcessTypeRadio);

        Log.d("BB.RadioState1Fragment", "handle playing info notification came!");

        if(isPlaying) {
            btnState1PlayPause.setBackgroundResource(R.drawable.radio_state1_pause);

            Log.d("BB.RadioState1Fragment", "is playing true");
        } else {
            Log.d("BB.RadioState1Fragment", "is playing false");

            btnState1PlayPause.setBackgroundResource(R.drawable.radio_state1_play);
        }
    }

    public void updateRadioPercent(float percent) {

        radioPercent = percent;
		
		// Clamping keeps the knob inside the slider even when elapsed time overruns the song or is
		// negative.
		if (radioPercent < 0)
			radioPercent = 0;
		
		if (radioPercent > 100)
			radioPercent = 100;
		
		if (radioSong != null) {
			// Items longer than 3,600,000 ms get an HH:mm:ss label, shorter ones mm:ss.
			if (radioSong.current.duration > 3600000 ) { // 1 hour
	            dateFormatLong.setTimeZone(TimeZone.getTimeZone("UTC"));
	            // durationLong
				float realDuration = radioSong.current.duration / 1000;
	            double durationNow = (radioPercent * realDuration * 0.01) * 1000;
				Date d = new Date(0);
	            d.setTime((long) durationNow);
				final String s = dateFormatLong.format(d);
				radioSliderViewTextCurrentDuration.setText(s);
			}
			else {
				// A 240,000 ms song at 50% gives 120,000 ms, shown as "02:00". UTC as above, so a
				// half-hour zone does not add 30 minutes.
				dateFormatShort.setTimeZone(TimeZone.getTimeZone("UTC"));
				final double l = ((double)radioSong.current.duration * (double)radioPercent / 100);
				Date d = new Date((long) l);
				final String s = dateFormatShort.format(d);
				radioSliderViewTextCurrentDuration.setText(s);
			}
		}
        // A width of 0 means the slider is not laid out yet, so positioning is posted to run after
        // layout.
        int full_width = radioSliderViewLine1.getWidth();

        if (full_width != 0) {
            // Travel length is the line width minus the knob width, and line2 starts at the knob
            // centre. With width 300, knob 20 and 50 percent, the knob goes to x 140 and line2 to
            // x 150.
            full_width = full_width - radioSliderViewCenter.getWidth();

            radioSliderViewLine2.setX(((full_width * radioPercent / 100)) + radioSliderViewCenter.getWidth() / 2);

            radioSliderViewLine2.requestLayout();

            radioSliderViewCenter.setX(full_width * radioPercent / 100);

            radioSliderViewCenter.requestLayout();
        }
        else {

            // The runnable reads radioPercent when it runs, so a later update made before layout
            // wins.
            parentView.post(new Runnable() {
                @Override
                public void run() {

                    int full_width = radioSliderViewLine1.getWidth();
                    full_width = full_width - radioSliderViewCenter.getWidth();
                    radioSliderViewLine2.setX(((full_width * radioPercent / 100)) + radioSliderViewCenter.getWidth() / 2);
                    radioSliderViewLine2.requestLayout();

                    radioSliderViewCenter.setX(full_width * radioPercent / 100);
                    radioSliderViewCenter.requestLayout();
                }});

        }
    }

    /**
     * A null song is ignored; the body sits in a try, so any missing field silently stops the
     * remaining UI updates.
     */
    public void updateTrackInfo(RadioSong rs) {
        if(rs != null) {

            try {

                // With a cached schedule this updates programNow before the host name is chosen
                // below; otherwise the fetch completes later.
                getRadioBroadcast();
                radioSong = rs;

                RadioManager.getInstance().setRadioSong(rs);


                try {
                    // Server time minus client time gives the clock skew, removed from the
                    // server's song start. For example, server 12:00:05 and client 12:00:00 give
                    // 5,000 ms, so a server start of 11:58:05 becomes 11:58:00 locally.
                    SimpleDateFormat formatFromService = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                    Date dateFromRadioServer = formatFromService.parse(rs.date);
                    Date dateFromClient = new Date();
                    long diffInMillisec = dateFromRadioServer.getTime() - dateFromClient.getTime();

                    Date startDateFromRadioServer = formatFromService.parse(rs.current.start);
                    long startDateFromClient = startDateFromRadioServer.getTime() - diffInMillisec;

                    songStartedAt = new Date(startDateFromClient);
                } catch (Exception ex) {

                }


                TextView txtArtistName = (TextView)parentView.findViewById(R.id.radio_state1_artist_name);
                TextView txtTrackName = (TextView)parentView.findViewById(R.id.radio_state1_track_name);

                // Items longer than 600,000 ms show the program host in the artist slot when one
                // is known; otherwise the artist is shown.
                if (rs.current != null && rs.current.duration > 600000) {

                    if(programNow != null && programNow.host != null && programNow.host.name != null) {
                        txtArtistName.setText(programNow.host.name);
                        txtTrackName.setText(rs.current.track.name);
                    }
                    else {

                        txtArtistName.setText(rs.current.artist.name);
                        txtTrackName.setText(rs.current.track.name);
                    }
                }
                else {
                    txtArtistName.setText(rs.current.artist.name);
                    txtTrackName.setText(rs.current.track.name);
                }
                // The song's progress value is used directly as the slider percent until the next
                // ticker run recomputes it.
                updateRadioPercent(rs.progress);

                songNow = findSongNow();

                // Ion loads the cover into the background view, which the share action later reads
                // as a bitmap.
                Ion.with(backgroundImageView).load(rs.current.album.cover);
            } catch (Exception ex) {

            }

        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }
    
    /**
     * Two tabs; their fragments are kept in fields so getItem reuses the same instances and the
     * guide stays reachable for schedule updates.
     */
    private class RadioPagerAdapter extends FragmentStatePagerAdapter {

        public RadioPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            final Fragment fragment;

            if (position == 0) {

                if(radioProgramGuideFragment == null) {
                    radioProgramGuideFragment = RadioProgramGuideFragment.newInstance(null, null);
                }
                fragment = radioProgramGuideFragment;

             } else if (position == 1) {

                if(radioLastTracksFragment == null) {
                    radioLastTracksFragment = RadioLastTracksFragment.newInstance(null, null);
                }
                fragment = radioLastTracksFragment;
            } else {
                // Positions past 1 give null; getCount of 2 means the pager never asks for them.
                fragment = null;
            }
            return fragment;
        }


        @Override
        public int getCount() {
            return 2;

        }

        @Override
        public CharSequence getPageTitle(int position) {
            final String string;

            switch (position) {
                case 0:
                    string = Util.getString(R.string.radio_program_guide);
                    break;
                case 1:
                    string = Util.getString(R.string.radio_last_10_tracks);
                    break;
                case 2:
                    string = Util.getString(R.string.radio_prepared_by);
                    break;
                default:
                    string = null;
                    break;
            }

            return string;
        }
    }
}
