/*
 * Checks connection handling from tap to toolbar through a StandInDevice: identification fills the
 * name and firmware items, and each setting is then requested. It also covers the renaming set-up
 * of an AMS module, retries after a refused connect, dropping a packet with a bad checksum,
 * closing a screen whose device never answers, a model number outside the known ones, and
 * disconnecting when Back is pressed.
 */
package com.callatia.lptcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.Arrays;

public class ConnectionTest extends LinkedTest {

    @Test
    public void connectsIdentifiesAndAsksEverySetting() throws Exception {
        openIdentified(new StandInDevice("LPT2-0010", "00:11:22:33:00:10", 2, 7));
        assertEquals("LPT2\nLPT2-0010", item(R.id.devName).getTitle().toString());
        assertEquals("Firm.\nv2.7", item(R.id.firmTxt).getTitle().toString());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // Each setting code must arrive once with value 0; the waits pass in any order because the
        // whole received list is searched.
        for (int code : new int[]{-112, -128, -121, -114, -125, -113, -123, -124}) {
            waitForPacket(code, 0);
        }
    }

    @Test
    public void unrenamedModuleIsConfiguredAndRenamed() throws Exception {
        openIdentified(new StandInDevice("AMS-0011", "00:11:22:33:00:11", 2, 14));
        // An AMS name is sent these command-mode lines, and the device ends up with its M2 name.
        assertTrue(device.commands.containsAll(Arrays.asList("set sy p 0", "adv", "set sy a t 10",
                "set sy d n M2-####", "set ua b 9600", "save", "exit")));
        assertEquals("M2-0011", device.getName());
        assertEquals("Firm.\nv2.14", item(R.id.firmTxt).getTitle().toString());
    }

    @Test
    public void moduleIsRetriedUntilItConnects() throws Exception {
        StandInDevice refusing = new StandInDevice("M1-0012", "00:11:22:33:00:12", 1, 3);
        // The refused socket and a stopped device make every connect fail; two toasts show that at
        // least one retry ran while the screen stayed open.
        shadowOf(refusing.socket).setConnectException(new IOException("refused"));
        refusing.socket.close();
        refusing.stop();
        open(refusing);
        waitFor(() -> ShadowToast.shownToastCount() >= 2);
        assertFalse(main.isFinishing());

        // the device comes into range: a new socket, and the next retry connects
        ShadowBluetoothDevice.reset();
        device = new StandInDevice("M1-0012", "00:11:22:33:00:12", 1, 3);
        waitFor(() -> item(R.id.firmTxt).getTitle().toString().equals("Firm.\nv1.3"));
    }

    @Test
    public void packetWithBadChecksumIsDropped() throws Exception {
        openIdentified(new StandInDevice("LPT2-0013", "00:11:22:33:00:13", 2, 7));
        EditText sensitivity = (EditText) main.findViewById(R.id.sens_value);
        waitFor(() -> sensitivity.getText().toString().equals("1"));
        byte[] bad = StandInDevice.packet(-114, 3);
        // The changed last byte no longer matches the sum of bytes 0 to 4; the prefocus report
        // that follows shows later packets still arrive, so the unchanged "1" means the bad packet
        // was dropped.
        bad[5]++;
        device.push(bad);
        device.report(-113, 1);
        waitFor(() -> ((CheckBox) main.findViewById(R.id.checkPrefocus)).isChecked());
        assertEquals("1", sensitivity.getText().toString());
    }

    @Test
    public void deviceThatNeverAnswersEndsTheScreen() throws Exception {
        openSilent(new StandInDevice("LPT2-0014", "00:11:22:33:00:14", 2, 7));
        // No answer for about five seconds: still open at 4.9 s, finishing by 5.1 s.
        idleFor(4900);
        assertFalse(main.isFinishing());
        idleFor(200);
        assertTrue(main.isFinishing());
    }

    @Test
    public void unknownModelKeepsTheMode() throws Exception {
        openIdentified(new StandInDevice("LPT1-0015", "00:11:22:33:00:15", 1, 7));
        device.report(-122, 0x00070003);    // model 7, firmware 3
        waitFor(() -> item(R.id.firmTxt).getTitle().toString().equals("Firm.\nv0.3"));
        device.report(-112, 4);    // still lptMode 1: the level is halved
        waitFor(() -> iconOf(R.id.battIcon) == R.drawable.batt2);
    }

    @Test
    public void backDisconnectsAndCloses() throws Exception {
        openIdentified(new StandInDevice("LPT2-0016", "00:11:22:33:00:16", 2, 7));
        assertTrue(device.socket.isConnected());
        main.onBackPressed();
        assertTrue(main.isFinishing());
        // Back must close the socket as well as finish the screen.
        assertFalse(device.socket.isConnected());
    }
}
