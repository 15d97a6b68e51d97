/*
 * Shows the cargo offers that match a search whose filters arrive as intent extras, and opens a
 * detail screen for the offer the user taps. onCreate reads the extras, builds the views, checks
 * location permission and GPS state, shows the progress bar and launches ListarCargasTask. The
 * task fetches a JSON array on a worker thread and records its length in numeroCargas, then on the
 * UI thread sets the title, binds an AdaptadorListadoCargas and reveals the list.
 * obtenerDetallesCarga turns the tapped row's JSON back into extras for DetallesCargaActivity, and
 * the static instancia lets other code reach the most recently created activity.
 */
package com.selsatec.usuario.selsatec;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ListadoCargasActivity extends AppCompatActivity {
    public BaseAdapter adaptador;
    private View listaCargasView;
    private View barraProgresoView;
    private ListarCargasTask listarCargasTask = null;
    private Context context;
    private ListView lv;
    /**
     * Result of the last finished search, null until onPostExecute runs; its second element is the
     * array the adapter displays.
     */
    private Pair<Respuesta, JSONArray> listaCargas = null;
    private int idCPOrigen;
    private int idCPDestino;
    private long tiempoInicioCarga;
    private long tiempoFinCarga;
    private TextView tituloBarra;
    /**
     * Written by doInBackground on the worker thread and read in onPostExecute, which AsyncTask
     * runs only after doInBackground has returned.
     */
    private int numeroCargas;
    private TextView txtOfertasCarga;
    private String idSpinnerOrigen;
    private String idSpinnerDestino;
    private String idSpinnerTipoMercancia;
    private String tipoBusqueda;
    /**
     * Read from the "Usuario" preferences key "PeriodoPruebas" and false when absent; when true
     * the title leaves out the offer count.
     */
    private Boolean periodoPruebas;
    SharedPreferences shared;

    /**
     * Set in onCreate and not cleared anywhere in this class, so it refers to the latest instance
     * created and is null before the first one.
     */
    private static ListadoCargasActivity instancia;


    public static ListadoCargasActivity getInstace(){
        return instancia;
    }




    @Override
    protected void onCreate(Bundle bundle) {
        // Extras are read before super.onCreate; without extras the search fields keep their
        // defaults, null for the strings and 0 for the ints and longs.
        Bundle datos = this.getIntent().getExtras();
        shared = getSharedPreferences("Usuario", Context.MODE_PRIVATE);

        if (datos != null) {
            idSpinnerOrigen = datos.getString("idPaisOrigen");
            idSpinnerDestino = datos.getString("idPaisDestino");
            idSpinnerTipoMercancia = datos.getString("idTipoMercancia");
            idCPOrigen = datos.getInt("idCPOrigen");
            idCPDestino = datos.getInt("idCPDestino");
            tiempoInicioCarga = datos.getLong("tiempoInicioCarga");
            tiempoFinCarga = datos.getLong("tiempoFinCarga");
            tipoBusqueda = datos.getString("tipoBusqueda");
        }
        super.onCreate(bundle);
        setContentView(R.layout.content_listado_cargas);

        listaCargasView = findViewById(R.id.listado_cargas_vista);
        barraProgresoView = findViewById(R.id.barra_progreso_listado_cargas);

        tituloBarra = (TextView) findViewById(R.id.txtViewTituloBarra);
        txtOfertasCarga = (TextView) findViewById(R.id.no_cargas);

        periodoPruebas = shared.getBoolean("PeriodoPruebas",false);


        context = this;

        instancia = this;
        // The row id handed to obtenerDetallesCarga is whatever the adapter's getItemId returns
        // for that position.
        lv = (ListView) findViewById(android.R.id.list);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                obtenerDetallesCarga(id, position);
            }
        });

        /* Inicio control de LocationManager para obtener la P.GPS del terminal */
        locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
        // The permission request is asynchronous, so execution goes straight on to the GPS check
        // whatever the user answers.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_LOCATION);
        }
        // The tracking alarm is started only when the GPS provider is on; otherwise the user is
        // told to enable it and ComunesTracking.activarGpsComun is called instead.
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            Toast.makeText(getBaseContext(),getResources().getString(R.string.por_favor_active_gps), Toast.LENGTH_LONG).show();
            ComunesTracking.activarGpsComun(this,context);
        } else {
            ComunesTracking.startAlarmManager(context);
        }

        // The list stays hidden behind the progress bar until onPostExecute or onCancelled calls
        // showProgress(false).
        showProgress(true);

        // The reference is cleared again in onPostExecute and onCancelled once the task has
        // finished.
        listarCargasTask = new ListarCargasTask(idSpinnerOrigen,idSpinnerDestino,idSpinnerTipoMercancia,tipoBusqueda);
        listarCargasTask.execute((Void) null);
    }

    @Override

    protected void onResume() {

        // onResume also runs straight after onCreate and each time the activity returns to the
        // foreground, such as after the user has enabled GPS, so the permission and GPS checks are
        // repeated here.
        super.onResume();
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_LOCATION);
        }
        // With GPS on, startAlarmManager is called here as well as in onCreate on the first start.
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            ComunesTracking.startAlarmManager(context);
        }
    }
    /* FIN control de LocationManager para obtener la P.GPS del terminal */


    public class ListarCargasTask extends AsyncTask<Void, Void, Pair<Respuesta, JSONArray>> {

        private final String idOrigen;
        private final String idDestino;
        private final String idTipoMercancia;
        private final String tipoBusqueda;

        ListarCargasTask(String idOrigen, String idDestino,
                         String idTipoMercancia, String tipoBusqueda) {
            this.idOrigen = idOrigen;
            this.idDestino = idDestino;
            this.idTipoMercancia = idTipoMercancia;
            this.tipoBusqueda = tipoBusqueda;
        }

        @Override
        protected Pair<Respuesta, JSONArray> doInBackground(Void... params) {
            // Runs on a worker thread. The path is built from the activity's spinner ids and
            // tipoBusqueda, e.g. ids A and B with "todas" give
            // "/app/buscar-ofertas-carga/A/B/todas", and the search's filters follow as its query.
            // listado.second must be non-null because length() is called on it.
            Pair<Respuesta, JSONArray> listado = Peticiones.PeticionGET("/app/buscar-ofertas-carga/"+idSpinnerOrigen+"/"+idSpinnerDestino+"/"+tipoBusqueda
                    +"?idCPOrigen="+idCPOrigen+"&idCPDestino="+idCPDestino+"&tiempoInicioCarga="+tiempoInicioCarga
                    +"&tiempoFinCarga="+tiempoFinCarga+"&idTipoMercancia="+idTipoMercancia,getApplicationContext());
            // The count is taken here on the worker thread so onPostExecute can put it in the
            // title without walking the array again.
            numeroCargas = listado.second.length();
            return listado;
        }

        @Override

        protected void onPostExecute(final Pair<Respuesta, JSONArray> success) {
            listaCargas = success;
            // The title is built from R.string.cargas plus the search type; with 12 offers and
            // "webvan" outside the trial period it reads "<cargas> WebVan (12)", during the trial
            // just "<cargas> WebVan". Any other tipoBusqueda value leaves the title unchanged.
            if(periodoPruebas){

                if(tipoBusqueda.equals("webtruck")){
                    tituloBarra.setText(getResources().getString(R.string.cargas).concat(" WebTruck"));
                } else if (tipoBusqueda.equals("webvan")) {
                    tituloBarra.setText(getResources().getString(R.string.cargas).concat(" WebVan"));
                } else if (tipoBusqueda.equals("todas")){
                    tituloBarra.setText(getResources().getString(R.string.cargas).concat(" ").concat(getResources().getString(R.string.todas)));
                }
            }
            else {
                if(tipoBusqueda.equals("webtruck")){
                    tituloBarra.setText(getResources().getString(R.string.cargas).concat(" WebTruck").concat(" (").concat(Integer.toString(numeroCargas)).concat(")"));
                } else if (tipoBusqueda.equals("webvan")) {
                    tituloBarra.setText(getResources().getString(R.string.cargas).concat(" WebVan").concat(" (").concat(Integer.toString(numeroCargas)).concat(")"));
                } else if (tipoBusqueda.equals("todas")){
                    tituloBarra.setText(getResources().getString(R.string.cargas).concat(" ").concat(getResources().getString(R.string.todas)).concat(" (").concat(Integer.toString(numeroCargas)).concat(")"));
                }
            }
            showProgress(false);
            // The adapter is built from the fetched array, so lv.getCount below reflects the
            // number of offers it exposes.
            adaptador = new AdaptadorListadoCargas(context, listaCargas.second);
            lv.setAdapter(adaptador);
            listarCargasTask = null;

            showProgress(false);

            // The empty-list message appears only when the adapter has no rows; it is never hidden
            // again because the search runs once per activity.
            if (lv.getCount() == 0) {
                txtOfertasCarga.setVisibility(View.VISIBLE);
            }
        }


        @Override
        protected void onCancelled() {
            // A cancelled task still shows the list area, which then holds no adapter.
            listarCargasTask = null;
            showProgress(false);
        }
    }


    /**
     * Collects the tapped offer's data into extras for DetallesCargaActivity. The row is re-parsed
     * from its toString, so the adapter item must print as JSON text. A missing key throws
     * JSONException, which is printed, and the extras gathered before that point are still sent.
     */
    private void obtenerDetallesCarga(long id, int position) {

        Intent intent = new Intent(ListadoCargasActivity.this,
                DetallesCargaActivity.class);

        intent.putExtra("idOfertaCarga", Long.toString(id));
        try {
            JSONObject oferta = new JSONObject(lv.getItemAtPosition(position)
                    .toString());

            JSONObject origen = oferta.getJSONObject("idCodigoPostalOrigen");

            JSONObject destino = oferta.getJSONObject("idCodigoPostalDestino");

            JSONObject contacto = oferta.getJSONObject("idUsuarioContacto");

            // The company object sits inside the contact object, and the country inside the
            // company.
            JSONObject empresa = oferta.getJSONObject("idUsuarioContacto")
                    .getJSONObject("idEmpresa");

            JSONObject pais = empresa.getJSONObject("idPais");

            // The address text has the form "pais (codigoPostal) nombre", e.g. country ES,
            // postcode 28001 and name Madrid give "ES (28001) Madrid".
            intent.putExtra(
                    "direccionCarga",
                    origen.getString("pais") + " ("
                            + origen.getString("codigoPostal") + ") "
                            + origen.getString("nombre"));
            intent.putExtra(
                    "direccionDescarga",
                    destino.getString("pais") + " ("
                            + destino.getString("codigoPostal") + ") "
                            + destino.getString("nombre"));
            intent.putExtra("latitudOrigen", origen.getDouble("latitud"));
            intent.putExtra("longitudOrigen", origen.getDouble("longitud"));
            intent.putExtra("latitudDestino", destino.getDouble("latitud"));
            intent.putExtra("longitudDestino", destino.getDouble("longitud"));
            // JSONObject.getString returns the text "null" for a JSON null, so an open end date is
            // detected by string comparison and produces "<start> -> " with nothing after the
            // arrow.
            intent.putExtra(
                    "fechaCarga",
                    Util.convertirFecha(oferta.getString("inicioFechaHoraCarga"))
                            + " -> "
                            + ((!oferta.getString("finFechaHoraCarga").equals("null")) ? Util
                            .convertirFecha(oferta
                                    .getString("finFechaHoraCarga")) : ""));
            intent.putExtra(
                    "fechaDescarga",
                    Util.convertirFecha(oferta
                            .getString("inicioFechaHoraDescarga"))
                            + " -> "
                            + ((!oferta.getString("finFechaHoraDescarga").equals(
                            "null")) ? Util.convertirFecha(oferta
                            .getString("finFechaHoraDescarga")) : ""));
            // getString turns numbers and booleans into their text, so these measurements and
            // flags reach the detail screen as strings.
            intent.putExtra("longitud", oferta.getString("longitud"));
            intent.putExtra("distancia", oferta.getString("distancia"));
            intent.putExtra("duracion", oferta.getString("duracion"));
            intent.putExtra("anchura", oferta.getString("anchura"));
            intent.putExtra("altura", oferta.getString("altura"));
            intent.putExtra("volumen", oferta.getString("volumen"));
            intent.putExtra("peso", oferta.getString("peso"));
            intent.putExtra("precio", oferta.getString("precio"));
            // confirmada and cargaLigera are read as booleans, so a value that is not a boolean
            // throws and ends the copying at that point.
            intent.putExtra("confirmada", oferta.getBoolean("confirmada"));
            intent.putExtra("notas", oferta.getString("notas"));
            intent.putExtra("localizableGps", oferta.getString("localizableGps"));
            intent.putExtra("elevador", oferta.getString("elevador"));
            intent.putExtra("choferes", oferta.getString("choferes"));
            intent.putExtra("mercanciasPeligrosas", oferta.getString("mercanciasPeligrosas"));
            intent.putExtra("intercambioEuropalets", oferta.getString("intercambioEuropalets"));
            intent.putExtra("subcontratar", oferta.getString("subcontratar"));
            intent.putExtra("cinchas", oferta.getString("cinchas"));
            intent.putExtra("escuadras", oferta.getString("escuadras"));
            intent.putExtra("empresaContacto",empresa.getString("nombre"));
            intent.putExtra("nombreContacto", contacto.getString("nombre") + " " + contacto.getString("apellidos"));
            intent.putExtra("telefonoContacto", contacto.getString("telefono"));
            intent.putExtra("telefonoContacto", contacto.getString("telefono"));
            intent.putExtra("mailContacto", contacto.getString("mail"));
            intent.putExtra("empresaDireccion", empresa.getString("direccion"));
            intent.putExtra("empresaWeb", empresa.getString("web"));
            intent.putExtra("empresaCiudad", empresa.getString("ciudad"));
            intent.putExtra("empresaCp", empresa.getString("codigoPostal"));
            intent.putExtra("empresaPais", pais.getString("nombre"));
            intent.putExtra("empresaTelefono", empresa.getString("telefono"));
            intent.putExtra("empresaMail", empresa.getString("mail"));
            intent.putExtra("empresaTelefono", empresa.getString("telefono"));
            intent.putExtra("empresaFax", empresa.getString("fax"));
            intent.putExtra("cargaLigera", oferta.getBoolean("cargaLigera"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // startActivity sits outside the try block, so the detail screen opens even when parsing
        // stops early.
        startActivity(intent);

    }

    /**
     * Cross-fades the list and the progress bar: on API 13 and later each view's visibility is set
     * at once, its alpha is animated over config_shortAnimTime, and the same visibility is applied
     * again in onAnimationEnd. Older versions only toggle visibility.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private void showProgress(final boolean show) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            int shortAnimTime = getResources().getInteger(
                    android.R.integer.config_shortAnimTime);

            listaCargasView.setVisibility(show ? View.GONE : View.VISIBLE);
            listaCargasView.animate().setDuration(shortAnimTime)
                    .alpha(show ? 0 : 1)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            listaCargasView.setVisibility(show ? View.GONE
                                    : View.VISIBLE);
                        }
                    });

            barraProgresoView.setVisibility(show ? View.VISIBLE : View.GONE);
            barraProgresoView.animate().setDuration(shortAnimTime)
                    .alpha(show ? 1 : 0)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            barraProgresoView.setVisibility(show ? View.VISIBLE
                                    : View.GONE);
                        }
                    });
        } else {

            barraProgresoView.setVisibility(show ? View.VISIBLE : View.GONE);
            listaCargasView.setVisibility(show ? View.GONE : View.VISIBLE);
        }

    }

    //Variables para el control de los metodos para obtener la ubicación del terminal

    private static final int REQUEST_LOCATION = 101;

    /**
     * Obtained in onCreate and read again in onResume, so it is set before onResume first runs.
     */
    LocationManager locationManager;

    public static final String PREFS_NAME = "preferencias_gps";


    // Fin de variables de control para localizar la ubicación del terminal



    long ultimoCambiarImagen = 0;

}
