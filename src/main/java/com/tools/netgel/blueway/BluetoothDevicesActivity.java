/*
 * Lists the phone's bonded Bluetooth devices as a checkbox list for one rule, a RecognizedActivity
 * received as a serialized extra. Initial checks come from the rule's devices map, looked up by
 * address. Each tap updates or creates the map entry, saves it through dataManager.updateDevice,
 * and broadcasts the whole updated rule to ActivityFragment. A list position is the same index
 * into bluetoothDevices and into the adapter's names.
 */
package com.tools.netgel.blueway;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity to choose the paired devices of an activity
 */
public class BluetoothDevicesActivity extends Activity
{
    /** RecognizedActivity */
    private RecognizedActivity recognizedActivity;
    /** Paired devices in the list */
    private final List<BluetoothDevice> bluetoothDevices = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bluetooth_devices);
        // This is a deserialized copy; other screens see changes only through the database and the
        // broadcast below.
        recognizedActivity = (RecognizedActivity) getIntent().getSerializableExtra("activityRecognized");
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // No adapter means no Bluetooth hardware, and the list stays empty.
        if (bluetoothAdapter != null) {
            bluetoothDevices.addAll(bluetoothAdapter.getBondedDevices());
        }
        List<String> names = new ArrayList<>();
        // Names are added in bluetoothDevices order so that list positions line up with devices.
        for (BluetoothDevice bluetoothDevice : bluetoothDevices) {
            names.add(bluetoothDevice.getName());
        }
        final ListView listView = (ListView) findViewById(R.id.devicesListView);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, names));
        for (int i = 0; i < bluetoothDevices.size(); i++) {
            // Devices that are missing from the map, or stored with selected false, start
            // unchecked.
            PairedDevice pairedDevice = recognizedActivity.getDevices().get(bluetoothDevices.get(i).getAddress());
            listView.setItemChecked(i, pairedDevice != null && pairedDevice.isSelected());
        }
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                BluetoothDevice bluetoothDevice = bluetoothDevices.get(position);
                PairedDevice pairedDevice = recognizedActivity.getDevices().get(bluetoothDevice.getAddress());
                // The first tap on a device not yet stored creates its entry and adds it to the
                // rule's map.
                if (pairedDevice == null) {
                    pairedDevice = new PairedDevice(bluetoothDevice.getAddress(), bluetoothDevice.getName(), false);
                    recognizedActivity.getDevices().put(pairedDevice.getAddress(), pairedDevice);
                }
                // The ListView has already toggled the check when the click arrives, so its
                // current state is the new value.
                pairedDevice.setSelected(listView.isItemChecked(position));
                // Updates in db and in the activity tab
                BlueWayActivity.dataManager.updateDevice(recognizedActivity.getActivityType(), pairedDevice);
                Intent refresh = new Intent(ActivityFragment.refreshAction);
                refresh.putExtra("activityRecognized", recognizedActivity);
                sendBroadcast(refresh);
            }
        });
    }
}
