// Stand-in for the Facebook Android SDK: the login. The stand-in user's access token is the system
// property facebook.token; unset, the user cancels. The result reaches the fragment's
// onActivityResult on the main looper, as when Facebook's login activity finishes, and the
// CallbackManager the fragment hands it to calls the registered FacebookCallback.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.Collection;

public class LoginManager {

    // The stand-in's own request code for its login.
    private static final int LOGIN_REQUEST_CODE = 7001;
    private static final String EXTRA_TOKEN = "com.facebook.standin.token";

    private static LoginManager sInstance;

    public static synchronized LoginManager getInstance() {
        if (sInstance == null) {
            sInstance = new LoginManager();
        }
        return sInstance;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        ((CallbackManager.Registry) callbackManager).login = new CallbackManager() {
            @Override
            public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                if (requestCode != LOGIN_REQUEST_CODE) {
                    return false;
                }
                String token = data != null ? data.getStringExtra(EXTRA_TOKEN) : null;
                if (resultCode == Activity.RESULT_OK && token != null) {
                    AccessToken accessToken = new AccessToken(token);
                    AccessToken.setCurrentAccessToken(accessToken);
                    callback.onSuccess(new LoginResult(accessToken));
                } else {
                    // onError is never called here: any missing token counts as a cancel, whereas
                    // the SDK reports failed logins through onError.
                    callback.onCancel();
                }
                return true;
            }
        };
    }

    /**
     * Ignores the permissions and starts no login activity, unlike the SDK; the result goes
     * straight to the fragment on the main looper.
     */
    public void logInWithReadPermissions(final Fragment fragment, Collection<String> permissions) {
        String token = System.getProperty("facebook.token");
        final int resultCode = token != null && !token.isEmpty() ? Activity.RESULT_OK : Activity.RESULT_CANCELED;
        final Intent data = new Intent();
        if (resultCode == Activity.RESULT_OK) {
            data.putExtra(EXTRA_TOKEN, token);
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                fragment.onActivityResult(LOGIN_REQUEST_CODE, resultCode, data);
            }
        });
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }
}
