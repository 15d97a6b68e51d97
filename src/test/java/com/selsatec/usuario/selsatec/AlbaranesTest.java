/*
 * Drives the albarán screens end to end through helpers inherited from PruebaAlbaranes: the list
 * and its rows per state, the details screen with its accept, map, company, call and mail actions,
 * the form that moves a point to its next state, and the package list. Each test reads what the
 * views show and, after an action, checks the resulting intents, toasts or backend rows, waiting
 * with esperar where work finishes later.
 */
package com.selsatec.usuario.selsatec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;

import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

/** The list of albaranes, their details, the points' states and the packages. */
public class AlbaranesTest extends PruebaAlbaranes {

    @Test
    public void laListaMuestraCadaEstadoYAbreLosDetalles() throws Exception {
        ListView lv = lista(null);
        // Five albaranes come back for the unfiltered list; the rows checked below are picked by
        // id rather than by position.
        assertEquals(5, lv.getCount());
        View enviado = fila(lv, 101), aceptado = fila(lv, 102), rechazado = fila(lv, 103);
        assertEquals("Pendiente de confirmación", texto(enviado, R.id.tv_estado_albaran));
        assertEquals("WebVan", texto(enviado, R.id.tv_tipo_carga));
        // The sign button stays hidden until an albarán is accepted, and the invoice button stays
        // hidden until it is signed.
        assertEquals(View.GONE, enviado.findViewById(R.id.ln_firmar_albaran).getVisibility());
        assertEquals("Aceptada", texto(aceptado, R.id.tv_estado_albaran));
        assertEquals("WebTruck", texto(aceptado, R.id.tv_tipo_carga));
        assertEquals(View.VISIBLE, aceptado.findViewById(R.id.ln_firmar_albaran).getVisibility());
        assertEquals(View.GONE, aceptado.findViewById(R.id.ln_generar_factura_facturacion_albaran).getVisibility());
        // Accepted and rejected rows get different card colors; the test compares them against the
        // parsed hex values.
        assertEquals(Color.parseColor("#E0F8EC"), ((CardView) aceptado.findViewById(R.id.card_view_albaranes)).getCardBackgroundColor().getDefaultColor());
        assertEquals("Rechazada", texto(rechazado, R.id.tv_estado_albaran));
        assertEquals(Color.parseColor("#F6CED8"), ((CardView) rechazado.findViewById(R.id.card_view_albaranes)).getCardBackgroundColor().getDefaultColor());
        assertEquals("Envíos Ferrer", texto(aceptado, R.id.tv_empresa_asigna));

        // Tapping the accepted row opens its details with extras: bultos as an int and the end
        // dates already shaped as dd/MM/yyyy HH:mm, the form Util.convertirFecha gives.
        shadowOf(lv).performItemClick(lv.getPositionForView(aceptado));
        Intent detalles = iniciada((Activity) lv.getContext(), DetallesAlbaranActivity.class);
        assertEquals("102", detalles.getStringExtra("idAlbaran"));
        assertEquals(7, detalles.getIntExtra("bultos", 0));
        assertEquals("07/12/2026 11:00", detalles.getStringExtra("finFechaHoraCarga"));
        assertEquals("08/12/2026 18:00", detalles.getStringExtra("finFechaHoraDescarga"));

        // A row that showed a signed albarán, reused for a pending one, hides its invoice button.
        ListView completos = lista("completo");
        // Building the signed row with a null convertView gives a fresh view whose invoice button
        // shows; passing it back as convertView for a pending albarán proves the adapter resets
        // that button instead of keeping the old state.
        View firmado = completos.getAdapter().getView(completos.getPositionForView(fila(completos, 106)), null, completos);
        assertEquals(View.VISIBLE, firmado.findViewById(R.id.ln_generar_factura_facturacion_albaran).getVisibility());
        lv.getAdapter().getView(lv.getPositionForView(enviado), firmado, lv);
        assertEquals(View.GONE, firmado.findViewById(R.id.ln_generar_factura_facturacion_albaran).getVisibility());
    }

    @Test
    public void losDetallesAceptanElAlbaranTrasConfirmar() throws Exception {
        DetallesAlbaranActivity detalles = detalles(101).get();
        assertEquals("Albarán ALB-0101", texto(detalles, R.id.txtViewTituloBarra));
        assertEquals("Pendiente de confirmación", texto(detalles, R.id.textv_estado_albaran));
        // Albarán 101 has no packages, so the count reads zero.
        assertEquals("0", texto(detalles, R.id.text_numero_bultos_albaran));
        // Start and end of the loading window are joined by three spaces.
        assertEquals("06/12/2026 09:00   06/12/2026 11:00", texto(detalles, R.id.textV_fecha_hora_origen_van));
        assertEquals("Pendiente", texto(detalles, R.id.text_estado_progreso_destino));
        // Tapping reject and then cancelling the confirmation with the negative button must leave
        // both actions in place.
        detalles.findViewById(R.id.btn_rechazar_albaran).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Idling the main looper runs whatever the dialog posted before the visibility check.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, visibilidad(detalles, R.id.btn_aceptar_albaran));
        assertEquals(View.VISIBLE, visibilidad(detalles, R.id.btn_rechazar_albaran));
        detalles.findViewById(R.id.btn_aceptar_albaran).performClick();
        confirmar();
        // Accepting finishes the screen once the backend answers, so the test waits for
        // isFinishing before reading the toast and the stored state.
        esperar(detalles::isFinishing);
        assertEquals("Operación realizada con éxito", ShadowToast.getTextOfLatestToast());
        assertEquals("aceptado", albaran(101).getJSONObject("idAlbaranEstado").getString("nombre"));
    }

    @Test
    public void losDetallesAbrenMapaEmpresaLlamadaYCorreo() throws Exception {
        shadowOf((Application) context).grantPermissions(Manifest.permission.CALL_PHONE);
        DetallesAlbaranActivity detalles = detalles(102).get();
        detalles.findViewById(R.id.icono_go_to_albaran).performClick();
        Intent mapa = iniciada(detalles, MapsActivity.class);
        // The map gets one flat list of coordinates, latitude then longitude for each point, and a
        // parallel list of point types: two points give four numbers and two types.
        assertEquals(Arrays.asList(40.41, -3.7, 41.38, 2.17), mapa.getSerializableExtra("miListaLatLon"));
        assertEquals(Arrays.asList("carga", "descarga"), mapa.getSerializableExtra("miListaTipoPunto"));

        detalles.findViewById(R.id.textv_empresa_asigna_albaran).performClick();
        Intent empresa = iniciada(detalles, DetallesEmpresaActivity.class);
        assertEquals("Envíos Ferrer", empresa.getStringExtra("nombreEmpresa"));
        assertEquals("España", empresa.getStringExtra("paisEmpresa"));

        detalles.findViewById(R.id.textV_telefono_usuario_asigna_albaran).performClick();
        // The phone number opens the dialer with a tel: URI rather than placing the call.
        Intent llamada = shadowOf(detalles).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, llamada.getAction());
        assertEquals("tel:622333444", llamada.getDataString());

        detalles.findViewById(R.id.textV_mail_usuario_asigna_albaran).performClick();
        // The mail tap starts a chooser; the actual mail intent travels inside it as EXTRA_INTENT.
        Intent correo = shadowOf(detalles).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("pau@enviosferrer.es", correo.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertTrue(correo.getStringExtra(Intent.EXTRA_TEXT).contains("Jorge Martín Pérez"));
    }

    @Test
    public void elPuntoPasaAlSiguienteEstadoYLosDetallesLoMuestran() throws Exception {
        shadowOf((Application) context).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE);
        ActivityController<DetallesAlbaranActivity> detalles = detalles(102);
        detalles.get().findViewById(R.id.btn_estado_destino_albaran).performClick();
        EstadoPuntoAlbaranActivity estado = siguiente(detalles.get(), EstadoPuntoAlbaranActivity.class).get();
        assertEquals("Avenida del Puerto 30, Valencia", texto(estado, R.id.direccion_punto_detalle_albaran));
        // A point in transit has that option checked, while the arrived option stays disabled.
        assertTrue(((RadioButton) estado.findViewById(R.id.radio_btn_transito_albaran)).isChecked());
        assertTrue(!estado.findViewById(R.id.radio_btn_llegado_pto_albaran).isEnabled());
        // With no pictures folder to keep it in (one where nothing can be made), the photo button
        // opens no camera.
        ResolveInfo camara = new ResolveInfo();
        camara.activityInfo = new ActivityInfo();
        camara.activityInfo.packageName = "camara";
        camara.activityInfo.name = "Camara";
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camara);
        // A symbolic link to /proc replaces the pictures folder: nothing can be created there, so
        // no photo file can be made and no capture intent starts even though a camera activity
        // resolves. The folder is deleted first because createSymbolicLink fails if the path
        // already exists.
        File fotos = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        fotos.delete();
        Files.createSymbolicLink(fotos.toPath(), Paths.get("/proc"));
        estado.findViewById(R.id.btn_foto_punto_albaran).performClick();
        assertNull(shadowOf(estado).getNextStartedActivity());
        // Removing the link again keeps it from affecting later tests in the same environment.
        fotos.delete();
        ((EditText) estado.findViewById(R.id.auto_comentario_punto_albaran)).setText("Saliendo de Madrid");
        estado.findViewById(R.id.btn_cambiar_estado_punto_albaran).performClick();
        confirmar();
        esperar(estado::isFinishing);
        // The comment typed in the form is the one stored with the first state record.
        assertEquals("Saliendo de Madrid", backend.tabla("estadosPuntoAlbaran").getJSONObject(0).getString("comentarios"));

        // Pausing and resuming the details screen makes it reload, so the new state appears
        // without rebuilding the activity.
        detalles.pause().resume();
        esperar(() -> texto(detalles.get(), R.id.text_estado_progreso_destino).equals("En tránsito"));
        // Both the origin and the destination progress labels must show the change.
        assertEquals("En tránsito", texto(detalles.get(), R.id.text_estado_progreso_origen));
    }

    @Test
    public void elPuntoDeUnAlbaranNoAceptadoNoCambia() throws Exception {
        DetallesAlbaranActivity detalles = detalles(101).get();
        detalles.findViewById(R.id.btn_estado_origen_albaran).performClick();
        // A point of an albarán not yet accepted only shows a toast and starts nothing.
        assertEquals("El albarán no ha sido aceptado", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(detalles).getNextStartedActivity());
    }

    @Test
    public void losBultosSeAbrenDesdeSuNumeroConCadaTipo() throws Exception {
        DetallesAlbaranActivity detalles = detalles(102).get();
        assertEquals("7", texto(detalles, R.id.text_numero_bultos_albaran));
        detalles.findViewById(R.id.ln_bultos_albaran).performClick();
        // The list's adapter is set after the packages load, hence the wait before counting.
        ListView lv = siguiente(detalles, ListadoBultosVanActivity.class).get().getListView();
        esperar(() -> lv.getAdapter() != null);
        assertEquals(7, lv.getCount());
        // Item ids run one ahead of positions here: position 5 holds id 6.
        assertEquals(6, lv.getItemIdAtPosition(5));
        // Each row shows only the fields of its package type: the pallet row hides the bulk
        // section, and the bulk row hides the units.
        View palet = lv.getAdapter().getView(1, null, lv), granel = lv.getAdapter().getView(2, null, lv);
        assertEquals(View.VISIBLE, palet.findViewById(R.id.ln_tipo_palet).getVisibility());
        assertEquals("Europalet", texto(palet, R.id.tipo_palet));
        assertEquals(View.GONE, palet.findViewById(R.id.ln_granel_van).getVisibility());
        assertEquals("Arena", texto(granel, R.id.tipo_granel_van));
        assertEquals(View.GONE, granel.findViewById(R.id.ln_unidades).getVisibility());
        // The last row, at position 6, carries the vehicle model.
        assertEquals("Cadet", texto(lv.getAdapter().getView(6, null, lv), R.id.modelo));
    }
}
