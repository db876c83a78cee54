/*
 * Checks the firmware offer on an M2 module. An identified device on an older firmware gets a
 * dialog that names both versions. Pressing update streams the whole image, ignores Back while it
 * runs, fills the progress bar, and closes dialog and screen after the done message. A module 2
 * that never answers is offered the update and stays open.
 */
package com.callatia.lptcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.InputStream;

public class FirmwareTest extends LinkedTest {

    @Test
    public void olderFirmwareIsUpdatedWholeAndTheScreenCloses() throws Exception {
        openIdentified(new StandInDevice("M2-0030", "00:11:22:33:00:30", 2, 13));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("This device runs firmware v2.13; the latest is 14.",
                shadowOf(dialog).getMessage().toString());
        ProgressBar progress = (ProgressBar) dialog.findViewById(R.id.firmProgress);
        assertEquals(View.GONE, progress.getVisibility());

        dialog.findViewById(R.id.firmUpdate).performClick();
        main.onBackPressed();    // ignored while the update runs
        assertFalse(main.isFinishing());
        int length = 0;
        // The image length is counted from the raw resource so it can be compared with the bytes
        // the device took.
        try (InputStream image = main.getResources().openRawResource(R.raw.lptm2_firmware)) {
            while (image.read() >= 0) {
                length++;
            }
        }
        final int size = length;
        waitFor(() -> device.firmwareBytes == size);
        // After the image, a FIRMWARE packet carries the total size.
        waitForPacket(StandInDevice.FIRMWARE, size);
        waitFor(() -> progress.getProgress() == progress.getMax());
        assertEquals(size, progress.getMax());
        TextView status = (TextView) dialog.findViewById(R.id.firmStatus);
        waitFor(() -> status.getText().toString().equals(main.getString(R.string.firm_done)));
        // The screen closes on its own about two seconds after the done message.
        idleFor(2000);
        assertTrue(main.isFinishing());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void silentModuleTwoIsOfferedTheFirmware() throws Exception {
        openSilent(new StandInDevice("M2-0031", "00:11:22:33:00:31", 2, 13));
        // Past the five seconds that close a silent LPT2, a module 2 stays open and shows the
        // firmware dialog.
        idleFor(5000);
        assertFalse(main.isFinishing());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }
}
