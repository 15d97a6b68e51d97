package com.selsatec.usuario.selsatec;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.Intent;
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

import com.google.android.gms.common.api.GoogleApiClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Clase ListaCmrActivity: actividad se encarga de mostrar el listado con
 * todas las cmrs de una orden de carga.
 *
 */

public class ListaCmrActivity extends AppCompatActivity {

    /**Propiedades del objeto que define la lista de cmrs y el despliegue de barras de progreso.
     *
     */
    private View listaCmrView;
    private View barraProgresoView;
    private View barraApp;
    private Context context;
    private ListView lv;
    private Bundle extras;
    private Pair<Respuesta, JSONArray> listaCmr = null;
    private ListarCmrTask listarCmrTask = null;
    private String idOrdenCarga;
    private TextView txtCmr;
    private TextView tituloBarra;
    private String mostrarBarra;
    public BaseAdapter adaptadorCmr;
    public static final String PREFS_NAME = "preferencias_gps";
    private GoogleApiClient googleApiClient;
    private static final int REQUEST_LOCATION = 101;
    LocationManager locationManager;


    long ultimoCambiarImagen = 0;

    /**Metodo onCreate: se encarga de instanciar los objetos de vista de las clases
     *
     * @param savedInstanceState: bundle de datos que se pasan a la actividad de las clases.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_listado_cmr);
        context = this;

        listaCmrView = findViewById( R.id.listado_cmr_vista );
        barraProgresoView = findViewById( R.id.barra_progreso_listado_cmr );
        txtCmr=(TextView) findViewById(R.id.no_cmr);
        tituloBarra=(TextView) findViewById(R.id.txtViewTituloBarra);
        barraApp= findViewById(R.id.appbar);

        // The layout must hold a ListView with the framework id android.R.id.list, or lv is null
        // and the listener call fails.
        lv=(ListView) findViewById(android.R.id.list);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter's row id becomes the idCmr extra, and the position is used to read
                // that row's JSON again.
                obtenerDetallesCmr(id, position);
            }
        });

        // Without extras, idOrdenCarga and mostrarBarra stay null. onResume reads mostrarBarra, so
        // the launching intent is expected to carry it.
        extras = getIntent().getExtras();
        if (extras != null){
            idOrdenCarga = extras.getString("idOrdenCarga");
            mostrarBarra=extras.getString("mostrarBarra");
        }

        //***************************************COMPRUEBA LOCALIZACION GPS********************************************************//

        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (ActivityCompat.checkSelfPermission(ListaCmrActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            // This request does not wait for an answer. The GPS provider check below runs whether
            // or not the user has granted the permission yet.
            ActivityCompat.requestPermissions(ListaCmrActivity.this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    REQUEST_LOCATION);
        }
        // With GPS off, the user is asked to turn it on and the alarm is not started here.
        // onResume starts it once the provider is enabled.
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            Toast.makeText(getBaseContext(),getResources().getString(R.string.por_favor_active_gps), Toast.LENGTH_LONG ).show();
            ComunesTracking.activarGpsComun(ListaCmrActivity.this,context);
        }else{
            ComunesTracking.startAlarmManager(context);
        }

    }

    /**Metodo onResume: se ejecuta cuando empieza la actividad utilizado el asynctask para
     * realizar el envío de las peticiones.
     *
     */
    @Override
    protected void onResume() {
        super.onResume();

        // Only the exact text "si" shows the title. Any other value hides the whole app bar.
        if(this.mostrarBarra.equals("si")){
            tituloBarra.setText(getResources().getString(R.string.listado_cmrs));
        }else{
            barraApp.setVisibility(View.GONE);
        }

        // The list is fetched again on every resume, so coming back from the detail screen reloads
        // it. The spinner shown here is hidden in onPostExecute or onCancelled.
        showProgress(true);
        listarCmrTask = new ListarCmrTask(idOrdenCarga);
        listarCmrTask.execute((Void) null);

        //*********************************COMPRUEBA LOCALIZACION GPS****************//
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)){
            // This repeats the onCreate start for the case where the user turned GPS on from the
            // prompt and came back.
            ComunesTracking.startAlarmManager(context);
        }
    }

    /**Metodo obtenerDetallesCmr: se encarga de obtener los detalles de cada cmr, recibe el id de la cmr y su posicion
     * para buscar todos los detalles especificos.
     *
     * @param id id de la cmr para obtener todos los detalles especificos.
     * @param position posicion donde tiene de position la cmr a obtener los detalles.
     */
    private void obtenerDetallesCmr(long id, int position){
        Intent detalles_cmr = new Intent(this, DetallesCmrActivity.class);
        detalles_cmr.putExtra("idCmr",Long.toString(id));

        JSONObject json =null;
        JSONObject idUsuario = null;
        JSONObject idEmpresa = null;
        JSONObject idOrdenCarga = null;
        JSONObject idAlbaran = null;
        JSONObject idUploadFirmaRemitente = null;

        try {
            // Each list item's toString() must be the JSON text of one cmr object. Otherwise a
            // JSONException is thrown and caught below.
            json = new JSONObject(lv.getItemAtPosition(position).toString());

            // An orden de carga takes precedence over an albaran. If both are null, no "tipo"
            // extra is set.
            if(!json.isNull("idOrdenCarga") ){
                idOrdenCarga = json.getJSONObject("idOrdenCarga");
                detalles_cmr.putExtra("tipo", "orden_carga");
            }else{
                if(!json.isNull("idAlbaran") ){
                    idAlbaran = json.getJSONObject("idAlbaran");
                    detalles_cmr.putExtra("tipo", "albaran");
                }
            }

            // El usuario se toma de la orden de carga o, si no la hay, del albaran. A cmr with
            // neither has no sender's CIF.
            if (idOrdenCarga != null || idAlbaran != null) {
                idUsuario = (idOrdenCarga != null ? idOrdenCarga : idAlbaran).getJSONObject("idUsuario");
                idEmpresa = idUsuario.getJSONObject("idEmpresa");
            }

            // The signature state comes from the three upload fields. All three set gives
            // finalizada, one or two set gives en proceso, and none set gives pendiente.
            if(!json.isNull("idUploadFirmaRemitente") || !json.isNull("idUploadFirmaTransportista") || !json.isNull("idUploadFirmaDestinatario")){

                if(!json.isNull("idUploadFirmaRemitente") && !json.isNull("idUploadFirmaTransportista") && !json.isNull("idUploadFirmaDestinatario")){
                    detalles_cmr.putExtra("estadoFirmaCmr",getResources().getString(R.string.finalizada_descarga));
                }else{
                    detalles_cmr.putExtra("estadoFirmaCmr",getResources().getString(R.string.firma_proceso));
                }
            }else{
                detalles_cmr.putExtra("estadoFirmaCmr",getResources().getString(R.string.pendiente));
            }

            // Only the sender's signature file path and extension are passed on.
            if(!json.isNull("idUploadFirmaRemitente")){
                idUploadFirmaRemitente = json.getJSONObject("idUploadFirmaRemitente");
                detalles_cmr.putExtra("rutaUploadFirma", idUploadFirmaRemitente.getString("ruta"));
                detalles_cmr.putExtra("extensionFirma", idUploadFirmaRemitente.getString("extension"));
            }

            detalles_cmr.putExtra("numeroCmr", json.getString("numeroCmr"));

            // numeroRelacionado follows the same precedence as "tipo": the order number first,
            // then the albaran number.
            if(!json.isNull("idOrdenCarga")){
                detalles_cmr.putExtra("numeroRelacionado", idOrdenCarga.getString("numeroOrdenCarga"));
            }else{
                if(!json.isNull("idAlbaran")){
                    detalles_cmr.putExtra("numeroRelacionado", idAlbaran.getString("numeroAlbaran"));
                }
            }

            // The CIF of the company of the user who owns the order or albaran is sent as the
            // sender's CIF.
            if (idEmpresa != null) {
                detalles_cmr.putExtra("cifRemitente", idEmpresa.getString("cif"));
            }
            detalles_cmr.putExtra("direccionOrigenCmr", json.getString("cargaMercanciaLugar"));
            detalles_cmr.putExtra("direccionDestinoCmr", json.getString("entregaMercanciaLugar"));
            detalles_cmr.putExtra("instruccionesRemitente", json.getString("instruccionesRemitente"));
            detalles_cmr.putExtra("indicacionesUtiles", json.getString("indicacionesUtiles"));
            // A JSON null read with getString comes back as the text "null". That date or time is
            // then skipped and its extra stays absent.
            if(!(json.getString("cargaMercanciaFecha").equals("null"))){
                detalles_cmr.putExtra("cargaMercanciaFecha",Util.convertirSoloFecha(json.getString("cargaMercanciaFecha")));
            }
            if(!(json.getString("cargaMercanciaHoraSalida").equals("null"))){
                detalles_cmr.putExtra("cargaMercanciaHoraSalida",Util.convertirSoloHora(json.getString("cargaMercanciaHoraSalida")));
            }
            if(!(json.getString("cargaMercanciaHoraLlegada").equals("null"))) {
                detalles_cmr.putExtra("cargaMercanciaHoraLlegada", Util.convertirSoloHora(json.getString("cargaMercanciaHoraLlegada")));
            }
            if(!(json.getString("entregaMercanciaHora").equals("null"))){
                detalles_cmr.putExtra("entregaMercanciaHora",Util.convertirSoloHora(json.getString("entregaMercanciaHora")));
            }

        } catch (JSONException e) {
            // A failing field stops the remaining extras from being added, but the detail screen
            // still opens with what was filled so far.
            e.printStackTrace();
        }
        startActivity(detalles_cmr);
    }

    /**
     * show=true hides the list and shows the spinner, and show=false does the reverse. Visibility
     * is set before the fade and again when it ends, so the final state holds even after an
     * interrupted animation.
     */
    private void showProgress(final boolean show) {

        // On Honeycomb MR2 we have the ViewPropertyAnimator APIs, which allow
        // for very easy animations. If available, use these APIs to fade-in
        // the progress spinner.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

            listaCmrView.setVisibility(show ? View.GONE : View.VISIBLE);
            listaCmrView.animate().setDuration(shortAnimTime).alpha(
                    show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    listaCmrView.setVisibility(show ? View.GONE : View.VISIBLE);
                }
            });

            barraProgresoView.setVisibility(show ? View.VISIBLE : View.GONE);
            barraProgresoView.animate().setDuration(shortAnimTime).alpha(
                    show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    barraProgresoView.setVisibility(show ? View.VISIBLE : View.GONE);
                }
            });
        } else {
            // The ViewPropertyAnimator APIs are not available, so simply show
            // and hide the relevant UI components.
            barraProgresoView.setVisibility(show ? View.VISIBLE : View.GONE);
            listaCmrView.setVisibility(show ? View.GONE : View.VISIBLE);
        }
    }


    //*************************************************** LISTADO DE CMRS ****************************************************************************************

    /**Objeto ListarCmrTask: se encarga de enviar la peticion a la api para obtener el listado de las cmrs
     * de la orden de carga.
     *
     */
    public class ListarCmrTask extends AsyncTask<Void, Void, Pair<Respuesta, JSONArray>> {
        private final String idOrdenC;

        /**
         * The order id is captured when the task is created, so a later change to the field does
         * not affect a running request.
         */
        ListarCmrTask(String idOrdenCarga) { this.idOrdenC = idOrdenCarga; }

        /**Metodo doInBackground: ejecutado en segundo plano para el envio de la peticion a realizar
         *
         * @param params: parametros obtenidos.
         * @return Pair<Respuesta, JSONArray> peticionGet: retorna la peticion que se ejecuta por parte
         *     * de la api formada por un objeto respuesta y un array json.
         */
        @Override
        protected Pair<Respuesta, JSONArray> doInBackground(Void... params) {
            // Petición http
            return Peticiones.PeticionGET("/app/cmr-app/"+idOrdenC, getApplicationContext());
        }

        /**Metodo onPostExecute: encargado de recibir los datos que retorna la peticion para ser procesados
         * y verificar su contenido.
         *
         * @param result: resultado de la respuesta de la api por parte de la peticion.
         */
        @Override
        protected void onPostExecute(final Pair<Respuesta, JSONArray> result)
        {
            //Obtencion del JSONArray y Objeto Respuesta de la peticion.
            listaCmr = result;
            showProgress(false);
            // result.second is given to the adapter as is, and every row's JSON later read by
            // obtenerDetallesCmr comes from this array.
            adaptadorCmr = new AdaptadorListadoCmr(context, listaCmr.second);
            lv.setAdapter(adaptadorCmr);

            // Clearing the reference marks that no listing request is running.
            listarCmrTask = null;
            showProgress(false);
            // getCount() reflects the adapter just set, so an empty array shows the no-cmr
            // message, and a list with rows hides it again.
            if(lv.getCount()==0){
                txtCmr.setVisibility(View.VISIBLE);
            }else{
                txtCmr.setVisibility(View.GONE);
            }

        }

        /**Metodo onCancelled: se ejecuta al cancelarse la peticion en proceso.
         *
         */
        @Override
        protected void onCancelled() {
            // On cancel no adapter is set, so the list keeps whatever it showed before.
            listarCmrTask = null;
            showProgress(false);
        }
    }

}
