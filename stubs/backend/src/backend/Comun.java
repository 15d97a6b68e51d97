/*
 * Stand-in backend (see Backend): sign-in, the user's position, and what the areas share: the point
 * states, the signatures, invoicing and the PDF documents.
 */
package backend;

import com.lowagie.text.Document;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.PdfWriter;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Iterator;
import java.util.UUID;

public class Comun {

    static final String[] ESTADOS_PUNTO = {"pendiente", "transito", "llegado_punto", "iniciado", "finalizado"};
    static final String[] FIRMAS = {"Remitente", "Destinatario", "Transportista"};
    /** The code of a request that the record's state refuses. */
    static final int ERROR_ESTADO = -1000;

    static void registrar(Backend b) {
        b.rutaLibre("login-app", p -> {
            JSONObject usuario;
            try {
                usuario = b.fila("usuarios", "usuario", p.campo("usuario"));
            } catch (Backend.Fallo f) {
                throw new Backend.Fallo(404, Backend.ERROR_USUARIO_NO_EXISTE);
            }
            if (!usuario.getString("password").equals(p.campo("password"))) {
                throw new Backend.Fallo(401, Backend.ERROR_PASSWORD);
            }
            usuario.put("token", UUID.randomUUID().toString());
            return new JSONObject()
                    .put("IdUsuario", usuario.get("idUsuario") + "")
                    .put("Token", usuario.getString("token"))
                    .put("Rol", usuario.getString("rol"))
                    .put("Nombre", usuario.getString("nombre"))
                    .put("Apellidos", usuario.getString("apellidos"))
                    .put("Telefono", usuario.getString("telefono"))
                    .put("PeriodoPruebas", usuario.getBoolean("periodoPruebas"));
        });
        b.ruta("actualizar-posicion", p -> {
            JSONObject posicion = new JSONObject()
                    .put("idUsuario", Integer.parseInt(p.idUsuario))
                    .put("latitud", Double.parseDouble(p.campo("latitud")))
                    .put("longitud", Double.parseDouble(p.campo("longitud")))
                    .put("creado", ahora());
            b.tabla("posiciones").put(posicion);
            return new JSONObject().put("resultado", "OK");
        });
    }

    /** A point moves only to the state that follows its own. */
    static void siguienteEstado(String actual, String nuevo) {
        int i = Arrays.asList(ESTADOS_PUNTO).indexOf(actual);
        if (i + 1 >= ESTADOS_PUNTO.length || !ESTADOS_PUNTO[i + 1].equals(nuevo)) throw new Backend.Fallo(409, ERROR_ESTADO);
    }

    /**
     * The signature asked for (nombreFirma), if it is the one that comes next on a record that shows
     * its signatures: sender, recipient, then carrier, of those the record has; one out of order or
     * repeated is refused. "firma_remitente" gives "Remitente", and so on.
     */
    static String siguienteFirma(JSONObject firmas, Backend.Peticion p) {
        for (String quien : FIRMAS) {
            if (firmas.isNull("idUploadFirma" + quien)) {
                if (!firmas.has("idUploadFirma" + quien) || !p.campo("nombreFirma").equals("firma_" + quien.toLowerCase())) break;
                return quien;
            }
        }
        throw new Backend.Fallo(409, ERROR_ESTADO);
    }

    /**
     * Keeps a signature's image where the app looks for it (carpeta + nombreFirma + ".jpg") and records
     * it on the record with its position and comment: "Remitente" fills idUploadFirmaRemitente and
     * comentarioRemitente, and so on.
     */
    static void guardarFirma(Backend b, Backend.Peticion p, JSONObject registro, String quien, String carpeta) throws Exception {
        byte[] imagen = p.ficheros.get("fileUpload");
        if (imagen == null || imagen.length == 0) throw new Backend.Fallo(400, Backend.ERROR_FALTAN_PARAMETROS);
        b.guardarFichero(carpeta + p.campo("nombreFirma") + ".jpg", imagen);
        registro.put("idUploadFirma" + quien, new JSONObject().put("ruta", carpeta).put("extension", "jpg")
                .put("creado", ahora()).put("latitud", Double.parseDouble(p.campo("usuarioLatitud")))
                .put("longitud", Double.parseDouble(p.campo("usuarioLongitud"))));
        registro.put("comentario" + quien, p.campos.containsKey("comentarios") ? p.campos.get("comentarios") : JSONObject.NULL);
    }

    /**
     * Invoices a record (an order or an albarán) that may be invoiced: the area's "factura" gets its
     * number, its id in tabla, the bank account (a new one is kept for the carrier's company
     * idEmpresa, else one of the user's of that company) and the logo; with financing asked for, it
     * goes among the financed invoices too, under the record's number.
     */
    static JSONObject facturar(Backend b, Backend.Peticion p, boolean facturable, Object idEmpresa, String tabla,
                               JSONObject factura, Object numeroRegistro) throws Exception {
        if (p.campo("numeroFactura").isEmpty()) throw new Backend.Fallo(400, Backend.ERROR_FALTAN_PARAMETROS);
        if (!facturable) throw new Backend.Fallo(409, ERROR_ESTADO);
        JSONObject cuenta = null;
        if (p.campo("cuenta").equals("nueva")) {
            for (String campo : new String[]{"entidadBancaria", "iban", "swift"}) {
                if (p.campo(campo).isEmpty()) throw new Backend.Fallo(400, Backend.ERROR_FALTAN_PARAMETROS);
            }
            cuenta = new JSONObject().put("idEmpresaCuentaBancaria", siguienteId(b, "cuentasBancarias", "idEmpresaCuentaBancaria"))
                    .put("idEmpresa", idEmpresa).put("idUsuario", Integer.parseInt(p.idUsuario))
                    .put("entidadBancaria", p.campo("entidadBancaria")).put("iban", p.campo("iban")).put("swift", p.campo("swift"));
            b.tabla("cuentasBancarias").put(cuenta);
        } else {
            JSONArray cuentas = cuentas(b, idEmpresa + "", p);
            for (int i = 0; i < cuentas.length(); i++) {
                if (p.campo("cuentaExistente").equals(cuentas.getJSONObject(i).get("idEmpresaCuentaBancaria") + "")) cuenta = cuentas.getJSONObject(i);
            }
            if (cuenta == null) throw new Backend.Fallo(400, Backend.ERROR_FALTAN_PARAMETROS);
        }
        boolean financiar = p.campo("financiar").equals("1");
        factura.put("idFacturaDocumentacion", siguienteId(b, tabla, "idFacturaDocumentacion"))
                .put("numeroFactura", p.campo("numeroFactura")).put("creado", ahora()).put("idUsuario", Integer.parseInt(p.idUsuario))
                .put("cuentaBancaria", new JSONObject().put("entidadBancaria", cuenta.get("entidadBancaria")).put("iban", cuenta.get("iban")).put("swift", cuenta.get("swift")))
                .put("financiada", financiar);
        if (p.ficheros.containsKey("logo_factura")) {
            String ruta = tabla + "/" + factura.get("idFacturaDocumentacion") + "/logo";
            b.guardarFichero(ruta, p.ficheros.get("logo_factura"));
            factura.put("logo", ruta);
        }
        b.tabla(tabla).put(factura);
        if (financiar) {
            b.tabla("facturasFinanciadas").put(new JSONObject()
                    .put("idFacturaFinanciar", siguienteId(b, "facturasFinanciadas", "idFacturaFinanciar"))
                    .put("numero", factura.get("numeroFactura")).put("numeroOrdenCarga", numeroRegistro)
                    .put("creado", factura.get("creado")).put("idEstadoFacturaFinanciar", new JSONObject().put("nombre", "pendiente"))
                    .put("idUsuario", factura.get("idUsuario")));
        }
        return factura;
    }

    /** The user's bank accounts of that company. */
    static JSONArray cuentas(Backend b, String idEmpresa, Backend.Peticion p) throws Exception {
        JSONArray resultado = new JSONArray(), cuentas = b.delUsuario("cuentasBancarias", p);
        for (int i = 0; i < cuentas.length(); i++) {
            if (idEmpresa.equals(cuentas.getJSONObject(i).get("idEmpresa") + "")) resultado.put(cuentas.getJSONObject(i));
        }
        return resultado;
    }

    static int siguienteId(Backend b, String tabla, String campo) throws Exception {
        int maximo = 0;
        JSONArray filas = b.tabla(tabla);
        for (int i = 0; i < filas.length(); i++) maximo = Math.max(maximo, filas.getJSONObject(i).optInt(campo));
        return maximo + 1;
    }

    /** Now, as the backend writes its dates. */
    public static String ahora() {
        return LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
    }

    /** A PDF with a title and a line for each field of the record, nested records indented. */
    public static Backend.Documento pdf(String titulo, JSONObject registro) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        Document documento = new Document();
        PdfWriter.getInstance(documento, bytes);
        documento.open();
        documento.add(new Paragraph(titulo));
        escribir(documento, registro, "");
        documento.close();
        return new Backend.Documento("application/pdf", bytes.toByteArray());
    }

    private static void escribir(Document documento, JSONObject registro, String sangria) throws Exception {
        for (Iterator<String> it = registro.keys(); it.hasNext(); ) {
            String campo = it.next();
            Object valor = registro.get(campo);
            if (valor instanceof JSONObject) {
                documento.add(new Paragraph(sangria + campo + ":"));
                escribir(documento, (JSONObject) valor, sangria + "    ");
            } else {
                documento.add(new Paragraph(sangria + campo + ": " + valor));
            }
        }
    }
}
