/*
 * Turns a JSON array of carga and descarga points into ListView rows. The point's tipo field picks
 * the row layout. The hidden views get the row position, latitude and longitude, and the status
 * line shows a localized text picked from the name in the point's tracking-state object. Row ids
 * come from idCmrGratisCargaDescarga. A JSONException at any step is printed, and the row is
 * returned with only the parts filled before the failure.
 */
package com.selsatec.usuario.selsatec;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adapatdor para mostral el listado de puntos asociados a la cmr gratis.
 * */
public class AdaptadorPuntosCmrGratis extends BaseAdapter {

    private JSONArray listaPuntosCarga;
    private LayoutInflater inflater;
    private CheckBox mercanciaPeligrosa;

    /**
     * Stores the array reference without copying it, so getCount and getView read its current
     * contents on each call.
     */
    public AdaptadorPuntosCmrGratis(Context context, JSONArray lista) {
        this.listaPuntosCarga = lista;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return this.listaPuntosCarga.length();
    }

    @Override
    public Object getItem(int i) {
        try {
            return this.listaPuntosCarga.get(i);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public long getItemId(int i) {
        try {
            JSONObject item = this.listaPuntosCarga.getJSONObject(i);
            // The id is read as a long. A point that is not an object, or that lacks a numeric id,
            // gives -1.
            return item.getLong("idCmrGratisCargaDescarga");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return -1;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {

        try {
            final JSONObject item = this.listaPuntosCarga.getJSONObject(i);

            // A layout is inflated on every call instead of reusing the passed view, so a recycled
            // row of the other tipo is never shown with the wrong layout.
            if(item.getString("tipo").equals("carga")) {
                view = inflater.inflate(R.layout.activity_listado_puntos_carga_cmr_gratis, null);
            }else if(item.getString("tipo").equals("descarga")){
                view = inflater.inflate(R.layout.activity_listado_puntos_descarga_cmr_gratis, null);
            }

            final JSONObject estadoPunto=item.getJSONObject("idCmrGratisCargaDescargaEstadoTracking");
            // Exige que el punto tenga la cmr asociada
            item.getJSONObject("idCmrGratis");

            String estadoPuntoCarga=estadoPunto.getString("nombre");
            String direccion= item.getString("direccion");

            TextView idPunto = (TextView)view.findViewById(R.id.hid_id);
            // The hidden id holds the list position, not a database id. For example, the third row
            // gets "2".
            idPunto.setText(Integer.toString(i));

            TextView tipoCargaDescarga = (TextView)view.findViewById(R.id.tipo_punto);
            tipoCargaDescarga.setText(item.getString("tipo"));

            TextView latitud = (TextView) view.findViewById(R.id.hid_latitud);
            latitud.setText(item.getString("latitud"));


            TextView lon = (TextView) view.findViewById(R.id.hid_longitud);
            lon.setText(item.getString("longitud"));

            // A state name other than these five leaves the status text as the freshly inflated
            // layout defines it.
            switch (estadoPuntoCarga){

                case "pendiente":
                    ((TextView) view.findViewById(R.id.text_estado_punto_tracking)).setText(R.string.pendiente);
                    break;

                case "transito":
                    ((TextView) view.findViewById(R.id.text_estado_punto_tracking)).setText(R.string.en_transito);
                    break;

                case "llegado_punto":
                    ((TextView) view.findViewById(R.id.text_estado_punto_tracking)).setText(R.string.llegado_punto);
                    break;

                case "iniciado":
                    ((TextView) view.findViewById(R.id.text_estado_punto_tracking)).setText(R.string.iniciado_trabajo);
                    break;

                case "finalizado":
                    ((TextView) view.findViewById(R.id.text_estado_punto_tracking)).setText(R.string.finalizado_trabajo);
                    break;
            }

            ((TextView) view.findViewById(R.id.textV_direccion_punto)).setText(direccion);


        } catch (JSONException e) {
            e.printStackTrace();
        }

        return view;
    }
}
