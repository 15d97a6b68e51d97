/*
 * Feeds a list widget with one card per financed invoice from a JSON array of objects. getItemId
 * reads each object's idFacturaFinanciar, and getView fills a recycled or newly inflated row from
 * the same object. It maps the state name under idEstadoFacturaFinanciar to one of three status
 * texts. JSON failures are printed and become a null item, an id of -1 or a partly filled row
 * instead of being thrown.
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

public class AdaptadorFacturaFinanciada extends BaseAdapter {

    /**
     * Kept as given. The position the list widget passes indexes straight into it, and getCount
     * follows its current length.
     */
    private JSONArray lista;
    private LayoutInflater inflater;

    public AdaptadorFacturaFinanciada(Context context, JSONArray lista){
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
            // getInt also accepts a numeric string. A missing or non-numeric id ends in the catch
            // and yields -1.
            return lista.getJSONObject(position).getInt("idFacturaFinanciar");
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
                // A recycled row skips inflation and keeps its earlier texts until each one is
                // overwritten below.
                convertView = inflater.inflate(R.layout.activity_lista_facturas_financiadas, null);
            }

            final CardView cardView = (CardView) convertView.findViewById(R.id.card_view_factura_financiada);
            // The background is reset on every bind and does not depend on the state.
            cardView.setCardBackgroundColor(Color.parseColor("#E0F8EC"));

           JSONObject estadoOrden = json.getJSONObject("idEstadoFacturaFinanciar");
           String estado = estadoOrden.getString("nombre");
            // Example: bloqueado_por_limite shows the in-progress text and
            // aceptado_finance_manager shows the financed text. Any other name, including an
            // unexpected one, falls through to the pending-financing text.
            if (estado.equals("pendiente") || estado.equals("aceptado_credit_manager") || estado.equals("bloqueado_por_limite")) {

                ((TextView) convertView.findViewById(R.id.tv_fact_financiada)).setText(R.string.financiacion_tramite);
            }
            else if (estado.equals("aceptado_finance_manager")) {

                ((TextView) convertView.findViewById(R.id.tv_fact_financiada)).setText(R.string.financiada);
            }
            else {

                ((TextView) convertView.findViewById(R.id.tv_fact_financiada)).setText(R.string.pendiente_financiacion);}


            ((TextView) convertView.findViewById(R.id.hidden_id_financiacion_orden)).setText(json.getString("idFacturaFinanciar"));
            ((TextView) convertView.findViewById(R.id.tv_num_fact_financiada)).setText(json.optString("numero"));

            ((TextView) convertView.findViewById(R.id.tv_orden_carga_financiada)).setText(json.optString("numeroOrdenCarga"));

            String fechaCreado = Util.convertirFecha(json.optString("creado"));
            ((TextView) convertView.findViewById(R.id.tv_fecha_creacion_financiacion)).setText(fechaCreado);


        } catch (JSONException e) {
            // A missing state or id stops filling at that point. Views set before it keep what
            // they were given; a missing number, order or date shows empty.
            e.printStackTrace();
        }
        return convertView;
    }
}
