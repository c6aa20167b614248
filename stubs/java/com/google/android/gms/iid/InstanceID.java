// Stand-in for GCM's InstanceID (play-services-gcm): hands out a registration token per sender id
// and scope, made once from a random UUID and kept in SharedPreferences for this install.
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.io.IOException;
import java.util.UUID;

public class InstanceID {

    private final SharedPreferences mPrefs;

    private InstanceID(Context context) {
        mPrefs = context.getApplicationContext().getSharedPreferences("com.google.android.gms.iid.standin", Context.MODE_PRIVATE);
    }

    public static InstanceID getInstance(Context context) {
        return new InstanceID(context);
    }

    /**
     * The extras are ignored and nothing goes over the network, so no IOException is thrown here;
     * the library's getToken registers with the server and can fail.
     */
    public String getToken(String authorizedEntity, String scope, Bundle extras) throws IOException {
        String key = "token|" + authorizedEntity + "|" + scope;
        synchronized (InstanceID.class) {
            String token = mPrefs.getString(key, null);
            if (token == null) {
                token = "standin-gcm-" + UUID.randomUUID();
                mPrefs.edit().putString(key, token).commit();
            }
            return token;
        }
    }
}
