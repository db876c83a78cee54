// STAND-IN: the camera trigger device (LPT, LPTm, LPTm2) is hardware that no machine here has.
// This plain stand-in answers on the app's Bluetooth socket under Robolectric as the device would,
// from registers of its own. It is not the device's firmware and serves the start and the tests.
package com.callatia.lptcontrol;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class StandInDevice {
    /** the code under which the app announces a firmware image of that many raw bytes */
    static final int FIRMWARE = 18;
    // request code -> the setting code whose register answers it
    private static final Map<Integer, Integer> SETTING_OF = new HashMap<>();
    static {
        int[][] pairs = {{-125, 3}, {-124, 4}, {-123, 5}, {-121, 9}, {-120, 10}, {-119, 11},
                {-118, 12}, {-117, 13}, {-114, 16}, {-113, 17}};
        for (int[] pair : pairs) {
            SETTING_OF.put(pair[0], pair[1]);
        }
    }

    public final BluetoothDevice bluetoothDevice;
    public final BluetoothSocket socket;
    private final String address;
    private final int model;
    private final int firmware;
    /** registers by code: the settings, and -112 battery level, -128 charging, -115 shots, -116 phase */
    public final Map<Integer, Integer> registers = new ConcurrentHashMap<>();
    /** every packet received, as {code, value} */
    public final List<int[]> received = new ArrayList<>();
    public final List<String> commands = new ArrayList<>();
    private final List<byte[]> pending = new ArrayList<>();
    /** a silent device takes every packet and answers none */
    public volatile boolean silent;
    public volatile int firmwareBytes;
    /** the length of one of the device's seconds, scaled down for a quick run */
    public volatile int secondMillis = 1000;
    private volatile boolean running = true;
    private boolean commandMode;
    private int firmwareExpected;
    private long nextStep = Long.MAX_VALUE;

    /** Pairs a device of that name, address, model and firmware revision with the turned-on adapter. */
    public StandInDevice(String name, String address, int model, int firmware) throws IOException {
        this.address = address;
        this.model = model;
        this.firmware = firmware;
        int[][] defaults = {{3, 500}, {4, 10}, {5, 0}, {9, 2}, {10, 0}, {11, 1}, {12, 2}, {13, 1},
                {16, 1}, {17, 0}, {-112, 3}, {-128, 0}, {-115, 0}, {-116, 1}};
        for (int[] pair : defaults) {
            registers.put(pair[0], pair[1]);
        }
        // the phone's user has turned Bluetooth on and allowed the app to use it
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        bluetoothDevice = adapter.getRemoteDevice(address);
        shadowOf(bluetoothDevice).setName(name);
        Set<BluetoothDevice> bonded = new HashSet<>(adapter.getBondedDevices());
        bonded.add(bluetoothDevice);
        shadowOf(adapter).setBondedDevices(bonded);
        socket = bluetoothDevice.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        final InputStream in = shadowOf(socket).getOutputStreamSink();
        final OutputStream out = shadowOf(socket).getInputStreamFeeder();
        // One thread reads and writes, so that both pipes keep a live end.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                serve(in, out);
            }
        }, "stand-in " + name);
        thread.setDaemon(true);
        thread.start();
    }

    public String getName() {
        return bluetoothDevice.getName();
    }

    /** Sets a register and reports it to the app, as the device does for battery and charging. */
    public synchronized void report(int code, int value) {
        registers.put(SETTING_OF.getOrDefault(code, code), value);
        push(packet(code, value));
    }

    /** Sends these bytes to the app as they are. */
    public synchronized void push(byte[] bytes) {
        pending.add(bytes);
    }

    public synchronized int value(int code) {
        return registers.get(code);
    }

    public void stop() {
        running = false;
    }

    private void serve(InputStream in, OutputStream out) {
        byte[] packet = new byte[6];
        int size = 0;
        StringBuilder line = new StringBuilder();
        try {
            while (running) {
                synchronized (this) {
                    for (byte[] bytes : pending) {
                        out.write(bytes);
                    }
                    pending.clear();
                    if (System.currentTimeMillis() >= nextStep) {
                        step(out);
                    }
                }
                if (in.available() == 0) {
                    Thread.sleep(2);
                    continue;
                }
                int b = in.read();
                synchronized (this) {
                    if (firmwareExpected > 0) {
                        firmwareBytes++;
                        firmwareExpected--;
                    } else if (commandMode) {
                        if (b == '\n') {
                            command(out, line.toString().trim());
                            line.setLength(0);
                        } else {
                            line.append((char) b);
                        }
                    } else {
                        packet[size++] = (byte) b;
                        if (size == 6) {
                            size = 0;
                            if (new String(packet, "US-ASCII").equals("^#^$^%")) {
                                commandMode = true;
                                reply(out, "CMD");
                            } else {
                                packet(out, packet);
                            }
                        }
                    }
                }
            }
        } catch (IOException | InterruptedException e) {
            // the app closed its end, or the run ended
        }
    }

    private void packet(OutputStream out, byte[] packet) throws IOException {
        if ((byte) (packet[0] + packet[1] + packet[2] + packet[3] + packet[4]) != packet[5]) {
            return;    // a bad checksum: dropped
        }
        int code = packet[0];
        int value = ByteBuffer.wrap(packet, 1, 4).getInt();
        received.add(new int[]{code, value});
        if (silent) {
            return;
        }
        if (code == -122) {
            // model and firmware as two pairs of decimal digits
            send(out, code, ((model / 10) << 24) | ((model % 10) << 16) | ((firmware / 10) << 8) | (firmware % 10));
        } else if (code < 0) {
            Integer register = registers.get(SETTING_OF.getOrDefault(code, code));
            if (register != null) {
                send(out, code, register);
            }
        } else {
            registers.put(code, value);
            send(out, code, value);
            if (code == FIRMWARE) {
                firmwareExpected = value;
            } else if (code == 14) {
                registers.put(-115, 0);
                phase(out, 2, registers.get(13));
            } else if (code == 15) {
                phase(out, 1, 0);
            }
        }
    }

    /** The interval runs: start delay (phase 2), shots (3) of the shutter time, pauses (4) between. */
    private void step(OutputStream out) throws IOException {
        int phase = registers.get(-116);
        int shots = registers.get(-115);
        int limit = registers.get(10);
        if (phase == 3 && limit != 0 && shots >= limit) {
            phase(out, 1, 0);
        } else if (phase == 3) {
            phase(out, 4, Math.max(registers.get(12) - registers.get(11), 1));
        } else {
            registers.put(-115, shots + 1);
            send(out, -115, shots + 1);
            phase(out, 3, registers.get(11));
        }
    }

    private void phase(OutputStream out, int phase, int seconds) throws IOException {
        registers.put(-116, phase);
        send(out, -116, phase);
        nextStep = (phase == 1) ? Long.MAX_VALUE : System.currentTimeMillis() + (long) seconds * secondMillis;
    }

    private void command(OutputStream out, String command) throws IOException {
        commands.add(command);
        if (command.equals("exit")) {
            commandMode = false;
            reply(out, "END");
            return;
        }
        if (command.startsWith("set sy d n ")) {
            String suffix = address.replace(":", "");
            shadowOf(bluetoothDevice).setName(command.substring(11).replace("####", suffix.substring(suffix.length() - 4)));
        }
        reply(out, "AOK");
    }

    private void reply(OutputStream out, String text) throws IOException {
        out.write((text + "\r\n").getBytes("US-ASCII"));
        out.flush();
    }

    private void send(OutputStream out, int code, int value) throws IOException {
        out.write(packet(code, value));
        out.flush();
    }

    /** A packet: the code, the value big-endian and the checksum, the sum of bytes 0 to 4. */
    public static byte[] packet(int code, int value) {
        byte[] packet = new byte[6];
        packet[0] = (byte) code;
        ByteBuffer.wrap(packet, 1, 4).putInt(value);
        packet[5] = (byte) (packet[0] + packet[1] + packet[2] + packet[3] + packet[4]);
        return packet;
    }
}
