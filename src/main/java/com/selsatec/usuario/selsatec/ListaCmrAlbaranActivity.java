/*
 * Lists an albarán's van CMRs. onResume starts a background GET, and its result is handed to
 * AdaptadorListadoCmrAlbaran. When a row is tapped, the details screen is built from two sources:
 * the row's JSONObject supplies the CMR fields, and the row view supplies the signature text. When
 * a request fails, Peticiones gives an empty array, so the list is simply left empty.
 */
package com.selsatec.usuario.selsatec;

import android.app.ListActivity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The van CMRs of one albarán (extra "idAlbaran"), with AdaptadorListadoCmrAlbaran. A row opens
 * DetallesCmrAlbaranActivity with the CMR's fields and the signature state its row shows.
 */
public class ListaCmrAlbaranActivity extends ListActivity {

    @Override
    protected void onResume() {
        super.onResume();
        // The list is fetched in onResume rather than onCreate, so it reloads each time the screen
        // returns, for instance after a signature made in the details screen.
        new ListarCmrAlbaranTask(getIntent().getStringExtra("idAlbaran")).execute();
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        Intent intent = new Intent(this, DetallesCmrAlbaranActivity.class);
        try {
            // The adapter's items are JSONObjects, which is what makes this cast valid.
            JSONObject cmr = (JSONObject) l.getItemAtPosition(position);
            // The adapter's item id is passed on as the CMR id.
            intent.putExtra("idVanCmr", Long.toString(id));
            // The signature state is sent exactly as the row displays it, so the details screen
            // shows the same text.
            intent.putExtra("estadoFirmaCmr", ((TextView) v.findViewById(R.id.tv_estado_firma_cmr_albaran)).getText().toString());
            intent.putExtra("numeroAlbaran", cmr.getJSONObject("idVanCargaAlbaran").getString("numeroAlbaran"));
            intent.putExtra("direccionOrigenCargaVan", cmr.getString("direccionOrigen"));
            intent.putExtra("direccionDestinoCargaVan", cmr.getString("direccionDestino"));
            // Each of these keys is copied into an extra of the same name.
            for (String campo : new String[]{"numeroCmr", "cifRemitente", "indicacionesUtiles", "instruccionesRemitente", "cargaMercanciaFecha",
                    "cargaMercanciaHoraSalida", "cargaMercanciaHoraLlegada", "entregaMercanciaHora"}) {
                intent.putExtra(campo, cmr.getString(campo));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        startActivity(intent);
    }

    public class ListarCmrAlbaranTask extends AsyncTask<Void, Void, Pair<Respuesta, JSONArray>> {

        private final String mIdAlbaran;

        ListarCmrAlbaranTask(String idAlbaran) {
            mIdAlbaran = idAlbaran;
        }

        @Override
        protected Pair<Respuesta, JSONArray> doInBackground(Void... params) {
            return Peticiones.PeticionGET("/app/cmr-van-albaran-app/" + mIdAlbaran, getApplicationContext());
        }

        @Override
        protected void onPostExecute(Pair<Respuesta, JSONArray> respuesta) {
            // On failure, respuesta.second is an empty array, so the list is replaced by an empty
            // one.
            setListAdapter(new AdaptadorListadoCmrAlbaran(ListaCmrAlbaranActivity.this, respuesta.second));
        }
    }
}
