/*
 * Feeds a list widget with one card per invoice linked to an albaran, from a JSON array of objects
 * keyed by idFacturaDocumentacion. getView reads the nested idAlbaran object for its number and
 * shows it with the invoice id, the invoice number and the formatted creation date. Any missing
 * key throws JSONException, which is printed, and the row comes back filled only up to that point.
 * getItemId returns -1 in that case.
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

public class AdaptadorFacturaGeneradaAlbaran extends BaseAdapter {

    private JSONArray lista;
    private LayoutInflater inflater;

    public AdaptadorFacturaGeneradaAlbaran(Context context, JSONArray lista){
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
                convertView = inflater.inflate(R.layout.activity_lista_facturas_generadas_albaran, null);
            }

            // Looked up before any JSON is read, so they are in hand however far filling gets. An
            // id missing from the layout leaves its field null, and the later setText throws.
            final CardView cardView = (CardView) convertView.findViewById(R.id.card_view_factura_generada_albaran);
            final TextView facturaNum = (TextView) convertView.findViewById(R.id.tv_num_fact_generada_albaran);
            final TextView albaranNum = (TextView) convertView.findViewById(R.id.tv_albaran_facturado);

            cardView.setCardBackgroundColor(Color.parseColor("#E0F8EC"));

            // Fetched before any text is set. A missing idAlbaran leaves a recycled row with all
            // its previous texts; only the background has been reset.
            JSONObject albaran = json.getJSONObject("idAlbaran");

            ((TextView) convertView.findViewById(R.id.hidden_id_factura_albaran)).setText(json.getString("idFacturaDocumentacion"));

            // The invoice number is shown before albaran.getString runs. If numeroAlbaran is
            // missing, the row keeps the new invoice number but the old albaran number.
            facturaNum.setText(json.getString("numeroFactura"));

            albaranNum.setText(albaran.getString("numeroAlbaran"));

            String fechaCreado = Util.convertirFecha(json.getString("creado"));
            ((TextView) convertView.findViewById(R.id.tv_fecha_creacion_factura_albaran)).setText(fechaCreado);


        } catch (JSONException e) {
            e.printStackTrace();
        }
        return convertView;
    }
}
