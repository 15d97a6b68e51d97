/*
 * Drives the load-order screens under Robolectric against the backend that PruebaBase starts and
 * resets. Covered: the full list, the invoicing list of signed orders, the details opened from a
 * row, accepting and rejecting, moving a point to its next state, generating an invoice and
 * downloading its PDF. The helpers build each screen through controlador, which waits until every
 * row of its list is laid out. fila finds rows by the text they show, and siguiente takes the
 * intent a screen started. Assertions check both the views and the backend rows, so each test sees
 * what the app actually sent.
 */
package com.selsatec.usuario.selsatec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

/** Load orders: the list, the details with their points, accepting, invoicing and the invoice PDF. */
@Config(qualifiers = "w400dp-h2400dp")
public class OrdenesCargaTest extends PruebaBase {

    @Before
    public void sesion() throws Exception {
        // Writes the carrier's token, role and id into the "Usuario" preferences that the screens
        // read when they call the server.
        iniciarSesion("transportista");
        // Grants fine location, enables the GPS provider and sets a last known fix, so screens
        // that ask for a position get one.
        prepararGps();
    }

    /** Starts a screen and waits until its list has rows laid out. */
    static <T extends Activity> ActivityController<T> controlador(Class<T> clase, Intent intent) throws Exception {
        // setup() takes the activity through create, start, resume and visible, so its loading
        // work has already been started when the wait begins.
        ActivityController<T> controlador = Robolectric.buildActivity(clase, intent).setup();
        ListView lista = lista(controlador.get());
        // The list fills asynchronously, so this waits both for an adapter and for one child per
        // item. The tall @Config screen lets all rows be laid out at once, so fila and getChildAt
        // can reach any of them.
        esperar(() -> lista.getAdapter() != null && lista.getChildCount() == lista.getAdapter().getCount());
        return controlador;
    }

    /**
     * Only the activity is returned and its controller is dropped, so a screen opened this way
     * cannot later be paused and resumed with volver.
     */
    static <T extends Activity> T abrir(Class<T> clase, Intent intent) throws Exception {
        return controlador(clase, intent).get();
    }

    /** Back to a screen: it reloads its list. */
    static <T extends Activity> void volver(ActivityController<T> controlador) throws Exception {
        // Removing the adapter first makes the wait below pass only once the screen has set a new
        // one after resuming; otherwise the old adapter would satisfy it at once and stale rows
        // would be read.
        lista(controlador.get()).setAdapter(null);
        // The pause and resume cycle is what triggers the screen to reload its list.
        controlador.pause().resume();
        ListView lista = lista(controlador.get());
        esperar(() -> lista.getAdapter() != null && lista.getChildCount() == lista.getAdapter().getCount());
    }

    static ListView lista(Activity activity) {
        // Every list screen here uses the framework's list id, so one lookup serves the order
        // list, the details' points and others.
        return activity.findViewById(android.R.id.list);
    }

    static View fila(Activity activity, String texto) {
        // Returns the row view whose text contains texto, for example an order number such as
        // "OC-2026-0101".
        return shadowOf(lista(activity)).findItemContainingText(texto);
    }

    static Intent siguiente(Activity activity) {
        // Robolectric hands each started intent out once, so a second call with nothing newly
        // started returns null; later tests rely on this to check that nothing was opened.
        return shadowOf(activity).getNextStartedActivity();
    }

    private ActivityController<ListaOrdenesCargaActivity> listaFacturacion() throws Exception {
        // The "firmadas" extra switches the screen into invoicing mode, which hides the app bar
        // and lists only signed orders.
        return controlador(ListaOrdenesCargaActivity.class, new Intent(context, ListaOrdenesCargaActivity.class).putExtra("estadoFirma", "firmadas"));
    }

    private ActivityController<ListaOrdenesCargaActivity> listaOrdenes() throws Exception {
        // Without estadoFirma, the screen shows all five of the carrier's orders.
        return controlador(ListaOrdenesCargaActivity.class, new Intent(context, ListaOrdenesCargaActivity.class));
    }

    /**
     * The list's controller is not kept, so a test that needs to return to the list opens its own
     * list first.
     */
    private DetallesOrdenCargaActivity detalles(String numero) throws Exception {
        ListaOrdenesCargaActivity activity = listaOrdenes().get();
        // Clicks the position of the row that shows the given order number; the click is what
        // builds the details intent.
        shadowOf(lista(activity)).performItemClick(shadowOf(lista(activity)).findIndexOfItemContainingText(numero));
        return abrir(DetallesOrdenCargaActivity.class, siguiente(activity));
    }

    private JSONObject orden(int id) {
        // Returns the backend's row for the order. rechazarYaNoSePuedeSiLaOrdenNoEstaEnviada edits
        // the returned object to change the order's state before the app calls the server.
        return backend.fila("ordenesCarga", "idOrdenCarga", id);
    }

    @Test
    public void laListaMuestraLasOrdenesYAbreSusDetalles() throws Exception {
        ListaOrdenesCargaActivity activity = listaOrdenes().get();
        // The seed data gives the signed-in carrier five load orders.
        assertEquals(5, lista(activity).getCount());
        // Rows are found by their order number, so the test does not depend on the order in which
        // the list sorts them.
        View enviada = fila(activity, "OC-2026-0101"), aceptada = fila(activity, "OC-2026-0102"), rechazada = fila(activity, "OC-2026-0105");
        assertEquals("Pendiente de confirmación", texto(enviada, R.id.tv_estado_orden_carga));
        assertEquals("WebTruck", texto(enviada, R.id.tv_tipo_carga));
        assertEquals("Distribuciones Levante SA", texto(enviada, R.id.tv_empresa_asigna));
        assertEquals("15/12/2026 09:30", texto(enviada, R.id.tv_fecha_hora_asignacion));
        assertEquals("Aceptada", texto(aceptada, R.id.tv_estado_orden_carga));
        assertEquals("WebVan", texto(aceptada, R.id.tv_tipo_carga));
        // The card background depends on the order's state; colours are compared as whole ARGB
        // ints.
        assertEquals(0xFFE0F8EC, ((CardView) aceptada.findViewById(R.id.card_view_orden_carga)).getCardBackgroundColor().getDefaultColor());
        assertEquals("Rechazada", texto(rechazada, R.id.tv_estado_orden_carga));
        assertEquals(0xFFF6CED8, ((CardView) rechazada.findViewById(R.id.card_view_orden_carga)).getCardBackgroundColor().getDefaultColor());
        // The CMR-list block shows for an accepted order and stays hidden for one that is only
        // sent.
        assertEquals(View.VISIBLE, aceptada.findViewById(R.id.ln_lista_cmr_facturacion).getVisibility());
        assertEquals(View.GONE, enviada.findViewById(R.id.ln_lista_cmr_facturacion).getVisibility());
        View facturada = fila(activity, "OC-2026-0104");
        assertEquals(View.VISIBLE, facturada.findViewById(R.id.ln_descargar_factura_facturacion).getVisibility());
        // A row scrolled out is reused for another order: it keeps none of the invoiced order's buttons.
        int posicionEnviada = shadowOf(lista(activity)).findIndexOfItemContainingText("OC-2026-0101");
        lista(activity).getAdapter().getView(posicionEnviada, facturada, lista(activity));
        assertEquals(View.GONE, facturada.findViewById(R.id.ln_descargar_factura_facturacion).getVisibility());
        // Nor when it is reused for a rejected order.
        lista(activity).getAdapter().getView(lista(activity).getPositionForView(facturada), facturada, lista(activity));
        lista(activity).getAdapter().getView(shadowOf(lista(activity)).findIndexOfItemContainingText("OC-2026-0105"), facturada, lista(activity));
        assertEquals(View.GONE, facturada.findViewById(R.id.ln_descargar_factura_facturacion).getVisibility());

        // Clicking a row starts the details screen with the order's fields as string extras,
        // including numbers such as id "101" and volume "60".
        shadowOf(lista(activity)).performItemClick(shadowOf(lista(activity)).findIndexOfItemContainingText("OC-2026-0101"));
        Intent detalles = siguiente(activity);
        assertEquals(DetallesOrdenCargaActivity.class.getName(), detalles.getComponent().getClassName());
        assertEquals("101", detalles.getStringExtra("idOrdenCarga"));
        assertEquals("60", detalles.getStringExtra("volumen"));
        assertEquals("961234568", detalles.getStringExtra("empresaFax"));
        assertEquals("7", detalles.getStringExtra("empresaTransporte"));
    }

    /**
     * The invoicing list offers either an invoice button or a download button per signed order,
     * and opens that order's CMR list.
     */
    @Test
    public void enFacturacionSoloLasFirmadasConSuBotonDeFactura() throws Exception {
        ListaOrdenesCargaActivity activity = listaFacturacion().get();
        assertEquals(View.GONE, activity.findViewById(R.id.appbar).getVisibility());
        // Only two orders are signed: 0102 has no invoice yet and 0104 has one.
        assertEquals(2, lista(activity).getCount());
        View sinFactura = fila(activity, "OC-2026-0102"), facturada = fila(activity, "OC-2026-0104");
        // The generate and download blocks are exclusive: an order without an invoice shows only
        // generate, and an invoiced one shows only download.
        assertEquals(View.VISIBLE, sinFactura.findViewById(R.id.ln_generar_factura_facturacion).getVisibility());
        assertEquals(View.GONE, sinFactura.findViewById(R.id.ln_descargar_factura_facturacion).getVisibility());
        assertEquals(View.GONE, facturada.findViewById(R.id.ln_generar_factura_facturacion).getVisibility());
        assertEquals(View.VISIBLE, facturada.findViewById(R.id.ln_descargar_factura_facturacion).getVisibility());

        // The CMR button starts ListaCmrActivity with the order's id as a string.
        sinFactura.findViewById(R.id.btn_lista_cmr_facturacion).performClick();
        Intent cmrs = siguiente(activity);
        assertEquals(ListaCmrActivity.class.getName(), cmrs.getComponent().getClassName());
        assertEquals("102", cmrs.getStringExtra("idOrdenCarga"));
    }

    /**
     * The details screen shows the order's fields and points, and every tappable item opens the
     * matching screen or app.
     */
    @Test
    public void losDetallesMuestranLaOrdenSusPuntosYAbrenLoDemas() throws Exception {
        DetallesOrdenCargaActivity activity = detalles("OC-2026-0101");
        assertEquals("Orden de carga OC-2026-0101", texto(activity, R.id.txtViewTituloBarra));
        assertEquals("Pendiente de confirmación", texto(activity, R.id.textv_estado_orden_carga));
        // This view shows the load type, with its label, despite the view's id.
        assertEquals("Tipo de carga: WebTruck", texto(activity, R.id.textv_num_orden_carga));
        assertEquals("60", texto(activity, R.id.text_volumen_orden));
        assertEquals("1452.00", texto(activity, R.id.importeConImpuestos));
        assertTrue(((CheckBox) activity.findViewById(R.id.check_impreso_temperatura)).isChecked());
        assertTrue(((CheckBox) activity.findViewById(R.id.check_intercambio_orden_carga)).isChecked());
        // A sent order shows the accept button and hides the CMR-list block.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_aceptar_orden).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.ln_lista_cmr).getVisibility());
        // The first point row is the loading point, which is still pending.
        View carga = lista(activity).getChildAt(0);
        assertEquals("Calle del Puerto 12, Valencia", texto(carga, R.id.textV_direccion_punto));
        assertEquals("Pendiente", texto(carga, R.id.text_estado_punto_tracking));
        assertEquals("18/12/2026 08:00", texto(carga, R.id.textV_fecha_hora_punto));

        // The route icon sends every point to the map. Two addresses give four LatLon entries, one
        // latitude and one longitude per point.
        activity.findViewById(R.id.icono_go_to_orden).performClick();
        Intent mapa = siguiente(activity);
        assertEquals(MapsActivity.class.getName(), mapa.getComponent().getClassName());
        assertEquals(2, ((ArrayList<?>) mapa.getSerializableExtra("miListaDirecciones")).size());
        assertEquals(4, ((ArrayList<?>) mapa.getSerializableExtra("miListaLatLon")).size());
        // A point's own map button sends only that point: one type and its two coordinates.
        lista(activity).getChildAt(1).findViewById(R.id.btn_mapa_punto).performClick();
        mapa = siguiente(activity);
        assertEquals("[descarga]", mapa.getSerializableExtra("miListaTipoPunto").toString());
        assertEquals("[41.395, 2.196]", mapa.getSerializableExtra("miListaLatLon").toString());

        activity.findViewById(R.id.textv_empresa_asigna_orden).performClick();
        Intent empresa = siguiente(activity);
        assertEquals(DetallesEmpresaActivity.class.getName(), empresa.getComponent().getClassName());
        assertEquals("961234568", empresa.getStringExtra("faxEmpresa"));
        // The mail link starts a chooser, and the email intent it wraps sits in EXTRA_INTENT.
        activity.findViewById(R.id.textV_mail_usuario_asigna).performClick();
        Intent mail = siguiente(activity).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("marta.soler@distlevante.es", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        // The dialer opens once the call permission is answered, even if it is declined.
        activity.findViewById(R.id.textV_telefono_usuario_asigna).performClick();
        ShadowActivity.PermissionsRequest pedido = shadowOf(activity).getLastRequestedPermission();
        // A denied answer still starts the dial intent, with a tel: URI for the contact's number.
        activity.onRequestPermissionsResult(pedido.requestCode, pedido.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(Uri.parse("tel:611222333"), siguiente(activity).getData());
        shadowOf((Application) context).grantPermissions(Manifest.permission.CALL_PHONE);
        // Once the permission is granted, the click starts the dial intent directly, without a new
        // request.
        activity.findViewById(R.id.textV_telefono_usuario_asigna).performClick();
        assertEquals(Uri.parse("tel:611222333"), siguiente(activity).getData());
    }

    /**
     * Accepting a sent order updates the backend, and the list shows the new state once it is
     * reloaded.
     */
    @Test
    public void aceptarUnaOrdenEnviadaCambiaSuEstadoEnLaLista() throws Exception {
        // The list's controller is kept so the list can be resumed after the details screen
        // closes.
        ActivityController<ListaOrdenesCargaActivity> lista = listaOrdenes();
        DetallesOrdenCargaActivity activity = detalles("OC-2026-0101");
        activity.findViewById(R.id.btn_aceptar_orden).performClick();
        confirmar();
        // The details screen finishes only after the server has answered the accept request.
        esperar(activity::isFinishing);
        assertEquals("Operación realizada con éxito", ShadowToast.getTextOfLatestToast());
        assertEquals("aceptada", orden(101).getJSONObject("idEstadoOrdenCarga").getString("nombre"));

        // volver makes the original list reload from the backend, which now reports the order as
        // accepted.
        volver(lista);
        assertEquals("Aceptada", texto(fila(lista.get(), "OC-2026-0101"), R.id.tv_estado_orden_carga));
    }

    /**
     * Rejection needs a confirmation, and the server refuses it once the order is no longer in the
     * sent state.
     */
    @Test
    public void rechazarYaNoSePuedeSiLaOrdenNoEstaEnviada() throws Exception {
        DetallesOrdenCargaActivity activity = detalles("OC-2026-0101");
        // Cancelling the rejection leaves both buttons.
        activity.findViewById(R.id.btn_rechazar_orden).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Idling the looper lets the dialog's dismissal run before the buttons are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_aceptar_orden).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_rechazar_orden).getVisibility());
        // Moving the order to "aceptada" on the backend makes the server refuse the rejection that
        // follows.
        orden(101).getJSONObject("idEstadoOrdenCarga").put("nombre", "aceptada");
        activity.findViewById(R.id.btn_rechazar_orden).performClick();
        confirmar();
        esperar(() -> ShadowToast.getTextOfLatestToast() != null);
        // The refused request is reported with the connection-error toast. The screen stays open
        // and the stored state does not change.
        assertEquals("Error de conexión con el servidor", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        assertEquals("aceptada", orden(101).getJSONObject("idEstadoOrdenCarga").getString("nombre"));
    }

    /**
     * Tapping a point of an accepted order opens the state screen. Confirming there stores the
     * next state and the comment, and the details screen shows it after resuming.
     */
    @Test
    public void elPuntoDeUnaOrdenAceptadaPasaAlEstadoSiguiente() throws Exception {
        ListaOrdenesCargaActivity lista = listaOrdenes().get();
        shadowOf(lista(lista)).performItemClick(shadowOf(lista(lista)).findIndexOfItemContainingText("OC-2026-0102"));
        // Opened through controlador, so the details screen can be resumed with volver at the end.
        ActivityController<DetallesOrdenCargaActivity> detalles = controlador(DetallesOrdenCargaActivity.class, siguiente(lista));
        shadowOf(lista(detalles.get())).performItemClick(0);
        Intent intent = siguiente(detalles.get());
        assertEquals("303", intent.getStringExtra("idOrdenCargaPunto"));
        // The first point of order 0102 has id 303 and is in "transito".
        assertEquals("transito", intent.getStringExtra("nombreEstadoPunto"));
        EstadoPuntoOrdenActivity estado = Robolectric.buildActivity(EstadoPuntoOrdenActivity.class, intent).setup().get();
        // For a point in transit, the screen preselects the "arrived at point" option.
        assertTrue(((RadioButton) estado.findViewById(R.id.radio_btn_llegado_pto_albaran)).isChecked());
        escribir(estado, R.id.auto_comentario_punto_albaran, "En el muelle 2");
        estado.findViewById(R.id.btn_cambiar_estado_punto_albaran).performClick();
        confirmar();
        esperar(estado::isFinishing);
        JSONObject punto = backend.fila("puntosOrden", "idOrdenCargaPunto", 303);
        assertEquals("llegado_punto", punto.getJSONObject("idEstadoOrdenCargaPuntoTracking").getString("nombre"));
        // The comment is stored in the first entry of the point's state history.
        assertEquals("En el muelle 2", punto.getJSONArray("historialEstados").getJSONObject(0).getString("comentarios"));

        volver(detalles);
        // Once reloaded, the point row shows the label for "llegado_punto".
        assertEquals("Llegado al punto", texto(lista(detalles.get()).getChildAt(0), R.id.text_estado_punto_tracking));
    }

    /**
     * Points of an order that is not accepted cannot be opened: a toast explains why.
     */
    @Test
    public void unPuntoDeUnaOrdenSinAceptarNoCambiaDeEstado() throws Exception {
        DetallesOrdenCargaActivity activity = detalles("OC-2026-0101");
        shadowOf(lista(activity)).performItemClick(0);
        assertEquals("La orden de carga aún no ha sido aceptada", ShadowToast.getTextOfLatestToast());
        // Null because the click started nothing; the details intent was taken from the list
        // screen, not from this one.
        assertNull(siguiente(activity));
    }

    // ---- invoices

    private FacturaOrdenCargaActivity factura(ListaOrdenesCargaActivity lista) throws Exception {
        fila(lista, "OC-2026-0102").findViewById(R.id.btn_generar_factura_facturacion).performClick();
        Intent intent = siguiente(lista);
        assertEquals("102", intent.getStringExtra("idOrdenCarga"));
        FacturaOrdenCargaActivity activity = Robolectric.buildActivity(FacturaOrdenCargaActivity.class, intent).setup().get();
        Spinner cuentas = activity.findViewById(R.id.spinner_cuenta_bancaria);
        esperar(() -> cuentas.getCount() == 4);
        return activity;
    }

    /**
     * Sets the text directly, so no key events or editor actions fire.
     */
    private static void escribir(Activity activity, int id, String texto) {
        ((EditText) activity.findViewById(id)).setText(texto);
    }

    /**
     * A full invoice: a stored account, a logo picked from files, and financing requested. The
     * test then checks the backend rows and the uploaded logo.
     */
    @Test
    public void generarLaFacturaConLogoYFinanciacionLaRegistra() throws Exception {
        // The controller is kept so the list can be resumed at the end.
        ActivityController<ListaOrdenesCargaActivity> lista = listaFacturacion();
        FacturaOrdenCargaActivity activity = factura(lista.get());
        assertEquals("OC-2026-0102", texto(activity, R.id.tv_orden_carga_factura));
        ((Spinner) activity.findViewById(R.id.spinner_cuenta_bancaria)).setSelection(2);
        esperar(() -> "Caja Levante".equals(texto(activity, R.id.tv_entidad_cuenta)));
        assertEquals("ES7620770024003102575766", texto(activity, R.id.tv_iban));

        // A file that is no image is not taken as the logo; the next pick is.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        activity.findViewById(R.id.btn_upload_logo).performClick();
        // Delivers the picked file's URI to onActivityResult as the result of the picker intent
        // the button started.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(new File("pom.xml").getAbsoluteFile())));
        activity.findViewById(R.id.btn_upload_logo).performClick();
        File logo = new File("src/main/res/drawable/ord_icono_mapa.png").getAbsoluteFile();
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(logo)));
        // Only the valid picture becomes the button's background.
        assertTrue(activity.findViewById(R.id.btn_upload_logo).getBackground() instanceof android.graphics.drawable.BitmapDrawable);
        escribir(activity, R.id.tv_numero_factura, "F-2026-040");
        activity.findViewById(R.id.radio_financiar_si).performClick();
        activity.findViewById(R.id.btn_enviar_factura).performClick();
        // The confirmation dialog appears asynchronously, so the test waits for it to be showing
        // before pressing its positive button.
        esperar(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        confirmar();
        assertTrue(activity.isFinishing());

        JSONObject factura = backend.fila("facturasOrden", "numeroFactura", "F-2026-040");
        assertEquals(102, factura.getJSONObject("idOrdenCarga").getInt("idOrdenCarga"));
        assertEquals("Caja Levante", factura.getJSONObject("cuentaBancaria").getString("entidadBancaria"));
        // The invoice row keeps the logo's path under the upload root. Fetching it back and
        // comparing lengths checks that the whole file was uploaded.
        try (InputStream subido = new URL(Util.raizServidorUpload() + "/" + factura.getString("logo")).openStream()) {
            assertEquals(logo.length(), subido.readAllBytes().length);
        }
        // Choosing to finance adds a row for the same invoice number to facturasFinanciadas, in
        // state "pendiente".
        assertEquals("pendiente", backend.fila("facturasFinanciadas", "numero", "F-2026-040")
                .getJSONObject("idEstadoFacturaFinanciar").getString("nombre"));
        volver(lista);
        assertEquals(View.VISIBLE, fila(lista.get(), "OC-2026-0102").findViewById(R.id.ln_descargar_factura_facturacion).getVisibility());
    }

    /**
     * A new account is typed in, the form is sent from the keyboard, and financing is declined.
     */
    @Test
    public void unaCuentaNuevaDesdeElTecladoSinFinanciar() throws Exception {
        FacturaOrdenCargaActivity activity = factura(listaFacturacion().get());
        ((Spinner) activity.findViewById(R.id.spinner_cuenta_bancaria)).setSelection(3);
        esperar(() -> activity.findViewById(R.id.et_iban).getVisibility() == View.VISIBLE);
        escribir(activity, R.id.tv_numero_factura, "F-2026-041");
        escribir(activity, R.id.et_entidad_cuenta, "Banco Sabadell");
        EditText numero = activity.findViewById(R.id.tv_numero_factura);
        // The editor action on the number field submits the form. With the IBAN empty, it only
        // marks that field as required.
        numero.onEditorAction(R.id.tv_numero_factura);
        assertEquals("Este campo es obligatorio", ((EditText) activity.findViewById(R.id.et_iban)).getError().toString());
        escribir(activity, R.id.et_iban, "ES0700810200250001234567");
        escribir(activity, R.id.et_swift, "BSABESBBXXX");
        activity.findViewById(R.id.radio_financiar_no).performClick();
        numero.onEditorAction(R.id.tv_numero_factura);
        esperar(activity::isFinishing);
        assertEquals("Operación realizada con éxito", ShadowToast.getTextOfLatestToast());
        assertEquals("Banco Sabadell", backend.fila("facturasOrden", "numeroFactura", "F-2026-041")
                .getJSONObject("cuentaBancaria").getString("entidadBancaria"));
        // The typed account is also stored as a new row of cuentasBancarias.
        assertEquals("ES0700810200250001234567", backend.fila("cuentasBancarias", "entidadBancaria", "Banco Sabadell").getString("iban"));
        // Declining financing adds no row for this invoice number.
        assertFalse(backend.tabla("facturasFinanciadas").toString().contains("F-2026-041"));
    }

    /**
     * The form is refused without a number or without an account, and a failed request leaves the
     * screen open with nothing stored.
     */
    @Test
    public void sinNumeroOSinCuentaNoSeEnviaYUnFalloSeAvisa() throws Exception {
        FacturaOrdenCargaActivity activity = factura(listaFacturacion().get());
        // Row count before the attempts, so the test can check that none of them added an invoice.
        int facturas = backend.tabla("facturasOrden").length();
        activity.findViewById(R.id.btn_enviar_factura).performClick();
        assertEquals("Este campo es obligatorio", ((EditText) activity.findViewById(R.id.tv_numero_factura)).getError().toString());
        escribir(activity, R.id.tv_numero_factura, "F-2026-042");
        // With a number but spinner position 0, a dialog asks for a bank account instead of
        // sending.
        activity.findViewById(R.id.btn_enviar_factura).performClick();
        assertEquals(context.getString(R.string.alert_elegir_cuenta_bancaria),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        confirmar();

        ((Spinner) activity.findViewById(R.id.spinner_cuenta_bancaria)).setSelection(1);
        // One looper pass, so the spinner's selection callback runs before the send.
        esperar(() -> true);
        String servidor = System.getProperty("selsatec.servidor");
        // Nothing listens on port 1, so the request fails. The finally block restores the address,
        // because the backend and this property are shared by all tests.
        System.setProperty("selsatec.servidor", "http://localhost:1");
        try {
            activity.findViewById(R.id.btn_enviar_factura).performClick();
            // The app reads the server address when it sends, so the click must happen before the
            // address is restored.
            esperar(() -> ShadowToast.getTextOfLatestToast() != null);
        } finally {
            System.setProperty("selsatec.servidor", servidor);
        }
        assertEquals("No se ha podido realizar la operación", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        assertEquals(facturas, backend.tabla("facturasOrden").length());
    }

    /**
     * Downloading from the invoice row needs the server, which supplies the invoice's id before
     * the PDF is opened through a chooser.
     */
    @Test
    public void laFacturaSeDescargaDesdeSuFila() throws Exception {
        ListaOrdenesCargaActivity activity = listaFacturacion().get();
        // Without a connection the invoice's id can't be had: nothing is downloaded.
        String servidor = System.getProperty("selsatec.servidor");
        System.setProperty("selsatec.servidor", "http://localhost:1");
        try {
            fila(activity, "OC-2026-0104").findViewById(R.id.btn_descargar_factura_facturacion).performClick();
            // Waits until every AsyncTask queued so far has finished, so the failed lookup ends
            // before the address is restored.
            esperarTareas();
        } finally {
            System.setProperty("selsatec.servidor", servidor);
        }
        // The failed lookup started no activity.
        assertNull(siguiente(activity));
        fila(activity, "OC-2026-0104").findViewById(R.id.btn_descargar_factura_facturacion).performClick();
        // peek leaves the intent in place, so siguiente can still take it below.
        esperar(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent chooser = siguiente(activity);
        assertTrue(chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getDataString().endsWith("/app/descargar-pdf-factura-app/1/1"));
        // Fetches the chooser's URL and checks its type and the PDF signature.
        esPdf(chooser);
    }
}
