// Stand-in for the Spotify Android SDK (authentication): the login. The user always agrees; the
// activity's onActivityResult(requestCode, RESULT_OK, intent) then gets the redirect URI with
// "?code=standin-code-<n>", posted on the main looper (the stand-in answers CODE requests only).
package com.spotify.sdk.android.authentication;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicInteger;

public class AuthenticationClient {

    private static final AtomicInteger sLastCode = new AtomicInteger();

    public static void openLoginActivity(final Activity activity, final int requestCode, AuthenticationRequest request) {
        String answer = request.getResponseType() == AuthenticationResponse.Type.CODE
                ? "?code=standin-code-" + sLastCode.incrementAndGet()
                : "?error=unsupported_response_type";
        final Intent data = new Intent();
        data.setData(Uri.parse(request.getRedirectUri() + answer));
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    // What the system does when the login activity finishes.
                    Method onResult = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
                    onResult.setAccessible(true);
                    // Invoked straight on the activity, so a fragment that started the login never
                    // gets the result, and the activity is never paused or resumed around it as it
                    // would be for a real login screen.
                    onResult.invoke(activity, requestCode, Activity.RESULT_OK, data);
                } catch (ReflectiveOperationException e) {
                    throw new RuntimeException(e);
                }
            }
        });
    }

    public static AuthenticationResponse getResponse(int resultCode, Intent intent) {
        // Any error text in the URI is lost; an ERROR response carries no message here, where the
        // library's getError returns it.
        if (resultCode != Activity.RESULT_OK || intent == null || intent.getData() == null) {
            return new AuthenticationResponse(AuthenticationResponse.Type.EMPTY, null);
        }
        Uri uri = intent.getData();
        String code = uri.getQueryParameter("code");
        if (code != null) {
            return new AuthenticationResponse(AuthenticationResponse.Type.CODE, code);
        }
        return new AuthenticationResponse(AuthenticationResponse.Type.ERROR, null);
    }
}
