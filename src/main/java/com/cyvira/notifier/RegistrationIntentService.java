/*
 * Gets a push token, subscribes it to the events topic, and stores whether both calls succeeded
 * under SENT_TOKEN_TO_SERVER. It then sends REGISTRATION_COMPLETE as a local broadcast in every
 * case.
 */
package com.cyvira.notifier;

import android.app.IntentService;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gms.gcm.GcmPubSub;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

import java.io.IOException;

/**
 * Registers the app for pushes, on the topic that MyGcmListenerService hears.
 */
public class RegistrationIntentService extends IntentService {

    private static final String TAG = "RegIntentService";

    public RegistrationIntentService() {
        // TAG names the worker thread as well as the log entries.
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        boolean sent = false;
        try {
            String token = InstanceID.getInstance(this).getToken(getString(R.string.gcm_defaultSenderId),
                    GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
            GcmPubSub.getInstance(this).subscribe(token, "/topics/events", null);
            sent = true;
        } catch (IOException e) {
            // An IOException from either call is only logged. Sent stays false and the flag and
            // broadcast still follow, so listeners must read the flag to learn the outcome.
            Log.d(TAG, "Failed to register for pushes", e);
        }
        PreferenceManager.getDefaultSharedPreferences(this).edit()
                .putBoolean(QuickstartPreferences.SENT_TOKEN_TO_SERVER, sent).apply();
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(QuickstartPreferences.REGISTRATION_COMPLETE));
    }
}
