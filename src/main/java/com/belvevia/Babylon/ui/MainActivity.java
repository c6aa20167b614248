/*
 * Hosts the app's single-screen shell: a right-hand drawer menu, a main content area and two
 * player panels (radio and Spotify), all held in one DrawerLayout. Pages are swapped into
 * main_container by openPage, and each opened page is also appended to the public fragments list,
 * which back navigation, popAll, quitApplication and applyEventFilter trim so it keeps following
 * the back stack. The top page in that list decides whether the drawer is locked. The back-stack
 * entry name doubles as the top-bar title, and the sentinel name "___PRAGMA_NO_TITLE___" marks a
 * root page that back navigation finishes on. The player panels are resized by setRadioState and
 * setSpotifyState, and back presses shrink a full player before anything else.
 */
package com.belvevia.Babylon.ui;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belvevia.Babylon.Application;
import com.belvevia.Babylon.R;
import com.belvevia.Babylon.manager.AlertViewManager;
import com.belvevia.Babylon.manager.AnalyticsManager;
import com.belvevia.Babylon.manager.BBFragmentManager;
import com.belvevia.Babylon.manager.FilterManager;
import com.belvevia.Babylon.manager.LoadingAnimationManager;
import com.belvevia.Babylon.manager.PushNotificationManager;
import com.belvevia.Babylon.manager.RadioManager;
import com.belvevia.Babylon.manager.ShareManager;
import com.belvevia.Babylon.manager.SpotifyPlayerManager;
import com.belvevia.Babylon.other.ResizeAnimation;
import com.belvevia.Babylon.other.ServiceController;
import com.belvevia.Babylon.other.SwipeActivity;
import com.belvevia.Babylon.service.BabylonServiceClient;
import com.belvevia.Babylon.service.Cache;
import com.belvevia.Babylon.service.dto.cms.AppVersion;
import com.belvevia.Babylon.service.dto.cms.AppVersionResponse;
import com.belvevia.Babylon.spotify.SpotifyHelper;
import com.belvevia.Babylon.spotify.SpotifySession;
import com.belvevia.Babylon.util.ApplicationBadgeHelper;
import com.belvevia.Babylon.util.Util;
import com.facebook.login.LoginManager;
import com.spotify.sdk.android.authentication.AuthenticationClient;
import com.spotify.sdk.android.authentication.AuthenticationResponse;

import java.util.ArrayList;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class MainActivity extends SwipeActivity implements BBFragmentManager {

    /**
     * Set only by openMenu and closeMenu; previous and onBackPressed read it to decide whether a
     * back action should close the drawer first.
     */
    private boolean rightMenuOpened = false;
    /**
     * Current radio panel size. setRadioState compares against it to skip repeated calls, and
     * onBackPressed checks it for FULL.
     */
    public RadioManager.BBPlayerState radioState = RadioManager.BBPlayerState.HIDDEN;
    public RadioManager.BBPlayerState spotifyState = RadioManager.BBPlayerState.HIDDEN;
    /**
     * Set once an update alert has been shown; while true, back presses on a visible MainFragment
     * are ignored.
     */
    private boolean updateWaiting = false;
    public boolean isVisible = false;

    /**
     * Written by lockAndUnlockRightMenu; when true, openMenu does nothing.
     */
    private boolean rightMenuLocked = false;

    private FrameLayout mainRadioHolder;
    private FrameLayout mainSpotifyHolder;

    public ShareManager.BBShareType shareType;

    private RelativeLayout lyAnimationHolder;

    private LoadingAnimationManager animationManager;

    public AlertViewManager alertViewManager;

    /**
     * Pages in the order they were opened, kept parallel to the back stack. Each path that pops a
     * page also removes the last item here, so the last item is treated as the current page.
     */
    public List<Fragment> fragments = new ArrayList<Fragment>();

    public TutorialFragment mTutorialFragment;

    public static View sDrawerLayout;

    DrawerLayout mDrawerLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before any findViewById call below, and before the fragment
        // transactions that target its containers.
        setContentView(R.layout.activity_main);

        // Registered so ShareManager and the Spotify error path in onActivityResult can reach this
        // activity.
        ShareManager.shareManager.mainActivity = this;

        Application.setmMainActivity(this);

        Util.hideKeyboard(this);

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        // onResume posts delayed work through this static reference.
        sDrawerLayout = mDrawerLayout;

        lyAnimationHolder = (RelativeLayout) findViewById(R.id.main_relative_layout);

        // The alert manager draws into the same main layout that the loading animation uses.
        alertViewManager = new AlertViewManager(lyAnimationHolder);

        // The menu is added unless the fragment manager restored one, so a recreated activity has
        // exactly one MenuFragment.
        if (getSupportFragmentManager().findFragmentById(R.id.menu_container) == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.menu_container, new MenuFragment()).commit();
        }

        // The holder is always null here on a fresh instance, so the placeholder is looked up and
        // a new RadioFragment is put into it.
        if(mainRadioHolder == null) {
            mainRadioHolder = (FrameLayout) findViewById(R.id.main_radio_placeholder);

            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            RadioFragment radioFragment = RadioFragment.newInstance(null, null);
            transaction.replace(R.id.main_radio_placeholder, radioFragment);

            transaction.commit();
        }

        // Same as the radio panel: looks up the Spotify placeholder and fills it with a new
        // SpotifyPlayerFragment.
        if(mainSpotifyHolder == null) {
            mainSpotifyHolder = (FrameLayout) findViewById(R.id.main_spotify_placeholder);

            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            SpotifyPlayerFragment spotifyPlayerFragment = SpotifyPlayerFragment.newInstance(null, null);
            transaction.replace(R.id.main_spotify_placeholder, spotifyPlayerFragment);

            transaction.commit();
        }

        findViewById(R.id.top_bar_menu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity.this.openMenu();
            }
        });

        ServiceController.getEvents();
        RadioManager.getInstance();
        SpotifyPlayerManager.getInstance();

        Cache.getAggreement();

        // A stored flag chooses the first page. A returning user gets the landing page and the
        // update check runs 7.5 seconds later. Otherwise the tutorial opens and the check runs at
        // once.
        boolean tutorialSkip = Util.getTutorialSkipInfo();

        if(tutorialSkip) {
            openPage(LandingFragment.newInstance(null, null));
            lyAnimationHolder.postDelayed(new Runnable() {
                @Override
                public void run() {
                    checkForUpdate();
                }
            }, 7500);
        } else {
            // Kept in a field so onBackPressed can tell whether the tutorial is the first tracked
            // page and ask it to skip.
            mTutorialFragment = TutorialFragment.newInstance(false);
            openPage(mTutorialFragment);
            checkForUpdate();
        }

        ServiceController.getAllEvents();
    }

    /**
     * Requests the published app versions and shows a locked alert when the server lists a newer
     * build for this app. Any exception while reading the response is caught and ignored, and a
     * failed request does nothing, so in those cases no alert appears.
     */
    public void checkForUpdate() {
        Callback<AppVersionResponse> appVersionResponseCallback = new Callback<AppVersionResponse>() {
            @Override
            public void success(AppVersionResponse appVersionResponse, Response response) {

                try {
                    if (appVersionResponse != null) {
                        if (appVersionResponse.data != null) {
                            for (AppVersion anAppVersion : appVersionResponse.data) {
                                if (anAppVersion.appName != null) {
                                    // Only the entry named "babylon-android" is used, and the loop
                                    // stops at the first match because of the break below.
                                    if (anAppVersion.appName.equals("babylon-android")) {

                                        PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);

                                        int builtCodeOfApp = pInfo.versionCode;

                                        // A build of 0 counts as unset and never triggers an
                                        // alert. Example: server build 42 with an installed
                                        // versionCode of 40 shows the alert; 40 or lower does not.
                                        if (anAppVersion.build != 0) {

                                            if (anAppVersion.build > builtCodeOfApp) {
                                                updateWaiting = true;
                                                // Sets the static lock on AlertViewManager before
                                                // showing the alert.
                                                AlertViewManager.isLocked = true;
                                                alertViewManager.showAlertWithCallback(
                                                        "",
                                                        Util.getString(R.string.app_update_description),
                                                        Util.getString(R.string.app_update_update_title),
                                                        new Callback() {
                                                            @Override
                                                            public void success(Object o, Response response) {
                                                                //open link
                                                                String appPackageName = getPackageName();
                                                                // Tries the Play Store app via a market URI first;
                                                                // if no activity can handle it, the same package id
                                                                // is opened as a Play Store web page.
                                                                try {
                                                                    startActivity(new Intent(
                                                                            Intent.ACTION_VIEW,
                                                                            Uri.parse("market://details?id=" + appPackageName)
                                                                    ));
                                                                } catch (ActivityNotFoundException anfe) {
                                                                    startActivity(new Intent(
                                                                            Intent.ACTION_VIEW,
                                                                            Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)
                                                                    ));
                                                                }
                                                            }

                                                            @Override
                                                            public void failure(RetrofitError error) {

                                                            }
                                                        }
                                                );
                                            }
                                        }

                                        break;
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception ex) {

                }
            }

            @Override
            public void failure(RetrofitError error) {

            }
        };

        BabylonServiceClient.getAppVersion(appVersionResponseCallback);
    }

    /**
     * If the drawer is open it is closed; otherwise this acts like the back button.
     */
    @Override
    protected void previous() {
        if(rightMenuOpened) {
            closeMenu();
        } else {
            onBackPressed();
        }
    }

    @Override
    protected void next() {
    }

    /**
     * Resizes the radio panel to match the state: HIDDEN gives 0, LITTLE gives 65 dp, and any
     * other state (FULL) gives the full height of the main layout. Example: at density 2.0 LITTLE
     * is 130 px. Calling again with the current state returns at once.
     */
    public void setRadioState(RadioManager.BBPlayerState state, RadioManager.BBAnimatedStyle animatedStyle) {

        if(radioState == state) return;

        final float density = Application.getContext().getResources().getDisplayMetrics().density;

        final int height;

        if(state == RadioManager.BBPlayerState.HIDDEN) {
            height = 0;
            // Hidden and small players leave the drawer lock to the current page; only the full
            // player forces it locked.
            lockAndUnlockRightMenu(false, false);
        } else if(state == RadioManager.BBPlayerState.LITTLE) {
            height = (int)(density * 65);
            lockAndUnlockRightMenu(false, false);
            // After 450 ms the height is set again and the panel raised, so it ends at 65 dp even
            // if an animation left it elsewhere.
            mainRadioHolder.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mainRadioHolder.getLayoutParams().height = (int)(density * 65);
                    mainRadioHolder.bringToFront();
                }}, 450);

            // The small-player view is shown when the panel shrinks and faded out when it fills
            // the screen.
            RadioManager.getInstance().state2Fragment.setAlphaAndVisibility(1.0f);
        } else {
            lockAndUnlockRightMenu(true, true);
            RelativeLayout mainRelativeLayout = (RelativeLayout) findViewById(R.id.main_relative_layout);
            // Uses the main layout's measured height, so a call before layout gives 0.
            height = mainRelativeLayout.getHeight();
            RadioManager.getInstance().state2Fragment.setAlphaAndVisibility(0.0f);
        }

        if(animatedStyle == RadioManager.BBAnimatedStyle.ANIMATED) {
            mainRadioHolder.bringToFront();
            // Animates from the current measured height to the target while keeping the width.
            ResizeAnimation anim=new ResizeAnimation( mainRadioHolder, mainRadioHolder.getWidth(), mainRadioHolder.getHeight(), mainRadioHolder.getWidth(), height);
            mainRadioHolder.startAnimation(anim);
            mainRadioHolder.bringToFront();
        } else {
            // Without animation only the layout params field is changed; no requestLayout call is
            // made here.
            mainRadioHolder.getLayoutParams().height = height;
            mainRadioHolder.bringToFront();
        }

        // Stored only after the resize has been started, so the early return above compares
        // against the previous state.
        radioState = state;

        // Track info is refreshed 800 ms later, and only if RadioManager already has a radio
        // fragment.
        mainRadioHolder.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(RadioManager.getInstance().radioFragment != null) {
                    RadioManager.getInstance().radioFragment.updateTrackInfo();
                }
            }}, 800);
    }

    /**
     * Same sizing rules as setRadioState, applied to the Spotify panel: HIDDEN 0, LITTLE 65 dp,
     * otherwise the full main layout height. There is no delayed track refresh at the end.
     */
    public void setSpotifyState(RadioManager.BBPlayerState state, RadioManager.BBAnimatedStyle animatedStyle){

        if(spotifyState == state) return;

        final float density = Application.getContext().getResources().getDisplayMetrics().density;

        final int height;

        if(state == RadioManager.BBPlayerState.HIDDEN) {
            height = 0;
            lockAndUnlockRightMenu(false, false);
        } else if(state == RadioManager.BBPlayerState.LITTLE) {
            height = (int)(density * 65);
            lockAndUnlockRightMenu(false, false);
            mainSpotifyHolder.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mainSpotifyHolder.getLayoutParams().height = (int)(density * 65);
                    mainSpotifyHolder.bringToFront();
                }}, 450);

            SpotifyPlayerManager.getInstance().state2Fragment.setAlphaAndVisibility(1.0f);
        } else {
            lockAndUnlockRightMenu(true, true);
            RelativeLayout mainRelativeLayout = (RelativeLayout) findViewById(R.id.main_relative_layout);
            height = mainRelativeLayout.getHeight();
            SpotifyPlayerManager.getInstance().state2Fragment.setAlphaAndVisibility(0.0f);
        }

        if(animatedStyle == RadioManager.BBAnimatedStyle.ANIMATED) {
            mainSpotifyHolder.bringToFront();
            ResizeAnimation anim=new ResizeAnimation( mainSpotifyHolder, mainSpotifyHolder.getWidth(), mainSpotifyHolder.getHeight(), mainSpotifyHolder.getWidth(), height);
            mainSpotifyHolder.startAnimation(anim);
            mainSpotifyHolder.bringToFront();
        } else {
            mainSpotifyHolder.getLayoutParams().height = height;
            mainSpotifyHolder.bringToFront();
        }

        spotifyState = state;
    }

    /**
     * The loading animation manager is created on first use and reused after that. stopAnimating
     * does nothing if it was never created.
     */
    public void startAnimating() {
        if(animationManager == null ) {
            animationManager = new LoadingAnimationManager(MainActivity.this, lyAnimationHolder);
        }
        animationManager.startAnimation();
    }

    public void stopAnimating() {
        if(animationManager != null) {
            animationManager.stopAnimation();
        }
    }

    /**
     * Any running loading animation is stopped first, so the spinner does not stay over the alert.
     */
    public void showAlert(final String title, final String description, final String titleBtn) {
        stopAnimating();

        alertViewManager.showAlert(title, description, titleBtn);
    }

    /**
     * Sets the content area's bottom margin to 0, so content reaches the bottom edge.
     */
    public void removeBottomPadding() {
        final float density = Application.getContext().getResources().getDisplayMetrics().density;
        final LinearLayout mainContentLayout = (LinearLayout) findViewById(R.id.main_content);

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mainContentLayout.getLayoutParams();
        params.bottomMargin = (int)(0 * density);

        mainContentLayout.setLayoutParams(params);
    }

    /**
     * Reserves 65 dp under the content, the same height as a LITTLE player panel. Example: at
     * density 3.0 the margin is 195 px.
     */
    public void addBottomPadding() {
        final float density = Application.getContext().getResources().getDisplayMetrics().density;
        final LinearLayout mainContentLayout = (LinearLayout) findViewById(R.id.main_content);

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mainContentLayout.getLayoutParams();
        params.bottomMargin = (int)(65 * density);

        mainContentLayout.setLayoutParams(params);
    }

    @Override
    public void onFragmentInteraction(Uri uri) {
    }

    /**
     * Shows postFrag inside a popup shell. left picks PopupAlternativeFragment (title only)
     * instead of PopupFragment (title, colour, fullScreen). postFrag must have arguments, because
     * its "title" is read as the back-stack name.
     */
    @Override
    public void openPopup(Fragment postFrag, String aTitle, String hEXColor, Boolean fullScreen, Boolean left) {
        mDrawerLayout.closeDrawer(Gravity.RIGHT);

        Fragment aFragment = null;

        if (!left)
            aFragment = PopupFragment.newInstance(aTitle, hEXColor, fullScreen);
        else
            aFragment = PopupAlternativeFragment.newInstance(aTitle);

        // The shell goes on the back stack under postFrag's title, so updateTitle shows that
        // title.
        getSupportFragmentManager().beginTransaction()
                .add(R.id.main_container, aFragment)
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .addToBackStack(postFrag.getArguments().getString("title"))
                .commit();
        // Runs the shell transaction right away, so the shell is attached before the second
        // transaction adds postFrag to frame_container.
        getSupportFragmentManager().executePendingTransactions();

        // postFrag itself has no back-stack entry of its own.
        getSupportFragmentManager().beginTransaction()
                .add(R.id.frame_container, postFrag)
                .commit();
        getSupportFragmentManager().executePendingTransactions();
        // Tracked like a page, so back pops the popup and its page together.
        fragments.add(postFrag);
    }

    /**
     * Pops every back stack entry above the one named "___PRAGMA_NO_TITLE___". The sentinel entry
     * itself stays. With no sentinel on the stack, everything is popped. The fragments list drops
     * one page per pop, as onBackPressed does.
     */
    @Override
    public void popAll() {
        mDrawerLayout.closeDrawer(Gravity.RIGHT);

        FragmentManager fm = getSupportFragmentManager();
        int i = fm.getBackStackEntryCount();

        // Pop entries until the untitled root page is reached
        while (i > 0) {
            // popBackStack is asynchronous, so the stack does not shrink inside this loop. The
            // local counter i walks down the entries instead. An untitled entry has a null name.
            String fragName = getSupportFragmentManager().getBackStackEntryAt(i-1).getName();
            // Stops at the sentinel, so that entry and the ones below it stay.
            if ("___PRAGMA_NO_TITLE___".equals(fragName))
                break;
            fm.popBackStack();
            fragments.remove(fragments.size() - 1);
            i--;
        }
    }

    /**
     * Replaces main_container with aFragment, tagged with its class name so findFragmentByTag can
     * find it later. A repeated page is refused by canOpenPage. aFragment must have arguments,
     * since getArguments() is read without a null check.
     */
    @Override
    public void openPage(Fragment aFragment) {
        // The drawer is closed even when the page is then refused.
        mDrawerLayout.closeDrawer(Gravity.RIGHT);

        boolean openable = canOpenPage(aFragment);

        if (!openable)
            return;

        FragmentTransaction currentTrans = getSupportFragmentManager().beginTransaction()
                .replace(R.id.main_container, aFragment, aFragment.getClass().getName())
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);

        // A page without a "title" argument is not added to the back stack, so back cannot return
        // to it. The entry name is what updateTitle and onBackPressed read.
        if (aFragment.getArguments().getString("title") != null) {
            currentTrans = currentTrans
                            .addToBackStack(aFragment
                                    .getArguments()
                                    .getString("title"));
        }
        // State loss is allowed, so this can run after the activity's state has been saved.
        currentTrans.commitAllowingStateLoss();
        // The transaction is run at once so the back stack is current when updateTitle reads it
        // just below.
        getSupportFragmentManager().executePendingTransactions();
        fragments.add(aFragment);
        updateTitle();
    }

    /**
     * Refuses to open a page of the same class as the current page, except EventDetailFragment.
     * The check only applies once more than one page is tracked. Example: with [Landing, Events],
     * opening another EventsFragment is refused. With [Landing] only, a second LandingFragment
     * still opens.
     */
    public boolean canOpenPage(Fragment aFragment) {
        boolean openable = true;

        if (fragments.size() > 1) {
            Fragment lastFrag = fragments.get(fragments.size() - 1);
            if (lastFrag.getClass() != aFragment.getClass() || lastFrag instanceof EventDetailFragment)
                openable = true;
            else
                openable = false;

        }

        return openable;
    }

    /**
     * Shows the top back-stack entry's name as the title. The logo is shown instead when the stack
     * is empty, the name is null or empty, or the name is the sentinel. The drawer lock is then
     * updated for the new top page.
     */
    public void updateTitle() {
        int i = getSupportFragmentManager().getBackStackEntryCount();
        String prevFragment = null;
        if (i > 0) {
            prevFragment = getSupportFragmentManager().getBackStackEntryAt(i - 1).getName();
        }
        if (prevFragment != null) {
            if (!prevFragment.isEmpty() && !prevFragment.equals("___PRAGMA_NO_TITLE___")) {
                TextView titleLabel = (TextView) findViewById(R.id.top_bar_title);
                titleLabel.setText(prevFragment);
                findViewById(R.id.top_bar_title).setVisibility(View.VISIBLE);
                findViewById(R.id.top_bar_logo).setVisibility(View.GONE);
            } else {
                findViewById(R.id.top_bar_title).setVisibility(View.GONE);
                findViewById(R.id.top_bar_logo).setVisibility(View.VISIBLE);
            }
        } else {
            findViewById(R.id.top_bar_title).setVisibility(View.GONE);
            findViewById(R.id.top_bar_logo).setVisibility(View.VISIBLE);
        }

        lockAndUnlockRightMenu(false, false);
    }


    /*
    This method checks if Right Menu is allowed. If not it hides menu button and locks sliding
    * */
    public void lockAndUnlockRightMenu(boolean state, boolean forceIfTrue) {

        if(forceIfTrue) {
            rightMenuLocked = true;
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        } else {
            if ((fragments == null) || (fragments.size() == 0)) return;

            Fragment lastFrag = fragments.get(fragments.size() - 1);

            // Pages of these types lock the drawer closed; any other page unlocks it.
            if (lastFrag instanceof SelectEventFragment
                    || lastFrag instanceof StaticPageFragment
                    || lastFrag instanceof LandingFragment
                    || lastFrag instanceof SignInFragment
                    || lastFrag instanceof SignUpFragment
                    || lastFrag instanceof LostPasswordFragment
                    || lastFrag instanceof TutorialFragment
                    || lastFrag instanceof AgreementFragment
                    || lastFrag instanceof NewsDetailFragment
                    || lastFrag instanceof FriendsFragment
                    || lastFrag instanceof ProfileFragment
                    || lastFrag instanceof ContactFormFragment) {

                rightMenuLocked = true;
                mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            } else {
                rightMenuLocked = false;
                mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            }
        }


        final View btnMenu = findViewById(R.id.top_bar_menu);

        // A forced lock leaves the menu button as it is; otherwise the button is matched to the
        // lock state.
        if((forceIfTrue && rightMenuLocked)) {
        } else if (rightMenuLocked) {
            // Create the animation

            btnMenu.clearAnimation();

            // Fades the button out over 250 ms and then makes it INVISIBLE, so it cannot be tapped
            // once the fade ends.
            AlphaAnimation fadeOut = new AlphaAnimation(1.0f , 0.0f ) ;
            fadeOut.setInterpolator(new AccelerateInterpolator());
            fadeOut.setDuration(250) ;
            fadeOut.setAnimationListener(new Animation.AnimationListener(){
                public void onAnimationStart(Animation animation) {}
                public void onAnimationRepeat(Animation animation) {}
                public void onAnimationEnd(Animation animation) {
                    btnMenu.setVisibility(View.INVISIBLE);
                }
            });
            btnMenu.setAnimation(fadeOut);

            btnMenu.bringToFront();
        } else if (btnMenu.getVisibility() == View.INVISIBLE) {
            btnMenu.clearAnimation();
            AlphaAnimation fadeIn = new AlphaAnimation(0.0f , 1.0f ) ;
            fadeIn.setInterpolator(new DecelerateInterpolator());
            fadeIn.setDuration(300) ;
            fadeIn.setAnimationListener(new Animation.AnimationListener(){
                public void onAnimationStart(Animation animation) {}
                public void onAnimationRepeat(Animation animation) {}
                public void onAnimationEnd(Animation animation) {
                    btnMenu.setVisibility(View.VISIBLE);
                }
            });
            btnMenu.setAnimation(fadeIn);

            btnMenu.bringToFront();
        } else {

            btnMenu.clearAnimation();

            btnMenu.setVisibility(View.VISIBLE);


        }

    }

    public void pop() {
        onBackPressed();
    }



    /**
     * Back is handled in this order: shrink a full radio panel, shrink a full Spotify panel, close
     * the drawer, let a visible MainFragment hold the press (pending update or an alert to hide),
     * and only then use the back stack.
     */
    @Override
    public void onBackPressed() {
        if(radioState == RadioManager.BBPlayerState.FULL) {
            setRadioState(RadioManager.BBPlayerState.LITTLE, RadioManager.BBAnimatedStyle.ANIMATED);
            return;
        }

        if(spotifyState == RadioManager.BBPlayerState.FULL) {
            setSpotifyState(RadioManager.BBPlayerState.LITTLE, RadioManager.BBAnimatedStyle.ANIMATED);
            return;
        }

        if(rightMenuOpened) {
            closeMenu();
            return;
        }

        MainFragment mainFrag = (MainFragment) getSupportFragmentManager().findFragmentByTag(MainFragment.class.getName());

        if(mainFrag != null && mainFrag.isVisible()) {
            // While an update alert is pending, back does nothing on the main page.
            if(updateWaiting) return;

            // hideAlert returning true means it used up this back press.
            if( mainFrag.hideAlert()) return;
        }

        int i = getSupportFragmentManager().getBackStackEntryCount();
        String prevFragment;
        // With an empty back stack the activity finishes instead of popping.
        if (i == 0)
            finish();
        else {
            prevFragment = getSupportFragmentManager().getBackStackEntryAt(i - 1).getName();

            // When the top entry is named with the tutorial title string and the tutorial was the
            // first page opened, back skips the tutorial instead of popping it.
            if (prevFragment != null
                    && prevFragment.equals(Util.getString(R.string.info_tutorial))
                    && fragments.get(0) == mTutorialFragment) {
                mTutorialFragment.skip();
            } else if("___PRAGMA_NO_TITLE___".equals(prevFragment)) {
                finish();
            } else {
                // After the pop the last tracked page is dropped too, which keeps the list the
                // same length as the pages shown.
                super.onBackPressed();
                fragments.remove(fragments.size() - 1);

                updateTitle();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set here and cleared in onPause, so it is true only between resume and pause.
        isVisible = true;

        PushNotificationManager.manager().getNotifications();

        // The app icon badge count is reset to 0 each time the screen comes back.
        ApplicationBadgeHelper.INSTANCE.setApplicationIconBadgeNumber(this, 0);

        // The radio fragment can be missing at this point; the exception is caught so resuming
        // goes on.
        try {
            RadioManager.getInstance().radioFragment.updateTrackInfo();
        } catch (Exception ex) {

        }

        try {
            // After 1.5 seconds the Spotify service notification is updated. Errors raised while
            // scheduling are caught; errors inside the delayed run are not covered by this try.
            sDrawerLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    SpotifyPlayerManager.getInstance().spotifyPlayerService.updateNotification(false);
                }
            }, 1500);
        } catch (Exception ex) {

        }

    }

    @Override
    public void openMenu() {
        // A locked drawer never opens from the button, so rightMenuOpened stays false.
        if (rightMenuLocked) {
            return;
        }

        mDrawerLayout.openDrawer(Gravity.RIGHT);
        rightMenuOpened = true;
    }

    @Override
    public void closeMenu() {
        mDrawerLayout.closeDrawer(Gravity.RIGHT);
        rightMenuOpened = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        isVisible = false;
    }

    /**
     * Logs out of Facebook and clears the stored user data. It then empties the back stack and
     * page list and opens the landing page.
     */
    @Override
    public void quitApplication() {
        Util.getUserInfo();

        LoginManager.getInstance().logOut();

        Util.clearUserInfo();

        // After logout and clearing user info, the history is cleared and the user is sent to the
        // landing page.
        getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        // The page list is cleared to match the emptied back stack before the landing page is
        // added, so the landing page becomes the only tracked page.
        fragments.clear();
        openPage(LandingFragment.newInstance(null, null));
    }

    /**
     * Hands the filter to the EventsFragment found by its class-name tag, which openPage sets. An
     * EventsFragment must already be attached, since the lookup result is used without a null
     * check.
     */
    @Override
    public void applyEventFilter(FilterManager.EventFilterManager eventFilterManager) {

        EventsFragment eventsFragment = (EventsFragment)getSupportFragmentManager().findFragmentByTag(EventsFragment.class.getName());

        eventsFragment.applyFilters(eventFilterManager);
        // The filter page popped itself: stop tracking it, as onBackPressed does.
        fragments.remove(fragments.size() - 1);
        updateTitle();
    }

    /**
     * Handles results from two flows: share intents, which are reported to analytics, and Spotify
     * sign-in, which is passed on to SpotifyHelper.
     */
    @Override
    protected void onActivityResult(
            int requestCode,
            int resultCode,
            Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == ShareManager.SHARE_REQUEST_CODE) {
            //Sharing result
            String message = "";

            // Maps the share source saved in shareType to its analytics message. An unmatched or
            // null shareType leaves the message empty.
            if (shareType == ShareManager.BBShareType.BBShareTypeEventFromEventDetail) {
                message = AnalyticsManager.BBAnalyticsProcessShareEventFromEventDetail;
            } else if (shareType == ShareManager.BBShareType.BBShareTypeApplicationFromFriends) {
                message = AnalyticsManager.BBAnalyticsProcessShareApplicationFromFriends;
            } else if (shareType == ShareManager.BBShareType.BBShareTypeRadioProgramGuide) {
                message = AnalyticsManager.BBAnalyticsProcessShareRadioProgramFromRadio;
            } else if (shareType == ShareManager.BBShareType.BBShareTypeRadioPlayingNowFromState1) {
                message = AnalyticsManager.BBAnalyticsProcessShareRadioSongFromRadioState1;
            } else if (shareType == ShareManager.BBShareType.BBShareTypeRadioPlayingNowFromState2) {
                message = AnalyticsManager.BBAnalyticsProcessShareRadioSongFromRadioState2;
            } else if (shareType == ShareManager.BBShareType.BBShareTypeVenueFromVenueDetail) {
                message = AnalyticsManager.BBAnalyticsProcessShareVenueFromVenueDetail;
            } else if (shareType == ShareManager.BBShareType.BBShareTypeApplicationFromCalendar) {
                message = AnalyticsManager.BBAnalyticsProcessShareApplicationFromCalendar;
            } else if (shareType == ShareManager.BBShareType.BBShareTypeNewsDetail) {
                message = AnalyticsManager.BBAnalyticsProcessShareNewsDetail;
            }

            // RESULT_OK is sent as success and RESULT_CANCELED as abort. Any other code is sent as
            // unknown.
            if (resultCode == RESULT_OK) {
                //Do Success
                AnalyticsManager.BBAnalyticsProcessType processType = AnalyticsManager.BBAnalyticsProcessType.BBAnalyticsProcessTypeShareSuccess;
                AnalyticsManager.getSharedManager().sendAnalyticsProcessWithType(message, processType);

            } else if (resultCode == RESULT_CANCELED) {
                //Do Cancelled
                AnalyticsManager.BBAnalyticsProcessType processType = AnalyticsManager.BBAnalyticsProcessType.BBAnalyticsProcessTypeShareAbort;
                AnalyticsManager.getSharedManager().sendAnalyticsProcessWithType(message, processType);
            }
            else
            {
                //Do Unknown
                AnalyticsManager.BBAnalyticsProcessType processType = AnalyticsManager.BBAnalyticsProcessType.BBAnalyticsProcessTypeShareUnknown;
                AnalyticsManager.getSharedManager().sendAnalyticsProcessWithType(message, processType);
            }

        } else if(requestCode == SpotifyHelper.SPOTIFY_REQUEST_CODE){
            try {

                AuthenticationResponse response = AuthenticationClient.getResponse(resultCode, data);

                // An authorization code goes to SpotifyHelper. Any other response type counts as a
                // failure.
                if (response.getType() == AuthenticationResponse.Type.CODE) {
                    SpotifyHelper.handleSpotifyTokenCode(response.getCode());
                } else {
                    SpotifySession aSession = SpotifySession.getSharedSession();

                    // For any request type other than "connect" the user sees an error alert; a
                    // "connect" request is finished by passing a null code instead.
                    if (!aSession.spotifyRequestType.equals("connect")) {
                        ShareManager.shareManager.mainActivity.showAlert(
                                Util.getString(R.string.error),
                                Util.getString(R.string.spotify_cant_connect_to_spotify),
                                Util.getString(R.string.alert_ok)
                        );
                    } else {
                        SpotifyHelper.handleSpotifyTokenCode(null);
                    }
                }

            } catch (Exception ex) {

                SpotifySession aSession = SpotifySession.getSharedSession();

                if (!aSession.spotifyRequestType.equals("connect")) {
                    ShareManager.shareManager.mainActivity.showAlert(
                            Util.getString(R.string.error),
                            Util.getString(R.string.spotify_cant_connect_to_spotify),
                            Util.getString(R.string.alert_ok)
                    );
                } else {
                    SpotifyHelper.handleSpotifyTokenCode(null);
                }

                Log.d("MainActivity", "exception came : " + ex.getLocalizedMessage());
            }
        }
    }

    /**
     * No state is written to outState here, and the super method is not called.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // State is not saved
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // The base context is wrapped with Calligraphy so that views in this activity get its font
        // handling.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
}
