// THE START: does the host's part under Robolectric, which stands in for the phone. It pairs a
// stand-in trigger device, launches the launcher activity as Android would, opens each screen that
// the one before starts, and prints what each screen shows. Run: mvn test -Dtest=Start
package com.callatia.lptcontrol;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.callatia.lptcontrol.Splash.SplashScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        StandInDevice device = new StandInDevice("LPT2-0042", "00:11:22:33:00:42", 2, 7);

        // the launcher's intent, as the manifest declares it
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.callatia.lptcontrol");
        Activity splash = Robolectric.buildActivity(SplashScreen.class, launch).setup().get();
        System.out.println("Splash: " + ((TextView) splash.findViewById(R.id.version)).getText());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));

        Activity scan = Robolectric.buildActivity(ScanActivity.class, next(splash)).setup().get();
        ListView list = (ListView) scan.findViewById(R.id.device_list);
        for (int i = 0; i < list.getCount(); i++) {
            System.out.println("Scan: " + String.valueOf(list.getItemAtPosition(i)).replace('\n', ' '));
        }
        list.performItemClick(null, 0, 0);

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next(scan)).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        EditText sensitivity = (EditText) main.findViewById(R.id.sens_value);
        waitFor(() -> sensitivity.getText().toString().equals(String.valueOf(device.value(16))));
        Menu menu = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu();
        System.out.println("Main toolbar: " + menu.findItem(R.id.devName).getTitle().toString().replace('\n', ' ')
                + " | " + menu.findItem(R.id.firmTxt).getTitle().toString().replace('\n', ' ')
                + " | battery icon " + (menu.findItem(R.id.battIcon).getIcon() != null ? "shown" : "none"));
        System.out.println("General: luminosity " + ((EditText) main.findViewById(R.id.lum_value)).getText()
                + ", sensitivity " + sensitivity.getText()
                + ", inhibition " + ((TextView) main.findViewById(R.id.valInhibit)).getText()
                + ", external delay " + ((TextView) main.findViewById(R.id.valExtDelay)).getText());
        device.stop();
    }

    /** The activity that the given one started, as Android would hand it on. */
    static Intent next(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Runs the main looper until the condition holds; the link's thread posts to it meanwhile. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
