package com.selsatec.usuario.selsatec;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.net.URL;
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
    protected void iniciarSesion(String usuario) throws Exception {
        JSONObject fila = backend.fila("usuarios", "usuario", usuario);
        context.getSharedPreferences("Usuario", Context.MODE_PRIVATE).edit()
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

    /** The URL that a chooser was asked to open, fetched from the stand-in: a PDF. */
    protected static void esPdf(Intent chooser) throws Exception {
        Intent ver = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/pdf", ver.getType());
        try (InputStream in = new URL(ver.getDataString()).openStream()) {
            assertEquals("%PDF", new String(in.readNBytes(4), "US-ASCII"));
        }
    }
}
