/*
 * Shows one delivery note before signing: its addresses, dates and notes, the CMR details when one
 * exists, and the sender, recipient and carrier signature slots. onCreate reads the note from the
 * intent extras, wires the three sign buttons and starts location tracking. Each onResume runs
 * CargarVanAlbaranTask again; its onPostExecute parses the server JSON, fills the fields and calls
 * recargarVistaVanAlbaran, which downloads the existing signature images and shows the next sign
 * button. The sign buttons and obtenerLatLongVanCarga share the "PosicionActualizada" preference
 * ("espera", "si", "no"), and the signing screen opens only in a click where that flag reads "si".
 */
package com.selsatec.usuario.selsatec;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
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
 * Muestra el listado de las firmas.
 */
public class PrevioFirmaAlbaranActivity extends AppCompatActivity {

    public static final String PREFS_NAME = "preferencias_gps";
    long ultimoCambiarImagen = 0;
    /**
     * Becomes true when the server response carries a second array with the CMR. It gates the
     * carrier signature checks in onPostExecute and the carrier sign button in
     * recargarVistaVanAlbaran.
     */
    private boolean cmrGenerado = false;

    private TextView tituloBarra;
    private TextView tvDireccionOrigen;
    private TextView tvDireccionDestino;
    private TextView tvFechaCarga;
    private TextView tvFechaDescarga;
    private TextView tvObservacionesAlbaran;

    // Para las firmas.
    private ImageView imageViewRemitente;
    private ImageView imageViewTransportista;
    private ImageView imageViewDestinatario;
    private LinearLayout firmadoRemitente;
    private LinearLayout firmadoTransportista;
    private LinearLayout firmadoDestinatario;
    private Button btnFirmaRemitente;
    private Button btnFirmaTransportista;
    private Button btnFirmaDestinatario;
    private TextView tvFechaFirmaRemitente;
    private TextView tvFechaFirmaDestinatario;
    private TextView tvFechaFirmaTransportista;
    private String fechaHoraFirmaRemitente;
    private String fechaHoraFirmaDestinatario;
    private String fechaHoraFirmaTransportista;

    /**
     * The "Usuario" preferences. They hold "IdUsuario", which is used in the PDF URL, and the
     * "PosicionActualizada" flag passed between the click handlers, obtenerLatLongVanCarga and
     * realizarFirmaAlbaran.
     */
    SharedPreferences shared;


    /** Peticion GET */
    private CargarVanAlbaranTask cargarVanAlbaranTask = null;
    private View previoFirmaAlbaranView;
    private View mProgressView;
    /**
     * Stays null unless the response includes a CMR array, and every read of it in onPostExecute
     * is inside a cmrGenerado check.
     */
    private JSONObject jsonObjectCmr = null;
    private JSONObject jsonObjectAlbaran;

    // Las url desde donde se descargan los archivos.
    private static String servidor_descarga_cmr = Util.servidor() + "/app/descargar-pdf-cmr-app/";
    /**
     * Built once when the class loads. descargarAlbaran appends idAlbaran, "/" and the user id to
     * this base.
     */
    private static String servidor_descarga_van_albaran = Util.servidor() + "/app/descargar-pdf-van-albaran-app/";
    /**
     * A signature image URL is this base, the upload's ruta, a fixed file name, "." and the
     * extension. Because ruta is joined with no separator, it must already end where the file name
     * begins.
     */
    private static String servidor_descarga_firma = Util.raizServidorUpload() + "/";

    private String idAlbaran;
    private String idVanCmr;
    private String estadoFirmaAlbaran;
    private String numeroAlbaran;
    private String numeroCmr;
    private String cifRemitente;
    private String fechaInicioCarga;
    private String fechaInicioDescarga;
    private String direccionOrigen;
    private String cpOrigen;
    private String direccionDestino;
    private String cpDestino;
    private String observacionesAlbaran;
    private String matriculaVehiculo;
    private String matriculaRemolque;
    private String instruccionesRemitenteCmr;
    private String indicacionesUtilesCmr;
    /**
     * Each of these holds "firmado" or "no_firmado" and is set in onPostExecute before
     * recargarVistaVanAlbaran reads it. uploadTransportista is set only when a CMR was loaded.
     */
    private String uploadRemitente;
    private String uploadDestinatario;
    private String uploadTransportista;


    long ultimoCambiarImagenVanCmr = 0;

    // Para el CMR.
    private String referenciaOrdenCarga;
    private String fechaFinCarga;
    private String fechaFinDescarga;
    private String cargaMercanciaFecha;
    private String horaLlegadaCarga;
    private String horaSalidaCarga;
    private String horaAperturaDescarga;
    /**
     * Filled from the server only when the matching upload exists. They are read only in the
     * switch cases that are reached when that signature is present.
     */
    private String rutaUploadFirmaRemitente;
    private String rutaUploadFirmaDestinatario;
    private String rutaUploadFirmaTransportista;

    private String extensionFirmaRemitente;
    private String extensionFirmaDestinatario;
    /**
     * Extensions of the stored signature files, read from the server along with the ruta values
     * above.
     */
    private String extensionFirmaTransportista;

    // Para el GPS.
    private double latitudUsuario;
    /**
     * Filled by obtenerLatLongVanCarga and passed to FirmaAlbaranActivity. When both latitude and
     * longitude are exactly 0.0, the code treats that as having no fix.
     */
    private double longitudUsuario;

    private Context context;

    private Bundle extras;

    private Localizacion localizacion;
    LocationManager locationManager;
    LocationManager locationManagerAlbaran;
    BroadcastReceiver receiver;
    DownloadManager dm;
    /**
     * Download id returned by DownloadManager.enqueue in descargarAlbaran.
     */
    private long enCola;

    /**
     * Request code used when asking for the fine location permission.
     */
    private static final int REQUEST_LOCATION = 101;
    private boolean currentlyTracking;


    /**
     * Runs once per activity instance. Data that can change, namely signatures, CMR and status, is
     * loaded in onResume instead.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_previo_firma_albaran);

        shared = getSharedPreferences("Usuario", MODE_PRIVATE);
        context = this;

        tituloBarra = findViewById(R.id.txtViewTituloBarra);
        tvDireccionOrigen = findViewById(R.id.text_dir_origen_albaran_firma);
        tvDireccionDestino = findViewById(R.id.text_dir_detino_albaran_firma);
        tvFechaCarga = findViewById(R.id.text_fecha_carga_albaran_firma);
        tvFechaDescarga = findViewById(R.id.text_fecha_descarga_albaran_firma);
        tvObservacionesAlbaran = findViewById(R.id.tv_observaciones_albaran_firma);

        previoFirmaAlbaranView = findViewById(R.id.previo_firma_albaran_view);
        mProgressView = findViewById(R.id.previo_firma_albaran_progress);

        Bundle extras = getIntent().getExtras();
        // Without extras all these fields stay null, and the labels keep their layout text.
        if(extras != null) {
            idAlbaran = extras.getString("idAlbaran");
            idVanCmr = extras.getString("idVanCmr");
            numeroAlbaran = extras.getString("numeroAlbaran");
            direccionOrigen = extras.getString("direccionOrigen");
            cpOrigen = extras.getString("cpOrigen");
            direccionDestino = extras.getString("direccionDestino");
            cpDestino = extras.getString("cpDestino");
            fechaInicioCarga = extras.getString("inicioFechaHoraCarga");
            fechaInicioDescarga = extras.getString("inicioFechaHoraDescarga");
            observacionesAlbaran = extras.getString("observaciones");

            // Compared in recargarVistaVanAlbaran with the "pendiente" string resource to choose
            // the status label.
            estadoFirmaAlbaran = extras.getString("estadoFirmaAlbaran");

            tvDireccionOrigen.setText(direccionOrigen);
            tvDireccionDestino.setText(direccionDestino);
            tvFechaCarga.setText(fechaInicioCarga);
            tvFechaDescarga.setText(fechaInicioDescarga);
            tvObservacionesAlbaran.setText(observacionesAlbaran);
        }

        // Para las firmas.
        imageViewRemitente = findViewById(R.id.imageView_remitente_albaran_firma);
        imageViewDestinatario = findViewById(R.id.imageView_destinatario_albaran_firma);
        imageViewTransportista = findViewById(R.id.imageView_transportista_albaran_firma);
        firmadoRemitente = findViewById(R.id.layout_firmado_remitente_albaran_firma);
        firmadoDestinatario = findViewById(R.id.layout_firmado_destinatario_albaran_firma);
        firmadoTransportista = findViewById(R.id.layout_firmado_transportista_albaran_firma);
        btnFirmaRemitente = findViewById(R.id.btn_firma_remitente_albaran_firma);
        btnFirmaDestinatario = findViewById(R.id.btn_firma_destinatario_albaran_firma);
        btnFirmaTransportista = findViewById(R.id.btn_firma_transportista_albaran_firma);

        // This LocationManager is used by the button handlers. The one created further down is
        // used for tracking in onCreate and onResume.
        locationManagerAlbaran =(LocationManager) getSystemService(LOCATION_SERVICE);
        // Sender button. If GPS is off, it shows a toast and the enable prompt. Otherwise it sets
        // the flag to "espera" and polls for a position, and that poll sets the flag to "si" once
        // it gets a non-zero fix.
        btnFirmaRemitente.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean enabled = locationManagerAlbaran.isProviderEnabled(LocationManager.GPS_PROVIDER);

                if(!enabled) {
                    Toast.makeText(getBaseContext(), getResources().getString(R.string.por_favor_active_gps), Toast.LENGTH_LONG).show();
                    ComunesTracking.activarGpsComun(PrevioFirmaAlbaranActivity.this, context);
                }
                else {
                    getSharedPreferences("Usuario", MODE_PRIVATE).edit().putString("PosicionActualizada", "espera").apply();
                    obtenerLatLongVanCarga();
                }

                // The flag is read back in the same click. obtenerLatLongVanCarga runs
                // synchronously, and apply() updates the in-memory preferences at once, so "si" is
                // already visible here.
                if(shared.getString("PosicionActualizada", "NO_EXISTE").equals("si")){
                    realizarFirmaAlbaran("firma_remitente");
                }
            }
        });

        // Same flow as the sender button, but it opens the signing screen with
        // "firma_destinatario".
        btnFirmaDestinatario.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                boolean enabled = locationManagerAlbaran.isProviderEnabled(LocationManager.GPS_PROVIDER);

                if(!enabled) {
                    Toast.makeText(getBaseContext(), getResources().getString(R.string.por_favor_active_gps), Toast.LENGTH_LONG).show();
                    ComunesTracking.activarGpsComun(PrevioFirmaAlbaranActivity.this, context);
                }
                else {
                    getSharedPreferences("Usuario", MODE_PRIVATE).edit().putString("PosicionActualizada", "espera").apply();
                    obtenerLatLongVanCarga();
                }

                if(shared.getString("PosicionActualizada", "NO_EXISTE").equals("si")){
                    realizarFirmaAlbaran("firma_destinatario");
                }
            }
        });

        // Same flow again, with "firma_transportista". recargarVistaVanAlbaran makes this button
        // visible only when a CMR exists.
        btnFirmaTransportista.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                boolean enabled = locationManagerAlbaran.isProviderEnabled(LocationManager.GPS_PROVIDER);

                if(!enabled) {
                    Toast.makeText(getBaseContext(), getResources().getString(R.string.por_favor_active_gps), Toast.LENGTH_LONG).show();
                    ComunesTracking.activarGpsComun(PrevioFirmaAlbaranActivity.this, context);
                }
                else {
                    getSharedPreferences("Usuario", MODE_PRIVATE).edit().putString("PosicionActualizada", "espera").apply();
                    obtenerLatLongVanCarga();
                }

                if(shared.getString("PosicionActualizada", "NO_EXISTE").equals("si")){
                    realizarFirmaAlbaran("firma_transportista");
                }
            }
        });
        // ------
        // GPS
        // ------
        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);

        // The permission request is asynchronous, so the code below runs without waiting for the
        // user's answer.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_LOCATION);
        }

        // Tracking starts only when GPS is on. Otherwise the user is prompted to enable it, and
        // the next onResume retries.
        boolean enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

        if(!enabled) {
            Toast.makeText(this.getBaseContext(), getResources().getString(R.string.por_favor_active_gps), Toast.LENGTH_LONG).show();

            ComunesTracking.activarGpsComun(this, context);

        }
        else {
            ComunesTracking.startAlarmManager(context);
        }
    }

    /**
     * Runs on every return to the activity, including after FirmaAlbaranActivity finishes, so a
     * new signature shows up without restarting the screen.
     */
    @Override
    protected void onResume() {
        super.onResume();

        //-------------------------------------------------
        //----------------- PETICION GET ------------------
        //-------------------------------------------------
        tituloBarra.setText(numeroAlbaran);

        // Ocultamos la vista principal de la actividad y mostramos la rueda de progreso de carga.
        showProgress(true);

        // A new task is created on each resume, because an AsyncTask can run only once.
        // onPostExecute hides the spinner shown just above.
        cargarVanAlbaranTask = new PrevioFirmaAlbaranActivity.CargarVanAlbaranTask(idAlbaran);
        cargarVanAlbaranTask.execute();

        // Si el GPS está activado, arrancamos el tracking.
        boolean enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        if(enabled){
            ComunesTracking.startAlarmManager(context);
        }
    }

    /**
     * Rellenar los datos del CMR para el previo de firma
     * @param jsonObject datos del CMR
     */
    private void ponerDetallesCmrFirma(JSONObject jsonObject) {

        // If any key is missing, the exception stops the remaining reads, and those fields keep
        // their earlier values. The labels below are made visible in either case.
        try {
            numeroCmr = jsonObject.getString("numeroCmr");
            matriculaVehiculo = jsonObject.getString("matriculaVehiculo");
            matriculaRemolque = jsonObject.getString("matriculaRemolque");
            instruccionesRemitenteCmr = jsonObject.getString("instruccionesRemitente");
            indicacionesUtilesCmr = jsonObject.getString("indicacionesUtiles");
        } catch (Exception e) {
            e.printStackTrace();
        }

        // These rows are hidden in the layout and are revealed only when a CMR is loaded.
        findViewById(R.id.ln_num_cm_albaran_firma).setVisibility(View.VISIBLE);
        findViewById(R.id.ln_matricula_vehiculo_firma).setVisibility(View.VISIBLE);
        findViewById(R.id.ln_matricula_remolque_firma).setVisibility(View.VISIBLE);
        findViewById(R.id.ln_instrucciones_firma).setVisibility(View.VISIBLE);
        findViewById(R.id.ln_indicaciones_firma).setVisibility(View.VISIBLE);

        ( (TextView) findViewById(R.id.tv_num_cmr_albaran_firma) ).setText("CMR: ".concat(numeroCmr));
        ( (TextView) findViewById(R.id.tv_matricula_vehiculo_cmr_albaran_firma) ).setText(matriculaVehiculo);
        ( (TextView) findViewById(R.id.tv_matricula_remolque_cmr_albaran_firma) ).setText(matriculaRemolque);
        ( (TextView) findViewById(R.id.tv_instrucciones_remitente_cmr_albaran_firma) ).setText(instruccionesRemitenteCmr);
        ( (TextView) findViewById(R.id.tv_indicaciones_utiles_cmr_albaran_firma) ).setText(indicacionesUtilesCmr);
    }

    /**
     * Ver imagenes firmadas o botones para firmar.
     * @param nombreFirma ultima firma realizada
     */
    public void recargarVistaVanAlbaran(String nombreFirma){

        // Si el estado es "Pendiente" y está la firma del remitente --> "En proceso".
        if(estadoFirmaAlbaran.equals(getResources().getString(R.string.pendiente))){
            // The label changes only while the status passed in the extras equals the pending
            // resource. With the sender signature present it reads "in process", and without it,
            // "pending".
            if(uploadRemitente.equals("firmado")){
                ( (TextView) findViewById(R.id.tv_estado_firma_albaran) ).setText( getResources().getString(R.string.firma_proceso) );
            }else{
                ( (TextView) findViewById(R.id.tv_estado_firma_albaran) ).setText( getResources().getString(R.string.firma_pendiente) );
            }
        }

        // For example, if ruta is "x/" and the extension is "png", the sender URL ends with
        // "x/firma_remitente.png".
        String url_firma_remitente = servidor_descarga_firma + rutaUploadFirmaRemitente + "firma_remitente" + "." + extensionFirmaRemitente;
        String url_firma_destinatario = servidor_descarga_firma + rutaUploadFirmaDestinatario + "firma_destinatario" + "." + extensionFirmaDestinatario;
        String url_firma_transportista = servidor_descarga_firma + rutaUploadFirmaTransportista + "firma_transportista" + "." + extensionFirmaTransportista;

        // Each state shows the images of every signature made so far and reveals the next button.
        // Views not touched here keep their layout visibility, and any other value of nombreFirma
        // changes nothing.
        switch (nombreFirma) {
            case "firma_pendiente":
                // Falta la firma del remitente.
                btnFirmaRemitente.setVisibility(View.VISIBLE);

                break;
            case "firma_remitente":
                // Falta la firma del destinatario.
                mostrarFirmaVan(imageViewRemitente, url_firma_remitente);

                btnFirmaRemitente.setVisibility(View.GONE);
                btnFirmaDestinatario.setVisibility(View.VISIBLE);
                firmadoRemitente.setVisibility(View.VISIBLE);
                break;

            case "firma_destinatario":
                // Falta la firma del transportista.
                mostrarFirmaVan(imageViewRemitente, url_firma_remitente);
                mostrarFirmaVan(imageViewDestinatario, url_firma_destinatario);

                btnFirmaRemitente.setVisibility(View.GONE);
                btnFirmaDestinatario.setVisibility(View.GONE);
                        // Without a CMR the flow ends after the recipient signature, so the
                        // carrier button stays hidden.
                        if(cmrGenerado) {
                            btnFirmaTransportista.setVisibility(View.VISIBLE);
                        }

                firmadoRemitente.setVisibility(View.VISIBLE);
                firmadoDestinatario.setVisibility(View.VISIBLE);
                break;

            // This case is reached only with a CMR, because onPostExecute chooses it only inside
            // the cmrGenerado branch.
            case "firma_transportista":
                // Todas las firmas realizadas.
                mostrarFirmaVan(imageViewRemitente, url_firma_remitente);
                mostrarFirmaVan(imageViewDestinatario, url_firma_destinatario);
                mostrarFirmaVan(imageViewTransportista, url_firma_transportista);

                btnFirmaRemitente.setVisibility(View.GONE);
                btnFirmaDestinatario.setVisibility(View.GONE);
                btnFirmaTransportista.setVisibility(View.GONE);

                firmadoRemitente.setVisibility(View.VISIBLE);
                firmadoDestinatario.setVisibility(View.VISIBLE);
                firmadoTransportista.setVisibility(View.VISIBLE);
                break;
        }
    }

    // Mostrar imagen de la firma.
    private void mostrarFirmaVan(ImageView imageView, String url_firma){
        // Each call starts its own background download. The image appears when that download
        // finishes, so the three images can arrive in any order.
        DownloadImageTask downloadImageTask = new DownloadImageTask(imageView);
        downloadImageTask.execute(url_firma);
    }

    /**
     * Fetches one URL off the main thread and hands the decoded bitmap to the ImageView it was
     * built with.
     */
    private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
        ImageView bmImage;

        public DownloadImageTask(ImageView bmImage) {
            this.bmImage = bmImage;
        }

        protected Bitmap doInBackground(String... urls) {
            String urldisplay = urls[0];
            Bitmap imagenFirma = null;
            // Try-with-resources closes the stream. Any failure here is logged and leaves the
            // result null.
            try (InputStream in = new URL(urldisplay).openStream()) {
                // decodeStream returns null when the bytes are not an image it can decode.
                imagenFirma = BitmapFactory.decodeStream(in);
            } catch (Exception e) {
                Log.e("Error", e.getMessage());
                e.printStackTrace();
            }
            return imagenFirma;
        }

        protected void onPostExecute(Bitmap result) {
            // A null result clears the ImageView.
            bmImage.setImageBitmap(result);
        }
    }

    // Para realizar la firma de un albaran (remitente, destinatario o transportista).
    private void realizarFirmaAlbaran(String nombreFirma){

        // Carries the note and CMR ids, the signature slot and the position just captured to the
        // signing screen.
        Intent intent = new Intent(this, FirmaAlbaranActivity.class);

        intent.putExtra("numeroAlbaran", numeroAlbaran);
        intent.putExtra("idVanCmr", idVanCmr);
        intent.putExtra("idAlbaran", idAlbaran);
        intent.putExtra("numeroCmr", numeroCmr);
        intent.putExtra("cifRemitente", cifRemitente);
        intent.putExtra("nombreFirma", nombreFirma);
        intent.putExtra("usuarioLatitud", latitudUsuario);
        intent.putExtra("usuarioLongitud", longitudUsuario);

        // Resets the flag, so the next press has to capture a fresh position before the signing
        // screen opens again.
        getSharedPreferences("Usuario", MODE_PRIVATE).edit().putString("PosicionActualizada", "no").apply();
        startActivity(intent);
    }

    // Para almacenar la posicion exacta del vehículo al comenzar la carga.
    private void obtenerLatLongVanCarga() {
        // A new Localizacion is created on each call, and its first reading is taken at once.
        localizacion = new Localizacion(context);

        if (localizacion.canGetLocation()) {
            latitudUsuario = localizacion.getLatitude();
            longitudUsuario = localizacion.getLongitude();

            // Polling runs only when a button handler has just set "espera".
            if(shared.getString("PosicionActualizada", "NO_EXISTE").equals("espera")) {
                int contador = 0;

                // Busy-polls on the UI thread for up to 10000 reads while both coordinates are
                // exactly 0.0. showProgress is called on every pass.
                while (contador < 10000 && latitudUsuario == 0.0 && longitudUsuario == 0.0) {
                    showProgress(true);
                    latitudUsuario = localizacion.getLatitude();
                    longitudUsuario = localizacion.getLongitude();
                    contador++;
                }

                // Both coordinates must be non-zero. A fix where either one is exactly 0.0 leaves
                // the flag at "espera", so that click does not open the signing screen.
                if (latitudUsuario != 0.0 && longitudUsuario != 0.0) {
                    getSharedPreferences("Usuario", MODE_PRIVATE).edit().putString("PosicionActualizada", "si").apply();
                }
                // This hides the spinner even when no fix was found, which also reveals the main
                // view if the load task had hidden it.
                showProgress(false);
            }
        } else {
            // When Localizacion reports that it cannot get a location, no coordinates are read and
            // the flag stays at "espera".
            localizacion.showSettingsAlert();
        }
    }

    /**
     * Descargar el PDF del Van albaran.
     *
     * @param view vista pulsada
     */
    public void descargarAlbaran(View view) {
        // Both variables hold the same release string, and only releaseStr is read.
        String releaseStr = Build.VERSION.RELEASE;
        String OSVersionNumber = Build.VERSION.RELEASE;

        // Para la version Marshmallow.
        if(releaseStr.startsWith("6.")){
            dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);

            // The URL is the base, idAlbaran, "/" and the stored user id, or "NO_EXISTE" when no
            // id is stored.
            Uri uri = Uri.parse(servidor_descarga_van_albaran + idAlbaran + "/" + shared.getString("IdUsuario", "NO_EXISTE"));
            DownloadManager.Request request = new DownloadManager.Request(uri);

            request.setTitle("ALB_" + numeroAlbaran + ".pdf");
            // The enqueued file is titled "ALB_" plus the note number plus ".pdf".
            enCola = dm.enqueue(request);

            Intent intent = new Intent();
            intent.setAction(DownloadManager.ACTION_VIEW_DOWNLOADS);
            startActivity(intent);

        }else{
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.parse(servidor_descarga_van_albaran + idAlbaran + "/" + shared.getString("IdUsuario", "NO_EXISTE") ), "application/pdf");
            // NO_HISTORY keeps the viewer out of the back stack once the user leaves it.
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

            startActivity(Intent.createChooser(intent, "Open File"));
        }
    }

    //---------------------------------------------------------
    //----------------- Clase Peticion GET -------------------
    //---------------------------------------------------------
    public class CargarVanAlbaranTask extends AsyncTask<Void, Void, Pair<Respuesta, JSONArray>> {

        /**
         * The note id is captured when the task is built, so a later change to idAlbaran does not
         * affect a running request.
         */
        private final String miAlbaran;

        CargarVanAlbaranTask(String idAlbaran) { miAlbaran = idAlbaran; }

        @Override
        protected Pair<Respuesta, JSONArray> doInBackground(Void... voids) {
            // Runs on a background thread. Only the JSONArray half of the returned pair is used in
            // onPostExecute.
            Pair<Respuesta, JSONArray> albaranes = Peticiones.PeticionGET("/app/cargar-van-albaran-app/" + miAlbaran, getApplicationContext());

            return albaranes;
        }

        @Override
        protected void onPostExecute(final Pair<Respuesta, JSONArray> datos) {
            try {
                JSONArray albaranes = datos.second;

                // The layout of the response is: index 0 is an array holding the note object, and
                // the optional index 1 is an array holding the CMR object.
                if(albaranes.length() > 1) {
                    // Si hay cmr...

                    JSONArray arrayCmr = (JSONArray) albaranes.get(1);
                    // El CMR asociado al Albarán.
                    jsonObjectCmr = arrayCmr.getJSONObject(0);
                    // Replaces the idVanCmr received in the extras with the value from the server.
                    idVanCmr = jsonObjectCmr.getString("idVanCmr");
                    cmrGenerado = true;

                    ponerDetallesCmrFirma(jsonObjectCmr);
                }

                JSONArray arrayAlbaran = (JSONArray) albaranes.get(0);
                // Cogemos el albarán asociado.
                jsonObjectAlbaran = arrayAlbaran.getJSONObject(0);
                // Miramos si ya hay firma de remitente.
                if(!jsonObjectAlbaran.isNull("idUploadFirmaRemitente")){
                    uploadRemitente = "firmado";
                    rutaUploadFirmaRemitente = jsonObjectAlbaran.getJSONObject("idUploadFirmaRemitente").getString("ruta");
                    extensionFirmaRemitente = jsonObjectAlbaran.getJSONObject("idUploadFirmaRemitente").getString("extension");

                    fechaHoraFirmaRemitente = Util.convertirFecha(jsonObjectAlbaran.getJSONObject("idUploadFirmaRemitente").getString("creado"));
                    ((TextView) findViewById(R.id.fecha_firma_remitente_albaran_firma)).setText(fechaHoraFirmaRemitente);

                    // The comment is compared with the text "null", because getString turns a JSON
                    // null into that string.
                    if(!jsonObjectAlbaran.getString("comentarioRemitente").equals("null")) {
                        String comentarioRemitente = jsonObjectAlbaran.getString("comentarioRemitente");
                        ((TextView) findViewById(R.id.comentario_remitente_albaran_firma)).setText(comentarioRemitente);
                    }
                }else{
                    uploadRemitente = "no_firmado";
                }

                // Miramos si ya hay firma de destinatario.
                if(!jsonObjectAlbaran.isNull("idUploadFirmaDestinatario")){
                    uploadDestinatario = "firmado";
                    rutaUploadFirmaDestinatario = jsonObjectAlbaran.getJSONObject("idUploadFirmaDestinatario").getString("ruta");
                    extensionFirmaDestinatario = jsonObjectAlbaran.getJSONObject("idUploadFirmaDestinatario").getString("extension");

                    fechaHoraFirmaDestinatario = Util.convertirFecha(jsonObjectAlbaran.getJSONObject("idUploadFirmaDestinatario").getString("creado"));
                    ((TextView) findViewById(R.id.fecha_firma_destinatario_albaran_firma)).setText(fechaHoraFirmaDestinatario);

                    if(!jsonObjectAlbaran.getString("comentarioDestinatario").equals("null")) {
                        String comentarioDestinatario = jsonObjectAlbaran.getString("comentarioDestinatario");
                        ( (TextView) findViewById(R.id.comentario_destinatario_albaran_firma) ).setText(comentarioDestinatario);
                    }
                }else{
                    uploadDestinatario = "no_firmado";
                }

                // Miramos si ya hay firma de transportista.
                if(cmrGenerado) {
                    if (!jsonObjectCmr.isNull("idUploadFirmaTransportista")) {
                        uploadTransportista = "firmado";
                        rutaUploadFirmaTransportista = jsonObjectCmr.getJSONObject("idUploadFirmaTransportista").getString("ruta");
                        extensionFirmaTransportista = jsonObjectCmr.getJSONObject("idUploadFirmaTransportista").getString("extension");

                        fechaHoraFirmaTransportista = Util.convertirFecha(jsonObjectCmr.getJSONObject("idUploadFirmaTransportista").getString("creado"));
                        ((TextView) findViewById(R.id.fecha_firma_transportista_albaran_firma)).setText(fechaHoraFirmaTransportista);

                        if(!jsonObjectCmr.getString("comentarioTransportista").equals("null")) {
                            String comentarioTransportista = jsonObjectCmr.getString("comentarioTransportista");
                            ( (TextView) findViewById(R.id.comentario_transportista_albaran_firma) ).setText(comentarioTransportista);
                        }
                    } else {
                        uploadTransportista = "no_firmado";
                    }

                    // Depende de si hay firma o no.
                    if (uploadRemitente.equals("firmado") && !uploadDestinatario.equals("firmado") && !uploadTransportista.equals("firmado") ) {
                        // Json, firma_remitente.
                        recargarVistaVanAlbaran("firma_remitente");
                    } else if (uploadDestinatario.equals("firmado") && uploadRemitente.equals("firmado") && !uploadTransportista.equals("firmado")){
                        // FirmaDestinatario
                        recargarVistaVanAlbaran("firma_destinatario");
                    } else if (uploadTransportista.equals("firmado") && uploadRemitente.equals("firmado") && uploadDestinatario.equals("firmado")) {
                        // FirmaTransportista, sólo si hay CMR.
                        recargarVistaVanAlbaran("firma_transportista");
                    }else {
                        recargarVistaVanAlbaran("firma_pendiente");
                    }

                }else{

                    // Depende de si hay firma o no.
                    if (uploadRemitente.equals("firmado") && !uploadDestinatario.equals("firmado") ) {
                        // Json, firma_remitente.
                        recargarVistaVanAlbaran("firma_remitente");
                    } else if (uploadDestinatario.equals("firmado") && uploadRemitente.equals("firmado")){
                        // FirmaDestinatario
                        recargarVistaVanAlbaran("firma_destinatario");
                    }else {
                        recargarVistaVanAlbaran("firma_pendiente");
                    }
                }
            } catch (JSONException e) {
                // A JSONException stops parsing partway, leaving some fields filled. The spinner
                // is still hidden below.
                e.printStackTrace();
            }

            // Clears the reference and reveals the content, whether parsing succeeded or not.
            cargarVanAlbaranTask = null;
            showProgress(false);
        }

        @Override
        protected void onCancelled() {
            // The spinner is not hidden on cancellation, so it stays visible until another call
            // hides it.
            cargarVanAlbaranTask = null;
        }
    }

    /**
     * Cross-fades between the main view and the spinner. Passing true hides the content, and false
     * shows it.
     */
    private void showProgress(final boolean show) {
        // On Honeycomb MR2 we have the ViewPropertyAnimator APIs, which allow
        // for very easy animations. If available, use these APIs to fade-in
        // the progress spinner.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR2) {
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

            // Visibility is set before the fade starts and again when it ends, so the final state
            // holds even when the animation is skipped or interrupted.
            previoFirmaAlbaranView.setVisibility(show ? View.GONE : View.VISIBLE);
            previoFirmaAlbaranView.animate().setDuration(shortAnimTime).alpha(
                    show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    previoFirmaAlbaranView.setVisibility(show ? View.GONE : View.VISIBLE);
                }
            });

            mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
            mProgressView.animate().setDuration(shortAnimTime).alpha(
                    show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
                }
            });
        } else {
            // Las API ViewPropertyAnimator no están disponibles,
            // así que simplemente mostramos / ocultamos las vistas.
            mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
            // Without the animation APIs the swap is immediate and has the same final visibility.
            previoFirmaAlbaranView.setVisibility(show ? View.GONE : View.VISIBLE);
        }
    }
}
