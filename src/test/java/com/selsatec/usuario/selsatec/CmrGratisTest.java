package com.selsatec.usuario.selsatec;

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
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

/** The free e-CMR: its list, its details with points and signatures, and the signature screen. */
public class CmrGratisTest extends PruebaBase {

    /** The phone's media store, which Robolectric lacks: each image inserted is a file in a temporary folder. */
    public static class Galeria extends ContentProvider {
        private final File carpeta = new File(System.getProperty("java.io.tmpdir"), "galeria" + System.nanoTime());
        private int imagenes;

        private File fichero(Uri uri) {
            return new File(carpeta, uri.getLastPathSegment() + ".jpg");
        }

        @Override public boolean onCreate() { return carpeta.mkdirs(); }
        @Override public Uri insert(Uri uri, ContentValues valores) {
            Uri imagen = ContentUris.withAppendedId(uri, ++imagenes);
            try {
                shadowOf(getContext().getContentResolver()).registerOutputStream(imagen, new FileOutputStream(fichero(imagen)));
            } catch (FileNotFoundException e) {
                throw new IllegalStateException(e);
            }
            return imagen;
        }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[]{fichero(uri).getPath()});
            return cursor;
        }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 1; }
        @Override public int delete(Uri uri, String s, String[] a) { return 1; }
        @Override public String getType(Uri uri) { return "image/jpeg"; }
    }

    @Before
    public void sesionGratis() throws Exception {
        iniciarSesion("gratis");
        Robolectric.setupContentProvider(Galeria.class, MediaStore.AUTHORITY);
    }

    private static void dibujar(View vista) {
        long t = SystemClock.uptimeMillis();
        vista.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        vista.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 60, 40, 0));
        vista.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 90, 30, 0));
    }

    private FirmaCmrGratisActivity pantallaFirma(String idCmr, String nombreFirma) {
        Intent intent = new Intent(context, FirmaCmrGratisActivity.class).putExtra("idCmr", idCmr)
                .putExtra("numeroCmr", "G-2026-000" + idCmr).putExtra("nombreFirma", nombreFirma)
                .putExtra("usuarioLatitud", 40.4).putExtra("usuarioLongitud", -3.7);
        return Robolectric.buildActivity(FirmaCmrGratisActivity.class, intent).setup().get();
    }

    @Test
    public void unaFirmaSinDibujarNoSeEnvia() throws Exception {
        FirmaCmrGratisActivity firma = pantallaFirma("1", "firma_remitente");
        firma.findViewById(R.id.save).performClick();
        Thread.sleep(200);
        esperar(() -> true);
        assertEquals(context.getString(R.string.firma_no_valida), ShadowToast.getTextOfLatestToast());
        assertFalse(firma.isFinishing());
        assertTrue(backend.fila("cmrsGratis", "idCmrGratis", 1).isNull("idUploadFirmaRemitente"));
    }

    // The stand-in takes the signatures in order only: the carrier's before the sender's is refused.
    @Test
    public void unEnvioRechazadoDejaLaPantallaConLaFirma() throws Exception {
        FirmaCmrGratisActivity firma = pantallaFirma("1", "firma_transportista");
        dibujar(firma.findViewById(R.id.signature_view));
        firma.findViewById(R.id.save).performClick();
        esperar(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(context.getString(R.string.error_conexion), ShadowToast.getTextOfLatestToast());
        assertFalse(firma.isFinishing());
        assertEquals(View.VISIBLE, firma.findViewById(R.id.signature_view).getVisibility());
        JSONObject cmr = backend.fila("cmrsGratis", "idCmrGratis", 1);
        assertTrue(cmr.isNull("idUploadFirmaRemitente") && cmr.isNull("idUploadFirmaTransportista"));
    }
}
