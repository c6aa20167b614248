/*
 * Shows the user's Facebook friends in a two-row table, or a connect button when no Facebook
 * access token exists. onCreateView builds the view once and picks the state from the current
 * token; with a token it calls tryToShowFriends, which asks the Graph API for /me/friends and adds
 * one item view per friend, its picture loaded by AsyncImageDownload. The connect button either
 * asks for the friends again or runs Facebook login. After a successful login, the Facebook token
 * is sent to the CRM service, and only a "200" status switches the page to the friends list.
 * onActivityResult must pass the login result to the CallbackManager created in
 * connectWithFacebook, or the login callback never runs.
 */
package com.belvevia.Babylon.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.belvevia.Babylon.R;
import com.belvevia.Babylon.manager.AlertViewManager;
import com.belvevia.Babylon.manager.AnalyticsManager;
import com.belvevia.Babylon.manager.BBFragmentManager;
import com.belvevia.Babylon.manager.LoadingAnimationManager;
import com.belvevia.Babylon.other.ServiceController;
import com.belvevia.Babylon.service.CrmServiceClient;
import com.belvevia.Babylon.service.DataListener;
import com.belvevia.Babylon.service.dto.crm.AuthResponse;
import com.belvevia.Babylon.util.Util;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class FriendsFragment extends Fragment implements DataListener {
    private BBFragmentManager fragmentManager;
    /**
     * Keeps the first inflated view, so the Facebook check and the friends request run only on the
     * first onCreateView.
     */
    private View mainView;
    /**
     * Kept because the Graph callback inflates the friend items after onCreateView has returned.
     */
    private LayoutInflater mInflater;
    /**
     * Holds both the loading animation and the alert views built on it.
     */
    private RelativeLayout lyAnimationHolder;
    private LoadingAnimationManager animationManager;

    private HorizontalScrollView hzScrollView;
    private ImageView imgNoFriends;
    private ImageView imgLogo;
    private TextView txtNoFriends;
    private TextView txtFriends;
    private Button btnConnectWithFacebook;
    private AlertViewManager alertViewManager;
    /**
     * State codes for setState; any value other than FRIENDS_SHOW_FRIENDS_LIST shows the connect
     * state.
     */
    private static int FRIENDS_SHOW_FRIENDS_LIST = 1;
    private static int FRIENDS_SHOW_CONNECT_BUTTON = 2;

    /**
     * Created only on the login path of connectWithFacebook; while it is null, onActivityResult
     * forwards nothing.
     */
    private CallbackManager mCallbackManager;

    public static FriendsFragment newInstance() {
        FriendsFragment fragment = new FriendsFragment();
        Bundle args = new Bundle();
        args.putString("title", Util.getString(R.string.friends_title));
        fragment.setArguments(args);

        return fragment;
    }

    public FriendsFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        View view;

        if (mainView != null) {
            view = mainView;
        } else {
            mainView = inflater.inflate(R.layout.fragment_friends, container, false);
            mInflater = inflater;
            view = mainView;
            // A clickable root consumes touches that hit no child, so they do not reach views
            // lying behind this page.
            mainView.setClickable(true);
            hzScrollView = (HorizontalScrollView)mainView.findViewById(R.id.friends_list);
            imgNoFriends = (ImageView)mainView.findViewById(R.id.no_friends_logo);
            imgLogo = (ImageView)mainView.findViewById(R.id.babylon_logo);
            txtNoFriends = (TextView)mainView.findViewById(R.id.no_friends_text);
            txtFriends = (TextView)mainView.findViewById(R.id.friends_text);
            btnConnectWithFacebook = (Button)mainView.findViewById(R.id.btn_connect_with_facebook);

            lyAnimationHolder = (RelativeLayout)mainView.findViewById(R.id.display_barcode_loading_holder);
            animationManager = new LoadingAnimationManager(getActivity(),lyAnimationHolder);
            alertViewManager = new AlertViewManager(lyAnimationHolder);

            btnConnectWithFacebook.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    connectWithFacebook();
                }
            });

            // A stored token shows the list state at once and starts the request; without one, the
            // page waits for the connect button.
            AccessToken fbToken = AccessToken.getCurrentAccessToken();

            if(fbToken == null){
                setState(FRIENDS_SHOW_CONNECT_BUTTON);
            } else{
                setState(FRIENDS_SHOW_FRIENDS_LIST);
                tryToShowFriends();
            }
        }
        return view;
    }

    /**
     * Does nothing without a current token. The request asks for each friend's id, name and a 130
     * by 130 picture and runs asynchronously; the table is filled in the callback. An error
     * response switches back to the connect state.
     */
    public void tryToShowFriends(){

        final AccessToken  fbToken = AccessToken.getCurrentAccessToken();

        if(fbToken != null)
        {
            Bundle bundleParams = new Bundle();
            bundleParams.putString("fields","id,name,picture.width(130).height(130)");

            new GraphRequest(fbToken,
                    "/me/friends",
                    bundleParams,
                    HttpMethod.GET,
                    new GraphRequest.Callback() {
                        @Override
                        public void onCompleted(GraphResponse response) {
                            try
                            {
                                if(response.getError() != null){
                                    setState(FRIENDS_SHOW_CONNECT_BUTTON);
                                    return;
                                }
                                JSONObject jsonObject = response.getJSONObject();
                                JSONArray data = jsonObject.getJSONArray("data");

                                // These flags record whether table row 0 (the first half of the
                                // friends) and row 1 (the second half) exist yet.
                                Boolean firstRowCreated = false;
                                Boolean secondRowCreated = false;
                                for(int i = 0 ; i < data.length(); i++)
                                {
                                    JSONObject friendObject = data.getJSONObject(i);

                                    String name = friendObject.getString("name");
                                    String id = friendObject.getString("id");
                                    JSONObject pictureObject = friendObject.getJSONObject("picture");
                                    JSONObject pictureData = pictureObject.getJSONObject("data");
                                    Boolean isSilhouette = pictureData.getBoolean("is_silhouette");
                                    String imageUrl = pictureData.getString("url");

                                    // Inflated with no parent; the item is attached once it is
                                    // added to a table row below.
                                    View friendView = mInflater.inflate(R.layout.item_friend, null);

                                    TextView txtFriendName = (TextView)friendView.findViewById(R.id.friend_name);
                                    txtFriendName.setText(name);

                                    ImageView imgFriend = (ImageView)friendView.findViewById(R.id.friend_image);
                                    // Each picture loads on its own background task; the item view
                                    // is placed in the table before its image arrives.
                                    new AsyncImageDownload(imgFriend).execute(imageUrl);

                                    TableLayout layout = (TableLayout)mainView.findViewById(R.id.friends_table);
                                    // Friends with index up to half the count go to the first row,
                                    // the rest to the second. With 5 friends, middle is 2.5, so
                                    // indices 0 to 2 go in the first row and 3 to 4 in the second.
                                    // With 4 friends, middle is 2.0, so indices 0 to 2 go first
                                    // and only index 3 goes second.
                                    float middle = data.length()/(float)2;

                                    if(i <= middle)
                                    {
                                       if(!firstRowCreated)
                                       {
                                           TableRow row = new TableRow(mainView.getContext());
                                           row.setLayoutParams(new TableRow.LayoutParams(
                                                   TableRow.LayoutParams.MATCH_PARENT,
                                                   TableRow.LayoutParams.MATCH_PARENT));
                                            row.addView(friendView);
                                           layout.addView(row);
                                           firstRowCreated=true;
                                       }
                                        else
                                       {
                                           // Index 0 always lands in the first branch, so the
                                           // first row is created before any friend reaches the
                                           // second branch, and child 0 is that row.
                                           TableRow row = (TableRow)layout.getChildAt(0);
                                                row.addView(friendView);
                                       }
                                    }
                                    else
                                    {
                                        if(!secondRowCreated)
                                        {
                                            TableRow row = new TableRow(mainView.getContext());
                                            row.setLayoutParams(new TableRow.LayoutParams(
                                                    TableRow.LayoutParams.MATCH_PARENT,
                                                    TableRow.LayoutParams.MATCH_PARENT));
                                            row.addView(friendView);
                                            layout.addView(row);
                                            secondRowCreated=true;
                                        }
                                        else
                                        {
                                            // Child 1 is the row created for the first second-half
                                            // friend, since it is added after the first row.
                                            TableRow row = (TableRow)layout.getChildAt(1);
                                            row.addView(friendView);
                                        }

                                    }
                                }

                            }
                            catch(Exception ex)
                            {
                                // A missing JSON field stops the loop at that friend; items added
                                // before it stay in the table.
                                ex.printStackTrace();
                            }


                        }
                    }
            ).executeAsync();

        }
    }

    public void connectWithFacebook(){

        AccessToken fbToken = AccessToken.getCurrentAccessToken();

        // With a token already present (the button shows again after a failed friends request),
        // the friends are asked for again.
        if(fbToken != null)
        {
            setState(FRIENDS_SHOW_FRIENDS_LIST);
            tryToShowFriends();
        }
        else
        {
            // The SDK is initialized before the callback manager is created and login starts.
            FacebookSdk.sdkInitialize(getActivity().getApplicationContext());
            mCallbackManager = CallbackManager.Factory.create();
            // A new callback manager and login callback are registered on every tap made without a
            // token.
            LoginManager.getInstance().registerCallback(mCallbackManager,new FacebookCallback<LoginResult>() {
                @Override
                public void onSuccess(LoginResult loginResult) {

                    // The animation runs until the CRM call answers, through either success or
                    // failure.
                    animationManager.startAnimation();

                    final Callback<AuthResponse> cbConnectSocialMedia = new Callback<AuthResponse>() {
                        @Override
                        public void success(AuthResponse authResponse, Response response) {

                            animationManager.stopAnimation();
                            // Only a non-null status code equal to "200" counts as success. On
                            // failure the Facebook session is logged out because
                            // connectWithFacebook treats any existing token as connected. Without
                            // the logout, the next tap would only ask for the friends instead of
                            // retrying login.
                            if ((authResponse == null || authResponse.getStatusCode() == null) || (!authResponse.getStatusCode().equals("200")))
                            {
                                // Disconnecting
                                LoginManager.getInstance().logOut();

                                if(authResponse!=null && authResponse.getMessage() != null){
                                    alertViewManager.showAlert(Util.getString(R.string.error), authResponse.getMessage(), Util.getString(R.string.alert_ok));
                                }
                                else
                                {
                                    alertViewManager.showAlert(Util.getString(R.string.error), Util.getString(R.string.connection_error), Util.getString(R.string.alert_ok));
                                }
                            }
                            else {
                                setState(FRIENDS_SHOW_FRIENDS_LIST);
                                tryToShowFriends();
                            }
                        }

                        @Override
                        public void failure(RetrofitError error) {
                            animationManager.stopAnimation();
                            // Not linked either, so the next tap logs in and links again
                            LoginManager.getInstance().logOut();
                            alertViewManager.showAlert(Util.getString(R.string.error), Util.getString(R.string.connection_error), Util.getString(R.string.alert_ok));
                        }
                    };

                    // Links the Facebook token to the user's CRM account, using the authentication
                    // object held by ServiceController.
                    CrmServiceClient.connectSocialMediaService(ServiceController.getAuth(), CrmServiceClient.SOCIAL_MEDIA_TYPE_FACEBOOK, loginResult.getAccessToken().getToken(), cbConnectSocialMedia);
                }

                @Override
                public void onCancel() {
                }

                @Override
                public void onError(FacebookException exception) {
                    alertViewManager.showAlert(Util.getString(R.string.error), Util.getString(R.string.connection_error), Util.getString(R.string.alert_ok));
                }
            });
            // Login is started with this fragment, so the result arrives in this fragment's
            // onActivityResult, which hands it to mCallbackManager.
            LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("public_profile","email"));

        }
    }

    /**
     * Passes the activity result to the Facebook callback manager when a login was started from
     * this page.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if (mCallbackManager != null) {
            mCallbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Implements DataListener with no action; this class never registers itself as a listener.
     */
    @Override
    public void OnDataUpdated(String tag, Object data) {

    }

    /**
     * Switches between the two page states. The logo is shown in both states; the list and its
     * caption are shown only for the friends state, and the empty image, its text and the connect
     * button only for the connect state.
     */
    public void setState(int state) {
        if (state == FRIENDS_SHOW_FRIENDS_LIST) {
            imgLogo.setVisibility(View.VISIBLE);
            hzScrollView.setVisibility(View.VISIBLE);
            txtFriends.setVisibility(View.VISIBLE);

            imgNoFriends.setVisibility(View.GONE);
            txtNoFriends.setVisibility(View.GONE);
            btnConnectWithFacebook.setVisibility(View.GONE);
        } else {
            imgLogo.setVisibility(View.VISIBLE);
            hzScrollView.setVisibility(View.GONE);
            txtFriends.setVisibility(View.GONE);

            imgNoFriends.setVisibility(View.VISIBLE);
            txtNoFriends.setVisibility(View.VISIBLE);
            btnConnectWithFacebook.setVisibility(View.VISIBLE);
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
        super.onDetach();
        fragmentManager = null;
    }

    @Override
    public void onResume() {
        AnalyticsManager.getSharedManager().sendAnalyticsScreenName(AnalyticsManager.BBAnalyticsScreenFriends);
        super.onResume();
    }

    /**
     * Downloads one image off the main thread and sets it on the given ImageView once done.
     */
    private class AsyncImageDownload extends AsyncTask<String, Void, Bitmap> {
        ImageView imgFriend;

        public AsyncImageDownload(ImageView imageView)
        {
            this.imgFriend = imageView;
        }

        /**
         * Reads the first URL and decodes the stream into a bitmap; any failure is printed and the
         * result stays null.
         */
        @Override
        protected Bitmap doInBackground(String... urls) {
            String urldisplay = urls[0];
            Bitmap image = null;
            try {
                InputStream in = new URL(urldisplay).openStream();
                image = BitmapFactory.decodeStream(in);
                in.close();

            } catch (Exception e) {
                e.printStackTrace();
            }

            return image;
        }

        /**
         * Runs on the main thread, as AsyncTask does for this step. A null bitmap leaves the
         * ImageView with no image.
         */
        protected void onPostExecute(Bitmap result) {
            imgFriend.setImageBitmap(result);
        }

    }
}
