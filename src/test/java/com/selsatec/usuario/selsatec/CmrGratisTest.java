/*
 * Tests the free e-CMR screens under Robolectric: the list, the details screen reached by clicking
 * a list row, and the signature screen. The signature screen is either started from a details
 * button or built directly with extras. Before each test, a "gratis" session is opened, a GPS
 * position is simulated, and a media store backed by temporary files is registered, so a drawn
 * signature can be saved as an image. Each test acts on a screen and then checks both the views
 * and the shared backend tables. Details are pushed through pause and resume so they reload and
 * show what was just signed.
 */
package com.selsatec.usuario.selsatec;

import static com.selsatec.usuario.selsatec.OrdenesCargaTest.abrir;
import static com.selsatec.usuario.selsatec.OrdenesCargaTest.fila;
import static com.selsatec.usuario.selsatec.OrdenesCargaTest.lista;
import static com.selsatec.usuario.selsatec.OrdenesCargaTest.siguiente;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.cardview.widget.CardView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;

/** The free e-CMR: its list, its details with points and signatures, and the signature screen. */
@Config(qualifiers = "w400dp-h2400dp")
public class CmrGratisTest extends PruebaBase {

    /** The phone's media store, which Robolectric lacks: each image inserted is a file in a temporary folder. */
    public static class Galeria extends ContentProvider {
        /**
         * The nanoTime suffix gives each provider instance its own folder. Image ids restart at 1
         * for every new instance, so without it the files of earlier tests could be overwritten or
         * read back.
         */
        private final File carpeta = new File(System.getProperty("java.io.tmpdir"), "galeria" + System.nanoTime());
        /**
         * Counts inserts; it is pre-incremented in insert, so the first image gets id 1, the
         * second id 2, and so on.
         */
        private int imagenes;

        /**
         * Maps a content Uri to its file by its last path segment: a Uri ending in /3 becomes
         * 3.jpg in carpeta. Both insert and query use it, so a query for an inserted Uri returns
         * the path that was written.
         */
        private File fichero(Uri uri) {
            return new File(carpeta, uri.getLastPathSegment() + ".jpg");
        }

        /**
         * Creates the folder before any insert can write into it, and reports mkdirs' result as
         * the provider's creation result.
         */
        @Override public boolean onCreate() { return carpeta.mkdirs(); }
        @Override public Uri insert(Uri uri, ContentValues valores) {
            // Appends the next id to the given collection Uri, so every insert into this provider
            // returns a different Uri.
            Uri imagen = ContentUris.withAppendedId(uri, ++imagenes);
            try {
                // Registering an output stream on the shadow resolver makes openOutputStream on
                // this Uri return a stream into the temporary file. Without it, writing the image
                // to the returned Uri would have nowhere to go.
                shadowOf(getContext().getContentResolver()).registerOutputStream(imagen, new FileOutputStream(fichero(imagen)));
            } catch (FileNotFoundException e) {
                // insert cannot declare a checked exception, so the error is rethrown unchecked;
                // it happens when the file cannot be opened in the folder.
                throw new IllegalStateException(e);
            }
            return imagen;
        }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            // A single DATA column holding the file path, so whoever reads DATA for an inserted
            // image gets the real temporary file.
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[]{fichero(uri).getPath()});
            return cursor;
        }
        /**
         * update and delete report one affected row without changing anything.
         */
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 1; }
        @Override public int delete(Uri uri, String s, String[] a) { return 1; }
        @Override public String getType(Uri uri) { return "image/jpeg"; }
    }

    /** A media store that keeps no image, as when the storage permission is denied. */
    public static class GaleriaSinPermiso extends Galeria {
        /**
         * ContentResolver.insert hands this null back to its caller, as when storage is refused;
         * no stream is registered and no file is written.
         */
        @Override public Uri insert(Uri uri, ContentValues valores) { return null; }
    }

    @Before
    public void sesionGratis() throws Exception {
        // Runs before every test: free-CMR user, GPS ready, a known position, and the file-backed
        // media store.
        iniciarSesion("gratis");
        prepararGps();
        Location aqui = new Location(LocationManager.GPS_PROVIDER);
        // The sender-signature test later finds this latitude, 39.4699, stored with the uploaded
        // signature, so the signature takes the simulated position.
        aqui.setLatitude(39.4699);
        aqui.setLongitude(-0.3763);
        shadowOf((LocationManager) context.getSystemService(android.content.Context.LOCATION_SERVICE)).simulateLocation(aqui);
        // Registered under the media store's authority so that image inserts reach Galeria; a test
        // can register GaleriaSinPermiso afterwards to replace it.
        Robolectric.setupContentProvider(Galeria.class, MediaStore.AUTHORITY);
    }

    private ListaCmrGratisActivity listaCmr() throws Exception {
        return abrir(ListaCmrGratisActivity.class, new Intent(context, ListaCmrGratisActivity.class));
    }

    /** From the list, the details of one free CMR, once it and its points are loaded. */
    private ActivityController<DetallesCmrGratisActivity> detalles(String numeroCmr) throws Exception {
        ListaCmrGratisActivity lista = listaCmr();
        // Finds the row containing the CMR number, so the tests need not know positions, and
        // clicks it; the list then starts the details intent.
        shadowOf(lista(lista)).performItemClick(shadowOf(lista(lista)).findIndexOfItemContainingText(numeroCmr));
        // The details screen is built from the intent the list actually started, so it gets
        // exactly the extras the list sent.
        ActivityController<DetallesCmrGratisActivity> detalles = Robolectric.buildActivity(DetallesCmrGratisActivity.class, siguiente(lista)).setup();
        cargado(detalles.get());
        return detalles;
    }

    private static void cargado(DetallesCmrGratisActivity activity) throws Exception {
        LinearLayout puntos = activity.findViewById(R.id.lista_puntos_cmr_gratis);
        // Details count as loaded only when the view is visible and at least one point row has
        // been added, since the points fill a separate container.
        esperar(() -> activity.findViewById(R.id.detalles_cmr_view).getVisibility() == View.VISIBLE && puntos.getChildCount() > 0);
    }

    private static int color(View fila) {
        // Reads the card's default background colour, which the list rows set according to the
        // signature state.
        return ((CardView) fila.findViewById(R.id.card_view_cmr)).getCardBackgroundColor().getDefaultColor();
    }

    private FirmaCmrGratisActivity pantallaFirma(String idCmr, String nombreFirma) {
        // Hand-built intent with the extras the signature screen reads; the number is made from
        // the id, so "1" gives "G-2026-0001".
        Intent intent = new Intent(context, FirmaCmrGratisActivity.class).putExtra("idCmr", idCmr)
                .putExtra("numeroCmr", "G-2026-000" + idCmr).putExtra("nombreFirma", nombreFirma)
                .putExtra("usuarioLatitud", 40.4).putExtra("usuarioLongitud", -3.7);
        return Robolectric.buildActivity(FirmaCmrGratisActivity.class, intent).setup().get();
    }

    @Test
    public void laListaMuestraSusCmrConSuFirmaYAbreLosDetalles() throws Exception {
        ListaCmrGratisActivity activity = listaCmr();
        // The backend starts with four free CMRs, so the empty-list notice stays hidden.
        assertEquals(4, lista(activity).getCount());
        assertEquals(View.GONE, activity.findViewById(R.id.no_cmr_gratis).getVisibility());
        assertEquals("Pendiente", texto(fila(activity, "G-2026-0001"), R.id.tv_estado_firma_cmr));
        View enProceso = fila(activity, "G-2026-0003"), firmada = fila(activity, "G-2026-0004");
        assertEquals("Firma en proceso", texto(enProceso, R.id.tv_estado_firma_cmr));
        assertEquals(0xFFF3E2A9, color(enProceso));
        assertEquals("Descarga finalizada", texto(firmada, R.id.tv_estado_firma_cmr));
        assertEquals(0xFFE0F8EC, color(firmada));
        assertEquals("10/12/2026 07:30", texto(firmada, R.id.tv_fecha_creado_cmr));
        // Item ids are CMR ids, not positions: position 1 holds the CMR with id 2.
        assertEquals(2, lista(activity).getItemIdAtPosition(1));
        // The card of a signed CMR, reused for a pending one, goes back to white.
        assertEquals(Color.WHITE, color(lista(activity).getAdapter().getView(0, firmada, lista(activity))));

        // Clicking position 1 opens that CMR's details, and every field is passed as a string
        // extra.
        shadowOf(lista(activity)).performItemClick(1);
        Intent intent = siguiente(activity);
        assertEquals(DetallesCmrGratisActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("2", intent.getStringExtra("idCmr"));
        assertEquals("G-2026-0002", intent.getStringExtra("numeroCmr"));
        assertEquals("Firma en proceso", intent.getStringExtra("estadoFirmaCmr"));
        assertEquals("B46123456", intent.getStringExtra("cifRemitente"));
        assertEquals("16/12/2026", intent.getStringExtra("cargaMercanciaFecha"));
        assertEquals("13:00", intent.getStringExtra("entregaMercanciaHora"));
    }

    @Test
    public void elAvisoSinCmrSeVaCuandoLlegan() throws Exception {
        // cmrs is the live table; todas is a copy parsed from its JSON text, so emptying cmrs
        // keeps the rows available for refilling.
        JSONArray cmrs = backend.tabla("cmrsGratis"), todas = new JSONArray(cmrs.toString());
        while (cmrs.length() > 0) cmrs.remove(0);
        // controlador keeps the ActivityController, which volver needs in order to bring the list
        // back after the table is refilled.
        ActivityController<ListaCmrGratisActivity> lista = OrdenesCargaTest.controlador(ListaCmrGratisActivity.class, new Intent(context, ListaCmrGratisActivity.class));
        assertEquals(View.VISIBLE, lista.get().findViewById(R.id.no_cmr_gratis).getVisibility());
        for (int i = 0; i < todas.length(); i++) cmrs.put(todas.get(i));
        // Returning to the list reloads it from the now refilled table, and the notice must hide
        // once rows arrive.
        OrdenesCargaTest.volver(lista);
        assertEquals(4, lista(lista.get()).getCount());
        assertEquals(View.GONE, lista.get().findViewById(R.id.no_cmr_gratis).getVisibility());
    }

    @Test
    public void losDetallesMuestranDatosPuntosFirmasYElPdf() throws Exception {
        DetallesCmrGratisActivity activity = detalles("G-2026-0003").get();
        // The two spaces between "CMR" and the number are part of the expected title.
        assertEquals("CMR  G-2026-0003", texto(activity, R.id.txtViewTituloBarra));
        assertEquals("Firma en proceso", texto(activity, R.id.tv_estado_firma_cmr_detalles));
        assertEquals("Gran Vía 30, Bilbao", texto(activity, R.id.tv_destino_cmr));
        assertEquals("07:40", texto(activity, R.id.tv_hora_salida_entrega));
        assertEquals(View.GONE, visibilidad(activity, R.id.tv_relacionada));

        LinearLayout puntos = activity.findViewById(R.id.lista_puntos_cmr_gratis);
        // CMR 3 has two points: the first is finished, the second has only been reached.
        assertEquals(2, puntos.getChildCount());
        assertEquals("Calle Mayor 5, Zaragoza", texto(puntos.getChildAt(0), R.id.textV_direccion_punto));
        assertEquals("Trabajo finalizado", texto(puntos.getChildAt(0), R.id.text_estado_punto_tracking));
        assertEquals("Llegado al punto", texto(puntos.getChildAt(1), R.id.text_estado_punto_tracking));

        assertEquals("15/12/2026 10:15", texto(activity, R.id.fecha_firma_remitente));
        // A sender signature with no comment shows an empty text rather than a placeholder.
        assertEquals("", texto(activity, R.id.comentario_remitente));
        assertEquals("Un palé con el film roto", texto(activity, R.id.comentario_destinatario));
        // With the consignee signed and the carrier not, only the carrier's button shows.
        assertEquals(View.VISIBLE, visibilidad(activity, R.id.layout_firmado_destinatario));
        assertEquals(View.GONE, visibilidad(activity, R.id.layout_firmado_transportista));
        assertEquals(View.GONE, visibilidad(activity, R.id.btn_firma_destinatario));
        assertEquals(View.VISIBLE, visibilidad(activity, R.id.btn_firma_transportista));
        // The signature images load after the view is shown, so the test waits for both drawables.
        esperar(() -> ((ImageView) activity.findViewById(R.id.imageView_remitente)).getDrawable() != null
                && ((ImageView) activity.findViewById(R.id.imageView_destinatario)).getDrawable() != null);

        // The second point's map button passes one-element lists holding only that point's
        // address, type and coordinates.
        puntos.getChildAt(1).findViewById(R.id.btn_mapa_punto).performClick();
        Intent mapa = siguiente(activity);
        assertEquals(MapsActivity.class.getName(), mapa.getComponent().getClassName());
        assertEquals("[Gran Vía 30, Bilbao]", mapa.getStringArrayListExtra("miListaDirecciones").toString());
        assertEquals("[descarga]", mapa.getStringArrayListExtra("miListaTipoPunto").toString());
        assertEquals("[43.263, -2.935]", ((ArrayList<?>) mapa.getSerializableExtra("miListaLatLon")).toString());

        // The download goes through a chooser; its inner intent's URL carries this CMR's id, 3.
        activity.findViewById(R.id.btn_descargar_cmr).performClick();
        Intent chooser = siguiente(activity);
        assertTrue(chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getDataString().endsWith("/app/descargar-pdf-cmr-gratis-app/3/2"));
        esPdf(chooser);
    }

    @Test
    public void elRemitenteFirmaYAparecenSuFirmaYElBotonDelDestinatario() throws Exception {
        // CMR 1 is pending, so only the sender can sign and the consignee's button is hidden.
        ActivityController<DetallesCmrGratisActivity> detalles = detalles("G-2026-0001");
        assertEquals(View.VISIBLE, visibilidad(detalles.get(), R.id.btn_firma_remitente));
        assertEquals(View.GONE, visibilidad(detalles.get(), R.id.btn_firma_destinatario));
        detalles.get().findViewById(R.id.btn_firma_remitente).performClick();
        Intent intent = siguiente(detalles.get());
        assertEquals(FirmaCmrGratisActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("1", intent.getStringExtra("idCmr"));
        assertEquals("firma_remitente", intent.getStringExtra("nombreFirma"));
        FirmaCmrGratisActivity firma = Robolectric.buildActivity(FirmaCmrGratisActivity.class, intent).setup().get();
        // The signature is drawn before saving, which is the difference from
        // unaFirmaSinDibujarNoSeEnvia.
        firmar(firma.findViewById(R.id.signature_view));
        ((EditText) firma.findViewById(R.id.et_comentarios_firma)).setText("Doce palés");
        // Saving uploads the image and the comment, and the screen finishes only on success.
        firma.findViewById(R.id.save).performClick();
        esperar(firma::isFinishing);
        assertEquals(context.getString(R.string.firma_enviada), ShadowToast.getTextOfLatestToast());

        // Pause and resume make the details reload from the backend; cargado waits for that reload
        // before the new state is checked.
        detalles.pause().resume();
        cargado(detalles.get());
        assertEquals(View.VISIBLE, visibilidad(detalles.get(), R.id.layout_firmado_remitente));
        assertEquals(View.GONE, visibilidad(detalles.get(), R.id.btn_firma_remitente));
        assertEquals(View.VISIBLE, visibilidad(detalles.get(), R.id.btn_firma_destinatario));
        assertEquals("Doce palés", texto(detalles.get(), R.id.comentario_remitente));
        esperar(() -> ((ImageView) detalles.get().findViewById(R.id.imageView_remitente)).getDrawable() != null);
        JSONObject cmr = backend.fila("cmrsGratis", "idCmrGratis", 1);
        // The stored latitude is the position simulated in sesionGratis, which shows the signature
        // is located where the user signed.
        assertEquals(39.4699, cmr.getJSONObject("idUploadFirmaRemitente").getDouble("latitud"), 1e-9);
        assertEquals("Doce palés", cmr.getString("comentarioRemitente"));
    }

    @Test
    public void unaFirmaSinDibujarNoSeEnvia() throws Exception {
        FirmaCmrGratisActivity firma = pantallaFirma("1", "firma_remitente");
        firma.findViewById(R.id.save).performClick();
        // Nothing finishes or changes when a blank signature is refused, so a fixed sleep followed
        // by an always-true esperar gives the click's work time to show its toast.
        Thread.sleep(200);
        esperar(() -> true);
        assertEquals(context.getString(R.string.firma_no_valida), ShadowToast.getTextOfLatestToast());
        assertFalse(firma.isFinishing());
        // The backend row keeps no sender signature.
        assertTrue(backend.fila("cmrsGratis", "idCmrGratis", 1).isNull("idUploadFirmaRemitente"));
    }

    // The stand-in takes the signatures in order only: the carrier's before the sender's is refused.
    @Test
    public void unEnvioRechazadoDejaLaPantallaConLaFirma() throws Exception {
        // CMR 1 has no sender signature yet, so the carrier's is sent out of order and refused.
        FirmaCmrGratisActivity firma = pantallaFirma("1", "firma_transportista");
        firmar(firma.findViewById(R.id.signature_view));
        firma.findViewById(R.id.save).performClick();
        esperar(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(context.getString(R.string.error_conexion), ShadowToast.getTextOfLatestToast());
        assertFalse(firma.isFinishing());
        // The drawing stays on screen after the refusal so the user can retry.
        assertEquals(View.VISIBLE, firma.findViewById(R.id.signature_view).getVisibility());
        JSONObject cmr = backend.fila("cmrsGratis", "idCmrGratis", 1);
        assertTrue(cmr.isNull("idUploadFirmaRemitente") && cmr.isNull("idUploadFirmaTransportista"));
    }

    @Test
    public void unaFirmaQueNoSeGuardaNoSeEnvia() throws Exception {
        // Replaces the Galeria registered in setup for this test only: the image cannot be saved,
        // so the same connection error shows and nothing reaches the backend.
        Robolectric.setupContentProvider(GaleriaSinPermiso.class, MediaStore.AUTHORITY);
        FirmaCmrGratisActivity firma = pantallaFirma("1", "firma_remitente");
        firmar(firma.findViewById(R.id.signature_view));
        firma.findViewById(R.id.save).performClick();
        esperar(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(context.getString(R.string.error_conexion), ShadowToast.getTextOfLatestToast());
        assertFalse(firma.isFinishing());
        assertTrue(backend.fila("cmrsGratis", "idCmrGratis", 1).isNull("idUploadFirmaRemitente"));
    }
}
