/*
 * Stand-in backend (see Backend): load orders (órdenes de carga) assigned to the user, their loading
 * and unloading points, their e-CMRs with the three signatures, the transport company's bank
 * accounts, and invoicing an order. Tables (stubs/backend/data/ordenes.json): "ordenesCarga" (owner:
 * idUsuarioAsignado.idUsuario), "puntosOrden", "cmrs", and the shared "cuentasBancarias" (listed by
 * Albaranes), "facturasOrden" and "facturasFinanciadas" (listed, with the invoice PDF, by Facturas).
 */
package backend;

import org.json.JSONArray;
import org.json.JSONObject;

public class Ordenes {

    /** The estadoFirma of /app/ordenes-carga-app/{estadoFirma} that gives only fully signed orders. */
    public static final String FIRMADAS = "firmadas";
    // Any other estadoFirma ("null" from the main menu) gives all the user's orders.

    static void registrar(Backend b) {
        b.ruta("ordenes-carga-app", p -> {
            JSONArray resultado = new JSONArray();
            boolean soloFirmadas = p.segmentos.length > 2 && p.segmento(2).equals(FIRMADAS);
            for (JSONObject orden : ordenes(b, p)) {
                String firmada = firmada(b, orden) ? "si" : "no";
                if (!soloFirmadas || firmada.equals("si")) {
                    resultado.put(new JSONArray().put(orden).put(firmada).put(factura(b, orden, p) != null ? "si" : "no"));
                }
            }
            return resultado;
        });
        b.ruta("puntos-carga-orden-carga-app", p -> {
            orden(b, p.segmento(2), p);
            return filas(b, "puntosOrden", "idOrdenCarga", p.segmento(2));
        });
        b.ruta("aceptar-rechazar-orden-carga", p -> {
            JSONObject orden = orden(b, p.campo("id"), p);
            String nuevo = p.campo("nuevoEstado");
            if (!nuevo.equals("aceptada") && !nuevo.equals("rechazada")) throw new Backend.Fallo(400, Backend.ERROR_FALTAN_PARAMETROS);
            if (!estado(orden).equals("enviada")) throw new Backend.Fallo(409, Comun.ERROR_ESTADO);
            orden.getJSONObject("idEstadoOrdenCarga").put("nombre", nuevo);
            orden.put("modificado", Comun.ahora());
            return new JSONObject().put("resultado", "OK");
        });
        // A point moves only to the state that follows its own, once its order is accepted.
        b.ruta("cambiar-estado-orden-carga-app", p -> {
            JSONObject punto = b.fila("puntosOrden", "idOrdenCargaPunto", p.campo("id"));
            if (!estado(orden(b, punto.get("idOrdenCarga") + "", p)).equals("aceptada")) throw new Backend.Fallo(409, Comun.ERROR_ESTADO);
            JSONObject estado = punto.getJSONObject("idEstadoOrdenCargaPuntoTracking");
            Comun.siguienteEstado(estado.getString("nombre"), p.campo("nuevoEstado"));
            estado.put("nombre", p.campo("nuevoEstado"));
            JSONObject cambio = new JSONObject().put("nombre", p.campo("nuevoEstado"))
                    .put("comentarios", p.campos.getOrDefault("comentarios", "")).put("creado", Comun.ahora());
            if (p.ficheros.containsKey("fileUpload")) {
                String ruta = "puntos-orden/" + punto.get("idOrdenCargaPunto") + "/" + p.campo("nuevoEstado") + ".jpg";
                b.guardarFichero(ruta, p.ficheros.get("fileUpload"));
                cambio.put("foto", ruta);
            }
            punto.append("historialEstados", cambio);
            return new JSONObject().put("resultado", "OK");
        });
        b.ruta("enviar-factura-orden-app", p -> facturar(b, p));
        b.ruta("obtener-id-factura-orden-app", p -> {
            JSONObject factura = factura(b, orden(b, p.segmento(2), p), p);
            return factura == null ? new JSONArray() : new JSONArray().put(new JSONObject()
                    .put("idFacturaDocumentacion", factura.get("idFacturaDocumentacion"))
                    .put("numeroFactura", factura.get("numeroFactura")));
        });
        b.ruta("cmr-app", p -> {
            JSONArray resultado = new JSONArray();
            if (!p.segmento(2).equals("todo")) orden(b, p.segmento(2), p);
            JSONArray cmrs = b.delUsuario("cmrs", p);
            for (int i = 0; i < cmrs.length(); i++) {
                JSONObject cmr = cmrs.getJSONObject(i);
                if (p.segmento(2).equals("todo") || p.segmento(2).equals(cmr.get("idOrdenCarga") + "")) resultado.put(conOrden(b, cmr));
            }
            return resultado;
        });
        b.ruta("cargar-cmr-app", p -> new JSONArray().put(conOrden(b, b.delUsuario("cmrs", "idCmr", p.segmento(2), p))));
        // Signatures go in order: sender, recipient, then carrier.
        b.ruta("firmar-cmr-app", p -> {
            JSONObject cmr = b.delUsuario("cmrs", "idCmr", p.campo("idCmr"), p);
            Comun.guardarFirma(b, p, cmr, Comun.siguienteFirma(cmr, p), "cmr/" + cmr.get("idCmr") + "/");
            return new JSONObject().put("resultado", "OK");
        });
        b.rutaLibre("descargar-pdf-cmr-app", p -> {
            JSONObject cmr = b.fila("cmrs", "idCmr", p.segmento(2));
            propia(cmr.get("idUsuario") + "", p.segmento(3));
            return Comun.pdf("CMR " + cmr.getString("numeroCmr"), conOrden(b, cmr));
        });
    }

    private static Object facturar(Backend b, Backend.Peticion p) throws Exception {
        JSONObject orden = orden(b, p.campo("id_orden_carga"), p);
        JSONObject factura = Comun.facturar(b, p, estado(orden).equals("aceptada") && firmada(b, orden) && factura(b, orden, p) == null,
                orden.getJSONObject("idUsuarioAsignado").getJSONObject("idEmpresa").get("idEmpresa"), "facturasOrden", new JSONObject()
                        .put("idOrdenCarga", new JSONObject().put("idOrdenCarga", orden.get("idOrdenCarga")).put("numeroOrdenCarga", orden.get("numeroOrdenCarga")))
                        .put("empresaCliente", orden.getJSONObject("idUsuario").getJSONObject("idEmpresa").get("nombre"))
                        .put("importeConImpuestos", orden.get("importeConImpuestos")), orden.get("numeroOrdenCarga"));
        return new JSONObject().put("resultado", "OK").put("idFacturaDocumentacion", factura.get("idFacturaDocumentacion"));
    }

    /** The orders assigned to the signed-in user. */
    static java.util.List<JSONObject> ordenes(Backend b, Backend.Peticion p) throws Exception {
        java.util.List<JSONObject> resultado = new java.util.ArrayList<>();
        JSONArray filas = b.tabla("ordenesCarga");
        for (int i = 0; i < filas.length(); i++) {
            JSONObject orden = filas.getJSONObject(i);
            if (p.idUsuario.equals(orden.getJSONObject("idUsuarioAsignado").get("idUsuario") + "")) resultado.add(orden);
        }
        return resultado;
    }

    /** One order assigned to the user; another user's order is not found. */
    static JSONObject orden(Backend b, String id, Backend.Peticion p) throws Exception {
        for (JSONObject orden : ordenes(b, p)) {
            if (id.equals(orden.get("idOrdenCarga") + "")) return orden;
        }
        throw new Backend.Fallo(404, Backend.NO_ENCONTRADO);
    }

    static String estado(JSONObject orden) throws Exception {
        return orden.getJSONObject("idEstadoOrdenCarga").getString("nombre");
    }

    /** An order is signed when it has e-CMRs and every one carries all three signatures. */
    static boolean firmada(Backend b, JSONObject orden) throws Exception {
        JSONArray cmrs = filas(b, "cmrs", "idOrdenCarga", orden.get("idOrdenCarga") + "");
        for (int i = 0; i < cmrs.length(); i++) {
            for (String firma : Comun.FIRMAS) {
                if (cmrs.getJSONObject(i).isNull("idUploadFirma" + firma)) return false;
            }
        }
        return cmrs.length() > 0;
    }

    static JSONObject factura(Backend b, JSONObject orden, Backend.Peticion p) throws Exception {
        JSONArray facturas = b.delUsuario("facturasOrden", p);
        for (int i = 0; i < facturas.length(); i++) {
            JSONObject factura = facturas.getJSONObject(i);
            if ((orden.get("idOrdenCarga") + "").equals(factura.getJSONObject("idOrdenCarga").get("idOrdenCarga") + "")) return factura;
        }
        return null;
    }

    /** The CMR as the app reads it: its order's record in place of the order's id. */
    static JSONObject conOrden(Backend b, JSONObject cmr) throws Exception {
        JSONObject copia = new JSONObject(cmr.toString());
        if (!cmr.isNull("idOrdenCarga")) copia.put("idOrdenCarga", b.fila("ordenesCarga", "idOrdenCarga", cmr.get("idOrdenCarga")));
        return copia;
    }

    static JSONArray filas(Backend b, String tabla, String campo, String valor) throws Exception {
        JSONArray resultado = new JSONArray(), filas = b.tabla(tabla);
        for (int i = 0; i < filas.length(); i++) {
            if (valor.equals(filas.getJSONObject(i).opt(campo) + "")) resultado.put(filas.getJSONObject(i));
        }
        return resultado;
    }

    /** A PDF link carries the user's id: it opens only that user's record. */
    private static void propia(String propietario, String idUsuario) {
        if (!propietario.equals(idUsuario)) throw new Backend.Fallo(404, Backend.NO_ENCONTRADO);
    }
}
