/*
 * Serves as a runnable launcher and as helpers for AppTest. The start test stores the events
 * system property as the events URL, launches MainActivity and prints its rows.
 */
package com.cyvira.notifier;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** Hosts the app: points it at the events server -Devents=URL, launches MainActivity, prints its rows. */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        // Without -Devents the property is null, and putString with null removes the key.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(QuickstartPreferences.EVENTS_URL, System.getProperty("events")).apply();
        System.out.println(rows(Robolectric.buildActivity(MainActivity.class).setup().get()));
    }

    /** Runs the main looper while busy holds, ten seconds at most. */
    static void idleWhile(Callable<Boolean> busy) throws Exception {
        // Runs at most 100 rounds of 100 ms, ten seconds in all. When time runs out it returns
        // quietly, leaving the callers' assertions to fail. Sleeping lets work on other threads
        // post back.
        for (int i = 0; i < 100 && busy.call(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The list's rows, once it has any. */
    static List<String> rows(MainActivity activity) throws Exception {
        ListView list = activity.findViewById(R.id.listView);
        // An empty list is returned only after the full ten seconds.
        idleWhile(() -> list.getCount() == 0);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            rows.add(list.getItemAtPosition(i).toString());
        }
        return rows;
    }
}
