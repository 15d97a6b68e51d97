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
 * Clase ListaCmrGratisActivity: actividad se encarga de mostrar el listado con
 * todas las cmrs gratuitas.
 *
 */

public class ListaCmrGratisActivity extends AppCompatActivity {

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
    private ListarCmrGratisTask listarCmrTask = null;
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
        setContentView(R.layout.content_listado_cmr_gratis);
        context = this;

        // This screen uses its own layout and view ids, while the title bar and app bar ids are
        // shared with the order listing.
        listaCmrView = findViewById( R.id.listado_cmr_vista_gratis );
        barraProgresoView = findViewById( R.id.barra_progreso_listado_cmr_gratis );
        txtCmr=(TextView) findViewById(R.id.no_cmr_gratis);
        tituloBarra=(TextView) findViewById(R.id.txtViewTituloBarra);
        barraApp= findViewById(R.id.appbar);

        lv=(ListView) findViewById(android.R.id.list);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                obtenerDetallesCmr(id, position);
            }
        });
        // The bar flag is fixed here, so this screen always shows the title bar and never hides
        // the app bar.
        mostrarBarra="si";

        //***************************************COMPRUEBA LOCALIZACION GPS********************************************************//

        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // This request does not wait for an answer. The GPS provider check below runs whether or
        // not the user has granted the permission yet.
        if (ActivityCompat.checkSelfPermission(ListaCmrGratisActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(ListaCmrGratisActivity.this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    REQUEST_LOCATION);
        }
        // With GPS off, the user is asked to turn it on and the alarm is not started here.
        // onResume starts it once the provider is enabled.
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            Toast.makeText(getBaseContext(),getResources().getString(R.string.por_favor_active_gps), Toast.LENGTH_LONG ).show();
            ComunesTracking.activarGpsComun(ListaCmrGratisActivity.this,context);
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

        if(this.mostrarBarra.equals("si")){
            tituloBarra.setText(getResources().getString(R.string.listado_cmrs));
        }else{
            barraApp.setVisibility(View.GONE);
        }

        // The list is reloaded on every resume. The spinner shown here is hidden in onPostExecute
        // or onCancelled.
        showProgress(true);
        listarCmrTask = new ListarCmrGratisTask("todo");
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
        // The list row id is not used. idCmr is read from the row's own JSON below.
        Intent detalles_cmr = new Intent(this, DetallesCmrGratisActivity.class);
        JSONObject json =null;
        JSONObject idUsuario = null;
        JSONObject idEmpresa = null;
        JSONObject idUploadFirmaRemitente = null;

        try {
            // Each list item's toString() must be the JSON text of one free cmr object. Otherwise
            // a JSONException is thrown and caught below.
            json = new JSONObject(lv.getItemAtPosition(position).toString());

            // The id comes from the idCmrGratis field as a string. If it is missing, the exception
            // leaves the intent with no extras at all.
            detalles_cmr.putExtra("idCmr",json.getString("idCmrGratis"));
            // The user hangs directly off the cmr, so no "tipo" or "numeroRelacionado" extras are
            // sent for this kind.
            idUsuario = json.getJSONObject("idUsuario");
            idEmpresa = idUsuario.getJSONObject("idEmpresa");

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

            detalles_cmr.putExtra("cifRemitente", idEmpresa.getString("cif"));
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

    /**Objeto ListarCmrGratisTask: se encarga de enviar la peticion a la api para obtener el listado de todas
     * las cmrs gratuitas.
     *
     */
    public class ListarCmrGratisTask extends AsyncTask<Void, Void, Pair<Respuesta, JSONArray>> {
        private final String filtro;

        ListarCmrGratisTask(String filtro) { this.filtro = filtro; }

        /**Metodo doInBackground: ejecutado en segundo plano para el envio de la peticion a realizar
         *
         * @param params: parametros obtenidos.
         * @return Pair<Respuesta, JSONArray> peticionGet: retorna la peticion que se ejecuta por parte
         *     * de la api formada por un objeto respuesta y un array json.
         */
        @Override
        protected Pair<Respuesta, JSONArray> doInBackground(Void... params) {
            // Petición http
            return Peticiones.PeticionGET("/app/cmr-app-gratis/"+filtro, getApplicationContext());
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
            adaptadorCmr = new AdaptadorListadoCmrGratis(context, listaCmr.second);
            lv.setAdapter(adaptadorCmr);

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
