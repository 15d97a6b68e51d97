/*
 * Walks the load search through its screens: the options menu, the search form with its spinners,
 * suggestions and date picker, the result list, the offer details, the bid dialog and the
 * confirmation. sesion signs the carrier in and sets the trial flag that several screens read, and
 * formulario waits for the form's spinners to fill. buscar then picks a destination and builds the
 * list from the intent the form starts, and detalles does the same for a tapped row, so each test
 * chains these helpers in that order before asserting on views or backend tables.
 */
package com.selsatec.usuario.selsatec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

/** The load search, from the choice of search to the offer's bid, confirmation and company. */
public class BusquedaTest extends PruebaBase {

    // Seed countries, in the order of /app/paises.
    private static final int FRANCIA = 1, ALEMANIA = 3;

    /** The carrier signed in, in the trial period or out of it. */
    static void sesion(boolean periodoPruebas) throws Exception {
        // Sign-in and GPS preparation come before the flag, which is written with commit so it is
        // on disk before any screen reads it.
        iniciarSesion("transportista");
        prepararGps();
        RuntimeEnvironment.getApplication().getSharedPreferences("Usuario", Context.MODE_PRIVATE).edit()
                .putBoolean("PeriodoPruebas", periodoPruebas).commit();
    }

    private static BuscarCargasFormActivity formulario(String tipoBusqueda) throws Exception {
        BuscarCargasFormActivity form = Robolectric.buildActivity(BuscarCargasFormActivity.class,
                new Intent().putExtra("tipoBusqueda", tipoBusqueda)).setup().get();
        Spinner origen = form.findViewById(R.id.spinner_origen);
        Spinner mercancia = form.findViewById(R.id.spinner_tipo_mercancia);
        // The spinners fill only after their lists arrive, so the form is returned once both hold
        // items.
        esperar(() -> origen.getCount() > 0 && mercancia.getCount() > 0);
        return form;
    }

    // Picks the country, then searches, and opens the list with what the form sends.
    private static ListadoCargasActivity buscar(BuscarCargasFormActivity form, int paisDestino) throws Exception {
        ((Spinner) form.findViewById(R.id.spinner_destino)).setSelection(paisDestino);
        esperar(() -> true);
        form.findViewById(R.id.buscarYa).performClick();
        // The test builds ListadoCargasActivity from the intent the search started, so the extras
        // it carries are exactly the ones the form set.
        ListadoCargasActivity listado = Robolectric.buildActivity(ListadoCargasActivity.class,
                shadowOf(form).getNextStartedActivity()).setup().get();
        // adaptador is set once results come back, marking the list as ready.
        esperar(() -> listado.adaptador != null);
        return listado;
    }

    // Opens the details of a row of the list, as a tap on it does.
    private static DetallesCargaActivity detalles(ListadoCargasActivity listado, int fila) throws Exception {
        ListView lista = listado.findViewById(android.R.id.list);
        // performItemClick with no view still fires the list's click handler with the row's
        // position and id.
        lista.performItemClick(null, fila, lista.getItemIdAtPosition(fila));
        DetallesCargaActivity detalles = Robolectric.buildActivity(DetallesCargaActivity.class,
                shadowOf(listado).getNextStartedActivity()).setup().get();
        // A non-empty unloading type is taken as the sign that the details have loaded.
        esperar(() -> !texto(detalles, R.id.textV_tipo_descarga).isEmpty());
        return detalles;
    }

    /** The details of offer C101, from a WebTruck search to France. */
    static DetallesCargaActivity oferta101() throws Exception {
        // Row 0 of that search is offer C101.
        return detalles(buscar(formulario("webtruck"), FRANCIA), 0);
    }

    // Types into a field as the keyboard does, waits for the suggestions and picks one.
    private void sugerir(AutoCompleteTextView campo, String escrito, int elegida) throws Exception {
        campo.setText(escrito);
        // The chosen index must exist among the suggestions and the popup must be open before it
        // can be selected; performCompletion then applies it as a tap on the suggestion would.
        esperar(() -> campo.getAdapter().getCount() > elegida && campo.isPopupShowing());
        campo.setListSelection(elegida);
        campo.performCompletion();
    }

    @Test
    public void cadaOpcionAbreElFormularioConSuTipo() throws Exception {
        sesion(true);
        BusquedasActivity busquedas = Robolectric.buildActivity(BusquedasActivity.class).setup().get();
        RecyclerView opciones = busquedas.findViewById(R.id.rv_menu_busqueda);
        // The options arrive asynchronously; three rows are expected, with WebVan third.
        esperar(() -> opciones.getChildCount() == 3);
        assertEquals("Búsqueda de cargas", texto(busquedas, R.id.txtViewTituloBarra));
        View webVan = opciones.getChildAt(2);
        assertEquals("Cargas WebVan", texto(webVan, R.id.item_opcion_name));
        long t = SystemClock.uptimeMillis();
        // Down and up at the same point 50 ms apart make a single tap, well short of a long press,
        // so only the up should start the form.
        opciones.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, webVan.getLeft() + 5, webVan.getTop() + 5, 0));
        // A finger put down, as to scroll, opens nothing; lifted there, it is a tap.
        assertNull(shadowOf(busquedas).getNextStartedActivity());
        opciones.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, webVan.getLeft() + 5, webVan.getTop() + 5, 0));
        Intent abierta = shadowOf(busquedas).getNextStartedActivity();
        // The option tapped decides the tipoBusqueda extra the form receives.
        assertEquals(BuscarCargasFormActivity.class.getName(), abierta.getComponent().getClassName());
        assertEquals("webvan", abierta.getStringExtra("tipoBusqueda"));
    }

    @Test
    public void elFormularioCargaPaisesMercanciasYSugerenciasDeCiudad() throws Exception {
        sesion(true);
        BuscarCargasFormActivity form = formulario("todas");
        assertEquals("Búsqueda Todas", texto(form, R.id.txtViewTituloBarra));
        Spinner origen = form.findViewById(R.id.spinner_origen), destino = form.findViewById(R.id.spinner_destino);
        // Both country spinners list the same six countries, with Países Bajos at index 4.
        assertEquals(6, origen.getCount());
        assertEquals(6, destino.getCount());
        assertEquals("Países Bajos", destino.getItemAtPosition(4));
        Spinner mercancia = form.findViewById(R.id.spinner_tipo_mercancia);
        assertEquals(11, mercancia.getCount());
        assertEquals("Todos", mercancia.getItemAtPosition(0));
        assertEquals("Mensajería y paquetería", mercancia.getItemAtPosition(3));

        // The advanced-search toggle shows the city fields and retitles the screen; tapping it
        // again hides them.
        form.findViewById(R.id.tv_busqueda_avanzada).performClick();
        assertEquals(View.VISIBLE, form.findViewById(R.id.layaout_ciudad_origen).getVisibility());
        assertEquals("Búsqueda avanzada", texto(form, R.id.txtViewTituloBarra));

        AutoCompleteTextView ciudad = form.findViewById(R.id.actv_ciudadOrigen);
        // Typing Ma and picking suggestion 1 checks how a choice splits: the item's text holds the
        // city and the code in brackets, yet the city field gets Madrid alone and the postal field
        // gets 28002.
        sugerir(ciudad, "Ma", 1);
        assertEquals("Madrid [28001]", ciudad.getAdapter().getItem(0));
        assertEquals("Madrid", ciudad.getText().toString());
        assertEquals("28002", texto(form, R.id.actv_cpOrigen));

        AutoCompleteTextView cpDestino = form.findViewById(R.id.actv_cpDestino);
        // Working the other way, a postal code suggestion fills in the matching city.
        sugerir(cpDestino, "46", 0);
        assertEquals("Valencia", texto(form, R.id.actv_ciudadDestino));

        form.findViewById(R.id.tv_busqueda_avanzada).performClick();
        // After the second toggle the end-of-loading date field is hidden too.
        assertEquals(View.GONE, form.findViewById(R.id.layout_fecha_fin_carga).getVisibility());
    }

    @Test
    public void unaCiudadEscritaSinElegirPideElegirlaDeLaLista() throws Exception {
        sesion(true);
        BuscarCargasFormActivity form = formulario("webtruck");
        form.findViewById(R.id.tv_busqueda_avanzada).performClick();
        AutoCompleteTextView ciudad = form.findViewById(R.id.actv_ciudadDestino);
        // Text typed but not picked from the popup counts as no choice.
        ciudad.setText("Pa");
        esperar(() -> ciudad.isPopupShowing());
        form.findViewById(R.id.buscarYa).performClick();
        // The search is refused: no list starts, a dialog asks to pick from the suggestions, and
        // the typed text is cleared.
        assertNull(shadowOf(form).getNextStartedActivity());
        AlertDialog aviso = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(aviso.isShowing());
        assertEquals("Seleccione la ciudad o el código postal de la lista de sugerencias",
                ((TextView) aviso.findViewById(android.R.id.message)).getText().toString());
        assertEquals("", ciudad.getText().toString());
    }

    @Test
    public void laBusquedaListaYCuentaLasOfertasDelMesEntrePaises() throws Exception {
        // Outside the trial period the title carries the offer count and rows show their dates.
        sesion(false);
        ListadoCargasActivity listado = buscar(formulario("todas"), FRANCIA);
        assertEquals("Cargas Todas (2)", texto(listado, R.id.txtViewTituloBarra));
        ListView lista = listado.findViewById(android.R.id.list);
        // Row 1 of the France search is C102, shown as country code, postal code in parentheses
        // and city.
        View fila = lista.getAdapter().getView(1, null, lista);
        assertEquals("C102", texto(fila, R.id.id_oferta_carga));
        assertEquals("ES (28002) Madrid", texto(fila, R.id.origen_lista_cargas));
        assertEquals("FR (75001) Paris", texto(fila, R.id.destino_lista_carga));
        // The dates move with today, so only their shape and the fixed times are matched.
        assertTrue(texto(fila, R.id.fecha_carga).matches("\\d\\d/\\d\\d/\\d{4} 09:00 -> \\d\\d/\\d\\d/\\d{4} 11:00"));
        assertEquals(View.GONE, listado.findViewById(R.id.no_cargas).getVisibility());

        // A search with no results shows the empty notice and a count of zero.
        ListadoCargasActivity vacio = buscar(formulario("webvan"), ALEMANIA);
        assertEquals("Cargas WebVan (0)", texto(vacio, R.id.txtViewTituloBarra));
        assertEquals(View.VISIBLE, vacio.findViewById(R.id.no_cargas).getVisibility());
    }

    @Test
    public void laBusquedaAvanzadaFiltraPorCodigoPostalFechasYMercancia() throws Exception {
        sesion(false);
        BuscarCargasFormActivity form = formulario("todas");
        form.findViewById(R.id.tv_busqueda_avanzada).performClick();
        // Code 08 resolves to the 08001 suggestion, the origin of the offer sought.
        sugerir(form.findViewById(R.id.actv_cpOrigen), "08", 0);
        ((Spinner) form.findViewById(R.id.spinner_tipo_mercancia)).setSelection(7);
        // The offer of temperature-controlled goods from 08001 loads in two months: end the search
        // window three months from today.
        EditText fin = form.findViewById(R.id.tv_fecha_fin_carga);
        long t = SystemClock.uptimeMillis();
        // The end-date field opens its picker on an ACTION_UP touch, so one synthetic up at an
        // arbitrary point inside it is enough.
        fin.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
        DatePickerDialog calendario = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar dentroDeTres = Calendar.getInstance();
        dentroDeTres.add(Calendar.MONTH, 3);
        // Calendar months count from 0, which DatePickerDialog.updateDate also expects; the field
        // shows them from 1, so index 2 appears as 3 in the asserted d/M/yyyy text.
        calendario.updateDate(dentroDeTres.get(Calendar.YEAR), dentroDeTres.get(Calendar.MONTH), dentroDeTres.get(Calendar.DAY_OF_MONTH));
        calendario.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waiting for the picker to close lets the date reach the field before it is read.
        esperar(() -> !calendario.isShowing());
        assertEquals(dentroDeTres.get(Calendar.DAY_OF_MONTH) + "/" + (dentroDeTres.get(Calendar.MONTH) + 1) + "/"
                + dentroDeTres.get(Calendar.YEAR), fin.getText().toString());

        ListadoCargasActivity listado = buscar(form, FRANCIA);
        ListView lista = listado.findViewById(android.R.id.list);
        // With postal code, goods type and end date all set, only offer 103 of the France offers
        // remains.
        assertEquals(1, lista.getCount());
        assertEquals(103, lista.getItemIdAtPosition(0));
        assertEquals("Cargas Todas (1)", texto(listado, R.id.txtViewTituloBarra));
    }

    @Test
    public void losDetallesMuestranLaOfertaConSusTipos() throws Exception {
        sesion(false);
        DetallesCargaActivity detalles = oferta101();
        assertEquals("WebTruck ID: C101", texto(detalles, R.id.txtViewTituloBarra));
        assertEquals("ES (28001) Madrid", texto(detalles, R.id.textV_origen_carga));
        // The pattern ends right after the arrow: this offer shows a load start but nothing after
        // it.
        assertTrue(texto(detalles, R.id.textV_fecha_carga).matches("\\d\\d/\\d\\d/\\d{4} 08:00 -> "));
        assertEquals("1 días, 1 horas, 1 minutos", texto(detalles, R.id.textV_duracion));
        assertEquals("1850", texto(detalles, R.id.textV_precio));
        assertTrue(((CheckBox) detalles.findViewById(R.id.check_localizable_gps)).isChecked());
        assertFalse(((CheckBox) detalles.findViewById(R.id.check_elevador)).isChecked());
        assertEquals("Todos", texto(detalles, R.id.textV_tipo_vehiculo));
        assertEquals("Mensajería y paquetería, Mercancía paletizada", texto(detalles, R.id.textV_tipo_mercancia));
        assertEquals("Descarga trasera, Descarga superior", texto(detalles, R.id.textV_tipo_descarga));
        assertEquals("Logística Meseta S.L.", texto(detalles, R.id.textV_empresa));
        assertEquals("611222333", texto(detalles, R.id.textV_telefono));
    }

    @Test
    public void elPeriodoDePruebasOcultaFechasCuentaContactoYConfirmacion() throws Exception {
        sesion(true);
        ListadoCargasActivity listado = buscar(formulario("webvan"), FRANCIA);
        // In the trial period the title drops the count, and the list hides the dates with
        // INVISIBLE, which keeps the row's layout.
        assertEquals("Cargas WebVan", texto(listado, R.id.txtViewTituloBarra));
        ListView lista = listado.findViewById(android.R.id.list);
        assertEquals(View.INVISIBLE, lista.getAdapter().getView(0, null, lista).findViewById(R.id.fecha_carga).getVisibility());
        DetallesCargaActivity detalles = detalles(listado, 0);
        assertEquals("Todos", texto(detalles, R.id.textV_tipo_mercancia));
        assertEquals(View.GONE, detalles.findViewById(R.id.caja_datos_contacto).getVisibility());
        assertEquals(View.GONE, detalles.findViewById(R.id.btn_confirmar_carga).getVisibility());
    }

    @Test
    public void laPujaSeGuardaConPrecioYNotas() throws Exception {
        // Bidding works in the trial period as well.
        sesion(true);
        DetallesCargaActivity detalles = oferta101();
        detalles.findViewById(R.id.icono_puja).performClick();
        AlertDialog dialogo = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialogo.findViewById(R.id.et_precio_puja)).setText("1700");
        ((EditText) dialogo.findViewById(R.id.et_notas_puja)).setText("Palés & cinchas, 2+1 horas");
        // The notes mix &, + and a comma, checking that the text reaches the backend unchanged.
        dialogo.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // A valid bid closes the dialog at once; the saved row and the toast follow later, hence
        // the waits.
        assertFalse(dialogo.isShowing());
        esperar(() -> backend.tabla("pujas").length() == 1);
        esperar(() -> "Operación realizada con éxito".equals(ShadowToast.getTextOfLatestToast()));
        JSONObject puja = backend.tabla("pujas").getJSONObject(0);
        assertEquals(101, puja.getInt("idOfertaCarga"));
        assertEquals(1, puja.getInt("idUsuario"));
        // Price is compared as a double with zero tolerance.
        assertEquals(1700, puja.getDouble("precio"), 0);
        assertEquals("Palés & cinchas, 2+1 horas", puja.getString("notas"));
    }

    @Test
    public void unaPujaSinPrecioOQueFallaNoSeGuarda() throws Exception {
        sesion(true);
        DetallesCargaActivity detalles = oferta101();
        detalles.findViewById(R.id.icono_puja).performClick();
        AlertDialog dialogo = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText precio = dialogo.findViewById(R.id.et_precio_puja);
        // An empty price keeps the dialog open and marks the field with an error instead of
        // sending.
        dialogo.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(dialogo.isShowing());
        assertEquals("Campos no válidos", precio.getError().toString());

        String servidor = System.getProperty("selsatec.servidor");
        // Util.servidor reads the property on every call, so pointing it at port 1 sends the next
        // request to an address the test expects to fail.
        System.setProperty("selsatec.servidor", "http://localhost:1");
        try {
            precio.setText("1700");
            dialogo.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            esperar(() -> "No se ha podido realizar la operación".equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            // Restoring the address in finally keeps later tests on the real backend even if the
            // wait fails.
            System.setProperty("selsatec.servidor", servidor);
        }
        // Neither the invalid bid nor the failed one left a row.
        assertEquals(0, backend.tabla("pujas").length());
    }

    @Test
    public void confirmarLaOfertaLaMarcaConfirmada() throws Exception {
        // The session is outside the trial, so the confirm button is shown.
        sesion(false);
        DetallesCargaActivity detalles = oferta101();
        View boton = detalles.findViewById(R.id.btn_confirmar_carga);
        boton.performClick();
        AlertDialog dialogo = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialogo.findViewById(R.id.et_precio_confirmacion)).setText("1850");
        dialogo.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // A successful confirmation hides the button, which is what the test waits on.
        esperar(() -> boton.getVisibility() == View.GONE);
        assertEquals("Operación realizada con éxito", ShadowToast.getTextOfLatestToast());
        // The offer row is looked up by idOfertaCarga and now holds the flag and the price
        // entered.
        JSONObject oferta = backend.fila("ofertas", "idOfertaCarga", 101);
        assertTrue(oferta.getBoolean("confirmada"));
        assertEquals(1850, oferta.getDouble("precioConfirmado"), 0);
    }
}
