/*
 * Feeds a RecyclerView with menu options held in a list of
 * PrincipalUsuarioActivity.OpcionesPrincipalUsuario entries. onCreateViewHolder inflates one
 * opcion_menu_principal card per holder, MyViewHolder looks up that card's child views once, and
 * onBindViewHolder copies the name, description and image resource of the entry at a position into
 * those views. The constructor keeps the caller's list reference, so getItemCount and binding read
 * whatever that list holds when the RecyclerView asks.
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

public class AdaptadorPrincipalUsuario extends RecyclerView.Adapter<AdaptadorPrincipalUsuario.MyViewHolder> {

    List<PrincipalUsuarioActivity.OpcionesPrincipalUsuario> listaOpciones;

    public AdaptadorPrincipalUsuario(List<PrincipalUsuarioActivity.OpcionesPrincipalUsuario> listaOpciones){
        this.listaOpciones=listaOpciones;
    }

    @Override
    public int getItemCount() {
        return this.listaOpciones.size();
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {

        // Passing the parent with attachToRoot false gives the card layout params from the
        // RecyclerView while leaving the RecyclerView to attach it.
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.opcion_menu_principal,viewGroup, false);
        return new MyViewHolder(v);
    }

    @Override
    public void onBindViewHolder(MyViewHolder myViewHolder, int i) {

        myViewHolder.itemName.setText(listaOpciones.get(i).name);
        myViewHolder.itemDescripccion.setText(listaOpciones.get(i).descripcion);
        // photoId must be a drawable resource id, because setImageResource resolves it as a
        // resource.
        myViewHolder.itemPhoto.setImageResource(listaOpciones.get(i).photoId);

    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    /**
     * Keeps the child views of one card so that rebinding a reused row does not need to call
     * findViewById again.
     */
    public static class MyViewHolder extends RecyclerView.ViewHolder{

        CardView cv;
        public TextView itemName;
        public TextView itemDescripccion;
        public ImageView itemPhoto;

        MyViewHolder(final View itemView){

            super(itemView);
            cv = (CardView)itemView.findViewById(R.id.cv_menu_principal);
            itemName = (TextView)itemView.findViewById(R.id.item_name);
            itemDescripccion = (TextView)itemView.findViewById(R.id.item_descripcion);
            itemPhoto = (ImageView)itemView.findViewById(R.id.item_photo);

        }
    }
}
