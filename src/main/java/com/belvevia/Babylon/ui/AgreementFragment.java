/*
 * Shows the privacy agreement in a WebView and, when the accept button is visible, finishes either
 * an email sign-up or a Facebook sign-in once the user accepts. The agreement text comes from
 * Cache: if it is already cached when the view is built, it is rendered at once; otherwise the
 * fragment waits for an "agreement" update in OnDataUpdated. Tapping accept sends a request
 * through ServiceController, and the "register" or "signin-agreement" update that follows either
 * opens the next page or pops this page and shows an error on the screen that launched it. Callers
 * set the public sign-up fields before the fragment is shown.
 */
package com.belvevia.Babylon.ui;

import android.app.Activity;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.belvevia.Babylon.R;
import com.belvevia.Babylon.dto.crm.DtoCrmMemberResponse;
import com.belvevia.Babylon.dto.crm.DtoCrmRegisterMemberRequest;
import com.belvevia.Babylon.manager.AlertViewManager;
import com.belvevia.Babylon.manager.AnalyticsManager;
import com.belvevia.Babylon.manager.BBFragmentManager;
import com.belvevia.Babylon.manager.LoadingAnimationManager;
import com.belvevia.Babylon.other.ServiceController;
import com.belvevia.Babylon.service.Cache;
import com.belvevia.Babylon.service.DataListener;
import com.belvevia.Babylon.service.dto.crm.AuthResponse;
import com.belvevia.Babylon.util.Util;

import java.io.InputStream;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link AgreementFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class AgreementFragment extends Fragment implements DataListener {
    /**
     * Bundle keys that onCreate reads back into mParam1 and mParam2.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;
    private View mainView;
    private WebView mAgreementsWebView;
    private Button mBtnAccept;
    /**
     * Set directly by newInstance rather than stored in the arguments, so it is a plain field that
     * defaults to false on any instance not built through newInstance; it decides whether the
     * accept button holder and the top bar are visible.
     */
    private boolean showAcceptButton;
    private FrameLayout mBtnHolder;
    private RelativeLayout mTopBar;
    private BBFragmentManager fragmentManager;

    private RelativeLayout animationHolder;
    private LoadingAnimationManager animationManager;
    private AlertViewManager alertViewManager;
    /**
     * Public fields the caller fills before showing the fragment. isFromSignup chooses between
     * registering with name, surname, password and email, or authenticating with fbToken;
     * signUpFragment, or landingFragment when it is null, receives the error alerts.
     */
    public boolean isFromSignup;
    public SignUpFragment signUpFragment;
    public LandingFragment landingFragment;
    public String name;
    public String surname;
    public String password;
    public String email;
    public String fbToken;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param showAcceptButton Whether the accept button is shown.
     * @return A new instance of fragment AgreementFragment.
     */
    public static AgreementFragment newInstance(boolean showAcceptButton) {
        AgreementFragment fragment = new AgreementFragment();
        Bundle args = new Bundle();
        args.putString("title",Util.getString(R.string.privacy_agreement_title));
        fragment.setArguments(args);
        fragment.showAcceptButton = showAcceptButton;
        return fragment;
    }

    public AgreementFragment() {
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
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        if (mainView != null) return mainView;
        // The first call inflates and wires the view. Later calls return the same view kept in
        // mainView, so the setup below runs only once per fragment instance.
        mainView = inflater.inflate(R.layout.fragment_agreement, container, false);

        mAgreementsWebView = (WebView) mainView.findViewById(R.id.agreement_web_view);
        mBtnHolder = (FrameLayout) mainView.findViewById(R.id.agreement_ly_btn_holder);
        mBtnAccept = (Button) mainView.findViewById(R.id.agreement_btn_agree);
        // Accept stays disabled until updateWebView runs, which happens only once the agreement
        // text is in Cache.
        mBtnAccept.setEnabled(false);
        mTopBar = (RelativeLayout) mainView.findViewById(R.id.top_bar);
        animationHolder = (RelativeLayout) mainView.findViewById(R.id.news_detail_loading_holder);
        alertViewManager = new AlertViewManager(animationHolder);
        animationManager = new LoadingAnimationManager(getActivity(),animationHolder);

        // The animation keeps running until updateWebView, showAlert or a service reply in
        // OnDataUpdated stops it.
        animationManager.startAnimation();

        // An alpha of 1 out of 255 makes the background almost fully transparent, so the layout
        // behind the WebView shows through.
        mAgreementsWebView.setBackgroundColor(Color.argb(1, 0, 0, 0));

        mBtnAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBtnTap();
            }
        });

        // When the accept button is hidden, the top bar is hidden as well, leaving only the
        // agreement text on screen.
        if(showAcceptButton) {
            mBtnHolder.setVisibility(View.VISIBLE);
        } else {
            mBtnHolder.setVisibility(View.GONE);
            mTopBar.setVisibility(View.GONE);
        }

        // Renders now if an earlier request already cached the agreement; otherwise the
        // "agreement" update in OnDataUpdated triggers the render.
        if(Cache.getAggreement() != null) {
            updateWebView();
        }

        return mainView;
    }

    /**
     * Both branches start the loading animation and hide the keyboard before sending the request.
     * The outcome is handled by OnDataUpdated under the "register" and "signin-agreement" tags
     * registered in onResume.
     */
    private void onBtnTap() {
        if(isFromSignup)
        {
            // Sign-up path: builds the registration request from the fields that the sign-up
            // screen set on this fragment.
            DtoCrmRegisterMemberRequest  dtoRequest = new DtoCrmRegisterMemberRequest();
            dtoRequest.Name = name;
            dtoRequest.Surname = surname;
            dtoRequest.Password = password;
            dtoRequest.Email.EmailAddress = email;

            Util.hideKeyboard(getActivity());
            animationManager.startAnimation();
            ServiceController.registerFromSignUpFragment(dtoRequest);

        }
        else
        {
            // Sign-in path: passes null in place of user name and password, along with fbToken and
            // the "signin-agreement" tag that this fragment listens for.
            animationManager.startAnimation();
            Util.hideKeyboard(getActivity());
            //sending facebook bearer token to authenticate
            ServiceController.authenticate(null,null,fbToken,getActivity(),"signin-agreement");
        }

    }

    /**
     * Loads the raw HTML template, puts the cached agreement text into it and loads the result
     * into the WebView. Accept is enabled before the template is checked, so it becomes tappable
     * even when getHtml returns null and nothing is loaded.
     */
    private void updateWebView() {
        String html = getHtml();
        String agreement = Cache.getAggreement().FormattedText;
        mBtnAccept.setEnabled(true);
        if(html == null) return;
        // Stops the loading animation 1000 ms after the page load is queued.
        mainView.postDelayed(new Runnable() {
            @Override
            public void run() {
                animationManager.stopAnimation();
            }
        }, 1000);
        // String.replace swaps every occurrence of the marker. For example, a template
        // "<p>contentPragma</p>" becomes "<p>" followed by the agreement text and then "</p>".
        html = html.replace("contentPragma",agreement);
        mAgreementsWebView.setWebChromeClient(new WebChromeClient());
        mAgreementsWebView.getSettings().setPluginState(WebSettings.PluginState.ON);

        // With a null base URL, the page is built entirely from the string, which the WebView
        // decodes as UTF-8.
        mAgreementsWebView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
    }

    /**
     * Reads the whole raw resource into a single byte array sized by available() and decodes it
     * with the platform default charset. Any exception leaves the result null, which makes
     * updateWebView skip loading the page.
     */
    private String getHtml() {
        // Read html data from resources/raw folder
        String html = null;
        try {
            InputStream inputStream = getResources().openRawResource(R.raw.agreement);

            byte[] data = new byte[inputStream.available()];
            inputStream.read(data);
            inputStream.close();
            html = new String(data);
        } catch (Exception e) {

        }
        return html;
    }

    /**
     * Stops the loading animation before showing the alert in the same holder view. OnDataUpdated
     * also calls this when the agreement request fails.
     */
    public void showAlert(String title, String description, String titleBtn1) {
        animationManager.stopAnimation();
        alertViewManager.showAlert(title, description, titleBtn1);
    }

    /**
     * Handles every tag registered in onResume. For "agreement", it renders the text or shows an
     * error. For "register" and "signin-agreement", it stops the animation and then either moves
     * forward or pops this page and reports the problem on the launching screen.
     */
    @Override
    public void OnDataUpdated(final String tag, final Object data) {

        if(tag.equals("agreement")) {
            if(data != null) {
                updateWebView();
            } else {
                showAlert(null, Util.getString(R.string.error), Util.getString(R.string.alert_ok));
            }
        }
        if(tag.equals("register") || tag.equals("signin-agreement"))
        {
            animationManager.stopAnimation();
            // A null payload means the request failed. The fragment pops back and shows a
            // connection error on signUpFragment if it is set, otherwise on landingFragment.
            if(data == null)
            {
                fragmentManager.pop();
                if(signUpFragment != null)
                {
                    signUpFragment.showAlert(Util.getString(R.string.error), Util.getString(R.string.connection_error), Util.getString(R.string.alert_ok));
                }else {
                    landingFragment.showAlert(Util.getString(R.string.error), Util.getString(R.string.connection_error), Util.getString(R.string.alert_ok));
                }
            }
            else
            {
                // A registration reply is a DtoCrmMemberResponse. A non-null EntityModel means the
                // member was created, and LandingFragment opens with "show"; otherwise the
                // server's Message is shown as the error.
                if(data instanceof DtoCrmMemberResponse)
                {
                    DtoCrmMemberResponse dtoObject = (DtoCrmMemberResponse) data;
                    if(dtoObject.EntityModel != null)
                    {
                        LandingFragment lFragment = LandingFragment.newInstance("show", null);
                        fragmentManager.openPage(lFragment);
                    }
                    else
                    {
                        fragmentManager.pop();
                        if(signUpFragment != null)
                        {
                            signUpFragment.showAlert(Util.getString(R.string.error),dtoObject.Message, Util.getString(R.string.alert_ok));
                        }else {
                            landingFragment.showAlert(Util.getString(R.string.error), dtoObject.Message, Util.getString(R.string.alert_ok));
                        }
                    }
                }
                else
                {
                    // Any other payload is treated as an AuthResponse. A non-empty access token
                    // opens MainFragment, while a null or empty token is reported as wrong
                    // credentials.
                    AuthResponse dtoObject = (AuthResponse) data;
                    if(dtoObject.getAccessToken() != null && !dtoObject.getAccessToken().isEmpty())
                    {
                        fragmentManager.openPage(MainFragment.newInstance(null,null));
                    }
                    else
                    {
                        fragmentManager.pop();
                        if(signUpFragment != null)
                        {
                            signUpFragment.showAlert(Util.getString(R.string.error),Util.getString(R.string.intro_wrong_credentials), Util.getString(R.string.alert_ok));
                        }else {
                            landingFragment.showAlert(Util.getString(R.string.error), Util.getString(R.string.intro_wrong_credentials), Util.getString(R.string.alert_ok));
                        }
                    }
                }
            }

        }
    }

    @Override
    public void onResume() {
        super.onResume();
        AnalyticsManager.getSharedManager().sendAnalyticsScreenName(AnalyticsManager.BBAnalyticsScreenNotifications);
        // These listeners are registered here and removed in onDetach, so updates reach this
        // fragment from its first resume until it detaches.
        ServiceController.registerDataListener("agreement", this);
        ServiceController.registerDataListener("register", this);
        ServiceController.registerDataListener("signin-agreement", this);
    }


    /**
     * Forwards a URI to the hosting activity through BBFragmentManager, and does nothing once the
     * fragment is detached and fragmentManager is null.
     */
    public void onButtonPressed(Uri uri) {
        if (fragmentManager != null) {
            fragmentManager.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The hosting activity must implement BBFragmentManager; otherwise attaching fails
            // with a ClassCastException that names the activity.
            fragmentManager = (BBFragmentManager) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        // The fragment unregisters before clearing fragmentManager, because an update delivered
        // afterwards would call pop or openPage on a null manager.
        ServiceController.unregisterDataListener("agreement", this);
        ServiceController.unregisterDataListener("register", this);
        ServiceController.unregisterDataListener("signin-agreement", this);
        super.onDetach();
        fragmentManager = null;
    }


}
