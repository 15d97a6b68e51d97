/*
 * Broadcast receiver whose onReceive does nothing, alongside the "preferencias_gps" name also
 * declared in FirmaCmrGratisActivity.
 */
package com.selsatec.usuario.selsatec;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GPSCheck extends BroadcastReceiver {

    public static final String PREFS_NAME = "preferencias_gps";

    @Override
    public void onReceive(Context context, Intent intent) {
    }

}
