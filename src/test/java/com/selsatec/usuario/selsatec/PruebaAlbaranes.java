package com.selsatec.usuario.selsatec;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import org.json.JSONObject;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The albarán screens' tests: a signed-in carrier with GPS on and a position. */
public abstract class PruebaAlbaranes extends PruebaBase {

    @Before
    public void gpsConPosicion() throws Exception {
        iniciarSesion("transportista");
        prepararGps();
    }

    protected static <T extends Activity> ActivityController<T> abrir(Class<T> clase, Intent intent) {
        return Robolectric.buildActivity(clase, intent).setup();
    }

    /** The intent of the activity that the given one started last, checked to be of that class. */
    protected static Intent iniciada(Activity desde, Class<?> clase) {
        Intent intent = shadowOf(desde).getNextStartedActivity();
        assertEquals(clase.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** The activity that the given one started, opened in its turn. */
    protected static <T extends Activity> ActivityController<T> siguiente(Activity desde, Class<T> clase) {
        return abrir(clase, iniciada(desde, clase));
    }

    /** The list of albaranes (the main menu's, or the invoicing one with its estadoFirma), loaded. */
    protected ListView lista(String estadoFirma) throws Exception {
        Intent intent = new Intent(context, ListaAlbaranesActivity.class);
        if (estadoFirma != null) intent.putExtra("estadoFirma", estadoFirma);
        ListView lv = abrir(ListaAlbaranesActivity.class, intent).get().findViewById(android.R.id.list);
        esperar(() -> lv.getAdapter() != null);
        shadowOf(lv).populateItems();
        return lv;
    }

    /** The row of a list that shows the item with that id. */
    protected static View fila(ListView lv, long id) {
        for (int i = 0; i < lv.getCount(); i++) {
            if (lv.getItemIdAtPosition(i) == id) return lv.getChildAt(i);
        }
        throw new AssertionError("no row " + id);
    }

    protected ActivityController<DetallesAlbaranActivity> detalles(long id) throws Exception {
        return detalles(lista(null), id);
    }

    /** The albarán's details, opened from its row of a list, with its points loaded. */
    protected ActivityController<DetallesAlbaranActivity> detalles(ListView lv, long id) throws Exception {
        shadowOf(lv).performItemClick(lv.getPositionForView(fila(lv, id)));
        ActivityController<DetallesAlbaranActivity> detalles = siguiente((Activity) lv.getContext(), DetallesAlbaranActivity.class);
        esperar(() -> texto(detalles.get(), R.id.text_estado_progreso_origen).length() > 0);
        return detalles;
    }

    protected static JSONObject albaran(int id) {
        return backend.fila("albaranes", "idAlbaran", id);
    }
}
