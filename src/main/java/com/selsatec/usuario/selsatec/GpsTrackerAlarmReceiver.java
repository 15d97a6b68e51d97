package com.selsatec.usuario.selsatec;

import android.content.Context;
import android.content.Intent;

import androidx.legacy.content.WakefulBroadcastReceiver;

//BroadcastReceiver that starts the location service if it isn't already running
public class GpsTrackerAlarmReceiver extends WakefulBroadcastReceiver {
    private static final String TAG = "DEPU";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Starts LocationService only when ComunesTracking reports it is not running, so repeated
        // alarms never start it twice. A wake lock is held until the service has started.
        if(!ComunesTracking.isMyServiceRunning(LocationService.class, context))
            startWakefulService(context, new Intent(context,LocationService.class));
    }
}
