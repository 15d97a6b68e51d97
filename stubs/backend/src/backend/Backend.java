/*
 * Stand-in for the company's HTTP backend, which can't be had here: a small server on this machine
 * that answers the /app/ paths the app calls. Its data starts from the seed files in
 * stubs/backend/data and every answer is worked out from them and from what earlier requests
 * changed. Each area of the app registers its paths from its own class (Comun, ...).
 *
 * Run: mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=backend.Backend
 * (port 8080, or the first argument), then start the app with -Dselsatec.servidor=http://localhost:8080.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Scanner;

public class Backend {

    // The seed files, each {"table": [rows]}; tables of the same name are joined.
    private static final String[] SEMILLAS = {"comun.json", "busqueda.json", "facturas.json", "albaranes.json", "gratis.json", "ordenes.json"};

    /** What a path does with a request: a JSONArray, a JSONObject, or a Documento. */
    public interface Ruta {
        Object atender(Peticion p) throws Exception;
    }

    /** An answer that is not JSON: a PDF or an uploaded file. */
    public static class Documento {
        final String tipo;
        final byte[] contenido;

        public Documento(String tipo, byte[] contenido) {
            this.tipo = tipo;
            this.contenido = contenido;
        }
    }

    /** An error answer: a non-200 status and {"codigo": the app's Respuesta id}. */
    public static class Fallo extends RuntimeException {
        final int estado;
        final int codigo;

        public Fallo(int estado, int codigo) {
            super("codigo " + codigo);
            this.estado = estado;
            this.codigo = codigo;
        }
    }

    public static final int ERROR_FALTAN_PARAMETROS = -1002;
    public static final int ERROR_SIN_PRIVILEGIOS = -1003;
    public static final int ERROR_PASSWORD = -1004;
    public static final int ERROR_USUARIO_NO_EXISTE = -1010;
    public static final int NO_ENCONTRADO = -2;

    private final Map<String, Ruta> rutas = new HashMap<>();
    private final Map<String, Ruta> rutasLibres = new HashMap<>();
    final Map<String, JSONArray> tablas = new HashMap<>();
    final Map<String, byte[]> ficheros = new HashMap<>();
    private HttpServer servidor;

    public Backend() {
        Comun.registrar(this);
        Busqueda.registrar(this);
        Facturas.registrar(this);
        Albaranes.registrar(this);
        Gratis.registrar(this);
        Ordenes.registrar(this);
        reiniciar();
    }

    /** The path /app/{nombre}/..., for a signed-in user only. */
    public void ruta(String nombre, Ruta ruta) {
        rutas.put(nombre, ruta);
    }

    /** A path that asks for no session (sign-in, and the PDFs the phone's browser opens). */
    public void rutaLibre(String nombre, Ruta ruta) {
        rutasLibres.put(nombre, ruta);
    }

    /** Back to the seed data, with no uploads. */
    public synchronized void reiniciar() {
        tablas.clear();
        ficheros.clear();
        for (String semilla : SEMILLAS) {
            try (InputStream in = Backend.class.getResourceAsStream("/" + semilla)) {
                JSONObject datos = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
                for (Iterator<String> it = datos.keys(); it.hasNext(); ) {
                    String tabla = it.next();
                    JSONArray filas = datos.getJSONArray(tabla);
                    for (int i = 0; i < filas.length(); i++) {
                        tabla(tabla).put(filas.get(i));
                    }
                }
            } catch (IOException | JSONException e) {
                throw new IllegalStateException(semilla, e);
            }
        }
        // The images of the seed's signatures, all under the one ruta "firmas/".
        for (String firma : new String[]{"firma_remitente", "firma_destinatario", "firma_transportista"}) {
            try (InputStream in = Backend.class.getResourceAsStream("/firmas/" + firma + ".png")) {
                guardarFichero("firmas/" + firma + ".png", in.readAllBytes());
            } catch (IOException e) {
                throw new IllegalStateException(firma, e);
            }
        }
    }

    public JSONArray tabla(String nombre) {
        return tablas.computeIfAbsent(nombre, k -> new JSONArray());
    }

    /** The row of a table whose field {@code campo} is {@code valor}, or NO_ENCONTRADO. */
    public JSONObject fila(String tabla, String campo, Object valor) {
        JSONArray filas = tabla(tabla);
        for (int i = 0; i < filas.length(); i++) {
            JSONObject fila = filas.optJSONObject(i);
            if (fila != null && String.valueOf(valor).equals(fila.opt(campo) + "")) {
                return fila;
            }
        }
        throw new Fallo(404, NO_ENCONTRADO);
    }

    /** The rows of a table whose "idUsuario" is the user's. */
    public JSONArray delUsuario(String tabla, Peticion p) throws JSONException {
        JSONArray filas = tabla(tabla), resultado = new JSONArray();
        for (int i = 0; i < filas.length(); i++) {
            if (p.idUsuario.equals(filas.getJSONObject(i).opt("idUsuario") + "")) {
                resultado.put(filas.getJSONObject(i));
            }
        }
        return resultado;
    }

    /** The user's row of a table with that id; another user's row is not found. */
    public JSONObject delUsuario(String tabla, String campo, Object valor, Peticion p) {
        JSONObject fila = fila(tabla, campo, valor);
        if (!p.idUsuario.equals(fila.opt("idUsuario") + "")) {
            throw new Fallo(404, NO_ENCONTRADO);
        }
        return fila;
    }

    /** Keeps an uploaded file where the app will look for it: raizServidorUpload + "/" + ruta. */
    public void guardarFichero(String ruta, byte[] contenido) {
        ficheros.put(ruta, contenido);
    }

    public synchronized int iniciar(int puerto) throws IOException {
        servidor = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), puerto), 0);
        servidor.createContext("/", this::atender);
        servidor.start();
        return servidor.getAddress().getPort();
    }

    private void atender(HttpExchange ex) throws IOException {
        int estado = 200;
        Object cuerpo;
        try {
            cuerpo = responder(new Peticion(ex));
        } catch (Fallo f) {
            estado = f.estado;
            cuerpo = "{\"codigo\": " + f.codigo + "}";
        } catch (Exception e) {
            e.printStackTrace();
            estado = 500;
            cuerpo = "{\"codigo\": -1000}";
        }
        Documento doc = cuerpo instanceof Documento ? (Documento) cuerpo
                : new Documento("application/json; charset=UTF-8", cuerpo.toString().getBytes(StandardCharsets.UTF_8));
        ex.getResponseHeaders().set("Content-Type", doc.tipo);
        ex.sendResponseHeaders(estado, doc.contenido.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(doc.contenido);
        }
    }

    private synchronized Object responder(Peticion p) throws Exception {
        if (p.segmentos[0].equals("uploads")) {
            byte[] fichero = ficheros.get(p.ruta.substring("/uploads/".length()));
            if (fichero == null) throw new Fallo(404, NO_ENCONTRADO);
            return new Documento("application/octet-stream", fichero);
        }
        if (!p.segmentos[0].equals("app") || p.segmentos.length < 2) throw new Fallo(404, NO_ENCONTRADO);
        Ruta libre = rutasLibres.get(p.segmentos[1]);
        if (libre != null) return libre.atender(p);
        Ruta ruta = rutas.get(p.segmentos[1]);
        if (ruta == null) throw new Fallo(404, NO_ENCONTRADO);
        JSONObject usuario = null;
        JSONArray usuarios = tabla("usuarios");
        for (int i = 0; i < usuarios.length(); i++) {
            if (p.idUsuario.equals(usuarios.getJSONObject(i).get("idUsuario") + "")) usuario = usuarios.getJSONObject(i);
        }
        if (usuario == null || !usuario.getString("token").equals(p.token)) throw new Fallo(403, ERROR_SIN_PRIVILEGIOS);
        return ruta.atender(p);
    }

    /** A request: its path's segments, query and form fields (url-encoded or multipart), and files. */
    public static class Peticion {
        public final String ruta;
        public final String[] segmentos;
        public final String idUsuario;
        public final String token;
        public final Map<String, String> campos = new HashMap<>();
        public final Map<String, byte[]> ficheros = new HashMap<>();

        Peticion(HttpExchange ex) throws IOException {
            ruta = ex.getRequestURI().getPath();
            segmentos = ruta.substring(1).split("/");
            idUsuario = String.valueOf(ex.getRequestHeaders().getFirst("IdUsuario"));
            token = String.valueOf(ex.getRequestHeaders().getFirst("Token"));
            leerCampos(ex.getRequestURI().getRawQuery());
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ex.getRequestBody().transferTo(bytes);
            String tipo = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            if (tipo.startsWith("multipart/form-data")) {
                leerMultipart(bytes.toByteArray(), tipo.substring(tipo.indexOf("boundary=") + 9));
            } else {
                leerCampos(bytes.toString(StandardCharsets.UTF_8));
            }
        }

        // The app concatenates its forms by hand, so a value may hold a raw '&' or '%': each
        // pair is decoded when it can be, and kept as it is when not.
        private void leerCampos(String texto) {
            if (texto == null || texto.isEmpty()) return;
            for (String par : texto.split("&")) {
                int i = par.indexOf('=');
                if (i < 0) continue;
                String valor = par.substring(i + 1);
                try {
                    valor = URLDecoder.decode(valor, "UTF-8");
                } catch (Exception e) {
                    // kept as sent
                }
                campos.put(par.substring(0, i), valor);
            }
        }

        private void leerMultipart(byte[] cuerpo, String boundary) {
            String texto = new String(cuerpo, StandardCharsets.ISO_8859_1);
            for (String parte : texto.split("--" + boundary)) {
                int fin = parte.indexOf("\r\n\r\n");
                if (fin < 0) continue;
                String cabecera = parte.substring(0, fin);
                String valor = parte.substring(fin + 4, parte.length() - 2);
                String nombre = cabecera.replaceAll("(?s).*?; name=\"([^\"]*)\".*", "$1");
                if (cabecera.contains("filename=")) {
                    ficheros.put(nombre, valor.getBytes(StandardCharsets.ISO_8859_1));
                } else {
                    campos.put(nombre, new String(valor.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
                }
            }
        }

        public String segmento(int i) {
            return segmentos[i];
        }

        public String campo(String nombre) {
            String valor = campos.get(nombre);
            if (valor == null) throw new Fallo(400, ERROR_FALTAN_PARAMETROS);
            return valor;
        }
    }

    public static void main(String[] args) throws IOException {
        int puerto = new Backend().iniciar(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Backend stand-in on http://localhost:" + puerto);
    }
}
