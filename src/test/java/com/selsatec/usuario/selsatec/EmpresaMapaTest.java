package com.selsatec.usuario.selsatec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;

public class EmpresaMapaTest extends PruebaBase {

    @Test
    public void elMapaConstruyeUnMarcadorPorPunto() {
        Intent intent = new Intent(context, MapsActivity.class)
                .putExtra("miListaDirecciones", new ArrayList<>(Arrays.asList("Calle Mayor 1, Madrid", "Avinguda Diagonal 5, Barcelona")))
                .putExtra("miListaTipoPunto", new ArrayList<>(Arrays.asList("carga", "descarga")))
                .putExtra("miListaLatLon", new ArrayList<>(Arrays.asList(40.41, -3.70, 41.39, 2.17)));
        MapsActivity mapa = Robolectric.buildActivity(MapsActivity.class, intent).setup().get();

        assertEquals(2, mapa.marcadores.size());
        assertEquals(41.39, mapa.marcadores.get(1).getPosition().latitude, 1e-9);
        assertEquals(2.17, mapa.marcadores.get(1).getPosition().longitude, 1e-9);
        assertEquals("Avinguda Diagonal 5, Barcelona", mapa.marcadores.get(1).getTitle());
        assertEquals("Punto de carga", mapa.marcadores.get(0).getSnippet());
        assertEquals("Punto de descarga", mapa.marcadores.get(1).getSnippet());
    }

    private DetallesEmpresaActivity abrirEmpresa(boolean conRuta) {
        Intent intent = new Intent(context, DetallesEmpresaActivity.class)
                .putExtra("nombreEmpresa", "Logística Ibérica SL").putExtra("nombreContacto", "Ana Torres")
                .putExtra("direccionEmpresa", "Calle Alcalá 20").putExtra("ciudadEmpresa", "Madrid")
                .putExtra("cpEmpresa", "28014").putExtra("paisEmpresa", "España")
                .putExtra("telefonoEmpresa", "912345678").putExtra("mailEmpresa", "ana@logiberica.es")
                .putExtra("faxEmpresa", "null");
        if (conRuta) {
            intent.putExtra("direccionOrigen", "Madrid").putExtra("direccionDestino", "Sevilla");
        }
        return Robolectric.buildActivity(DetallesEmpresaActivity.class, intent).setup().get();
    }

    private static String texto(DetallesEmpresaActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void laEmpresaMuestraSusDatosYLaRuta() {
        DetallesEmpresaActivity empresa = abrirEmpresa(true);
        assertEquals("Logística Ibérica SL", texto(empresa, R.id.txtViewTituloBarra));
        assertEquals("Contacto: Ana Torres", texto(empresa, R.id.tv_contacto_empresa));
        assertEquals("Código postal: 28014", texto(empresa, R.id.tv_cp_empresa));
        assertEquals("Correo: ana@logiberica.es", texto(empresa, R.id.tv_mail_empresa));
        assertEquals("Fax: ", texto(empresa, R.id.tv_fax_empresa));
        assertEquals("Ruta: Madrid --> Sevilla", texto(empresa, R.id.tv_ruta_empresa));
        assertEquals(View.GONE, abrirEmpresa(false).findViewById(R.id.tv_ruta_empresa).getVisibility());
    }

    @Test
    public void llamarYEscribirALaEmpresa() throws Exception {
        iniciarSesion("transportista");
        DetallesEmpresaActivity empresa = abrirEmpresa(true);

        empresa.realizarLlamada(null);
        Intent llamada = shadowOf(empresa).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, llamada.getAction());
        assertEquals("tel:912345678", llamada.getDataString());

        empresa.mandarMail(null);
        Intent correo = shadowOf(empresa).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("ana@logiberica.es", correo.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Madrid --> Sevilla", correo.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(correo.getStringExtra(Intent.EXTRA_TEXT).contains("Jorge Martín Pérez, Teléfono: 600111222"));
    }
}
