/*
 * Shows catalog events in a swipe-to-refresh list and keeps it in step with the local store kept
 * by EventService. At startup the list is filled from that store, or fetched from the server with
 * Volley when the store is empty. A pull to refresh always fetches again. Fetched events are
 * written to the store first, and then the list is reread from it. A local NEW_EVENT broadcast
 * also reloads the list, and tapping a row opens that event's url. On first launch it starts
 * RegistrationIntentService once. On resume, an acknowledge flag in the launching intent is passed
 * on to EventService.
 */
package com.cyvira.notifier;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;

import java.util.ArrayList;

public class MainActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener {
    public static final String KEY_PREFS_FIRST_LAUNCH = "first_launch";
    private static final String TAG = "MainActivity";
    /**
     * Default events endpoint, used only when the preference keyed by
     * QuickstartPreferences.EVENTS_URL has no value.
     */
    private static final String EVENTS_URL = "https://notifier.example/events";
    private static final String LOADED_EVENTS_FROM_SERVER = "LOADED_EVENTS_FROM_SERVER";
    private EventAdapter listViewAdapter;
    private SwipeRefreshLayout swipeRefreshLayout;
    private RequestQueue queue;

    /**
     * Rereads every stored event into the list when a NEW_EVENT local broadcast arrives; it is
     * registered at the end of onCreate and unregistered in onDestroy, so it only acts while the
     * activity exists.
     */
    private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "Local broadcast received in MainActivity: " + (intent.getAction() != null ? intent.getAction() : ""));
            if (intent.getAction().equals("com.example.robloxnotifier.NEW_EVENT")) {
                ArrayList<CatalogEvent> events = EventService.getAllEvents(getApplicationContext());
                loadEventsFromLocalDatabase(events);
            }
        }
    };

    /**
     * Queues a StringRequest to the configured URL; on both success and error the refresh spinner
     * is stopped, so a pull to refresh never leaves it spinning.
     */
    private void checkServerForNewEvents() {
        StringRequest stringRequest = new StringRequest(PreferenceManager.getDefaultSharedPreferences(this).getString(QuickstartPreferences.EVENTS_URL, EVENTS_URL),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String responseString) {
                        // The response body must be a JSON array of CatalogEvent objects, which
                        // Gson maps into an array that is then stored.
                        CatalogEvent[] events = new Gson().fromJson(responseString, CatalogEvent[].class);
                        EventService.insertAcknowledgedEvents(getApplicationContext(), events);
                        // The list is rebuilt from the store rather than from the response, so
                        // events already stored stay visible alongside the fetched ones.
                        listViewAdapter.clear();
                        listViewAdapter.addAll(EventService.getAllEvents(getApplicationContext()));
                        swipeRefreshLayout.setRefreshing(false);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On failure only the spinner stops, and the list keeps what it showed before.
                swipeRefreshLayout.setRefreshing(false);
            }
        });

        // Add the request to the RequestQueue.
        queue.add(stringRequest);
    }

    /**
     * Replaces the adapter contents with the given events instead of appending, so repeated
     * reloads never duplicate rows.
     */
    private void loadEventsFromLocalDatabase(ArrayList<CatalogEvent> events) {
        listViewAdapter.clear();
        listViewAdapter.addAll(events);
    }

    /**
     * Posting to the main looper runs the read and the adapter update on the main thread after the
     * current message, here onCreate, has finished. An empty store, with size 0, triggers a
     * network fetch instead.
     */
    private void loadEvents() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                ArrayList<CatalogEvent> events = EventService.getAllEvents(getApplicationContext());
                if (events.size() > 0) {
                    Log.d(TAG, "Loading events from local db");
                    loadEventsFromLocalDatabase(events);
                } else {
                    Log.d(TAG, "Fetching events from remote db");
                    checkServerForNewEvents();
                }
            }
        });
    }

    @Override
    public void onRefresh() {
        checkServerForNewEvents();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The queue is created first, because loadEvents below may already need it to fetch from
        // the server.
        queue = Volley.newRequestQueue(this);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // The adapter starts empty and is filled later by loadEvents.
        listViewAdapter = new EventAdapter(this, new ArrayList<CatalogEvent>());

        ListView listView = findViewById(R.id.listView);
        listView.setAdapter(listViewAdapter);

        swipeRefreshLayout = findViewById(R.id.swipe_container);
        swipeRefreshLayout.setColorSchemeColors(ContextCompat.getColor(getApplicationContext(), R.color.colorPrimary)); // Colors of the progress spinner
        swipeRefreshLayout.setOnRefreshListener(this);

        loadEvents();

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Opens the event's url through ACTION_VIEW; if no installed app handles it, a
                // toast is shown instead of letting the exception escape.
                CatalogEvent event = listViewAdapter.getItem(position);
                Intent browseIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(event.url));
                try {
                    startActivity(browseIntent);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(getApplicationContext(), "Unable to load roblox.com", Toast.LENGTH_SHORT).show();
                }
            }
        });

        Context context = getApplicationContext();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The flag defaults to true when unset, so the registration service starts on the first
        // launch only, and afterwards the flag is stored as false.
        if (prefs.getBoolean(KEY_PREFS_FIRST_LAUNCH, true)) {
            Log.d(TAG, "First launch");
            context.startService(new Intent(context, RegistrationIntentService.class));
            prefs.edit().putBoolean(KEY_PREFS_FIRST_LAUNCH, false).apply();
        }

        // Registered with LocalBroadcastManager, so only broadcasts sent inside this process with
        // this action reach the receiver.
        LocalBroadcastManager.getInstance(this).registerReceiver(mBroadcastReceiver, new IntentFilter("com.example.robloxnotifier.NEW_EVENT"));
    }

    @Override
    public void onResume() {
        Log.d(TAG, "Resuming MainActivity");
        // Reads extras from the intent that started the activity. Nothing here clears the
        // acknowledge flag, so each resume while that intent is current starts EventService with
        // the acknowledge action again.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            boolean acknowledgedNotification = bundle.getBoolean("com.example.robloxnotifier.ACKNOWLEDGE_EVENTS", false);
            if (acknowledgedNotification) {
                Log.d(TAG, "Clearing notifications in main activity");
                Intent intentToService = new Intent(this, EventService.class);
                intentToService.setAction("com.example.robloxnotifier.ACKNOWLEDGE_EVENTS");
                startService(intentToService);
            }
        }
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mBroadcastReceiver);
        // The filter accepts every request, so all pending Volley requests are cancelled, and
        // their listeners, which touch views, do not run after the activity is gone.
        queue.cancelAll(new RequestQueue.RequestFilter() {
            @Override
            public boolean apply(Request<?> request) {
                return true;
            }
        });
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    private void navigateToSettings() {
        startActivity(new Intent(this, PreferencesActivity.class));
    }

    /**
     * The settings item opens PreferencesActivity, and any other item is left to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            navigateToSettings();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
