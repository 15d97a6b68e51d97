/*
 * Stand-in backend (see Backend): the van delivery notes (albaranes) of the signed-in carrier,
 * their points, signatures, van CMRs, packages, bank accounts and invoices, with their PDFs.
 * Seed: stubs/backend/data/albaranes.json.
 */
package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Albaranes {

    /** The estadoFirma of the list of fully signed albaranes (the invoicing one). */
    public static final String FIRMA_COMPLETA = "completo";
    /** The estadoFirma of the list of albaranes still to sign (the main menu's). */
    public static final String FIRMA_NO_COMPLETA = "no_completo";

    static void registrar(Backend b) {
        b.ruta("albaranes-van-app", p -> {
            String estadoFirma = p.segmento(2);
            if (!estadoFirma.equals(FIRMA_COMPLETA) && !estadoFirma.equals(FIRMA_NO_COMPLETA)) {
                throw new Backend.Fallo(400, Backend.ERROR_FALTAN_PARAMETROS);
            }
            JSONArray albaranes = b.delUsuario("albaranes", p), lista = new JSONArray();
            for (int i = 0; i < albaranes.length(); i++) {
                JSONObject albaran = albaranes.getJSONObject(i);
                boolean firmado = firmado(b, albaran);
                if (firmado == estadoFirma.equals(FIRMA_COMPLETA)) {
                    lista.put(new JSONArray().put(vista(b, albaran)).put(firmado ? "si" : "no")
                            .put(factura(b, albaran, p).length() > 0 ? "si" : "no"));
                }
            }
            return lista;
        });
        b.ruta("aceptar-rechazar-albaran-app", p -> {
            JSONObject albaran = albaran(b, p.campo("id"), p);
            String nuevoEstado = p.campo("nuevoEstado");
            if (!nuevoEstado.equals("aceptado") && !nuevoEstado.equals("rechazado")) {
                throw new Backend.Fallo(400, Backend.ERROR_FALTAN_PARAMETROS);
            }
            if (!estado(albaran, "idAlbaranEstado").equals("enviado")) {
                throw new Backend.Fallo(403, Backend.ERROR_SIN_PRIVILEGIOS);
            }
            albaran.put("idAlbaranEstado", new JSONObject().put("nombre", nuevoEstado));
            return ok();
        });
        b.ruta("puntos-carga-descarga-albaran-app", p -> {
            JSONObject albaran = albaran(b, p.segmento(2), p);
            return new JSONArray().put(new JSONObject()
                    .put("idAlbaranEstadoTrackingOrigen", albaran.get("idAlbaranEstadoTrackingOrigen"))
                    .put("idAlbaranEstadoTrackingDestino", albaran.get("idAlbaranEstadoTrackingDestino")));
        });
        // A point moves only to the state after its own, and only on an accepted albarán.
        b.ruta("cambiar-estado-albaran-app", p -> {
            JSONObject albaran = albaran(b, p.campo("id"), p);
            if (!estado(albaran, "idAlbaranEstado").equals("aceptado")) {
                throw new Backend.Fallo(403, Backend.ERROR_SIN_PRIVILEGIOS);
            }
            String tipoPunto = p.campo("tipoPunto"), nuevoEstado = p.campo("nuevoEstado");
            String campo = tipoPunto.equals("origen") ? "idAlbaranEstadoTrackingOrigen" : "idAlbaranEstadoTrackingDestino";
            if (!tipoPunto.equals("origen") && !tipoPunto.equals("destino")) throw new Backend.Fallo(400, Backend.ERROR_FALTAN_PARAMETROS);
            Comun.siguienteEstado(estado(albaran, campo), nuevoEstado);
            albaran.put(campo, new JSONObject().put("nombre", nuevoEstado));
            JSONObject cambio = new JSONObject().put("idAlbaran", albaran.get("idAlbaran")).put("tipoPunto", tipoPunto)
                    .put("estado", nuevoEstado).put("comentarios", p.campos.getOrDefault("comentarios", null))
                    .put("creado", Comun.ahora()).put("idUsuario", albaran.get("idUsuario"));
            byte[] foto = p.ficheros.get("fileUpload");
            if (foto != null) {
                String ruta = "albaranes/" + albaran.get("idAlbaran") + "/" + tipoPunto + "_" + nuevoEstado + ".jpg";
                b.guardarFichero(ruta, foto);
                cambio.put("foto", ruta);
            }
            b.tabla("estadosPuntoAlbaran").put(cambio);
            return ok();
        });

        // The albarán's van CMRs.
        b.ruta("cmr-van-albaran-app", p -> cmrs(b, albaran(b, p.segmento(2), p)));
        b.ruta("cargar-van-cmr-app", p -> new JSONArray().put(vistaCmr(b, b.delUsuario("vanCmrs", "idVanCmr", p.segmento(2), p))));
        b.ruta("firmar-van-cmr-app", p -> {
            JSONObject cmr = b.delUsuario("vanCmrs", "idVanCmr", p.campo("idVanCmr"), p);
            firmar(b, albaran(b, cmr.get("idAlbaran") + "", p), cmr, p);
            return ok();
        });
        b.rutaLibre("descargar-pdf-van-cmr-app", p -> {
            JSONObject cmr = propio(b, "vanCmrs", "idVanCmr", p);
            return Comun.pdf("CMR " + cmr.getString("numeroCmr"), vistaCmr(b, cmr));
        });

        // The albarán with its CMRs, for signing: [[albarán], [CMR, ...]], the second only with CMRs.
        b.ruta("cargar-van-albaran-app", p -> {
            JSONObject albaran = albaran(b, p.segmento(2), p);
            JSONArray respuesta = new JSONArray().put(new JSONArray().put(vista(b, albaran)));
            JSONArray cmrs = cmrs(b, albaran);
            return cmrs.length() > 0 ? respuesta.put(cmrs) : respuesta;
        });
        // The albarán's signatures, with its CMR (idVanCmr) when it has CMRs.
        b.ruta("firmar-van-albaran-app", p -> {
            JSONObject albaran = albaran(b, p.campo("idAlbaran"), p), cmr = null;
            if (cmrs(b, albaran).length() > 0) {
                cmr = b.delUsuario("vanCmrs", "idVanCmr", p.campo("idVanCmr"), p);
                if (!cmr.get("idAlbaran").equals(albaran.get("idAlbaran"))) throw new Backend.Fallo(404, Backend.NO_ENCONTRADO);
            }
            firmar(b, albaran, cmr, p);
            return ok();
        });
        b.rutaLibre("descargar-pdf-van-albaran-app", p -> {
            JSONObject albaran = propio(b, "albaranes", "idAlbaran", p);
            return Comun.pdf("Albarán " + albaran.getString("numeroAlbaran"), vista(b, albaran));
        });

        b.ruta("bultos-van-albaran-app", p -> bultos(b, albaran(b, p.segmento(2), p)));

        // The bank accounts of a company, shared with the orders' invoices (Comun).
        b.ruta("cuentas-bancarias-empresa-app", p -> Comun.cuentas(b, p.segmento(2), p));
        // The invoice of a fully signed albarán not yet invoiced; a new account is kept for the
        // carrier's company; financing asked for puts the invoice among the financed ones.
        b.ruta("enviar-factura-albaran-app", p -> {
            JSONObject albaran = albaran(b, p.campo("idAlbaran"), p);
            Comun.facturar(b, p, firmado(b, albaran) && factura(b, albaran, p).length() == 0,
                    albaran.getJSONObject("idUsuarioAsignado").getJSONObject("idEmpresa").get("idEmpresa"), "facturasAlbaran", new JSONObject()
                            .put("idAlbaran", new JSONObject().put("idAlbaran", albaran.get("idAlbaran")).put("numeroAlbaran", albaran.get("numeroAlbaran"))),
                    albaran.get("numeroAlbaran"));
            return ok();
        });
        b.ruta("obtener-id-factura-albaran-app", p -> factura(b, albaran(b, p.segmento(2), p), p));
        b.rutaLibre("descargar-pdf-factura-albaran-app", p -> {
            JSONObject factura = propio(b, "facturasAlbaran", "idFacturaDocumentacion", p);
            return Comun.pdf("Factura " + factura.getString("numeroFactura"), factura);
        });
    }

    private static JSONObject ok() throws JSONException {
        return new JSONObject().put("resultado", "OK");
    }

    private static JSONObject albaran(Backend b, String id, Backend.Peticion p) {
        return b.delUsuario("albaranes", "idAlbaran", id, p);
    }

    /** The row of a PDF path /app/{path}/{id}/{IdUsuario}, if that user owns it. */
    private static JSONObject propio(Backend b, String tabla, String campo, Backend.Peticion p) {
        JSONObject fila = b.fila(tabla, campo, p.segmento(2));
        if (p.segmentos.length < 4 || !p.segmento(3).equals(fila.opt("idUsuario") + "")) throw new Backend.Fallo(404, Backend.NO_ENCONTRADO);
        return fila;
    }

    private static String estado(JSONObject registro, String campo) throws JSONException {
        return registro.getJSONObject(campo).getString("nombre");
    }

    /**
     * The albarán as the app reads it: "idUsuario" is the user who assigned it, and "numeroBultos"
     * counts the packages that bultos-van-albaran-app gives.
     */
    private static JSONObject vista(Backend b, JSONObject albaran) throws JSONException {
        JSONObject vista = new JSONObject(albaran.toString());
        vista.put("idUsuario", b.fila("asignadores", "idAsignador", vista.remove("asignador")).get("usuario"));
        return vista.put("numeroBultos", bultos(b, albaran).length());
    }

    /** The albarán's packages, each as [package, its type]. */
    private static JSONArray bultos(Backend b, JSONObject albaran) throws JSONException {
        JSONArray bultos = b.tabla("bultosVan"), lista = new JSONArray();
        for (int i = 0; i < bultos.length(); i++) {
            JSONObject bulto = bultos.getJSONObject(i);
            if (bulto.get("idAlbaran").equals(albaran.get("idAlbaran"))) {
                lista.put(new JSONArray().put(bulto.get("bulto")).put(bulto.get("tipo")));
            }
        }
        return lista;
    }

    /** The CMR as the app reads it: with its albarán, and the albarán's sender's and recipient's signatures. */
    private static JSONObject vistaCmr(Backend b, JSONObject cmr) throws JSONException {
        JSONObject albaran = b.fila("albaranes", "idAlbaran", cmr.get("idAlbaran")), vista = new JSONObject(cmr.toString());
        for (String campo : new String[]{"idUploadFirmaRemitente", "comentarioRemitente", "idUploadFirmaDestinatario", "comentarioDestinatario"}) {
            vista.put(campo, albaran.get(campo));
        }
        return vista.put("idVanCargaAlbaran",
                new JSONObject().put("idAlbaran", albaran.get("idAlbaran")).put("numeroAlbaran", albaran.get("numeroAlbaran")));
    }

    private static JSONArray cmrs(Backend b, JSONObject albaran) throws JSONException {
        JSONArray cmrs = b.tabla("vanCmrs"), lista = new JSONArray();
        for (int i = 0; i < cmrs.length(); i++) {
            if (cmrs.getJSONObject(i).get("idAlbaran").equals(albaran.get("idAlbaran"))) lista.put(vistaCmr(b, cmrs.getJSONObject(i)));
        }
        return lista;
    }

    /** Fully signed: sender and recipient on the albarán, and the carrier on its CMR when it has one. */
    private static boolean firmado(Backend b, JSONObject albaran) throws JSONException {
        if (albaran.isNull("idUploadFirmaRemitente") || albaran.isNull("idUploadFirmaDestinatario")) return false;
        JSONArray cmrs = cmrs(b, albaran);
        return cmrs.length() == 0 || !cmrs.getJSONObject(0).isNull("idUploadFirmaTransportista");
    }

    private static JSONArray factura(Backend b, JSONObject albaran, Backend.Peticion p) throws JSONException {
        JSONArray facturas = b.delUsuario("facturasAlbaran", p), lista = new JSONArray();
        for (int i = 0; i < facturas.length(); i++) {
            if (facturas.getJSONObject(i).getJSONObject("idAlbaran").get("idAlbaran").equals(albaran.get("idAlbaran"))) lista.put(facturas.getJSONObject(i));
        }
        return lista;
    }

    /**
     * Takes the signature that comes next. The sender's and recipient's belong to the albarán and show
     * on each of its CMRs; the carrier's goes on the CMR, so an albarán without CMRs takes only the
     * first two.
     */
    private static void firmar(Backend b, JSONObject albaran, JSONObject cmr, Backend.Peticion p) throws Exception {
        String quien = Comun.siguienteFirma(cmr != null ? vistaCmr(b, cmr) : albaran, p);
        if (quien.equals("Transportista")) {
            Comun.guardarFirma(b, p, cmr, quien, "vancmr/" + cmr.get("idVanCmr") + "/");
        } else {
            Comun.guardarFirma(b, p, albaran, quien, "albaranes/" + albaran.get("idAlbaran") + "/");
        }
    }
}
