/*
 * Sends a multipart/form-data POST. Calls must follow a fixed order. The constructor opens the
 * connection, sets the headers and takes the output stream. Fields and files can then be added in
 * any number and order. finish must be called once, last: it writes the closing delimiter, closes
 * the stream and parses the reply with Peticiones' rules.
 */
package com.selsatec.usuario.selsatec;

import android.util.Pair;

import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.UUID;

/**
 * A multipart/form-data POST to a full URL, with the user's IdUsuario and Token as Peticiones sends
 * them, and the same answer rules.
 */
public class MultipartUtility {

    private static final String FIN_LINEA = "\r\n";
    /**
     * A fresh random boundary for each request makes it unlikely that the boundary text appears
     * inside the file bytes.
     */
    private final String boundary = "----" + UUID.randomUUID().toString();
    private final String charset;
    private final HttpURLConnection con;
    private final OutputStream out;

    public MultipartUtility(String requestURL, String charset, String idUsuario, String token, String accept) throws IOException {
        this.charset = charset;
        con = Peticiones.abrir(requestURL, idUsuario, token);
        con.setRequestMethod("POST");
        con.setDoOutput(true);
        con.setRequestProperty("Accept", accept);
        con.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        // Taking the output stream starts the request, so every header has to be set before this
        // line.
        out = con.getOutputStream();
    }

    public void addFormField(String name, String value) throws IOException {
        // Each part consists of the delimiter, its headers, a blank line, the value and a closing
        // CRLF.
        escribir("--" + boundary + FIN_LINEA
                + "Content-Disposition: form-data; name=\"" + name + "\"" + FIN_LINEA
                + "Content-Type: text/plain; charset=" + charset + FIN_LINEA + FIN_LINEA
                + value + FIN_LINEA);
    }

    public void addFilePart(String fieldName, File file) throws IOException {
        escribir("--" + boundary + FIN_LINEA
                + "Content-Disposition: form-data; name=\"" + fieldName + "\"; filename=\"" + file.getName() + "\"" + FIN_LINEA
                + "Content-Type: application/octet-stream" + FIN_LINEA + FIN_LINEA);
        // The file is copied in 4096-byte chunks, so it is never held in memory all at once.
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
        }
        escribir(FIN_LINEA);
    }

    public Pair<Respuesta, JSONObject> finish() throws IOException {
        // The trailing "--" marks the final delimiter, which ends the body.
        escribir("--" + boundary + "--" + FIN_LINEA);
        out.close();
        try {
            return Peticiones.aObjeto(Peticiones.leer(con));
        } catch (IOException e) {
            return new Pair<>(Respuesta.FALLO_CONEXION, new JSONObject());
        }
    }

    private void escribir(String texto) throws IOException {
        // Text is encoded in the charset given to the constructor, the same one each field
        // declares in its Content-Type.
        out.write(texto.getBytes(charset));
    }
}
