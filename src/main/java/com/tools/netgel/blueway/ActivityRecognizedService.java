/*
 * Receives activity-recognition results delivered through the PendingIntent that BlueWayService
 * registers, one intent at a time on a worker thread. For each result it takes the most probable
 * activity, turns its type into a label, broadcasts label and confidence to the main screen, and
 * appends them to the database log and the service log file. It then reloads the rules, and if the
 * rule for that type is enabled and the confidence reaches its threshold, it acts on Bluetooth
 * according to the rule's BluetoothState. A new ActivityDataManager is opened for each intent and
 * closed at its end.
 */
package com.tools.netgel.blueway;

import android.app.IntentService;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

/**
 * Service receiving the recognized activities and switching Bluetooth by their rules
 */
public class ActivityRecognizedService extends IntentService
{
    /** Service logger */
    public static Logger serviceLogger = new Logger("BlueWayService.log");
    /** Delay before a forced connection is disabled without connected devices */
    private static final long CONNECTION_DELAY = 60000;

    public ActivityRecognizedService() {
        super("ActivityRecognizedService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents without a recognition result are ignored entirely, so they leave no log entry.
        if (ActivityRecognitionResult.hasResult(intent)) {
            // Only the most probable activity is used; the others in the result are ignored.
            DetectedActivity detectedActivity = ActivityRecognitionResult.extractResult(intent).getMostProbableActivity();
            int type = detectedActivity.getType();
            int confidence = detectedActivity.getConfidence();
            String activity;
            // Types with no case, such as ON_FOOT, are labelled "Unknown"; TILTING gets a label
            // but has no rule row.
            switch (type) {
                case DetectedActivity.IN_VEHICLE: activity = "Vehicle"; break;
                case DetectedActivity.ON_BICYCLE: activity = "Bicycle"; break;
                case DetectedActivity.STILL: activity = "Still"; break;
                case DetectedActivity.TILTING: activity = "Tilting"; break;
                case DetectedActivity.WALKING: activity = "Walking"; break;
                case DetectedActivity.RUNNING: activity = "Running"; break;
                default: activity = "Unknown"; break;
            }
            // Main screen
            Intent refresh = new Intent(MainActivity.actionRefresh);
            // Both extras are strings, the same keys and form that refreshActivities sends from
            // the log.
            refresh.putExtra("act", activity);
            refresh.putExtra("prob", String.valueOf(confidence));
            sendBroadcast(refresh);
            // Log
            ActivityDataManager dataManager = new ActivityDataManager(this);
            dataManager.addActivityLog(activity, confidence);
            serviceLogger.write("ActivityRecognizedService.onHandleIntent", activity + " " + confidence + "%");
            // Rule of the activity
            RecognizedActivity recognizedActivity = dataManager.loadActivitiesRecognized().get(type);
            // The threshold is inclusive: with the default 70, confidence 70 acts and 69 does not.
            if (recognizedActivity != null && recognizedActivity.getServiceEnabled() != 0
                    && confidence >= recognizedActivity.getProbability()) {
                switch (BluetoothState.fromValue(recognizedActivity.getBluetoothState())) {
                    case Enabled:
                    // ConnectedNoForce does the same as Enabled here: Bluetooth is switched on
                    // with no later check.
                    case ConnectedNoForce:
                        MainActivity.setBluetooth(true, "Service");
                        break;
                    case ConnectedForce:
                        MainActivity.setBluetooth(true, "Service");
                        // Posted on the main looper, so it runs after this worker has finished;
                        // after 60000 ms Bluetooth is switched off if no profile is connected.
                        // Each such detection posts another check, and none are cancelled.
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (!MainActivity.isAnyProfileConnected())
                                    MainActivity.setBluetooth(false, "Service");
                            }
                        }, CONNECTION_DELAY);
                        break;
                    case DisabledNoForce:
                        // Bluetooth stays on while any profile is reported connected.
                        if (!MainActivity.isAnyProfileConnected())
                            MainActivity.setBluetooth(false, "Service");
                        break;
                    case DisabledForce:
                        // Switched off whatever is connected.
                        MainActivity.setBluetooth(false, "Service");
                        break;
                }
            }
            dataManager.close();
        }
    }
}
