/*
 * Shows a start screen with the app version and a tappable company link, then after a delay opens
 * ScanActivity and finishes itself. onCreate builds the hand-off Runnable, onStart schedules it on
 * a Handler and onStop cancels it, so the timer runs only while the screen is visible.
 */
package com.callatia.lptcontrol.Splash;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import com.callatia.lptcontrol.AppInfo;
import com.callatia.lptcontrol.R;
import com.callatia.lptcontrol.ScanActivity;

public class SplashScreen extends Activity {
    /**
     * These two fields are shared by onStart and onStop, which must use the same Runnable instance
     * or removeCallbacks would not find the posted one.
     */
    private Handler handler;
    private Runnable scanLauncher;

    private void openUrl(String url) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);

        // Set the version number
        TextView tv_version = (TextView) findViewById(R.id.version);
        tv_version.setText(String.format("Version %s", AppInfo.getAppVersion(this)));

        handler = new Handler();
        scanLauncher = new Runnable() {
            @Override
            public void run() {
                // Transition to the scan activity
                Intent intent = new Intent(SplashScreen.this, ScanActivity.class);
                startActivity(intent);
                // Finishing takes the splash off the back stack, so Back from the scan screen does
                // not return here.
                finish();
            }
        };

        // Set the link for the company
        TextView t_link = (TextView) findViewById(R.id.company_link);
        t_link.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openUrl(getString(R.string.website_company));
            }
        });
    }

    @Override
    public void onStart() {
        // Each onStart posts a fresh 3000 ms delay, so after opening the company link and coming
        // back the full wait starts again.
        super.onStart();

        // Run the scan launcher
        handler.postDelayed(scanLauncher, 3000);
    }

    @Override
    public void onStop() {
        super.onStop();

        // Stop the run
        handler.removeCallbacks(scanLauncher);
    }

}
