/*
 * Tests the invoicing list of fully signed albaranes ("completo") and the invoice screen opened
 * from a row's generate button, using PruebaAlbaranes' helpers lista, fila and siguiente.
 * Generated invoices, new bank accounts and financed invoices are checked as the last rows of the
 * backend tables. The cases are: a financed invoice with an existing account; a new account and a
 * logo sent from the keyboard; a missing number; and a send that fails because the server is
 * pointed at an unreachable address.
 */
package com.selsatec.usuario.selsatec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.test.platform.app.InstrumentationRegistry;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;

/** The albarán's invoice, generated and downloaded from the invoicing list of fully signed albaranes. */
public class FacturaAlbaranTest extends PruebaAlbaranes {

    /** The invoice screen of a fully signed albarán, opened from its row, with the accounts loaded. */
    private FacturaAlbaranActivity factura(long idAlbaran) throws Exception {
        // The row's generate button starts the invoice screen. The accounts arrive later, so the
        // helper waits until the spinner holds four entries: a placeholder, two accounts and the
        // add-new entry.
        ListView lv = lista("completo");
        fila(lv, idAlbaran).findViewById(R.id.ln_generar_factura_facturacion_albaran).performClick();
        FacturaAlbaranActivity factura = siguiente((Activity) lv.getContext(), FacturaAlbaranActivity.class).get();
        Spinner cuentas = factura.findViewById(R.id.spinner_cuenta_bancaria_albaran);
        esperar(() -> cuentas.getCount() == 4);
        return factura;
    }

    /**
     * Selects a spinner position and waits for the view that position reveals: tv_iban for an
     * existing account (1 or 2), or et_iban for the new-account entry (3).
     */
    private static void elegirCuenta(FacturaAlbaranActivity factura, int posicion, int visible) throws Exception {
        ((Spinner) factura.findViewById(R.id.spinner_cuenta_bancaria_albaran)).setSelection(posicion);
        esperar(() -> factura.findViewById(visible).getVisibility() == View.VISIBLE);
    }

    private static JSONObject ultima(String tabla) throws Exception {
        // Newest rows are appended, so the last one is the row just created; an empty table makes
        // getJSONObject throw.
        JSONArray filas = backend.tabla(tabla);
        return filas.getJSONObject(filas.length() - 1);
    }

    @Test
    public void laFacturaFinanciadaSeGeneraConUnaCuentaYSeDescargaDesdeLaFila() throws Exception {
        ListView lv = lista("completo");
        assertEquals(View.GONE, ((Activity) lv.getContext()).findViewById(R.id.appbar).getVisibility());
        assertEquals(2, lv.getCount());
        // An albarán not yet invoiced has no invoice to download: only the other's PDF opens.
        fila(lv, 106).findViewById(R.id.ln_descargar_factura_facturacion_albaran).performClick();
        // Clicking albarán 61's download after 106's must start exactly one activity, the PDF.
        fila(lv, 61).findViewById(R.id.ln_descargar_factura_facturacion_albaran).performClick();
        esperar(() -> shadowOf((Activity) lv.getContext()).peekNextStartedActivity() != null);
        esPdf(shadowOf((Activity) lv.getContext()).getNextStartedActivity());
        // A second null start shows the click on 106 started nothing.
        assertNull(shadowOf((Activity) lv.getContext()).getNextStartedActivity());

        FacturaAlbaranActivity factura = factura(106);
        assertEquals("ALB-0106", texto(factura, R.id.tv_albaran_factura));
        // Position 1 is an existing account, so its IBAN is shown read-only.
        elegirCuenta(factura, 1, R.id.tv_iban_albaran);
        assertEquals("ES9121000418450200051332", texto(factura, R.id.tv_iban_albaran));
        ((EditText) factura.findViewById(R.id.tv_numero_factura_albaran)).setText("FA-2026-0106");
        // Choosing to finance adds a row to facturasFinanciadas as well as the invoice.
        factura.findViewById(R.id.radio_financiar_si_albaran).performClick();
        factura.findViewById(R.id.btn_enviar_factura_albaran).performClick();
        // Sending asks for confirmation first; the invoice is sent only after confirmar accepts
        // the dialog.
        esperar(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        confirmar();
        esperar(factura::isFinishing);
        JSONObject generada = ultima("facturasAlbaran");
        assertEquals("FA-2026-0106", generada.getString("numeroFactura"));
        assertEquals("Banco Meseta", generada.getJSONObject("cuentaBancaria").getString("entidadBancaria"));
        // The financed row stores the albarán's number under numeroOrdenCarga.
        assertEquals("ALB-0106", ultima("facturasFinanciadas").getString("numeroOrdenCarga"));
    }

    @Test
    public void unaCuentaNuevaYUnLogoSeEnvianDesdeElTeclado() throws Exception {
        FacturaAlbaranActivity factura = factura(106);
        File logo = new File(context.getCacheDir(), "logo.png");
        try (FileOutputStream out = new FileOutputStream(logo)) {
            // A real 20×20 PNG, so that the second pick decodes as an image.
            Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // A file that is no image is not taken as the logo; the next pick is.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        // The first pick is a file that is not an image; with invalid image data disallowed it
        // fails to decode and is not taken.
        factura.findViewById(R.id.btn_upload_logo_albaran).performClick();
        // receiveResult hands the picked Uri to the screen as if a picker had returned it.
        shadowOf(factura).receiveResult(shadowOf(factura).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File("pom.xml").getAbsoluteFile())));
        factura.findViewById(R.id.btn_upload_logo_albaran).performClick();
        shadowOf(factura).receiveResult(shadowOf(factura).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(logo)));
        // Position 3 is the add-new entry, which shows editable bank fields.
        elegirCuenta(factura, 3, R.id.et_iban_albaran);
        ((EditText) factura.findViewById(R.id.et_entidad_cuenta_albaran)).setText("Banco Norte");
        ((EditText) factura.findViewById(R.id.et_iban_albaran)).setText("ES1000491500051234567892");
        ((EditText) factura.findViewById(R.id.et_swift_albaran)).setText("NORTESMM");
        EditText numero = factura.findViewById(R.id.tv_numero_factura_albaran);
        numero.setText("FA-2026-0107");
        // The editor action on the number field sends the form, the same as the send button.
        numero.onEditorAction(R.id.tv_numero_factura_albaran);
        esperar(factura::isFinishing);
        assertEquals("Operación realizada con éxito", ShadowToast.getTextOfLatestToast());
        assertEquals("Banco Norte", ultima("cuentasBancarias").getString("entidadBancaria"));
        // The new account is saved for company 7 before the invoice refers to it.
        assertEquals(7, ultima("cuentasBancarias").getInt("idEmpresa"));
        assertEquals("FA-2026-0107", ultima("facturasAlbaran").getString("numeroFactura"));
        // The uploaded logo is fetched back by its stored path; an equal byte count shows the
        // second pick, not the first, was sent.
        try (InputStream in = new URL(Util.raizServidorUpload() + "/" + ultima("facturasAlbaran").getString("logo")).openStream()) {
            assertEquals(logo.length(), in.readAllBytes().length);
        }
        // Generating an invoice leaves the list's rows in place.
        assertEquals(lista("completo").getCount(), 2);
    }

    @Test
    public void sinNumeroNoSeEnviaYUnEnvioFallidoLoDice() throws Exception {
        // Counted first, so the end can prove no invoice row was added.
        int facturas = backend.tabla("facturasAlbaran").length();
        FacturaAlbaranActivity factura = factura(106);
        elegirCuenta(factura, 2, R.id.tv_iban_albaran);
        factura.findViewById(R.id.btn_enviar_factura_albaran).performClick();
        EditText numero = factura.findViewById(R.id.tv_numero_factura_albaran);
        // An empty number stops the send with a field error before any request.
        assertEquals("Este campo es obligatorio", numero.getError().toString());

        numero.setText("FA-2026-0108");
        String servidor = System.getProperty("selsatec.servidor");
        // Port 1 on localhost refuses connections, so every request fails; the finally block
        // restores the previous server value even if an assertion throws.
        System.setProperty("selsatec.servidor", "http://localhost:1");
        try {
            factura.findViewById(R.id.btn_enviar_factura_albaran).performClick();
            esperar(() -> "No se ha podido realizar la operación".equals(ShadowToast.getTextOfLatestToast()));
            // Back on the screen, the accounts reload and fail too: only the placeholder and add-new.
            InstrumentationRegistry.getInstrumentation().callActivityOnPause(factura);
            InstrumentationRegistry.getInstrumentation().callActivityOnResume(factura);
            Spinner cuentas = factura.findViewById(R.id.spinner_cuenta_bancaria_albaran);
            // With the load failed, only the placeholder and add-new remain, and the selection
            // resets to the placeholder.
            esperar(() -> cuentas.getCount() == 2);
            assertEquals(0, cuentas.getSelectedItemPosition());
        } finally {
            System.setProperty("selsatec.servidor", servidor);
        }
        // A failed send keeps the screen open and writes no invoice.
        assertTrue(!factura.isFinishing());
        assertEquals(facturas, backend.tabla("facturasAlbaran").length());
    }
}
