package com.selsatec.usuario.selsatec;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Util {

    // The backend sends its dates as "yyyy-MM-dd HH:mm:ss".
    private static final String FORMATO_SERVIDOR = "yyyy-MM-dd HH:mm:ss";

    /**
     * Base URL of the backend, with no trailing slash. The system property "selsatec.servidor"
     * points the app at another server; by default it is the one on this machine.
     */
    public static String servidor() {
        return System.getProperty("selsatec.servidor", "http://localhost:8080");
    }

    // Root URL under which the backend serves the uploaded files (signatures, photos, logos).
    public static String raizServidorUpload() {
        return servidor() + "/uploads";
    }

    public static String convertirFecha(String fecha) {
        return convertir(fecha, "dd/MM/yyyy HH:mm");
    }

    public static String convertirSoloFecha(String fecha) {
        return convertir(fecha, "dd/MM/yyyy");
    }

    public static String convertirSoloHora(String fecha) {
        return convertir(fecha, "HH:mm");
    }

    // "null" (a JSON null read as text) gives ""; a text that is not a backend date is left as it is.
    private static String convertir(String fecha, String formato) {
        if (fecha == null || fecha.equals("null")) {
            return "";
        }
        try {
            Date date = new SimpleDateFormat(FORMATO_SERVIDOR, Locale.US).parse(fecha);
            return new SimpleDateFormat(formato, Locale.US).format(date);
        } catch (ParseException e) {
            return fecha;
        }
    }
}
