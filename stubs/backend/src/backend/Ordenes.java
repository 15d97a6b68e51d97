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

    static final String[] ESTADOS_PUNTO = {"pendiente", "transito", "llegado_punto", "iniciado", "finalizado"};
    static final String[] FIRMAS = {"Remitente", "Destinatario", "Transportista"};
    static final int ERROR_ESTADO = -1000;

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
            if (!estado(orden).equals("enviada")) throw new Backend.Fallo(409, ERROR_ESTADO);
            orden.getJSONObject("idEstadoOrdenCarga").put("nombre", nuevo);
            orden.put("modificado", Comun.ahora());
            return new JSONObject().put("resultado", "OK");
        });
        // A point moves only to the state that follows its own, once its order is accepted.
        b.ruta("cambiar-estado-orden-carga-app", p -> {
            JSONObject punto = b.fila("puntosOrden", "idOrdenCargaPunto", p.campo("id"));
            if (!estado(orden(b, punto.get("idOrdenCarga") + "", p)).equals("aceptada")) throw new Backend.Fallo(409, ERROR_ESTADO);
            JSONObject estado = punto.getJSONObject("idEstadoOrdenCargaPuntoTracking");
            int actual = java.util.Arrays.asList(ESTADOS_PUNTO).indexOf(estado.getString("nombre"));
            if (actual + 1 >= ESTADOS_PUNTO.length || !ESTADOS_PUNTO[actual + 1].equals(p.campo("nuevoEstado"))) {
                throw new Backend.Fallo(409, ERROR_ESTADO);
            }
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
            String firma = p.campo("nombreFirma");
            int siguiente = 0;
            while (siguiente < FIRMAS.length && !cmr.isNull("idUploadFirma" + FIRMAS[siguiente])) siguiente++;
            if (siguiente == FIRMAS.length || !firma.equals("firma_" + FIRMAS[siguiente].toLowerCase())) throw new Backend.Fallo(409, ERROR_ESTADO);
            if (!p.ficheros.containsKey("fileUpload")) throw new Backend.Fallo(400, Backend.ERROR_FALTAN_PARAMETROS);
            String ruta = "cmr/" + cmr.get("idCmr") + "/";
            b.guardarFichero(ruta + firma + ".jpg", p.ficheros.get("fileUpload"));
            cmr.put("idUploadFirma" + FIRMAS[siguiente], new JSONObject().put("ruta", ruta).put("extension", "jpg")
                    .put("creado", Comun.ahora()).put("latitud", Double.parseDouble(p.campo("usuarioLatitud")))
                    .put("longitud", Double.parseDouble(p.campo("usuarioLongitud"))));
            cmr.put("comentario" + FIRMAS[siguiente], p.campos.containsKey("comentarios") ? p.campos.get("comentarios") : JSONObject.NULL);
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
        if (p.campo("numeroFactura").isEmpty()) throw new Backend.Fallo(400, Backend.ERROR_FALTAN_PARAMETROS);
        if (!estado(orden).equals("aceptada") || !firmada(b, orden) || factura(b, orden, p) != null) throw new Backend.Fallo(409, ERROR_ESTADO);
        String idEmpresa = orden.getJSONObject("idUsuarioAsignado").getJSONObject("idEmpresa").get("idEmpresa") + "";
        JSONObject cuenta = null;
        if (p.campo("cuenta").equals("nueva")) {
            for (String campo : new String[]{"entidadBancaria", "iban", "swift"}) {
                if (p.campo(campo).isEmpty()) throw new Backend.Fallo(400, Backend.ERROR_FALTAN_PARAMETROS);
            }
            cuenta = new JSONObject().put("idEmpresaCuentaBancaria", siguienteId(b, "cuentasBancarias", "idEmpresaCuentaBancaria"))
                    .put("idEmpresa", Integer.parseInt(idEmpresa)).put("idUsuario", Integer.parseInt(p.idUsuario))
                    .put("entidadBancaria", p.campo("entidadBancaria")).put("iban", p.campo("iban")).put("swift", p.campo("swift"));
            b.tabla("cuentasBancarias").put(cuenta);
        } else {
            JSONArray cuentas = cuentas(b, idEmpresa, p);
            for (int i = 0; i < cuentas.length(); i++) {
                if (p.campo("cuentaExistente").equals(cuentas.getJSONObject(i).get("idEmpresaCuentaBancaria") + "")) cuenta = cuentas.getJSONObject(i);
            }
            if (cuenta == null) throw new Backend.Fallo(400, Backend.ERROR_FALTAN_PARAMETROS);
        }
        boolean financiar = p.campo("financiar").equals("1");
        JSONObject factura = new JSONObject()
                .put("idFacturaDocumentacion", siguienteId(b, "facturasOrden", "idFacturaDocumentacion"))
                .put("numeroFactura", p.campo("numeroFactura"))
                .put("idOrdenCarga", new JSONObject().put("idOrdenCarga", orden.get("idOrdenCarga")).put("numeroOrdenCarga", orden.get("numeroOrdenCarga")))
                .put("creado", Comun.ahora()).put("idUsuario", Integer.parseInt(p.idUsuario))
                .put("empresaCliente", orden.getJSONObject("idUsuario").getJSONObject("idEmpresa").get("nombre"))
                .put("importeConImpuestos", orden.get("importeConImpuestos"))
                .put("cuentaBancaria", new JSONObject().put("entidadBancaria", cuenta.get("entidadBancaria")).put("iban", cuenta.get("iban")).put("swift", cuenta.get("swift")))
                .put("financiada", financiar);
        if (p.ficheros.containsKey("logo_factura")) {
            String ruta = "facturas/" + factura.get("idFacturaDocumentacion") + "/logo";
            b.guardarFichero(ruta, p.ficheros.get("logo_factura"));
            factura.put("logo", ruta);
        }
        b.tabla("facturasOrden").put(factura);
        if (financiar) {
            b.tabla("facturasFinanciadas").put(new JSONObject()
                    .put("idFacturaFinanciar", siguienteId(b, "facturasFinanciadas", "idFacturaFinanciar"))
                    .put("numero", factura.get("numeroFactura")).put("numeroOrdenCarga", orden.get("numeroOrdenCarga"))
                    .put("creado", factura.get("creado")).put("idEstadoFacturaFinanciar", new JSONObject().put("nombre", "pendiente"))
                    .put("idUsuario", factura.get("idUsuario")));
        }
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
            for (String firma : FIRMAS) {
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

    /** The user's bank accounts of that company. */
    static JSONArray cuentas(Backend b, String idEmpresa, Backend.Peticion p) throws Exception {
        JSONArray resultado = new JSONArray(), cuentas = b.delUsuario("cuentasBancarias", p);
        for (int i = 0; i < cuentas.length(); i++) {
            if (idEmpresa.equals(cuentas.getJSONObject(i).get("idEmpresa") + "")) resultado.put(cuentas.getJSONObject(i));
        }
        return resultado;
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

    static int siguienteId(Backend b, String tabla, String campo) throws Exception {
        int maximo = 0;
        JSONArray filas = b.tabla(tabla);
        for (int i = 0; i < filas.length(); i++) maximo = Math.max(maximo, filas.getJSONObject(i).optInt(campo));
        return maximo + 1;
    }

    /** A PDF link carries the user's id: it opens only that user's record. */
    private static void propia(String propietario, String idUsuario) {
        if (!propietario.equals(idUsuario)) throw new Backend.Fallo(404, Backend.NO_ENCONTRADO);
    }
}
