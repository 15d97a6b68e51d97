package com.selsatec.usuario.selsatec;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TabHost;
import android.widget.TextView;

/**
 * The invoicing screen, opened from the main menu: a tab for each list, whose contents are the
 * list activities themselves (they hide their own app bar when shown here).
 */
public class FacturacionMenuActivity extends TabActivity {

    // The estadoFirma values that ask the backend for the fully signed orders and albaranes only.
    private static final String ORDENES_FIRMADAS = "firmadas";
    private static final String ALBARANES_FIRMADOS = "completo";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_facturacion_menu);
        ((TextView) findViewById(R.id.txtViewTituloBarra)).setText(R.string.facturacion);

        TabHost tabHost = getTabHost();
        agregarPestana(tabHost, "ordenes", R.string.pestana_ordenes_facturar,
                new Intent(this, ListaOrdenesCargaActivity.class).putExtra("estadoFirma", ORDENES_FIRMADAS));
        agregarPestana(tabHost, "albaranes", R.string.pestana_albaranes_facturar,
                new Intent(this, ListaAlbaranesActivity.class).putExtra("estadoFirma", ALBARANES_FIRMADOS));
        agregarPestana(tabHost, "generadas", R.string.pestana_facturas_generadas, new Intent(this, ListaFacturasGeneradasActivity.class));
        agregarPestana(tabHost, "generadas_albaran", R.string.pestana_facturas_generadas_albaran, new Intent(this, ListaFacturasGeneradasAlbaranActivity.class));
        agregarPestana(tabHost, "financiadas", R.string.pestana_facturas_financiadas, new Intent(this, ListaFacturasFinanciadasActivity.class));
    }

    private void agregarPestana(TabHost tabHost, String etiqueta, int titulo, Intent contenido) {
        tabHost.addTab(tabHost.newTabSpec(etiqueta).setIndicator(getString(titulo)).setContent(contenido));
    }
}
