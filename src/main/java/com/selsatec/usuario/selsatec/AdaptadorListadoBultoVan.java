/*
 * Adapts a JSON array of pairs, each holding a package object and its cargo type text, into rows
 * for an Android list. The constructor splits the pairs into two parallel lists: lista for the
 * objects and listaTipoCarga for the types, kept at matching indexes. getItemId and getView both
 * read the type at a position. getItemId uses it to choose which id key to read, and getView uses
 * it to choose which detail sections of the row to fill and make visible. Every getView call
 * inflates a new row, and the LinearLayout fields only hold the sections of the last row built.
 */
package com.selsatec.usuario.selsatec;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdaptadorListadoBultoVan extends BaseAdapter{
    private Context context;
    /**
     * Package objects at the same indexes as listaTipoCarga. getCount counts this list, not the
     * raw input.
     */
    private JSONArray lista;
    private LinearLayout lnUniddes,lnPesoUnidad;
    private LinearLayout lnVolumen, lnPesoVan, lnTipoGranel;
    private LinearLayout lnMarca, lnModelo, lnLargo, lnEslora,lnManga,lnTipoPalet;
    private LinearLayout  lnAlto, lnAncho, lnTipoMaquinaria, lnTipoEmbarcacion,lnTipoVehiculo;
    /**
     * Cargo type text per row, e.g. "Granel". It must stay the same length as lista so that
     * position lookups line up.
     */
    private ArrayList<String> listaTipoCarga;
    /**
     * Set anew at the start of each getView call and read only within that call.
     */
    private String tipoCarga;
    private LayoutInflater inflater;
    /**
     * The raw input array of [object, type] pairs, kept as given.
     */
    private JSONArray listaBidimensional;

    public AdaptadorListadoBultoVan(Context context, JSONArray lista) {
        this.context = context;
        inflater = LayoutInflater.from(context);

        //Lista que se necesit se divide en dos
        this.lista = new JSONArray();
        listaTipoCarga = new ArrayList<>();

        listaBidimensional = lista;

        //Cada elemento es un par [bulto, tipo de carga]
        for (int i = 0; i < this.listaBidimensional.length(); i++){
            // Both values are read before either list is written, so a malformed pair throws
            // before any put and is left out of both lists, keeping them aligned. E.g. three pairs
            // where the middle one lacks index 1 give two rows.
            try {
                JSONArray entrada = (JSONArray) this.listaBidimensional.get(i);
                JSONObject jsonObject = entrada.getJSONObject(0);
                // The type is taken as text through toString, so it must match the exact spellings
                // tested in getItemId and getView, case included.
                String tipoCargaBulto = entrada.get(1).toString();

                this.lista.put(jsonObject);
                this.listaTipoCarga.add(tipoCargaBulto);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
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
        // Stays 0 when the type matches no case below, so an unknown type yields id 0. A missing
        // or non-integer id key yields -1 instead.
        int idElemento = 0;
        try {
            JSONObject bulto = lista.getJSONObject(position);
            String elemento = listaTipoCarga.get(position);
            // Each cargo type keeps its id under its own key, e.g. a "Granel" row returns
            // idVanCargaGranelElemento.
            switch (elemento){
                case "Paqueteria":
                    idElemento = bulto.getInt("idVanCargaPaqueteriaElemento");
                    break;
                case "Paletizada":
                    idElemento = bulto.getInt("idVanCargaPaletizadaElemento");
                    break;
                case "Granel":
                    idElemento = bulto.getInt("idVanCargaGranelElemento");
                    break;
                case "Vehiculo":
                    idElemento = bulto.getInt("idVanCargaVehiculoElemento");
                    break;
                case "Maquinaria":
                    idElemento = bulto.getInt("idVanCargaMaquinariaElemento");
                    break;
                case "Mobiliario":
                    idElemento = bulto.getInt("idVanCargaMobiliarioElemento");
                    break;
                case "Embarcacion":
                    idElemento = bulto.getInt("idVanCargaEmbarcacionElemento");
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return -1;
        }

        return idElemento;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View item = convertView;
        try {
            JSONObject jsonObject = lista.getJSONObject(position);

            // A new row is inflated on every call and convertView is not reused, so sections made
            // visible below never carry over from another row.
            item = inflater.inflate(R.layout.activity_listado_bultos_van, null);

            //DETALLE DEL BULTO GENERAL
            TextView tvDetalleBulto = item.findViewById(R.id.tv_detalle_bulto);
            // Rows are labelled by 1-based position, e.g. position 0 shows "1".
            tvDetalleBulto.setText(Integer.toString(position+1));

            //BUSCAR EL TIPO DE CARGA SI ES PAQUETERIA, PALETIZADA, GRANEL, VEHICULO, MAQUINARIA, MOBILIARIO, EMBARCACION
            tipoCarga = listaTipoCarga.get(position);

            // Granel rows show volume, weight and bulk type, while every other type shows units
            // and weight per unit instead, so exactly one of these two groups is filled per row.
            if (!tipoCarga.equals("Granel")){

                //UNIDADES, KG X UNIDAD
                lnUniddes = item.findViewById(R.id.ln_unidades);
                lnPesoUnidad = item.findViewById(R.id.ln_kg_unidades);

                TextView tvUnidadesVan = (TextView) item.findViewById(R.id.unidades_van);
                tvUnidadesVan.setText(jsonObject.getString("unidades"));

                TextView tvKgUnidadesVan = (TextView) item.findViewById(R.id.kg_unidad);
                tvKgUnidadesVan.setText(jsonObject.getString("pesoUnidad"));

                lnUniddes.setVisibility(View.VISIBLE);
                lnPesoUnidad.setVisibility(View.VISIBLE);
            } else {
                //VOLUMEN, PESO, TIPO DE GRANEL
                lnVolumen = item.findViewById(R.id.ln_volumen_van);
                lnPesoVan = (LinearLayout) item.findViewById(R.id.ln_peso_van);
                lnTipoGranel = item.findViewById(R.id.ln_granel_van);

                TextView tvVolumenGranelVan = (TextView) item.findViewById(R.id.volumen_granel);
                tvVolumenGranelVan.setText(jsonObject.getString("volumen"));

                TextView tvPesoGranelVan = (TextView) item.findViewById(R.id.peso_granel);
                tvPesoGranelVan.setText(jsonObject.getString("peso"));

                // The bulk type is a nested object and only its nombre is shown. A missing nested
                // object throws here, and the rest of the row stays unfilled.
                JSONObject jsonTipoGranel = jsonObject.getJSONObject("idVanTipoGranel");
                TextView tvTipoGranelVan = (TextView) item.findViewById(R.id.tipo_granel_van);
                tvTipoGranelVan.setText(jsonTipoGranel.getString("nombre"));

                lnVolumen.setVisibility(View.VISIBLE);
                lnPesoVan.setVisibility(View.VISIBLE);
                lnTipoGranel.setVisibility(View.VISIBLE);
            }

            //MARCA Y MODELO
            if (tipoCarga.equals("Embarcacion") || tipoCarga.equals("Vehiculo") || tipoCarga.equals("Maquinaria")){
                // Marca and modelo are filled only for Embarcacion, Vehiculo and Maquinaria.
                lnMarca = (LinearLayout) item.findViewById(R.id.ln_marca);
                lnModelo = (LinearLayout) item.findViewById(R.id.ln_modelo);

                TextView tvMarcaVan = (TextView) item.findViewById(R.id.marca_van);
                tvMarcaVan.setText(jsonObject.getString("marca"));

                TextView tvModeloVan = (TextView) item.findViewById(R.id.modelo);
                tvModeloVan.setText(jsonObject.getString("modelo"));

                lnMarca.setVisibility(View.VISIBLE);
                lnModelo.setVisibility(View.VISIBLE);
            }

            //ESLORA, MANGA
            if (tipoCarga.equals("Embarcacion")){
                // Eslora and manga are filled only for Embarcacion.
                lnEslora = (LinearLayout) item.findViewById(R.id.ln_eslora);
                lnManga = (LinearLayout) item.findViewById(R.id.ln_manga);

                TextView tvEsloraVan = (TextView) item.findViewById(R.id.eslora);
                tvEsloraVan.setText(jsonObject.getString("eslora"));

                TextView tvMangaVan = (TextView) item.findViewById(R.id.manga_van);
                tvMangaVan.setText(jsonObject.getString("manga"));

                lnEslora.setVisibility(View.VISIBLE);
                lnManga.setVisibility(View.VISIBLE);
            }

            //ANCHO
            if (tipoCarga.equals("Paqueteria") || tipoCarga.equals("Paletizada") ||
                    tipoCarga.equals("Maquinaria")){
                // Dimension sections follow a per-type table: ancho for Paqueteria, Paletizada and
                // Maquinaria; alto for Paqueteria, Paletizada and Embarcacion; largo for
                // Paqueteria, Paletizada and Mobiliario. E.g. a Maquinaria row shows units, weight
                // per unit, marca, modelo, ancho and its machinery type, but no alto or largo.
                lnAncho = (LinearLayout) item.findViewById(R.id.ln_ancho);

                TextView tvAnchoVan = (TextView) item.findViewById(R.id.ancho_van);
                tvAnchoVan.setText(jsonObject.getString("ancho"));

                lnAncho.setVisibility(View.VISIBLE);
            }

            //ALTO
            if (tipoCarga.equals("Paqueteria") || tipoCarga.equals("Paletizada") ||
                    tipoCarga.equals("Embarcacion")){
                lnAlto = (LinearLayout) item.findViewById(R.id.ln_alto);

                TextView tvAltoVan = (TextView) item.findViewById(R.id.alto_van);
                tvAltoVan.setText(jsonObject.getString("alto"));

                lnAlto.setVisibility(View.VISIBLE);
            }

            //LARGO
            if (tipoCarga.equals("Paqueteria") || tipoCarga.equals("Paletizada") ||
                    tipoCarga.equals("Mobiliario")){
                lnLargo = (LinearLayout) item.findViewById(R.id.ln_largo);

                TextView tvLargoVan = (TextView) item.findViewById(R.id.largo);
                tvLargoVan.setText(jsonObject.getString("largo"));

                lnLargo.setVisibility(View.VISIBLE);
            }

            //TIPO DE PALET
            if (tipoCarga.equals("Paletizada")){
                // Only Paletizada rows show a pallet type, read from the nombre of the nested
                // idVanTipoPalet object.
                lnTipoPalet = item.findViewById(R.id.ln_tipo_palet);

                JSONObject jsonTipoPalet = jsonObject.getJSONObject("idVanTipoPalet");
                TextView tvTipoPalet = (TextView) item.findViewById(R.id.tipo_palet);
                tvTipoPalet.setText(jsonTipoPalet.getString("nombre"));

                lnTipoPalet.setVisibility(View.VISIBLE);
            }

            //TIPO DE MAQUINARIA
            if (tipoCarga.equals("Maquinaria")){
                // This and the next two type sections each read nombre from a nested object chosen
                // by cargo type, the same way the pallet section does.
                lnTipoMaquinaria = (LinearLayout) item.findViewById(R.id.ln_maquinaria_van);

                JSONObject jsonMaquinaria = jsonObject.getJSONObject("idVanTipoMaquinaria");
                TextView tvTipoMaquinariaVan = (TextView) item.findViewById(R.id.tipo_maquinaria_van);
                tvTipoMaquinariaVan.setText(jsonMaquinaria.getString("nombre"));

                lnTipoMaquinaria.setVisibility(View.VISIBLE);
            }

            //TIPO DE VEHICULO
            if (tipoCarga.equals("Vehiculo")){
                lnTipoVehiculo = (LinearLayout) item.findViewById(R.id.ln_vehiculo_van);

                JSONObject jsonTipoVehiculo = jsonObject.getJSONObject("idVanTipoVehiculo");
                TextView tvTipoVehiculoVan = (TextView) item.findViewById(R.id.tipo_vehiculo_van);
                tvTipoVehiculoVan.setText(jsonTipoVehiculo.getString("nombre"));

                lnTipoVehiculo.setVisibility(View.VISIBLE);
            }

            //TIPO DE EMBARCACION
            if (tipoCarga.equals("Embarcacion")){
                lnTipoEmbarcacion = (LinearLayout) item.findViewById(R.id.ln_embarcacion);

                JSONObject jsonTipoEmbarcacion = jsonObject.getJSONObject("idVanTipoEmbarcacion");
                TextView tvTipoEmbarcacionVan = (TextView) item.findViewById(R.id.tipo_embarcacion);
                tvTipoEmbarcacionVan.setText(jsonTipoEmbarcacion.getString("nombre"));

                lnTipoEmbarcacion.setVisibility(View.VISIBLE);
            }

        } catch (JSONException e) {
            // A JSON error stops filling at the failing field. Sections already filled stay as
            // they are, and the row is still returned.
            e.printStackTrace();
        }

        // Holds the newly inflated row, or convertView unchanged when the position's object could
        // not be read before inflation.
        return item;
    }
}
