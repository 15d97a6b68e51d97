package com.selsatec.usuario.selsatec;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Pair;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

/**
 * Requests to the backend. Each one carries the signed-in user's IdUsuario and Token as headers.
 * HTTP 200 gives OK with the parsed body; any other status gives the Respuesta whose id the body's
 * "codigo" holds; no answer gives FALLO_CONEXION. The body is never null: empty on failure.
 */
public class Peticiones {

    public static Pair<Respuesta, JSONArray> PeticionGET(String path, Context ctx) {
        try {
            HttpURLConnection con = abrir(Util.servidor() + codificar(path), ctx);
            Pair<Respuesta, String> respuesta = leer(con);
            return new Pair<>(respuesta.first, respuesta.first == Respuesta.OK ? new JSONArray(respuesta.second) : new JSONArray());
        } catch (IOException | JSONException | URISyntaxException e) {
            return new Pair<>(Respuesta.FALLO_CONEXION, new JSONArray());
        }
    }

    public static Pair<Respuesta, JSONObject> PeticionPOST(String path, String formBody, Context ctx) {
        try {
            HttpURLConnection con = abrir(Util.servidor() + codificar(path), ctx);
            con.setRequestMethod("POST");
            con.setDoOutput(true);
            con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            try (OutputStream out = con.getOutputStream()) {
                out.write(formBody.getBytes("UTF-8"));
            }
            return aObjeto(leer(con));
        } catch (IOException | URISyntaxException e) {
            return new Pair<>(Respuesta.FALLO_CONEXION, new JSONObject());
        }
    }

    // Quotes what a URL path can't hold (spaces, accents) in text typed by the user; '/' and the
    // query separators stay.
    private static String codificar(String path) throws URISyntaxException {
        int i = path.indexOf('?');
        return new URI(null, null, i < 0 ? path : path.substring(0, i), i < 0 ? null : path.substring(i + 1), null).toASCIIString();
    }

    private static HttpURLConnection abrir(String url, Context ctx) throws IOException {
        SharedPreferences shared = ctx.getSharedPreferences("Usuario", Context.MODE_PRIVATE);
        return abrir(url, shared.getString("IdUsuario", "NO_EXISTE"), shared.getString("Token", "NO_EXISTE"));
    }

    static HttpURLConnection abrir(String url, String idUsuario, String token) throws IOException {
        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        con.setRequestProperty("IdUsuario", idUsuario);
        con.setRequestProperty("Token", token);
        return con;
    }

    // The status and the body's text; an error body {"codigo": n} gives the Respuesta n.
    static Pair<Respuesta, String> leer(HttpURLConnection con) throws IOException {
        int estado = con.getResponseCode();
        InputStream in = estado == HttpURLConnection.HTTP_OK ? con.getInputStream() : con.getErrorStream();
        ByteArrayOutputStream cuerpo = new ByteArrayOutputStream();
        if (in != null) {
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                cuerpo.write(buffer, 0, n);
            }
            in.close();
        }
        con.disconnect();
        String texto = cuerpo.toString("UTF-8");
        if (estado == HttpURLConnection.HTTP_OK) {
            return new Pair<>(Respuesta.OK, texto);
        }
        try {
            return new Pair<>(Respuesta.getRespuesta(new JSONObject(texto).getInt("codigo")), "{}");
        } catch (JSONException e) {
            return new Pair<>(Respuesta.ERROR_DESCONOCIDO, "{}");
        }
    }

    static Pair<Respuesta, JSONObject> aObjeto(Pair<Respuesta, String> respuesta) {
        try {
            return new Pair<>(respuesta.first, new JSONObject(respuesta.second));
        } catch (JSONException e) {
            return new Pair<>(Respuesta.FALLO_CONEXION, new JSONObject());
        }
    }
}
