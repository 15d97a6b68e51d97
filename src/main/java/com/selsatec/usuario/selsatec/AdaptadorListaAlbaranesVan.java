/*
 * Shows one card per albaran from a list whose entries each pair an albaran object with signing
 * and invoicing flags. The constructor splits those entries into three parallel collections that
 * share positions. getView reads all three at one index to choose the card color, the state text,
 * and which of the sign, generate-invoice and download-invoice rows are visible. getEstado returns
 * the state text from the latest getView call, so it reflects whichever row was bound last.
 * Entries that raise JSONException in the constructor are skipped, and JSON errors in getView are
 * printed, leaving that row partly filled.
 */
package com.selsatec.usuario.selsatec;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdaptadorListaAlbaranesVan extends BaseAdapter {

    private JSONArray listaBidimensional;
    /**
     * Index i here and in the two flag lists below belongs to the same entry. This holds because
     * the constructor appends to all three only after reading the object and both flags.
     */
    private JSONArray listaAlbaranes = new JSONArray();
    private ArrayList<String> listaEstadosFirma = new ArrayList<>();
    private ArrayList<String> listaEstadoFacturado = new ArrayList<>();
    private LayoutInflater inflater;
    /**
     * Replaced by each getView with the resource text for enviado, rechazado or aceptado, or with
     * the raw state name for any other state. It is null before the first bind.
     */
    private String estadoActual;
    private String idAlbaran;
    private String estadoFirma;
    private String estadoFactura;
    /**
     * lnFirmarAlbaranAdaptador and the two invoice rows below are reassigned from each row view in
     * getView. After binding, they point at the views of the last bound row.
     */
    private LinearLayout lnFirmarAlbaranAdaptador;
    private LinearLayout lnCmrAdaptador;
    private LinearLayout lnGenerarFacturaAdaptador;
    private LinearLayout lnDescargarFacturaAdaptador;

    public AdaptadorListaAlbaranesVan(Context context, JSONArray lista){
        this.listaBidimensional = lista;
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Each entry is [albaran, estadoFirma, estadoFactura]
        for (int x = 0; x < listaBidimensional.length(); x++)
        {
            try {
                JSONArray entrada=(JSONArray)listaBidimensional.get(x);

                JSONObject albaran = entrada.getJSONObject(0);
                // getView treats a flag as set only when it is exactly the text si. toString turns
                // other JSON types, such as a boolean, into text that never matches.
                String estadoFirma = entrada.get(1).toString();
                String estadoFactura = entrada.get(2).toString();
                listaAlbaranes.put(albaran);
                listaEstadosFirma.add(estadoFirma);
                listaEstadoFacturado.add(estadoFactura);
                idAlbaran = albaran.getString("idAlbaran");

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public int getCount() {
        // Counts only the entries the constructor could read, so it can be smaller than the array
        // passed in.
        return listaAlbaranes.length();
    }

    @Override
    public Object getItem(int position) {
        try {
            return listaAlbaranes.get(position);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    public String getEstado(){
        return estadoActual;
    }

    @Override
    public long getItemId(int position) {
        try {
            return listaAlbaranes.getJSONObject(position).getInt("idAlbaran");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return -1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        try {
            // Read by position from the parallel lists, matching the albaran object taken next.
            estadoFirma = listaEstadosFirma.get(position);
            estadoFactura = listaEstadoFacturado.get(position);

            JSONObject json = listaAlbaranes.getJSONObject(position);
            if(convertView == null){
                convertView = inflater.inflate(R.layout.activity_lista_albaranes, null);
            }

            lnFirmarAlbaranAdaptador = (LinearLayout) convertView.findViewById(R.id.ln_firmar_albaran);
            lnGenerarFacturaAdaptador = (LinearLayout) convertView.findViewById(R.id.ln_generar_factura_facturacion_albaran);
            lnDescargarFacturaAdaptador = (LinearLayout) convertView.findViewById(R.id.ln_descargar_factura_facturacion_albaran);

            final CardView cardView = (CardView) convertView.findViewById(R.id.card_view_albaranes);

            idAlbaran = json.getString("idAlbaran");
            // All three nested objects are fetched before the number is set. If idAlbaranEstado,
            // idUsuario or idUsuarioAsignado is missing, a recycled row keeps its earlier texts
            // and visibility.
            JSONObject estadoOrden = json.getJSONObject("idAlbaranEstado");
            JSONObject usuario = json.getJSONObject("idUsuario");
            JSONObject asignada = json.getJSONObject("idUsuarioAsignado");
            ((TextView) convertView.findViewById(R.id.tv_num_albaran)).setText(json.getString("numeroAlbaran"));

            JSONObject empresa = usuario.getJSONObject("idEmpresa");
            ((TextView) convertView.findViewById(R.id.hid_estado_albaran)).setText(estadoOrden.getString("nombre"));

            JSONObject carga = json.getJSONObject("idOfertaCargaConfirmada");
            // getBoolean also accepts the text true or false. A missing cargaLigera throws here,
            // before the type, state, company, recipient and date are updated.
            Boolean cargaVan = carga.getJSONObject("idOfertaCarga").getBoolean("cargaLigera");
            if (cargaVan){
                ((TextView) convertView.findViewById(R.id.tv_tipo_carga)).setText("WebVan");
            }else{
                ((TextView) convertView.findViewById(R.id.tv_tipo_carga)).setText("WebTruck");
            }

            // Example: aceptado with firma si and factura no shows generate-invoice, hides
            // download and shows the sign row; with firma no, both invoice rows are hidden.
            // enviado and rechazado hide all three rows. Any other name keeps its raw text, and
            // visibility and color stay as the recycled view left them.
            estadoActual = estadoOrden.getString("nombre");
            if (estadoActual.equals("enviado")) {

                estadoActual = convertView.getResources().getString(R.string.pendiente_confirmacion);
                lnFirmarAlbaranAdaptador.setVisibility(View.GONE);
                lnGenerarFacturaAdaptador.setVisibility(View.GONE);
                lnDescargarFacturaAdaptador.setVisibility(View.GONE);
                cardView.setCardBackgroundColor(Color.parseColor("#FFFFFF"));
            }
            else if (estadoActual.equals("rechazado")) {

                estadoActual = convertView.getResources().getString(R.string.rechazada);
                lnFirmarAlbaranAdaptador.setVisibility(View.GONE);
                lnGenerarFacturaAdaptador.setVisibility(View.GONE);
                lnDescargarFacturaAdaptador.setVisibility(View.GONE);
                cardView.setCardBackgroundColor(Color.parseColor("#F6CED8"));
            }
            else if (estadoActual.equals("aceptado")) {

                estadoActual = convertView.getResources().getString(R.string.aceptada);
                cardView.setCardBackgroundColor(Color.parseColor("#E0F8EC"));
                if (estadoFirma.equals("si") ){
                    if(estadoFactura.equals("si")) {
                        lnDescargarFacturaAdaptador.setVisibility(View.VISIBLE);
                        lnGenerarFacturaAdaptador.setVisibility(View.GONE);
                    } else {
                        lnGenerarFacturaAdaptador.setVisibility(View.VISIBLE);
                        lnDescargarFacturaAdaptador.setVisibility(View.GONE);
                    }
                } else {
                    lnGenerarFacturaAdaptador.setVisibility(View.GONE);
                    lnDescargarFacturaAdaptador.setVisibility(View.GONE);
                }
                // Shown for every aceptado albaran, whatever the two flags say.
                lnFirmarAlbaranAdaptador.setVisibility(View.VISIBLE);
            }

            ((TextView) convertView.findViewById(R.id.tv_estado_albaran)).setText(estadoActual);

            ((TextView) convertView.findViewById(R.id.tv_empresa_asigna)).setText(empresa.getString("nombre"));

            ((TextView) convertView.findViewById(R.id.tv_destinatario_albaran)).setText(asignada.getString("nombre")+" "+
                    asignada.getString("apellidos"));

            // creado is required; without it, the date view keeps its previous text.
            String fechaCreado = Util.convertirFecha(json.getString("creado"));
            ((TextView) convertView.findViewById(R.id.tv_fecha_hora_asignacion)).setText(fechaCreado);


        } catch (JSONException e) {
            e.printStackTrace();
        }
        return convertView;
    }
}
