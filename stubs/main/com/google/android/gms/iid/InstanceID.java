// Stand-in for GCM's InstanceID: a token is made once for each sender and scope and kept; there
// is none without a sender.
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;

import java.io.IOException;
import java.util.UUID;

/**
 * Unlike GCM, getToken never asks a server: tokens are random local UUID hex kept in
 * SharedPreferences.
 */
public class InstanceID {
    private static final String PREFERENCES = "com.google.android.gms.iid";
    private final SharedPreferences preferences;

    private InstanceID(Context context) {
        preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public static InstanceID getInstance(Context context) {
        return new InstanceID(context.getApplicationContext());
    }

    public String getToken(String authorizedEntity, String scope, Bundle extras) throws IOException {
        if (TextUtils.isEmpty(authorizedEntity) || TextUtils.isEmpty(scope)) {
            throw new IOException("INVALID_PARAMETERS");
        }
        String key = authorizedEntity + "|" + scope;
        String token = preferences.getString(key, null);
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "");
            preferences.edit().putString(key, token).commit();
        }
        return token;
    }
}
