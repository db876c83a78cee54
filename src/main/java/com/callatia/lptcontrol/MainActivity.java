/*
 * Runs a tabbed control screen for one remote device and keeps it in step with that device's
 * state. onResume posts a connect request, and MessageHandler receives connection-state changes
 * and six-byte packets, checks each packet's checksum and passes it to handlePacket, which writes
 * the decoded values into the static widget fields. Each fragment stores its widgets in those
 * static fields when it creates its view, and sends a code/value pair through device.sendValue
 * when the user changes a control. After connecting, the activity asks for hardware info (code
 * -122) and polls for it. The reply sets lptMode, hides controls the model lacks, requests the
 * current settings and cancels the connect timeout. Interval-phase packets start or stop the
 * one-second status timer and lock the tabs, and the firmware dialog can stream a bundled image to
 * the device.
 */
package com.callatia.lptcontrol;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Chronometer;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.callatia.lptcontrol.checklist.ChecklistFragment;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Scanner;

public class MainActivity extends AppCompatActivity {

    /**
     * Tag used by every Log call in this activity.
     */
    private final static String logTag = "MainActivity";

    FragmentPagerAdapter pagerAdapter;
    private String deviceName;
    private String deviceAddress;
    /**
     * Seconds shown in the interval status title. timerTask increments it and resets it when the
     * phase changes; phase 1 handling and stopAndFinish also reset it.
     */
    private static int elapsedSeconds;
    /**
     * Number of shots in an interval run, where 0 means unlimited and is shown as "INF". It is set
     * both by the shot-number slider and by a code -120 packet.
     */
    private static int shotLimit;
    /**
     * Stays 0 until a hardware-info reply arrives. Then it becomes 1 to 4 from the
     * deviceType/hwModel pair, and it decides the battery scaling, which controls are visible and
     * which release notes are read.
     */
    private static int lptMode;
    /**
     * Holds "?" until loadReleaseNotes parses the first line of a release-notes resource into a
     * number string.
     */
    private static String latestFirmware = "?";
    /**
     * Chunk size both for reading the firmware resource and for each sendBytes call during an
     * update.
     */
    private static int bufferSize = 1024;
    private Menu optionsMenu;
    private int battLevel = 0;
    private boolean charging = false;
    private boolean running = false;
    private boolean remoteOn = false;
    /**
     * Current interval phase from the last code -116 packet; lastPhase below lets timerTask notice
     * a phase change between ticks.
     */
    private int interPhase = 1;
    private int lastPhase = 1;
    private int shotCount = 0;
    /**
     * Picks which controls the phase handler locks and unlocks: 0 the general controls, 1 the
     * tabs, any other value the lag controls.
     */
    private int interMode = 0;
    private boolean extSensorOn = false;
    /**
     * Maps luminosity index 0..5 to the value sent for deviceType 0 devices; handlePacket searches
     * it in reverse to turn a received value back into an index.
     */
    private byte[] lumTable = {0, 1, 2, 3, 4, 5};
    private int lumIndex = 0;
    /**
     * Zero until a hardware-info reply carries model 1 or 2; pollTask keeps re-sending the request
     * while it is zero.
     */
    private int hwModel = 0;
    private static int firmwareMinor;
    private static MenuItem optionsItem;
    /**
     * Progress dialog shown while connecting; it is dismissed by the hardware reply, the timeout
     * task, a final disconnect or onDestroy.
     */
    private static ProgressDialog connectDialog;

    //### CONTROLS ###
    private static TableRow luminosityRow;
    private static EditText lumValue;

    private static EditText sensValue;

    private static SeekBar inhibitionBar;
    private static CheckBox prefocusCheck;
    private static CheckBox extSensorCheck;
    private static SeekBar extDelayBar;
    private static TextView extDelayLabel;
    private static TextView extDelayValue;
    private static SeekBar interStartBar;
    private static SeekBar interShutterBar;
    private static SeekBar interIntervalBar;
    private static SeekBar interNumberBar;
    private static Button interStartButton;
    private static Button lagStartButton;
    private static TextView lagResultText;
    private static CheckBox lagCheck0;
    private static CheckBox lagCheck1;
    private static CheckBox lagCheck2;
    private static CheckBox lagCheck3;
    private static CheckBox lagCheck4;
    private static CheckBox lagCheck5;
    private static CheckBox lagCheck6;
    private static CheckBox lagCheck7;
    private static Chronometer remoteChrono;
    private static MenuItem battIconItem;
    private static MenuItem firmwareItem;
    private static MenuItem interStatusItem;
    private static AlertDialog firmDialog;
    private static Button firmUpdateButton;
    private static ProgressBar firmProgress;
    private static TextView firmStatusText;
    /**
     * True from the start of updateFirmware until resetTask runs; while set, the back button does
     * nothing.
     */
    private static boolean firmUpdating;

    //### MISC ###
    private static Handler connectHandler;
    /**
     * Runs when no hardware reply has arrived in time: 30 s after "connecting" or 5 s after
     * "connected".
     */
    private static Runnable connectTimeoutTask;
    private static Handler retryHandler;
    private static Runnable connectTask;
    private static Handler finishHandler;
    private static Runnable resetTask;
    private static Handler pollHandler;
    private static Runnable pollTask;
    private static Context appContext;
    /**
     * Set when the connected state is reported and cleared on connecting; connectTimeoutTask reads
     * it to tell a silent link from a failed one.
     */
    private static boolean connected;
    /**
     * Below 5 a deviceType 1 disconnect triggers a reconnect. A successful connection sets it to
     * 5, so a drop after that finishes the activity.
     */
    private static int retryCount;
    private static int spareCounter;
    private static int deviceType;
    private static MessageHandler messageHandler;
    private static DeviceConnection device;
    /**
     * Drives timerTask's one-second repeat; phase changes and stopAndFinish remove its pending
     * callbacks.
     */
    private static Handler uiHandler = new Handler();

    //############################### TIMERS ################################################

    private Runnable timerTask = new Runnable() {
        @Override
        public void run() {
            StringBuilder stringBuilder;

            // A phase change since the last tick restarts the count. handlePacket posts this task
            // at once on every phase 2-4 packet, so the first tick of a new phase shows 0 s.
            if (interPhase != lastPhase) {
                elapsedSeconds = 0;
            }

            // Phase 2 shows e.g. "START\n5s", phase 3 e.g. "P 3/10\n12s" (or "P 3/INF" when
            // shotLimit is 0), and phase 4 shows the next shot number, e.g. shotCount 3 gives "ATT
            // P4". Other phases leave the title unchanged.
            switch (interPhase) {
                case 2:
                    stringBuilder = new StringBuilder();
                    stringBuilder.append("START\n").append(elapsedSeconds).append("s");
                    interStatusItem.setTitle(String.valueOf(stringBuilder));
                    break;
                case 3:
                    stringBuilder = new StringBuilder();
                    stringBuilder.append("P ").append(shotCount).append("/");
                    if (shotLimit == 0) {
                        stringBuilder.append("INF");
                    } else {
                        stringBuilder.append(shotLimit);
                    }
                    stringBuilder.append("\n").append(elapsedSeconds).append("s");
                    interStatusItem.setTitle(String.valueOf(stringBuilder));
                    break;
                case 4:
                    stringBuilder = new StringBuilder();
                    stringBuilder.append("ATT P").append(shotCount + 1).append("\n").append(elapsedSeconds).append("s");
                    interStatusItem.setTitle(String.valueOf(stringBuilder));
                    break;
            }
            elapsedSeconds++;
            lastPhase = interPhase;
            // Reschedules itself every second until phase 1 handling or stopAndFinish removes it
            // from uiHandler.
            uiHandler.postDelayed(this, 1000);
        }
    };

    //####################################################################################################
    public static class GeneralFragment extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Stores each widget in the activity's static fields so that handlePacket and
            // setGeneralEnabled can reach it after this view exists.
            View view = inflater.inflate(R.layout.fragment_general, container, false);

            //get UI elements
            luminosityRow = (TableRow) view.findViewById(R.id.luminosityrow);
            lumValue = (EditText) view.findViewById(R.id.lum_value);
            sensValue = (EditText) view.findViewById(R.id.sens_value);
            inhibitionBar = (SeekBar) view.findViewById(R.id.seekInhibition);
            prefocusCheck = (CheckBox) view.findViewById(R.id.checkPrefocus);
            extSensorCheck = (CheckBox) view.findViewById(R.id.checkExtSensor);
            extDelayBar = (SeekBar) view.findViewById(R.id.seekExtDelay);
            extDelayLabel = (TextView) view.findViewById(R.id.txtExtDelay);
            extDelayValue = (TextView) view.findViewById(R.id.valExtDelay);

            //configure listeners
            inhibitionBar.setMax(99);
            // The slider counts in 100 ms steps and sends only when the finger lifts, e.g.
            // progress 7 sends 700 with code 3.
            inhibitionBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    device.sendValue((byte) 3, (seekBar.getProgress() * 100));
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Progress 0 is pushed back to 1, so the minimum is 100 ms. That setProgress
                    // call fires this listener again with 1, which then updates the label.
                    if (progress == 0) {
                        inhibitionBar.setProgress(1);
                    } else {
                        TextView label = (TextView) view.findViewById(R.id.valInhibit);
                        label.setText(Integer.toString(progress * 100) + "ms");
                    }
                }
            });

            prefocusCheck.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Code 17 carries 1 when prefocus is checked and 0 otherwise.
                    device.sendValue((byte) 17, ((prefocusCheck.isChecked()) ? 1 : 0));
                }
            });

            extSensorCheck.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The delay controls follow the checkbox locally before code 5 reports the new
                    // state to the device.
                    extDelayBar.setEnabled(extSensorCheck.isChecked());
                    extDelayLabel.setEnabled(extSensorCheck.isChecked());
                    extDelayValue.setEnabled(extSensorCheck.isChecked());

                    device.sendValue((byte) 5, ((extSensorCheck.isChecked()) ? 1 : 0));
                }
            });

            // Delay range is 0..100 ms; the value goes out with code 4 only on release, while the
            // label follows every move.
            extDelayBar.setMax(100);
            extDelayBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    device.sendValue((byte) 4, (seekBar.getProgress()));
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    extDelayValue.setText(Integer.toString(progress) + "ms");
                }
            });
            return view;
        }
    }

    public static class IntervalFragment extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.fragment_inter, container, false);

            //get UI elements
            interStartBar = (SeekBar) view.findViewById(R.id.seekInterStart);
            interShutterBar = (SeekBar) view.findViewById(R.id.seekInterShutter);
            interIntervalBar = (SeekBar) view.findViewById(R.id.seekInterInterval);
            interNumberBar = (SeekBar) view.findViewById(R.id.seekInterNumber);
            interStartButton = (Button) view.findViewById(R.id.btnInterStart);

            //configure listeners
            interStartBar.setMax(60);
            // Each slider on this page sends on every progress change, including changes made by
            // handlePacket's setProgress, because fromUser is not checked.
            interStartBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    TextView textView = (TextView) view.findViewById(R.id.txtInterStart);
                    // Progress 0 is shown and sent as 1, so the start delay is at least 1 s; code
                    // 13 carries it.
                    textView.setText(Integer.toString((progress > 0) ? progress : 1) + " s");

                    device.sendValue((byte) 13, ((progress > 0) ? progress : 1));
                }
            });
            interShutterBar.setMax(60);
            interShutterBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    TextView textView = (TextView) view.findViewById(R.id.txtInterShutter);
                    // Same 1 s floor as the start delay; the shutter time goes out with code 11.
                    textView.setText(Integer.toString((progress > 0) ? progress : 1) + " s");

                    device.sendValue((byte) 11, ((progress > 0) ? progress : 1));
                }
            });
            interIntervalBar.setMax(300);
            interIntervalBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    TextView textView = (TextView) view.findViewById(R.id.txtInterInterval);
                    // Range 1..300 s after the floor; the period goes out with code 12.
                    textView.setText(Integer.toString((progress > 0) ? progress : 1) + " s");

                    device.sendValue((byte) 12, ((progress > 0) ? progress : 1));
                }
            });
            interNumberBar.setMax(99);
            interNumberBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    TextView label = (TextView) view.findViewById(R.id.txtInterNumber);
                    // Unlike the other sliders, 0 is kept: it is shown as "INF" and sent as 0 with
                    // code 10. shotLimit is updated so timerTask shows the same limit.
                    label.setText((progress > 0) ? Integer.toString(progress) : "INF");

                    device.sendValue((byte) 10, progress);
                    shotLimit = progress;
                }
            });
            // Start or stop depends on the button's current label, which handlePacket switches to
            // the stop text for phases 2-4 and back to the start text for phase 1.
            interStartButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 15 stops a running interval, 14 starts it
                    device.sendValue(((interStartButton.getText().toString().equals(getResources().getString(R.string.inter_stop))) ? (byte) 15 : (byte) 14), 0);
                }
            });
            return view;
        }
    }

    public static class LagFragment extends Fragment {
        /**
         * Each checkbox i adds or removes 2^i, so the total is the 8-bit number the boxes spell,
         * e.g. boxes 0 and 3 checked give 1 + 8 = 9.
         */
        int lagCount = 0;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.fragment_lag, container, false);
            //get UI elements
            lagStartButton = (Button) view.findViewById(R.id.btnStartLag);
            lagResultText = (TextView) view.findViewById(R.id.txtResult);
            lagCheck0 = (CheckBox) view.findViewById(R.id.checkBox0);
            lagCheck1 = (CheckBox) view.findViewById(R.id.checkBox1);
            lagCheck2 = (CheckBox) view.findViewById(R.id.checkBox2);
            lagCheck3 = (CheckBox) view.findViewById(R.id.checkBox3);
            lagCheck4 = (CheckBox) view.findViewById(R.id.checkBox4);
            lagCheck5 = (CheckBox) view.findViewById(R.id.checkBox5);
            lagCheck6 = (CheckBox) view.findViewById(R.id.checkBox6);
            lagCheck7 = (CheckBox) view.findViewById(R.id.checkBox7);

            //configure listeners
            lagStartButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Code 6 with value 0 starts a lag measurement on the device.
                    device.sendValue((byte) 6, 0);
                }
            });
            lagCheck0.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    lagCount += (isChecked ? 1 : -1);
                    lagResultText.setText(Integer.toString(lagCount));
                }
            });
            lagCheck1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    lagCount += (isChecked ? 2 : -2);
                    lagResultText.setText(Integer.toString(lagCount));
                }
            });
            lagCheck2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    lagCount += (isChecked ? 4 : -4);
                    lagResultText.setText(Integer.toString(lagCount));
                }
            });
            lagCheck3.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    lagCount += (isChecked ? 8 : -8);
                    lagResultText.setText(Integer.toString(lagCount));
                }
            });
            lagCheck4.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    lagCount += (isChecked ? 16 : -16);
                    lagResultText.setText(Integer.toString(lagCount));
                }
            });
            lagCheck5.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    lagCount += (isChecked ? 32 : -32);
                    lagResultText.setText(Integer.toString(lagCount));
                }
            });
            lagCheck6.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    lagCount += (isChecked ? 64 : -64);
                    lagResultText.setText(Integer.toString(lagCount));
                }
            });
            lagCheck7.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    lagCount += (isChecked ? 128 : -128);
                    lagResultText.setText(Integer.toString(lagCount));
                }
            });
            return view;
        }
    }

    public static class RemoteFragment extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.fragment_remotectrl, container, false);
            // Kept static so that onRemote can start and stop it.
            remoteChrono = (Chronometer) view.findViewById(R.id.chrono);
            return view;
        }
    }

    //######################### FRAGMENT ADAPTER #########################
    public static class TabPagerAdapter extends FragmentPagerAdapter {
        /**
         * Fixed four pages; the pager builds them through getItem, and onCreate sets an icon on
         * each of the four tabs.
         */
        private static int pageCount = 4;

        public TabPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int i) {
            // Page 2 depends on deviceType, which onCreate reads before it creates this adapter:
            // deviceType 1 gets the remote page and any other value the lag page. Indexes outside
            // 0..3 yield null.
            switch (i) {
                case 0:
                    return new GeneralFragment();

                case 1:
                    return new IntervalFragment();

                case 2:
                    if (deviceType == 1) {
                        return new RemoteFragment();
                    } else {
                        return new LagFragment();
                    }

                case 3:
                    return new ChecklistFragment();
            }

            return null;
        }

        @Override
        public int getCount() {
            return pageCount;
        }

        @Override
        public CharSequence getPageTitle(int i) {
            // Returning null leaves the tabs without text, so they show only the icons onCreate
            // sets.
            return null;
        }
    }

    //################################# DEVICE I/O #############################################################
    /* Message handler */
    private class MessageHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            // msg.what selects the event. For connection-state messages the state is in arg1, and
            // for received packets the bytes are in msg.obj.
            switch (msg.what) {
                case 1:    // connection state changed
                    switch (msg.arg1) {
                        case 3:    // connected
                            Log.d(logTag, "BT CONNECTED");
                            connected = true;
                            // Setting 5 stops the reconnect branch below from firing after a
                            // successful connection, so a later drop finishes the activity.
                            retryCount = 5;

                            // configure an LPTm module that has not been renamed yet
                            if ((deviceType == 1) && !deviceName.contains("M1-") && !deviceName.contains("M2-")) {
                                // Runs in command mode with 100 ms sleeps between commands, nine
                                // pauses and 900 ms in all. The sleeps block the thread this
                                // handler was created on in onCreate.
                                device.setCommandMode(true);
                                pause(100);
                                device.sendCommand("set sy p 0\r\n", 300);
                                pause(100);
                                device.sendCommand("set sy c h 0\r\n", 300);
                                pause(100);
                                device.sendCommand("set sy c p 0\r\n", 300);
                                pause(100);
                                device.sendCommand("set sy c e 0\r\n", 300);
                                pause(100);
                                device.sendCommand("adv\r\n", 300);
                                pause(100);
                                device.sendCommand("set sy a t 10\r\n", 300);
                                pause(100);
                                device.sendCommand("save\r\n", 300);
                                pause(100);
                                device.setCommandMode(false);
                                pause(100);
                            }

                            //wait for response (the device will take a while when initializing),
                            //abort anyway if no response received
                            connectHandler.removeCallbacks(connectTimeoutTask);
                            connectHandler.postDelayed(connectTimeoutTask, 5000);
                            device.sendCode((byte) -122);     //request hardware info
                            pollHandler.postDelayed(pollTask, 1000);
                            break;

                        case 2:    // connecting
                            Log.d(logTag, "BT CONNECTING...");
                            // Shows only one dialog, even if the connecting state is reported
                            // several times during retries.
                            if (connectDialog == null || !connectDialog.isShowing()) {
                                connectDialog = ProgressDialog.show(MainActivity.this, "", getString(R.string.progress_title), true);
                            }

                            connected = false;
                            connectHandler.removeCallbacks(connectTimeoutTask);
                            connectHandler.postDelayed(connectTimeoutTask, 30000);  //set timeout at 30s
                            break;

                        case 4:    // disconnected or unknown
                            Log.d(logTag, "BT DISCONNECTED or UNKNOWN");
                            //retry connection
                            if ((deviceType == 1) && (retryCount < 5)) {
                                // deviceType 1 starts from retryCount 0 and so gets up to five
                                // reconnect attempts before a connection succeeds; other device
                                // types finish at once.
                                retryCount++;
                                Log.d(logTag, "CONNECTION RETRY " + retryCount);
                                device.connect(deviceType, deviceAddress);
                            } else {
                                //exit
                                if (connectDialog != null && connectDialog.isShowing()) {
                                    connectDialog.dismiss();
                                }
                                stopAndFinish();
                            }
                            break;

                        // States 0 and 1 need no action.
                        case 0:
                        case 1:
                            break;
                    }
                    break;

                case 4:    // device name
                    Log.d(logTag, msg.getData().getString("device_name"));
                    break;

                case 5:    // toast
                    Log.d(logTag, "MESSAGE_TOAST");
                    Toast.makeText(getApplicationContext(), msg.getData().getString("toast"),
                            Toast.LENGTH_SHORT).show();
                    break;

                case 2:    // packet received
                    // Packet layout: byte 0 is the code, bytes 1-4 the value, and byte 5 a
                    // checksum equal to the byte-truncated sum of bytes 0-4. For example {-112, 0,
                    // 0, 0, 3} sums to -109, so byte 5 must be -109.
                    byte[] packet = (byte[]) msg.obj;

                    Log.d(logTag, "REC (len="+ packet.length +"):" + AppInfo.toHex(packet));
                    byte crc = (byte) (packet[0] + packet[1] +packet [2] + packet[3] + packet[4]);
                    if (crc == packet[5]) {
                        handlePacket(packet);
                    } else {
                        Log.e(logTag, "Invalid CRC");
                    }
                    break;

                case 3:    // packet written
                    break;
            }
        }
    }

    /**
     * Decodes one checksummed packet and applies it to the UI. Most codes carry a big-endian int
     * in bytes 1-4, but code -122 reads those bytes as two-digit pairs. Requests go out through
     * device.sendCode and their replies arrive here.
     */
    private void handlePacket(byte[] buffer) {
        byte[] bytes = new byte[4];
        int i;
        int value;
        bytes[0] = buffer[1];
        bytes[1] = buffer[2];
        bytes[2] = buffer[3];
        bytes[3] = buffer[4];
        // ByteBuffer reads big-endian by default, so bytes 0, 0, 1, 44 give 256 + 44 = 300.
        value = ByteBuffer.wrap(bytes).getInt();
        switch (buffer[0]) {
            case -112:    // battery level
                battLevel = value;

                // lptMode 1 reports the level on a doubled scale, e.g. 8 becomes 4. Levels 1-4
                // pick matching icons and anything else falls to the empty icon.
                if (lptMode == 1) {
                    battLevel /= 2;
                }
                switch (battLevel) {
                    case 4:
                        battIconItem.setIcon((charging ? R.drawable.batt4ch : R.drawable.batt4));
                        break;
                    case 3:
                        battIconItem.setIcon((charging ? R.drawable.batt3ch : R.drawable.batt3));
                        break;
                    case 2:
                        battIconItem.setIcon((charging ? R.drawable.batt2ch : R.drawable.batt2));
                        break;
                    case 1:
                        battIconItem.setIcon((charging ? R.drawable.batt1ch : R.drawable.batt1));
                        break;
                    default:
                        battIconItem.setIcon((charging ? R.drawable.batt0ch : R.drawable.batt0));
                        break;
                }
                break;

            case -128:    // battery charging
                // Redraws the icon using the last stored level with the new charging flag.
                charging = (value != 0);
                switch (battLevel) {
                    case 4:
                        battIconItem.setIcon((charging ? R.drawable.batt4ch : R.drawable.batt4));
                        break;
                    case 3:
                        battIconItem.setIcon((charging ? R.drawable.batt3ch : R.drawable.batt3));
                        break;
                    case 2:
                        battIconItem.setIcon((charging ? R.drawable.batt2ch : R.drawable.batt2));
                        break;
                    case 1:
                        battIconItem.setIcon((charging ? R.drawable.batt1ch : R.drawable.batt1));
                        break;
                    default:
                        battIconItem.setIcon((charging ? R.drawable.batt0ch : R.drawable.batt0));
                        break;
                }
                break;
            case 9:
            case -121:    // luminosity
                // For deviceType 0 the received value is looked up in lumTable and its index
                // shown. If no entry matches, the field and lumIndex stay unchanged. Other devices
                // show the value as is.
                if (deviceType == 0) {
                    for (i = 0; i < 6; i++) {
                        if (lumTable[i] == value) {
                            lumValue.setText(String.valueOf(i));
                            lumIndex = i;
                            break;
                        }
                    }
                } else {
                    lumValue.setText(String.valueOf(value));
                }
                break;
            case 16:
            case -114:    // sensitivity
                sensValue.setText(String.valueOf(value));
                break;
            case -113:    // prefocus
                prefocusCheck.setChecked(value == 1);
                break;
            case -123:    // external sensor
                if (value != 0) {
                    extSensorOn = true;
                    extSensorCheck.setChecked(true);
                    extDelayBar.setEnabled(true);
                    extDelayLabel.setEnabled(true);
                    extDelayValue.setEnabled(true);
                } else {
                    extSensorOn = false;
                    extSensorCheck.setChecked(false);
                    extDelayBar.setEnabled(false);
                    extDelayLabel.setEnabled(false);
                    extDelayValue.setEnabled(false);
                }
                break;
            case -124:    // external sensor delay
                // Values above 100 are shown as 100, the slider's maximum.
                extDelayBar.setProgress((value < 100) ? (value) : 100);
                break;
            case -125:    // inhibition
                // The device sends milliseconds and the slider counts hundreds, e.g. 750 gives
                // progress 7 (700 ms).
                i = value / 100;
                inhibitionBar.setProgress((i < 100) ? i : 100);
                break;
            case -117:    // interval start delay
                // setProgress also fires IntervalFragment's listener when the value changes, which
                // echoes the value back to the device.
                interStartBar.setProgress(value);
                break;
            case -119:    // interval shutter time
                interShutterBar.setProgress(value);
                break;
            case -118:    // interval period
                interIntervalBar.setProgress(value);
                break;
            case -120:    // shot limit
                interNumberBar.setProgress(value);
                // Also updates shotLimit so timerTask's "P n/limit" text matches the device.
                shotLimit = value;
                break;
            case -115:    // shot count
                shotCount = value;
                break;
            case -116:    // interval phase
                interPhase = value;
                switch (interPhase) {
                    // Phase 1 ends a run: it restores the start label, stops the timer, clears the
                    // status title, unlocks the tabs and resets the seconds.
                    case 1:
                        running = false;
                        interStartButton.setText(R.string.inter_start);
                        uiHandler.removeCallbacks(timerTask);
                        interStatusItem.setTitle("");
                        setTabsEnabled(true);
                        elapsedSeconds = 0;
                        switch (interMode) {
                            case 0:
                                setGeneralEnabled(true);
                                break;
                            case 1:
                                setTabsEnabled(true);
                                break;
                            default:
                                setLagEnabled(true);
                        }
                        break;
                    // Phases 2-4 lock the tabs, which also jumps to the interval page, and restart
                    // timerTask at once. Phases 2 and 4 also set running, which stops page changes
                    // from re-requesting settings.
                    case 2:
                        running = true;
                        interStartButton.setText(R.string.inter_stop);
                        setTabsEnabled(false);
                        uiHandler.removeCallbacks(timerTask);
                        uiHandler.postDelayed(timerTask, 0);
                        switch (interMode) {
                            case 0:
                                setGeneralEnabled(false);
                                break;
                            case 1:
                                setTabsEnabled(false);
                                break;
                            default:
                                setLagEnabled(false);
                        }
                        break;
                    case 3:
                        interStartButton.setText(R.string.inter_stop);
                        setTabsEnabled(false);
                        uiHandler.removeCallbacks(timerTask);
                        uiHandler.postDelayed(timerTask, 0);
                        switch (interMode) {
                            case 0:
                                setGeneralEnabled(false);
                                break;
                            case 1:
                                setTabsEnabled(false);
                                break;
                            default:
                                setLagEnabled(false);
                        }
                        break;
                    case 4:
                        running = true;
                        interStartButton.setText(R.string.inter_stop);
                        setTabsEnabled(false);
                        uiHandler.removeCallbacks(timerTask);
                        uiHandler.postDelayed(timerTask, 0);
                        switch (interMode) {
                            case 0:
                                setGeneralEnabled(false);
                                break;
                            case 1:
                                setTabsEnabled(false);
                                break;
                            default:
                                setLagEnabled(false);
                        }
                }
                break;

            case -122:    // hardware model and firmware
                String appString;
                MenuItem devName = optionsMenu.findItem(R.id.devName);
                // Bytes are read unsigned in pairs, e.g. bytes 0, 2, 1, 5 give hwModel 2 and
                // firmwareMinor 15, later shown as "Firm.\nv2.15".
                hwModel = (buffer[1] & 0xff) * 10 + (buffer[2] & 0xff);
                firmwareMinor = (buffer[3] & 0xff) * 10 + (buffer[4] & 0xff);
                appString = "N/A";
                // deviceType 0 with model 1 or 2 gives lptMode 1 or 2, and deviceType 1 with model
                // 1 or 2 gives lptMode 3 or 4. Any other model resets hwModel to 0 and leaves
                // lptMode and the "N/A" title as they are.
                if ((hwModel == 1) || (hwModel == 2)) {
                    if ((deviceType == 0) && (hwModel == 1)) {
                        lptMode = 1;
                        appString = "LPT1\n" + deviceName;
                    } else if ((deviceType == 0) && (hwModel == 2)) {
                        lptMode = 2;
                        appString = "LPT2\n" + deviceName;
                    } else if ((deviceType == 1) && (hwModel == 1)) {
                        lptMode = 3;
                        appString = "LPTM\n" + deviceName;
                    } else if ((deviceType == 1) && (hwModel == 2)) {
                        lptMode = 4;
                        appString = "LPTM2\n" + deviceName;
                    }
                } else {
                    hwModel = 0;
                }

                if (lptMode == 3) {    //lptm
                    extSensorCheck.setVisibility(View.INVISIBLE);
                    extDelayBar.setVisibility(View.INVISIBLE);
                    extDelayLabel.setVisibility(View.INVISIBLE);
                    extDelayValue.setVisibility(View.INVISIBLE);
                    // A name without "M1-" is rewritten on the module in command mode. The local
                    // name and title then swap "AMS" for "M1" so the display matches without
                    // reconnecting.
                    if (!deviceName.contains("M1-")) {
                        device.setCommandMode(true);
                        pause(50);
                        device.sendCommand("set sy d n M1-####\r\n", 150);
                        pause(50);
                        device.sendCommand("save\r\n", 200);
                        pause(50);
                        device.setCommandMode(false);
                        deviceName = deviceName.replaceAll("AMS", "M1");
                        appString = appString.replaceAll("LPTM\nAMS", "LPTM\nM1");
                    }
                    // Reads the newest firmware number for this model from the bundled notes.
                    loadReleaseNotes();
                } else if (lptMode == 4) {    //lptm2
                    battIconItem.setVisible(false);
                    extSensorCheck.setVisibility(View.INVISIBLE);
                    extDelayBar.setVisibility(View.INVISIBLE);
                    extDelayLabel.setVisibility(View.INVISIBLE);
                    extDelayValue.setVisibility(View.INVISIBLE);
                    luminosityRow.setVisibility(View.INVISIBLE);

                    //rename the module if required
                    if (!deviceName.contains("M2-")) {
                        // Same rename as for lptMode 3 but with the "M2-" prefix and without
                        // pauses between the commands.
                        device.setCommandMode(true);
                        device.sendCommand("set sy d n M2-####\r\n", 150);
                        device.sendCommand("set ua b 9600\r\n", 150);
                        device.sendCommand("save\r\n", 200);
                        device.setCommandMode(false);
                        deviceName = deviceName.replaceAll("AMS", "M2");
                        appString = appString.replaceAll("LPTM2\nAMS", "LPTM2\nM2");
                    }
                    loadReleaseNotes();

                    // Opens the update dialog when the bundled firmware number is higher than the
                    // device's, e.g. notes starting with 17 and a device reporting 15.
                    if ((latestFirmware != "?" ) && (firmwareMinor < Integer.parseInt(latestFirmware))) {
                        refreshFirmware();
                    }
                } else if (lptMode == 2) {    //lpt2
                    extSensorCheck.setVisibility(View.VISIBLE);
                    extDelayBar.setVisibility(View.VISIBLE);
                    extDelayLabel.setVisibility(View.VISIBLE);
                    extDelayValue.setVisibility(View.VISIBLE);
                } else if (lptMode == 1) {    //lpt1
                    luminosityRow.setVisibility(View.INVISIBLE);
                    extSensorCheck.setVisibility(View.VISIBLE);
                    extDelayBar.setVisibility(View.VISIBLE);
                    extDelayLabel.setVisibility(View.VISIBLE);
                    extDelayValue.setVisibility(View.VISIBLE);
                }
                devName.setTitle(appString);

                //update firmware panel
                String firmString = "Firm.\nv" + Integer.toString(hwModel) + "." + Integer.toString(firmwareMinor);
                firmwareItem.setTitle(firmString);
                // Once the device is identified, requests battery, charging, luminosity,
                // sensitivity, inhibition and prefocus. The external-sensor pair is requested only
                // for deviceType 0.
                device.sendCode((byte) -112);
                device.sendCode((byte) -128);
                device.sendCode((byte) -121);
                device.sendCode((byte) -114);
                device.sendCode((byte) -125);
                device.sendCode((byte) -113);
                if (deviceType == 0) {
                    device.sendCode((byte) -123);
                    device.sendCode((byte) -124);
                }
                //clear timers
                connectHandler.removeCallbacks(connectTimeoutTask);
                //dismiss progress dialog
                if (connectDialog != null && connectDialog.isShowing()) {
                    connectDialog.dismiss();
                }

                //stop timer, no need to poll anymore
                pollHandler.removeCallbacks(pollTask);
                break;

            // These codes, and any code not listed above, are ignored.
            case -127:
            case -126:
            case -111:
            default:
                break;
        }
    }

    private void showInfo() {
        // Posts to the UI thread so it can also be called from a non-UI thread.
        runOnUiThread(new Runnable() {
            public void run() {
                AppInfo.showInfo(MainActivity.this);
            }
        });
    }

    private void refreshFirmware() {
        runOnUiThread(new Runnable() {
            public void run() {
                // Builds the dialog anew on each call and keeps its widgets in static fields that
                // updateFirmware and resetTask use.
                View view = getLayoutInflater().inflate(R.layout.dialog_firmware, null);
                firmStatusText = (TextView) view.findViewById(R.id.firmStatus);
                firmProgress = (ProgressBar) view.findViewById(R.id.firmProgress);
                firmUpdateButton = (Button) view.findViewById(R.id.firmUpdate);
                TextView notes = (TextView) view.findViewById(R.id.firmNotes);
                // the release notes are the lines after the first one
                Scanner scanner = new Scanner(getResources().openRawResource(R.raw.lptm2_releasenotes)).useDelimiter("\\A");
                // The "\\A" delimiter reads the whole resource as one token; an empty resource
                // gives "". With no newline, indexOf returns -1, so the +1 shows the whole text.
                String text = scanner.hasNext() ? scanner.next() : "";
                notes.setText(text.substring(text.indexOf('\n') + 1));
                scanner.close();

                firmUpdateButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        updateFirmware();
                    }
                });
                String firmString = "v" + Integer.toString(hwModel) + "." + Integer.toString(firmwareMinor);
                // The message shows the device version next to latestFirmware, which may still be
                // "?" if the notes were not read.
                firmDialog = new AlertDialog.Builder(MainActivity.this)
                        .setTitle(R.string.firm_title)
                        .setMessage(getString(R.string.firm_info, firmString, latestFirmware))
                        .setView(view)
                        .create();
                firmDialog.show();
            }
        });
    }

    /**
     * Sends the firmware image: one packet whose value is the image's length under code 18 (used
     * by no other command), then the raw image in bufferSize pieces.
     */
    private void updateFirmware() {
        // The dialog is made non-cancelable and the screen kept on so the send is not interrupted;
        // resetTask clears both flags afterwards.
        firmUpdating = true;
        firmDialog.setCancelable(false);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_IGNORE_CHEEK_PRESSES);
        firmUpdateButton.setVisibility(View.GONE);
        firmProgress.setVisibility(View.VISIBLE);
        firmStatusText.setVisibility(View.VISIBLE);
        firmStatusText.setText(R.string.firm_sending);

        // Runs on a background thread: it reads the whole resource into memory, then sends the
        // length with code 18, then the chunks. For example, 2500 bytes go out as 1024, 1024 and
        // 452, and the progress bar reaches 2500.
        new Thread(new Runnable() {
            public void run() {
                ByteArrayOutputStream image = new ByteArrayOutputStream();
                byte[] buffer = new byte[bufferSize];
                int n;
                try {
                    InputStream inputStream = getResources().openRawResource(R.raw.lptm2_firmware);
                    while ((n = inputStream.read(buffer)) > 0) {
                        image.write(buffer, 0, n);
                    }
                    inputStream.close();
                } catch (Exception e) {
                    Log.e(logTag, "Error reading the firmware image");
                }
                final byte[] data = image.toByteArray();
                firmProgress.setMax(data.length);
                device.sendValue((byte) 18, data.length);
                for (int sent = 0; sent < data.length; sent += bufferSize) {
                    n = Math.min(bufferSize, data.length - sent);
                    device.sendBytes(Arrays.copyOfRange(data, sent, sent + n), n);
                    firmProgress.setProgress(sent + n);
                }
                // The done text is shown on the UI thread, and 2 s later resetTask closes the
                // dialog and finishes the activity, so the device must reconnect afterwards.
                runOnUiThread(new Runnable() {
                    public void run() {
                        firmStatusText.setText(R.string.firm_done);
                        finishHandler.postDelayed(resetTask, 2000);
                    }
                });
            }
        }).start();
    }

    /**
     * Picks the notes by name prefix or lptMode. If neither matches, or the first line is not an
     * integer, latestFirmware keeps its previous value, and a parse error is only logged.
     */
    private void loadReleaseNotes() {
        InputStream inputStream = null;
        Resources res;

        try {
            res = getResources();
            if (deviceName.contains("M1-") || (lptMode == 3)) {
               inputStream = res.openRawResource(R.raw.lptm1_releasenotes);
            } else if (deviceName.contains("M2-") || (lptMode == 4)) {
               inputStream = res.openRawResource(R.raw.lptm2_releasenotes);
            }
            if (inputStream != null) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                // Parsing and re-printing normalizes the number, e.g. a first line "017" becomes
                // "17".
                latestFirmware = String.valueOf(Integer.parseInt(reader.readLine()));    //first line holds the latest firmware revision
                reader.close();
            }
        } catch(Exception e) {
            Log.e(logTag, "Error reading release notes");
        }
    }

    /**
     * Closes the connection first, then removes every pending timer callback so none runs after
     * finish. retryCount returns to 0 for the next connection.
     */
    private void stopAndFinish() {
        device.disconnect();
        device.release();

        //reset counters and stop timers
        elapsedSeconds = 0;
        uiHandler.removeCallbacks(timerTask);
        connectHandler.removeCallbacks(connectTimeoutTask);
        pollHandler.removeCallbacks(pollTask);
        retryCount = 0;
        finish();
    }

    private void setGeneralEnabled(boolean state) {
        // lptMode 1 keeps luminosity disabled even when enabling; the delay controls are enabled
        // only while the external sensor is on.
        lumValue.setEnabled((lptMode == 1) ? false : state);
        sensValue.setEnabled(state);
        inhibitionBar.setEnabled(state);
        prefocusCheck.setEnabled(state);
        extSensorCheck.setEnabled(state);
        extDelayBar.setEnabled((extSensorOn) ? state : false);
        extDelayLabel.setEnabled((extSensorOn) ? state : false);
        extDelayValue.setEnabled((extSensorOn) ? state : false);
    }

    private void setTabsEnabled(boolean state) {
        // The tab strip is taken as the TabLayout's first child, and clicks are blocked on each
        // tab view inside it.
        TabLayout tabLayout = (TabLayout) findViewById(R.id.tablayout);


        LinearLayout tabStrip = (LinearLayout) tabLayout.getChildAt(0);

        // Before locking, the interval page (tab 1) is selected so the user stays on the running
        // timer.
        if (!state) {
            tabLayout.getTabAt(1).select();
        }

        tabStrip.setEnabled(state);
        for (int i = 0; i < tabStrip.getChildCount(); i++) {
            tabStrip.getChildAt(i).setClickable(state);
        }

        // The interval sliders are locked too so settings cannot change during a run.
        interStartBar.setEnabled(state);
        interShutterBar.setEnabled(state);
        interIntervalBar.setEnabled(state);
        interNumberBar.setEnabled(state);
    }

    private void pause(int ms) {
        try {
            // Blocks the calling thread; an interrupt only prints the stack trace and returns
            // early.
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    private void setLagEnabled(boolean state) {
        lagStartButton.setEnabled(state);
        lagCheck0.setEnabled(state);
        lagCheck1.setEnabled(state);
        lagCheck2.setEnabled(state);
        lagCheck3.setEnabled(state);
        lagCheck4.setEnabled(state);
        lagCheck5.setEnabled(state);
        lagCheck6.setEnabled(state);
        lagCheck7.setEnabled(state);
    }

    @Override
    public void onBackPressed() {
        //back is ignored while a firmware update is running
        if (!firmUpdating) {
            // super is not called, so leaving goes through stopAndFinish and the connection is
            // closed before the activity ends.
            stopAndFinish();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            return;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Stores this activity in a static field.
        appContext = this;
        AppInfo.init(lumTable);

        final Intent intent = getIntent();    //receive bluetooth address
        deviceType = intent.getIntExtra("DEVICE TYPE", 0); //0=LPT*, 1=LPTm*
        deviceName = intent.getStringExtra("DEVICE_NAME");
        deviceAddress = intent.getStringExtra("DEVICE_ADDRESS");
        retryCount = 0;
        // The adapter is created after deviceType is read, because its getItem chooses page 2 from
        // it.
        ViewPager viewPager = (ViewPager) findViewById(R.id.pager);
        pagerAdapter = new TabPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.mipmap.lptcontrol_icon);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showInfo();
            }
        });

        final TabLayout tabLayout = (TabLayout) findViewById(R.id.tablayout);
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.getTabAt(0)
                .setIcon(R.drawable.settings);
        tabLayout.getTabAt(1)
                .setIcon(R.drawable.timer);
        // Tab 2's icon matches the page that getItem puts there for this deviceType.
        tabLayout.getTabAt(2)
                .setIcon((deviceType == 1) ? R.drawable.remote : R.drawable.performance);
        tabLayout.getTabAt(3)
                .setIcon(R.drawable.checklist);

        //BT connection
        messageHandler = new MessageHandler();
        // The handler is created on this thread, so connection events and packets are handled on
        // it.
        device = new DeviceConnection(this, messageHandler);

        connectHandler = new Handler();
        connectTimeoutTask = new Runnable() {
            @Override
            public void run() {
                if (connectDialog != null && connectDialog.isShowing()) {
                    connectDialog.dismiss();
                }
                pollHandler.removeCallbacks(pollTask);
                //check if bluetooth transmission occurred
                if ((connected) && (deviceType == 1) && ((deviceName.contains("M2-")) || (lptMode == 4))) {

                    extSensorCheck.setVisibility(View.INVISIBLE);
                    extDelayBar.setVisibility(View.INVISIBLE);
                    extDelayLabel.setVisibility(View.INVISIBLE);
                    extDelayValue.setVisibility(View.INVISIBLE);

                    loadReleaseNotes();
                    refreshFirmware();
                    return;
                }
                stopAndFinish();
            }
        };

        pollHandler = new Handler();
        pollTask = new Runnable() {
            @Override
            public void run() {
                // Re-sends the hardware request every 500 ms until hwModel becomes nonzero.
                // handlePacket and the timeout task also remove it.
                if (hwModel == 0) {
                    device.sendCode((byte) -122);
                    pollHandler.postDelayed(pollTask, 500);
                }
            }
        };

        finishHandler = new Handler();
        // Runs 2 s after a firmware send: it restores the dialog widgets and window flags, clears
        // firmUpdating and leaves the activity.
        resetTask = new Runnable() {
            public void run() {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_IGNORE_CHEEK_PRESSES);
                firmProgress.setVisibility(View.GONE);
                firmProgress.setProgress(0);
                firmUpdateButton.setVisibility(View.VISIBLE);
                firmStatusText.setVisibility(View.GONE);
                firmStatusText.setText("");

                firmDialog.cancel();
                firmUpdating = false;
                stopAndFinish();
            }
        };
        retryHandler = new Handler();
        connectTask = new Runnable() {
            @Override
            public void run() {
                // Posted from onResume; the same connect call is repeated by the retry branch in
                // MessageHandler.
                device.connect(deviceType, deviceAddress);
            }
        };

        //---------------------------- LISTENERS ----------------------------------------
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // When no run is active, opening a page refreshes its values from the device. Page
                // 0 requests the general settings, adds the external-sensor pair only for lptMode
                // 1 and 2, and hides rows the model lacks.
                switch (position) {
                    case 0:
                        if (!running) {
                            device.sendCode((byte) -121);
                            device.sendCode((byte) -114);
                            device.sendCode((byte) -125);
                            device.sendCode((byte) -113);
                            if ((lptMode == 3) || (lptMode == 4)) {
                                extSensorCheck.setVisibility(View.INVISIBLE);
                                extDelayBar.setVisibility(View.INVISIBLE);
                                extDelayLabel.setVisibility(View.INVISIBLE);
                                extDelayValue.setVisibility(View.INVISIBLE);
                                if (lptMode == 4) luminosityRow.setVisibility(View.INVISIBLE);
                            } else {    //lpt1, lpt2
                                device.sendCode((byte) -123);
                                device.sendCode((byte) -124);
                                if (lptMode == 1) luminosityRow.setVisibility(View.INVISIBLE);
                            }
                        }
                        break;
                    case 1:
                        if (!running) {
                            // Requests phase, start delay, shutter, period and shot limit; the
                            // replies move the sliders through handlePacket.
                            device.sendCode((byte) -116);
                            device.sendCode((byte) -117);
                            device.sendCode((byte) -119);
                            device.sendCode((byte) -118);
                            device.sendCode((byte) -120);
                        }
                        break;
                    default:
                        if (!running) {

                        }
                        break;
                }
                Log.d(logTag, "Page " + position + " selected");
            }
        });
    }

    //#################################### MENU ######################################
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_tab, menu);
        // Stores the items that handlePacket and timerTask write to. The device title set here is
        // provisional until the hardware reply replaces it.
        optionsMenu = menu;
        battIconItem = optionsMenu.findItem(R.id.battIcon);
        firmwareItem = optionsMenu.findItem(R.id.firmTxt);
        interStatusItem = optionsMenu.findItem(R.id.interStat);

        MenuItem devName = optionsMenu.findItem(R.id.devName);
        String appString;
        if (deviceType == 0) {
            appString = "LPT/LPT2\n";
        } else {
            if (deviceName.contains("M1")) {
                appString = "LPTm\n";
            } else {
                if (deviceName.contains("M2")) {
                    appString = "LPTm2\n";
                } else {
                    appString = "LPTm/LPTm2\n";
                }
            }
        }
        appString += deviceName;
        // Names containing "M2" hide the battery icon from the start, as handlePacket does later
        // for lptMode 4.
        if (deviceName.contains("M2"))
            battIconItem.setVisible(false);
        devName.setTitle(appString);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismisses any dialog still open so it does not outlive the activity's window.
        if (firmDialog != null) {
            firmDialog.dismiss();
        }
        if (connectDialog != null) {
            connectDialog.dismiss();
        }
    }

    //-------- GENERAL SCREEN --------------
    public void onLumDown(View view) {
        // Keeps the index in 1..5, e.g. index 1 stays 1. The field itself updates only when the
        // device answers with code 9 or -121.
        lumIndex = (lumIndex > 1) ? (lumIndex - 1) : 1;
        // deviceType 0 sends the lumTable entry for the index, and other devices send the index
        // itself.
        device.sendValue((byte) 9, ((deviceType == 0) ? lumTable[lumIndex] : lumIndex));
    }

    public void onLumUp(View view) {
        lumIndex = (lumIndex < 5) ? (lumIndex + 1) : 5;
        device.sendValue((byte) 9, ((deviceType == 0) ? lumTable[lumIndex] : lumIndex));
    }

    public void onSensDown(View view) {
        // Starts from the number shown in the field and does not go below 0; the new value goes
        // out with code 16.
        int i = Integer.parseInt(sensValue.getText().toString());
        i = (i > 0) ? i - 1 : 0;
        device.sendValue((byte) 16, i);
    }

    public void onSensUp(View view) {
        int i = Integer.parseInt(sensValue.getText().toString());
        // The upper limit is 4 for deviceType 0 and 2 otherwise, e.g. 2 stays 2 on a deviceType 1
        // device.
        i = (deviceType == 0) ? ((i < 4) ? (i + 1) : 4) : ((i < 2) ? (i + 1) : 2);
        device.sendValue((byte) 16, i);
    }

    //------------- REMOTE FUNCTIONS --------------
    public void onRemote(View v) {
        ImageButton button = (ImageButton) v.findViewById(R.id.btnRemote);

        // Toggles between press (code 7, value 1) and release (code 8). The chronometer restarts
        // from zero on each press.
        if (!remoteOn) {    //shutter press
            remoteOn = true;
            button.setImageResource(R.drawable.record_on);
            device.sendValue((byte) 7, 1);
            remoteChrono.setBase(SystemClock.elapsedRealtime());
            remoteChrono.start();
        } else {    //shutter release
            remoteOn = false;
            button.setImageResource(R.drawable.record);
            device.sendValue((byte) 8, 0);
            remoteChrono.stop();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each resume schedules a connect 100 ms later.
        retryHandler.postDelayed(connectTask, 100);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Tapping the firmware item reopens the update dialog, but only for deviceType 1 devices
        // named with "M2-" or identified as lptMode 4.
        if ((id == R.id.firmTxt) && (deviceType == 1) && ((deviceName.contains("M2-")) || (lptMode == 4)))
            refreshFirmware();

        return super.onOptionsItemSelected(item);
    }
}
