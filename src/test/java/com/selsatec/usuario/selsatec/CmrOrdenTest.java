/*
 * Tests the e-CMRs of load orders under Robolectric: the list of order 103 or of all orders, the
 * details opened from a row, and FirmaCmrActivity started from each signature button. Setup signs
 * in as a carrier, prepares GPS and reuses CmrGratisTest.Galeria, so signature images save to
 * temporary files. After every save the details go through pause and resume to reload. The "cmrs"
 * backend rows are then read to confirm what was stored. The signatures follow a fixed order:
 * sender, consignee, carrier, and each button appears only after the previous signature.
 */
package com.selsatec.usuario.selsatec;

import static com.selsatec.usuario.selsatec.OrdenesCargaTest.abrir;
import static com.selsatec.usuario.selsatec.OrdenesCargaTest.fila;
import static com.selsatec.usuario.selsatec.OrdenesCargaTest.lista;
import static com.selsatec.usuario.selsatec.OrdenesCargaTest.siguiente;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.cardview.widget.CardView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;


/** The e-CMRs of the load orders: their list, their details and the three signatures in order. */
@Config(qualifiers = "w400dp-h2400dp")
public class CmrOrdenTest extends PruebaBase {

    @Before
    public void sesion() throws Exception {
        iniciarSesion("transportista");
        prepararGps();
        // The same file-backed media store as the free-CMR tests, so saving a drawn signature
        // works here too.
        Robolectric.setupContentProvider(CmrGratisTest.Galeria.class, MediaStore.AUTHORITY);
    }

    /** From the order's CMR list, the details of one CMR, once its signatures are loaded. */
    private ActivityController<DetallesCmrActivity> detalles(String numeroCmr) throws Exception {
        // idOrdenCarga "103" restricts the list to that order's CMRs.
        ListaCmrActivity lista = abrir(ListaCmrActivity.class, new Intent(context, ListaCmrActivity.class)
                .putExtra("idOrdenCarga", "103").putExtra("mostrarBarra", "si"));
        shadowOf(lista(lista)).performItemClick(shadowOf(lista(lista)).findIndexOfItemContainingText(numeroCmr));
        ActivityController<DetallesCmrActivity> detalles = Robolectric.buildActivity(DetallesCmrActivity.class, siguiente(lista)).setup();
        esperarCarga(detalles.get());
        return detalles;
    }

    private static void esperarCarga(DetallesCmrActivity activity) throws Exception {
        // Only the view's visibility is awaited; these details have no point rows to wait for.
        esperar(() -> activity.findViewById(R.id.detalles_cmr_view).getVisibility() == View.VISIBLE);
    }

    /** The signature button's screen, opened with the GPS position. */
    private FirmaCmrActivity firmar(DetallesCmrActivity detalles, int boton, String nombreFirma) {
        // Clicking the button starts the signature intent, and its extras are checked before the
        // screen is built from it.
        detalles.findViewById(boton).performClick();
        Intent intent = siguiente(detalles);
        assertEquals(nombreFirma, intent.getStringExtra("nombreFirma"));
        // A default of 0 makes a missing latitude extra fail the check instead of passing
        // silently.
        assertEquals(40.4168, intent.getDoubleExtra("usuarioLatitud", 0), 1e-9);
        return Robolectric.buildActivity(FirmaCmrActivity.class, intent).setup().get();
    }

    @Test
    public void laListaMuestraLasFirmasYLosDetallesLoFirmado() throws Exception {
        ListaCmrActivity lista = abrir(ListaCmrActivity.class, new Intent(context, ListaCmrActivity.class)
                .putExtra("idOrdenCarga", "103").putExtra("mostrarBarra", "si"));
        // Order 103 holds two CMRs.
        assertEquals(2, lista(lista).getCount());
        assertEquals("Pendiente", texto(fila(lista, "CMR-2026-0202"), R.id.tv_estado_firma_cmr));
        View enProceso = fila(lista, "CMR-2026-0203");
        assertEquals("Firma en proceso", texto(enProceso, R.id.tv_estado_firma_cmr));
        assertEquals("OC-2026-0103", texto(enProceso, R.id.tv_orden_carga_relacionada));
        assertEquals(0xFFF3E2A9, ((CardView) enProceso.findViewById(R.id.card_view_cmr)).getCardBackgroundColor().getDefaultColor());
        // The in-process row reused for the pending CMR turns white.
        lista(lista).getAdapter().getView(shadowOf(lista(lista)).findIndexOfItemContainingText("CMR-2026-0202"), enProceso, lista(lista));
        // The reused row's card is reset to white for a pending CMR, so no colour is left over
        // from the in-process row.
        assertEquals(0xFFFFFFFF, ((CardView) enProceso.findViewById(R.id.card_view_cmr)).getCardBackgroundColor().getDefaultColor());

        // The details are opened through a fresh list, via detalles.
        DetallesCmrActivity activity = detalles("CMR-2026-0203").get();
        assertEquals("Firma en proceso", texto(activity, R.id.tv_estado_firma_cmr_detalles));
        assertEquals("OC-2026-0103", texto(activity, R.id.tv_orden_carga_relacionada_detalles));
        assertEquals("09:15", texto(activity, R.id.tv_hora_salida_entrega));
        assertEquals("07:45", texto(activity, R.id.tv_hora_llegada_entrega));
        assertEquals(View.VISIBLE, visibilidad(activity, R.id.layout_firmado_remitente));
        assertEquals("18/12/2026 10:00", texto(activity, R.id.fecha_firma_remitente));
        assertEquals("Dos palets retractilados", texto(activity, R.id.comentario_remitente));
        assertEquals(View.GONE, visibilidad(activity, R.id.layout_firmado_destinatario));
        assertEquals(View.GONE, visibilidad(activity, R.id.btn_firma_remitente));
        assertEquals(View.VISIBLE, visibilidad(activity, R.id.btn_firma_destinatario));
        assertEquals(View.GONE, visibilidad(activity, R.id.btn_firma_transportista));

        activity.findViewById(R.id.btn_descargar_cmr).performClick();
        Intent chooser = siguiente(activity);
        // The PDF URL passed to the chooser carries CMR id 203.
        assertTrue(chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getDataString().endsWith("/app/descargar-pdf-cmr-app/203/1"));
        esPdf(chooser);

        // A CMR of neither an order nor an albarán, in the list of all of them, opens its details.
        backend.fila("cmrs", "idCmr", 203).put("idOrdenCarga", JSONObject.NULL);
        ListaCmrActivity todas = abrir(ListaCmrActivity.class, new Intent(context, ListaCmrActivity.class)
                .putExtra("idOrdenCarga", "todo").putExtra("mostrarBarra", "si"));
        shadowOf(lista(todas)).performItemClick(2);
        Intent sinOrden = siguiente(todas);
        assertEquals("203", sinOrden.getStringExtra("idCmr"));
        assertEquals("Firma en proceso", sinOrden.getStringExtra("estadoFirmaCmr"));
    }

    @Test
    public void seFirmaRemitenteDestinatarioYTransportistaEnOrden() throws Exception {
        ActivityController<DetallesCmrActivity> detalles = detalles("CMR-2026-0202");
        // Each row groups one signer's button, signed layout and image, in the required signing
        // order.
        int[][] pasos = {{R.id.btn_firma_remitente, R.id.layout_firmado_remitente, R.id.imageView_remitente},
                {R.id.btn_firma_destinatario, R.id.layout_firmado_destinatario, R.id.imageView_destinatario},
                {R.id.btn_firma_transportista, R.id.layout_firmado_transportista, R.id.imageView_transportista}};
        String[] firmas = {"firma_remitente", "firma_destinatario", "firma_transportista"};
        // Three steps; asserting the step's button is visible before the click proves the previous
        // signature enabled it.
        for (int i = 0; i < 3; i++) {
            assertEquals(View.VISIBLE, visibilidad(detalles.get(), pasos[i][0]));
            FirmaCmrActivity firma = firmar(detalles.get(), pasos[i][0], firmas[i]);
            firmar(firma.findViewById(R.id.signature_view));
            ((EditText) firma.findViewById(R.id.et_comentarios_firma)).setText("Comentario " + i);
            firma.findViewById(R.id.save).performClick();
            esperar(firma::isFinishing);
            assertEquals(context.getString(R.string.firma_enviada), ShadowToast.getTextOfLatestToast());

            // Pause and resume reload the details from the backend with the new signature.
            detalles.pause().resume();
            esperarCarga(detalles.get());
            // Copied into a local so that the esperar lambda below captures this step's ids.
            int[] paso = pasos[i];
            assertEquals(View.VISIBLE, visibilidad(detalles.get(), paso[1]));
            assertEquals(View.GONE, visibilidad(detalles.get(), paso[0]));
            esperar(() -> ((ImageView) detalles.get().findViewById(paso[2])).getDrawable() != null);
        }
        // After the carrier signs, no signature button remains.
        assertEquals(View.GONE, visibilidad(detalles.get(), R.id.btn_firma_transportista));
        assertEquals("Comentario 2", texto(detalles.get(), R.id.comentario_transportista));
        JSONObject cmr = backend.fila("cmrs", "idCmr", 202);
        // The consignee's upload stores this latitude, the one the signature intent carried.
        assertEquals(40.4168, cmr.getJSONObject("idUploadFirmaDestinatario").getDouble("latitud"), 1e-9);
        assertEquals("Comentario 1", cmr.getString("comentarioDestinatario"));
    }
}
