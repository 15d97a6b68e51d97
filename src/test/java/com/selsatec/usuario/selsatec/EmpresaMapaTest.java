/*
 * Checks the two screens reached from offer 101's details, using BusquedaTest's session and offer
 * helpers. Tapping the route icon starts MapsActivity, and its markers are read directly. Tapping
 * the company name starts DetallesEmpresaActivity; its texts are checked and its call and mail
 * buttons are pressed. Each screen is built from the intent the details actually started.
 */
package com.selsatec.usuario.selsatec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;

/** The route map and the company details, opened from an offer's details as a tap there opens them. */
public class EmpresaMapaTest extends PruebaBase {

    // The company screen's buttons have no id: found by their text.
    private static void pulsar(Activity activity, int texto) {
        // Collects every view whose text matches the string resource and clicks the first one; the
        // call fails if no view has that text.
        ArrayList<View> botones = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(botones, activity.getString(texto), View.FIND_VIEWS_WITH_TEXT);
        botones.get(0).performClick();
    }

    @Test
    public void elMapaDeLaOfertaMarcaSuCargaYSuDescarga() throws Exception {
        BusquedaTest.sesion(false);
        DetallesCargaActivity detalles = BusquedaTest.oferta101();
        detalles.findViewById(R.id.icono_go_to_carga).performClick();
        // The map is built from the intent the route icon started, so it gets the offer's points
        // as passed.
        MapsActivity mapa = Robolectric.buildActivity(MapsActivity.class, shadowOf(detalles).getNextStartedActivity()).setup().get();

        // Two markers: the load point first, then the unload point, each titled with its place and
        // labelled by its type.
        assertEquals(2, mapa.marcadores.size());
        assertEquals("ES (28001) Madrid", mapa.marcadores.get(0).getTitle());
        assertEquals("Punto de carga", mapa.marcadores.get(0).getSnippet());
        assertEquals(48.8625, mapa.marcadores.get(1).getPosition().latitude, 1e-9);
        assertEquals(2.3364, mapa.marcadores.get(1).getPosition().longitude, 1e-9);
        assertEquals("FR (75001) Paris", mapa.marcadores.get(1).getTitle());
        assertEquals("Punto de descarga", mapa.marcadores.get(1).getSnippet());
    }

    @Test
    public void laEmpresaDeLaOfertaMuestraSusDatosYSeLaLlamaOEscribe() throws Exception {
        BusquedaTest.sesion(false);
        DetallesCargaActivity detalles = BusquedaTest.oferta101();
        detalles.findViewById(R.id.textV_empresa).performClick();
        DetallesEmpresaActivity empresa = Robolectric.buildActivity(DetallesEmpresaActivity.class,
                shadowOf(detalles).getNextStartedActivity()).setup().get();
        assertEquals("Logística Meseta S.L.", texto(empresa, R.id.txtViewTituloBarra));
        assertEquals("Contacto: Ana López Gil", texto(empresa, R.id.tv_contacto_empresa));
        assertEquals("Dirección: Calle de Alcalá 120", texto(empresa, R.id.tv_direccion_empresa));
        assertEquals("País: España", texto(empresa, R.id.tv_pais_empresa));
        assertEquals("Fax: 914445567", texto(empresa, R.id.tv_fax_empresa));
        assertEquals("Ruta: ES (28001) Madrid --> FR (75001) Paris", texto(empresa, R.id.tv_ruta_empresa));

        pulsar(empresa, R.string.empresa_llamar);
        // The call button only opens the dialer with the number, as ACTION_DIAL; it does not place
        // the call.
        Intent llamada = shadowOf(empresa).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, llamada.getAction());
        assertEquals("tel:914445566", llamada.getDataString());

        pulsar(empresa, R.string.empresa_enviar_mail);
        // The mail goes through a chooser, so the mail intent itself is read from its
        // EXTRA_INTENT.
        Intent correo = shadowOf(empresa).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("cargas@logisticameseta.es", correo.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("ES (28001) Madrid --> FR (75001) Paris", correo.getStringExtra(Intent.EXTRA_SUBJECT));
        // The mail body carries the signed-in user's name and phone.
        assertTrue(correo.getStringExtra(Intent.EXTRA_TEXT).contains("Jorge Martín Pérez, Teléfono: 600111222"));
    }
}
