/*
 * Robolectric tests that drive the app against a local HTTP server. Each test gets a fresh server
 * on a free port, and the test can change its reply status and body mid-test. The server's address
 * is stored as the events URL before MainActivity is launched. Helpers launch the activity, pull
 * to refresh and wait, run queued IntentServices by hand, and feed pushes straight into
 * MyGcmListenerService. The tests check the list's rows, the stored events across launches, item
 * taps, first-launch registration, settings and the notification.
 */
package com.cyvira.notifier;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.os.*;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

import java.net.InetSocketAddress;
import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    private static final String SPRING = "{\"id\":\"s1\",\"name\":\"Spring\",\"url\":\"https://e.test/s1\"}";
    private static final String FALL = "{\"id\":\"f2\",\"name\":\"Fall\",\"url\":\"https://e.test/f2\"}";
    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    /**
     * These are volatile because the server thread reads them while the test thread changes them
     * between requests.
     */
    private volatile String body = "[" + SPRING + "]";
    private volatile int status = 200;

    @Before
    public void serve() throws Exception {
        // Port 0 takes a free port, which is read back below to build the events URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The length is counted in chars, which equals the byte count for these ASCII bodies.
            exchange.sendResponseHeaders(status, body.length());
            exchange.getResponseBody().write(body.getBytes());
            exchange.close();
        });
        server.start();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(QuickstartPreferences.EVENTS_URL,
                "http://127.0.0.1:" + server.getAddress().getPort()).apply();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private MainActivity launch(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    private void refresh(MainActivity activity) throws Exception {
        SwipeRefreshLayout swipe = activity.findViewById(R.id.swipe_container);
        // This is set first so that idleWhile waits until the activity clears it; otherwise
        // idleWhile would return at once.
        swipe.setRefreshing(true);
        activity.onRefresh();
        Start.idleWhile(swipe::isRefreshing);
    }

    /** Runs each IntentService started so far, then the main looper. */
    private void runStartedServices() throws Exception {
        // Robolectric only records service starts, so each one is built and run here in turn;
        // idling the main looper afterwards delivers what they posted.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            Class service = Class.forName(intent.getComponent().getClassName());
            Robolectric.buildIntentService(service, intent).create().handleIntent();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Pushes data to MyGcmListenerService, runs what it starts and gives that. */
    private Intent push(String type, String key, String value) throws Exception {
        Bundle data = new Bundle();
        data.putString("messageType", type);
        data.putString(key, value);
        Robolectric.buildService(MyGcmListenerService.class).create().get().onMessageReceived("/topics/events", data);
        // The intent is peeked before running, so a push that starts nothing returns null.
        Intent started = shadowOf(app).peekNextStartedService();
        runStartedServices();
        return started;
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void launchFetchesIntoEmptyStoreAndRefreshStoresEachEventOnce() throws Exception {
        MainActivity activity = launch(null);
        // Launching with an empty store fetches from the server, which gives Spring.
        assertEquals(Arrays.asList("Spring"), Start.rows(activity));
        body = "[" + SPRING + "," + FALL + "]";
        refresh(activity);
        List<String> both = Arrays.asList("Fall", "Spring");
        assertEquals(both, Start.rows(activity));
        // A failed fetch keeps the rows, and a new launch reads the same two rows from the store.
        status = 500;
        refresh(activity);
        assertEquals(both, Start.rows(activity));
        assertEquals(both, Start.rows(launch(null)));
    }

    @Test
    public void tappingAnEventOpensItsPageOrTellsWhenNothingCan() throws Exception {
        MainActivity activity = launch(null);
        Start.rows(activity);
        ListView list = activity.findViewById(R.id.listView);
        shadowOf(list).performItemClick(0);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://e.test/s1", view.getDataString());
        // With this set, a view intent that no activity resolves fails, and the test expects a
        // toast instead.
        shadowOf(app).checkActivities(true);
        shadowOf(list).performItemClick(0);
        assertEquals(1, org.robolectric.shadows.ShadowToast.shownToastCount());
    }

    @Test
    public void settingsAndFirstLaunchRegistration() throws Exception {
        final boolean[] completed = {false};
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                completed[0] = true;
            }
        }, new IntentFilter(QuickstartPreferences.REGISTRATION_COMPLETE));
        MainActivity activity = launch(null);
        assertEquals(RegistrationIntentService.class.getName(), shadowOf(app).peekNextStartedService().getComponent().getClassName());
        runStartedServices();
        assertTrue(completed[0]);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean(QuickstartPreferences.SENT_TOKEN_TO_SERVER, false));
        // The flag is now true, so a second launch starts no registration.
        launch(null);
        assertNull(shadowOf(app).peekNextStartedService());

        shadowOf(activity).clickMenuItem(R.id.action_settings);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(PreferencesActivity.class.getName(), settings.getComponent().getClassName());
        assertTrue(Robolectric.buildActivity(PreferencesActivity.class, settings).setup().get()
                .findPreference(QuickstartPreferences.EVENTS_URL) != null);
    }

    @Test
    public void pushesChangeTheStoreTheNotificationAndTheOpenListOrStartNothing() throws Exception {
        MainActivity activity = launch(null);
        Start.rows(activity);
        push("newEvent", "message", FALL);
        assertEquals(Arrays.asList("Fall", "Spring"), Start.rows(activity));
        Notification notification = notifications().get(0);
        assertEquals(app.getString(R.string.new_events, 1), shadowOf(notification).getContentTitle());
        // The notification's intent carries the acknowledge extra, and the service it starts
        // leaves nothing unacknowledged.
        launch(shadowOf(notification.contentIntent).getSavedIntent());
        runStartedServices();
        assertTrue(notifications().isEmpty());

        push("newEvent", "message", FALL);
        // The second push makes Fall unacknowledged again; deleting it drops the count to zero,
        // which cancels the notification.
        push("deleteEvent", "id", "f2");
        assertEquals(Arrays.asList("Spring"), Start.rows(activity));
        assertTrue(notifications().isEmpty());
        push("clearEvents", "id", null);
        // This calls getCount directly because Start.rows would wait ten seconds for rows that
        // never come.
        assertEquals(0, ((ListView) activity.findViewById(R.id.listView)).getCount());
        // A push with no message type, or with an unknown one, starts no service.
        assertNull(push(null, "id", "s1"));
        assertNull(push("renameEvent", "id", "s1"));
    }
}
