/*
 * Builds one MarkerOptions per point in onCreate, together with a type list in the same order, and
 * only then asks the map fragment for the map. onMapReady runs asynchronously, after both lists
 * are filled. It uses them to add colored markers and to fit the camera to every point.
 */
package com.selsatec.usuario.selsatec;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the points of a load, an order or an albarán on a map. Point i has the address
 * miListaDirecciones[i], the type miListaTipoPunto[i] ("carga" or "descarga") and the position
 * miListaLatLon[2i], miListaLatLon[2i+1].
 */
public class MapsActivity extends AppCompatActivity implements OnMapReadyCallback {

    /**
     * Index i here matches index i in tiposPunto.
     */
    final List<MarkerOptions> marcadores = new ArrayList<>();
    private final List<String> tiposPunto = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maps);

        ArrayList<String> direcciones = getIntent().getStringArrayListExtra("miListaDirecciones");
        ArrayList<String> tipos = getIntent().getStringArrayListExtra("miListaTipoPunto");
        // The list holds two doubles per point, so it must have twice as many entries as there are
        // addresses; two points need [lat0, lon0, lat1, lon1].
        ArrayList<Double> latLon = (ArrayList<Double>) getIntent().getSerializableExtra("miListaLatLon");
        for (int i = 0; i < direcciones.size(); i++) {
            marcadores.add(new MarkerOptions()
                    .position(new LatLng(latLon.get(2 * i), latLon.get(2 * i + 1)))
                    .title(direcciones.get(i))
                    .snippet(getString(tipos.get(i).equals("carga") ? R.string.punto_carga : R.string.punto_descarga)));
            tiposPunto.add(tipos.get(i));
        }

        ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(this);
    }

    // Loading points in green, unloading points in red, and the camera on all of them.
    @Override
    public void onMapReady(final GoogleMap googleMap) {
        final LatLngBounds.Builder limites = new LatLngBounds.Builder();
        for (int i = 0; i < marcadores.size(); i++) {
            // The icon is chosen by the same "carga" test as the snippet, so green markers are
            // exactly the loading points.
            googleMap.addMarker(marcadores.get(i).icon(BitmapDescriptorFactory.defaultMarker(
                    tiposPunto.get(i).equals("carga") ? BitmapDescriptorFactory.HUE_GREEN : BitmapDescriptorFactory.HUE_RED)));
            limites.include(marcadores.get(i).getPosition());
        }
        // LatLngBounds.Builder.build throws when no point has been included, so the camera is
        // moved only when there are markers.
        if (!marcadores.isEmpty()) {
            // newLatLngBounds without a size needs the map already laid out, so the camera move
            // waits for the map-loaded callback.
            googleMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                @Override
                public void onMapLoaded() {
                    // The 100-pixel padding keeps markers at the edge of the bounds away from the
                    // map's border.
                    googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(limites.build(), 100));
                }
            });
        }
    }
}
