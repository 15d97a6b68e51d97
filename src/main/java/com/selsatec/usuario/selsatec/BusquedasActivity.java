/*
 * Shows three cargo-search options and, on a tap, opens BuscarCargasFormActivity with a
 * tipoBusqueda extra chosen by the tapped position. onCreate fills the option list, sets up the
 * RecyclerView and a gesture detector that tells taps from scrolls. It then asks for fine location
 * permission and either prompts the user to turn GPS on or starts the tracking alarm through
 * ComunesTracking. onResume starts that alarm whenever GPS is on. On the first run it also stores
 * a random UUID as appID in the preferencias_gps preferences. The order in which initializeData
 * adds options must match the positions in the tap switch.
 */
package com.selsatec.usuario.selsatec;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class BusquedasActivity extends AppCompatActivity {

    private static DetallesCargaActivity instancia;
    private RecyclerView recyclerView;
    private AdaptadorBusquedas adaptadorBusquedas;
    private List<OpcionesBusquedaCargas> listaOpciones;

    private TextView tituloBarra;
    private Context context;
    LocationManager locationManager;

    long ultimoCambiarImagen=0;

    //Constantes para el servicio de tracking
    private final static int REQUEST_LOCATION = 101;

    //Constantes para preferencias
    public static final String PREFS_NAME = "preferencias_gps";

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_busquedas);

        context=this;

        tituloBarra = (TextView)findViewById(R.id.txtViewTituloBarra);

        listaOpciones = new ArrayList<>();
        recyclerView = (RecyclerView)findViewById(R.id.rv_menu_busqueda);
        recyclerView.setHasFixedSize(true);

        recyclerView.setNestedScrollingEnabled(false);
        LinearLayoutManager llm= new LinearLayoutManager(context);
        recyclerView.setLayoutManager(llm);

        recyclerView.setHasFixedSize(true);
        recyclerView.setNestedScrollingEnabled(false);
        adaptadorBusquedas = new AdaptadorBusquedas(listaOpciones);
        recyclerView.setAdapter(adaptadorBusquedas);

        // initializeData fills listaOpciones, and initializeAdapter then sets a new adapter over
        // the filled list.
        initializeData();
        initializeAdapter();

        // Tells a tap (finger lifted where it went down) from the start of a scroll or drag.
        final GestureDetector detectorToque = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // Returning true only for a tap makes onTouchEvent report true on the up event of
                // a tap, so scrolls and long presses do not open the form.
                return true;
            }
        });

        recyclerView.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {
            @Override
            public void onRequestDisallowInterceptTouchEvent(boolean arg0) {
            }

            @Override
            public void onTouchEvent(RecyclerView arg0, MotionEvent arg1) {
            }

            @Override
            public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
                try{
                    View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
                    if (child != null && detectorToque.onTouchEvent(e)) {
                        Intent intentBusqueda = new Intent(BusquedasActivity.this, BuscarCargasFormActivity.class);

                        // position is the adapter index. For example, tapping the second card
                        // gives 1 and the extra webtruck. Any other position still consumes the
                        // tap but opens nothing.
                        int position = recyclerView.getChildAdapterPosition(child);

                        //La posicion del item determina el tipo de busqueda
                        switch (position) {

                            case 0:
                                intentBusqueda.putExtra("tipoBusqueda", "todas");
                                startActivity(intentBusqueda);
                                break;

                            case 1:
                                intentBusqueda.putExtra("tipoBusqueda", "webtruck");
                                startActivity(intentBusqueda);
                                break;

                            case 2:
                                intentBusqueda.putExtra("tipoBusqueda", "webvan");
                                startActivity(intentBusqueda);
                                break;
                        }

                        return true;
                    } else
                        return false;
                }catch(Exception ex){
                    // Any exception while handling the touch is printed, and the event is left
                    // uncaught by returning false.
                    ex.printStackTrace();
                }

                return false;
            }
        });



        //*********************************************Service of Tracking GPS*******************************

        //Obtenemos el servicio de la localización
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        // requestPermissions is asynchronous and its answer arrives later, so the GPS check below
        // runs before the user has responded.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_LOCATION);
        }

        //Mandamos a actuvar el gps en caso de que no este activado
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            // With GPS off, the toast asks the user to enable it and
            // ComunesTracking.activarGpsComun is given this activity and context. In that case,
            // starting the tracking alarm is left to onResume.
            Toast.makeText(getBaseContext(), getResources().getString(R.string.por_favor_active_gps),
                    Toast.LENGTH_LONG).show();
            ComunesTracking.activarGpsComun(this,context);
        }else{
            //Activar el servicio de tracking GPS
            ComunesTracking.startAlarmManager(context);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        tituloBarra.setText(getResources().getString(R.string.busqueda_cargas));
        // Checked on every resume, so tracking starts once the user returns with GPS switched on,
        // for example after the prompt from onCreate.
        boolean enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        if(enabled){
            ComunesTracking.startAlarmManager(context);
        }

        //*********************************************** Identificador por preferencia ***************************************************
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        // The flag defaults to true when it is absent. As a result, only the first run writes an
        // appID, and later runs keep the same value.
        if (settings.getBoolean("firstTimeLoadindApp", true)) {
            //the app is being launched for first time

            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean("firstTimeLoadindApp", false);
            //Generamos un id unico para cada appp, ida de tracking gps
            final String id = UUID.randomUUID().toString();
            // The random UUID string is stored once under appID and serves as this app's
            // identifier for GPS tracking.
            editor.putString("appID", id);

            // commit changes
            editor.apply();
        }

    }

    /**
     * Adds the options in the order todas, tradicional, webvan. Positions 0 to 2 map to
     * tipoBusqueda todas, webtruck and webvan in the tap handler, so reordering these lines
     * changes which search each card opens.
     */
    private void initializeData(){

        listaOpciones.add(new OpcionesBusquedaCargas(getResources().getString(R.string.busqueda_carga_todas),getResources().getString(R.string.busqueda_carga_todas),R.drawable.icono_caja));
        listaOpciones.add(new OpcionesBusquedaCargas(getResources().getString(R.string.busqueda_carga_tradicional),getResources().getString(R.string.texto_carga_tradicional),R.drawable.icon_truck_new));
        listaOpciones.add(new OpcionesBusquedaCargas(getResources().getString(R.string.busqueda_carga_webvan),getResources().getString(R.string.texto_carga_webvan),R.drawable.icon_van_nuevo));

    }

    /**
     * Replaces the adapter set in onCreate with a new one over the same list, which is filled by
     * this point.
     */
    private void initializeAdapter(){

        AdaptadorBusquedas adapter = new AdaptadorBusquedas(listaOpciones);
        recyclerView.setAdapter(adapter);

    }

    /**
     * Holds one menu card's title, description and drawable resource id. As a non-static inner
     * class, each instance keeps a reference to its activity.
     */
    class OpcionesBusquedaCargas {

        String name;
        String descripcion;
        int photoId;

        OpcionesBusquedaCargas(String name, String descripcion, int photoId){

            this.name=name;
            this.descripcion=descripcion;
            this.photoId=photoId;

        }

        public String getName(){
            return this.name;
        }

        public void setName(String newName){this.name=newName;}

    }

}
