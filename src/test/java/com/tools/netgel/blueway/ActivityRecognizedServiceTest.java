/*
 * Robolectric tests that feed ActivityRecognizedService serialized recognition results and then
 * check the shadow Bluetooth adapter, the database log and the main screen's progress bar. detect
 * builds the intent the way Play services would, runs the service directly and then drains the
 * main looper; rule enables an activity's rule with an action. The tests rely on the seeded
 * threshold of 70 and on the 60000 ms delay for ConnectedForce.
 */
package com.tools.netgel.blueway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ActivityRecognizedServiceTest {

    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private ActivityDataManager dataManager;

    @Before
    public void setUp() {
        // It uses the same database name as the service, so rules written here are the ones the
        // service loads.
        dataManager = new ActivityDataManager(RuntimeEnvironment.getApplication());
    }

    /** Delivers a detection to the service as Play services does. */
    private static void detect(int type, int confidence) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityRecognizedService.class);
        // This extra key is the one ActivityRecognitionResult.hasResult and extractResult read.
        SafeParcelableSerializer.serializeToIntentExtra(new ActivityRecognitionResult(new DetectedActivity(type, confidence),
                System.currentTimeMillis(), SystemClock.elapsedRealtime()), intent,
                "com.google.android.location.internal.EXTRA_ACTIVITY_RESULT");
        // onHandleIntent is called directly, so the work runs synchronously on the test thread.
        Robolectric.buildIntentService(ActivityRecognizedService.class, intent).create().get().onHandleIntent(intent);
        // Runs due main-looper work such as broadcast delivery; the delayed ConnectedForce check
        // is not yet due.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Turns the rule of an activity on with an action. */
    private void rule(int type, BluetoothState bluetoothState) {
        dataManager.updateServiceEnabled(type, true);
        dataManager.updateBluetoothState(type, bluetoothState);
    }

    @Test
    public void detectionShowsRecordsAndSwitchesBluetooth() {
        MainActivity activity = MainActivityTest.start();
        // The seeded threshold is 70, so a confidence of 80 triggers the rule.
        rule(DetectedActivity.IN_VEHICLE, BluetoothState.Enabled);
        shadowOf(adapter).setEnabled(false);
        detect(DetectedActivity.IN_VEHICLE, 80);
        assertTrue(adapter.isEnabled());
        assertEquals("80|%|Vehicle|", MainActivityTest.drawn(activity.findViewById(R.id.mainProgressBar)));
        assertEquals("Vehicle", dataManager.loadActivityLog().get(0)[1]);
        // The next start shows the newest detection of the log
        MainActivity again = MainActivityTest.start();
        assertEquals("80|%|Vehicle|", MainActivityTest.drawn(again.findViewById(R.id.mainProgressBar)));
    }

    @Test
    public void otherTypesAreShownByName() {
        MainActivity activity = MainActivityTest.start();
        // TILTING has no rule row, so it is only displayed.
        detect(DetectedActivity.TILTING, 60);
        assertEquals("60|%|Tilting|", MainActivityTest.drawn(activity.findViewById(R.id.mainProgressBar)));
        // ON_FOOT has no case in the service's switch and falls to "Unknown".
        detect(DetectedActivity.ON_FOOT, 90);
        assertEquals("90|%|Unknown|", MainActivityTest.drawn(activity.findViewById(R.id.mainProgressBar)));
    }

    @Test
    public void nothingIsSwitchedBelowThresholdOrWhenRuleIsOff() {
        rule(DetectedActivity.WALKING, BluetoothState.DisabledForce);
        shadowOf(adapter).setEnabled(true);
        // 69 is one below the threshold, so Bluetooth stays on.
        detect(DetectedActivity.WALKING, 69);
        assertTrue(adapter.isEnabled());
        dataManager.updateServiceEnabled(DetectedActivity.WALKING, false);
        detect(DetectedActivity.WALKING, 100);
        assertTrue(adapter.isEnabled());
        dataManager.updateServiceEnabled(DetectedActivity.WALKING, true);
        // 70 equals the threshold, which is inclusive, so Bluetooth is switched off.
        detect(DetectedActivity.WALKING, 70);
        assertFalse(adapter.isEnabled());
    }

    @Test
    public void disabledNoForceKeepsBluetoothWhileProfileIsConnected() {
        rule(DetectedActivity.STILL, BluetoothState.DisabledNoForce);
        shadowOf(adapter).setEnabled(true);
        // A connected A2DP profile counts as a connected profile for the NoForce check.
        shadowOf(adapter).setProfileConnectionState(BluetoothProfile.A2DP, BluetoothProfile.STATE_CONNECTED);
        detect(DetectedActivity.STILL, 90);
        assertTrue(adapter.isEnabled());
        shadowOf(adapter).setProfileConnectionState(BluetoothProfile.A2DP, BluetoothProfile.STATE_DISCONNECTED);
        detect(DetectedActivity.STILL, 90);
        assertFalse(adapter.isEnabled());
    }

    @Test
    public void connectedForceDisablesAfterAMinuteWithoutConnection() {
        rule(DetectedActivity.RUNNING, BluetoothState.ConnectedForce);
        shadowOf(adapter).setEnabled(false);
        detect(DetectedActivity.RUNNING, 90);
        assertTrue(adapter.isEnabled());
        // 59 seconds is still short of the 60000 ms delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
        assertTrue(adapter.isEnabled());
        // This brings the total to 60 seconds; the check runs and, with no profile connected,
        // switches Bluetooth off.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(adapter.isEnabled());
    }
}
