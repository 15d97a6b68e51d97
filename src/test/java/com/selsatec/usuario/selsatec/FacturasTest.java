/*
 * Checks the three invoice list screens against the test backend. Each test builds an activity,
 * waits for its list adapter, finds rows by adapter item id and compares the texts the adapter
 * binds, joined with '|'. A tapped row is followed through the chooser intent to the PDF URL,
 * which is fetched over HTTP and read as text. Two more tests cover a load with no session, which
 * shows the empty text and a connection toast until a resume loads again, and a user whose list is
 * empty.
 */
package com.selsatec.usuario.selsatec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** The three invoice lists: their rows, the PDF a tap opens, and a failed or empty load. */
public class FacturasTest extends PruebaBase {

    @Before
    public void permisoGps() {
        // Granted before each test, so every screen built below starts with fine location allowed;
        // the session is started by each test itself.
        shadowOf((Application) context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    private static ListView lista(Activity a) {
        return a.findViewById(android.R.id.list);
    }

    private static <T extends Activity> T cargada(Class<T> clase) throws Exception {
        T a = Robolectric.buildActivity(clase).setup().get();
        // A non-null adapter is the condition taken as the end of the load; returning earlier
        // would leave posicion and fila with no rows to read.
        esperar(() -> lista(a).getAdapter() != null);
        return a;
    }

    /** The row whose id is id; the other areas' seeds add rows of their own. */
    static int posicion(ListView lv, long id) {
        // Linear scan by adapter item id, first match wins: with rows holding ids 101 and 102,
        // posicion(lv, 102) returns 1.
        for (int i = 0; i < lv.getCount(); i++) if (lv.getItemIdAtPosition(i) == id) return i;
        return -1;
    }

    /** The texts of the row views of row i, as the list's adapter binds them. */
    static String fila(ListView lv, int i, int... ids) {
        // A null convertView makes the adapter inflate and bind a fresh row, so this works even
        // when the ListView has laid out no children.
        View v = lv.getAdapter().getView(i, null, lv);
        StringBuilder texto = new StringBuilder();
        // Every text is followed by '|', the last one too, so three ids give a string like
        // "A|B|C|", as the expected values are written.
        for (int id : ids) texto.append(((TextView) v.findViewById(id)).getText()).append('|');
        return texto.toString();
    }

    /** Taps row i and reads the text of the PDF that the viewer is asked to open. */
    static String pdfAlTocar(Activity a, int i) throws Exception {
        shadowOf(lista(a)).performItemClick(i);
        Intent selector = shadowOf(a).getNextStartedActivity();
        // The started activity is a chooser; the intent that views the file travels inside it as
        // EXTRA_INTENT.
        Intent ver = selector.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/pdf", ver.getType());
        HttpURLConnection con = (HttpURLConnection) new URL(ver.getData().toString()).openConnection();
        assertEquals(200, con.getResponseCode());
        try (InputStream in = con.getInputStream()) {
            // Only page 1 is extracted, so the invoice number the tests look for must appear on
            // that page.
            return new PdfTextExtractor(new PdfReader(in.readAllBytes())).getTextFromPage(1);
        }
    }

    @Test
    public void facturasDeOrdenesConSuPdf() throws Exception {
        iniciarSesion("transportista");
        ListaFacturasGeneradasActivity a = cargada(ListaFacturasGeneradasActivity.class);
        ListView lv = lista(a);
        assertEquals(-1, posicion(lv, 103));
        int i = posicion(lv, 102);
        assertEquals("F-2026-0102|OC-2026-0042|20/11/2026 17:40|",
                fila(lv, i, R.id.tv_num_fact_generada, R.id.tv_orden_carga_facturada, R.id.tv_fecha_creacion_factura));
        assertTrue(pdfAlTocar(a, i).contains("Factura F-2026-0102"));
    }

    @Test
    public void facturasDeAlbaranesConSuPdf() throws Exception {
        iniciarSesion("transportista");
        ListaFacturasGeneradasAlbaranActivity a = cargada(ListaFacturasGeneradasAlbaranActivity.class);
        ListView lv = lista(a);
        int i = posicion(lv, 201);
        assertEquals("FA-2026-0201|ALB-2026-0061|01/12/2026 12:30|",
                fila(lv, i, R.id.tv_num_fact_generada_albaran, R.id.tv_albaran_facturado, R.id.tv_fecha_creacion_factura_albaran));
        assertTrue(pdfAlTocar(a, i).contains("Factura FA-2026-0201"));
    }

    @Test
    public void facturasFinanciadasConSuEstadoYSuPdf() throws Exception {
        iniciarSesion("transportista");
        // Changed in the backend before the screen loads: invoice 12's state name becomes
        // "rechazado", which its row is expected to show as "Pendiente de financiación".
        backend.fila("facturasFinanciadas", "idFacturaFinanciar", 12).getJSONObject("idEstadoFacturaFinanciar").put("nombre", "rechazado");
        ListaFacturasFinanciadasActivity a = cargada(ListaFacturasFinanciadasActivity.class);
        ListView lv = lista(a);
        int[] ids = {R.id.tv_fact_financiada, R.id.tv_num_fact_financiada, R.id.tv_orden_carga_financiada, R.id.tv_fecha_creacion_financiacion};
        assertEquals("Financiada|F-2026-0101|OC-2026-0041|03/11/2026 10:15|", fila(lv, posicion(lv, 11), ids));
        assertEquals("Pendiente de financiación|F-2026-0102|OC-2026-0042|20/11/2026 17:40|", fila(lv, posicion(lv, 12), ids));
        assertTrue(pdfAlTocar(a, posicion(lv, 12)).contains("Factura F-2026-0102"));
    }

    @Test
    public void unaCargaFallidaAvisaYLaSiguienteMuestraLaLista() throws Exception {
        // No session is started before this build, and the first load is expected to end with the
        // empty text visible and the connection-error toast.
        ActivityController<ListaFacturasGeneradasActivity> c = Robolectric.buildActivity(ListaFacturasGeneradasActivity.class).setup();
        TextView vacia = c.get().findViewById(R.id.no_facturas_generadas);
        esperar(() -> vacia.getVisibility() == View.VISIBLE);
        assertEquals(context.getString(R.string.error_conexion), ShadowToast.getTextOfLatestToast());
        iniciarSesion("transportista");
        // Pausing and resuming the same controller makes the screen load again, now with a
        // session; the list fills and the empty text returns to GONE.
        c.pause().resume();
        esperar(() -> lista(c.get()).getCount() > 0);
        assertEquals(View.GONE, vacia.getVisibility());
    }

    @Test
    public void unaListaVaciaLoDice() throws Exception {
        iniciarSesion("gratis");
        // The "gratis" user has no financed invoices, yet the adapter is still set, so cargada
        // returns and the count is 0.
        ListaFacturasFinanciadasActivity a = cargada(ListaFacturasFinanciadasActivity.class);
        assertEquals(0, lista(a).getCount());
        TextView vacia = a.findViewById(R.id.no_facturas_financiadas);
        assertEquals(View.VISIBLE, vacia.getVisibility());
        assertEquals(context.getString(R.string.no_facturas_financiadas), vacia.getText().toString());
    }
}
