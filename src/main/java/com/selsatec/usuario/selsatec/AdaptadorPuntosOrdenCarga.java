/*
 * Builds ListView rows for the points of a load order from a JSON array. For each point, getView
 * picks a carga or descarga layout from tipo and reads the tracking state from
 * idEstadoOrdenCargaPuntoTracking. It reads the address, coordinates, referencia, albaran, bultos,
 * peso, contact phone, observaciones, date, time and dangerous-goods flag from the nested
 * idOrdenCargaDescarga object and writes them into the row. Row ids come from idOrdenCargaPunto. A
 * JSONException at any step is printed, and the row is returned as filled up to that point.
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
 * Adapatdor para mostral el listado de puntos asociados a la orden de carga.
 * */
public class AdaptadorPuntosOrdenCarga extends BaseAdapter {

    private JSONArray listaPuntosCarga;
    private LayoutInflater inflater;
    private CheckBox mercanciaPeligrosa;

    public AdaptadorPuntosOrdenCarga(Context context, JSONArray lista) {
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
            // A point that is not an object, or that lacks a numeric idOrdenCargaPunto, gives -1.
            return item.getLong("idOrdenCargaPunto");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return -1;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {

        try {
            final JSONObject item = this.listaPuntosCarga.getJSONObject(i);

            // Inflating anew on each call keeps a recycled row of the other tipo from being reused
            // with the wrong layout.
            if(item.getString("tipo").equals("carga")) {
                view = inflater.inflate(R.layout.activity_listado_puntos_carga_orden, null);
            }else if(item.getString("tipo").equals("descarga")){
                view = inflater.inflate(R.layout.activity_listado_puntos_descarga_orden, null);
            }

            final JSONObject estadoPunto=item.getJSONObject("idEstadoOrdenCargaPuntoTracking");
            // Almost every displayed field comes from this nested object rather than from the
            // point itself. If the object is absent, the row keeps only its layout defaults.
            final JSONObject cargaDescraga=item.getJSONObject("idOrdenCargaDescarga");

            String estadoPuntoCarga=estadoPunto.getString("nombre");
            String direccion= cargaDescraga.getString("direccion");

            TextView idPunto = (TextView)view.findViewById(R.id.hid_id);
            // Stores the list position rather than idOrdenCargaPunto. For example, the first row
            // gets "0".
            idPunto.setText(Integer.toString(i));

            TextView tipoCargaDescarga = (TextView)view.findViewById(R.id.tipo_punto);
            tipoCargaDescarga.setText(item.getString("tipo"));

            TextView latitud = (TextView) view.findViewById(R.id.hid_latitud);
            latitud.setText(cargaDescraga.getString("latitud"));


            TextView lon = (TextView) view.findViewById(R.id.hid_longitud);
            lon.setText(cargaDescraga.getString("longitud"));

            // An unrecognized state name leaves the status view with the text from the freshly
            // inflated layout.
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
            ((TextView) view.findViewById(R.id.text_referencia_punto)).setText(cargaDescraga.getString("referencia"));
            ((TextView) view.findViewById(R.id.text_albaran_punto)).setText(cargaDescraga.getString("albaran"));
            ((TextView) view.findViewById(R.id.text_numero_bultos_punto)).setText(cargaDescraga.getString("bultos"));
            ((TextView) view.findViewById(R.id.text_peso_punto)).setText(cargaDescraga.getString("peso"));
            ((TextView) view.findViewById(R.id.textV_telefono_punto)).setText(cargaDescraga.getString("telefonoContacto"));
            ((TextView) view.findViewById(R.id.text_observaciones_punto)).setText(cargaDescraga.getString("observaciones"));


            // Date and time arrive in separate fields. Each is formatted by its own Util method,
            // and the two are then joined with a single space.
            String fecha= Util.convertirSoloFecha(cargaDescraga.getString("fecha"));
            String hora= Util.convertirSoloHora(cargaDescraga.getString("hora"));

            ((TextView) view.findViewById(R.id.textV_fecha_hora_punto)).setText(fecha+" "+hora);


            mercanciaPeligrosa=(CheckBox) view.findViewById(R.id.check_mercancias_peligrosas_punto);

            // Only a value read as the string "true" counts. JSONObject.getString also turns a
            // JSON boolean true into "true", so both forms match.
            if(cargaDescraga.getString("mercanciasPeligrosas").equals("true"))
                mercanciaPeligrosa.setChecked(mercanciaPeligrosa.isChecked() ? false : true);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return view;
    }
}
