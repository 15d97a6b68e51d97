/* Stand-in backend (see Backend): sign-in, the user's position, and the PDF documents every area renders. */
package backend;

import com.lowagie.text.Document;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.PdfWriter;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Iterator;
import java.util.UUID;

public class Comun {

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
