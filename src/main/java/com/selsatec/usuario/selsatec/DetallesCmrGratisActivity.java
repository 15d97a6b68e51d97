package com.selsatec.usuario.selsatec;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;

import java.util.ArrayList;

/**
 * Detalles de una cmr gratis, abierta desde ListaCmrGratisActivity: sus datos y sus tres firmas como
 * en DetallesCmrActivity, sin documento relacionado, con sus puntos de carga y descarga, y firmada
 * en FirmaCmrGratisActivity.
 */
public class DetallesCmrGratisActivity extends DetallesCmrActivity {

    private LinearLayout listaPuntos;
    private ListarPuntosCmrGratisTask listarPuntosTask = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Una cmr gratis no tiene orden de carga ni albarán relacionados.
        findViewById(R.id.tv_relacionada).setVisibility(View.GONE);
        findViewById(R.id.tv_orden_carga_relacionada_detalles).setVisibility(View.GONE);

        // Los puntos se muestran al final de los detalles, dentro de su desplazamiento.
        ViewGroup detalles = (ViewGroup) ((ViewGroup) findViewById(R.id.detalles_cmr_view)).getChildAt(0);
        View puntos = getLayoutInflater().inflate(R.layout.puntos_cmr_gratis, detalles, false);
        detalles.addView(puntos);
        listaPuntos = puntos.findViewById(R.id.lista_puntos_cmr_gratis);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Los puntos se recargan con la cmr, porque su estado de seguimiento cambia.
        listarPuntosTask = new ListarPuntosCmrGratisTask(getIntent().getStringExtra("idCmr"));
        listarPuntosTask.execute((Void) null);
    }

    @Override
    protected String rutaCargarCmr() {
        return "/app/cargar-cmr-gratis-app/";
    }

    @Override
    protected String servidorDescargaCmr() {
        return Util.servidor() + "/app/descargar-pdf-cmr-gratis-app/";
    }

    @Override
    protected Class<?> pantallaFirma() {
        return FirmaCmrGratisActivity.class;
    }

    /**
     * Botón de cada punto: abre el mapa en ese punto, con la dirección, el tipo y la posición que
     * AdaptadorPuntosCmrGratis guarda en su fila.
     */
    public void realizarTracking(View view) {
        View fila = (View) view.getParent();

        ArrayList<String> direcciones = new ArrayList<>();
        ArrayList<String> tiposPunto = new ArrayList<>();
        ArrayList<Double> latLon = new ArrayList<>();
        direcciones.add(texto(fila, R.id.textV_direccion_punto));
        tiposPunto.add(texto(fila, R.id.tipo_punto));
        latLon.add(Double.parseDouble(texto(fila, R.id.hid_latitud)));
        latLon.add(Double.parseDouble(texto(fila, R.id.hid_longitud)));

        Intent intent = new Intent(this, MapsActivity.class);
        intent.putExtra("miListaDirecciones", direcciones);
        intent.putExtra("miListaTipoPunto", tiposPunto);
        intent.putExtra("miListaLatLon", latLon);
        startActivity(intent);
    }

    private static String texto(View fila, int id) {
        return ((TextView) fila.findViewById(id)).getText().toString();
    }

    /** Pide los puntos de carga y descarga de la cmr y los muestra con AdaptadorPuntosCmrGratis. */
    public class ListarPuntosCmrGratisTask extends AsyncTask<Void, Void, Pair<Respuesta, JSONArray>> {

        private final String idCmr;

        ListarPuntosCmrGratisTask(String idCmr) {
            this.idCmr = idCmr;
        }

        @Override
        protected Pair<Respuesta, JSONArray> doInBackground(Void... params) {
            return Peticiones.PeticionGET("/app/puntos-cmr-gratis-app/" + idCmr, getApplicationContext());
        }

        @Override
        protected void onPostExecute(final Pair<Respuesta, JSONArray> resultado) {
            AdaptadorPuntosCmrGratis adaptador = new AdaptadorPuntosCmrGratis(DetallesCmrGratisActivity.this, resultado.second);
            listaPuntos.removeAllViews();
            for (int i = 0; i < adaptador.getCount(); i++) {
                listaPuntos.addView(adaptador.getView(i, null, listaPuntos));
            }
            listarPuntosTask = null;
        }
    }
}
