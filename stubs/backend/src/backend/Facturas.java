/*
 * Stand-in backend (see Backend): the invoice lists and their PDFs. The invoices live in the shared
 * tables facturasOrden, facturasAlbaran and facturasFinanciadas, which the order and delivery-note
 * invoicing paths add to; the seed is data/facturas.json.
 */
package backend;

import org.json.JSONObject;

public class Facturas {

    static void registrar(Backend b) {
        b.ruta("facturas-generadas-app", p -> b.delUsuario("facturasOrden", p));
        b.ruta("facturas-generadas-albaran-app", p -> b.delUsuario("facturasAlbaran", p));
        b.ruta("facturas-financiadas-app", p -> b.delUsuario("facturasFinanciadas", p));
        // /app/<pdf path>/{id}/{IdUsuario}: the phone's viewer opens them with no session. The
        // delivery-note invoice's PDF (descargar-pdf-factura-albaran-app) is Albaranes'.
        b.rutaLibre("descargar-pdf-factura-app", p -> pdf(b, p, "facturasOrden", "idFacturaDocumentacion", "numeroFactura"));
        b.rutaLibre("pdf-factura-webfinance-app", p -> pdf(b, p, "facturasFinanciadas", "idFacturaFinanciar", "numero"));
    }

    // The invoice's PDF, if the IdUsuario in the path owns it.
    private static Backend.Documento pdf(Backend b, Backend.Peticion p, String tabla, String campoId, String campoNumero) throws Exception {
        JSONObject factura = b.fila(tabla, campoId, p.segmento(2));
        if (!p.segmento(3).equals(factura.opt("idUsuario") + "")) {
            throw new Backend.Fallo(404, Backend.NO_ENCONTRADO);
        }
        return Comun.pdf("Factura " + factura.getString(campoNumero), factura);
    }
}
