/*
 * Tests the login screen and the main menu it leads to, against the test backend. A login fills
 * the two fields and taps the button; success stores the session in the "Usuario" preferences and
 * starts the menu, while failure shows a field error or a toast. The menu is built for a given
 * user with GPS on or off and laid out large, then its rows are tapped with synthetic touches to
 * read the intent each one starts. Opening the menu either schedules an alarm or asks for GPS, and
 * leaving through the back dialog cancels that alarm and clears the tracking flag.
 */
package com.selsatec.usuario.selsatec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class InicioTest extends PruebaBase {

    private LoginActivity entrar(String usuario, String password) throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.et_usuario)).setText(usuario);
        ((EditText) login.findViewById(R.id.et_password)).setText(password);
        // Returns right after the click; each caller waits on whatever its case sets, since a
        // reply from the server may come later.
        login.findViewById(R.id.btn_entrar).performClick();
        return login;
    }

    private static CharSequence error(LoginActivity login, int id) {
        // Null until validation or the server's reply sets an error on the field.
        return ((EditText) login.findViewById(id)).getError();
    }

    @Test
    public void entrarGuardaLaSesionYAbreElMenu() throws Exception {
        LoginActivity login = entrar("transportista", "camion2026");
        esperar(login::isFinishing);
        assertEquals(PrincipalUsuarioActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        // Read back from the "Usuario" preferences: the token must equal user 1's token in the
        // backend, and PeriodoPruebas is read with false as default, so only a stored true passes.
        android.content.SharedPreferences usuario = context.getSharedPreferences("Usuario", Context.MODE_PRIVATE);
        assertEquals("1", usuario.getString("IdUsuario", null));
        assertEquals(backend.fila("usuarios", "idUsuario", 1).getString("token"), usuario.getString("Token", null));
        assertEquals("ROLE_USUARIO_TRANSPORTISTA", usuario.getString("Rol", null));
        assertEquals("600111222", usuario.getString("Telefono", null));
        assertTrue(usuario.getBoolean("PeriodoPruebas", false));
    }

    @Test
    public void entrarDiceQueFalla() throws Exception {
        LoginActivity malPassword = entrar("transportista", "otra");
        esperar(() -> error(malPassword, R.id.et_password) != null);
        // A wrong password marks the password field; an unknown user marks the user field instead.
        assertEquals("Contraseña incorrecta", error(malPassword, R.id.et_password).toString());

        LoginActivity desconocido = entrar("nadie", "otra");
        esperar(() -> error(desconocido, R.id.et_usuario) != null);
        assertEquals("El usuario no existe", error(desconocido, R.id.et_usuario).toString());

        LoginActivity vacio = entrar("transportista", "");
        // Checked at once, with no wait, so the error must already be set when the click returns,
        // and the screen stays open.
        assertEquals("Este campo es obligatorio", error(vacio, R.id.et_password).toString());
        assertFalse(vacio.isFinishing());

        String servidor = System.getProperty("selsatec.servidor");
        // Pointing selsatec.servidor at port 1 on localhost, where nothing is expected to listen,
        // makes the request fail with a connection error; the finally block puts the previous
        // address back for the tests that follow.
        System.setProperty("selsatec.servidor", "http://localhost:1");
        try {
            entrar("transportista", "camion2026");
            esperar(() -> "Error de conexión con el servidor".equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            System.setProperty("selsatec.servidor", servidor);
        }
    }

    private PrincipalUsuarioActivity abrirMenu(String usuario, boolean gps) throws Exception {
        iniciarSesion(usuario);
        // The GPS provider is switched on or off before the activity is built, so its startup sees
        // the chosen state.
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, gps);
        PrincipalUsuarioActivity menu = Robolectric.buildActivity(PrincipalUsuarioActivity.class).setup().get();
        // Tall enough for every row to be laid out at once.
        RecyclerView lista = menu.findViewById(R.id.rv_menu_principal);
        // With an exact 1000 by 5000 size, child index equals adapter position, which tocarFila
        // relies on when it calls getChildAt(fila).
        lista.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        lista.layout(0, 0, 1000, 5000);
        return menu;
    }

    private static Intent tocarFila(PrincipalUsuarioActivity menu, int fila) {
        RecyclerView lista = menu.findViewById(R.id.rv_menu_principal);
        View hijo = lista.getChildAt(fila);
        // The touch point is the centre of the row, in the RecyclerView's coordinates as getLeft
        // and getTop give them.
        float x = hijo.getLeft() + hijo.getWidth() / 2f, y = hijo.getTop() + hijo.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        lista.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // A down and an up 50 ms apart at the same point form a tap that goes through the
        // RecyclerView's own touch handling.
        lista.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Only the next started activity is returned; a tap that starts nothing leaves it null.
        return shadowOf(menu).getNextStartedActivity();
    }

    @Test
    public void cadaFilaDelMenuAbreSuPantalla() throws Exception {
        PrincipalUsuarioActivity menu = abrirMenu("transportista", true);
        RecyclerView lista = menu.findViewById(R.id.rv_menu_principal);
        // The carrier sees six rows, each checked in order against the screen it should open.
        assertEquals(6, lista.getAdapter().getItemCount());
        Class<?>[] pantallas = {BusquedasActivity.class, ListaOrdenesCargaActivity.class, ListaAlbaranesActivity.class,
                ListaCmrActivity.class, FacturacionMenuActivity.class, ListaCmrGratisActivity.class};
        for (int fila = 0; fila < pantallas.length; fila++) {
            assertEquals(pantallas[fila].getName(), tocarFila(menu, fila).getComponent().getClassName());
        }

        PrincipalUsuarioActivity gratis = abrirMenu("gratis", true);
        RecyclerView listaGratis = gratis.findViewById(R.id.rv_menu_principal);
        // The "gratis" user gets a single row, the free e-CMR one, which opens the free CMR list.
        assertEquals(1, listaGratis.getAdapter().getItemCount());
        assertEquals("e-CMR gratuito", ((TextView) listaGratis.getChildAt(0).findViewById(R.id.item_name)).getText().toString());
        assertEquals(ListaCmrGratisActivity.class.getName(), tocarFila(gratis, 0).getComponent().getClassName());
    }

    @Test
    public void alAbrirElMenuArrancaElSeguimientoOPideElGps() throws Exception {
        AlarmManager alarmas = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        abrirMenu("transportista", true);
        assertNotNull(shadowOf(alarmas).getNextScheduledAlarm());

        // The alarms from the first menu are cleared, so the next check sees only what the menu
        // built with GPS off schedules.
        shadowOf(alarmas).getScheduledAlarms().clear();
        abrirMenu("transportista", false);
        assertNull(shadowOf(alarmas).getNextScheduledAlarm());
        assertEquals("Por favor, active el GPS", ShadowToast.getTextOfLatestToast());
        // With GPS off no alarm is scheduled; a toast asks for GPS and a dialog is shown.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void salirDetieneElSeguimiento() throws Exception {
        AlarmManager alarmas = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PrincipalUsuarioActivity menu = abrirMenu("transportista", true);
        menu.onBackPressed();
        AlertDialog salida = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(salida.isShowing());
        // The alarm stays until the exit is confirmed; showing the dialog alone stops nothing.
        assertNotNull(shadowOf(alarmas).getNextScheduledAlarm());
        salida.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        esperar(() -> true);
        assertTrue(menu.isFinishing());
        assertNull(shadowOf(alarmas).getNextScheduledAlarm());
        // Read with true as default, so the check fails unless currentlyTracking has been stored
        // as false.
        assertFalse(context.getSharedPreferences("preferencias_gps", Context.MODE_PRIVATE).getBoolean("currentlyTracking", true));
    }
}
