/*
 * Stand-in backend (see Backend): the load exchange the search screens read. Countries and their
 * postcodes, the vehicle, goods and unloading catalogues, the offers published by other companies
 * (each with its contact and company), and the bids and confirmations the signed-in user makes.
 * An offer's dates are kept in the seed as days from today and a time ("+2 08:00:00": the day after
 * tomorrow at 8), so that the seed stays in the dates a search looks at.
 */
package backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

public class Busqueda {

    private static final int ERROR_DESCONOCIDO = -1000;

    static void registrar(Backend b) {
        b.ruta("paises", p -> b.tabla("paises"));
        b.ruta("tipo-camion", p -> b.tabla("tiposCamion"));
        b.ruta("tipo-mercancia", p -> b.tabla("tiposMercancia"));
        b.ruta("tipo-descarga", p -> b.tabla("tiposDescarga"));
        // /app/codigo-postal/{idPais}/{texto}/{ciudad_*|cp_*}: the country's postcodes whose city
        // name or postcode starts with the text.
        b.ruta("codigo-postal", p -> {
            String campo = p.segmento(4).startsWith("cp") ? "codigoPostal" : "nombre";
            JSONArray filas = b.tabla("codigosPostales"), resultado = new JSONArray();
            for (int i = 0; i < filas.length(); i++) {
                JSONObject cp = filas.getJSONObject(i);
                if (p.segmento(2).equals(cp.get("idPais") + "")
                        && cp.getString(campo).toLowerCase().startsWith(p.segmento(3).toLowerCase())) {
                    resultado.put(cp);
                }
            }
            return resultado;
        });
        b.ruta("buscar-ofertas-carga", p -> buscar(b, p));
        b.ruta("ofertas-carga-tipo-camion", p -> tiposOferta(b, p, "tiposCamion", "idTipoCamion"));
        b.ruta("ofertas-carga-tipo-mercancia", p -> tiposOferta(b, p, "tiposMercancia", "idTipoMercancia"));
        b.ruta("ofertas-carga-tipo-descarga", p -> tiposOferta(b, p, "tiposDescarga", "idTipoDescarga"));
        b.ruta("procesar-pujar-carga-app", p -> {
            JSONObject oferta = abierta(b, p.campo("identificador"));
            JSONObject puja = new JSONObject()
                    .put("idPuja", b.tabla("pujas").length() + 1)
                    .put("idOfertaCarga", oferta.getInt("idOfertaCarga"))
                    .put("idUsuario", Integer.parseInt(p.idUsuario))
                    .put("precio", precio(p))
                    .put("notas", p.campos.getOrDefault("notas", ""))
                    .put("creado", Comun.ahora());
            b.tabla("pujas").put(puja);
            return puja;
        });
        b.ruta("confirmar-carga-app", p -> {
            JSONObject oferta = abierta(b, p.campo("identificador"));
            double precio = precio(p);
            return oferta.put("confirmada", true)
                    .put("idUsuarioConfirma", Integer.parseInt(p.idUsuario))
                    .put("precioConfirmado", precio);
        });
    }

    /**
     * /app/buscar-ofertas-carga/{idPaisOrigen}/{idPaisDestino}/{todas|webtruck|webvan}, narrowed by
     * the query: idCPOrigen and idCPDestino (0: any), the loading window tiempoInicioCarga to the
     * end of the day tiempoFinCarga (local midnights, in seconds) and idTipoMercancia ("null" or 0:
     * any).
     */
    private static JSONArray buscar(Backend b, Backend.Peticion p) throws Exception {
        String tipo = p.segmento(4);
        if (!tipo.equals("todas") && !tipo.equals("webtruck") && !tipo.equals("webvan")) {
            throw new Backend.Fallo(400, Backend.ERROR_FALTAN_PARAMETROS);
        }
        String cpOrigen = p.campos.getOrDefault("idCPOrigen", "0"), cpDestino = p.campos.getOrDefault("idCPDestino", "0");
        String mercancia = p.campos.getOrDefault("idTipoMercancia", "null");
        long desde = Long.parseLong(p.campos.getOrDefault("tiempoInicioCarga", "0"));
        long hasta = Long.parseLong(p.campos.getOrDefault("tiempoFinCarga", "" + Long.MAX_VALUE / 2)) + 24 * 60 * 60;
        JSONArray ofertas = b.tabla("ofertas"), resultado = new JSONArray();
        for (int i = 0; i < ofertas.length(); i++) {
            JSONObject oferta = ofertas.getJSONObject(i);
            JSONObject origen = b.fila("codigosPostales", "idCodigoPostal", oferta.get("idCodigoPostalOrigen"));
            JSONObject destino = b.fila("codigosPostales", "idCodigoPostal", oferta.get("idCodigoPostalDestino"));
            String finCarga = oferta.isNull("finFechaHoraCarga") ? "inicioFechaHoraCarga" : "finFechaHoraCarga";
            if (!p.segmento(2).equals(origen.get("idPais") + "") || !p.segmento(3).equals(destino.get("idPais") + "")
                    || tipo.equals("webtruck") && oferta.getBoolean("cargaLigera")
                    || tipo.equals("webvan") && !oferta.getBoolean("cargaLigera")
                    || !cpOrigen.equals("0") && !cpOrigen.equals(origen.get("idCodigoPostal") + "")
                    || !cpDestino.equals("0") && !cpDestino.equals(destino.get("idCodigoPostal") + "")
                    || !mercancia.equals("null") && !mercancia.equals("0")
                            && !("," + oferta.getJSONArray("tiposMercancia").join(",") + ",").contains("," + mercancia + ",")
                    || segundos(oferta.getString("inicioFechaHoraCarga")) >= hasta
                    || segundos(oferta.getString(finCarga)) < desde) {
                continue;
            }
            JSONObject contacto = new JSONObject(b.fila("contactosOfertas", "idContacto", oferta.get("idUsuarioContacto")).toString());
            JSONObject empresa = new JSONObject(b.fila("empresasOfertas", "idEmpresa", contacto.get("idEmpresa")).toString());
            empresa.put("idPais", b.fila("paises", "idPais", empresa.get("idPais")));
            JSONObject fila = new JSONObject(oferta.toString())
                    .put("idCodigoPostalOrigen", origen)
                    .put("idCodigoPostalDestino", destino)
                    .put("idUsuarioContacto", contacto.put("idEmpresa", empresa));
            for (String campo : new String[]{"inicioFechaHoraCarga", "finFechaHoraCarga", "inicioFechaHoraDescarga", "finFechaHoraDescarga"}) {
                if (!fila.isNull(campo)) fila.put(campo, fecha(fila.getString(campo)));
            }
            resultado.put(fila);
        }
        return resultado;
    }

    /** The catalogue rows the offer /app/ofertas-carga-tipo-.../{id} has, each as {campoId: row}. */
    private static JSONArray tiposOferta(Backend b, Backend.Peticion p, String catalogo, String campoId) throws Exception {
        JSONArray ids = b.fila("ofertas", "idOfertaCarga", p.segmento(2)).getJSONArray(catalogo), resultado = new JSONArray();
        for (int i = 0; i < ids.length(); i++) {
            resultado.put(new JSONObject().put(campoId, b.fila(catalogo, campoId, ids.get(i))));
        }
        return resultado;
    }

    // An offer still open to bids and confirmation; a confirmed one refuses them.
    private static JSONObject abierta(Backend b, String id) throws Exception {
        JSONObject oferta = b.fila("ofertas", "idOfertaCarga", id);
        if (oferta.getBoolean("confirmada")) throw new Backend.Fallo(409, ERROR_DESCONOCIDO);
        return oferta;
    }

    private static double precio(Backend.Peticion p) {
        try {
            double precio = Double.parseDouble(p.campo("precio"));
            if (precio > 0) return precio;
        } catch (NumberFormatException e) {
            // refused below
        }
        throw new Backend.Fallo(400, Backend.ERROR_FALTAN_PARAMETROS);
    }

    // "+N HH:mm:ss" of the seed as the backend writes a date; any other text as it is.
    private static String fecha(String valor) {
        if (!valor.startsWith("+")) return valor;
        String[] partes = valor.substring(1).split(" ");
        return LocalDate.now().plusDays(Integer.parseInt(partes[0])) + " " + partes[1];
    }

    private static long segundos(String valor) {
        return LocalDateTime.parse(fecha(valor), DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))
                .atZone(ZoneId.systemDefault()).toEpochSecond();
    }
}
