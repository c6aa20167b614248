/*
 * Shows and edits the signed-in member's profile. It reads the member and points kept by
 * ServiceController and sends changes through CrmServiceClient. onCreateView builds the view once,
 * fills the fields from the stored member, then starts the social-media lookup and the loyalty
 * activity list. onResume registers the fragment as a DataListener for "social-media-types" and
 * "total-points", so OnDataUpdated sets the toggles and points, and onDetach removes it again.
 * Every server call starts the loading animation before it is sent and stops it first in each
 * callback. Connect and disconnect always end by reloading the social-media types, so the toggles
 * follow the server rather than the click.
 */
package com.belvevia.Babylon.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belvevia.Babylon.R;
import com.belvevia.Babylon.dto.User;
import com.belvevia.Babylon.dto.crm.DtoCrmEmail;
import com.belvevia.Babylon.dto.crm.DtoCrmMemberEntityModel;
import com.belvevia.Babylon.dto.crm.DtoCrmMemberResponse;
import com.belvevia.Babylon.dto.crm.DtoCrmUpdateEmailRequest;
import com.belvevia.Babylon.dto.crm.DtoSocialMediaTypesResponse;
import com.belvevia.Babylon.manager.AlertViewManager;
import com.belvevia.Babylon.manager.AnalyticsManager;
import com.belvevia.Babylon.manager.BBFragmentManager;
import com.belvevia.Babylon.manager.LoadingAnimationManager;
import com.belvevia.Babylon.other.ServiceController;
import com.belvevia.Babylon.service.Cache;
import com.belvevia.Babylon.service.CrmServiceClient;
import com.belvevia.Babylon.service.DataListener;
import com.belvevia.Babylon.service.LoyaltyServiceClient;
import com.belvevia.Babylon.service.asyncTasks.GetSocialMediaTypesAsyncTask;
import com.belvevia.Babylon.service.dto.cms.AllEventsEvent;
import com.belvevia.Babylon.service.dto.crm.AuthResponse;
import com.belvevia.Babylon.service.dto.loyalty.MemberActivity;
import com.belvevia.Babylon.service.dto.loyalty.TotalPoints;
import com.belvevia.Babylon.spotify.SpotifyHelper;
import com.belvevia.Babylon.spotify.SpotifySession;
import com.belvevia.Babylon.util.Util;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import org.json.JSONObject;

import java.util.Arrays;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedByteArray;

/**
 * The signed-in member's page: points, name and e-mail with their save buttons, the connected
 * accounts (Facebook, Spotify) with a toggle each, and the member's loyalty activities.
 */
public class ProfileFragment extends Fragment implements DataListener {
    /**
     * Keys under which newInstance stores its two strings; onCreate reads them back into mParam1
     * and mParam2.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    /**
     * The inflated root, kept across onCreateView calls so the view, its listeners and its loading
     * calls are set up only once per fragment instance; the activity callback also uses it to tell
     * whether a view exists.
     */
    private View mainView;
    private BBFragmentManager fragmentManager;
    private LoadingAnimationManager animationManager;
    private AlertViewManager alertViewManager;
    /**
     * Created by connectWithFacebook and handed every result by onActivityResult; it stays null
     * until the first Facebook connect attempt.
     */
    private CallbackManager mCallbackManager;

    private TextView txtPoints;
    private EditText edtName;
    private EditText edtSurname;
    private EditText edtEmail;
    private CheckBox chkFacebook;
    private CheckBox chkSpotify;
    private LinearLayout lyActivities;

    public static ProfileFragment newInstance(String param1, String param2) {
        ProfileFragment fragment = new ProfileFragment();
        Bundle args = new Bundle();
        // Next to the two parameters, the localized profile title is stored under the "title" key.
        args.putString("title", Util.getString(R.string.profile_title));
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    public ProfileFragment() {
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
        // A fragment brought back keeps its fields, so the earlier view is returned as is and no
        // listener or request is added twice.
        if (mainView != null) {
            return mainView;
        }

        mainView = inflater.inflate(R.layout.fragment_profile, container, false);
        // A clickable root consumes taps, so they do not fall through to views below this
        // fragment.
        mainView.setClickable(true);

        RelativeLayout lyAnimationHolder = (RelativeLayout) mainView.findViewById(R.id.profile_loading_holder);
        // Both managers draw into the same holder, so the loading spinner and the alerts share one
        // place on screen.
        animationManager = new LoadingAnimationManager(getActivity(), lyAnimationHolder);
        alertViewManager = new AlertViewManager(lyAnimationHolder);

        txtPoints = (TextView) mainView.findViewById(R.id.profile_points);
        edtName = (EditText) mainView.findViewById(R.id.profile_name);
        edtSurname = (EditText) mainView.findViewById(R.id.profile_surname);
        edtEmail = (EditText) mainView.findViewById(R.id.profile_email);
        chkFacebook = (CheckBox) mainView.findViewById(R.id.profile_facebook_toggle);
        chkSpotify = (CheckBox) mainView.findViewById(R.id.profile_spotify_toggle);
        lyActivities = (LinearLayout) mainView.findViewById(R.id.profile_activities);

        Button btnSave = (Button) mainView.findViewById(R.id.profile_save);
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveMember();
            }
        });

        Button btnSaveEmail = (Button) mainView.findViewById(R.id.profile_save_email);
        btnSaveEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveEmail();
            }
        });

        // A click has already flipped the box: checked asks to connect, unchecked to disconnect.
        // The boxes are set back from the server's answer in OnDataUpdated.
        chkFacebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (chkFacebook.isChecked()) {
                    connectWithFacebook();
                } else {
                    disconnectSocialMedia(CrmServiceClient.SOCIAL_MEDIA_TYPE_FACEBOOK);
                }
            }
        });

        chkSpotify.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (chkSpotify.isChecked()) {
                    // SpotifyHelper answers through startAnimation and handleSpotifyResponse.
                    SpotifyHelper.connectToSpotify(ProfileFragment.this);
                } else {
                    disconnectSocialMedia(CrmServiceClient.SOCIAL_MEDIA_TYPE_SPOTIFY);
                }
            }
        });

        // With no stored member or no entity model the fields stay empty; a member without an
        // Email fills only name and surname.
        DtoCrmMemberResponse member = ServiceController.getMember();
        if (member != null && member.EntityModel != null) {
            edtName.setText(member.EntityModel.Name);
            edtSurname.setText(member.EntityModel.Surname);
            if (member.EntityModel.Email != null) {
                edtEmail.setText(member.EntityModel.Email.EmailAddress);
            }
        }

        // A null value leaves the points text as the layout has it until OnDataUpdated or onResume
        // supplies points.
        setTotalPoints(ServiceController.getTotalPoints());

        updateSocialMediaTypes();
        listMemberActivities();

        return mainView;
    }

    private void setTotalPoints(TotalPoints totalPoints) {
        if (totalPoints == null) {
            return;
        }
        // The localized label, a space and the total, e.g. 120 points gives the label followed by
        // " 120"; a null input above leaves the last shown value.
        txtPoints.setText(Util.getString(R.string.profile_points) + " " + totalPoints.getTotalExpPoint());
    }

    /**
     * The answer arrives under "social-media-types".
     */
    private void updateSocialMediaTypes() {
        // A new task each time, because an AsyncTask instance can run only once; this is used both
        // for the first load and to reset the toggles after every connect or disconnect attempt.
        new GetSocialMediaTypesAsyncTask().execute();
    }

    /**
     * Fills lyActivities with one row per activity in the order the server returns them; a failed
     * request leaves the list as it was.
     */
    private void listMemberActivities() {
        // The loyalty client reads the member's guid from its own copy of the member.
        if (LoyaltyServiceClient.getMember() == null || LoyaltyServiceClient.getMember().EntityModel == null) {
            return;
        }

        LoyaltyServiceClient.listMemberActivities(new Callback<List<MemberActivity>>() {
            @Override
            public void success(List<MemberActivity> memberActivities, Response response) {
                // The answer can come after the view is gone or with no body; both cases leave the
                // list untouched.
                if (mainView == null || memberActivities == null) {
                    return;
                }

                // Old rows go first, so a repeated call replaces the list instead of adding a
                // second copy.
                lyActivities.removeAllViews();
                for (MemberActivity memberActivity : memberActivities) {
                    // Inflated with attachToRoot false so the row gets the container's layout
                    // params but is added only by the addView below.
                    TextView txtActivity = (TextView) LayoutInflater.from(getActivity()).inflate(R.layout.item_member_activity, lyActivities, false);
                    txtActivity.setText(describe(memberActivity));
                    lyActivities.addView(txtActivity);
                }
            }

            @Override
            public void failure(RetrofitError error) {
            }
        });
    }

    /**
     * One row per read ticket: its date, the event (by title when the event list has it) and the
     * points it earned, e.g. "14.03.2016  Concert  +20".
     */
    private String describe(MemberActivity memberActivity) {
        // The event code is the fallback text; a null code skips the cache lookup and leaves the
        // event column empty.
        String event = memberActivity.EventCode;
        AllEventsEvent allEventsEvent = event == null ? null : Cache.getEventDetailFromAll(event);
        if (allEventsEvent != null && allEventsEvent.title != null) {
            event = allEventsEvent.title;
        }

        // Two spaces separate the columns and the points always carry a plus sign, e.g. 0 earned
        // points gives "+0".
        return Util.GetPieceOfDateTime(memberActivity.ActivityDate, "dd.MM.yyyy") + "  "
                + (event == null ? "" : event) + "  +" + memberActivity.EarnedExpPoint;
    }

    private void saveMember() {
        DtoCrmMemberResponse member = ServiceController.getMember();
        // Without a stored member there is nothing to base the update on, so the button does
        // nothing.
        if (member == null || member.EntityModel == null) {
            return;
        }

        // Trimmed, so a name of only spaces counts as empty and no padding is sent.
        String name = edtName.getText().toString().trim();
        String surname = edtSurname.getText().toString().trim();

        // Name is checked before surname, so with both empty only the name alert appears.
        if (name.length() == 0) {
            alertViewManager.showAlert(Util.getString(R.string.error), Util.getString(R.string.signup_empty_name), Util.getString(R.string.alert_ok));
            return;
        }
        if (surname.length() == 0) {
            alertViewManager.showAlert(Util.getString(R.string.error), Util.getString(R.string.signup_empty_surname), Util.getString(R.string.alert_ok));
            return;
        }

        // The stored member changes only once the server has accepted the change.
        DtoCrmMemberEntityModel model = Util.deepCopy(member.EntityModel, DtoCrmMemberEntityModel.class);
        model.Name = name;
        model.Surname = surname;

        // Keyboard and spinner change only after validation passes, so a rejected input never
        // shows the spinner.
        Util.hideKeyboard(getActivity());
        animationManager.startAnimation();

        CrmServiceClient.updateMember(ServiceController.getAuth(), model, new Callback<DtoCrmMemberResponse>() {
            @Override
            public void success(DtoCrmMemberResponse memberResponse, Response response) {
                // Stopped before the answer is checked, so every path, saved or not, ends the
                // spinner.
                animationManager.stopAnimation();

                // A response counts as saved only when it carries an entity model; otherwise its
                // Message is shown, or the generic connection error when that is missing or empty.
                if (memberResponse != null && memberResponse.EntityModel != null) {
                    // Both stores get the server's member, so the loyalty client's copy stays in
                    // step with ServiceController's.
                    ServiceController.setMember(memberResponse);
                    LoyaltyServiceClient.setMember(memberResponse);
                    alertViewManager.showAlert(Util.getString(R.string.success), Util.getString(R.string.profile_saved), Util.getString(R.string.alert_ok));
                } else {
                    showError(memberResponse != null ? memberResponse.Message : null);
                }
            }

            @Override
            public void failure(RetrofitError error) {
                animationManager.stopAnimation();
                showError(messageOf(error));
            }
        });
    }

    private void saveEmail() {
        // Final because the success callback writes the new address into this same object.
        final DtoCrmMemberResponse member = ServiceController.getMember();
        if (member == null || member.EntityModel == null) {
            return;
        }

        final String email = edtEmail.getText().toString().trim();

        // Checked after trimming, so spaces around the address do not fail the check.
        if (!Util.isEmailAddressValid(email)) {
            alertViewManager.showAlert(Util.getString(R.string.error), Util.getString(R.string.signin_valid_email), Util.getString(R.string.alert_ok));
            return;
        }

        DtoCrmUpdateEmailRequest request = new DtoCrmUpdateEmailRequest();
        // The current address goes as OldEmail, null when the member has no Email yet.
        request.OldEmail = member.EntityModel.Email != null ? member.EntityModel.Email.EmailAddress : null;
        request.NewEmail = email;

        Util.hideKeyboard(getActivity());
        animationManager.startAnimation();

        CrmServiceClient.updateMemberEmail(ServiceController.getAuth(), request, new Callback<AuthResponse>() {
            @Override
            public void success(AuthResponse authResponse, Response response) {
                animationManager.stopAnimation();

                // Only the status code string "200" counts as success; any other code or a null
                // body shows the server's message or the generic error.
                if (authResponse != null && "200".equals(authResponse.getStatusCode())) {
                    // A member without an Email object gets one so the new address has a place to
                    // go.
                    if (member.EntityModel.Email == null) {
                        member.EntityModel.Email = new DtoCrmEmail();
                    }
                    // The stored member object is changed in place rather than through setMember.
                    member.EntityModel.Email.EmailAddress = email;
                    // The stored login takes the new address, so the next launch signs in with it
                    User user = Util.getUserInfo();
                    user.username = email;
                    Util.setUserInfo(user);
                    alertViewManager.showAlert(Util.getString(R.string.success), Util.getString(R.string.profile_email_saved), Util.getString(R.string.alert_ok));
                } else {
                    showError(authResponse != null ? authResponse.getMessage() : null);
                }
            }

            @Override
            public void failure(RetrofitError error) {
                animationManager.stopAnimation();
                showError(messageOf(error));
            }
        });
    }

    /**
     * Facebook login as FriendsFragment does it; the token is then linked to the member.
     */
    private void connectWithFacebook() {
        // The SDK is initialised with the application context before the callback manager is made
        // and the login starts.
        FacebookSdk.sdkInitialize(getActivity().getApplicationContext());
        // A new manager per attempt, kept in the field so onActivityResult can pass the login
        // result to it.
        mCallbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(mCallbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                // The access token string is what gets linked; connectSocialMedia then sets the
                // toggle from the server's list.
                connectSocialMedia(CrmServiceClient.SOCIAL_MEDIA_TYPE_FACEBOOK, loginResult.getAccessToken().getToken());
            }

            @Override
            public void onCancel() {
                // The box was already ticked by the click, so it is reset from the server's list.
                updateSocialMediaTypes();
            }

            @Override
            public void onError(FacebookException exception) {
                // No message is passed, so the generic connection error is shown.
                showError(null);
                updateSocialMediaTypes();
            }
        });
        // Passing the fragment sends the login result back to this fragment's onActivityResult.
        LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("public_profile", "email"));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results are forwarded only once a Facebook connect has created the manager.
        if (mCallbackManager != null) {
            mCallbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Links a token of the given type to the member; whatever the outcome the toggles are
     * reloaded, so a failed connect unticks the box again.
     */
    private void connectSocialMedia(int socialMediaType, String token) {
        animationManager.startAnimation();

        CrmServiceClient.connectSocialMediaService(ServiceController.getAuth(), socialMediaType, token, new Callback<AuthResponse>() {
            @Override
            public void success(AuthResponse authResponse, Response response) {
                animationManager.stopAnimation();
                // A null body counts as failure, just like a code other than "200".
                if (authResponse == null || !"200".equals(authResponse.getStatusCode())) {
                    showError(authResponse != null ? authResponse.getMessage() : null);
                }
                updateSocialMediaTypes();
            }

            @Override
            public void failure(RetrofitError error) {
                animationManager.stopAnimation();
                showError(messageOf(error));
                updateSocialMediaTypes();
            }
        });
    }

    /**
     * Unlinks the given type; as with connecting, every outcome reloads the toggles, so a failed
     * disconnect ticks the box again.
     */
    private void disconnectSocialMedia(final int socialMediaType) {
        animationManager.startAnimation();

        CrmServiceClient.disconnectSocialMediaService(ServiceController.getAuth(), socialMediaType, new Callback<AuthResponse>() {
            @Override
            public void success(AuthResponse authResponse, Response response) {
                animationManager.stopAnimation();
                if (authResponse == null || !"200".equals(authResponse.getStatusCode())) {
                    showError(authResponse != null ? authResponse.getMessage() : null);
                } else if (socialMediaType == CrmServiceClient.SOCIAL_MEDIA_TYPE_FACEBOOK) {
                    // FriendsFragment takes a Facebook token as connected, so it goes too.
                    LoginManager.getInstance().logOut();
                }
                updateSocialMediaTypes();
            }

            @Override
            public void failure(RetrofitError error) {
                animationManager.stopAnimation();
                showError(messageOf(error));
                updateSocialMediaTypes();
            }
        });
    }

    /**
     * The "Message" of an error body, or null when there is none.
     */
    private String messageOf(RetrofitError error) {
        try {
            return new JSONObject(new String(((TypedByteArray) error.getResponse().getBody()).getBytes())).getString("Message");
        } catch (Exception e) {
            return null;
        }
    }

    private void showError(String message) {
        // Null and empty both fall back to the generic connection error, so callers may pass on
        // whatever the server sent.
        if (message == null || message.length() == 0) {
            message = Util.getString(R.string.connection_error);
        }
        alertViewManager.showAlert(Util.getString(R.string.error), message, Util.getString(R.string.alert_ok));
    }

    /**
     * Called by SpotifyHelper when a Spotify login for "connect" ends: with tokens after a
     * successful swap, without them when the login gave no code or the swap failed.
     */
    public void handleSpotifyResponse() {
        SpotifySession session = SpotifySession.getSharedSession();

        // Both tokens must be present; the refresh token, not the access token, is what the member
        // gets linked with.
        if (session.accessToken != null && session.refreshToken != null) {
            connectSocialMedia(CrmServiceClient.SOCIAL_MEDIA_TYPE_SPOTIFY, session.refreshToken);
        } else {
            // Stops the spinner startAnimation began and resets the toggle the click had already
            // ticked.
            animationManager.stopAnimation();
            updateSocialMediaTypes();
        }
    }

    /**
     * Called by SpotifyHelper when the token swap for "connect" starts.
     */
    public void startAnimation() {
        animationManager.startAnimation();
    }

    @Override
    public void OnDataUpdated(String tag, Object data) {
        // Tags are compared by value; any other tag is ignored.
        if (tag.equals("social-media-types")) {
            DtoSocialMediaTypesResponse response = (DtoSocialMediaTypesResponse) data;
            if (response != null && response.socialMediaTypes != null) {
                // Each box shows whether the server's list names that service; a null response or
                // list leaves the boxes as they are.
                chkFacebook.setChecked(response.socialMediaTypes.contains("facebook"));
                chkSpotify.setChecked(response.socialMediaTypes.contains("spotify"));
            }
        } else if (tag.equals("total-points")) {
            setTotalPoints((TotalPoints) data);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Sent on every resume, so each return to the page counts as a screen view.
        AnalyticsManager.getSharedManager().sendAnalyticsScreenName(AnalyticsManager.BBAnalyticsScreenProfile);

        // Registered on each resume but removed only in onDetach, so updates keep arriving while
        // the fragment is paused.
        ServiceController.registerDataListener("social-media-types", this);
        ServiceController.registerDataListener("total-points", this);

        // A ticket read elsewhere changes the stored points without publishing them.
        setTotalPoints(ServiceController.getTotalPoints());
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host must be a BBFragmentManager; any other activity fails here with a
            // ClassCastException that names it.
            fragmentManager = (BBFragmentManager) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        // Removed before detaching so no update reaches this fragment once it has left its
        // activity.
        ServiceController.unregisterDataListener("social-media-types", this);
        ServiceController.unregisterDataListener("total-points", this);
        super.onDetach();
        fragmentManager = null;
    }
}
