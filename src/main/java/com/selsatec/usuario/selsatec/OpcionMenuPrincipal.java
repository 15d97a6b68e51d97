/*
 * Activity that shows the opcion_menu_principal layout and looks up its name, description and
 * photo views into fields, which this code only binds and never fills.
 */
package com.selsatec.usuario.selsatec;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

public class OpcionMenuPrincipal extends Activity {
    TextView itemName;
    TextView itemDescripcion;
    ImageView itemPhoto;

    @Override
    protected void onCreate(Bundle savedInstance)
    {
        super.onCreate(savedInstance);
        setContentView(R.layout.opcion_menu_principal);
        itemName = (TextView) findViewById(R.id.item_name);
        itemDescripcion = (TextView) findViewById(R.id.item_descripcion);
        itemPhoto = (ImageView) findViewById(R.id.item_photo);
    }

}
