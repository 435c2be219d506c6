/*
 * Started service that registers activity-recognition updates every 30 seconds, delivered as a
 * PendingIntent to ActivityRecognizedService. It registers only when the start intent carries the
 * boolean extra "call" set to true, and it returns START_STICKY so that the system restarts it
 * after it is killed.
 */
package com.tools.netgel.blueway;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.NonNull;

import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.tasks.OnFailureListener;

/**
 * Service requesting activity updates from Google Play services
 */
public class BlueWayService extends Service
{
    /** Interval between activity updates in milliseconds */
    private static final long INTERVAL = 30000;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // After a sticky restart the intent is null, so nothing is registered again on that start.
        if (intent != null && intent.getBooleanExtra("call", false)) {
            try {
                // Request code 0 with FLAG_UPDATE_CURRENT yields the same PendingIntent on every
                // start, so repeated requests target the same delivery.
                PendingIntent pendingIntent = PendingIntent.getService(this, 0,
                        new Intent(this, ActivityRecognizedService.class), PendingIntent.FLAG_UPDATE_CURRENT);
                // Asynchronous failures come through the listener and synchronous ones through the
                // catch below; both are only logged.
                ActivityRecognition.getClient(this).requestActivityUpdates(INTERVAL, pendingIntent)
                        .addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception e) {
                                BlueWayActivity.logger.write("BlueWayService.requestActivityUpdates", e.getMessage());
                            }
                        });
            } catch (Exception e) {
                BlueWayActivity.logger.write("BlueWayService.onStartCommand", e.getMessage());
            }
        }
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service only works through startService.
        return null;
    }
}
