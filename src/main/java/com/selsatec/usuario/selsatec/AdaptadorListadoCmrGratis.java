package com.selsatec.usuario.selsatec;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists CMR documents from a JSONArray; each row's signature state comes from which of the three
 * signature upload ids are present.
 */
public class AdaptadorListadoCmrGratis extends BaseAdapter {

    /**
     * Overwritten on every getView call, so it only holds the state of the last row drawn.
     */
    private String estadoFirmaActual;

    private JSONArray lista;
    private LayoutInflater inflater;

    public AdaptadorListadoCmrGratis(Context context, JSONArray lista) {
        this.lista = lista;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return this.lista.length();
    }

    @Override
    public Object getItem(int i) {
        try {
            return this.lista.get(i);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public long getItemId(int i) {
        try {
            JSONObject item = this.lista.getJSONObject(i);
            // The row id is the integer idCmrGratis; -1 is returned when the row is not an object or
            // the field cannot be read as an int.
            return item.getInt("idCmrGratis");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return -1;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {

        try {
            final JSONObject item = this.lista.getJSONObject(i);

            Log.v("DEPU", item.toString());

            // A recycled row is reused as it is, so each branch below overwrites whatever the
            // previous row set on it.
            if (view == null)
                view = inflater.inflate(R.layout.activity_lista_cmr_gratis, null);

            CardView cv =  view.findViewById(R.id.card_view_cmr);

            //Determinamos el estado de la firma, con esto sabremos como se encuentra el listado de las cmr.
            if (item.isNull("idUploadFirmaRemitente") && item.isNull("idUploadFirmaTransportista")  && item.isNull("idUploadFirmaDestinatario") ){
                // isNull is true for a missing key as well as for JSON null. A recycled row may
                // carry another state's colour, so the card goes back to white.
                estadoFirmaActual = view.getResources().getString(R.string.pendiente);
                cv.setCardBackgroundColor(Color.WHITE);
            }else if (!item.isNull("idUploadFirmaRemitente") && !item.isNull("idUploadFirmaTransportista") && !item.isNull("idUploadFirmaDestinatario")){
                estadoFirmaActual = view.getResources().getString(R.string.finalizada_descarga);
                cv.setCardBackgroundColor(Color.parseColor("#E0F8EC"));
            }else{
                // Reached for any mix of present and missing signatures, for example only the
                // sender's uploaded.
                estadoFirmaActual =  view.getResources().getString(R.string.firma_proceso);
                cv.setCardBackgroundColor(Color.parseColor("#F3E2A9"));
            }


            ((TextView) view.findViewById(R.id.tv_estado_firma_cmr)).setText(estadoFirmaActual);
            ((TextView) view.findViewById(R.id.tv_num_cmr)).setText(item.getString("numeroCmr"));
            String fecha = Util.convertirFecha(item.getString("creado"));
            ((TextView) view.findViewById(R.id.tv_fecha_creado_cmr)).setText(fecha);

        } catch (JSONException e) {
            // The row is still returned, keeping the fields set before the failing key and the
            // previous contents for the rest.
            e.printStackTrace();
        }

        return view;
    }
}
