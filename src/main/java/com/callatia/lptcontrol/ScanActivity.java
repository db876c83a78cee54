/*
 * Builds the device list that opens the control screen. onCreate registers for discovery results,
 * then checks the runtime permissions that the platform version needs. Listing waits for any
 * permission request and for a request to enable Bluetooth if the adapter is off, and both
 * callbacks resume it. Paired devices are listed first and discovery adds the rest. The rows and
 * the devices list stay index-aligned, so a tapped position selects its device, which is passed on
 * with its name, address and a type guessed from the name.
 */
package com.callatia.lptcontrol;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the paired Bluetooth devices and those that a discovery finds; a tap opens the control
 * screen for that device.
 */
public class ScanActivity extends Activity {
    private BluetoothAdapter adapter;
    private final List<BluetoothDevice> devices = new ArrayList<>();
    private ArrayAdapter<String> rows;

    /**
     * Runs for each device that discovery finds.
     */
    private final BroadcastReceiver foundReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            addDevice((BluetoothDevice) intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan);

        adapter = BluetoothAdapter.getDefaultAdapter();
        rows = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        ListView list = (ListView) findViewById(R.id.device_list);
        list.setAdapter(rows);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openDevice(devices.get(position));
            }
        });
        // Registered before any discovery can start, so no early result is missed; onDestroy
        // unregisters it.
        registerReceiver(foundReceiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));

        // From API 31 scanning and connecting need their own permissions; before that, discovery
        // results need fine location.
        String[] permissions = (Build.VERSION.SDK_INT >= 31)
                ? new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT}
                : new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
        for (String permission : permissions) {
            if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                // Everything is requested together, and listing waits for the result callback.
                requestPermissions(permissions, 1);
                return;
            }
        }
        listDevices();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                // One refusal leaves the list empty.
                return;
            }
        }
        listDevices();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Answer to the enable-Bluetooth request; listing is retried only if the user turned it
        // on.
        if (resultCode == RESULT_OK) {
            listDevices();
        }
    }

    private void listDevices() {
        if (!adapter.isEnabled()) {
            startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), 2);
            return;
        }
        for (BluetoothDevice device : adapter.getBondedDevices()) {
            addDevice(device);
        }
        adapter.startDiscovery();
    }

    private void addDevice(BluetoothDevice device) {
        // A device that is both paired and discovered, or found twice, is listed once, keeping
        // rows and devices aligned.
        if (device == null || devices.contains(device)) {
            return;
        }
        String name = device.getName();
        devices.add(device);
        rows.add(((name != null) ? name : getString(R.string.unknown_device)) + "\n" + device.getAddress());
    }

    private void openDevice(BluetoothDevice device) {
        // Discovery is stopped before the control screen connects.
        adapter.cancelDiscovery();
        String name = (device.getName() != null) ? device.getName() : "";
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("DEVICE_NAME", name);
        intent.putExtra("DEVICE_ADDRESS", device.getAddress());
        // LPTm modules are named AMS... until they are renamed M1-#### or M2-####
        boolean module = name.contains("AMS") || name.contains("M1-") || name.contains("M2-");
        // Example: "AMS-0001" gives type 1, "LPT-0002" gives 0, and an unnamed device gives 0.
        intent.putExtra("DEVICE TYPE", module ? 1 : 0);
        startActivity(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(foundReceiver);
        // Stops a discovery still running once the list is gone.
        adapter.cancelDiscovery();
    }
}
