/*
 * Shows one delivery note (albarán) received through the launching intent's extras, fills the
 * layout's text views from them, and lets the user accept or reject it while its state is
 * "enviado". Each time the screen resumes, a background task asks the server for the tracking
 * state of the loading and unloading points, and the details stay hidden behind a progress bar
 * until it answers. Click handlers open the map, the point-state screen, the CMR list, the
 * packages, the company details, the phone dialer and a mail chooser, passing values held in the
 * activity's fields. The accept/reject task posts the new state with the user id and token from
 * the "Usuario" preferences and closes the screen on success. onCreate must run first, because it
 * binds the views and fills the fields every other method reads.
 */
package com.selsatec.usuario.selsatec;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.DownloadManager;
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
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import java.io.IOException;
import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Most fields are filled once from the intent extras in onCreate, and later handlers read them.
 * The exception is realizarTrackingAlbaran, which reads coordinates back from hidden text views.
 */
public class DetallesAlbaranActivity extends AppCompatActivity {

    /**
     * Read for IdUsuario, Token, Nombre, Apellidos and Telefono; the default "NO_EXISTE" is used
     * when a key is missing.
     */
    SharedPreferences shared;
    private TextView tituloBarra;
    /**
     * Kept so that obtenerYenviarDetallesEmpresaAlbaran can read the company fields at click time;
     * it is null when the activity starts without extras.
     */
    private Bundle extras;
    /**
     * Almost all of these are copied from extras. ultimoEstadoOrigen and ultimoEstadoDestino start
     * from extras and are overwritten by CargarPuntosAlbaranTask, and nuevoEstado is set by the
     * confirmation dialogs.
     */
    private String empresa, contactoEmpresa, idAlbaran, estadoAlbaran, usuarioDestinatario,
            numeroAlbaran, numeroRecogida, telefonoRecogida, telefonoEntrega, mailRemitente,
            mailDestinatario, fechaEntrega, fechaRecogida, tipo, observaciones,
            direccionDestino, ciudadDestino, cpDestino, observacionDestino,
            direccionOrigen, ciudadOrigen, cpOrigen, observacionOrigen,
            telefonoUsuarioAsigna, mailUsuarioAsigna, direccionEmpresa, ciudadEmpresa,
            cpEmpresa, paisEmpresa, telefonoEmpresaAsigna, faxEmpresa, mailEmpresaAsigna,
            referenciaCliente, fechaInicioCarga, fechaFinCarga, fechaInicioDescarga,
            fechaFinDescarga, idVanAlbaran,
            observacionRecogida, observacionEntrega, paisDestino, paisOrigen,
            ultimoEstadoOrigen, ultimoEstadoDestino,
            nuevoEstado, direccionPuntoVan, latitudPuntoVan, longitudPuntoVan, fechaHoraAsignacion,
            numeroFactura, numeroExpedicion, idFacturaAlbaran;
    /**
     * Bundle.getInt returns 0 for an absent key, so a missing count shows as "0".
     */
    private int numeroBultos, kilos, pago;
    /**
     * Boxed values from getDouble, which gives 0.0 for an absent key; toString turns 40.4168 into
     * "40.4168" for the hidden views.
     */
    private Double latDestinoVan, longDestinoVan, latOrigenVan, longOrigenVan;
    private DownloadManager dm;
    private long enCola;
    long ultimoCambiarImagen = 0;
    /**
     * intentEmpresa is created once in onCreate and reused, so each click rewrites the same extra
     * keys on it.
     */
    private Intent intentEmpresa, intentEstadoPuntoVan, mailIntent, callIntent;
    private Button btnAceptarAlbaran, btnRechazarAlbaran;
    private LinearLayout lnPuntoOrigen, lnPuntoDestino, lnCmrRelacionado;
    private ImageView imagenPujaVan, imagenMapaVan;
    private View detallesAlbaranView, barraProgresoAlbaran, viewCargaVan, viewDescargaVan;
    /**
     * Each task reference is cleared in onPostExecute and in onCancelled.
     */
    private AceptarRechazarAlbaranTask aceptarRechazar = null;
    private CargarPuntosAlbaranTask cargarPuntosAlbaranTask=null;
    /**
     * These three lists run in parallel and are rebuilt on every map click; the lat/lon list holds
     * two entries per point, latitude first.
     */
    private ArrayList<Double> arrayLatLonVan = null;
    private ArrayList<String> arrayDireccionesVan = null;
    private ArrayList<String> arrayTiposPuntoVan = null;
    /**
     * Holds the last array element read by the points loop.
     */
    JSONObject jsonObjectAlbaran,jsonObjectDetallesCmrEnAlbaran;
    /**
     * Holds the last pair returned by CargarPuntosAlbaranTask.
     */
    private Pair<Respuesta,JSONArray> resultadoAlbaran=null;
    private ObtenerIdFacturaAlbaranEnDetallesTask obtenerIdFacturaAlbaranEnDetallesTask;
    private String servidor;
    /**
     * Unboxed when the type label is chosen in onCreate.
     */
    private Boolean cargaLigera;
    LocationManager locationManager;
    Context context;
    //statics
    public static final String PREFS_NAME = "preferencias_gps";
    /**
     * Request code passed with the location permission request.
     */
    private static final int REQUEST_LOCATION = 101;
    /**
     * Built once when the class loads, from the base address returned by Util.servidor().
     */
    private static String servidor_descarga_factura = Util.servidor() + "/app/descargar-pdf-factura-albaran-app/";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detalles_albaran);
        // This file holds the user id, token and profile fields read
        // below.
        shared = getSharedPreferences("Usuario", MODE_PRIVATE);
        // Stored so the anonymous listeners and the ComunesTracking calls can use the activity as
        // their context.
        context = this;

        servidor = Util.servidor();

        //Creando el nuevo titulo
        tituloBarra = (TextView) findViewById(R.id.txtViewTituloBarra);
        tituloBarra.setTextSize(15);

        // showProgress swaps these two views: the details and the progress bar.
        detallesAlbaranView = findViewById(R.id.view_detalles_albaran);
        barraProgresoAlbaran = findViewById(R.id.detalles_albaran_progress);
        // realizarTrackingAlbaran searches these cards for the hidden coordinate views.
        viewCargaVan = findViewById(R.id.card_view_punto_origen_van);
        viewDescargaVan = findViewById(R.id.card_view_punto_destino_van);

        //Creando los intentes...
        intentEmpresa = new Intent(this, DetallesEmpresaActivity.class);

        //Recibo los extras de la activity previa
        if ((extras = getIntent().getExtras()) != null) {
            empresa = extras.getString("empresaAsigna");
            contactoEmpresa = extras.getString("usuarioAsigna");
            telefonoUsuarioAsigna = extras.getString("telefonoUsuarioAsigna");
            mailUsuarioAsigna = extras.getString("mailUsuarioAsigna");
            idAlbaran = extras.getString("idAlbaran");
            estadoAlbaran = extras.getString("estadoAlbaran");
            numeroAlbaran = extras.getString("numeroAlbaran");
            numeroRecogida = extras.getString("numeroRecogida");
            numeroExpedicion = extras.getString("numeroExpedicion");
            referenciaCliente = extras.getString("referenciaCliente");
            usuarioDestinatario = extras.getString("usuarioDestinatario");
            fechaHoraAsignacion = extras.getString("fechaHoraAsignacion");
            telefonoEntrega = extras.getString("telefonoEntrega");
            telefonoRecogida = extras.getString("telefonoRecogida");
            mailRemitente = extras.getString("mailRemitente");
            mailDestinatario = extras.getString("mailDestinatario");
            fechaEntrega = extras.getString("fechaHoraEntrega");
            fechaRecogida = extras.getString("fechaHoraRecogida");
            numeroBultos = extras.getInt("bultos");
            pago = extras.getInt("pago");
            kilos = extras.getInt("kilos");
            tipo = extras.getString("tipo");
            observaciones = extras.getString("observaciones");
            direccionOrigen = extras.getString("direccionOrigen");
            ciudadOrigen = extras.getString("ciudadOrigen");
            cpOrigen = extras.getString("cpOrigen");
            observacionOrigen = extras.getString("observacionOrigen");
            fechaInicioCarga = extras.getString("inicioFechaHoraCarga");
            fechaFinCarga  = extras.getString("finFechaHoraCarga");
            // A missing coordinate becomes 0.0, which is shown as "0.0" and later sent to the map
            // as a real point.
            latOrigenVan  = extras.getDouble("latitudOrigen");
            longOrigenVan  = extras.getDouble("longitudOrigen");
            direccionDestino = extras.getString("direccionDestino");
            ciudadDestino = extras.getString("ciudadDestino");
            cpDestino = extras.getString("cpDestino");
            observacionDestino = extras.getString("observacionDestino");
            fechaInicioDescarga = extras.getString("inicioFechaHoraDescarga");
            fechaFinDescarga = extras.getString("finFechaHoraDescarga");
            latDestinoVan = extras.getDouble("latitudDestino");
            longDestinoVan = extras.getDouble("longitudDestino");
            // These are only initial values; onResume's task replaces them once the server
            // answers.
            ultimoEstadoOrigen = extras.getString("idVanCargaEstadoTrackingOrigen");
            ultimoEstadoDestino = extras.getString("idVanCargaEstadoTrackingDestino");
            // getBoolean defaults to false, so a missing flag shows "WebTruck".
            cargaLigera = extras.getBoolean("cargaLigera");

            //Inicializo valores en los TextView
            if (estadoAlbaran.equals("aceptado")) {
                TextView estadoAlbaranView = (TextView) findViewById(R.id.textv_estado_albaran);
                estadoAlbaranView.setText(getResources().getString(R.string.aceptada));
            } else if (estadoAlbaran.equals("rechazado")) {
                TextView estadoAlbaranView = (TextView) findViewById(R.id.textv_estado_albaran);
                estadoAlbaranView.setText(getResources().getString(R.string.rechazada));
            } else if (estadoAlbaran.equals("enviado")) {
                TextView estadoAlbaranView = (TextView) findViewById(R.id.textv_estado_albaran);
                estadoAlbaranView.setText(getResources().getString(R.string.pendiente_confirmacion));
            }

            ((TextView) findViewById(R.id.hid_id_van)).setText(idAlbaran);
            ((TextView) findViewById(R.id.textv_num_albaran)).setText(numeroAlbaran);
            ((TextView) findViewById(R.id.textv_empresa_asigna)).setText(empresa);
            ((TextView) findViewById(R.id.textv_destinatario_albaran)).setText(usuarioDestinatario);
            ((TextView) findViewById(R.id.textv_fecha_hora_asignacion)).setText(fechaHoraAsignacion);
            ((TextView) findViewById(R.id.text_numero_recogida)).setText(numeroRecogida);
            ((TextView) findViewById(R.id.text_numero_albaran)).setText(numeroAlbaran);
            ((TextView) findViewById(R.id.text_numero_expedicion)).setText(numeroExpedicion);
            ((TextView) findViewById(R.id.text_referencia_cliente)).setText(referenciaCliente);
            ((TextView) findViewById(R.id.text_pago)).setText(Integer.toString(pago));
            ((TextView) findViewById(R.id.text_telefono_recogida)).setText(telefonoRecogida);
            ((TextView) findViewById(R.id.text_telefono_entrega)).setText(telefonoEntrega);
            ((TextView) findViewById(R.id.text_mail_remitente)).setText(mailRemitente);
            ((TextView) findViewById(R.id.text_mail_destinatario)).setText(mailDestinatario);
            ((TextView) findViewById(R.id.textv_fecha_hora_recogida)).setText(fechaRecogida);
            ((TextView) findViewById(R.id.textv_fecha_hora_entrega)).setText(fechaEntrega);
            ((TextView) findViewById(R.id.text_numero_bultos_albaran)).setText(Integer.toString(numeroBultos));
            ((TextView) findViewById(R.id.text_kilos)).setText(Integer.toString(kilos));

            if (cargaLigera) {
                TextView tipoCargaVan = (TextView) findViewById(R.id.textv_tipo_carga_van);
                tipoCargaVan.setText("WebVan");
            } else {
                TextView tipoCargaVan = (TextView) findViewById(R.id.textv_tipo_carga_van);
                tipoCargaVan.setText("WebTruck");
            }

            ((TextView) findViewById(R.id.text_observaciones_albaran)).setText(observaciones);

            ((TextView) findViewById(R.id.textV_direccion_origen_van)).setText(direccionOrigen);

            ((TextView) findViewById(R.id.text_observaciones_origen_van)).setText(observacionOrigen);
            // A null end time becomes an empty string, so a start of "08:00" shows as "08:00   "
            // rather than "08:00   null".
            String finCarga = fechaFinCarga == null ? "" : fechaFinCarga;
            ((TextView) findViewById(R.id.textV_fecha_hora_origen_van)).setText(fechaInicioCarga + "   " + finCarga);
            ((TextView) findViewById(R.id.hid_latitud_origen_van)).setText(latOrigenVan.toString());
            ((TextView) findViewById(R.id.hid_longitud_origen_van)).setText(longOrigenVan.toString());
            ((TextView) findViewById(R.id.tipo_punto_origen_van)).setText("origen");

            ((TextView) findViewById(R.id.textV_direccion_destino_van)).setText(direccionDestino);

            ((TextView) findViewById(R.id.text_observaciones_destino_van)).setText(observacionDestino);
            String finDescarga = fechaFinDescarga != null ? fechaFinDescarga : "";
            ((TextView) findViewById(R.id.textV_fecha_hora_destino_van)).setText(fechaInicioDescarga + "   " + finDescarga);
            ((TextView) findViewById(R.id.hid_latitud_destino_van)).setText(latDestinoVan.toString());
            ((TextView) findViewById(R.id.hid_longitud_destino_van)).setText(longDestinoVan.toString());
            ((TextView) findViewById(R.id.tipo_punto_destino_van)).setText("destino");

            ((TextView) findViewById(R.id.textv_empresa_asigna_albaran)).setText(empresa);
            ((TextView) findViewById(R.id.textV_usuario_asigna_albaran)).setText(contactoEmpresa);
            ((TextView) findViewById(R.id.textV_telefono_usuario_asigna_albaran)).setText(telefonoUsuarioAsigna);
            ((TextView) findViewById(R.id.textV_mail_usuario_asigna_albaran)).setText(mailUsuarioAsigna);

            //Inicializacion de las variables de las imagenes
            imagenMapaVan =  (ImageView) findViewById(R.id.icono_go_to_albaran);

            //Esto es lo del mapa
            imagenMapaVan.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The map receives both points: indices 0 and 1 are the origin lat/lon, and 2
                    // and 3 are the destination lat/lon, matching the order of the address list.
                    Intent intent = new Intent(DetallesAlbaranActivity.this, MapsActivity.class);
                    arrayDireccionesVan = new ArrayList<>();
                    arrayTiposPuntoVan = new ArrayList<>();
                    arrayLatLonVan = new ArrayList<>();
                    arrayLatLonVan.add(latOrigenVan);//0
                    arrayLatLonVan.add(longOrigenVan);//1
                    arrayLatLonVan.add(latDestinoVan);//2
                    arrayLatLonVan.add(longDestinoVan);//3
                    arrayDireccionesVan.add(direccionOrigen);
                    arrayDireccionesVan.add(direccionDestino);
                    // These point-type words are "carga"/"descarga", unlike the "origen"/"destino"
                    // tags that realizarTrackingAlbaran passes for a single point.
                    arrayTiposPuntoVan.add("carga");
                    arrayTiposPuntoVan.add("descarga");
                    intent.putExtra("miListaDirecciones", arrayDireccionesVan);
                    intent.putExtra("miListaTipoPunto", arrayTiposPuntoVan);
                    intent.putExtra("miListaLatLon", arrayLatLonVan);
                    startActivity(intent);
                }
            });
        }

        //Declaro los componentes.
        btnAceptarAlbaran = (Button) findViewById(R.id.btn_aceptar_albaran);
        // Nothing is sent until the user confirms in the dialog; unlike reject, this button does
        // not hide itself first.
        btnAceptarAlbaran.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                AlertDialog.Builder builder = new AlertDialog.Builder(context);

                // Set the Alert Dialog Message
                builder.setMessage(R.string.aceptar_albaran)
                        .setTitle(R.string.confirmacion)
                        //Botón para confirmar la aceptación del albarán
                        .setPositiveButton(R.string.aceptar,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The progress bar is shown before the task starts, so the
                                        // details stay hidden until onPostExecute restores them.
                                        showProgress(true);
                                        nuevoEstado = "aceptado";
                                        aceptarRechazar = new AceptarRechazarAlbaranTask(idAlbaran, nuevoEstado);
                                        aceptarRechazar.execute((Void) null);
                                    }
                                })
                        .setNegativeButton(R.string.cancelar,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        // Cancelling needs no visibility change here, because
                                        // accepting left the buttons visible.
                                        dialog.cancel();
                                    }
                                });
                AlertDialog alert = builder.create();
                alert.show();
            }
        });

        btnRechazarAlbaran = (Button) findViewById(R.id.btn_rechazar_albaran);
        btnRechazarAlbaran.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Both buttons are hidden as soon as the dialog opens. Choosing cancel closes the
                // dialog and shows them again.
                btnAceptarAlbaran.setVisibility(View.GONE);
                btnRechazarAlbaran.setVisibility(View.GONE);

                AlertDialog.Builder builder = new AlertDialog.Builder(context);

                // Set the Alert Dialog Message
                builder.setMessage(R.string.rechazar_albaran)
                        .setTitle(R.string.confirmacion)
                        //Botón para confirmar el rechazo del albarán
                        .setPositiveButton(R.string.aceptar,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        showProgress(true);
                                        nuevoEstado = "rechazado";
                                        aceptarRechazar = new AceptarRechazarAlbaranTask(idAlbaran, nuevoEstado);
                                        aceptarRechazar.execute((Void) null);
                                    }
                                })
                        .setNegativeButton(R.string.cancelar,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                        // Restores the buttons from estadoAlbaran, which is still
                                        // "enviado" because nothing has been sent.
                                        ocultarMostrarBotones();
                                    }
                                });
                AlertDialog alert = builder.create();
                alert.show();
            }
        });



        //Ocultando o mostrando botones en dependencia de el estado de albarán
        ocultarMostrarBotones();

        //Declaro los componentes.
        lnPuntoOrigen = (LinearLayout)findViewById(R.id.ln_punto_origen_van);
        lnPuntoDestino = (LinearLayout)findViewById(R.id.ln_punto_destino_van);


        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // The permission request is asynchronous, so the GPS check below runs without waiting for
        // the user's answer.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_LOCATION);

        }

        // With GPS off, the user is told to enable it and ComunesTracking.activarGpsComun is
        // called; otherwise the alarm manager is started now, and onResume starts it again.
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            Toast.makeText(getBaseContext(), getResources()
                .getString(R.string.por_favor_active_gps), Toast.LENGTH_LONG).show();
            ComunesTracking.activarGpsComun(this, context);
        }else {
            ComunesTracking.startAlarmManager(context);
        }
    }

    //Método para cargar los puntos de carga y descarga del albarán.
    @Override
    protected void onResume() {
        // Runs after onCreate and on every return to this screen, so the point states are
        // refreshed each time.
        super.onResume();

        //Creando el nuevo titulo
        tituloBarra.setText(getResources().getString(R.string.albaran).concat(" " + numeroAlbaran));
        // A new task is created every time, because an AsyncTask instance can be executed only
        // once.
        cargarPuntosAlbaranTask = new CargarPuntosAlbaranTask(idAlbaran);
        cargarPuntosAlbaranTask.execute();
        // onPostExecute runs on the main thread after this method returns, so showing the progress
        // bar after execute still happens before it is hidden.
        showProgress(true);

        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            ComunesTracking.startAlarmManager(context);
        }

        //Genero id único para el celular
        SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        // The flag defaults to true, so the first resume on a fresh install stores a random appID
        // and the flag is cleared afterwards; apply writes the change asynchronously.
        boolean firstTimeLoadindApp = sharedPreferences.getBoolean("firstTimeLoadindApp", true);

        if (firstTimeLoadindApp) {
            // Code to run once
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean("firstTimeLoadindApp", false);
            editor.putString("appID", UUID.randomUUID().toString());// Genero id único para el celular
            editor.apply();
        }
    }

    //Método para mostrar el último estado del punto
    public void cambiarEstadoPuntoVan(View view) {
        //Creo el intent que me lleva a los estados de los puntos del van
        String tipoPunto = view.getTag().toString();
        // Only an accepted albarán opens the point-state screen; in any other state a centered
        // toast is shown instead.
        if(estadoAlbaran.equals("aceptado")) {
            intentEstadoPuntoVan = new Intent(this, EstadoPuntoAlbaranActivity.class);
            intentEstadoPuntoVan.putExtra("idAlbaran", idAlbaran);
            intentEstadoPuntoVan.putExtra("tipoPunto", tipoPunto);
            if(tipoPunto.equals("origen")) {
                // This may be the value from extras or the newer one written by
                // CargarPuntosAlbaranTask, depending on whether that task has finished.
                intentEstadoPuntoVan.putExtra("nombreEstadoPunto", ultimoEstadoOrigen);
                intentEstadoPuntoVan.putExtra("direccion", direccionOrigen);
            } else {
                intentEstadoPuntoVan.putExtra("nombreEstadoPunto", ultimoEstadoDestino);
                intentEstadoPuntoVan.putExtra("direccion", direccionDestino);
            }
            startActivity(intentEstadoPuntoVan);
        } else {
            Toast toast = Toast.makeText(getBaseContext(), R.string.albaran_no_aceptado, Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    }

    public void realizarTrackingAlbaran(View view) {
        Intent intent = new Intent(this, MapsActivity.class);
        String tipoPunto = view.getTag().toString();

        // An empty or unknown tag falls through to the destination branch.
        if(!tipoPunto.isEmpty() && tipoPunto.equals("origen")) {
            // Reads the hidden views that onCreate filled, for example "40.4168", and parses them
            // below.
            latitudPuntoVan = ((TextView) viewCargaVan.findViewById(R.id.hid_latitud_origen_van)).getText().toString();
            longitudPuntoVan = ((TextView) viewCargaVan.findViewById(R.id.hid_longitud_origen_van)).getText().toString();
            direccionPuntoVan = ((TextView) viewCargaVan.findViewById(R.id.textV_direccion_origen_van)).getText().toString();
        } else {
            latitudPuntoVan = ((TextView) viewDescargaVan.findViewById(R.id.hid_latitud_destino_van)).getText().toString();
            longitudPuntoVan = ((TextView) viewDescargaVan.findViewById(R.id.hid_longitud_destino_van)).getText().toString();
            direccionPuntoVan = ((TextView) viewDescargaVan.findViewById(R.id.textV_direccion_destino_van)).getText().toString();
        }

        // Single-point lists: latitude at 0, longitude at 1, and the tag itself as the point type.
        arrayDireccionesVan = new ArrayList<>();
        arrayTiposPuntoVan = new ArrayList<>();
        arrayLatLonVan = new ArrayList<>();
        arrayDireccionesVan.add(direccionPuntoVan);
        arrayTiposPuntoVan.add(tipoPunto);
        arrayLatLonVan.add(Double.parseDouble(latitudPuntoVan));// 0
        arrayLatLonVan.add(Double.parseDouble(longitudPuntoVan));// 1
        intent.putExtra("miListaDirecciones", arrayDireccionesVan);
        intent.putExtra("miListaTipoPunto", arrayTiposPuntoVan);
        intent.putExtra("miListaLatLon", arrayLatLonVan);
        startActivity(intent);
    }

    //Método para ocultar o mostrar los botones de aceptar y rechazar
    //dependiendo del estado del albarán.
    private void ocultarMostrarBotones() {
        // Any state other than "enviado" hides both buttons, including null-free values such as
        // "aceptado" or "rechazado".
        if(estadoAlbaran.equals("enviado")) {
            btnAceptarAlbaran.setVisibility(Button.VISIBLE);
            btnRechazarAlbaran.setVisibility(Button.VISIBLE);
        } else {
            btnAceptarAlbaran.setVisibility(Button.GONE);
            btnRechazarAlbaran.setVisibility(Button.GONE);
        }
    }

    /**
     * Opens the CMR list for this albarán, passing only its id.
     */
    public void mostrarCmrAlbaran(View view) {
        Intent intent = new Intent(this, ListaCmrAlbaranActivity.class);
        intent.putExtra("idAlbaran", idAlbaran);
        startActivity(intent);
    }

    // The albarán's packages, opened from their count.
    public void mostrarBultosAlbaran(View view) {
        Intent intent = new Intent(this, ListadoBultosVanActivity.class);
        intent.putExtra("idAlbaran", idAlbaran);
        startActivity(intent);
    }

    //Método que envía los detalles de la empresa a su activity.
    public void obtenerYenviarDetallesEmpresaAlbaran(View view) {
        // The company fields are read from extras at click time, while contactoEmpresa was set in
        // onCreate. Without extras, the reused intent carries whatever an earlier click put on it,
        // or nothing.
        if (extras != null) {
            empresa = extras.getString("empresaAsigna");
            direccionEmpresa = extras.getString("empresaDireccion");
            ciudadEmpresa = extras.getString("empresaCiudad");
            cpEmpresa = extras.getString("empresaCp");
            paisEmpresa = extras.getString("empresaPais");
            faxEmpresa = extras.getString("empresaFax");
            mailEmpresaAsigna = extras.getString("mailEmpresaAsigna");
            telefonoEmpresaAsigna = extras.getString("telefonoEmpresaAsigna");

            intentEmpresa.putExtra("nombreEmpresa", empresa);
            intentEmpresa.putExtra("nombreContacto", contactoEmpresa);
            intentEmpresa.putExtra("direccionEmpresa", direccionEmpresa);
            intentEmpresa.putExtra("ciudadEmpresa", ciudadEmpresa);
            intentEmpresa.putExtra("cpEmpresa", cpEmpresa);
            intentEmpresa.putExtra("paisEmpresa", paisEmpresa);
            intentEmpresa.putExtra("telefonoEmpresa", telefonoEmpresaAsigna);
            intentEmpresa.putExtra("mailEmpresa", mailEmpresaAsigna);
            intentEmpresa.putExtra("faxEmpresa", faxEmpresa);
        }
        startActivity(intentEmpresa);
    }

    public void realizarLlamada(View view) {
        // ACTION_DIAL opens the dialer with the number already filled in, e.g. "tel:600000000".
        callIntent = new Intent(Intent.ACTION_DIAL);
        callIntent.setData(Uri.parse("tel:" + telefonoUsuarioAsigna));

        // If CALL_PHONE is not granted, permission is requested with code 10 and the dialer is not
        // opened on this tap.
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CALL_PHONE}, 10);
        } else {
            startActivity(callIntent);
        }
    }

    public void mandarMail(View view) {

        mailIntent = new Intent(Intent.ACTION_SEND);
        // The "message/rfc822" type limits the chooser to apps that handle mail messages.
        mailIntent.setType("message/rfc822");
        mailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{mailUsuarioAsigna});
        mailIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.orden_carga) + " " + numeroAlbaran);
        // The body is a contact line built from the stored profile, such as "<datos_contacto> Ana
        // Pérez, <telefono> 600000000"; a missing key appears as "NO_EXISTE".
        mailIntent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.datos_contacto)
                + " " + shared.getString("Nombre", "NO_EXISTE") + " " +
                shared.getString("Apellidos", "NO_EXISTE") + ", "
                + getResources().getString(R.string.telefono) + " " + shared.getString("Telefono", "NO_EXISTE"));
        startActivity(Intent.createChooser(mailIntent, "Send mail..."));
    }

    //Tarea para aceptar o rechazar el albarán.
    public class AceptarRechazarAlbaranTask extends AsyncTask<Void, Void, Pair<Respuesta,JSONObject>> {

        private final String mIdAlbaran;
        private final String mNuevoEstado;

        /**
         * The id and the state are captured when the task is built, so later changes to the
         * activity fields do not affect this request.
         */
        AceptarRechazarAlbaranTask(String idAlbaran, String nuevoEstado) {
            mIdAlbaran = idAlbaran;
            mNuevoEstado = nuevoEstado;
        }

        @Override
        protected Pair<Respuesta, JSONObject> doInBackground(Void... params) {
            // Stays null if an IOException is thrown; onPostExecute reports that as a connection
            // error.
            Pair<Respuesta,JSONObject> resultado = null;
            MultipartUtility multipart;
            try {
                String url = servidor + "/app/aceptar-rechazar-albaran-app";
                String charset = "UTF-8";
                // The request goes to servidor plus the path, carrying the stored user id and
                // token; "NO_EXISTE" is sent when either is missing.
                multipart = new MultipartUtility(url, charset, shared.getString("IdUsuario", "NO_EXISTE"), shared.getString("Token", "NO_EXISTE"), "application/json");

                //Parámetros que enviare por POST
                //Peticion al servidor con los parámetros necesarios y el token se sondea su devolución
                multipart.addFormField("nuevoEstado", mNuevoEstado);
                multipart.addFormField("id", mIdAlbaran);
                // finish sends the form and returns the server's status together with its JSON
                // body.
                resultado = multipart.finish();
            } catch (IOException ex){
                System.err.println(ex);
            }
            return resultado;
        }

        @Override
        protected void onPostExecute(final Pair<Respuesta,JSONObject> pair) {
            // The reference is cleared and the details are shown again before the result is
            // checked, so every path leaves the screen usable.
            aceptarRechazar = null;
            showProgress(false);

            // Sin respuesta por un error de conexión
            if (pair == null) {
                Toast.makeText(getBaseContext(), R.string.error_conexion,
                    Toast.LENGTH_LONG).show();
                return;
            }

            // Only OK closes the activity; every other Respuesta value shows the same
            // connection-error toast as a null result.
            switch (pair.first) {
                case OK:
                    Toast.makeText(getBaseContext(), R.string.operacion_exito,
                            Toast.LENGTH_LONG).show();
                    finish();
                    break;
                default:
                    Toast.makeText(getBaseContext(), R.string.error_conexion,
                        Toast.LENGTH_LONG).show();
                    break;
            }
        }

        @Override
        protected void onCancelled() {
            aceptarRechazar = null;
            showProgress(false);
        }
    }

    /**
     * Muestra u oculta la barra de progreso y la vista principal
     */
    private void showProgress(final boolean show) {
        // Con .animate() se anima el cambio entre las vistas.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            // Uses the platform's short animation duration, so the fade matches system timing.
            int shortAnimTime = getResources().getInteger(android.R.integer.
                    config_shortAnimTime);

            //Se cambia la visibilidad de la vista de detalles
            detallesAlbaranView.setVisibility(show ? View.GONE : View.VISIBLE);
            detallesAlbaranView.animate().setDuration(shortAnimTime)
                    .alpha(show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    //Una vez acabada la animación se fija la visibilidad final.
                    detallesAlbaranView.setVisibility(show ? View.GONE : View.VISIBLE);
                }
            });
            barraProgresoAlbaran.setVisibility(show ? View.VISIBLE : View.GONE);
            barraProgresoAlbaran.animate().setDuration(shortAnimTime)
                    .alpha(show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    barraProgresoAlbaran.setVisibility(show ? View.VISIBLE : View.GONE);
                }
            });
        } else {
            // Older versions swap the two views without animation.
            barraProgresoAlbaran.setVisibility(show ? View.VISIBLE : View.GONE);
            detallesAlbaranView.setVisibility(show ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Tarea asíncrona que carga el estado de los puntos de carga y descarga del albarán.
     */
    public class CargarPuntosAlbaranTask extends AsyncTask<Void, Void, Pair<Respuesta,JSONArray>> {
        /**
         * The id is stored to build the request path in doInBackground.
         */
        CargarPuntosAlbaranTask(String idCargaAlbaran) {
            this.idCargaAlbaran = idCargaAlbaran;
        }

        private final String idCargaAlbaran;

        @Override
        protected Pair<Respuesta,JSONArray> doInBackground(Void... params) {
            // Issues a GET to the points path followed by the id; the pair holds the server status
            // and a JSON array.
            return Peticiones.PeticionGET("/app/puntos-carga-descarga-albaran-app/" + idCargaAlbaran,getApplicationContext());
        }

        @Override
        protected void onPostExecute(final Pair<Respuesta,JSONArray> pair) {
            resultadoAlbaran= pair;
            JSONArray jsonArray=pair.second;

            try {
                // Each element overwrites both state fields and both labels, so with two elements
                // the second one's states are what remain.
                for (int i = 0; i < jsonArray.length(); i++) {
                    jsonObjectAlbaran = jsonArray.getJSONObject(i);

                    // Each element needs nested objects idAlbaranEstadoTrackingOrigen and
                    // idAlbaranEstadoTrackingDestino, each with a "nombre" string.
                    ultimoEstadoOrigen = jsonObjectAlbaran
                            .getJSONObject("idAlbaranEstadoTrackingOrigen").getString("nombre");

                    ultimoEstadoDestino = jsonObjectAlbaran
                            .getJSONObject("idAlbaranEstadoTrackingDestino").getString("nombre");

                    // Only five state names are mapped; any other name leaves the label's current
                    // text.
                    if (ultimoEstadoOrigen.equals("pendiente")) {
                        ((TextView) findViewById(R.id.text_estado_progreso_origen))
                                .setText(R.string.pendiente);
                    } else if (ultimoEstadoOrigen.equals("transito")) {
                        ((TextView) findViewById(R.id.text_estado_progreso_origen))
                                .setText(R.string.en_transito);
                    } else if (ultimoEstadoOrigen.equals("llegado_punto")) {
                        ((TextView) findViewById(R.id.text_estado_progreso_origen))
                                .setText(R.string.llegado_punto);
                    } else if (ultimoEstadoOrigen.equals("iniciado")) {
                        ((TextView) findViewById(R.id.text_estado_progreso_origen))
                                .setText(R.string.iniciado_trabajo);
                    } else if (ultimoEstadoOrigen.equals("finalizado")) {
                        ((TextView) findViewById(R.id.text_estado_progreso_origen))
                                .setText(R.string.finalizado_trabajo);
                    }

                    if (ultimoEstadoDestino.equals("pendiente")) {
                        ((TextView) findViewById(R.id.text_estado_progreso_destino))
                                .setText(R.string.pendiente);
                    } else if (ultimoEstadoDestino.equals("transito")) {
                        ((TextView) findViewById(R.id.text_estado_progreso_destino))
                                .setText(R.string.en_transito);
                    } else if (ultimoEstadoDestino.equals("llegado_punto")) {
                        ((TextView) findViewById(R.id.text_estado_progreso_destino))
                                .setText(R.string.llegado_punto);
                    } else if (ultimoEstadoDestino.equals("iniciado")) {
                        ((TextView) findViewById(R.id.text_estado_progreso_destino))
                                .setText(R.string.iniciado_trabajo);
                    } else if (ultimoEstadoDestino.equals("finalizado")) {
                        ((TextView) findViewById(R.id.text_estado_progreso_destino))
                                .setText(R.string.finalizado_trabajo);
                    }
                }
            } catch (JSONException e) {
                // A JSONException stops the loop at the failing element, keeping the labels set by
                // earlier elements; the progress bar is still hidden below.
                e.printStackTrace();
            }

            cargarPuntosAlbaranTask = null;
            showProgress(false);
        }

        @Override
        protected void onCancelled() {
            // Hides the progress bar so that a cancelled load does not leave the details hidden.
            cargarPuntosAlbaranTask = null;
            showProgress(false);

        }
    }


    /**
     * Tarea asíncrona que obtiene el id y el número de la factura del albarán.
     */
    public class ObtenerIdFacturaAlbaranEnDetallesTask extends AsyncTask<Void, Void, Pair<Respuesta,JSONArray>> {
        /**
         * The id is stored to build the invoice request path.
         */
        ObtenerIdFacturaAlbaranEnDetallesTask(String idCargaAlbaran) {
            this.miIdAlbaran = idCargaAlbaran;
        }

        private final String miIdAlbaran;

        @Override
        protected Pair<Respuesta,JSONArray> doInBackground(Void... params) {
            // Issues a GET to the invoice path followed by the id, expecting a JSON array.
            return Peticiones.PeticionGET("/app/obtener-id-factura-albaran-app/" + miIdAlbaran,getApplicationContext());
        }

        @Override
        protected void onPostExecute(final Pair<Respuesta,JSONArray> pair) {
            JSONArray jsonArray=pair.second;
            try {
                // Only the first element is read; if it or either key is missing, the previous
                // invoice fields are kept.
                JSONObject factura = jsonArray.getJSONObject(0);
                idFacturaAlbaran = factura.getString("idFacturaAlbaran");
                numeroFactura = factura.getString("numeroFactura");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Clears the reference and shows the details again whether or not the parse succeeded.
            obtenerIdFacturaAlbaranEnDetallesTask = null;
            showProgress(false);
        }

        @Override
        protected void onCancelled() {
            obtenerIdFacturaAlbaranEnDetallesTask = null;
            showProgress(false);
        }
    }
}
