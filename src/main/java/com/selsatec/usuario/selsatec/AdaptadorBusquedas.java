/*
 * Supplies a RecyclerView with one card per search option, taking each option's name and image
 * resource from the list given to the constructor. onCreateViewHolder inflates the option layout
 * and MyViewHolder looks up its views once; onBindViewHolder then only copies the option at that
 * position into them.
 */
package com.selsatec.usuario.selsatec;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class AdaptadorBusquedas extends RecyclerView.Adapter<AdaptadorBusquedas.MyViewHolder> {

    /**
     * Kept by reference, so the item count and the bound values come from this same list object
     * whenever the RecyclerView asks.
     */
    private List<BusquedasActivity.OpcionesBusquedaCargas> opcionesBusquedaCargasList;


    public AdaptadorBusquedas(List<BusquedasActivity.OpcionesBusquedaCargas> opcionesBusquedaCargasList) {
        this.opcionesBusquedaCargasList = opcionesBusquedaCargasList;
    }


    @Override
    public int getItemCount() {
        return opcionesBusquedaCargasList.size();
    }


    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.opcion_tipo_carga, viewGroup, false);
        return new MyViewHolder(v);
    }

    @Override
    public void onBindViewHolder(MyViewHolder myViewHolder, int i) {
        myViewHolder.itemName.setText(opcionesBusquedaCargasList.get(i).name);
        // photoId is passed as a drawable resource id, so it must name an existing resource.
        myViewHolder.itemPhoto.setImageResource(opcionesBusquedaCargasList.get(i).photoId);

    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }


    public static class MyViewHolder extends RecyclerView.ViewHolder {

        public TextView itemName;
        public TextView itemDescripccion;
        public ImageView itemPhoto;
        CardView cv;

        MyViewHolder(View itemView) {
            super(itemView);
            // The views are found once per inflated item, so binding does not repeat the lookups.
            // An id that is absent from the layout leaves its field null, and binding then throws.
            cv = (CardView) itemView.findViewById(R.id.cv_tipo_busquedas);
            itemName = (TextView) itemView.findViewById(R.id.item_opcion_name);
            itemPhoto = (ImageView) itemView.findViewById(R.id.item_opcion_photo);

        }
    }
}
