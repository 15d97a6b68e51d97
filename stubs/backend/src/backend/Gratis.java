/*
 * Stand-in backend (see Backend): the free e-CMR (cmr gratis) of a user with no load orders, with its
 * loading and unloading points and its three signatures in order (sender, recipient, carrier).
 * Tables (stubs/backend/data/gratis.json): "cmrsGratis" (owner: idUsuario.idUsuario, the user
 * with their company, as the app reads it) and "puntosCmrGratis" (its cmr: idCmrGratis.idCmrGratis).
 */
package backend;

import org.json.JSONArray;
import org.json.JSONObject;

public class Gratis {

    static void registrar(Backend b) {
        // Only "todo" is asked for: all the user's free CMRs.
        b.ruta("cmr-app-gratis", p -> {
            JSONArray resultado = new JSONArray(), cmrs = b.tabla("cmrsGratis");
            for (int i = 0; i < cmrs.length(); i++) {
                if (propia(cmrs.getJSONObject(i), p.idUsuario)) resultado.put(cmrs.getJSONObject(i));
            }
            return resultado;
        });
        b.ruta("cargar-cmr-gratis-app", p -> new JSONArray().put(cmr(b, p.segmento(2), p.idUsuario)));
        b.ruta("puntos-cmr-gratis-app", p -> {
            cmr(b, p.segmento(2), p.idUsuario);
            JSONArray resultado = new JSONArray(), puntos = b.tabla("puntosCmrGratis");
            for (int i = 0; i < puntos.length(); i++) {
                JSONObject punto = puntos.getJSONObject(i);
                if (p.segmento(2).equals(punto.getJSONObject("idCmrGratis").get("idCmrGratis") + "")) resultado.put(punto);
            }
            return resultado;
        });
        b.ruta("firmar-cmr-gratis-app", p -> {
            JSONObject cmr = cmr(b, p.campo("idCmr"), p.idUsuario);
            Comun.guardarFirma(b, p, cmr, Comun.siguienteFirma(cmr, p), "cmr-gratis/" + p.campo("idCmr") + "/");
            return new JSONObject().put("resultado", "OK");
        });
        // The PDF link carries the user's id: it opens only that user's CMR.
        b.rutaLibre("descargar-pdf-cmr-gratis-app", p -> {
            JSONObject cmr = cmr(b, p.segmento(2), p.segmento(3));
            return Comun.pdf("CMR " + cmr.getString("numeroCmr"), cmr);
        });
    }

    private static boolean propia(JSONObject cmr, String idUsuario) throws Exception {
        return idUsuario.equals(cmr.getJSONObject("idUsuario").get("idUsuario") + "");
    }

    /** One of the user's free CMRs; another user's is not found. */
    static JSONObject cmr(Backend b, String id, String idUsuario) throws Exception {
        JSONObject cmr = b.fila("cmrsGratis", "idCmrGratis", id);
        if (!propia(cmr, idUsuario)) throw new Backend.Fallo(404, Backend.NO_ENCONTRADO);
        return cmr;
    }
}
