package com.selsatec.usuario.selsatec;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;

// The tracking pieces that every screen shares: the GPS prompt and the alarm that starts LocationService.
public class ComunesTracking {

    private static final long INTERVALO_ALARMA = AlarmManager.INTERVAL_FIFTEEN_MINUTES;

    // Asks the user to turn GPS on and, if accepted, opens the location settings.
    public static void activarGpsComun(final Activity activity, Context context) {
        new AlertDialog.Builder(activity)
                .setMessage(R.string.por_favor_active_gps)
                .setPositiveButton(R.string.activar_gps, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    // The repeating alarm to GpsTrackerAlarmReceiver, with the PendingIntent that
    // PrincipalUsuarioActivity cancels. Setting it again replaces it.
    public static void startAlarmManager(Context context) {
        context.getSharedPreferences("preferencias_gps", Context.MODE_PRIVATE).edit().putBoolean("currentlyTracking", true).apply();
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, new Intent(context, GpsTrackerAlarmReceiver.class), 0);
        alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime(), INTERVALO_ALARMA, pendingIntent);
    }

    public static boolean isMyServiceRunning(Class<?> serviceClass, Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
}
