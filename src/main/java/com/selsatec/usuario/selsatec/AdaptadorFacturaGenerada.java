/*
 * Feeds a list widget with one card per generated invoice from a JSON array. Each card shows the
 * invoice id, the invoice number, the number of its load order and the formatted creation date.
 * Every field is read with getString or getJSONObject, so a missing key throws. The exception is
 * printed, and the row is returned filled only up to that point. getItemId uses
 * idFacturaDocumentacion and falls back to -1.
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

public class AdaptadorFacturaGenerada extends BaseAdapter {

    private JSONArray lista;
    private LayoutInflater inflater;
    private String idFactura;

    public AdaptadorFacturaGenerada(Context context, JSONArray lista){
        this.lista = lista;
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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
        try {
            // A missing, null or non-numeric idFacturaDocumentacion ends in the catch and yields
            // -1.
            return lista.getJSONObject(position).getInt("idFacturaDocumentacion");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return -1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        try {
            JSONObject json = lista.getJSONObject(position);
            if(convertView == null){
                convertView = inflater.inflate(R.layout.activity_lista_facturas_generadas, null);
            }

            final CardView cardView = (CardView) convertView.findViewById(R.id.card_view_factura_generada);
            cardView.setCardBackgroundColor(Color.parseColor("#E0F8EC"));

            // Read before any text is set. When idOrdenCarga is missing, a recycled row keeps all
            // its previous texts, though its background has already been reset.
            JSONObject orden = json.getJSONObject("idOrdenCarga");

            ((TextView) convertView.findViewById(R.id.hidden_id_factura_orden)).setText(json.getString("idFacturaDocumentacion"));

            ((TextView) convertView.findViewById(R.id.tv_num_fact_generada)).setText(json.getString("numeroFactura"));

            ((TextView) convertView.findViewById(R.id.tv_orden_carga_facturada)).setText(orden.getString("numeroOrdenCarga"));

            // creado is required here; without it, the date view keeps whatever it showed before.
            String fechaCreado = Util.convertirFecha(json.getString("creado"));
            ((TextView) convertView.findViewById(R.id.tv_fecha_creacion_factura)).setText(fechaCreado);


        } catch (JSONException e) {
            e.printStackTrace();
        }
        return convertView;
    }
}
