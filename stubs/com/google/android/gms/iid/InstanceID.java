// Stand-in for Google Play services' InstanceID: one random token, the same on each call.
package com.google.android.gms.iid;

import android.content.Context;
import android.os.Bundle;

import java.util.UUID;

public class InstanceID {
    private static final String TOKEN = UUID.randomUUID().toString();

    public static InstanceID getInstance(Context context) {
        return new InstanceID();
    }

    public String getToken(String authorizedEntity, String scope, Bundle extras) throws java.io.IOException {
        // Arguments ignored; Play services gets tokens from a server.
        return TOKEN;
    }
}
