package com.selsatec.usuario.selsatec;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.robolectric.RuntimeEnvironment;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import backend.Backend;

/** Starts the stand-in backend once, puts its seed data back before each test, and signs users in. */
@RunWith(RobolectricTestRunner.class)
public abstract class PruebaBase {

    protected static Backend backend;
    protected Context context;

    @Before
    public void arrancarBackend() throws Exception {
        if (backend == null) {
            backend = new Backend();
            System.setProperty("selsatec.servidor", "http://localhost:" + backend.iniciar(0));
        }
        backend.reiniciar();
        context = RuntimeEnvironment.getApplication();
    }

    /** The session the app reads from the "Usuario" preferences, for a user of the seed data. */
    protected static void iniciarSesion(String usuario) throws Exception {
        JSONObject fila = backend.fila("usuarios", "usuario", usuario);
        RuntimeEnvironment.getApplication().getSharedPreferences("Usuario", Context.MODE_PRIVATE).edit()
                .putString("IdUsuario", fila.get("idUsuario") + "")
                .putString("Token", fila.getString("token"))
                .putString("Rol", fila.getString("rol"))
                .putString("Nombre", fila.getString("nombre"))
                .putString("Apellidos", fila.getString("apellidos"))
                .putString("Telefono", fila.getString("telefono"))
                .putBoolean("PeriodoPruebas", fila.getBoolean("periodoPruebas"))
                .commit();
    }

    /** Runs the main looper until the condition holds (AsyncTasks run on real threads). */
    protected static void esperar(BooleanSupplier condicion) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condicion.getAsBoolean()) return;
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }

    /** Runs the main looper until the AsyncTasks started so far have ended and posted their results. */
    protected static void esperarTareas() throws InterruptedException {
        CountDownLatch hechas = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(hechas::countDown);
        esperar(() -> hechas.getCount() == 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The URL that a chooser was asked to open, fetched from the stand-in: a PDF. */
    protected static void esPdf(Intent chooser) throws Exception {
        Intent ver = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/pdf", ver.getType());
        try (InputStream in = new URL(ver.getDataString()).openStream()) {
            assertEquals("%PDF", new String(in.readNBytes(4), "US-ASCII"));
        }
    }

    /** Location granted, GPS on and a position, as on the phone of a haulier at work. */
    protected static void prepararGps() {
        Application aplicacion = RuntimeEnvironment.getApplication();
        shadowOf(aplicacion).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) aplicacion.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(40.4168);
        fix.setLongitude(-3.7038);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
    }

    protected static String texto(View vista, int id) {
        return ((TextView) vista.findViewById(id)).getText().toString();
    }

    protected static String texto(Activity activity, int id) {
        return texto(activity.getWindow().getDecorView(), id);
    }

    protected static int visibilidad(Activity activity, int id) {
        return activity.findViewById(id).getVisibility();
    }

    /** Draws a stroke on a signature view. */
    protected static void firmar(View vista) {
        for (int accion : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            vista.dispatchTouchEvent(MotionEvent.obtain(0, 0, accion, 10 + accion * 20, 30, 0));
        }
    }

    /** Presses the positive button of the dialog on screen. */
    protected static void confirmar() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
