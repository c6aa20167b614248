/*
 * Shows one news item, chosen by the id argument, from the shared Cache. The title, type label and
 * large image are set directly, and the body is rendered in a WebView by inserting the item as
 * JSON into a raw HTML template. onCreateView requests the item through ServiceController and
 * draws whatever is already cached. The fragment registers under the "news-detail" tag in
 * onResume, and each later OnDataUpdated call redraws from the cache. Links tapped in the page are
 * never followed: those starting with "spotify" go to the in-app player, and sharing reads the
 * cached item and its shown image when tapped.
 */
package com.belvevia.Babylon.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belvevia.Babylon.R;
import com.belvevia.Babylon.manager.AnalyticsManager;
import com.belvevia.Babylon.manager.BBFragmentManager;
import com.belvevia.Babylon.manager.LoadingAnimationManager;
import com.belvevia.Babylon.manager.RadioManager;
import com.belvevia.Babylon.manager.ShareManager;
import com.belvevia.Babylon.manager.SpotifyPlayerManager;
import com.belvevia.Babylon.other.ServiceController;
import com.belvevia.Babylon.service.Cache;
import com.belvevia.Babylon.service.DataListener;
import com.belvevia.Babylon.service.dto.cms.News;
import com.belvevia.Babylon.util.Util;
import com.google.gson.Gson;
import com.koushikdutta.ion.Ion;

import java.io.InputStream;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement
 * {@link BBFragmentManager}.
 * Use the {@link NewsDetailFragment#newInstance} factory method to
 * create an instance of this fragment.
 *
 */
public class NewsDetailFragment extends Fragment implements DataListener {
    // the fragment initialization parameters
    private static final String ARG_ID = "id";
    /**
     * Id of the item to show; it is read once in onCreate and is the key for both the fetch and
     * every Cache lookup.
     */
    private String mId;

    private BBFragmentManager mListener;
    /**
     * Root view kept across onCreateView calls, so the same WebView and child views are returned
     * each time.
     */
    private View mainView;

    private WebView webView;
    private TextView txtType;
    private ImageView imgShare;

    /**
     * Loading indicator started when the view is first built and stopped from updateViews.
     */
    private RelativeLayout animationHolder;
    private LoadingAnimationManager animationManager;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param id Parameter 1.
     * @param paramTitle Parameter 2.
     * @return A new instance of fragment NewsDetailFragment.
     */
    public static NewsDetailFragment newInstance(String id, String paramTitle) {
        // The title argument is always the localized news_title string, whatever paramTitle holds.
        NewsDetailFragment fragment = new NewsDetailFragment();
        Bundle args = new Bundle();
        args.putString(ARG_ID, id);
        args.putString("title", Util.getString(R.string.news_title));
        fragment.setArguments(args);
        return fragment;
    }

    public NewsDetailFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mId = getArguments().getString(ARG_ID);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        final View rootView;
        // Later calls return the first view unchanged, so setup, the fetch and the animation start
        // only once per fragment instance.
        if (mainView != null)
            return mainView;
        else {
            rootView = inflater.inflate(R.layout.fragment_news_detail, container, false);
            mainView = rootView;

            webView = (WebView) rootView.findViewById(R.id.news_detail_web_view);
            webView.getSettings().setJavaScriptEnabled(true);
            // Alpha 1 out of 255 gives an almost fully transparent background, so the layout
            // behind the page shows through.
            webView.setBackgroundColor(Color.argb(1, 0, 0, 0));
            webView.setWebViewClient(new NewsDetailWebViewClient());

            imgShare = (ImageView) rootView.findViewById(R.id.layout_news_share);

            txtType = (TextView) rootView.findViewById(R.id.news_detail_type);

            animationHolder = (RelativeLayout) mainView.findViewById(R.id.news_detail_loading_holder);
            animationManager = new LoadingAnimationManager(getActivity(), animationHolder);
            animationManager.startAnimation();

            imgShare.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The item is read from Cache again at tap time, so sharing does nothing until
                    // the detail has been cached.
                    News news = Cache.getNewsDetail(mId);
                    if (news != null) {
                        ImageView imageView = (ImageView) rootView.findViewById(R.id.news_detail_image);
                        Bitmap bitmap = null;
                        if (imageView != null) {
                            Drawable imageDrawable = imageView.getDrawable();
                            // An image already decoded into a BitmapDrawable is used directly;
                            // otherwise Ion is asked for the bitmap it loaded into the view. If
                            // the image view is missing, the share goes out with a null bitmap.
                            if (imageDrawable instanceof BitmapDrawable) {
                                bitmap = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
                            } else
                                bitmap = Ion.with(imageView).getBitmap();
                        }
                        ShareManager.shareManager.shareItem(news.getTitle(), news.getWebUrl(), bitmap, null, ShareManager.BBShareType.BBShareTypeNewsDetail);
                    }
                }
            });

            // Starts the request for this id; the result arrives later through OnDataUpdated,
            // while updateViews below draws any copy already in the cache.
            ServiceController.getNewsDetail(mId);

            updateViews();

            rootView.setClickable(true);
        }

        return mainView;
    }

    /**
     * Reads the whole raw newsdetail template into memory and decodes it with the platform default
     * charset; any exception leaves the result null, which makes updateViews skip the WebView.
     */
    private String getHtml(){
        String html = null;
        try {
            InputStream in_s = getResources().openRawResource(R.raw.newsdetail);
            byte[] b = new byte[in_s.available()];
            in_s.read(b);
            in_s.close();
            html = new String(b);

        }catch (Exception e){

        }
        return html;
    }

    private void updateViews(){
        // Runs at creation and on every data update, so each step here may repeat; when nothing is
        // cached yet, nothing changes.
        final News news = Cache.getNewsDetail(mId);

        if (news != null){

            try {
                String type = news.getType();
                if (news.getType() != null) {
                    // Known type names are replaced by localized labels, e.g. "Article" becomes
                    // the news_type_article string; any other value is shown as received.
                    if (type.equals("BlogEntry"))
                        type = Util.getString(R.string.news_type_blogentry);
                    else if (type.equals("LabelReview"))
                        type = Util.getString(R.string.news_type_labelreview);
                    else if (type.equals("AlbumReview"))
                        type = Util.getString(R.string.news_type_albumreview);
                    else if (type.equals("Article"))
                        type = Util.getString(R.string.news_type_article);
                    else if (type.equals("ArtistReview"))
                        type = Util.getString(R.string.news_type_artistreview);
                    else if (type.equals("News"))
                        type = Util.getString(R.string.news_type_news);

                    txtType.setText(type);
                }
            }catch (Exception e){

            }
            ((TextView) mainView.findViewById(R.id.news_detail_title)).setText(news.getTitle());
            ImageView imgNews = (ImageView) mainView.findViewById(R.id.news_detail_image);
            // Ion loads the large image URL into the view in the background.
            Ion.with(imgNews).load(news.getImages().getLarge());

            String stringHtml = getHtml();

            // The page is built only when the template was read and the item has at least one
            // layout entry; the loading animation is stopped only on this branch.
            if (stringHtml != null && news.getLayout().size() > 0) {

                // The animation stops after a fixed 2150 ms, not when the page finishes loading.
                mainView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        animationManager.stopAnimation();
                    }
                }, 2150);

                Gson gson = new Gson();
                String json = gson.toJson(news);

                // Every occurrence of the placeholder contentPragma in the template is replaced by
                // the whole item serialized with Gson, so the data is carried inside the page.
                stringHtml = stringHtml.replace("contentPragma", json);

                webView.setWebChromeClient(new WebChromeClient());

                WebSettings webSettings = webView.getSettings();
                webSettings.setPluginState(WebSettings.PluginState.ON);

                webView.loadDataWithBaseURL(null, stringHtml, "text/html", "utf-8", null);
            }
        }

    }

    /**
     * Returning true for every URL means the WebView never navigates on its own; only links
     * starting with "spotify" are acted on.
     */
    private class NewsDetailWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            if (url.startsWith("spotify")) {
                // Spotify links are played in the app's own player instead of the WebView

                ShareManager.shareManager.mainActivity.setSpotifyState(RadioManager.BBPlayerState.FULL, RadioManager.BBAnimatedStyle.ANIMATED);
                // Radio playback stops before the Spotify player starts with the tapped URL; any
                // other link is dropped.
                RadioManager.getInstance().stopPlayer();
                SpotifyPlayerManager.getInstance().startPlayingWithUrl(url, false);
                SpotifyPlayerManager.getInstance().mainFragment.hideRadioActivator();
            }
            return true;
        }
    }

    @Override
    public void onResume() {
        // Registration happens on each resume, and the matching unregister is in onDetach, so
        // updates still arrive while the fragment is paused.
        ServiceController.registerDataListener("news-detail", this);

        AnalyticsManager.getSharedManager().sendAnalyticsScreenName(AnalyticsManager.BBAnalyticsScreenNewsDetail);

        super.onResume();
    }

    @Override
    public void onPause() {

        super.onPause();
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (BBFragmentManager) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        ServiceController.unregisterDataListener("news-detail", this);
        // Loading an empty page clears the previous content from the WebView as the fragment
        // leaves.
        webView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
        super.onDetach();
        mListener = null;
    }

    @Override
    public void OnDataUpdated(String tag, Object data) {
        // The tag and payload are ignored and the view is rebuilt from Cache, so the item must
        // already be cached when this is called.
        updateViews();
    }

}
