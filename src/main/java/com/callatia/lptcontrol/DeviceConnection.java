/*
 * Runs one Bluetooth serial link at a time and turns it into messages for the UI handler. connect
 * closes any earlier link and starts a thread that opens the socket, publishes the socket and its
 * output under this object's lock, and then reads until the stream ends. That thread is the link's
 * identity: close clears linkThread, so a thread that finds itself no longer current exits
 * quietly, and only a link that ends on its own reports a toast and the disconnected state.
 * Writers on any thread share the published output through writeLock. setCommandMode switches the
 * reader between six-byte packets and text reply lines that sendCommand waits for.
 */
package com.callatia.lptcontrol;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.callatia.lptcontrol.packet.Packet;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The Bluetooth serial link to the trigger device. It reports to the handler: what 1 = state
 * change (arg1 2 connecting, 3 connected, 4 disconnected), 2 = packet received (obj = the 6
 * bytes), 3 = packet written, 4 = device name (key device_name), 5 = toast (key toast).
 */
public class DeviceConnection {
    private final static String logTag = "DeviceConnection";
    /**
     * The well-known Serial Port Profile UUID that RFCOMM serial modules advertise.
     */
    private static final UUID SERIAL_PORT_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    // The module's escape into its command mode, and the command that leaves it
    private static final String COMMAND_ESCAPE = "^#^$^%";
    private static final String COMMAND_EXIT = "exit\r\n";
    /**
     * Received packets and sendValue packets are always this long; raw and command writes take
     * their own sizes.
     */
    private static final int PACKET_SIZE = 6;

    private final Context context;
    private final Handler handler;
    /**
     * Reply lines that the reader thread fills in command mode and sendCommand drains.
     */
    private final BlockingQueue<String> replies = new LinkedBlockingQueue<>();
    /**
     * Keeps writes from several threads from interleaving their bytes, without holding this
     * object's monitor while a write blocks.
     */
    private final Object writeLock = new Object();
    private BluetoothSocket socket;
    private OutputStream output;
    private Thread linkThread;
    /**
     * Volatile because callers set it while the reader thread tests it on every byte.
     */
    private volatile boolean commandMode;
    private boolean released;

    public DeviceConnection(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
    }

    /**
     * Opens the link off the main thread; a link that is still open is closed first.
     */
    public synchronized void connect(int deviceType, final String address) {
        Log.d(logTag, "connect type " + deviceType + " device " + address);
        // close interrupts and forgets the previous thread, so that thread later sees it is no
        // longer current and reports nothing.
        close();
        postState(2);
        linkThread = new Thread(new Runnable() {
            @Override
            public void run() {
                runLink(address);
            }
        });
        linkThread.start();
    }

    private void runLink(String address) {
        BluetoothSocket linkSocket = null;
        boolean opened = false;
        try {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            // A running discovery slows an RFCOMM connect, so it is stopped first.
            adapter.cancelDiscovery();
            BluetoothDevice remote = adapter.getRemoteDevice(address);
            linkSocket = remote.createRfcommSocketToServiceRecord(SERIAL_PORT_UUID);
            // Blocks until connected or throws; a throw here leaves opened false, which later
            // picks the connect_failed toast.
            linkSocket.connect();
            InputStream input = linkSocket.getInputStream();
            synchronized (this) {
                // A close or a newer connect ran while this thread was connecting, so this socket
                // is unwanted and is shut without any report.
                if (linkThread != Thread.currentThread()) {
                    linkSocket.close();
                    return;
                }
                socket = linkSocket;
                output = linkSocket.getOutputStream();
            }
            opened = true;
            Message name = handler.obtainMessage(4);
            Bundle bundle = new Bundle();
            bundle.putString("device_name", remote.getName());
            name.setData(bundle);
            post(name);
            postState(3);
            // Returns only when the stream ends; closing the socket usually ends it with an
            // IOException instead.
            read(input);
        } catch (IOException e) {
            Log.e(logTag, "link: " + e.getMessage());
        }
        synchronized (this) {
            // a link closed on purpose reports nothing
            if (linkThread != Thread.currentThread()) {
                return;
            }
            // Clearing linkThread first keeps close from interrupting this thread, and storing
            // linkSocket lets close shut a socket that failed before it was published.
            linkThread = null;
            socket = linkSocket;
            close();
        }
        Message toast = handler.obtainMessage(5);
        Bundle bundle = new Bundle();
        bundle.putString("toast", context.getString(opened ? R.string.connect_lost : R.string.connect_failed));
        toast.setData(bundle);
        post(toast);
        postState(4);
    }

    /**
     * Cuts the incoming bytes into packets, or into reply lines while the module is in command
     * mode.
     */
    private void read(InputStream input) throws IOException {
        byte[] packet = new byte[PACKET_SIZE];
        int size = 0;
        StringBuilder line = new StringBuilder();
        int b;
        while ((b = input.read()) >= 0) {
            // Any partial packet is discarded, so packets start fresh once command mode ends.
            if (commandMode) {
                size = 0;
                // Lines end at LF; trim removes a preceding CR.
                if (b == '\n') {
                    replies.offer(line.toString().trim());
                    line.setLength(0);
                } else {
                    line.append((char) b);
                }
            } else {
                packet[size++] = (byte) b;
                if (size == PACKET_SIZE) {
                    // A copy is posted because the buffer is reused for the next packet while the
                    // handler may still hold the message.
                    post(handler.obtainMessage(2, packet.clone()));
                    size = 0;
                }
            }
        }
    }

    private void write(Packet packet) {
        OutputStream out;
        synchronized (this) {
            // Read under the lock so close cannot null it halfway; a stream closed after this
            // makes the write throw, which is only logged.
            out = output;
        }
        if (out == null) {
            Log.w(logTag, "not connected, write dropped");
            return;
        }
        try {
            synchronized (writeLock) {
                out.write(packet.getData(), 0, packet.getSize());
                out.flush();
            }
            // arg1 is the packet type (0 value, 1 raw, 2 command) and arg2 the byte count.
            post(handler.obtainMessage(3, packet.getType(), packet.getSize()));
        } catch (IOException e) {
            Log.e(logTag, "write: " + e.getMessage());
        }
    }

    /**
     * Writes the code, the value big-endian in 4 bytes and the checksum, the sum of bytes 0 to 4
     * cut to a byte.
     */
    public void sendValue(byte code, int value) {
        byte[] data = new byte[PACKET_SIZE];
        data[0] = code;
        // Example: code 3, value 2500 gives 03 00 00 09 C4, and 3 + 9 + 196 = 208 gives checksum
        // D0.
        ByteBuffer.wrap(data, 1, 4).putInt(value);
        data[5] = (byte) (data[0] + data[1] + data[2] + data[3] + data[4]);
        write(new Packet(0, data, PACKET_SIZE));
    }

    public void sendCode(byte code) {
        sendValue(code, 0);
    }

    /**
     * Writes raw bytes, such as a piece of a firmware image.
     */
    public void sendBytes(byte[] data, int size) {
        write(new Packet(1, data, size));
    }

    /**
     * Writes a command to the module in command mode and waits at most timeoutMs for its reply
     * line.
     */
    public void sendCommand(String command, int timeoutMs) {
        byte[] text = command.getBytes(StandardCharsets.US_ASCII);
        // Stale replies are dropped so the poll gets this command's reply; a timeout logs null.
        replies.clear();
        write(new Packet(2, text, text.length));
        try {
            Log.d(logTag, command.trim() + ": " + replies.poll(timeoutMs, TimeUnit.MILLISECONDS));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public void setCommandMode(boolean on) {
        // The reader must be in command mode before the escape goes out, so its reply is read as a
        // line, and it leaves only after the exit reply or timeout, so that reply is not cut into
        // packets.
        if (on) {
            commandMode = true;
        }
        sendCommand(on ? COMMAND_ESCAPE : COMMAND_EXIT, 500);
        commandMode = on;
    }

    public synchronized void disconnect() {
        close();
    }

    /**
     * Ends the link's thread and stops all posting to the handler.
     */
    public synchronized void release() {
        released = true;
        close();
        // Drops messages already queued, so nothing reaches the handler after release.
        handler.removeCallbacksAndMessages(null);
    }

    private synchronized void close() {
        Thread thread = linkThread;
        linkThread = null;
        if (thread != null) {
            thread.interrupt();
        }
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                Log.e(logTag, "close: " + e.getMessage());
            }
        }
        socket = null;
        output = null;
        // The next link always starts in packet mode.
        commandMode = false;
    }

    private void postState(int state) {
        post(handler.obtainMessage(1, state, -1));
    }

    private synchronized void post(Message message) {
        // Synchronized with release, so no message is sent after the flag is set.
        if (!released) {
            handler.sendMessage(message);
        }
    }
}
