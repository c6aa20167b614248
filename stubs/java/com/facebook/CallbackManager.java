// Stand-in for the Facebook Android SDK: routes activity results to the login callback registered
// on it.
package com.facebook;

import android.content.Intent;

public interface CallbackManager {

    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new Registry();
        }
    }

    /** What Factory creates: LoginManager.registerCallback sets the login's handler. */
    final class Registry implements CallbackManager {
        public CallbackManager login;

        @Override
        public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
            return login != null && login.onActivityResult(requestCode, resultCode, data);
        }
    }
}
