/*
 * Builds list rows for cargo offers from a JSON array of offer objects, reusing convertView when
 * the list passes one. Each row gets a van or truck icon, the offer number prefixed with C, origin
 * and destination places, and loading and unloading date ranges. The constructor opens the
 * "Usuario" preferences once. getView checks their PeriodoPruebas flag on each call to hide both
 * date ranges. getItemId returns idOfertaCarga, or -1 when it cannot be read.
 */
package com.selsatec.usuario.selsatec;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdaptadorListadoCargas extends BaseAdapter {

    private JSONArray lista;
    private LayoutInflater inflater;
    private String idOfertaCarga;
    SharedPreferences shared;

    public AdaptadorListadoCargas(Context context, JSONArray lista) {
        shared = context.getSharedPreferences("Usuario", Context.MODE_PRIVATE);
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
            id = lista.getJSONObject(position).getInt("idOfertaCarga");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View item = convertView;

        try {
            JSONObject jsonObject = lista.getJSONObject(position);

            // A recycled row keeps its earlier texts and icon until the steps below overwrite
            // them.
            if(item == null){
                item = inflater.inflate(R.layout.activity_listado_cargas,null);
            }
            try
            {
                //VAN
                if(lista.getJSONObject(position).getString("cargaLigera").equals("true"))
                {
                    // cargaLigera is read as text and compared with "true". Any other value,
                    // including false, picks the truck icon.
                    ImageView imgTipo = (ImageView) item.findViewById(R.id.imagen_listado_cargas);
                    imgTipo.setImageResource(R.drawable.icon_van_nuevo);
                }else{
                    ImageView imgTipo = (ImageView) item.findViewById(R.id.imagen_listado_cargas);
                    imgTipo.setImageResource(R.drawable.icon_truck_nuevo);
                }

            JSONObject jsonOrigen = lista.getJSONObject(position).getJSONObject("idCodigoPostalOrigen");
            JSONObject jsonDestino = lista.getJSONObject(position).getJSONObject("idCodigoPostalDestino");

            //ID OFERTA
            TextView tvId = (TextView) item.findViewById(R.id.id_oferta_carga);
            // E.g. idOfertaCarga 512 is shown as "C512".
            tvId.setText("C" + lista.getJSONObject(position).getString("idOfertaCarga"));

            //ORIGEN
            TextView tvOrigen = (TextView) item.findViewById(R.id.origen_lista_cargas);
            // Places are formatted as pais (codigoPostal) nombre, e.g. ES (28001) Madrid.
            tvOrigen.setText(jsonOrigen.getString("pais") + " (" + jsonOrigen.getString("codigoPostal") + ") " + jsonOrigen.getString("nombre"));

            //DESTINO
            TextView tvDestino = (TextView) item.findViewById(R.id.destino_lista_carga);
            tvDestino.setText(jsonDestino.getString("pais") + " (" + jsonDestino.getString("codigoPostal") + ") " + jsonDestino.getString("nombre"));

            //FECHA CARGA - FECHA DESCARGA
            String cadIFC = "";
            // The start date is always converted. The end date is converted only when its text is
            // not "null"; otherwise it stays empty and the label reads e.g. "<start> -> ".
            cadIFC = Util.convertirFecha(lista.getJSONObject(position).getString("inicioFechaHoraCarga"));
            String cadFFC = "";
            if(!lista.getJSONObject(position).getString("finFechaHoraCarga").equals("null"))
                cadFFC = Util.convertirFecha(lista.getJSONObject(position).getString("finFechaHoraCarga"));

            //FECHA CARGA
            if(!shared.getBoolean("PeriodoPruebas",false)) {
                TextView tvFechaCarga = (TextView) item.findViewById(R.id.fecha_carga);
                tvFechaCarga.setText(cadIFC + " -> " + cadFFC);
            }else{
                // During PeriodoPruebas the loading dates are hidden instead of filled. INVISIBLE
                // keeps their space in the layout.
                item.findViewById(R.id.fecha_carga).setVisibility(View.INVISIBLE);
            }

            String cadIFD = "";
            cadIFD = Util.convertirFecha(lista.getJSONObject(position).getString("inicioFechaHoraDescarga"));
            String cadFFD = "";
            // Same rule as for the loading end date: a "null" end leaves cadFFD empty.
            if(!lista.getJSONObject(position).getString("finFechaHoraDescarga").equals("null"))
                cadFFD = Util.convertirFecha(lista.getJSONObject(position).getString("finFechaHoraDescarga"));

            //FECHA DESCARGA
            if(!shared.getBoolean("PeriodoPruebas",false)) {
                TextView tvFechaDescarga = (TextView) item.findViewById(R.id.fecha_descarga);
                tvFechaDescarga.setText(cadIFD + " -> " + cadFFD);
            }else{
                item.findViewById(R.id.fecha_descarga).setVisibility(View.INVISIBLE);
            }

            } catch (JSONException e) {
                // This inner catch handles a field error after the row exists: filling stops at
                // that field, but the row is still returned. The outer catch covers a position
                // whose object cannot be read.
                e.printStackTrace();
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return item;
    }

}
