/*
 * Shows the detail screen of a CMR tied to an albarán and drives its three signatures, sender,
 * recipient and carrier, in that order. The static fields come from the launching intent's extras.
 * Each onResume runs CargarVanCmrTask, which reads the signature uploads from the server, fills in
 * dates and comments, and calls recargarVistaVanCmr to show the signed blocks, fetch the signature
 * images through DownloadImageTask and show the next sign button. A sign button first needs GPS on
 * and a fix from Localizacion, tracked through the "PosicionActualizada" flag in the "Usuario"
 * preferences, before it opens FirmaCmrAlbaranActivity with the coordinates. descargarCmrAlbaran
 * fetches or opens the CMR PDF.
 */
package com.selsatec.usuario.selsatec;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import java.io.InputStream;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * State lives in instance fields shared by the click listeners, the load task and
 * recargarVistaVanCmr, so they must be filled in order: extras in onCreate, then signature paths
 * from the server response, then the view refresh.
 */
public class DetallesCmrAlbaranActivity extends AppCompatActivity {

    private TextView tituloBarra;
    private CargarVanCmrTask cargarVanCmrTask = null;
    /**
     * Built once when the class loads; descargarCmrAlbaran appends the CMR id and the stored user
     * id to it.
     */
    private static String servidor_descarga_van_cmr = Util.servidor() + "/app/descargar-pdf-van-cmr-app/";
    /**
     * Filled only from the launching intent's extras in onCreate; they stay null if the intent
     * carried no extras.
     */
    private String idVanCmr, estado, numeroCmr, numeroAlbaran, direccionOrigenCmr, direccionDestinoCmr, indicaciones, instrucciones, cifRemitente, cargaMercanciaFecha, horaLlegadaCarga, horaSalidaCarga, horaAperturaDescarga;
    private Bundle extras;
    private String fechaHoraFirmaRemitente, fechaHoraFirmaDestinatario, fechaHoraFirmaTransportista;
    /**
     * Each holds "firmado" or "no_firmado" after a load, and "" before the first response;
     * obtenerEstadoFirmasCmrVan and onPostExecute compare against "firmado" only.
     */
    private String uploadRemitente, uploadDestinatario, uploadTransportista;
    /**
     * Seeded from the extras, then replaced by the server's "ruta" and "extension" for each
     * signature that exists, and joined into image URLs in recargarVistaVanCmr.
     */
    private String rutaUploadFirmaRemitente, extensionFirmaRemitente, rutaUploadFirmaDestinatario, extensionFirmaDestinatario, rutaUploadFirmaTransportista, extensionFirmaTransportista;
    /**
     * Last server response from CargarVanCmrTask, kept so onPostExecute can walk its JSON array.
     */
    private Pair<Respuesta, JSONArray> resultadoCmr = null;
    private Localizacion localizacion;
    /**
     * Coordinates from the last GPS read; they stay 0 until obtenerLatLongVanCarga gets a fix and
     * are passed to the signing screen.
     */
    private double latitudUsuario, longitudUsuario;
    /**
     * Request code given to requestPermissions when fine location is asked for in onCreate.
     */
    private static final int REQUEST_LOCATION = 101;
    private Context context;
    private View mProgressView;
    private View listaCmrAlbaranView;
    /**
     * Same "Usuario" preferences that the click handlers edit; apply() updates the in-memory
     * values at once, so reads through this field see the flag just written.
     */
    SharedPreferences shared;
    private ImageView imageViewRemitente, imageViewDestinatario, imageViewTransportista,imagenGps;
    private Button btnFirmaRemitente, btnFirmaDestinatario, btnFirmaTransportista;
    private LinearLayout firmadoRemitente, firmadoDestinatario, firmadoTransportista;
    BroadcastReceiver receiver;
    DownloadManager dm;
    JSONObject jsonObjectCmr;
    /**
     * Id returned by DownloadManager.enqueue, which the completion receiver uses to build its
     * query filter.
     */
    private long enCola;
    LocationManager locationManager;
    private boolean currentlyTracking;
    /**
     * Root for signature image URLs; the upload path, the fixed file name and the extension are
     * appended to it.
     */
    private static String servidor_descarga_firma = Util.raizServidorUpload() + "/";

    long ultimoCambiarImagenVanCmr = 0;

    /**
     * Reads the extras, fills the static text views, wires the three sign buttons and the download
     * receiver, then asks for location permission and checks that GPS is on.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Returning false lets the WebView load every URL itself instead of handing it to another
        // app.
        class HelloWebViewClient extends WebViewClient {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return false;
            }
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detalles_cmr_albaran);

        // Opened before anything else because the button handlers read the "PosicionActualizada"
        // flag through this field.
        shared = getSharedPreferences("Usuario", Context.MODE_PRIVATE);
        context = this;
        tituloBarra = (TextView)findViewById(R.id.txtViewTituloBarra);
        mProgressView = findViewById(R.id.detalles_cmr_albaran_progress);
        listaCmrAlbaranView = findViewById(R.id.detalles_cmr_albaran_view);
        // The upload flags start empty so the status checks below and obtenerEstadoFirmasCmrVan
        // can call equals on them before any server response.
        uploadRemitente = "";
        uploadDestinatario = "";
        uploadTransportista = "";
        extras = getIntent().getExtras();

        if(extras != null) {
            idVanCmr = extras.getString("idVanCmr");
            numeroCmr = extras.getString("numeroCmr");
            estado = extras.getString("estadoFirmaCmr");
            numeroAlbaran = extras.getString("numeroAlbaran");
            cifRemitente = extras.getString("cifRemitente");
            direccionOrigenCmr = extras.getString("direccionOrigenCargaVan");
            direccionDestinoCmr = extras.getString("direccionDestinoCargaVan");
            indicaciones = extras.getString("indicacionesUtiles");
            instrucciones = extras.getString("instruccionesRemitente");
            cargaMercanciaFecha = extras.getString("cargaMercanciaFecha");
            horaLlegadaCarga = extras.getString("cargaMercanciaHoraLlegada");
            horaSalidaCarga = extras.getString("cargaMercanciaHoraSalida");
            horaAperturaDescarga = extras.getString("entregaMercanciaHora");

            rutaUploadFirmaRemitente = extras.getString("rutaUploadFirmaRemitente");
            extensionFirmaRemitente = extras.getString("extensionFirmaRemitente");
            rutaUploadFirmaDestinatario = extras.getString("rutaUploadFirmaDestinatario");
            extensionFirmaDestinatario = extras.getString("extensionFirmaDestinatario");
            rutaUploadFirmaTransportista = extras.getString("rutaUploadFirmaTransportista");
            extensionFirmaTransportista = extras.getString("extensionFirmaTransportista");

            ((TextView)findViewById(R.id.tv_num_cmr_albaran_detalles)).setText(numeroCmr);

            // estado from the extras is matched against the three status strings; any other value
            // leaves the label as the layout sets it.
            if(estado.equals(getResources().getString(R.string.finalizada_descarga))){
                ((TextView)findViewById(R.id.tv_estado_firma_cmr_detalles_albaran)).setText(getResources().getString(R.string.finalizada_descarga));
            }else if(estado.equals(getResources().getString(R.string.firma_proceso))){
                ((TextView)findViewById(R.id.tv_estado_firma_cmr_detalles_albaran)).setText(getResources().getString(R.string.firma_proceso));
            }else if(estado.equals(getResources().getString(R.string.pendiente))){
                // uploadRemitente was set to "" a few lines above, so on first display this branch
                // shows "pendiente"; onPostExecute later replaces the label from the server data.
                if(uploadRemitente.equals("firmado")){
                    ((TextView)findViewById(R.id.tv_estado_firma_cmr_detalles_albaran)).setText(getResources().getString(R.string.firma_proceso));
                }else{
                    ((TextView)findViewById(R.id.tv_estado_firma_cmr_detalles_albaran)).setText(getResources().getString(R.string.pendiente));
                }
            }
            ((TextView)findViewById(R.id.tv_albaran_relacionado_detalles)).setText(numeroAlbaran);
            ((TextView)findViewById(R.id.tv_origen_cmr_albaran)).setText(direccionOrigenCmr);
            ((TextView)findViewById(R.id.tv_destino_cmr_albaran)).setText(direccionDestinoCmr);
            ((TextView)findViewById(R.id.tv_indicaciones_utiles_albaran)).setText(indicaciones);
            ((TextView)findViewById(R.id.tv_instrucciones_remitente_albaran)).setText(instrucciones);
            ((TextView)findViewById(R.id.tv_fecha_entrega_cmr_albaran)).setText(cargaMercanciaFecha);
            ((TextView)findViewById(R.id.tv_hora_llegada_entrega_albaran)).setText(horaLlegadaCarga);
            ((TextView)findViewById(R.id.tv_hora_salida_entrega_albaran)).setText(horaSalidaCarga);
            ((TextView)findViewById(R.id.tv_hora_entrega_mercancia_albaran)).setText(horaAperturaDescarga);
        }

        // The views are looked up after the extras block because recargarVistaVanCmr and the click
        // handlers use these fields.
        imageViewRemitente = (ImageView) findViewById(R.id.imageView_remitente_albaran);
        imageViewDestinatario = (ImageView) findViewById(R.id.imageView_destinatario_albaran);
        imageViewTransportista = (ImageView) findViewById(R.id.imageView_transportista_albaran);
        firmadoRemitente = (LinearLayout) findViewById(R.id.layout_firmado_remitente_albaran);
        firmadoDestinatario = (LinearLayout) findViewById(R.id.layout_firmado_destinatario_albaran);
        firmadoDestinatario = (LinearLayout) findViewById(R.id.layout_firmado_destinatario_albaran);
        firmadoTransportista = (LinearLayout) findViewById(R.id.layout_firmado_transportista_albaran);
        btnFirmaRemitente = (Button) findViewById(R.id.btn_firma_remitente_albaran);
        btnFirmaDestinatario = (Button) findViewById(R.id.btn_firma_destinatario_albaran);
        btnFirmaTransportista = (Button) findViewById(R.id.btn_firma_transportista_albaran);

        // Kept in a field so each click can check the GPS provider before trying for a location.
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        // Sender button: with GPS off it only prompts to turn it on; with GPS on it sets the flag
        // to "espera", tries for a fix, and opens signing only if that try set the flag to "si".
        btnFirmaRemitente.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    Toast.makeText(getBaseContext(), getResources().getString(R.string.por_favor_active_gps), Toast.LENGTH_LONG).show();
                    ComunesTracking.activarGpsComun(DetallesCmrAlbaranActivity.this, context);
                }else{
                    // "espera" tells obtenerLatLongVanCarga to wait for a fix; without it the
                    // method reads once and never sets "si", so signing would not open on this
                    // click.
                    SharedPreferences.Editor editor = getSharedPreferences("Usuario", Context.MODE_PRIVATE).edit();
                    editor.putString("PosicionActualizada", "espera");
                    editor.apply();
                    //Obtenemos la coordenadas GPS
                    obtenerLatLongVanCarga();
                }

                // The check runs after the location attempt in the same click; if no fix was
                // reached the flag stays "espera" and the user has to press again.
                if(shared.getString("PosicionActualizada", "NO_EXISTE").equals("si")) {
                    realizarFirmaAlbaran("firma_remitente");
                }
            }
        });

        // Recipient button, with the same GPS gating and flag handling as the sender button,
        // launching signing as "firma_destinatario".
        btnFirmaDestinatario.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    Toast.makeText(getBaseContext(), getResources().getString(R.string.por_favor_active_gps), Toast.LENGTH_LONG).show();
                    ComunesTracking.activarGpsComun(DetallesCmrAlbaranActivity.this, context);
                }else{
                    SharedPreferences.Editor editor = getSharedPreferences("Usuario", Context.MODE_PRIVATE).edit();
                    editor.putString("PosicionActualizada", "espera");
                    editor.apply();
                    //Obtenemos la coordenadas GPS
                    obtenerLatLongVanCarga();
                }

                if(shared.getString("PosicionActualizada", "NO_EXISTE").equals("si")) {
                    realizarFirmaAlbaran("firma_destinatario");
                }
            }
        });

        // Carrier button, with the same GPS gating and flag handling, launching signing as
        // "firma_transportista".
        btnFirmaTransportista.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    Toast.makeText(getBaseContext(), getResources().getString(R.string.por_favor_active_gps), Toast.LENGTH_LONG).show();
                    ComunesTracking.activarGpsComun(DetallesCmrAlbaranActivity.this, context);
                }else{
                    SharedPreferences.Editor editor = getSharedPreferences("Usuario", Context.MODE_PRIVATE).edit();
                    editor.putString("PosicionActualizada", "espera");
                    editor.apply();
                    //Obtenemos la coordenadas GPS
                    obtenerLatLongVanCarga();
                }

                if(shared.getString("PosicionActualizada", "NO_EXISTE").equals("si")) {
                    realizarFirmaAlbaran("firma_transportista");
                }
            }
        });

        // Reacts only to download-complete broadcasts; it builds a query filtered by the id stored
        // in enCola when the PDF was queued.
        receiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();

                if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
                    long downloadId = intent.getLongExtra(
                            DownloadManager.EXTRA_DOWNLOAD_ID, 0);
                    DownloadManager.Query query = new DownloadManager.Query();
                    query.setFilterById(enCola);
                }
            }
        };
        // Registered for the life of the activity and removed in onDestroy.
        registerReceiver(receiver, new IntentFilter(
                DownloadManager.ACTION_DOWNLOAD_COMPLETE));


        // Pedimos los permisos del GPS si no los tenemos
        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        // Asks for fine location only when it is not yet granted; the answer arrives later, so the
        // GPS check below runs whether or not it is granted.
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[] {android.Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_LOCATION);
        }
        //Comprueba que el GPS este habilitado.
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            Toast.makeText(getBaseContext(), getResources().getString(R.string.por_favor_active_gps), Toast.LENGTH_LONG).show();
            // With GPS off the user is prompted to turn it on; with GPS on the tracking alarm
            // starts, and onResume starts it again on each return.
            ComunesTracking.activarGpsComun(this, context);
        }else{
            ComunesTracking.startAlarmManager(context);
        }
    }

    /**
     * Turns the three upload flags into a status text: all three "firmado" gives
     * finalizada_descarga, one or two give firma_proceso, none gives pendiente. Example: sender
     * and recipient signed, carrier not, gives firma_proceso.
     */
    private String obtenerEstadoFirmasCmrVan(){
        if(uploadDestinatario.equals("firmado") && uploadRemitente.equals("firmado") && uploadTransportista.equals("firmado")){
            return getResources().getString(R.string.finalizada_descarga);
        }else if(uploadDestinatario.equals("firmado") || uploadRemitente.equals("firmado") || uploadTransportista.equals("firmado")){
            return getResources().getString(R.string.firma_proceso);
        }else{
            return getResources().getString(R.string.pendiente);
        }
    }

    /**
     * Opens FirmaCmrAlbaranActivity for one signer, passing the CMR data, the signer name and the
     * coordinates read last.
     */
    private void realizarFirmaAlbaran(String nombreFirma){

        Intent i = new Intent(this, FirmaCmrAlbaranActivity.class);
        Bundle datosBundle = new Bundle();
        datosBundle.putString("numeroAlbaran",numeroAlbaran);
        datosBundle.putString("idVanCmr",idVanCmr);
        datosBundle.putString("numeroCmr",numeroCmr);
        datosBundle.putString("cifRemitente",cifRemitente);
        datosBundle.putString("nombreFirma",nombreFirma);
        // These are the values obtenerLatLongVanCarga stored just before this call in the same
        // click.
        datosBundle.putDouble("usuarioLatitud",latitudUsuario);
        datosBundle.putDouble("usuarioLongitud",longitudUsuario);
        // Resetting the flag to "no" means the next sign press must get a fresh fix before signing
        // opens again.
        SharedPreferences.Editor editor = getSharedPreferences("Usuario", Context.MODE_PRIVATE).edit();
        editor.putString("PosicionActualizada", "no");
        editor.apply();

        i.putExtras(datosBundle);
        startActivity(i);
    }
    //Obtenemos la informacion de las coordenadas del GPS
    private void obtenerLatLongVanCarga(){
        // A new Localizacion is made on each call; if it cannot get a location its settings alert
        // is shown and the stored coordinates keep their old values.
        localizacion = new Localizacion(context);
        if (localizacion.canGetLocation()) {
            latitudUsuario = localizacion.getLatitude();
            longitudUsuario = localizacion.getLongitude();
            // The wait and the "si" flag only happen when the click handler set "espera" first.
            if(shared.getString("PosicionActualizada", "NO_EXISTE").equals("espera")){

                int contador = 0;
                // Reads the location again up to 10000 times while both coordinates are exactly 0;
                // it stops as soon as either one is not 0.
                while (contador < 10000 && latitudUsuario == 0 && longitudUsuario == 0) {
                    showProgress(true);
                    latitudUsuario = localizacion.getLatitude();
                    longitudUsuario = localizacion.getLongitude();
                    contador++;
                }

                // Both coordinates must be non-zero to count as a fix. Example: latitude 40.4 with
                // longitude still 0 ends the loop but leaves the flag at "espera".
                if(latitudUsuario != 0 && longitudUsuario != 0){
                    SharedPreferences.Editor editor = getSharedPreferences("Usuario", Context.MODE_PRIVATE).edit();
                    editor.putString("PosicionActualizada", "si");
                    editor.apply();
                }
                showProgress(false);
            }
        }else {
            localizacion.showSettingsAlert();
        }
    }


    /**
     * Reloads the CMR on every resume, so returning from the signing screen shows the new
     * signature.
     */
    @Override
    protected void onResume() {
        super.onResume();
        //Establecemos el titulo de la activity
        tituloBarra.setText("CMR  " + numeroCmr);

        //Realizamos la peticion para cargar los datos del CMR.
        showProgress(true);
        // A new task is made on each resume because an AsyncTask can be executed only once;
        // onPostExecute and onCancelled clear the field.
        cargarVanCmrTask = new CargarVanCmrTask(idVanCmr);
        cargarVanCmrTask.execute();

        // Starts the tracking alarm again if GPS was turned on while the activity was in the
        // background.
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            ComunesTracking.startAlarmManager(context);
        }
    }

    /**
     * Called from onPostExecute with the furthest signing step reached; it shows the signature
     * images and the signed blocks up to that step and the button for the next signer.
     */
    public void recargarVistaVanCmr(String estadoFirma){

        // The status label follows the signatures just loaded.
        ((TextView)findViewById(R.id.tv_estado_firma_cmr_detalles_albaran)).setText(obtenerEstadoFirmasCmrVan());

        // Example: path "x/" and extension "png" give the download root, then
        // "x/firma_remitente.png".
        String urlFirmaRemitente = servidor_descarga_firma+rutaUploadFirmaRemitente+"firma_remitente."+extensionFirmaRemitente;
        String urlFirmaDestinatario = servidor_descarga_firma+rutaUploadFirmaDestinatario+"firma_destinatario."+extensionFirmaDestinatario;
        String urlFirmaTransportista = servidor_descarga_firma+rutaUploadFirmaTransportista+"firma_transportista."+extensionFirmaTransportista;

        // Each step shows every earlier signature again, because signatures are taken in order
        // sender, recipient, carrier.
        switch (estadoFirma){
            // Only makes the sender button visible; the other buttons and signed blocks keep
            // whatever visibility they already have.
            case "firma_pendiente":
                btnFirmaRemitente.setVisibility(View.VISIBLE);
                break;
            case "firma_remitente":
                mostrarFirmaVan(imageViewRemitente, urlFirmaRemitente);
                btnFirmaRemitente.setVisibility(View.GONE);
                btnFirmaDestinatario.setVisibility(View.VISIBLE);
                firmadoRemitente.setVisibility(View.VISIBLE);
                break;
            case "firma_destinatario":
                mostrarFirmaVan(imageViewRemitente, urlFirmaRemitente);
                mostrarFirmaVan(imageViewDestinatario, urlFirmaDestinatario);
                btnFirmaRemitente.setVisibility(View.GONE);
                btnFirmaDestinatario.setVisibility(View.GONE);
                btnFirmaTransportista.setVisibility(View.VISIBLE);
                firmadoRemitente.setVisibility(View.VISIBLE);
                firmadoDestinatario.setVisibility(View.VISIBLE);
                break;
            case "firma_transportista":
                mostrarFirmaVan(imageViewRemitente, urlFirmaRemitente);
                mostrarFirmaVan(imageViewDestinatario, urlFirmaDestinatario);
                mostrarFirmaVan(imageViewTransportista, urlFirmaTransportista);
                btnFirmaRemitente.setVisibility(View.GONE);
                btnFirmaDestinatario.setVisibility(View.GONE);
                btnFirmaTransportista.setVisibility(View.GONE);
                firmadoRemitente.setVisibility(View.VISIBLE);
                firmadoDestinatario.setVisibility(View.VISIBLE);
                firmadoTransportista.setVisibility(View.VISIBLE);
                break;
        }

    }

    /**
     * Each call starts its own download task, so images load in parallel and each lands in its own
     * ImageView.
     */
    private void mostrarFirmaVan(ImageView imageView, String urlFirma){
        new DownloadImageTask(imageView).execute(urlFirma);
    }

    /**
     * Switches between the progress spinner and the content layout, fading both on API 13 and up
     * and toggling visibility at once on older devices.
     */
    private void showProgress(final boolean show) {
        // Si la version de Android del dispositivo es honeycomb-mr2 o superior muestra la animacion
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            // Obtenemos el tiempo predeterminado de animacion corta.
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);
            // Hacemos al layout del contenido visible o invisible dependiendo del valor del parametro.
            listaCmrAlbaranView.setVisibility(show ? View.GONE : View.VISIBLE);
            // Con el metodo animate hacemos que el layout acabe siendo visible o invisible dependiendo de show con un cambio progresivo en el tiempo.
            listaCmrAlbaranView.animate().setDuration(shortAnimTime).alpha(
                    show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    listaCmrAlbaranView.setVisibility(show ? View.GONE : View.VISIBLE);
                }
            });
            // Y ahora hacemos el show contrario para el layout que muestra la barra de progreso
            mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
            mProgressView.animate().setDuration(shortAnimTime).alpha(
                    show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
                }
            });
        } else {
            // Si el dispositivo tiene Android inferior a 3.2 mostramos la barra de progreso
            // u ocultamos el contenido del Activity sin animaciones
            mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
            listaCmrAlbaranView.setVisibility(show ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Loads the CMR from the server off the main thread and, on the main thread, records which
     * signatures exist and refreshes the view.
     */
    public class CargarVanCmrTask extends AsyncTask<Void, Void, Pair<Respuesta, JSONArray>> {
        private final String miCmr;

        CargarVanCmrTask(String idCmr){
            miCmr = idCmr;
        }

        /**
         * Returns the response paired with its JSON array; the path ends with the CMR id given to
         * the constructor.
         */
        @Override
        protected Pair<Respuesta, JSONArray> doInBackground(Void... params) {
            //Pedimos al servidor los datos del CMR.
            return Peticiones.PeticionGET("/app/cargar-van-cmr-app/" + miCmr, getApplicationContext());
        }

        @Override
        protected void onPostExecute(final Pair<Respuesta, JSONArray> respuesta) {

            // Kept in the field so the loop below and any later reads use the same response.
            resultadoCmr = respuesta;

                try {
                    // Each array element overwrites the upload fields and calls
                    // recargarVistaVanCmr; with a single element the view is refreshed once.
                    for (int j = 0; j < resultadoCmr.second.length(); j++) {
                        jsonObjectCmr = resultadoCmr.second.getJSONObject(j);

                        // A signature counts as present when its upload object is not JSON null;
                        // its path, extension and creation date drive the image URL and date
                        // label.
                        if(!jsonObjectCmr.isNull("idUploadFirmaRemitente")){

                            uploadRemitente = "firmado";
                            rutaUploadFirmaRemitente = jsonObjectCmr.getJSONObject("idUploadFirmaRemitente").getString("ruta");
                            extensionFirmaRemitente = jsonObjectCmr.getJSONObject("idUploadFirmaRemitente").getString("extension");
                            fechaHoraFirmaRemitente = Util.convertirFecha(jsonObjectCmr.getJSONObject("idUploadFirmaRemitente").getString("creado"));
                            ((TextView)findViewById(R.id.fecha_firma_remitente_albaran)).setText(fechaHoraFirmaRemitente);

                            // A comment is shown only when its text is not "null"; otherwise the
                            // view keeps its earlier text.
                            if(!jsonObjectCmr.getString("comentarioRemitente").equals("null")){
                                String comentario = jsonObjectCmr.getString("comentarioRemitente");
                                ((TextView)findViewById(R.id.comentario_remitente_albaran)).setText(comentario);
                            }

                        }else{
                            uploadRemitente = "no_firmado";
                        }

                        if(!jsonObjectCmr.isNull("idUploadFirmaDestinatario")){

                            uploadDestinatario = "firmado";
                            rutaUploadFirmaDestinatario = jsonObjectCmr.getJSONObject("idUploadFirmaDestinatario").getString("ruta");
                            extensionFirmaDestinatario = jsonObjectCmr.getJSONObject("idUploadFirmaDestinatario").getString("extension");
                            fechaHoraFirmaDestinatario = Util.convertirFecha(jsonObjectCmr.getJSONObject("idUploadFirmaDestinatario").getString("creado"));
                            ((TextView)findViewById(R.id.fecha_firma_destinatario_albaran)).setText(fechaHoraFirmaDestinatario);

                            if(!jsonObjectCmr.getString("comentarioDestinatario").equals("null")){
                                String comentario = jsonObjectCmr.getString("comentarioDestinatario");
                                ((TextView)findViewById(R.id.comentario_destinatario_albaran)).setText(comentario);
                            }

                        }else{
                            uploadDestinatario = "no_firmado";
                        }

                        if(!jsonObjectCmr.isNull("idUploadFirmaTransportista")){
                            uploadTransportista = "firmado";
                            rutaUploadFirmaTransportista = jsonObjectCmr.getJSONObject("idUploadFirmaTransportista").getString("ruta");
                            extensionFirmaTransportista = jsonObjectCmr.getJSONObject("idUploadFirmaTransportista").getString("extension");
                            fechaHoraFirmaTransportista = Util.convertirFecha(jsonObjectCmr.getJSONObject("idUploadFirmaTransportista").getString("creado"));
                            ((TextView)findViewById(R.id.fecha_firma_transportita_albaran)).setText(fechaHoraFirmaTransportista);

                            if(!jsonObjectCmr.getString("comentarioTransportista").equals("null")){
                                String comentario = jsonObjectCmr.getString("comentarioTransportista");
                                ((TextView)findViewById(R.id.comentario_transportista_albaran)).setText(comentario);
                            }

                        }else{
                            uploadTransportista = "no_firmado";
                        }

                        // The step is the longest run of signatures in sender, recipient, carrier
                        // order. Example: recipient signed without sender falls through to
                        // "firma_pendiente", and all three signed gives "firma_transportista".
                        if(uploadRemitente.equals("firmado") && !uploadDestinatario.equals("firmado") && !uploadTransportista.equals("firmado")){
                            recargarVistaVanCmr("firma_remitente");

                        }else if(uploadDestinatario.equals("firmado") && uploadRemitente.equals("firmado") && !uploadTransportista.equals("firmado")){
                            recargarVistaVanCmr("firma_destinatario");

                        }else if(uploadTransportista.equals("firmado") && uploadRemitente.equals("firmado") && uploadDestinatario.equals("firmado")){
                            recargarVistaVanCmr("firma_transportista");
                        }else{
                            recargarVistaVanCmr("firma_pendiente");
                        }
                    }

                } catch (JSONException e) {
                    // A malformed field stops the loop at that point; fields and views already set
                    // are kept, and the progress view is still hidden below.
                    e.printStackTrace();
                }

            // Cleared so onResume can start a new task, then the progress view is swapped back for
            // the content.
            cargarVanCmrTask = null;
            showProgress(false);
        }

        /**
         * Also clears the field when the task is cancelled, so a later resume starts a new one.
         */
        @Override
        protected void onCancelled() {
            cargarVanCmrTask = null;
        }
    }

    @Override
    public void onDestroy(){
        try{
            // Any exception from unregistering is swallowed so super.onDestroy still runs.
            if(receiver != null)
                unregisterReceiver(receiver);
        }catch(Exception e){}
        super.onDestroy();
    }


    /**
     * Gets the CMR PDF for this CMR id and the stored user id; takes a View so it can be bound as
     * a click handler.
     */
    public void descargarCmrAlbaran(View v){
        String version = Build.VERSION.RELEASE;
        String codigoVersion = Build.VERSION.RELEASE;
        // Only Android release strings starting with "6." go through DownloadManager; every other
        // version hands the URL to an outside viewer.
        if(version.startsWith("6.")) {
            dm = (DownloadManager) this.getSystemService(Context.DOWNLOAD_SERVICE);
            // If "IdUsuario" is not stored, the literal "NO_EXISTE" becomes the last path segment.
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(servidor_descarga_van_cmr + idVanCmr + "/" + shared.getString("IdUsuario", "NO_EXISTE")));
            request.setTitle("CMR_" + numeroCmr + ".pdf");

            // The id is kept so the completion receiver can filter on this download.
            enCola = dm.enqueue(request);

            Intent i = new Intent();
            i.setAction(DownloadManager.ACTION_VIEW_DOWNLOADS);
            startActivity(i);
        }else{
            // Offers the PDF URL to any app that handles "application/pdf", through a chooser.
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setDataAndType(Uri.parse(servidor_descarga_van_cmr + idVanCmr + "/" + shared.getString("IdUsuario", "NO_EXISTE")), "application/pdf");
            // NO_HISTORY keeps the viewer out of the back stack once the user leaves it.
            i.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            startActivity(Intent.createChooser(i, "Open File"));
        }
    }

    /**
     * Downloads one signature image off the main thread and puts it in the ImageView given to the
     * constructor.
     */
    private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
        ImageView bmImage;

        public DownloadImageTask(ImageView bmImage) {
            this.bmImage = bmImage;
        }

        protected Bitmap doInBackground(String... urls) {
            String urldisplay = urls[0];
            Bitmap imagenFirma = null;
            // try-with-resources closes the stream whether or not decoding succeeds.
            try (InputStream in = new URL(urldisplay).openStream()) {
                imagenFirma = BitmapFactory.decodeStream(in);
            } catch (Exception e) {
                // Any failure is only logged; the task then returns null.
                Log.e("Error", e.getMessage());
                e.printStackTrace();
            }
            return imagenFirma;
        }

        /**
         * A null result clears the ImageView instead of keeping an older image.
         */
        protected void onPostExecute(Bitmap result) {
            bmImage.setImageBitmap(result);
        }
    }

}
