/*
 * Builds list rows for CMR records that each link to an idVanCargaAlbaran object, reusing
 * convertView when given. Each row shows a signature state and card colour worked out from the
 * three signature upload ids. It also shows the CMR number, its converted creation date and the
 * linked albaran number. Unlike AdaptadorListadoCmr there is no fallback, because the linked
 * object is always read from idVanCargaAlbaran. getItemId returns idVanCmr, or -1 when it cannot
 * be read.
 */
package com.selsatec.usuario.selsatec;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdaptadorListadoCmrAlbaran extends BaseAdapter {

    private JSONArray lista;
    private LayoutInflater inflater;
    /**
     * Temporary holder for the state text, set and shown within one getView call.
     */
    private String estadoFirmaActual;

    public AdaptadorListadoCmrAlbaran(Context context, JSONArray lista) {
        this.lista = lista;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return lista.length();
    }

    @Override
    public Object getItem(int position) {
        try {
            return lista.get(position);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    @Override
    public long getItemId(int position) {
        int id = -1;
        try {
            id = lista.getJSONObject(position).getInt("idVanCmr");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        JSONObject jsonObject;
        try {
            jsonObject = lista.getJSONObject(position);

            if (convertView == null) {
                convertView = inflater.inflate(R.layout.activity_lista_cmr_albaranes,null);
            }

            CardView cardView = (CardView) convertView.findViewById(R.id.card_view_cmr_albaran);

            // Read before the state is worked out, so a missing linked object stops filling here,
            // before the colour and any texts are set.
            JSONObject jObjectRelacionado = jsonObject.getJSONObject("idVanCargaAlbaran");

            //NO FIRMADA NI INICIADA
            if(jsonObject.isNull("idUploadFirmaRemitente") && jsonObject.isNull("idUploadFirmaTransportista") && jsonObject.isNull("idUploadFirmaDestinatario")){
                // None of the three signature uploads set means pending (a white card), some set
                // means in progress, and all three set means finished.
                estadoFirmaActual = convertView.getResources().getString(R.string.pendiente);
                cardView.setCardBackgroundColor(Color.WHITE);
            }else if(jsonObject.isNull("idUploadFirmaRemitente") || jsonObject.isNull("idUploadFirmaTransportista") || jsonObject.isNull("idUploadFirmaDestinatario")){
                // At least one upload is set but not all three, e.g. only the remitente signature
                // is present.
                estadoFirmaActual = convertView.getResources().getString(R.string.firma_proceso);
                cardView.setCardBackgroundColor(Color.parseColor("#F3E2A9"));
            }else{
                // Each branch sets the card colour, so a reused card does not keep an earlier
                // row's colour.
                estadoFirmaActual = convertView.getResources().getString(R.string.finalizada_descarga);
                cardView.setCardBackgroundColor(Color.parseColor("#E0F8EC"));
            }

            //ESTADO DE LA FIRMA DEL CMR - ESTE SE MUESTRA SI EL CMR ES CON FIRMA DIGITAL
            final TextView tvEstado = (TextView) convertView.findViewById(R.id.tv_estado_firma_cmr_albaran);
            tvEstado.setText(estadoFirmaActual);

            final TextView tvNumero = (TextView) convertView.findViewById(R.id.tv_num_cmr_albaran);
            tvNumero.setText(jsonObject.getString("numeroCmr"));

            final TextView tvFechaCreado = (TextView) convertView.findViewById(R.id.tv_fecha_creado_cmr_albaran);

            //CONVERSION DE LA FECHA DE CREADO
            String fechaCreado = "";
            fechaCreado = Util.convertirFecha(jsonObject.getString("creado"));
            tvFechaCreado.setText(fechaCreado);

            final TextView tvAlbaranRelacionado = (TextView) convertView.findViewById(R.id.tv_albaran_relacionado);
            // Only numeroAlbaran of the linked object is shown.
            tvAlbaranRelacionado.setText(jObjectRelacionado.getString("numeroAlbaran"));

        } catch (JSONException e) {
            // A JSON error leaves later fields unset, and the view is still returned.
            e.printStackTrace();
        }
        return convertView;
    }

}
