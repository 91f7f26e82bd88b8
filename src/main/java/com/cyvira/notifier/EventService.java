/*
 * Keeps events in a private SQLite database, one row per id with an acknowledged flag, and keeps a
 * notification in step with it. getAllEvents and insertAcknowledgedEvents are called directly.
 * onHandleIntent applies one action on the IntentService worker thread, recounts the
 * unacknowledged rows to post or cancel notification 1, and then always sends the prefix plus
 * NEW_EVENT as a local broadcast. Every call opens and closes its own database handle, so no
 * handle is shared between calls.
 */
package com.cyvira.notifier;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.google.gson.Gson;

import java.util.ArrayList;

/**
 * Owns the local store of events, carries out push actions, notifies of unacknowledged events.
 */
public class EventService extends IntentService {

    public EventService() {
        super("EventService");
    }

    private static SQLiteDatabase open(Context context) {
        SQLiteDatabase db = context.openOrCreateDatabase("events.db", MODE_PRIVATE, null);
        // This runs on every open; IF NOT EXISTS makes the repeats harmless.
        db.execSQL("CREATE TABLE IF NOT EXISTS events (id TEXT PRIMARY KEY, name TEXT, url TEXT, acknowledged INTEGER)");
        return db;
    }

    private static void insert(SQLiteDatabase db, CatalogEvent event, int acknowledged) {
        // A duplicate id replaces the old row, flag included, and the new row gets a fresh rowid,
        // so it sorts first.
        db.execSQL("INSERT OR REPLACE INTO events VALUES (?, ?, ?, ?)", new Object[]{event.id, event.name, event.url, acknowledged});
    }

    /** Every stored event, the last stored first. */
    static ArrayList<CatalogEvent> getAllEvents(Context context) {
        ArrayList<CatalogEvent> events = new ArrayList<>();
        SQLiteDatabase db = open(context);
        // Newest rowid comes first. With Spring stored, fetching [Spring, Fall] reinserts Spring
        // and then Fall, so the list reads Fall, Spring.
        Cursor cursor = db.rawQuery("SELECT id, name, url FROM events ORDER BY rowid DESC", null);
        while (cursor.moveToNext()) {
            CatalogEvent event = new CatalogEvent();
            event.id = cursor.getString(0);
            event.name = cursor.getString(1);
            event.url = cursor.getString(2);
            events.add(event);
        }
        cursor.close();
        db.close();
        return events;
    }

    /**
     * These rows are stored with the flag set, so fetched events never count towards the
     * notification.
     */
    static void insertAcknowledgedEvents(Context context, CatalogEvent[] events) {
        SQLiteDatabase db = open(context);
        for (CatalogEvent event : events) {
            insert(db, event, 1);
        }
        db.close();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String action = intent.getAction();
        // The actions share one prefix; the broadcast and the notification's extra take it too.
        String prefix = action.substring(0, action.lastIndexOf('.') + 1);
        SQLiteDatabase db = open(this);
        // For action a.b.DELETE_EVENT the prefix is a.b. and the key is DELETE_EVENT. Any other
        // key changes nothing, but the recount and the broadcast below still run.
        switch (action.substring(prefix.length())) {
            case "NEW_EVENT":
                // A pushed event starts unacknowledged, even when it replaces a stored event that
                // was acknowledged.
                insert(db, new Gson().fromJson(intent.getStringExtra("asset"), CatalogEvent.class), 0);
                break;
            case "DELETE_EVENT":
                db.execSQL("DELETE FROM events WHERE id = ?", new Object[]{intent.getStringExtra("id")});
                break;
            case "CLEAR_EVENTS":
                db.execSQL("DELETE FROM events");
                break;
            case "ACKNOWLEDGE_EVENTS":
                db.execSQL("UPDATE events SET acknowledged = 1");
                break;
        }
        long unacknowledged = DatabaseUtils.queryNumEntries(db, "events", "acknowledged = 0");
        db.close();

        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (unacknowledged == 0) {
            manager.cancel(1);
        } else {
            // As AppTest shows, opening MainActivity with this extra leads to the events being
            // acknowledged and the notification cancelled.
            Intent open = new Intent(this, MainActivity.class).putExtra(prefix + "ACKNOWLEDGE_EVENTS", true);
            manager.notify(1, new NotificationCompat.Builder(this)
                    .setSmallIcon(android.R.drawable.stat_notify_chat)
                    .setContentTitle(getString(R.string.new_events, unacknowledged))
                    .setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT))
                    .build());
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(prefix + "NEW_EVENT"));
    }
}
