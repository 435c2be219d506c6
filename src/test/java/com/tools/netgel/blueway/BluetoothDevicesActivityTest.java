/*
 * Robolectric tests of choosing paired Bluetooth devices for the Vehicle tab. Before each test two
 * bonded devices with names are put on the shadow adapter. Each test starts the main screen
 * through MainActivityTest.start, opens the device list by clicking the tab's device text, clicks
 * rows, idles the main looper and reads the tab text back. A second main screen built afterwards
 * must show the same text, which proves the choice was stored and not just held by the first
 * screen.
 */
package com.tools.netgel.blueway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.google.android.gms.location.DetectedActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.LinkedHashSet;

@RunWith(RobolectricTestRunner.class)
public class BluetoothDevicesActivityTest {

    /**
     * Fixed, well-formed hardware addresses, since getRemoteDevice accepts only the
     * colon-separated hex form; both tests key devices by them.
     */
    private static final String CAR = "00:11:22:33:44:55";
    private static final String HEADSET = "66:77:88:99:AA:BB";

    @Before
    public void pairDevices() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice car = adapter.getRemoteDevice(CAR);
        // The name is set on the shadow because a real device object has no setter; the list and
        // the tab show these names.
        shadowOf(car).setName("Car kit");
        BluetoothDevice headset = adapter.getRemoteDevice(HEADSET);
        shadowOf(headset).setName("Headset");
        // A LinkedHashSet keeps the insertion order car, then headset, and the tests rely on the
        // list showing them at rows 0 and 1 in that order.
        shadowOf(adapter).setBondedDevices(new LinkedHashSet<>(Arrays.asList(car, headset)));
    }

    /** Taps the device text of the Vehicle tab and opens the devices list it starts. */
    private static ListView openDevices(MainActivity activity) {
        // Clicking only queues an intent under Robolectric; it is taken from the shadow and used
        // to build the devices screen by hand.
        MainActivityTest.tabView(activity, "Vehicle", R.id.deviceConnectedTextView).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        BluetoothDevicesActivity devices = Robolectric.buildActivity(BluetoothDevicesActivity.class, intent).setup().get();
        return (ListView) devices.findViewById(R.id.devicesListView);
    }

    @Test
    public void chosenDevicesAreShownInTheTabAndKept() {
        MainActivity activity = MainActivityTest.start();
        // One click on the Bluetooth icon moves the Vehicle rule off its default, after which the
        // device text asks for a device.
        MainActivityTest.tabView(activity, "Vehicle", R.id.bluetoothImageView).performClick();
        assertEquals("Choose device", MainActivityTest.tabText(activity, "Vehicle", R.id.deviceConnectedTextView));
        ListView list = openDevices(activity);
        assertEquals("Headset", list.getAdapter().getItem(1));
        // Rows are ticked in the order headset, car, and the check accepts both joined orders, so
        // the test does not fix the order of names in the tab.
        shadowOf(list).performItemClick(1);
        shadowOf(list).performItemClick(0);
        // Runs the work the list posted to the main thread, so the tab text is updated before it
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        String shown = MainActivityTest.tabText(activity, "Vehicle", R.id.deviceConnectedTextView);
        assertTrue(shown, shown.equals("Car kit\nHeadset") || shown.equals("Headset\nCar kit"));

        MainActivity again = MainActivityTest.start();
        shown = MainActivityTest.tabText(again, "Vehicle", R.id.deviceConnectedTextView);
        assertTrue(shown, shown.equals("Car kit\nHeadset") || shown.equals("Headset\nCar kit"));
    }

    @Test
    public void untickingTheOnlyDeviceBringsBackChooseDevice() {
        MainActivity activity = MainActivityTest.start();
        // Stores a ticked car kit and a forced connected state straight through the shared data
        // manager, then restarts so the new screen reads them.
        MainActivity.dataManager.updateDevice(DetectedActivity.IN_VEHICLE, new PairedDevice(CAR, "Car kit", true));
        MainActivity.dataManager.updateBluetoothState(DetectedActivity.IN_VEHICLE, BluetoothState.ConnectedForce);
        activity = MainActivityTest.start();
        assertEquals("Car kit", MainActivityTest.tabText(activity, "Vehicle", R.id.deviceConnectedTextView));
        ListView list = openDevices(activity);
        assertTrue(list.isItemChecked(0));
        // Unticking the only ticked row leaves no device, and the tab falls back to asking for
        // one.
        shadowOf(list).performItemClick(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Choose device", MainActivityTest.tabText(activity, "Vehicle", R.id.deviceConnectedTextView));
    }
}
