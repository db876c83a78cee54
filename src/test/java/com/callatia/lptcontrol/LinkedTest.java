/*
 * Base for the screen tests. open builds MainActivity from the intent that a tap on the scan
 * screen starts, so the extras are made exactly as ScanActivity makes them. openSilent and
 * openIdentified add the first waits that most tests need. Polling and the looper clock go through
 * Start, and the @After step presses Back and stops the device.
 */
package com.callatia.lptcontrol;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.ListView;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDrawable;

import java.time.Duration;
import java.util.concurrent.Callable;

/**
 * Opens MainActivity as the scan screen does, linked to a stand-in device, and closes it after
 * each test so that no link outlives its test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class LinkedTest {
    StandInDevice device;
    MainActivity main;

    MainActivity open(StandInDevice device) throws Exception {
        this.device = device;
        main = Robolectric.buildActivity(MainActivity.class, scanAndTap(device)).setup().get();
        // Gives the main looper time to run what the new screen posted while starting.
        idleFor(100);
        return main;
    }

    /** Opens the scan screen, taps the device's row, and returns the intent that it started. */
    static android.content.Intent scanAndTap(StandInDevice device) {
        Activity scan = Robolectric.buildActivity(ScanActivity.class).setup().get();
        ListView list = (ListView) scan.findViewById(R.id.device_list);
        for (int i = 0; i < list.getCount(); i++) {
            // Rows read "name\naddress", so the name plus newline picks the device's row.
            if (list.getItemAtPosition(i).toString().startsWith(device.getName() + "\n")) {
                list.performItemClick(null, i, i);
            }
        }
        return Start.next(scan);
    }

    /** Opens a device that takes every packet and answers none, once it has been asked who it is. */
    MainActivity openSilent(StandInDevice device) throws Exception {
        device.silent = true;
        open(device);
        // A silent device still records requests, so the identification request (-122, 0) marks a
        // started link.
        waitForPacket(-122, 0);
        return main;
    }

    /** Opens the device and waits until it has identified itself. */
    MainActivity openIdentified(StandInDevice device) throws Exception {
        open(device);
        waitFor(() -> item(R.id.firmTxt).getTitle().toString().startsWith("Firm.\nv"));
        return main;
    }

    MenuItem item(int id) {
        return ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    int iconOf(int id) {
        return ((ShadowDrawable) shadowOf(item(id).getIcon())).getCreatedFromResId();
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        Start.waitFor(condition);
    }

    /** Waits until the device has received a packet of that code and value. */
    void waitForPacket(int code, int value) throws Exception {
        waitFor(() -> {
            // Locked on the device, whose own thread appends to received.
            synchronized (device) {
                return device.received.stream().anyMatch(p -> p[0] == code && p[1] == value);
            }
        });
    }

    static void idleFor(long ms) {
        // Advances the main looper clock, running every message and delayed task that falls due
        // within ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @After
    public void close() {
        if (main != null) {
            // Back disconnects and finishes the screen, so no link outlives the test.
            main.onBackPressed();
        }
        if (device != null) {
            device.stop();
        }
    }
}
