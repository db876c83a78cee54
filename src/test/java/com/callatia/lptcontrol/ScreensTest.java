/*
 * Checks the screens around the control tabs: the splash delay and its company link, the device
 * type that the scan screen passes for module and plain names, that each of the four tabs shows
 * its icon and page, and the info dialog opened from the toolbar's navigation icon. Timing comes
 * from idleFor moving the main looper clock rather than real waits.
 */
package com.callatia.lptcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.callatia.lptcontrol.Splash.SplashScreen;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

public class ScreensTest extends LinkedTest {

    @Test
    public void splashShowsVersionAndOpensScanAfterThreeSeconds() {
        Activity splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        assertEquals("Version 1.0", ((TextView) splash.findViewById(R.id.version)).getText().toString());
        idleFor(2900);
        // No screen starts before three seconds.
        assertNull(Start.next(splash));
        idleFor(200);
        assertEquals(ScanActivity.class.getName(), Start.next(splash).getComponent().getClassName());

        splash.findViewById(R.id.company_link).performClick();
        // The company link opens a view intent with the site address.
        assertEquals("https://callatia.com", Start.next(splash).getDataString());

        // left within the 3 s: no scan screen
        ActivityController<SplashScreen> left = Robolectric.buildActivity(SplashScreen.class).setup();
        // Pausing and stopping cancel the delayed start.
        left.pause().stop();
        idleFor(3000);
        assertNull(Start.next(left.get()));
    }

    @Test
    public void scanOpensEachDeviceWithItsType() throws Exception {
        StandInDevice module = new StandInDevice("AMS-0001", "00:11:22:33:00:01", 1, 3);
        // Kept in the field so the @After step stops it; the module is stopped by hand.
        device = new StandInDevice("LPT-0002", "00:11:22:33:00:02", 1, 3);
        Intent intent = scanAndTap(module);
        // An AMS name gives type 1.
        assertEquals(1, intent.getIntExtra("DEVICE TYPE", -1));
        assertEquals("AMS-0001", intent.getStringExtra("DEVICE_NAME"));
        assertEquals("00:11:22:33:00:01", intent.getStringExtra("DEVICE_ADDRESS"));
        // A name with no module marker gives type 0.
        assertEquals(0, scanAndTap(device).getIntExtra("DEVICE TYPE", -1));
        module.stop();
    }

    @Test
    public void walksTheFourTabs() throws Exception {
        openIdentified(new StandInDevice("LPT2-0003", "00:11:22:33:00:03", 2, 5));
        ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
        TabLayout tabs = (TabLayout) main.findViewById(R.id.tablayout);
        // One view from each page, which must exist once that page is shown.
        int[] views = {R.id.lum_value, R.id.btnInterStart, R.id.btnStartLag, R.id.checklist_cb1};
        for (int page = 0; page < 4; page++) {
            pager.setCurrentItem(page);
            idleFor(0);
            assertTrue(tabs.getTabAt(page).isSelected());
            assertTrue(tabs.getTabAt(page).getIcon() != null);
            assertTrue(main.findViewById(views[page]) != null);
        }
    }

    @Test
    public void navigationIconShowsTheInfoDialog() throws Exception {
        openIdentified(new StandInDevice("LPT2-0004", "00:11:22:33:00:04", 2, 5));
        Toolbar toolbar = (Toolbar) main.findViewById(R.id.toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            View child = toolbar.getChildAt(i);
            // The navigation icon is the toolbar's ImageButton child.
            if (child instanceof ImageButton) {
                child.performClick();
            }
        }
        idleFor(0);
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("LPT Control", dialog.getTitle().toString());
        // The message is the version, a newline and the company string.
        assertEquals("Version 1.0\nhttps://callatia.com", dialog.getMessage().toString());
    }
}
