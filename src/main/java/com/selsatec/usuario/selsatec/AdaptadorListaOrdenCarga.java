/*
 * Shows one card per load order from a list whose entries each pair an order object with signing
 * and invoicing flags. The constructor splits those entries into three parallel collections that
 * share positions. getView reads all three at one index to pick the card color, the state text,
 * and which of the CMR-list, generate-invoice and download-invoice rows are visible. getEstado
 * returns the state text from the latest getView call, so it follows whichever row was bound last.
 * Entries raising JSONException in the constructor are dropped, and JSON errors in getView are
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

public class AdaptadorListaOrdenCarga extends BaseAdapter {

    private JSONArray listaBidimensional;
    /**
     * Index i here and in both flag lists refers to one entry. The constructor appends to all
     * three only after the order and both flags have been read.
     */
    private JSONArray listaOrdenesCarga = new JSONArray();
    private ArrayList<String> listaEstadosFirma = new ArrayList<>();
    private ArrayList<String> listaEstadoFacturado = new ArrayList<>();
    private LayoutInflater inflater;
    /**
     * Replaced on each getView; null before the first bind.
     */
    private String estadoActual;
    private String idOrdenCarga;
    private String estadoFirma;
    private String estadoFactura;
    /**
     * Reassigned from each row view in getView, so after binding they point at the views of the
     * last bound row.
     */
    private LinearLayout lnListadoCmrAdaptador;
    private LinearLayout lnGenerarFacturaAdaptador;
    private LinearLayout lnDescargarFacturaAdaptador;

    public AdaptadorListaOrdenCarga(Context context, JSONArray lista){
        this.listaBidimensional = lista;
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Each entry is [orden, estadoFirma, estadoFactura]
        for (int x = 0; x < listaBidimensional.length(); x++)
        {
            try {
                JSONArray obj=(JSONArray)listaBidimensional.get(x);

                JSONObject orden = obj.getJSONObject(0);
                // getView counts a flag as set only when it is exactly the text si. toString
                // renders other JSON types, such as booleans, as text that never matches.
                String estadoFirma = obj.get(1).toString();
                String estadoFactura = obj.get(2).toString();
                listaOrdenesCarga.put(orden);
                listaEstadosFirma.add(estadoFirma);
                listaEstadoFacturado.add(estadoFactura);
                idOrdenCarga = orden.getString("idOrdenCarga");

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public int getCount() {
        // Counts only the entries the constructor could read, which may be fewer than the array
        // passed in.
        return listaOrdenesCarga.length();
    }

    @Override
    public Object getItem(int position) {
        try {
            return listaOrdenesCarga.get(position);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        try {
            // Returns -1 when idOrdenCarga is missing or not numeric.
            return listaOrdenesCarga.getJSONObject(position).getInt("idOrdenCarga");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return -1;
    }

    public String getEstado(){
        return estadoActual;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        try {

            estadoFirma = listaEstadosFirma.get(position);
            estadoFactura = listaEstadoFacturado.get(position);

            JSONObject json = listaOrdenesCarga.getJSONObject(position);

            if(convertView == null){
                convertView = inflater.inflate(R.layout.activity_lista_ordenes_carga, null);
            }

            lnListadoCmrAdaptador = (LinearLayout) convertView.findViewById(R.id.ln_lista_cmr_facturacion);
            lnGenerarFacturaAdaptador = (LinearLayout) convertView.findViewById(R.id.ln_generar_factura_facturacion);
            lnDescargarFacturaAdaptador = (LinearLayout) convertView.findViewById(R.id.ln_descargar_factura_facturacion);

            final CardView cardView = (CardView) convertView.findViewById(R.id.card_view_orden_carga);

            idOrdenCarga = json.getString("idOrdenCarga");
            // These nested objects are all fetched before the order number is set. If one is
            // missing, a recycled row keeps its earlier texts and visibility.
            JSONObject estadoOrden = json.getJSONObject("idEstadoOrdenCarga");
            JSONObject usuario = json.getJSONObject("idUsuario");
            JSONObject asignada = json.getJSONObject("idUsuarioAsignado");
            ((TextView) convertView.findViewById(R.id.tv_num_orden_carga)).setText(json.getString("numeroOrdenCarga"));

            JSONObject empresa = usuario.getJSONObject("idEmpresa");
            ((TextView) convertView.findViewById(R.id.hid_estado_orden)).setText(estadoOrden.getString("nombre"));

            // Set here, before cargaLigera is read. If that read throws, getEstado returns this
            // raw state name rather than the resource text.
            estadoActual = estadoOrden.getString("nombre");
            JSONObject carga = json.getJSONObject("idOfertaCargaConfirmada");
            // getBoolean also accepts the text true or false. A missing cargaLigera stops the row
            // before its type, state, company, recipient and date are updated.
            Boolean cargaVan = carga.getJSONObject("idOfertaCarga").getBoolean("cargaLigera");
            if (cargaVan){
                ((TextView) convertView.findViewById(R.id.tv_tipo_carga)).setText("WebVan");
            }else{
                ((TextView) convertView.findViewById(R.id.tv_tipo_carga)).setText("WebTruck");
            }

            // Example: aceptada with firma si and factura si shows download, hides generate and
            // shows the CMR list; with firma no, both invoice rows are hidden. enviada and
            // rechazada hide all three rows. Any other name stays as raw text, with visibility and
            // color left from the recycled view.
            if (estadoActual.equals("enviada")) {

                estadoActual = convertView.getResources().getString(R.string.pendiente_confirmacion);
                lnListadoCmrAdaptador.setVisibility(View.GONE);
                lnGenerarFacturaAdaptador.setVisibility(View.GONE);
                lnDescargarFacturaAdaptador.setVisibility(View.GONE);
                cardView.setCardBackgroundColor(Color.parseColor("#FFFFFF"));
            }
            else if (estadoActual.equals("rechazada")) {

                estadoActual = convertView.getResources().getString(R.string.rechazada);
                lnGenerarFacturaAdaptador.setVisibility(View.GONE);
                lnDescargarFacturaAdaptador.setVisibility(View.GONE);
                lnListadoCmrAdaptador.setVisibility(View.GONE);
                cardView.setCardBackgroundColor(Color.parseColor("#F6CED8"));

            }
            else if (estadoActual.equals("aceptada")) {

                estadoActual = convertView.getResources().getString(R.string.aceptada);
                cardView.setCardBackgroundColor(Color.parseColor("#E0F8EC"));
                if (estadoFirma.equals("si")) {
                    if (estadoFactura.equals("si")) {
                        lnDescargarFacturaAdaptador.setVisibility(View.VISIBLE);
                        lnGenerarFacturaAdaptador.setVisibility(View.GONE);
                    } else {
                        lnGenerarFacturaAdaptador.setVisibility(View.VISIBLE);
                        lnDescargarFacturaAdaptador.setVisibility(View.GONE);
                    }
                }else{
                    lnGenerarFacturaAdaptador.setVisibility(View.GONE);
                    lnDescargarFacturaAdaptador.setVisibility(View.GONE);
                }
                // Shown for every aceptada order, regardless of the flags.
                lnListadoCmrAdaptador.setVisibility(View.VISIBLE);

            }

            ((TextView) convertView.findViewById(R.id.tv_estado_orden_carga)).setText(estadoActual);

            ((TextView) convertView.findViewById(R.id.tv_empresa_asigna)).setText(empresa.getString("nombre"));

            ((TextView) convertView.findViewById(R.id.tv_destinatario_orden)).setText(asignada.getString("nombre")+" "+
                    asignada.getString("apellidos"));

            // The displayed time is the modificado value, and it is required; without it, the date
            // view keeps its previous text.
            String modificado = Util.convertirFecha(json.getString("modificado"));
            ((TextView) convertView.findViewById(R.id.tv_fecha_hora_asignacion)).setText(modificado);


        } catch (JSONException e) {
            e.printStackTrace();
        }
        return convertView;
    }
}
