// Stand-in for Google Play services' GcmPubSub: there is no push server here to subscribe with.
package com.google.android.gms.gcm;

import android.content.Context;
import android.os.Bundle;

public class GcmPubSub {

    public static GcmPubSub getInstance(Context context) {
        return new GcmPubSub();
    }

    /**
     * Never subscribes or fails here, unlike Play services.
     */
    public void subscribe(String token, String topic, Bundle extras) throws java.io.IOException {
    }
}
