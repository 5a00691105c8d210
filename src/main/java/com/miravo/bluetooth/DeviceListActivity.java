/*
 * Shows bonded Bluetooth devices first, then adds devices found by a discovery scan, each listed
 * once. Tapping a row stops the scan and finishes with RESULT_OK, returning that row's address in
 * EXTRA_DEVICE_ADDRESS. The ACTION_FOUND receiver is registered in onCreate and unregistered in
 * onDestroy.
 */
package com.miravo.bluetooth;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.miravo.qilibcScmBIP.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 蓝牙设备列表：列出已配对和搜索到的设备，点选后返回其MAC地址（EXTRA_DEVICE_ADDRESS）
 */
public class DeviceListActivity extends Activity {

    public static final String EXTRA_DEVICE_ADDRESS = "device_address";

    private BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
    /**
     * Parallel to the adapter's rows: index i here is the address of list row i, which onItemClick
     * relies on.
     */
    private final List<String> addresses = new ArrayList<String>();
    private ArrayAdapter<String> devices;

    // 搜索到新设备时加入列表
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            addDevice((BluetoothDevice) intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_list);
        devices = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        ListView lv_devices = (ListView) findViewById(R.id.lv_devices);
        lv_devices.setAdapter(devices);
        lv_devices.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The scan is stopped before the result is set.
                bluetooth.cancelDiscovery();
                Intent intent = new Intent();
                intent.putExtra(EXTRA_DEVICE_ADDRESS, addresses.get(position));
                setResult(RESULT_OK, intent);
                finish();
            }
        });
        // Bonded devices are added before discovery starts, so they appear at the top of the list.
        for (BluetoothDevice device : bluetooth.getBondedDevices()) {
            addDevice(device);
        }
        registerReceiver(receiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
        bluetooth.startDiscovery();
    }

    private void addDevice(BluetoothDevice device) {
        // Duplicates are checked by address, so a bonded device that discovery reports again is
        // not listed twice.
        if (device != null && !addresses.contains(device.getAddress())) {
            addresses.add(device.getAddress());
            // Each row shows the name, a line break and then the address; a device without a name
            // shows the text "null".
            devices.add(device.getName() + "\n" + device.getAddress());
        }
    }

    @Override
    protected void onDestroy() {
        bluetooth.cancelDiscovery();
        // Pairs with the registerReceiver call in onCreate.
        unregisterReceiver(receiver);
        super.onDestroy();
    }
}
