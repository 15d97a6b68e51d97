/*
 * Shows one CMR's details, loads its signature state from the server, and lets the user sign it as
 * sender, consignee and carrier in that order. onCreate copies the launching intent's extras into
 * fields and text views and wires the three sign buttons. Each tap sets "PosicionActualizada" to
 * "espera" in the "Usuario" preferences and calls obtenerLatLong, which polls a Localizacion until
 * it gets a non-zero position and then writes "si". With "si", realizarFirma opens the signing
 * screen with that position and writes "no". Every onResume runs CargarCmrTask, whose result
 * drives recargarVistaCmr to show the stored signatures and the next button; rutaCargarCmr,
 * servidorDescargaCmr and pantallaFirma are the points a subclass overrides.
 */
package com.selsatec.usuario.selsatec;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.AlarmManager;
import android.app.DownloadManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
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
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DetallesCmrActivity extends AppCompatActivity {

    /**
     * showProgress and showProgressGPS fade between these two views: the spinner is visible while
     * the details view is hidden, and the reverse.
     */
    private View mProgressView;
    private View listaCmrView;
    private TextView tituloBarra;

    Location location;

    //Firma
    private LinearLayout firmadoRemitente;
    private LinearLayout firmadoDestinatario;
    private LinearLayout firmadoTransportista;
    private ImageView imageViewRemitente;
    private ImageView imageViewDestinatario;
    private ImageView imageViewTransportista;
    private Button btnFirmaRemitente;
    private Button btnFirmaDestinatario;
    private Button btnFirmaTransportista;
    /**
     * Each of these is "" until CargarCmrTask has run, then "firmado" or "no_firmado", depending
     * on whether the server returned an upload object for that signature; recargarVistaCmr and its
     * caller read them to pick the state label and buttons.
     */
    private String uploadRemitente;
    private String uploadDestinatario;
    private String uploadTransportista;
    /**
     * Filled from each upload's "creado" value via Util.convertirFecha and shown under the
     * matching signature.
     */
    private String fechaHoraFirmaRemitente;
    private String fechaHoraFirmaDestinatario;
    private String fechaHoraFirmaTransportista;

    //Datos Cmr
    private String numeroCmr;
    /**
     * Appended to rutaCargarCmr() to load the CMR and to servidorDescargaCmr() to build the PDF
     * address.
     */
    private String idCmr;
    private String estado;
    private String cifRemitente;
    private String numeroRelacionado;
    private Bundle extras;
    private String direccionOrigenCmr;
    private String direccionDestinoCmr;
    private String instrucciones;
    private String indicaciones;
    private String fechaLlegadaCarga;
    private String horaLlegadaCarga;
    private String horaSalidaCarga;
    private String horaAperturaDescarga;
    private String tipo;
    /**
     * Route and extension of each stored signature image; they start from the intent extras and
     * are overwritten by CargarCmrTask when the server reports an upload. recargarVistaCmr joins
     * them as base + ruta + "firma_remitente." + extension; for ruta "cmr/7/" and extension "png",
     * that gives base + "cmr/7/firma_remitente.png".
     */
    private String rutaUploadFirmaRemitente;
    private String extensionFirmaRemitente;
    private String rutaUploadFirmaDestinatario;
    private String extensionFirmaDestinatario;
    private String rutaUploadFirmaTransportista;
    private String extensionFirmaTransportista;

    //Servidores
    private static String servidor_descarga_cmr = Util.servidor() + "/app/descargar-pdf-cmr-app/";
    /**
     * Ends in "/" so that the route read from the server can be appended directly.
     */
    private static String servidor_descarga_firma = Util.raizServidorUpload() + "/";

    /**
     * A coordinate of 0 means no fix yet: obtenerLatLong keeps polling while both are 0, and
     * realizarFirma sends these values to the signing screen.
     */
    private double latitudUsuario;
    private double longitudUsuario;
    private Localizacion localizacion;

    /**
     * Set in onCreate and returned by getInstace. Being static, it holds the most recently created
     * instance of this activity.
     */
    private static DetallesCmrActivity instancia;

    /**
     * Set by descargarCmr on the Android 6 path; enCola is the id that DownloadManager.enqueue
     * returned, and the receiver filters its query on it.
     */
    DownloadManager dm;
    private long enCola;

    //GPS Tracking
    private Context mContext;
    /**
     * Registered at the end of onCreate and unregistered in onDestroy.
     */
    BroadcastReceiver receiver;
    /**
     * Request code passed with the location permission request in onCreate.
     */
    private static final int REQUEST_LOCATION = 101;
    private AlarmManager alarmManager;
    private PendingIntent pendingIntent;
    private boolean currentlyTracking;
    private ImageView imagenGps;
    boolean isGPSEnabled = false;
    private static final int intervalInMinutes = 15;
    private Intent gpsTrackerIntent;
    private Context context;
    /**
     * Preferences file holding "currentlyTracking", "firstTimeLoadindApp" and "appID".
     */
    public static final String PREFS_NAME = "preferencias_gps";
    LocationManager locationManager;
    LocationManager locationManagerFirma;
    public static int REQUEST_CHECK_SETTINGS = 1;

    //Firma
    private CargarCmrTask cargarCmrTask = null;
    /**
     * Last response from the server: a Respuesta paired with the array of CMR objects that
     * onPostExecute walks.
     */
    private Pair<Respuesta, JSONArray> resultadoCmr = null;
    /**
     * The "Usuario" preferences: they hold "PosicionActualizada", the flag that links the sign
     * buttons, obtenerLatLong and realizarFirma, and "IdUsuario", which is used in the PDF
     * address.
     */
    SharedPreferences shared;
    JSONObject jsonObjectCmr;
    long ultimoCambiarImagen = 0;

    /**
     * Reads the CMR fields from the intent, fills the static texts, asks for location permission,
     * starts GPS tracking or prompts to enable GPS, wires the sign buttons and listens for
     * completed downloads. Signature state is filled in later by onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Returning false lets a WebView load every URL itself instead of handing it to another
        // app.
        class HelloWebViewClient extends WebViewClient {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return false;
            }
        }

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_detalles_cmr);
        // This is the same "Usuario" file that the click handlers edit through
        // getSharedPreferences, so values written there with apply are read back here at once.
        shared = this.getSharedPreferences("Usuario", Context.MODE_PRIVATE);
        context = this;

        // Inicializamos GPS en esta actividad
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        mContext = this;

        instancia = this;

        tituloBarra = (TextView) findViewById(R.id.txtViewTituloBarra);

        mProgressView = findViewById(R.id.detalles_cmr_progress);
        listaCmrView = findViewById(R.id.detalles_cmr_view);

        // Set to "" so the equals checks below cannot meet a null; they get real values only when
        // CargarCmrTask finishes.
        uploadRemitente = "";
        uploadDestinatario = "";
        uploadTransportista = "";

        //Recoger Datos Cmr del intent
        extras = getIntent().getExtras();

        // Without extras, every CMR field stays null and the text views keep the layout's text.
        if (extras != null) {
            idCmr = extras.getString("idCmr");
            numeroCmr = extras.getString("numeroCmr");
            estado = extras.getString("estadoFirmaCmr");
            numeroRelacionado = extras.getString("numeroRelacionado");
            cifRemitente = extras.getString("cifRemitente");
            direccionOrigenCmr = extras.getString("direccionOrigenCmr");
            direccionDestinoCmr = extras.getString("direccionDestinoCmr");
            indicaciones = extras.getString("indicacionesUtiles");
            instrucciones = extras.getString("instruccionesRemitente");
            fechaLlegadaCarga = extras.getString("cargaMercanciaFecha");
            horaLlegadaCarga = extras.getString("cargaMercanciaHoraLlegada");
            horaSalidaCarga = extras.getString("cargaMercanciaHoraSalida");
            horaAperturaDescarga = extras.getString("entregaMercanciaHora");
            rutaUploadFirmaRemitente = extras.getString("rutaUploadFirmaRemitente");
            extensionFirmaRemitente = extras.getString("extensionFirmaRemitente");
            rutaUploadFirmaDestinatario = extras.getString("rutaUploadFirmaDestinatario");
            extensionFirmaDestinatario = extras.getString("extensionFirmaDestinatario");
            rutaUploadFirmaTransportista = extras.getString("rutaUploadFirmaTransportista");
            extensionFirmaTransportista = extras.getString("extensionFirmaTransportista");

            tipo = extras.getString("tipo");

            TextView tv_num_cmr = (TextView) findViewById(R.id.tv_num_cmr_detalles);
            tv_num_cmr.setText(this.numeroCmr);

            // Si el estado del cmr es finalizado entonces muestra "FINALIZADO EN DESCARGA"
            if (estado.equals(getResources().getString(R.string.finalizada_descarga))) {
                TextView tv_estado_cmr = (TextView) findViewById(R.id.tv_estado_firma_cmr_detalles);
                tv_estado_cmr.setText(getResources().getString(R.string.finalizada_descarga));

            // Si el estado del cmr es firma en proceso muestra "FIRMA EN PROCESO"
            } else if (estado.equals(getResources().getString(R.string.firma_proceso))) {
                TextView tv_estado_cmr = (TextView) findViewById(R.id.tv_estado_firma_cmr_detalles);
                tv_estado_cmr.setText(getResources().getString(R.string.firma_proceso));
            } else if (estado.equals(getResources().getString(R.string.pendiente))) {

                // At this point uploadRemitente is still "", so this branch shows "pendiente". The
                // same check in recargarVistaCmr runs after loading and can show "firma en
                // proceso" instead.
                if (uploadRemitente.equals("firmado")) {
                    TextView tv_estado_cmr = (TextView) findViewById(R.id.tv_estado_firma_cmr_detalles);
                    tv_estado_cmr.setText(getResources().getString(R.string.firma_proceso));
                } else {
                    TextView tv_estado_cmr = (TextView) findViewById(R.id.tv_estado_firma_cmr_detalles);
                    tv_estado_cmr.setText(getResources().getString(R.string.pendiente));
                }

            }

            // Only the values "orden_carga" and "albaran" change this label. Any other tipo, or
            // none (the free CMR has no related document), leaves the layout's text as it is.
            if ("orden_carga".equals(tipo)) {
                TextView tv_relacionada = (TextView) findViewById(R.id.tv_relacionada);
                tv_relacionada.setText(R.string.orden_carga_relacionada);
            } else if ("albaran".equals(tipo)) {
                TextView tv_relacionada = (TextView) findViewById(R.id.tv_relacionada);
                tv_relacionada.setText(R.string.albaran_relacionado);
            }

            TextView tv_num_relacionado = (TextView) findViewById(R.id.tv_orden_carga_relacionada_detalles);
            tv_num_relacionado.setText(this.numeroRelacionado);

            TextView tv_origen_cmr = (TextView) findViewById(R.id.tv_origen_cmr);
            tv_origen_cmr.setText(direccionOrigenCmr);

            TextView tv_destino_cmr = (TextView) findViewById(R.id.tv_destino_cmr);
            tv_destino_cmr.setText(direccionDestinoCmr);

            TextView tv_indicaciones_cmr = (TextView) findViewById(R.id.tv_indicaciones_utiles);
            tv_indicaciones_cmr.setText(indicaciones);

            TextView tv_instrucciones_cmr = (TextView) findViewById(R.id.tv_instrucciones_remitente);
            tv_instrucciones_cmr.setText(instrucciones);

            TextView tv_fecha_entrega_cmr = (TextView) findViewById(R.id.tv_fecha_entrega_cmr);
            tv_fecha_entrega_cmr.setText(fechaLlegadaCarga);

            TextView tv_hora_salida_cmr = (TextView) findViewById(R.id.tv_hora_salida_entrega);
            tv_hora_salida_cmr.setText(horaSalidaCarga);

            TextView tv_hora_llegada_cmr = (TextView) findViewById(R.id.tv_hora_llegada_entrega);
            tv_hora_llegada_cmr.setText(horaLlegadaCarga);

            TextView tv_hora_mercancia_cmr = (TextView) findViewById(R.id.tv_hora_entrega_mercancia);
            tv_hora_mercancia_cmr.setText(horaAperturaDescarga);
        }

        // Pedimos permiso de localizacion si aun no lo tenemos
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        // requestPermissions returns at once, so the GPS checks below run before the user has
        // answered.
        if ( ActivityCompat.checkSelfPermission( this, android.Manifest.permission.ACCESS_FINE_LOCATION ) != PackageManager.PERMISSION_GRANTED ) {

            ActivityCompat.requestPermissions(this,new String[] {android.Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_LOCATION);
        }

        //Encender el GPS automaticamente
        if(!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)){
            // With GPS off, the user is asked to enable it and the tracking alarm is not started
            // here. onResume starts it once GPS is on.
            Toast.makeText(getBaseContext(), getResources().getString(R.string.por_favor_active_gps), Toast.LENGTH_LONG ).show();
            ComunesTracking.activarGpsComun(DetallesCmrActivity.this, context);
        }else{
            ComunesTracking.startAlarmManager(context);
        }

        imageViewRemitente = (ImageView) findViewById(R.id.imageView_remitente);
        imageViewDestinatario = (ImageView) findViewById(R.id.imageView_destinatario);
        imageViewTransportista = (ImageView) findViewById(R.id.imageView_transportista);

        firmadoRemitente = (LinearLayout) findViewById(R.id.layout_firmado_remitente);
        firmadoDestinatario = (LinearLayout) findViewById(R.id.layout_firmado_destinatario);
        firmadoTransportista = (LinearLayout) findViewById(R.id.layout_firmado_transportista);

        btnFirmaRemitente = (Button) findViewById(R.id.btn_firma_remitente);
        btnFirmaDestinatario = (Button) findViewById(R.id.btn_firma_destinatario);
        btnFirmaTransportista = (Button) findViewById(R.id.btn_firma_transportista);

        // Sender signature. With GPS off, the tap only prompts for GPS. With GPS on, it tries to
        // get a position and, in the same tap, opens the signing screen if that worked. If not,
        // the flag stays "espera" and a later tap tries again.
        btnFirmaRemitente.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if(!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)){
                    Toast.makeText(getBaseContext(), getResources().getString(R.string.por_favor_active_gps), Toast.LENGTH_LONG ).show();
                    ComunesTracking.activarGpsComun(DetallesCmrActivity.this, mContext);
                }else{
                    // obtenerLatLong polls only when the flag reads "espera", so it must be
                    // written before the call.
                    SharedPreferences.Editor editor = getSharedPreferences("Usuario", Context.MODE_PRIVATE).edit();
                    editor.putString("PosicionActualizada", "espera");
                    editor.apply();
                    obtenerLatLong();
                }

                // Pregunta si esta preparada la posicion.
                if(shared.getString("PosicionActualizada", "NO_EXISTE").equals("si")){
                    // The "si" written inside obtenerLatLong is already visible here, because
                    // apply updates the in-memory preferences before returning.
                    realizarFirma("firma_remitente");
                }

                SharedPreferences sharedGPS = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
                currentlyTracking = sharedGPS.getBoolean("currentlyTracking", false);

                // The first handler or onResume to run on a fresh preferences file stores a random
                // appID and clears the flag, so the id is created only once for as long as the
                // file exists.
                if (sharedGPS.getBoolean("firstTimeLoadindApp",true)) {
                    // The very first time loading the app we register the user id
                    SharedPreferences.Editor editor = sharedGPS.edit();
                    editor.putBoolean("firstTimeLoadindApp",false);
                    editor.putString("appID", UUID.randomUUID().toString());
                    editor.apply();
                }

            }
        });

        // Same flow as the sender button, opening the signing screen with "firma_destinatario".
        btnFirmaDestinatario.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if(!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)){
                    Toast.makeText(getBaseContext(), getResources().getString(R.string.por_favor_active_gps), Toast.LENGTH_LONG ).show();
                    ComunesTracking.activarGpsComun(DetallesCmrActivity.this, mContext);
                }else{
                    SharedPreferences.Editor editor = getSharedPreferences("Usuario", Context.MODE_PRIVATE).edit();
                    editor.putString("PosicionActualizada", "espera");
                    editor.apply();
                    obtenerLatLong();
                }

                // Pregunta si esta preparada la posicion.
                if(shared.getString("PosicionActualizada", "NO_EXISTE").equals("si")){
                    realizarFirma("firma_destinatario");
                }

                SharedPreferences sharedGPS = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
                currentlyTracking = sharedGPS.getBoolean("currentlyTracking", false);

                if (sharedGPS.getBoolean("firstTimeLoadindApp",true)) {
                    // The very first time loading the app we register the user id
                    SharedPreferences.Editor editor = sharedGPS.edit();
                    editor.putBoolean("firstTimeLoadindApp",false);
                    editor.putString("appID", UUID.randomUUID().toString());
                    editor.apply();
                }

            }
        });

        // Same flow again, for "firma_transportista".
        btnFirmaTransportista.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if(!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)){
                    Toast.makeText(getBaseContext(), getResources().getString(R.string.por_favor_active_gps), Toast.LENGTH_LONG ).show();
                    ComunesTracking.activarGpsComun(DetallesCmrActivity.this, mContext);
                }else{
                    SharedPreferences.Editor editor = getSharedPreferences("Usuario", Context.MODE_PRIVATE).edit();
                    editor.putString("PosicionActualizada", "espera");
                    editor.apply();
                    obtenerLatLong();
                }

                // Pregunta si esta preparada la posicion.
                if(shared.getString("PosicionActualizada", "NO_EXISTE").equals("si")){
                    realizarFirma("firma_transportista");
                }

                SharedPreferences sharedGPS = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
                currentlyTracking = sharedGPS.getBoolean("currentlyTracking", false);

                if (sharedGPS.getBoolean("firstTimeLoadindApp",true)) {
                    // The very first time loading the app we register the user id
                    SharedPreferences.Editor editor = sharedGPS.edit();
                    editor.putBoolean("firstTimeLoadindApp",false);
                    editor.putString("appID", UUID.randomUUID().toString());
                    editor.apply();
                }

            }
        });

        //Obtenemos el id del registro en modo long
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                //Comprobamos si el broadcast es de una descarga completada
                String action = intent.getAction();
                // The extra is read only for download-complete broadcasts, which is also the only
                // action the filter below lets through.
                if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
                    long referenceId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
                    //Creamos una consulta pidiendo al DownloadManager con el id obtenido
                    DownloadManager.Query query = new DownloadManager.Query();
                    query.setFilterById(enCola);
                }
            }
        };

        // Registered for the activity's whole life; onDestroy unregisters it.
        registerReceiver(receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));//Cuando la descarga se haya completado desde el DownloadManager, se hará un broadcast
    }

    // What the free CMR's details (DetallesCmrGratisActivity) change: where the CMR is loaded from,
    // where its PDF is, and which screen takes the signature.
    protected String rutaCargarCmr() {
        // CargarCmrTask appends the CMR id: for id "42", the request path is
        // "/app/cargar-cmr-app/42".
        return "/app/cargar-cmr-app/";
    }

    /**
     * descargarCmr appends the CMR id and the user id to this base.
     */
    protected String servidorDescargaCmr() {
        return servidor_descarga_cmr;
    }

    /**
     * realizarFirma opens this class as the signing screen.
     */
    protected Class<?> pantallaFirma() {
        return FirmaCmrActivity.class;
    }

    // Abre la pantalla de firma con los datos del cmr y la posicion del usuario.
    public void realizarFirma(String nombre){

        // nombre is one of "firma_remitente", "firma_destinatario" or "firma_transportista" and
        // tells the signing screen which signature it takes.
        Intent intent = new Intent(this, pantallaFirma());
        intent.putExtra("numeroRelacionado", numeroRelacionado);
        intent.putExtra("idCmr", idCmr);
        intent.putExtra("numeroCmr", numeroCmr);
        intent.putExtra("cifRemitente", cifRemitente);
        intent.putExtra("nombreFirma", nombre);
        intent.putExtra("usuarioLatitud", latitudUsuario);
        intent.putExtra("usuarioLongitud", longitudUsuario);
        // Setting the flag to "no" before leaving means the next tap has to get a fresh position;
        // a stale "si" cannot open the signing screen.
        SharedPreferences.Editor editor = getSharedPreferences("Usuario", Context.MODE_PRIVATE).edit();
        editor.putString("PosicionActualizada", "no");
        editor.apply();
        startActivity(intent);

    }


    /**
     * Returns the instance stored in onCreate, or null if no instance has been created yet.
     */
    public static DetallesCmrActivity getInstace(){
        return instancia;
    }


    /**
     * A new load starts on every resume, including the return from the signing screen, so a
     * signature just made shows up without any other trigger.
     */
    @Override
    protected void onResume() {
        super.onResume();

        //TextView Titulo Barra
        tituloBarra.setText("CMR  "+numeroCmr);

        // Hides the details until onPostExecute calls showProgress(false).
        showProgress(true);
        cargarCmrTask = new CargarCmrTask( idCmr );
        cargarCmrTask.execute();

        // Starts tracking here too, so a return from the GPS settings with GPS enabled begins
        // tracking.
        if(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)){
            ComunesTracking.startAlarmManager( mContext );
        }

        SharedPreferences sharedGPS = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedGPS.getBoolean("firstTimeLoadindApp",true)) {
            // The very first time loading the app we register the user id
            SharedPreferences.Editor editor = sharedGPS.edit();
            editor.putBoolean("firstTimeLoadindApp",false);
            editor.putString("appID", UUID.randomUUID().toString());
            editor.apply();
        }


    }

    @Override
    public void onDestroy(){
        // unregisterReceiver throws if the receiver is not registered. The exception is swallowed
        // so that super.onDestroy still runs.
        try{
            if(receiver!=null){
                unregisterReceiver(receiver);
            }
        }catch(Exception e){}
        super.onDestroy();
    }


    /**
     * Each call starts its own download, so every reload fetches the shown signature images again.
     */
    public void mostrarFirma(final ImageView imagen, final String url){

        new DownloadImageTask(imagen)
                .execute(url);

    }

    /**
     * Fetches an image on a background thread and sets it on the given view on the UI thread.
     */
    private class DownloadImageTask extends AsyncTask<String,Void,Bitmap> {
        ImageView bmImage;

        public DownloadImageTask(ImageView bmImage) {
            this.bmImage = bmImage;
        }

        /**
         * Any failure to open or decode leaves the result null, and onPostExecute then sets a null
         * bitmap, which clears the view.
         */
        protected Bitmap doInBackground(String... urls) {
            String urldisplay = urls[0];
            Bitmap imagenFirma = null;
            try {
                InputStream in = new URL(urldisplay).openStream();
                imagenFirma = BitmapFactory.decodeStream(in);
                in.close();
            } catch (Exception e) {
                Log.e("Error", e.getMessage());
                e.printStackTrace();
            }
            return imagenFirma;
        }

        /**
         * Runs on the UI thread, where the ImageView may be changed.
         */
        protected void onPostExecute(Bitmap result) {
            bmImage.setImageBitmap(result);
        }
    }

    // Dependiendo de la variable imagen la firma que haya sido ejecutada aparece como parametro
    public void recargarVistaCmr(String firma_capturada) {

        // Unlike the same check in onCreate, this one sees the uploadRemitente value that
        // CargarCmrTask has just set.
        if (estado.equals(getResources().getString(R.string.pendiente))) {

            if (uploadRemitente.equals("firmado")) {
                TextView tv_estado_cmr = (TextView) findViewById(R.id.tv_estado_firma_cmr_detalles);
                tv_estado_cmr.setText(getResources().getString(R.string.firma_proceso));
            } else {
                TextView tv_estado_cmr = (TextView) findViewById(R.id.tv_estado_firma_cmr_detalles);
                tv_estado_cmr.setText(getResources().getString(R.string.pendiente));
            }

        }

        // All three URLs are built on each call, even for signatures that are absent; only the
        // ones the matching case passes to mostrarFirma are fetched.
        String FIRMA_REMITENTE_URL = servidor_descarga_firma+rutaUploadFirmaRemitente+"firma_remitente."+extensionFirmaRemitente;
        String FIRMA_DESTINATARIO_URL = servidor_descarga_firma+rutaUploadFirmaDestinatario+"firma_destinatario."+extensionFirmaDestinatario;
        String FIRMA_TRANSPORTISTA_URL = servidor_descarga_firma+rutaUploadFirmaTransportista+"firma_transportista."+extensionFirmaTransportista;

        switch (firma_capturada) {

            case "firma_pendiente":
                btnFirmaRemitente.setVisibility(View.VISIBLE);
                break;
            case "firma_remitente":
                mostrarFirma(imageViewRemitente, FIRMA_REMITENTE_URL);

                btnFirmaRemitente.setVisibility(View.GONE);
                btnFirmaDestinatario.setVisibility(View.VISIBLE);

                firmadoRemitente.setVisibility(View.VISIBLE);
                break;
            case "firma_destinatario":
                mostrarFirma(imageViewRemitente, FIRMA_REMITENTE_URL);
                mostrarFirma(imageViewDestinatario, FIRMA_DESTINATARIO_URL);

                btnFirmaRemitente.setVisibility(View.GONE);
                btnFirmaDestinatario.setVisibility(View.GONE);
                btnFirmaTransportista.setVisibility(View.VISIBLE);

                firmadoRemitente.setVisibility(View.VISIBLE);
                firmadoDestinatario.setVisibility(View.VISIBLE);
                break;

            case "firma_transportista":
                mostrarFirma(imageViewRemitente, FIRMA_REMITENTE_URL);
                mostrarFirma(imageViewDestinatario, FIRMA_DESTINATARIO_URL);
                mostrarFirma(imageViewTransportista, FIRMA_TRANSPORTISTA_URL);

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
     * Takes a View so it can serve as a click handler; the PDF address is servidorDescargaCmr() +
     * idCmr + "/" + the stored "IdUsuario".
     */
    public void descargarCmr(View v){

        String versionAndroid = Build.VERSION.RELEASE;
        String versionAndroidCopia = Build.VERSION.RELEASE;

        // Si la version de android es la 6 descarga el archivo mediante DownloadManager
        if(versionAndroid.startsWith("6.")){
            dm = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
            //Creamos la petición pasándole la URI de descarga
            DownloadManager.Request peticion = new DownloadManager.Request(Uri.parse(servidorDescargaCmr()+idCmr+"/"+shared.getString("IdUsuario","NO_EXISTE")));
            //Personalizamos
            peticion.setTitle("CMR_"+numeroCmr+".pdf");
            //Comenzamos la descarga y la ponemos en cola
            enCola = dm.enqueue(peticion);
            //Nos vamos a la carpeta de descargas
            Intent i = new Intent();
            // The downloads list opens right after queuing, possibly while the file is still
            // downloading.
            i.setAction(DownloadManager.ACTION_VIEW_DOWNLOADS);
            //Inicio la actividad con el administrador de descargas
            startActivity(i);
        }else {
            // Para el resto de versiones de android.
            //Creamos un intent implicito para que el usuario seleccione como quiere ver su PDF
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // The viewer app gets the remote URL itself; FLAG_ACTIVITY_NO_HISTORY keeps it out of
            // the back stack, and the chooser lets the user pick the app.
            intent.setDataAndType(Uri.parse(servidorDescargaCmr() + idCmr+"/"+shared.getString("IdUsuario","NO_EXISTE")), "application/pdf");
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            startActivity(Intent.createChooser(intent, "Open File"));

        }

    }


    /**
     * show=true hides the details and shows the spinner; false does the reverse. Visibility is set
     * before the fade so the incoming view can be seen while it fades in, and again when the fade
     * ends so the final state holds.
     */
    private void showProgress(final boolean show) {
        // On Honeycomb MR2 we have the ViewPropertyAnimator APIs, which allow
        // for very easy animations. If available, use these APIs to fade-in
        // the progress spinner.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

            listaCmrView.setVisibility(show ? View.GONE : View.VISIBLE);
            listaCmrView.animate().setDuration(shortAnimTime).alpha(show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    listaCmrView.setVisibility(show ? View.GONE : View.VISIBLE);
                }
            });

            mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
            mProgressView.animate().setDuration(shortAnimTime).alpha(show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
                }
            });
        } else {
            // The ViewPropertyAnimator APIs are not available, so simply show
            // and hide the relevant UI components.
            mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
            listaCmrView.setVisibility(show ? View.GONE : View.VISIBLE);
        }
    }


    /**
     * Stores in fields the AlarmManager and a broadcast PendingIntent (request code 0, no flags)
     * aimed at GpsTrackerAlarmReceiver.
     */
    private void startAlarmManagerFirma() {
        Context context = getBaseContext();
        alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        gpsTrackerIntent = new Intent(context, GpsTrackerAlarmReceiver.class);
        pendingIntent = PendingIntent.getBroadcast(context, 0, gpsTrackerIntent, 0);
    }

    /**
     * Creates a new Localizacion on each call. If it cannot give a location, it shows the settings
     * alert, and the coordinates and the flag stay as they were.
     */
    private void obtenerLatLong() {

        localizacion = new Localizacion(mContext);

        if (localizacion.canGetLocation()) {
            latitudUsuario = localizacion.getLatitude();
            longitudUsuario = localizacion.getLongitude();

            // Polls only when a sign button has just set "espera"; with any other flag value, the
            // first reading is kept and the flag is left alone.
            if(shared.getString("PosicionActualizada","NO_EXISTE").equals("espera")){
                // Mientras esperamos, Bloqueamos la visualizacion hasta que se reciba lat y long.
                for(int intento=0; intento < 10000 && latitudUsuario==0 && longitudUsuario==0; intento++){
                    showProgress(true);
                    latitudUsuario = localizacion.getLatitude();
                    longitudUsuario = localizacion.getLongitude();
                }

                // Both coordinates must be non-zero to count as a fix. A reading of 40.4, 0 ends
                // the loop but leaves the flag at "espera", and this method then issues no
                // showProgress(false).
                if(latitudUsuario!=0 && longitudUsuario!=0){
                    SharedPreferences.Editor editor = getSharedPreferences("Usuario", Context.MODE_PRIVATE).edit();
                    editor.putString("PosicionActualizada", "si");
                    editor.apply();
                    showProgress(false);
                }
            }

        } else {

            //Muestra un mensaje si no puede conseguir la localizacion
            localizacion.showSettingsAlert();
        }

    }

    /**
     * Same toggling as showProgress, on the same two views.
     */
    private void showProgressGPS(final boolean show) {
        // On Honeycomb MR2 we have the ViewPropertyAnimator APIs, which allow
        // for very easy animations. If available, use these APIs to fade-in
        // the progress spinner.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

            listaCmrView.setVisibility(show ? View.GONE : View.VISIBLE);
            listaCmrView.animate().setDuration(shortAnimTime).alpha(show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    listaCmrView.setVisibility(show ? View.GONE : View.VISIBLE);
                }
            });

            mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
            mProgressView.animate().setDuration(shortAnimTime).alpha(show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);

                }
            });
        } else {
            // The ViewPropertyAnimator APIs are not available, so simply show
            // and hide the relevant UI components.
            mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
            listaCmrView.setVisibility(show ? View.GONE : View.VISIBLE);
        }
    }


    /******************************************************************************************************************************************/
    /********************************************************* INICIO TAREA FIRMA CMR *********************************************************/
    /**
     *
     * Tarea de carga de los datos del Cmr.
     */
    public class CargarCmrTask extends AsyncTask<Void, Void, Pair<Respuesta, JSONArray>> {

        /**
         * The CMR id captured when onResume creates the task.
         */
        private final String miCmr;

        CargarCmrTask(String miCmr) {
            this.miCmr = miCmr;
        }

        /**
         * Runs off the UI thread; Peticiones.PeticionGET performs the request.
         */
        @Override
        protected Pair<Respuesta, JSONArray> doInBackground(Void... params) {
            // Opcion GET para leer los datos del cmr.
            return Peticiones.PeticionGET( rutaCargarCmr() + miCmr, getApplicationContext());
        }

        /**
         * For each CMR object, it reads the three optional upload objects, stores their route,
         * extension and formatted date, shows the dates and non-null comments, and redraws the
         * buttons and images through recargarVistaCmr. An empty array updates nothing but still
         * hides the spinner.
         */
        @Override
        protected void onPostExecute(final Pair<Respuesta, JSONArray> resultado) {
            resultadoCmr = resultado;
            try {
                // Each element overwrites the upload fields and redraws, so with several elements
                // the last one decides the final view.
                for (int i=0; i<resultadoCmr.second.length(); i++) {
                    jsonObjectCmr = resultadoCmr.second.getJSONObject(i);

                    if(!jsonObjectCmr.isNull("idUploadFirmaRemitente")){
                        uploadRemitente = "firmado";
                        rutaUploadFirmaRemitente = jsonObjectCmr.getJSONObject("idUploadFirmaRemitente").getString("ruta");
                        extensionFirmaRemitente = jsonObjectCmr.getJSONObject("idUploadFirmaRemitente").getString("extension");
                        fechaHoraFirmaRemitente = Util.convertirFecha(jsonObjectCmr.getJSONObject("idUploadFirmaRemitente").getString("creado"));
                        TextView fecha_firma_remitente = (TextView) findViewById(R.id.fecha_firma_remitente);
                        fecha_firma_remitente.setText(fechaHoraFirmaRemitente);

                        // Comprueba los comentarios  si estan vacios o no, si no estan vacios los muestra.
                        if(!jsonObjectCmr.getString("comentarioRemitente").equals("null")){
                            String comentarioRemitente = jsonObjectCmr.getString("comentarioRemitente");
                            TextView comentario_firma_remitente = (TextView) findViewById(R.id.comentario_remitente);
                            comentario_firma_remitente.setText(comentarioRemitente);
                        }

                    } else {
                        uploadRemitente = "no_firmado";
                    }

                    if(!jsonObjectCmr.isNull("idUploadFirmaDestinatario")){
                        uploadDestinatario = "firmado";
                        rutaUploadFirmaDestinatario = jsonObjectCmr.getJSONObject("idUploadFirmaDestinatario").getString("ruta");
                        extensionFirmaDestinatario = jsonObjectCmr.getJSONObject("idUploadFirmaDestinatario").getString("extension");
                        fechaHoraFirmaDestinatario = Util.convertirFecha(jsonObjectCmr.getJSONObject("idUploadFirmaDestinatario").getString("creado"));
                        TextView fecha_firma_destinatario = (TextView) findViewById(R.id.fecha_firma_destinatario);
                        fecha_firma_destinatario.setText(fechaHoraFirmaDestinatario);

                        // Comprueba los comentarios  si estan vacios o no, si no estan vacios los muestra.
                        if(!jsonObjectCmr.getString("comentarioDestinatario").equals("null")){
                            String comentarioDestinatario = jsonObjectCmr.getString("comentarioDestinatario");
                            TextView comentario_firma_destinatario = (TextView) findViewById(R.id.comentario_destinatario);
                            comentario_firma_destinatario.setText(comentarioDestinatario);
                        }

                    } else {
                        uploadDestinatario = "no_firmado";
                    }

                    if(!jsonObjectCmr.isNull("idUploadFirmaTransportista")){
                        uploadTransportista = "firmado";
                        rutaUploadFirmaTransportista = jsonObjectCmr.getJSONObject("idUploadFirmaTransportista").getString("ruta");
                        extensionFirmaTransportista = jsonObjectCmr.getJSONObject("idUploadFirmaTransportista").getString("extension");
                        fechaHoraFirmaTransportista = Util.convertirFecha(jsonObjectCmr.getJSONObject("idUploadFirmaTransportista").getString("creado"));
                        TextView fecha_firma_transportista = (TextView) findViewById(R.id.fecha_firma_transportita);
                        fecha_firma_transportista.setText(fechaHoraFirmaTransportista);

                        // Comprueba los comentarios  si estan vacios o no, si no estan vacios los muestra.
                        if(!jsonObjectCmr.getString("comentarioTransportista").equals("null")){
                            String comentarioTransportista = jsonObjectCmr.getString("comentarioTransportista");
                            TextView comentario_firma_transportista = (TextView) findViewById(R.id.comentario_transportista);
                            comentario_firma_transportista.setText(comentarioTransportista);
                        }

                    } else {
                        uploadTransportista = "no_firmado";
                    }

                    // Pasamos la variable imagen a la funcion recargarVistaCmr() dependiendo de la imagen capturada manda una de las firmas contadas.
                    if(uploadRemitente.equals("firmado")&&!uploadDestinatario.equals("firmado")&&!uploadTransportista.equals("firmado")){
                        recargarVistaCmr("firma_remitente");
                    } else if(uploadDestinatario.equals("firmado")&&uploadRemitente.equals("firmado")&&!uploadTransportista.equals("firmado")){
                        recargarVistaCmr("firma_destinatario");
                    } else if(uploadTransportista.equals("firmado")&&uploadRemitente.equals("firmado")&&uploadDestinatario.equals("firmado")){
                        recargarVistaCmr("firma_transportista");
                    } else {
                        recargarVistaCmr("firma_pendiente");
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Runs whether or not parsing succeeded, so the details view always comes back after a
            // completed load.
            cargarCmrTask = null;
            showProgress(false);
        }

        @Override
        protected void onCancelled() {
            // Only the task reference is cleared; the spinner shown in onResume is left as it is.
            cargarCmrTask = null;
        }

    }
    /********************************************************** FIN TAREA FIRMA CMR ***********************************************************/
    /******************************************************************************************************************************************/

}
