/*
 * Builds list rows for CMR records from a JSON array, reusing convertView when given. Each row
 * shows the signature state, worked out from which of the three signature upload ids are set, and
 * colours the card to match. It then shows the CMR number, its creation date and the number of the
 * linked orden de carga or albaran. The link is taken from idOrdenCarga when that is not null, and
 * otherwise from idAlbaran. getItemId returns idCmr, or -1 when it cannot be read.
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

public class AdaptadorListadoCmr extends BaseAdapter{

    private JSONArray lista;
    private LayoutInflater inflater;
    /**
     * Scratch value set in getView just before it is shown; nothing read from it carries between
     * rows.
     */
    private String estadoFirmaActual;

    public AdaptadorListadoCmr(Context context, JSONArray lista) {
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
            id = lista.getJSONObject(position).getInt("idCmr");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        try {

            // Any JSON error below leaves the rest of the row unset and returns the view as it
            // stands, which may still show a recycled row's values.
            JSONObject jsonObject = lista.getJSONObject(position);

                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.activity_lista_cmr,null);
                }

                CardView cardView = (CardView) convertView.findViewById(R.id.card_view_cmr);
                // Both branches below overwrite this, so the initial value is never the one used.
                String tipodeOrigen = "orden_carga";

                JSONObject jObjectRelacionado;

                //VERIFICAR SI ES ORDEN DE CARGA O ALBARAN
                if(!jsonObject.isNull("idOrdenCarga"))
                {
                    // A row with both ids set is treated as an orden de carga. When idOrdenCarga
                    // is null, idAlbaran must be an object, or filling stops here.
                    jObjectRelacionado = jsonObject.getJSONObject("idOrdenCarga");
                    tipodeOrigen = "orden_carga";
                }else{
                    jObjectRelacionado = jsonObject.getJSONObject("idAlbaran");
                    tipodeOrigen = "albaran";
                }

                //NO FIRMADA NI INICIADA
                if(jsonObject.isNull("idUploadFirmaRemitente") && jsonObject.isNull("idUploadFirmaTransportista") && jsonObject.isNull("idUploadFirmaDestinatario")){
                    // The state comes from the three signature upload ids. None set means pending,
                    // some set means in progress, and all three set means finished. A pending card
                    // is white, whatever row the view showed before.
                    estadoFirmaActual = convertView.getResources().getString(R.string.pendiente);
                    cardView.setCardBackgroundColor(Color.WHITE);
                }else if(jsonObject.isNull("idUploadFirmaRemitente") || jsonObject.isNull("idUploadFirmaTransportista") || jsonObject.isNull("idUploadFirmaDestinatario")){
                    // Reached when at least one upload is set but not all three, e.g. remitente
                    // and transportista signed while destinatario is still null.
                    estadoFirmaActual = convertView.getResources().getString(R.string.firma_proceso);
                    cardView.setCardBackgroundColor(Color.parseColor("#F3E2A9"));
                }else{
                    // Every branch sets a colour, so a recycled card never keeps the previous
                    // row's colour.
                    estadoFirmaActual = convertView.getResources().getString(R.string.finalizada_descarga);
                    cardView.setCardBackgroundColor(Color.parseColor("#E0F8EC"));
                }

            
                //ESTADO DE LA FIRMA DEL CMR - ESTE SE MUESTRA SI EL CMR ES CON FIRMA DIGITAL
                final TextView tvEstado = (TextView) convertView.findViewById(R.id.tv_estado_firma_cmr);
                tvEstado.setText(estadoFirmaActual);

                final TextView tvNumero = (TextView) convertView.findViewById(R.id.tv_num_cmr);
                tvNumero.setText(jsonObject.getString("numeroCmr"));

                final TextView tvFechaCreado = (TextView) convertView.findViewById(R.id.tv_fecha_creado_cmr);

                //CONVERSION DE LA FECHA DE CREADO
                String fechaCreado = "";
                fechaCreado = Util.convertirFecha(jsonObject.getString("creado"));
                tvFechaCreado.setText(fechaCreado);

                //ORDEN DE CARGA O ALBARAN RELACIONADO
                if(tipodeOrigen.equals("orden_carga"))
                {
                    // Both branches write the same two views, the label and the number, so a
                    // recycled row always gets both replaced to match its own origin type.
                    final TextView tvEtiquetaRelacionado = (TextView) convertView.findViewById(R.id.etiqueta_relacionada);
                    tvEtiquetaRelacionado.setText(R.string.orden_carga_relacionada);
                    final TextView tvOrdenCarga = (TextView) convertView.findViewById(R.id.tv_orden_carga_relacionada);
                    tvOrdenCarga.setText(jObjectRelacionado.getString("numeroOrdenCarga"));
                }
                else if(tipodeOrigen.equals("albaran"))
                {
                    final TextView tvEtiquetaRelacionado = (TextView) convertView.findViewById(R.id.etiqueta_relacionada);
                    tvEtiquetaRelacionado.setText(R.string.albaran_relacionado);
                    final TextView tvOrdenCarga = (TextView) convertView.findViewById(R.id.tv_orden_carga_relacionada);
                    tvOrdenCarga.setText(jObjectRelacionado.getString("numeroAlbaran"));
                }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return convertView;
    }
}
