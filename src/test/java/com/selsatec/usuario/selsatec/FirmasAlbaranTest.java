/*
 * Drives the signing of an albarán and of its van CMRs through their screens, against the test
 * backend. Tests start from a list of albaranes, open a row's details, its CMR list, a CMR's
 * details or the pre-signing screen, and check texts, visibility and the extras each started
 * intent carries. A signature is made on a signing screen by drawing and saving; the calling
 * screen is then paused and resumed, and the checks that follow read what it shows after that
 * resume. The last test makes all three signatures from either screen and checks that both
 * documents then show as fully signed.
 */
package com.selsatec.usuario.selsatec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.location.LocationManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.cardview.widget.CardView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The albarán's van CMRs, their signatures, and the albarán's own signatures and PDF. */
public class FirmasAlbaranTest extends PruebaAlbaranes {

    /** The CMR list of the albarán, opened from its details from a list of albaranes, loaded. */
    private ListView cmrs(ListView albaranes, long idAlbaran) throws Exception {
        // The details come from the albarán row with that id; the CMR list its button starts is
        // taken with siguiente.
        DetallesAlbaranActivity detalles = detalles(albaranes, idAlbaran).get();
        detalles.findViewById(R.id.btn_cmr_albaran).performClick();
        ListView lv = siguiente(detalles, ListaCmrAlbaranActivity.class).get().getListView();
        esperar(() -> lv.getAdapter() != null);
        // Makes the ListView create its row views from the adapter; fila and getPositionForView
        // work on those child views and find nothing without them.
        shadowOf(lv).populateItems();
        return lv;
    }

    @Test
    public void losCmrDelAlbaranAbrenSusDetallesConFirmasYPdf() throws Exception {
        ListView lv = cmrs(lista(null), 102);
        // Albarán 102 has two CMRs and the first one shown is pending; this list is kept so one of
        // its rows can be bound again below.
        assertEquals(2, lv.getCount());
        assertEquals("Pendiente", texto((android.app.Activity) lv.getContext(), R.id.tv_estado_firma_cmr_albaran));
        ListView pendientes = lv;
        lv = cmrs(lista(null), 105);
        // A row that showed a CMR being signed, reused for a pending one, turns white again.
        View enProceso = lv.getAdapter().getView(lv.getPositionForView(fila(lv, 202)), null, lv);
        // The view bound for CMR 202 is handed back as convertView for the pending row at position
        // 0 of the other list, which exercises the adapter's recycling path; a colour set only for
        // CMRs in progress would stay on the reused card.
        pendientes.getAdapter().getView(0, enProceso, pendientes);
        assertEquals(Color.WHITE, ((CardView) enProceso).getCardBackgroundColor().getDefaultColor());
        shadowOf(lv).performItemClick(lv.getPositionForView(fila(lv, 202)));
        Intent intent = iniciada((android.app.Activity) lv.getContext(), DetallesCmrAlbaranActivity.class);
        // The list passes the row's state on to the details screen as the estadoFirmaCmr extra.
        assertEquals("Firma en proceso", intent.getStringExtra("estadoFirmaCmr"));
        DetallesCmrAlbaranActivity cmr = abrir(DetallesCmrAlbaranActivity.class, intent).get();
        esperar(() -> visibilidad(cmr, R.id.layout_firmado_destinatario_albaran) == View.VISIBLE);
        // The expected title has two spaces between the label and the CMR number.
        assertEquals("CMR  CMR-V202", texto(cmr, R.id.txtViewTituloBarra));
        assertEquals("ALB-0105", texto(cmr, R.id.tv_albaran_relacionado_detalles));
        assertEquals("08:00", texto(cmr, R.id.tv_hora_llegada_entrega_albaran));
        assertEquals("08:45", texto(cmr, R.id.tv_hora_salida_entrega_albaran));
        assertEquals("06/12/2026 09:40", texto(cmr, R.id.fecha_firma_remitente_albaran));
        assertEquals("Entregado completo", texto(cmr, R.id.comentario_destinatario_albaran));
        assertEquals("Firma en proceso", texto(cmr, R.id.tv_estado_firma_cmr_detalles_albaran));
        // With the sender's date and the recipient's block both shown, the carrier's button is the
        // one expected to be visible.
        assertEquals(View.VISIBLE, visibilidad(cmr, R.id.btn_firma_transportista_albaran));
        // The image's drawable is waited for on its own, apart from the visibility condition that
        // opened these checks.
        esperar(() -> ((ImageView) cmr.findViewById(R.id.imageView_destinatario_albaran)).getDrawable() != null);

        cmr.findViewById(R.id.btn_descargar_cmr_albaran).performClick();
        // esPdf checks the intent that the download button started.
        esPdf(shadowOf(cmr).getNextStartedActivity());
    }

    @Test
    public void laFirmaDelCmrSeEnviaConSuPosicionYSeMuestra() throws Exception {
        ListView lv = cmrs(lista(null), 102);
        shadowOf(lv).performItemClick(lv.getPositionForView(fila(lv, 201)));
        ActivityController<DetallesCmrAlbaranActivity> cmr = siguiente((android.app.Activity) lv.getContext(), DetallesCmrAlbaranActivity.class);
        esperar(() -> visibilidad(cmr.get(), R.id.btn_firma_remitente_albaran) == View.VISIBLE);
        cmr.get().findViewById(R.id.btn_firma_remitente_albaran).performClick();
        Intent intent = iniciada(cmr.get(), FirmaCmrAlbaranActivity.class);
        assertEquals("firma_remitente", intent.getStringExtra("nombreFirma"));
        // The sender's button starts the signing screen with the signature's name and the user's
        // position as extras; the latitude expected is 40.4168, compared within 1e-9.
        assertEquals(40.4168, intent.getDoubleExtra("usuarioLatitud", 0), 1e-9);
        FirmaCmrAlbaranActivity firma = abrir(FirmaCmrAlbaranActivity.class, intent).get();

        firma.findViewById(R.id.save_firma_van_cmr).performClick();
        // Saving an empty drawing only shows this toast; the screen stays open, so the same button
        // is tapped again once a signature is drawn.
        assertEquals("Dibuje su firma antes de enviarla", ShadowToast.getTextOfLatestToast());
        firmar(firma.findViewById(R.id.signature_view_van_cmr));
        ((EditText) firma.findViewById(R.id.et_comentarios_firma_van_cmr)).setText("Carga revisada");
        firma.findViewById(R.id.save_firma_van_cmr).performClick();
        firma.findViewById(R.id.save_firma_van_cmr).performClick();
        esperar(firma::isFinishing);
        // A second tap while the first is sending sends nothing more.
        esperarTareas();
        // The toast and the backend row are read only after the tasks started by the taps have
        // been awaited.
        assertEquals("Firma enviada correctamente", ShadowToast.getTextOfLatestToast());
        // The sender's upload row on albarán 102 keeps the longitude as the string "-3.7038", the
        // other half of the position sent with the signature.
        assertEquals("-3.7038", albaran(102).getJSONObject("idUploadFirmaRemitente").getString("longitud"));

        // The resume makes the details screen read the CMR again; the comment, the state and the
        // recipient's button must all reflect the new sender signature.
        cmr.pause().resume();
        esperar(() -> texto(cmr.get(), R.id.comentario_remitente_albaran).equals("Carga revisada"));
        assertEquals("Firma en proceso", texto(cmr.get(), R.id.tv_estado_firma_cmr_detalles_albaran));
        assertEquals(View.VISIBLE, visibilidad(cmr.get(), R.id.btn_firma_destinatario_albaran));
        esperar(() -> ((ImageView) cmr.get().findViewById(R.id.imageView_remitente_albaran)).getDrawable() != null);
    }

    @Test
    public void elAlbaranSeFirmaPorOrdenHastaElTransportistaDeSuCmr() throws Exception {
        ListView lista = lista(null);
        // The pre-signing screen of albarán 105 shows its CMR-V202 with the recipient already
        // signed, so only the carrier's signature is offered.
        fila(lista, 105).findViewById(R.id.ln_firmar_albaran).performClick();
        ActivityController<PrevioFirmaAlbaranActivity> previo = siguiente((android.app.Activity) lista.getContext(), PrevioFirmaAlbaranActivity.class);
        PrevioFirmaAlbaranActivity p = previo.get();
        esperar(() -> visibilidad(p, R.id.btn_firma_transportista_albaran_firma) == View.VISIBLE);
        assertEquals("CMR: CMR-V202", texto(p, R.id.tv_num_cmr_albaran_firma));
        assertEquals("Entregado completo", texto(p, R.id.comentario_destinatario_albaran_firma));
        assertEquals(View.VISIBLE, visibilidad(p, R.id.layout_firmado_destinatario_albaran_firma));
        assertEquals(View.GONE, visibilidad(p, R.id.layout_firmado_transportista_albaran_firma));

        p.findViewById(R.id.btn_firma_transportista_albaran_firma).performClick();
        Intent intent = iniciada(p, FirmaAlbaranActivity.class);
        // The carrier's signature made from the albarán is sent for its CMR: the intent carries
        // idVanCmr "202" and the backend stores the upload on van CMR 202.
        assertEquals("202", intent.getStringExtra("idVanCmr"));
        FirmaAlbaranActivity firma = abrir(FirmaAlbaranActivity.class, intent).get();
        firmar(firma.findViewById(R.id.signature_view_van_cmr));
        firma.findViewById(R.id.save_firma_van_cmr).performClick();
        esperar(firma::isFinishing);
        assertNotNull(backend.fila("vanCmrs", "idVanCmr", 202).getJSONObject("idUploadFirmaTransportista"));

        previo.pause().resume();
        esperar(() -> visibilidad(p, R.id.layout_firmado_transportista_albaran_firma) == View.VISIBLE);
        // After the resume the carrier's block shows and its button is gone, and the albarán's PDF
        // can then be downloaded.
        assertEquals(View.GONE, visibilidad(p, R.id.btn_firma_transportista_albaran_firma));
        p.findViewById(R.id.btn_descargar_albaran).performClick();
        esPdf(shadowOf(p).getNextStartedActivity());
    }

    @Test
    public void sinCmrLaFirmaDelDestinatarioEsLaUltima() throws Exception {
        ListView lista = lista(null);
        fila(lista, 104).findViewById(R.id.ln_firmar_albaran).performClick();
        ActivityController<PrevioFirmaAlbaranActivity> previo = siguiente((android.app.Activity) lista.getContext(), PrevioFirmaAlbaranActivity.class);
        PrevioFirmaAlbaranActivity p = previo.get();
        esperar(() -> visibilidad(p, R.id.btn_firma_destinatario_albaran_firma) == View.VISIBLE);
        // Without a position yet, the tap leaves the screen shown.
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // The GPS fix is cleared before the first tap; prepararGps is called before the second
        // tap, which is the one that opens the signing screen.
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
        p.findViewById(R.id.btn_firma_destinatario_albaran_firma).performClick();
        assertEquals(View.VISIBLE, visibilidad(p, R.id.previo_firma_albaran_view));
        prepararGps();
        p.findViewById(R.id.btn_firma_destinatario_albaran_firma).performClick();
        // Albarán 104 has no CMR, and its signing screen opens straight from the pre-signing
        // screen.
        FirmaAlbaranActivity firma = siguiente(p, FirmaAlbaranActivity.class).get();
        firmar(firma.findViewById(R.id.signature_view_van_cmr));
        firma.findViewById(R.id.save_firma_van_cmr).performClick();
        esperar(firma::isFinishing);

        previo.pause().resume();
        esperar(() -> visibilidad(p, R.id.layout_firmado_destinatario_albaran_firma) == View.VISIBLE);
        // After the recipient signs, neither the carrier's button nor the CMR number row is shown,
        // so nothing remains to sign.
        assertEquals(View.GONE, visibilidad(p, R.id.btn_firma_transportista_albaran_firma));
        assertEquals(View.GONE, visibilidad(p, R.id.ln_num_cm_albaran_firma));
    }

    /** Makes the three signatures in order from a signing screen, back on it after each. */
    private static void firmarLasTres(ActivityController<? extends android.app.Activity> pantalla, Class<? extends FirmaCmrAlbaranActivity> clase, int... botones) throws Exception {
        // For each button, in the order given: wait for it to show, tap it, take the signing
        // screen it started, draw, save and wait for that screen to finish, then pause and resume
        // the calling screen so it reloads and offers the next button.
        for (int boton : botones) {
            esperar(() -> visibilidad(pantalla.get(), boton) == View.VISIBLE);
            pantalla.get().findViewById(boton).performClick();
            // clase is FirmaAlbaranActivity or FirmaCmrAlbaranActivity; the parameter type lets
            // both through, the first being a subclass of the second.
            FirmaCmrAlbaranActivity firma = siguiente(pantalla.get(), clase).get();
            firmar(firma.findViewById(R.id.signature_view_van_cmr));
            firma.findViewById(R.id.save_firma_van_cmr).performClick();
            esperar(firma::isFinishing);
            pantalla.pause().resume();
        }
    }

    /**
     * Opens CMR 201 of albarán 102 from the given albarán list and returns the controller, so
     * callers can pause and resume it.
     */
    private ActivityController<DetallesCmrAlbaranActivity> cmr201(ListView albaranes) throws Exception {
        ListView lv = cmrs(albaranes, 102);
        shadowOf(lv).performItemClick(lv.getPositionForView(fila(lv, 201)));
        return siguiente((android.app.Activity) lv.getContext(), DetallesCmrAlbaranActivity.class);
    }

    private ActivityController<PrevioFirmaAlbaranActivity> previo102(ListView lista) throws Exception {
        fila(lista, 102).findViewById(R.id.ln_firmar_albaran).performClick();
        return siguiente((android.app.Activity) lista.getContext(), PrevioFirmaAlbaranActivity.class);
    }

    @Test
    public void elAlbaranYSuCmrQuedanFirmadosEnCualquierOrden() throws Exception {
        // Runs the whole flow twice, once starting from the albarán and once from its CMR;
        // backend.reiniciar is called at the start of each pass, before any screen opens.
        for (boolean albaranPrimero : new boolean[]{true, false}) {
            backend.reiniciar();
            if (albaranPrimero) {
                firmarLasTres(previo102(lista(null)), FirmaAlbaranActivity.class, R.id.btn_firma_remitente_albaran_firma,
                        R.id.btn_firma_destinatario_albaran_firma, R.id.btn_firma_transportista_albaran_firma);
            } else {
                firmarLasTres(cmr201(lista(null)), FirmaCmrAlbaranActivity.class, R.id.btn_firma_remitente_albaran,
                        R.id.btn_firma_destinatario_albaran, R.id.btn_firma_transportista_albaran);
            }
            // Fully signed, it is among the albaranes to invoice, where both documents show so.
            DetallesCmrAlbaranActivity cmr = cmr201(lista("completo")).get();
            esperar(() -> visibilidad(cmr, R.id.layout_firmado_transportista_albaran) == View.VISIBLE);
            // Once all three are signed, the CMR shows the carrier's block and the state "Descarga
            // finalizada".
            assertEquals("Descarga finalizada", texto(cmr, R.id.tv_estado_firma_cmr_detalles_albaran));
            PrevioFirmaAlbaranActivity previo = previo102(lista("completo")).get();
            // The albarán's pre-signing screen, opened from the same list, shows both the
            // carrier's and the recipient's blocks, whichever screen the signing began on.
            esperar(() -> visibilidad(previo, R.id.layout_firmado_transportista_albaran_firma) == View.VISIBLE);
            assertEquals(View.VISIBLE, visibilidad(previo, R.id.layout_firmado_destinatario_albaran_firma));
        }
    }
}
