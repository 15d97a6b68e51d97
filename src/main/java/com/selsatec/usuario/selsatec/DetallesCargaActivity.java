/*
 * Shows one load offer passed in as Intent extras and lets the user bid on it, confirm it at a
 * price, or open map, company, dialer and mail screens from it. onCreate copies the extras into
 * fields and views, starts three background tasks that fetch vehicle, goods and unloading types,
 * and wires up the map, bid and confirm controls. Both price dialogs store their layout in the
 * shared view field and end in attempPrecio. attempPrecio checks the price and starts
 * RealizarPujaTask or ConfirmarOfertaCargaTask; it turns the progress spinner on, and the task
 * turns it off. The "PeriodoPruebas" preference hides dates, contact data and the confirm button.
 */
package com.selsatec.usuario.selsatec;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The AsyncTask subclasses below are inner classes, so their callbacks write straight into this
 * activity's fields and views, such as the task references, the listaTipos pairs and the
 * jsonObject scratch field.
 */
public class DetallesCargaActivity extends AppCompatActivity {
    private Context context;
    /**
     * Spinner shown by showProgress(true) while a bid or confirmation request is running; it is
     * swapped with confirmarFormView.
     */
    private View mProgressView;
    /**
     * Main detail form, hidden while mProgressView is visible and shown again when a request
     * finishes or is cancelled.
     */
    private View confirmarFormView;
    private ImageView imagenMapa;
    private ImageView imagenPuja;
    private EditText editTextPrecioPuja;
    private EditText editTextPrecioConfirmacion;
    private EditText editTextNotasPuja;
    /**
     * Raw text of the bid price field, set by attempPrecio and then read by BtnAceptarPrecioPuja
     * to decide whether to close the dialog.
     */
    private String precioPuja;
    /**
     * Raw text of the confirmation price field; BtnAceptarPrecioConfirmacion reads it after
     * attempPrecio in the same way as precioPuja.
     */
    private String precioConfirmacion;
    private String notasPuja;
    /**
     * Holds the running bid task and is reset to null in onPostExecute and onCancelled, so a
     * non-null value means a bid request is still in flight.
     */
    private RealizarPujaTask realizarPujaTask = null;
    /**
     * Running confirmation task, or null once it finishes or is cancelled.
     */
    private ConfirmarOfertaCargaTask confirmarOferta = null;
    private static final int PERMISSION_REQUEST_CODE = 1;
    /**
     * "Usuario" preferences: they hold the trial flag "PeriodoPruebas" and the Nombre, Apellidos
     * and Telefono values that mandarMail puts in the message body.
     */
    SharedPreferences shared;
    private Button btnConfirmarCarga;
    private boolean confirmada;
    /**
     * Boxed flag read from the "cargaLigera" extra; it only picks the WebVan or WebTruck prefix of
     * the title.
     */
    private Boolean cargaLigera;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detalles_carga);
        context = this;
        // Publishes the newest instance through the static field, so getInstace returns whichever
        // DetallesCargaActivity ran onCreate last.
        instancia = this;
        shared = getSharedPreferences("Usuario", Context.MODE_PRIVATE);

        tituloBarra = (TextView) findViewById(R.id.txtViewTituloBarra);
        intentEmpresa = new Intent(this, DetallesEmpresaActivity.class);

        // Every offer field below is filled only when the launching Intent carries extras; the
        // rest of onCreate then uses whatever those fields hold.
        extras = getIntent().getExtras();
        if (extras != null) {
            idOfertaCarga = extras.getString("idOfertaCarga");
            direccionOrigen = extras.getString("direccionCarga");
            direccionDestino = extras.getString("direccionDescarga");
            latOrigen = extras.getDouble("latitudOrigen");
            longOrigen = extras.getDouble("longitudOrigen");
            latDestino = extras.getDouble("latitudDestino");
            longDestino = extras.getDouble("longitudDestino");
            fechaCarga = extras.getString("fechaCarga");
            fechaDescarga = extras.getString("fechaDescarga");
            longitud = extras.getString("longitud");
            distancia = extras.getString("distancia");
            duracion = extras.getString("duracion");
            peso = extras.getString("peso");
            volumen = extras.getString("volumen");
            altura = extras.getString("altura");
            anchura = extras.getString("anchura");
            precio = extras.getString("precio");
            nombre = extras.getString("nombreContacto");
            telefono = extras.getString("telefonoContacto");
            mail = extras.getString("mailContacto");
            empresa = extras.getString("empresaContacto");
            notas = extras.getString("notas");
            // Coordinates are read with getDouble, which gives 0.0 for a missing key, and they are
            // boxed into the Double fields that are later sent to MapsActivity.
            confirmada = extras.getBoolean("confirmada");
            cargaLigera = extras.getBoolean("cargaLigera");

            // Marcar las casillas de los requisitos de la oferta
            if (extras.getString("localizableGps").equals("true")) {
                // Each requirement arrives as the string "true" rather than a boolean extra. The
                // matching box is looked up only when it applies, and setChecked inverts the box's
                // current state instead of forcing it to true.
                checkLocalizableGps = (CheckBox) findViewById(R.id.check_localizable_gps);
                checkLocalizableGps.setChecked(!checkLocalizableGps.isChecked());
            }
            if (extras.getString("elevador").equals("true")) {
                checkElevador = (CheckBox) findViewById(R.id.check_elevador);
                checkElevador.setChecked(!checkElevador.isChecked());
            }
            if (extras.getString("choferes").equals("true")) {
                checkChoferes = (CheckBox) findViewById(R.id.check_choferes);
                checkChoferes.setChecked(!checkChoferes.isChecked());
            }
            if (extras.getString("mercanciasPeligrosas").equals("true")) {
                checkMercanciaPeligrosa = (CheckBox) findViewById(R.id.check_mercancia_peligrosa);
                checkMercanciaPeligrosa.setChecked(!checkMercanciaPeligrosa.isChecked());
            }
            if (extras.getString("intercambioEuropalets").equals("true")) {
                checkIntercambio = (CheckBox) findViewById(R.id.check_intercambio);
                checkIntercambio.setChecked(!checkIntercambio.isChecked());
            }
            if (extras.getString("subcontratar").equals("true")) {
                checkSubcontratar = (CheckBox) findViewById(R.id.check_subcontratar);
                checkSubcontratar.setChecked(!checkSubcontratar.isChecked());
            }
            if (extras.getString("cinchas").equals("true")) {
                checkCinchas = (CheckBox) findViewById(R.id.check_cinchas);
                checkCinchas.setChecked(!checkCinchas.isChecked());
            }
            if (extras.getString("escuadras").equals("true")) {
                checkEscuadras = (CheckBox) findViewById(R.id.check_escuadras);
                checkEscuadras.setChecked(!checkEscuadras.isChecked());
            }

            ((TextView) findViewById(R.id.textV_origen_carga)).setText(direccionOrigen);
            // Trial-period users see the origin address but not the loading date; the view is
            // removed with GONE so it takes no layout space.
            if (!shared.getBoolean("PeriodoPruebas", false)) {
                ((TextView) findViewById(R.id.textV_fecha_carga)).setText(fechaCarga);
            } else {
                findViewById(R.id.textV_fecha_carga).setVisibility(View.GONE);
            }

            ((TextView) findViewById(R.id.textV_destino_carga)).setText(direccionDestino);
            if (!shared.getBoolean("PeriodoPruebas", false)) {
                ((TextView) findViewById(R.id.textV_fecha_descarga)).setText(fechaDescarga);
            } else {
                findViewById(R.id.textV_fecha_descarga).setVisibility(View.GONE);
            }

            ((TextView) findViewById(R.id.textV_longitud)).setText(longitud);
            ((TextView) findViewById(R.id.textV_distancia)).setText(distancia);
            // duracion arrives in seconds and is turned into a days/hours/minutes text before
            // display; see transformarTiempo.
            duracionCalculada = transformarTiempo();
            ((TextView) findViewById(R.id.textV_duracion)).setText(duracionCalculada);
            ((TextView) findViewById(R.id.textV_peso)).setText(peso);
            ((TextView) findViewById(R.id.textV_volumen)).setText(volumen);
            ((TextView) findViewById(R.id.textV_altura)).setText(altura);
            ((TextView) findViewById(R.id.textV_anchura)).setText(anchura);
            ((TextView) findViewById(R.id.textV_precio)).setText(precio);
            ((TextView) findViewById(R.id.textv_notas)).setText(notas);

            // En periodo de pruebas no se muestran los datos de contacto
            if (!shared.getBoolean("PeriodoPruebas", false)) {
                ((TextView) findViewById(R.id.textV_empresa)).setText(empresa);
                ((TextView) findViewById(R.id.textV_contacto)).setText(nombre);
                ((TextView) findViewById(R.id.textV_telefono)).setText(telefono);
                ((TextView) findViewById(R.id.textV_mail)).setText(mail);
            } else {
                // The whole contact block is removed at once in the trial period. This matches the
                // hidden dates and the hidden confirm button further down.
                findViewById(R.id.caja_datos_contacto).setVisibility(View.GONE);
            }
        }

        // The title is a fixed prefix plus "C" plus the offer id. For example, id "57" on a heavy
        // load gives "WebTruck ID: C57".
        if (cargaLigera) {
            tituloBarra.setText("WebVan ID: C" + idOfertaCarga);
        } else {
            tituloBarra.setText("WebTruck ID: C" + idOfertaCarga);
        }

        // The three lookups run in parallel as separate AsyncTasks. Each one fills its own
        // TextView when it returns, so the order in which they complete does not matter.
        listaTiposVehiculoTask = new TiposVehiculoTask(idOfertaCarga);
        listaTiposVehiculoTask.execute();
        listaTiposMercanciaTask = new TiposMercanciaTask(idOfertaCarga);
        listaTiposMercanciaTask.execute();
        listaTiposDescargaTask = new TiposDescargaTask(idOfertaCarga);
        listaTiposDescargaTask.execute();

        ((TextView) findViewById(R.id.textV_empresa)).setMovementMethod(LinkMovementMethod.getInstance());
        myTvTelefono = (TextView) findViewById(R.id.textV_telefono);
        mProgressView = findViewById(R.id.detalles_progress);
        confirmarFormView = findViewById(R.id.detalles_carga_form);

        imagenMapa = (ImageView) findViewById(R.id.icono_go_to_carga);

        // Sends the offer to MapsActivity as three parallel lists: lat/lon pairs stored flat
        // (index 2i and 2i+1), the address at index i, and the point type at index i. Origin is
        // entry 0 and destination is entry 1.
        imagenMapa.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(DetallesCargaActivity.this, MapsActivity.class);

                // The lists are recreated on every tap, so repeated taps never add duplicate
                // points.
                arrayDireccionesOferta = new ArrayList<String>();
                arrayTiposPuntoOferta = new ArrayList<String>();
                arrayLatLonOferta = new ArrayList<Double>();

                arrayLatLonOferta.add(latOrigen);
                arrayLatLonOferta.add(longOrigen);
                arrayLatLonOferta.add(latDestino);
                arrayLatLonOferta.add(longDestino);

                arrayDireccionesOferta.add(direccionOrigen);
                arrayDireccionesOferta.add(direccionDestino);

                arrayTiposPuntoOferta.add("carga");
                arrayTiposPuntoOferta.add("descarga");

                intent.putExtra("miListaDirecciones", arrayDireccionesOferta);
                intent.putExtra("miListaTipoPunto", arrayTiposPuntoOferta);
                intent.putExtra("miListaLatLon", arrayLatLonOferta);

               startActivity(intent);
            }
        });

        imagenPuja = (ImageView) findViewById(R.id.icono_puja);

        // Opens the bid dialog. Its layout is kept in the shared view field so attempPrecio can
        // read the price and notes fields from it.
        imagenPuja.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);

                LayoutInflater inflater = LayoutInflater.from(context);

                view = inflater.inflate(R.layout.dialog_realizar_puja, null);

                builder.setTitle(getResources().getString(R.string.realizar_puja));

                // The positive button is given an empty handler here only so that AlertDialog
                // creates the button. Its real listener is set after show().
                builder.setView(view).setPositiveButton(R.string.aceptar, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogo1, int id) {

                    }
                });

                builder.setNegativeButton(R.string.cancelar, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogo1, int id) {
                        dialogo1.cancel();
                    }
                });

                final AlertDialog dialog = builder.create();

                dialog.show();

                // getButton returns the button only after show(). Replacing its click listener
                // stops AlertDialog from closing the dialog on its own, so the dialog stays open
                // when the price is empty.
                Button btnAceptarPuja = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                btnAceptarPuja.setOnClickListener(new DetallesCargaActivity.BtnAceptarPrecioPuja(dialog));
            }

        });

        btnConfirmarCarga = (Button) findViewById(R.id.btn_confirmar_carga);

        // Outside the trial period the confirm button opens a price dialog built the same way as
        // the bid dialog; in the trial it is removed from the layout.
        if (!shared.getBoolean("PeriodoPruebas", false)) {
            btnConfirmarCarga.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);

                    LayoutInflater inflater = LayoutInflater.from(context);

                    // This overwrites the same view field the bid dialog uses, so attempPrecio
                    // always reads from the most recently opened dialog.
                    view = inflater.inflate(R.layout.dialog_confirmar_carga, null);

                    builder.setTitle(getResources().getString(R.string.confirmacion));

                    builder.setView(view).setPositiveButton(R.string.aceptar, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogo1, int id) {

                        }
                    });

                    builder.setNegativeButton(R.string.cancelar, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogo1, int id) {
                            dialogo1.cancel();
                        }
                    });

                    final AlertDialog dialog = builder.create();

                    dialog.show();

                    Button btnAceptarConfirmacion = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                    // Same pattern as the bid dialog: the listener is replaced after show() so the
                    // dialog closes only after validation passes.
                    btnAceptarConfirmacion.setOnClickListener(new DetallesCargaActivity.BtnAceptarPrecioConfirmacion(dialog));
                }
            });
        } else {
            btnConfirmarCarga.setVisibility(View.GONE);
        }

        // obtencion servicio localizacion y comprobacion permiso --->> para API 23+
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        // Fine location permission is requested with code REQUEST_LOCATION when it is missing. The
        // GPS provider check below runs straight away, whatever the user answers.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_LOCATION);
        }

        // With GPS off the user gets a toast and is handed to ComunesTracking.activarGpsComun.
        // With GPS on, ComunesTracking.startAlarmManager is called directly. onResume repeats the
        // second call.
        if( !locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ) {
            Toast.makeText(getBaseContext(), getResources().getString(R.string.por_favor_active_gps), Toast.LENGTH_LONG).show();
            ComunesTracking.activarGpsComun(this , context);
        } else {
            ComunesTracking.startAlarmManager(context);
        }
    }

    /**
     * Valida el precio introducido en el dialogo y, si es correcto,
     * lanza la puja o la confirmacion de la carga.
     *   precio : "puja" o "confirmacion"
     */
    private void attempPrecio(String precio) {
        // Reseteando errores para el precio
        EditText precioEditTextError = null;
        // focusView and cancel follow the usual form-validation pattern: the first invalid field
        // gets focus and nothing is sent.
        View focusView = null;
        boolean cancel = false;

        // The argument picks which dialog field is read. Only "puja" and "confirmacion" set
        // precioEditTextError; any other value leaves it null.
        if (precio.equals("puja")) {
            // Entrar por puja
            editTextPrecioPuja = (EditText) view.findViewById(R.id.et_precio_puja);
            precioPuja = editTextPrecioPuja.getText().toString();
            precioEditTextError = editTextPrecioPuja;
        } else if (precio.equals("confirmacion")) {
            // Entrar si se confirma --> tipo confirmacion
            editTextPrecioConfirmacion = (EditText) view.findViewById(R.id.et_precio_confirmacion);
            precioConfirmacion = editTextPrecioConfirmacion.getText().toString();
            precioEditTextError = editTextPrecioConfirmacion;
        }

        // The error is cleared first so that a previous "campos_no_validos" message disappears
        // once the user types a price and tries again.
        precioEditTextError.setError(null);
        // The only check is for empty text. Any non-empty string, such as "12,5", is sent to the
        // server unchanged.
        if (TextUtils.isEmpty(precioEditTextError.getText().toString())) {
            precioEditTextError.setError(getString(R.string.campos_no_validos));
            focusView = precioEditTextError;
            cancel = true;
        }

        if (cancel) {
            focusView.requestFocus();
        } else {
            if (precio.equals("puja")) {
                editTextNotasPuja = (EditText) view.findViewById(R.id.et_notas_puja);
                notasPuja = editTextNotasPuja.getText().toString();
                // The bid notes are read only after the price check passes. They go to the task
                // with the offer id and the price text.
                realizarPujaTask = new RealizarPujaTask(idOfertaCarga, precioPuja, notasPuja);
                realizarPujaTask.execute((Void) null);
                // The spinner is shown right after execute(); the task's onPostExecute or
                // onCancelled hides it again.
                showProgress(true);
            } else if (precio.equals("confirmacion")) {
                // The confirmation price is read again from the same field that was just checked,
                // so it matches the value that passed the empty-text check.
                precioConfirmacion = editTextPrecioConfirmacion.getText().toString();
                confirmarOferta = new ConfirmarOfertaCargaTask(idOfertaCarga, precioConfirmacion);
                confirmarOferta.execute((Void) null);
                showProgress(true);
            }
        }
    }

    /**
     * @return instancia actual de la actividad
     */
    public static DetallesCargaActivity getInstace(){
        // Returns the static reference set in onCreate, or null if no instance has been created in
        // this process yet.
        return instancia;
    }


   @Override
    protected void onResume() {
        super.onResume();

       // Restarts tracking through ComunesTracking each time the screen returns with GPS enabled,
       // for example after the user was sent to turn GPS on.
       if( locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ) {
           ComunesTracking.startAlarmManager(context);
       }

       // Uses a separate "preferencias_gps" file, not the "Usuario" preferences.
       SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
       boolean firstTime = prefs.getBoolean("firstTimeLoadindApp", true);

       // A missing flag reads as true, so the first resume on a fresh install writes a random UUID
       // under "appID" and sets the flag to false. Later resumes leave appID unchanged.
       if (firstTime == true) {
           SharedPreferences.Editor editor = prefs.edit();
           editor.putBoolean("firstTimeLoadindApp", false);
           editor.putString("appID", UUID.randomUUID().toString());
           // apply() writes asynchronously; the in-memory preferences already return the new
           // values as soon as it returns.
           editor.apply();
       }
    }

    /**
     * Root of the most recently inflated dialog layout, for either a bid or a confirmation;
     * attempPrecio looks up its EditTexts here.
     */
    View view;
    LocationManager locationManager;
    public BaseAdapter adaptador;
    private Bundle extras;
    private ListView lv;
    private Intent callIntent;
    private Intent mailIntent;
    private Intent intentEmpresa;
    private TextView myTvTelefono;
    /**
     * Scratch object reused by all three type tasks while they walk their JSON arrays. Their
     * onPostExecute methods all run on the main thread, so they never use it at the same time.
     */
    JSONObject jsonObject;
    private String nombre;
    private String telefono;
    private String mail;
    private String empresa;
    private String notas;
    private String precio;
    private String peso;
    private String volumen;
    private String altura;
    private String anchura;
    private String fechaCarga;
    private String fechaDescarga;
    private String direccionOrigen;
    private String direccionDestino;
    private String longitud;
    private String distancia;
    private String nombreEmpresa;
    private String webEmpresa;
    private String contactoEmpresa;
    private String direccionEmpresa;
    private String ciudadEmpresa;
    private String cpEmpresa;
    private String paisEmpresa;
    private String telefonoEmpresa;
    private String mailEmpresa;
    private TiposVehiculoTask listaTiposVehiculoTask = null;
    /**
     * Last offer-specific vehicle-type response; the Respuesta part is not checked before the
     * array is read.
     */
    private Pair<Respuesta, JSONArray> listaTiposVehiculo = null;
    private TiposMercanciaTask listaTiposMercanciaTask = null;
    private Pair<Respuesta, JSONArray> listaTiposMercancia = null;
    private TiposDescargaTask listaTiposDescargaTask = null;
    private Pair<Respuesta, JSONArray> listaTiposDescarga = null;
    private String faxEmpresa;
    private String idOfertaCarga;
    private Double latOrigen;
    private Double longOrigen;
    private Double latDestino;
    private Double longDestino;
    /**
     * Built fresh by the map click handler: four values, origin lat, origin lon, destination lat,
     * destination lon.
     */
    private ArrayList<Double> arrayLatLonOferta= null;
    private ArrayList<String> arrayDireccionesOferta= null;
    private ArrayList<String> arrayTiposPuntoOferta= null;
    private CheckBox checkLocalizableGps;
    private CheckBox checkElevador;
    private CheckBox checkChoferes;
    private CheckBox checkMercanciaPeligrosa;
    private CheckBox checkIntercambio;
    private CheckBox checkSubcontratar;
    private CheckBox checkCinchas;
    private CheckBox checkEscuadras;
    private String duracion;
    private String duracionCalculada;
    long ultimoCambiarImagen = 0L;
    /**
     * Preferences file name used by onResume for the first-launch flag and appID.
     */
    public static final String PREFS_NAME = "preferencias_gps";

    private TextView tituloBarra;

    /**
     * Request code passed with the fine-location permission request in onCreate.
     */
    private static final int REQUEST_LOCATION = 101;        // Codigo de Localizacion

    private static DetallesCargaActivity instancia;

    public DetallesCargaActivity(){}

    public void obtenerYenviarDetallesEmpresa(View view) {
        // The company data is read from the extras on every call. If there are no extras, the
        // company screen starts with no extras at all.
        if(extras != null ){
            contactoEmpresa = extras.getString("nombreContacto");
            direccionEmpresa = extras.getString("empresaDireccion");
            ciudadEmpresa = extras.getString("empresaCiudad");
            cpEmpresa = extras.getString("empresaCp");
            paisEmpresa = extras.getString("empresaPais");
            telefonoEmpresa = extras.getString("empresaTelefono");
            mailEmpresa = extras.getString("empresaMail");
            faxEmpresa = extras.getString("empresaFax");

            // intentEmpresa is created once in onCreate and reused, so putExtra overwrites the
            // same keys on each call rather than adding new ones.
            intentEmpresa.putExtra("nombreEmpresa",empresa);
            intentEmpresa.putExtra("nombreContacto",contactoEmpresa);
            intentEmpresa.putExtra("direccionEmpresa",direccionEmpresa);
            intentEmpresa.putExtra("ciudadEmpresa",ciudadEmpresa);
            intentEmpresa.putExtra("cpEmpresa",cpEmpresa);
            intentEmpresa.putExtra("paisEmpresa",paisEmpresa);
            intentEmpresa.putExtra("telefonoEmpresa",telefonoEmpresa);
            intentEmpresa.putExtra("mailEmpresa",mailEmpresa);
            intentEmpresa.putExtra("faxEmpresa",faxEmpresa);

            intentEmpresa.putExtra("direccionOrigen",direccionOrigen);
            intentEmpresa.putExtra("direccionDestino",direccionDestino);
        }

        startActivity(intentEmpresa);
    }

    public void realizarLlamada (View view){
        // ACTION_DIAL opens the dialer with the number filled in and does not place the call; the
        // number comes from the "telefonoContacto" extra.
        callIntent = new Intent(Intent.ACTION_DIAL);
        callIntent.setData(Uri.parse("tel:"+telefono));

        if (ActivityCompat.checkSelfPermission(context,
                Manifest.permission.CALL_PHONE) !=
                PackageManager.PERMISSION_GRANTED) {
            // When CALL_PHONE has not been granted, the permission is requested with code 10 and
            // this call returns without opening the dialer. A later tap, once granted, reaches
            // startActivity.
            ActivityCompat.requestPermissions(
                    this,
                    new String[] {Manifest.permission.CALL_PHONE},
                    10);
            return;
        }
        startActivity(callIntent);
    }

    public void mandarMail(View view){
        mailIntent = new Intent(Intent.ACTION_SEND);
        // The "message/rfc822" type limits the chooser to apps that handle mail messages.
        mailIntent.setType("message/rfc822");
        mailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{mail});
        // The subject reads like "<oferta_carga>: origin --> destination", built from the two
        // addresses shown on screen.
        mailIntent.putExtra(Intent.EXTRA_SUBJECT,
                getResources().getString(R.string.oferta_carga)+
                        ": "+direccionOrigen+" --> "+direccionDestino );
        // The body lists the user's name, surname and phone from the "Usuario" preferences. Any
        // missing value is printed as "NO_EXISTE".
        mailIntent.putExtra(Intent.EXTRA_TEXT  ,
                getResources().getString(R.string.datos_contacto)+" "+
                        shared.getString("Nombre", "NO_EXISTE")+" "+
                        shared.getString("Apellidos", "NO_EXISTE")+", "+
                        getResources().getString(R.string.telefono)+" "+
                        shared.getString("Telefono", "NO_EXISTE"));

        startActivity(Intent.createChooser(mailIntent, "Send mail..."));
    }

    /**
     * Muestra el progreso del  precio para confirmar o pujar
     */
    private void showProgress(final boolean show) {
        // On Honeycomb MR2 we have the ViewPropertyAnimator APIs, which allow
        // for very easy animations. If available, use these APIs to fade-in
        // the progress spinner.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            // Uses the platform's short animation length for both fades, so the form and spinner
            // cross-fade in step.
            int mShortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

            // Visibility is set before the fade starts and again in onAnimationEnd. The final
            // state is correct even if another showProgress call replaces the listener during the
            // animation.
            confirmarFormView.setVisibility(show ? View.GONE : View.VISIBLE);
            confirmarFormView.animate().setDuration(mShortAnimTime).alpha(
                    show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    confirmarFormView.setVisibility(show ? View.GONE : View.VISIBLE);
                }
            });

            mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
            mProgressView.animate().setDuration(mShortAnimTime).alpha(
                    show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
                }
            });
        } else {
            // The ViewPropertyAnimator APIs are not available, so simply show
            // and hide the relevant UI components.
            mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
            confirmarFormView.setVisibility(show ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Realiza puja en el anuncio
     *
     */
    public class RealizarPujaTask extends AsyncTask<Void, Void, Pair<Respuesta,JSONObject>> {
        private final String mId;
        private final String mPrecio;
        private final String mNotas;

        RealizarPujaTask(String id, String precio, String notas) {
            mId = id;
            mPrecio = precio;
            mNotas = notas;
        }

        @Override
        protected Pair<Respuesta,JSONObject> doInBackground(Void... params) {
            Pair<Respuesta,JSONObject> respuesta;
            try {
                // Sends a form-encoded body. Only the notes are URL-encoded, since they are free
                // text; the id and price are added as they are.
                respuesta = Peticiones.PeticionPOST("/app/procesar-pujar-carga-app", "identificador=" + mId + "&precio=" + mPrecio+"&notas="+URLEncoder.encode(mNotas, "UTF-8"), getApplicationContext());
            } catch (UnsupportedEncodingException e) {
                // If UTF-8 encoding were rejected, the task returns ERROR_DESCONOCIDO with an
                // empty JSON object. onPostExecute then shows the generic error toast.
                return new Pair<>(Respuesta.ERROR_DESCONOCIDO, new JSONObject());
            }

            return respuesta;
        }

        @Override
        protected void onPostExecute(final Pair<Respuesta,JSONObject> resultado) {
            // The reference is cleared before the UI is updated, so the activity counts as having
            // no bid in flight from this point.
            realizarPujaTask = null;

            // Only Respuesta.OK counts as success; every other value gives the same error toast,
            // and the JSON body is ignored.
            if (resultado.first.equals(Respuesta.OK)) {
                Toast.makeText(getBaseContext(), getResources().getString(R.string.operacion_exito),Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(getBaseContext(),getResources().getString(R.string.operacion_error),Toast.LENGTH_LONG).show();
            }

            showProgress(false);
        }

        @Override
        protected void onCancelled() {
            realizarPujaTask = null;
            showProgress(false);
        }
    }


    // Personalizar click en botones con el precio de carga
    class BtnAceptarPrecioPuja implements View.OnClickListener {
        private final Dialog dialog;

        public BtnAceptarPrecioPuja(Dialog dialog){
            this.dialog = dialog;
        }

        @Override
        public void onClick(View v) {
            // attempPrecio updates precioPuja before this check. An empty price keeps the dialog
            // open with the field's error shown; otherwise the request has already started and the
            // dialog closes.
            attempPrecio("puja");
            if(!precioPuja.isEmpty()) {
                dialog.dismiss();
            }
        }

    }

    /**
     * Confirmar precio a la carga
     *
     */
    public class ConfirmarOfertaCargaTask extends AsyncTask<Void, Void, Pair<Respuesta,JSONObject>> {
        private final String mId;
        private final String mPrecio;

        ConfirmarOfertaCargaTask(String id, String precio) {
            mId = id;
            mPrecio = precio;
        }

        @Override
        protected Pair<Respuesta,JSONObject> doInBackground(Void... params) {
            // Same form-encoded POST pattern as the bid, without notes; the price text is sent
            // exactly as typed.
            Pair<Respuesta,JSONObject> respuesta = Peticiones.PeticionPOST("/app/confirmar-carga-app", "identificador=" + mId + "&precio=" + mPrecio, getApplicationContext());

            return respuesta;
        }

        @Override
        protected void onPostExecute(final Pair<Respuesta,JSONObject> resultado) {
            confirmarOferta = null;

            if (resultado.first.equals(Respuesta.OK)) {
                // After a confirmation succeeds the confirm button is removed, so the user cannot
                // confirm the same offer twice from this screen.
                btnConfirmarCarga.setVisibility(View.GONE);
                Toast.makeText(getBaseContext(), getResources().getString(R.string.operacion_exito),Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(getBaseContext(),getResources().getString(R.string.operacion_error),Toast.LENGTH_LONG).show();
            }

            showProgress(false);
        }

        @Override
        protected void onCancelled() {
            confirmarOferta = null;
            showProgress(false);
        }
    }

    // Personalizar click en botones con el precio de carga
    class BtnAceptarPrecioConfirmacion implements View.OnClickListener {
        private final Dialog dialog;

        public BtnAceptarPrecioConfirmacion(Dialog dialog){
            this.dialog = dialog;
        }

        @Override
        public void onClick(View v) {
            // Same flow as BtnAceptarPrecioPuja, using the confirmation price field.
            attempPrecio("confirmacion");
            if(!precioConfirmacion.isEmpty()) {
                dialog.dismiss();
            }
        }

    }


    /**
     * Obtener datos del tipo de vehiculo
     */
    public class TiposVehiculoTask extends AsyncTask<Void, Void, Pair<Respuesta, JSONArray>> {
        private final String idOferta;
        private Pair<Respuesta,JSONArray> todosTiposVehiculo;

        TiposVehiculoTask(String idOferta){
            this.idOferta = idOferta;
        }

        @Override
        protected Pair<Respuesta, JSONArray> doInBackground(Void... params) {
            // Two GETs run one after the other on the worker thread: the full vehicle-type
            // catalogue and the types attached to this offer. The catalogue is kept on the task so
            // onPostExecute can compare the two.
            Pair<Respuesta,JSONArray> _todosTiposVehiculo = Peticiones.PeticionGET("/app/tipo-camion", getApplicationContext());
            Pair<Respuesta,JSONArray> ofertasTipoVehiculo = Peticiones.PeticionGET("/app/ofertas-carga-tipo-camion/"+idOferta, getApplicationContext());

            this.todosTiposVehiculo = _todosTiposVehiculo;
            return ofertasTipoVehiculo;
        }

        @Override
        protected void onPostExecute(final Pair<Respuesta, JSONArray> resultado) {
            listaTiposVehiculo = resultado;

            try {
                String tipo = "";
                if(listaTiposVehiculo.second.length() == todosTiposVehiculo.second.length() )
                    tipo = getString(R.string.todos);
                else{
                    // Otherwise each entry's "idTipoCamion.nombre" is mapped to a localized string
                    // and the results are joined with ", ". For example, [lona, plataforma] gives
                    // "<lona>, <plataforma>". A name not in the switch adds nothing but still gets
                    // its separator.
                    for (int i = 0; i < listaTiposVehiculo.second.length(); ++i) {
                        jsonObject = listaTiposVehiculo.second.getJSONObject(i);

                        switch (jsonObject.getJSONObject("idTipoCamion").optString("nombre")) {
                            case "frigorífico":
                                tipo += getResources().getString(R.string.frigorífico);
                                break;
                            case "furgón":
                                tipo += getResources().getString(R.string.furgón);
                                break;
                            case "lona":
                                tipo += getResources().getString(R.string.lona);
                                break;
                            case "plataforma":
                                tipo += getResources().getString(R.string.plataforma);
                                break;
                            case "camión remolque":
                                tipo += getResources().getString(R.string.camion_remolque);
                                break;
                            case "otro":
                                tipo += getResources().getString(R.string.otro);
                                break;
                            case "mega":
                                tipo += getResources().getString(R.string.mega);
                                break;
                            case "contenedor":
                                tipo += getResources().getString(R.string.contenedor);
                                break;
                            case "box":
                                tipo += getResources().getString(R.string.box);
                                break;
                        }

                        // No separator is added after the last entry; every earlier entry is
                        // followed by ", ".
                        if (i == (listaTiposVehiculo.second.length() - 1)) {
                            tipo += "";
                        } else {
                            tipo += ", ";
                        }
                    }
                }
                ((TextView) findViewById(R.id.textV_tipo_vehiculo)).setText(tipo);
            } catch (Exception e) {
                // Any failure while reading the arrays, such as a missing JSON key or a null
                // array, is logged and the TextView keeps its previous text.
                Log.e("Error", e.getMessage());
                e.printStackTrace();
            }

            // The reference is cleared whether or not the TextView was updated.
            listaTiposVehiculoTask = null;
        }

        @Override
        protected void onCancelled() {
            listaTiposVehiculoTask = null;
        }
    }


    /**
     * Obtener datos del tipo de mercancia
     */
    public class TiposMercanciaTask extends AsyncTask<Void, Void, Pair<Respuesta, JSONArray>> {
        private final String idOferta;
        private Pair<Respuesta,JSONArray> todosTiposMercancia;

        TiposMercanciaTask(String idOferta){
            this.idOferta = idOferta;
        }

        @Override
        protected Pair<Respuesta, JSONArray> doInBackground(Void... params) {
            // Same two-request pattern as the vehicle task: the goods catalogue first, then the
            // goods types linked to this offer id.
            Pair<Respuesta,JSONArray> _todosTiposMercancia = Peticiones.PeticionGET("/app/tipo-mercancia", getApplicationContext());
            Pair<Respuesta,JSONArray> ofertasTipoMercancia = Peticiones.PeticionGET("/app/ofertas-carga-tipo-mercancia/"+idOferta, getApplicationContext());

            this.todosTiposMercancia = _todosTiposMercancia;
            return ofertasTipoMercancia;
        }

        @Override
        protected void onPostExecute(final Pair<Respuesta, JSONArray> resultado) {
            listaTiposMercancia = resultado;

            try {
                String tipo = "";
                if(listaTiposMercancia.second.length() == todosTiposMercancia.second.length())
                    tipo = getString(R.string.todos);
                else{
                    for (int i = 0; i < listaTiposMercancia.second.length(); ++i) {
                        jsonObject = listaTiposMercancia.second.getJSONObject(i);

                        // Matches the exact Spanish names, accents included, from
                        // "idTipoMercancia.nombre". Any other spelling adds only the separator.
                        switch (jsonObject.getJSONObject("idTipoMercancia").optString("nombre")) {
                            case "cisternas":
                                tipo += getResources().getString(R.string.cisternas);
                                break;
                            case "containers":
                                tipo += getResources().getString(R.string.containers);
                                break;
                            case "mensajería y paquetería":
                                tipo += getResources().getString(R.string.mensajeríaypaquetería);
                                break;
                            case "mercancías generales":
                                tipo += getResources().getString(R.string.mercancíasgenerales);
                                break;
                            case "mudanza":
                                tipo += getResources().getString(R.string.mudanza);
                                break;
                            case "temperatura controlada":
                                tipo += getResources().getString(R.string.temperaturacontrolada);
                                break;
                            case "transporte excepcional":
                                tipo += getResources().getString(R.string.transporteexcepcional);
                                break;
                            case "transportes voluminosos":
                                tipo += getResources().getString(R.string.transportesvoluminosos);
                                break;
                            case "volquetes":
                                tipo += getResources().getString(R.string.volquetes);
                                break;
                            case "mercancía paletizada":
                                tipo += getResources().getString(R.string.mercancíapaletizada);
                                break;
                        }

                        if (i == (listaTiposMercancia.second.length() - 1)) {
                            tipo += "";
                        } else {
                            tipo += ", ";
                        }
                    }
                }
                ((TextView) findViewById(R.id.textV_tipo_mercancia)).setText(tipo);

            } catch (Exception e) {
                // Parsing errors are logged and leave the goods-type TextView unchanged.
                Log.e("Error", e.getMessage());
                e.printStackTrace();
            }

            listaTiposMercanciaTask = null;
        }

        @Override
        protected void onCancelled() {
            listaTiposMercanciaTask = null;
        }
    }


    /**
     * Obtener datos del tipo de descarga
     */
    public class TiposDescargaTask extends AsyncTask<Void, Void, Pair<Respuesta, JSONArray>> {
        private final String idOferta;
        private Pair<Respuesta,JSONArray> todosTiposDescarga;

        TiposDescargaTask(String idOferta){
            this.idOferta = idOferta;
        }

        @Override
        protected Pair<Respuesta, JSONArray> doInBackground(Void... params) {
            // Same pattern again for unloading types: the full catalogue and then this offer's
            // list.
            Pair<Respuesta,JSONArray> _todosTiposDescarga = Peticiones.PeticionGET("/app/tipo-descarga", getApplicationContext());
            Pair<Respuesta,JSONArray> ofertasTipoDescarga = Peticiones.PeticionGET("/app/ofertas-carga-tipo-descarga/"+idOferta, getApplicationContext());

            this.todosTiposDescarga = _todosTiposDescarga;
            return ofertasTipoDescarga;
        }

        @Override
        protected void onPostExecute(final Pair<Respuesta, JSONArray> resultado){
            listaTiposDescarga = resultado;

            try {
                String tipo = "";
                if(listaTiposDescarga.second.length() == todosTiposDescarga.second.length())
                    tipo = getString(R.string.todos);
                else{
                    for (int i = 0; i < listaTiposDescarga.second.length(); ++i) {
                        jsonObject = listaTiposDescarga.second.getJSONObject(i);

                        // Only lateral, rear and top unloading are mapped; other names add nothing
                        // except the separator.
                        switch (jsonObject.getJSONObject("idTipoDescarga").optString("nombre")) {
                            case "descarga lateral":
                                tipo += getResources().getString(R.string.descarga_lateral);
                                break;
                            case "descarga trasera":
                                tipo += getResources().getString(R.string.descarga_trasera);
                                break;
                            case "descarga superior":
                                tipo += getResources().getString(R.string.descarga_superior);
                                break;
                        }

                        if (i == (listaTiposDescarga.second.length() - 1)) {
                            tipo += "";
                        } else {
                            tipo += ", ";
                        }
                    }
                }
                ((TextView) findViewById(R.id.textV_tipo_descarga)).setText(tipo);
            } catch (Exception e) {
                // Errors are logged and the unloading-type TextView is left unchanged.
                Log.e("Error", e.getMessage());
                e.printStackTrace();
            }

            listaTiposDescargaTask = null;
        }

        @Override
        protected void onCancelled() {
            listaTiposDescargaTask = null;
        }
    }


    private String transformarTiempo(){
        // duracion must be an integer number of seconds: parseInt throws NumberFormatException for
        // decimals, blanks or null. The value is widened to double for the arithmetic below.
        double tiempoS = Integer.parseInt(duracion); // tiempo en segundos

        String tiempo = "";
        // Splits the seconds into whole days, then hours and minutes of the remainder; leftover
        // seconds are dropped. For example, 93784 s gives floor(93784/86400)=1 day, then 7384 s
        // gives 2 hours, then 184 s gives 3 minutes.
        Double dias = Math.floor(tiempoS/(24*60*60));
        Double horas=Math.floor((tiempoS % (24*60*60))/(60*60));
        Double minutos= Math.floor(((tiempoS % (24*60*60))%(60*60))/60);

        // Leading zero units are left out: 3000 s shows only "50 <minutos>", 7384 s shows "2
        // <horas>, 3 <minutos>", and any duration of a day or more shows all three units, zeros
        // included.
        if (dias == 0){
            if(horas == 0){
                tiempo =  Double.valueOf(minutos).intValue()+" "+getResources().getString(R.string.minutos);
            }
            else {
                tiempo =  Double.valueOf(horas).intValue()+" "+getResources().getString(R.string.horas)+", "+
                        Double.valueOf(minutos).intValue()+" "+getResources().getString(R.string.minutos);
            }
        }
        else{
            tiempo =  Double.valueOf(dias).intValue()+" "+getResources().getString(R.string.dias)+", "+
                    Double.valueOf(horas).intValue()+" "+getResources().getString(R.string.horas)+", "+
                    Double.valueOf(minutos).intValue()+" "+getResources().getString(R.string.minutos);
        }
        // Returns the text built by whichever branch above ran, with unit words taken from the
        // localized resources.
        return tiempo;
    }

}
