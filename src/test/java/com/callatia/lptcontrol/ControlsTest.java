/*
 * Drives the four tabs of the control screen against a StandInDevice and checks both sides: the
 * packet that each control sends and how reported values update the views. page switches the
 * ViewPager and lets the main looper settle so the new page's views exist. Most checks wait for a
 * code and value pair on the device, or for a view to show a reported value.
 */
package com.callatia.lptcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Chronometer;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

public class ControlsTest extends LinkedTest {

    private void page(int page) {
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(page);
        idleFor(0);
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    @Test
    public void generalTabSendsSettingsAndShowsTheAnswers() throws Exception {
        StandInDevice lpt = new StandInDevice("LPT2-0020", "00:11:22:33:00:20", 2, 7);
        // The device reports sensitivity 4, the type 0 limit, so the increase button later has no
        // room.
        lpt.registers.put(16, 4);
        openIdentified(lpt);
        waitFor(() -> text(R.id.lum_value).equals("2") && text(R.id.sens_value).equals("4")
                && text(R.id.valInhibit).equals("500ms") && text(R.id.valExtDelay).equals("10ms"));

        ViewGroup lumRow = (ViewGroup) main.findViewById(R.id.luminosityrow);
        // In the row, child 2 raises the value and child 0 lowers it.
        lumRow.getChildAt(2).performClick();
        waitFor(() -> text(R.id.lum_value).equals("3"));
        lumRow.getChildAt(0).performClick();
        waitFor(() -> text(R.id.lum_value).equals("2"));
        device.report(9, 9);    // not in the table: the field stays
        device.report(-113, 1);
        waitFor(() -> ((CheckBox) main.findViewById(R.id.checkPrefocus)).isChecked());
        assertEquals("2", text(R.id.lum_value));

        ViewGroup sensRow = (ViewGroup) main.findViewById(R.id.sens_value).getParent();
        sensRow.getChildAt(2).performClick();    // at the type 0 limit: 4 again
        waitForPacket(16, 4);
        sensRow.getChildAt(0).performClick();
        waitFor(() -> text(R.id.sens_value).equals("3"));

        SeekBar inhibition = (SeekBar) main.findViewById(R.id.seekInhibition);
        inhibition.setProgress(25);
        // The stop-tracking callback is fired by hand, as a finished drag would; progress 25 is
        // sent as 2500 ms.
        shadowOf(inhibition).getOnSeekBarChangeListener().onStopTrackingTouch(inhibition);
        waitForPacket(3, 2500);
        assertEquals("2500ms", text(R.id.valInhibit));

        main.findViewById(R.id.checkPrefocus).performClick();
        // Prefocus was checked by the earlier report, so this click unchecks it and sends 0.
        waitForPacket(17, 0);
        main.findViewById(R.id.checkExtSensor).performClick();
        waitForPacket(5, 1);
        // Turning the external sensor on enables its delay bar.
        assertTrue(main.findViewById(R.id.seekExtDelay).isEnabled());
    }

    @Test
    public void intervalRunsLockTheTabsUntilStopped() throws Exception {
        openIdentified(new StandInDevice("LPT2-0021", "00:11:22:33:00:21", 2, 7));
        device.secondMillis = 600;
        page(1);
        ((SeekBar) main.findViewById(R.id.seekInterInterval)).setProgress(3);
        // Moving the interval bar alone sends code 12 with the progress, here 3.
        waitForPacket(12, 3);

        Button start = (Button) main.findViewById(R.id.btnInterStart);
        start.performClick();
        waitForPacket(14, 0);
        waitFor(() -> item(R.id.interStat).getTitle().toString().startsWith("START\n"));
        ViewGroup tabStrip = (ViewGroup) ((TabLayout) main.findViewById(R.id.tablayout)).getChildAt(0);
        // While a run is active the tabs cannot be clicked.
        assertFalse(tabStrip.getChildAt(0).isClickable());
        waitFor(() -> item(R.id.interStat).getTitle().toString().startsWith("P 1/INF\n"));
        waitFor(() -> item(R.id.interStat).getTitle().toString().startsWith("ATT P2\n"));

        // The same button now stops the run with code 15, and the status item clears.
        start.performClick();
        waitForPacket(15, 0);
        waitFor(() -> item(R.id.interStat).getTitle().toString().isEmpty());
        assertTrue(tabStrip.getChildAt(0).isClickable());
        assertEquals("Start", start.getText().toString());
    }

    @Test
    public void lagBoxesAddUp() throws Exception {
        openIdentified(new StandInDevice("LPT2-0022", "00:11:22:33:00:22", 2, 7));
        page(2);
        main.findViewById(R.id.btnStartLag).performClick();
        waitForPacket(6, 0);
        for (int id : new int[]{R.id.checkBox0, R.id.checkBox2, R.id.checkBox5}) {
            main.findViewById(id).performClick();
        }
        // The result is the sum of the ticked boxes' values, 37 for these three.
        assertEquals("37", text(R.id.txtResult));
    }

    @Test
    public void remoteShutterPressAndRelease() throws Exception {
        openIdentified(new StandInDevice("M1-0023", "00:11:22:33:00:23", 1, 3));
        // the type 1 sensitivity limit is 2
        device.report(-114, 2);
        waitFor(() -> text(R.id.sens_value).equals("2"));
        ((ViewGroup) main.findViewById(R.id.sens_value).getParent()).getChildAt(2).performClick();
        waitForPacket(16, 2);

        page(2);
        Chronometer chrono = (Chronometer) main.findViewById(R.id.chrono);
        main.findViewById(R.id.btnRemote).performClick();
        waitForPacket(7, 1);
        // The chronometer's private started flag is read by reflection; it runs from press (7, 1)
        // to release (8, 0).
        assertTrue((Boolean) ReflectionHelpers.getField(chrono, "mStarted"));
        main.findViewById(R.id.btnRemote).performClick();
        waitForPacket(8, 0);
        assertFalse((Boolean) ReflectionHelpers.getField(chrono, "mStarted"));
    }

    @Test
    public void checklistBoxRecoloursItsOwnLabel() throws Exception {
        openIdentified(new StandInDevice("LPT2-0024", "00:11:22:33:00:24", 2, 7));
        page(3);
        int primary = main.getResources().getColor(R.color.textColorPrimary);
        int accent = main.getResources().getColor(R.color.colorAccent);
        main.findViewById(R.id.checklist_cb3).performClick();
        // Only the ticked box's own label changes colour; its neighbours keep the accent.
        assertEquals(primary, ((TextView) main.findViewById(R.id.checklist_t3)).getCurrentTextColor());
        assertEquals(accent, ((TextView) main.findViewById(R.id.checklist_t2)).getCurrentTextColor());
        assertEquals(accent, ((TextView) main.findViewById(R.id.checklist_t4)).getCurrentTextColor());
        main.findViewById(R.id.checklist_cb3).performClick();
        assertEquals(accent, ((TextView) main.findViewById(R.id.checklist_t3)).getCurrentTextColor());
    }

    @Test
    public void batteryReportsPickTheIcon() throws Exception {
        openIdentified(new StandInDevice("LPT1-0025", "00:11:22:33:00:25", 1, 7));
        waitFor(() -> iconOf(R.id.battIcon) == R.drawable.batt1);    // level 3, halved
        device.report(-112, 8);
        // Level 8 halved is 4.
        waitFor(() -> iconOf(R.id.battIcon) == R.drawable.batt4);
        device.report(-128, 1);
        // A charging report switches to the charging icon at the same level.
        waitFor(() -> iconOf(R.id.battIcon) == R.drawable.batt4ch);
        device.report(-112, 5);
        // Level 5 halved is 2.
        waitFor(() -> iconOf(R.id.battIcon) == R.drawable.batt2ch);
    }
}
