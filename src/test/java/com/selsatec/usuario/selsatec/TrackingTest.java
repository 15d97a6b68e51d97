/*
 * Exercises location tracking. The alarm set by ComunesTracking fires a PendingIntent whose
 * receiver starts LocationService, and the service posts accepted fixes to the backend's
 * "posiciones" table. Tests cover the alarm-to-service path, an inaccurate fix, a destroyed
 * service, and an alarm while the service already runs.
 */
package com.selsatec.usuario.selsatec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.Collections;

public class TrackingTest extends PruebaBase {

    private LocationService servicioDesdeLaAlarma() throws Exception {
        ComunesTracking.startAlarmManager(context);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Sending the scheduled operation delivers the alarm the way the system would.
        shadowOf(alarmManager).getNextScheduledAlarm().operation.send();
        // One looper pass lets the broadcast reach its receiver, which starts the service.
        esperar(() -> true);
        Intent iniciado = shadowOf((Application) context).getNextStartedService();
        assertEquals(LocationService.class.getName(), iniciado.getComponent().getClassName());
        // Builds the service with the intent the receiver started, then runs onStartCommand with
        // flags 0 and start id 1.
        return Robolectric.buildService(LocationService.class, iniciado).create().startCommand(0, 1).get();
    }

    /**
     * Every fix has the same coordinates, so only the accuracy varies between tests.
     */
    private static Location fix(float precision) {
        Location location = new Location("fused");
        location.setLatitude(40.4168);
        location.setLongitude(-3.7038);
        location.setAccuracy(precision);
        return location;
    }

    @Test
    public void laAlarmaArrancaElServicioQueGuardaLaPosicion() throws Exception {
        iniciarSesion("transportista");
        servicioDesdeLaAlarma().onLocationChanged(fix(20));
        esperar(() -> backend.tabla("posiciones").length() == 1);
        JSONObject posicion = backend.tabla("posiciones").getJSONObject(0);
        // The position carries the id of the signed-in carrier, taken from the session.
        assertEquals(1, posicion.getInt("idUsuario"));
        assertEquals(40.4168, posicion.getDouble("latitud"), 1e-9);
        assertEquals(-3.7038, posicion.getDouble("longitud"), 1e-9);
    }

    @Test
    public void elServicioParadoNoVuelveASeguir() throws Exception {
        iniciarSesion("transportista");
        LocationService servicio = servicioDesdeLaAlarma();
        servicio.onLocationChanged(fix(20));
        esperar(() -> backend.tabla("posiciones").length() == 1);
        servicio.onDestroy();
        // Clearing the log first means only messages logged after onDestroy are counted.
        ShadowLog.clear();
        // Fifteen minutes of main-looper time would run any callback still pending. None logs
        // under "DEPU".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(15));
        assertTrue(ShadowLog.getLogsForTag("DEPU").isEmpty());
    }

    @Test
    public void unFixDe100MetrosNoSeEnvia() throws Exception {
        iniciarSesion("transportista");
        servicioDesdeLaAlarma().onLocationChanged(fix(100));
        // The sleep gives any background send time to reach the backend before the count is
        // checked.
        Thread.sleep(300);
        esperar(() -> true);
        assertEquals(0, backend.tabla("posiciones").length());
    }

    @Test
    public void laAlarmaNoArrancaElServicioSiYaCorre() {
        ActivityManager.RunningServiceInfo corriendo = new ActivityManager.RunningServiceInfo();
        corriendo.service = new ComponentName(context, LocationService.class);
        // Listing LocationService as running makes the receiver skip starting it again.
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(corriendo));
        new GpsTrackerAlarmReceiver().onReceive(context, new Intent());
        assertNull(shadowOf((Application) context).getNextStartedService());
    }
}
