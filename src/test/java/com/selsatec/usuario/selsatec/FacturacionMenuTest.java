package com.selsatec.usuario.selsatec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TabHost;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The invoicing screen. Robolectric's TabHost keeps each tab's content intent without starting it,
 * so each test starts the tab's activity from the intent the screen gave it.
 */
public class FacturacionMenuTest extends PruebaBase {

    @Before
    public void sesion() throws Exception {
        shadowOf((Application) context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        iniciarSesion("transportista");
    }

    /** The activity of the menu's tab i, started from the tab's intent, once its list has loaded. */
    @SuppressWarnings("unchecked")
    static Activity pestana(TabHost tabHost, int i) throws Exception {
        tabHost.setCurrentTab(i);
        Intent contenido = shadowOf(shadowOf(tabHost).getCurrentTabSpec()).getContentAsIntent();
        Class<? extends Activity> clase = (Class<? extends Activity>) Class.forName(contenido.getComponent().getClassName());
        Activity a = Robolectric.buildActivity(clase, contenido).setup().get();
        ListView lv = a.findViewById(android.R.id.list);
        esperar(() -> lv.getAdapter() != null);
        return a;
    }

    static TabHost abrirMenu() {
        return Robolectric.buildActivity(FacturacionMenuActivity.class).setup().get().getTabHost();
    }

    @Test
    public void abreConSusCincoPestanasCadaUnaConSuLista() throws Exception {
        TabHost tabHost = abrirMenu();
        String[] titulos = {"Órdenes por facturar", "Albaranes por facturar", "Facturas de órdenes", "Facturas de albaranes", "Facturas financiadas"};
        for (int i = 0; i < titulos.length; i++) {
            Activity a = pestana(tabHost, i);
            assertEquals(titulos[i], shadowOf(shadowOf(tabHost).getCurrentTabSpec()).getIndicatorLabel());
            assertEquals(View.GONE, a.findViewById(R.id.appbar).getVisibility());
            assertTrue(((ListView) a.findViewById(android.R.id.list)).getCount() > 0);
        }
    }
}
