/*
 * Turns each incoming GCM message into an intent for EventService. The action is chosen from the
 * message's "messageType" field, and only the payload that action needs is copied over. Messages
 * without a type, or with an unknown type, are logged and dropped without starting the service.
 */
package com.cyvira.notifier;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.gcm.GcmListenerService;

public class MyGcmListenerService extends GcmListenerService {

    private static final String TAG = "MyGcmListenerService";

    @Override
    public void onMessageReceived(String from, Bundle data) {
        Log.d(TAG, "From: " + from);
        if (from.startsWith("/topics/")) {
            // message received from some topic.
        }

        // A missing messageType ends handling here, before any intent is sent.
        String messageType = data.getString("messageType");
        if (messageType == null) {
            Log.d(TAG, "Unhandled messageType " + messageType);
            return;
        }
        Intent intent = new Intent(this, EventService.class);

        // A newEvent message forwards its "message" value as the "asset" extra, a deleteEvent
        // message forwards its "id", and a clearEvents message carries no extra.
        switch (messageType) {
            case "newEvent":
                intent.setAction("com.example.robloxnotifier.NEW_EVENT");
                intent.putExtra("asset", data.getString("message"));
                break;
            case "deleteEvent":
                intent.setAction("com.example.robloxnotifier.DELETE_EVENT");
                intent.putExtra("id", data.getString("id"));
                break;
            case "clearEvents":
                intent.setAction("com.example.robloxnotifier.CLEAR_EVENTS");
                break;
            default:
                Log.d(TAG, "Unhandled messageType " + messageType);
                return;
        }
        startService(intent);
    }
}
