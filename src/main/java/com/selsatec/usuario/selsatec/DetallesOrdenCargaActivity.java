/*
 * Shows the details of one load order that arrive in the launching Intent's extras, lists the
 * order's points fetched from the server, and lets the driver accept or reject the order while its
 * state is "enviada". onCreate copies the extras into fields and views, wires the click listeners
 * and checks location permission and GPS; onResume starts ListarPuntosCargaOrdenCargaTask on every
 * visit, which fills the ListView adapter and sizes the list to fit all rows. Accepting or
 * rejecting posts through AceptarRechazarOrdenTask, and an OK reply closes the screen. Map,
 * tracking, company, CMR, invoice, mail and call actions each build an Intent from fields or from
 * the hidden TextViews of list rows, and showProgress swaps the form and the progress bar while
 * either task runs.
 */
package com.selsatec.usuario.selsatec;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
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
import android.text.method.LinkMovementMethod;
import android.util.Pair;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The static field instancia keeps the most recently created activity so getInstace can return it
 * from outside.
 */
public class DetallesOrdenCargaActivity extends AppCompatActivity {

    long ultimoCambiarImagen = 0;

    /**
     * Running accept or reject task; set when the confirmation dialog is accepted and cleared to
     * null when the task finishes or is cancelled.
     */
    private AceptarRechazarOrdenTask aceptarRechazar = null;
    /**
     * Running points request; replaced by a new task on every onResume and cleared to null when it
     * finishes or is cancelled.
     */
    private ListarPuntosCargaOrdenCargaTask puntosCargaOrdenTask = null;
    /**
     * Last reply of the points request; its second element is the JSONArray the list adapter is
     * built from.
     */
    private Pair<Respuesta, JSONArray> resultadoPuntosCarga = null;
    private Pair<Respuesta, JSONArray> resultadoPuntosDescarga = null;

    /**
     * Flat list holding latitude then longitude for each point, so n points give 2n values; for
     * two points it holds lat0, lon0, lat1, lon1. Rebuilt from scratch by realizarTracking and
     * obtenerPuntosLatLon.
     */
    private ArrayList<Double> arrayLatLon = null;
    /**
     * Addresses in the same point order as arrayLatLon, one entry per point.
     */
    private ArrayList<String> arrayDirecciones = null;
    /**
     * Point types in the same point order as arrayLatLon, one entry per point.
     */
    private ArrayList<String> arrayTiposPunto = null;
    /**
     * Extras of the launching Intent, kept because obtenerYenviarDetallesEmpresaOrden reads the
     * company keys from them later.
     */
    private Bundle extras;
    private View formAceptarCambiarOrdenView;
    private View barraProgresoOrdenView;

    private ListView lvPuntosCarga;
    private View listaPuntosCargasV;

    private TextView tvDireccion;
    private TextView tituloBarra;
    private TextView hiddenLatitud;
    private TextView hiddenLongitud;

    private TextView txvTrackingPunto;

    private Intent intentEmpresa;

    /**
     * Kept as a field because onRequestPermissionsResult starts it after the permission answer;
     * realizarLlamada must have set it first.
     */
    private Intent callIntent;
    private Intent mailIntent;
    /**
     * Built on each tap of a point by obtenerDetallesEstadoPunto.
     */
    private Intent intentEstadoPunto;

    /**
     * Replaced with a new adapter every time the points finish loading.
     */
    public BaseAdapter adaptadorPuntosOrdenCarga;

    private ImageView imagenMapa;
    private ImageView imagenMapaCarga;
    private ImageView imagenGps;
    private String nuevoEstado;

    /**
     * Request code for the location permission; onRequestPermissionsResult acts only on code 10,
     * so the answer to this request does nothing beyond the superclass call.
     */
    private static final int REQUEST_LOCATION = 101;
    private String ultimoEstadoPunto;
    /**
     * Read with getBoolean, which gives false when the key is absent, so a missing flag shows the
     * "WebTruck" label.
     */
    private Boolean cargaLigera;
    private String direccion;
    private Context context;
    private boolean currentlyTracking;
    private String latitudPunto;
    private String longitudPunto;
    private String idOrdenCargaPunto;
    private String idOrdenCargaDescarga;
    private String tipoPunto;
    private String trackingPunto;
    private String puntoFinalizado;

    // Preferences
    SharedPreferences shared;
    /**
     * Base address from Util.servidor(); only AceptarRechazarOrdenTask prefixes its path with it,
     * while the points request hands a relative path to Peticiones.
     */
    String servidor;

    //Instance
    private static DetallesOrdenCargaActivity instancia;

    // Activity
    private Context mContext;

    /**
     * Order state from the extras; "aceptada", "rechazada" and "enviada" drive the label, the
     * button visibility, the CMR link and whether points can be opened.
     */
    private String idOrdenCarga;
    private String numeroOrdenCarga;
    private String estadoOrdenCarga;
    private String empresaAsigna;
    private String usuarioDestinatario;
    private String conductor;
    private String condicionesOrden;
    private String textoCondiciones;
    private String fechaHoraAsignacion;
    private String matriculaVehiculo;
    private String matriculaRemolque;
    private String albaran;
    private String bultos;
    private String temperatura;
    private String referencia;
    private String peso;
    private String volumen;
    private String importeSinImpuestos;
    private String impuestosEuros;
    private String impuestosPorcentaje;
    private String importeConImpuestos;
    private String paletsEntregados;
    private String paletsRecogidos;
    private String paletsRetornados;
    private String notasOrden;
    private String usuarioAsigna;
    private String mailUsuarioAsigna;
    private String telefonoUsuarioAsigna;
    private String portes;
    private String concepto;
    private String empresaTransporte;

    // Datos personalizados
    private CheckBox checkImpresoTemperatura;
    private CheckBox checkIntercambioEuropalet;
    private CheckBox checkEnviadas;

    private String mailEmpresaAsigna;
    private String telefonoEmpresaAsigna;

    // Boton para acceder a la lista de Cmr
    private LinearLayout lnListadoCmr;
    /**
     * Hidden by ocultarMostrarBotones when the order is "enviada"; in other states they keep the
     * visibility the layout gives them.
     */
    private LinearLayout lnGenerarFactura;
    private LinearLayout lnDescargarFactura;

    // Datos relativos a los detalles de una empresa.
    private String empresa;
    private String contactoEmpresa;
    private String direccionEmpresa;
    private String ciudadEmpresa;
    private String cpEmpresa;
    private String paisEmpresa;
    private String telefonoEmpresa;
    private String mailEmpresa;
    private String faxEmpresa;

    // LocationMAnager para tracking - Se utiliza para comprobar si el GPS está activo
    LocationManager locationManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // All three context references point to this activity; the dialogs and adapter are built
        // from mContext and the tracking helpers get context.
        mContext = this;
        instancia = this;
        context = this;

        // The "Usuario" preferences supply IdUsuario and Token for the accept or reject request
        // and Nombre, Apellidos and Telefono for the mail body.
        shared = getSharedPreferences("Usuario", Context.MODE_PRIVATE);
        servidor = Util.servidor();

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_detalles_orden_carga);

        tituloBarra = findViewById(R.id.txtViewTituloBarra);
        // setTextSize with a plain float uses scaled pixels, so the title is 15sp.
        tituloBarra.setTextSize(15);

        trackingPunto = "";

        // getExtras can return null; the block below then sets no fields and the views keep the
        // text the layout gives them.
        extras = getIntent().getExtras();

        // Obtener los datos enviados.
        if (extras != null) {
            // Se obtienen los datos enviados y se ajustan a cada elemento - orden de carga
            idOrdenCarga = extras.getString("idOrdenCarga");
            numeroOrdenCarga = extras.getString("numeroOrdenCarga");
            estadoOrdenCarga = extras.getString("estadoOrdenCarga");
            empresaAsigna = extras.getString("empresaAsigna");
            mailEmpresaAsigna = extras.getString("mailEmpresaAsigna");
            telefonoEmpresaAsigna = extras.getString("telefonoEmpresaAsigna");
            usuarioDestinatario = extras.getString("usuarioDestinatario");
            fechaHoraAsignacion = extras.getString("fechaHoraAsignacion");
            conductor = extras.getString("conductor");
            condicionesOrden = extras.getString("condicionesOrden");
            textoCondiciones = extras.getString("textoCondicionesOrden");
            matriculaVehiculo = extras.getString("matriculaVehiculo");
            matriculaRemolque = extras.getString("matriculaRemolque");
            albaran = extras.getString("albaran");
            bultos = extras.getString("bultos");
            temperatura = extras.getString("temperatura");
            referencia = extras.getString("referencia");
            peso = extras.getString("peso");
            volumen = extras.getString("volumen");
            importeSinImpuestos = extras.getString("importeSinImpuestos");
            impuestosEuros = extras.getString("impuestosEuros");
            impuestosPorcentaje = extras.getString("impuestosPorcentaje");
            importeConImpuestos = extras.getString("importeConImpuestos");
            // Obtenemos los palets y las notas de la orden
            paletsEntregados = extras.getString("paletsEntregados");
            paletsRecogidos = extras.getString("paletsRecogidos");
            paletsRetornados = extras.getString("paletsRetornados");
            notasOrden = extras.getString("notasOrden");
            // Datos referentes a usuario
            usuarioAsigna = extras.getString("usuarioAsigna");
            mailUsuarioAsigna = extras.getString("mailUsuarioAsigna");
            telefonoUsuarioAsigna = extras.getString("telefonoUsuarioAsigna");
            empresaTransporte = extras.getString("empresaTransporte");
            cargaLigera = extras.getBoolean("cargaLigera");

            // A cada campo le asignamos su elemento correspondiente.
            if (estadoOrdenCarga.equals("aceptada")) {
                ((TextView) findViewById(R.id.textv_estado_orden_carga)).setText(getResources().getString(R.string.aceptada));
            } else if (estadoOrdenCarga.equals("rechazada")) {
                ((TextView) findViewById(R.id.textv_estado_orden_carga)).setText(getResources().getString(R.string.rechazada));
            } else if (estadoOrdenCarga.equals("enviada")) {
                ((TextView) findViewById(R.id.textv_estado_orden_carga)).setText(getResources().getString(R.string.pendiente_confirmacion));
            }

            // Boolean unboxed here; true labels the load type "WebVan", false "WebTruck".
            if(cargaLigera){

                ((TextView) findViewById(R.id.textv_num_orden_carga)).setText(getResources().getString(R.string.tipo_carga) + " " +
                        "WebVan");

            }else{

                ((TextView) findViewById(R.id.textv_num_orden_carga)).setText(getResources().getString(R.string.tipo_carga) + " " +
                        "WebTruck");
            }

            ((TextView) findViewById(R.id.textv_empresa_asigna)).setText(empresaAsigna);
            ((TextView) findViewById(R.id.text_numero_orden_carga)).setText(numeroOrdenCarga);
            ((TextView) findViewById(R.id.textv_destinatario_orden)).setText(usuarioDestinatario);
            ((TextView) findViewById(R.id.textv_fecha_hora_asignacion)).setText(fechaHoraAsignacion);
            ((TextView) findViewById(R.id.textv_conductor_orden)).setText(conductor);
            ((TextView) findViewById(R.id.text_nombre_condicion)).setText(condicionesOrden);
            ((TextView) findViewById(R.id.text_texto_condicion)).setText(textoCondiciones);
            ((TextView) findViewById(R.id.text_matricula_vehiculo)).setText(matriculaVehiculo);
            ((TextView) findViewById(R.id.text_matricula_remolque)).setText(matriculaRemolque);
            ((TextView) findViewById(R.id.text_albaran)).setText(albaran);
            ((TextView) findViewById(R.id.text_numero_bultos)).setText(bultos);
            ((TextView) findViewById(R.id.text_temperatura_orden)).setText(temperatura);
            ((TextView) findViewById(R.id.text_referencia)).setText(referencia);
            ((TextView) findViewById(R.id.text_peso_orden)).setText(peso);
            ((TextView) findViewById(R.id.text_volumen_orden)).setText(volumen);
            ((TextView) findViewById(R.id.importeSinImpuestos)).setText(importeSinImpuestos);
            ((TextView) findViewById(R.id.impuestosEuros)).setText(impuestosEuros);
            ((TextView) findViewById(R.id.impuestosPorcentaje)).setText(impuestosPorcentaje);
            ((TextView) findViewById(R.id.importeConImpuestos)).setText(importeConImpuestos);
            ((TextView) findViewById(R.id.text_entregados)).setText(paletsEntregados);
            ((TextView) findViewById(R.id.text_recogidos)).setText(paletsRecogidos);
            ((TextView) findViewById(R.id.text_retornados)).setText(paletsRetornados);
            ((TextView) findViewById(R.id.text_notas_orden_carga)).setText(notasOrden);

            // Layout de referentes a las cmrs
            lnListadoCmr = (LinearLayout) findViewById(R.id.ln_lista_cmr);
            lnGenerarFactura = (LinearLayout) findViewById(R.id.ln_generar_factura_orden);
            lnDescargarFactura = (LinearLayout) findViewById(R.id.ln_descargar_factura_orden);

            // CheckBox y campos
            if (extras.getString("impresoTemperatura").equals("true")) {
                checkImpresoTemperatura = (android.widget.CheckBox) findViewById(R.id.check_impreso_temperatura);
                // Inverting the current state checks the box only when the layout leaves it
                // unchecked; a box checked by default would end up unchecked.
                checkImpresoTemperatura.setChecked(!checkImpresoTemperatura.isChecked());
            }

            if (extras.getString("intercambioEuropalets").equals("true")) {
                checkIntercambioEuropalet = (android.widget.CheckBox) findViewById(R.id.check_intercambio_orden_carga);
                checkIntercambioEuropalet.setChecked(!checkIntercambioEuropalet.isChecked());
            }

            if (extras.getString("enviada").equals("true")) {
                checkEnviadas = (android.widget.CheckBox) findViewById(R.id.check_enviadas);
                checkEnviadas.setChecked(!checkEnviadas.isChecked());
            }

            // Contacto con la empresa origen de la orden de carga
            ((TextView) findViewById(R.id.textv_empresa_asigna_orden)).setText(empresaAsigna);
            ((TextView) findViewById(R.id.textV_usuario_asigna_orden)).setText(usuarioAsigna);
            ((TextView) findViewById(R.id.textV_mail_usuario_asigna)).setText(mailUsuarioAsigna);
            ((TextView) findViewById(R.id.textV_telefono_usuario_asigna)).setText(telefonoUsuarioAsigna);

            // The CMR list link is shown only for accepted orders; ocultarMostrarBotones hides it
            // again for "enviada".
            if (estadoOrdenCarga.equals("aceptada")) {
                lnListadoCmr.setVisibility(View.VISIBLE);
            }

        }

        ((TextView) findViewById(R.id.textv_empresa_asigna_orden)).setMovementMethod(LinkMovementMethod.getInstance());

        // The points ListView uses the framework id android.R.id.list.
        lvPuntosCarga = (ListView) findViewById(android.R.id.list);

        // Obtener el item del ListView que se seleccionó.
        lvPuntosCarga.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (estadoOrdenCarga.equals("aceptada")) {
                    obtenerDetallesEstadoPunto(id, position);
                } else {
                    Toast.makeText(getBaseContext(), getResources().getString(R.string.orden_no_aceptada), Toast.LENGTH_LONG).show();
                }
            }
        });

        arrayLatLon = new ArrayList();

        imagenMapa = (ImageView) findViewById(R.id.icono_go_to_orden);
        // Opens the map with every loaded point; the icon is made visible once the points finish
        // loading in onPostExecute.
        imagenMapa.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                obtenerPuntosLatLon();
            }
        });

        // Asignar y ocultar las barras de progreso mientras se carga el listado
        formAceptarCambiarOrdenView = findViewById(R.id.detalles_form_orden_carga);
        barraProgresoOrdenView = findViewById(R.id.detalles_orden_carga_progress);

        btnAceptarOrden = (Button) findViewById(R.id.btn_aceptar_orden);
        // Accepting asks for confirmation first; only the positive button shows the progress bar
        // and starts the task, and the buttons stay visible until the reply.
        btnAceptarOrden.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                builder.setMessage(R.string.aceptar_orden_carga).setTitle(R.string.confirmacion)
                        .setPositiveButton(R.string.aceptar, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                showProgress(true);
                                nuevoEstado = "aceptada";
                                // The task captures the order id and the new state when built, so
                                // later changes to nuevoEstado do not affect a request already
                                // running.
                                aceptarRechazar = new AceptarRechazarOrdenTask(idOrdenCarga, nuevoEstado);
                                aceptarRechazar.execute((Void) null);
                            }
                        })
                        .setNegativeButton(R.string.cancelar, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });

                // Create the AlertDialog object and show it
                builder.create().show();
            }
        });

        btnRechazarOrden = (Button) findViewById(R.id.btn_rechazar_orden);
        btnRechazarOrden.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both buttons are hidden before the confirmation is shown. Cancelling the dialog
                // shows them again.
                btnAceptarOrden.setVisibility(View.GONE);
                btnRechazarOrden.setVisibility(View.GONE);
                // The rejection dialog follows the same steps as acceptance but with the state
                // "rechazada".
                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                builder.setMessage(R.string.rechazar_orden_carga).setTitle(R.string.confirmacion)
                        .setPositiveButton(R.string.aceptar, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                showProgress(true);
                                nuevoEstado = "rechazada";
                                aceptarRechazar = new AceptarRechazarOrdenTask(idOrdenCarga, nuevoEstado);
                                aceptarRechazar.execute((Void) null);
                            }
                        })
                        .setNegativeButton(R.string.cancelar, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                ocultarMostrarBotones();
                            }
                        });

                // Create the AlertDialog object and show it
                builder.create().show();
            }
        });

        // Sets the initial button and layout visibility from the state; it must run after both
        // buttons are looked up.
        ocultarMostrarBotones();

        // LocationManager - comprobar si el gps se encuentra encendido.
        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);

        // The permission request is asynchronous, so the GPS check below runs straight away
        // whatever the user answers.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    REQUEST_LOCATION);
        }

        // With GPS off the user is told to enable it and ComunesTracking.activarGpsComun is
        // called; with GPS on the tracking alarm is started through
        // ComunesTracking.startAlarmManager.
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            Toast.makeText(getBaseContext(), getResources().getString(R.string.por_favor_active_gps), Toast.LENGTH_LONG).show();
            ComunesTracking.activarGpsComun(this, context);
        } else {
            ComunesTracking.startAlarmManager(context);
        }
    }


    // Obtener instancia
    public static DetallesOrdenCargaActivity getInstace() {
        return instancia;
    }

    @Override
    protected void onResume() {
        super.onResume();
        tituloBarra.setText(getResources().getString(R.string.orden_carga) + " " + numeroOrdenCarga);

        // Obtenemos los puntos de la carga orden de carga por medio de JsonArray
        showProgress(true);
        // A new task object is needed each time because an AsyncTask can be executed only once.
        puntosCargaOrdenTask = new ListarPuntosCargaOrdenCargaTask(idOrdenCarga);
        puntosCargaOrdenTask.execute();

        // LocationManager - comprobar si el gps se encuentra encendido.
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            // The alarm is started again on each resume, but only while GPS is enabled.
            ComunesTracking.startAlarmManager(context);
        }
    }


    // Condiciones para mostrar los botones aceptar o rechazar orden de carga.
    private void ocultarMostrarBotones() {
        if (estadoOrdenCarga.equals("enviada")) {
            btnAceptarOrden.setVisibility(View.VISIBLE);
            btnRechazarOrden.setVisibility(View.VISIBLE);
            lnListadoCmr.setVisibility(View.GONE);
            lnGenerarFactura.setVisibility(View.GONE);
            lnDescargarFactura.setVisibility(View.GONE);
        } else {
            btnAceptarOrden.setVisibility(View.GONE);
            btnRechazarOrden.setVisibility(View.GONE);
        }
    }


    // Enviar correo al usuario que asigna la orden de carga.
    public void mandarMail(View view) {
        // Mail to the user who assigned the order, with the order label and number as subject and
        // the sender's name, surname and phone from preferences as body; a missing preference key
        // puts "NO_EXISTE" in its place.
        mailIntent = new Intent(Intent.ACTION_SEND);
        // The message/rfc822 type limits the chooser to apps that handle email.
        mailIntent.setType("message/rfc822");
        mailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{mailUsuarioAsigna});
        mailIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.orden_carga) + " " + numeroOrdenCarga);
        mailIntent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.datos_contacto) + " " + shared.getString("Nombre", "NO_EXISTE") + " " + shared.getString("Apellidos", "NO_EXISTE")
                + ", " + getResources().getString(R.string.telefono) + " " + shared.getString("Telefono", "NO_EXISTE"));

        startActivity(Intent.createChooser(mailIntent, "Send mail..."));
    }


    // Utilizar el intent para realizar una llamada.
    public void realizarLlamada(View view) {
        // ACTION_DIAL opens the dialer with the number filled in. When CALL_PHONE is not yet
        // granted, this tap requests it with code 10, and the dialer opens once it is answered.
        callIntent = new Intent(Intent.ACTION_DIAL);
        // The number is the assigning user's phone, wrapped in a "tel:" URI for the dialer.
        callIntent.setData(Uri.parse("tel:" + telefonoUsuarioAsigna));
        if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.CALL_PHONE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CALL_PHONE}, 10);
        } else {
            // El permiso ya está concedido
            startActivity(callIntent);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The dialer needs no permission, so it opens whatever the answer to the CALL_PHONE request.
        if (requestCode == 10) {
            startActivity(callIntent);
        }
    }

    /**
     * Opens the map for the single point whose row holds the tapped view; the tapped view's parent
     * is the row, and getPositionForView turns that row into its adapter position.
     */
    public void realizarTracking(View view) {
        Intent intent = new Intent(this, MapsActivity.class);

        // Obtener el id al pulsar el elemento
        View gridCell = (View) view.getParent();
        int position = lvPuntosCarga.getPositionForView(gridCell);

        // Obtener el view cell en su totalidad
        View view_cell = lvPuntosCarga.getAdapter().getView(position, null, null);

        // El envío se realizará a la activity cargada en el Intent.
        // Obtener los TextView deseados
        TextView hiddenLatitudPunto = (TextView) view_cell.findViewById(R.id.hid_latitud);
        // Obtener texto de los TextView donde se guardan los valores
        latitudPunto = hiddenLatitudPunto.getText().toString();
        // Obtenemos la direccion y longitud
        TextView hiddenLongitudPunto = (TextView) view_cell.findViewById(R.id.hid_longitud);
        longitudPunto = hiddenLongitudPunto.getText().toString();
        TextView textoDireccion = (TextView) view_cell.findViewById(R.id.textV_direccion_punto);
        direccion = textoDireccion.getText().toString();
        // Obtener el tipo de punto
        TextView textoTipoPunto = (TextView) view_cell.findViewById(R.id.tipo_punto);
        tipoPunto = textoTipoPunto.getText().toString();
        // Obtener el id del punto de la orden
        TextView textoIdPunto = (TextView) view_cell.findViewById(R.id.hid_id);
        idOrdenCargaDescarga = textoIdPunto.getText().toString();

        // The lists are rebuilt with this one point only; for latitude "40.4" and longitude "-3.7"
        // arrayLatLon becomes 40.4, -3.7 and each other list holds one entry.
        arrayDirecciones = new ArrayList();
        arrayTiposPunto = new ArrayList();
        arrayLatLon = new ArrayList();
        arrayDirecciones.add(direccion);
        arrayTiposPunto.add(tipoPunto);
        // para el array latlon necesitamos la latitud y la longitud
        arrayLatLon.add(Double.parseDouble(latitudPunto));
        arrayLatLon.add(Double.parseDouble(longitudPunto));

        intent.putExtra("miListaDirecciones", arrayDirecciones);
        intent.putExtra("miListaTipoPunto", arrayTiposPunto);
        intent.putExtra("miListaLatLon", arrayLatLon);

        startActivity(intent);
    }


    // Mostrar u ocultar la barra de progreso
    private void showProgress(final boolean show) {
        // Comprobar si la version de android permite aplicar la animacion
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            // The fade uses the platform's short animation time; visibility is set both before the
            // fade and again when it ends so the final state holds after the alpha animation.
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

            formAceptarCambiarOrdenView.setVisibility(show ? View.GONE : View.VISIBLE);
            formAceptarCambiarOrdenView.animate().setDuration(shortAnimTime).alpha(
                    show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    formAceptarCambiarOrdenView.setVisibility(show ? View.GONE : View.VISIBLE);
                }
            });

            barraProgresoOrdenView.setVisibility(show ? View.VISIBLE : View.GONE);
            barraProgresoOrdenView.animate().setDuration(shortAnimTime).alpha(
                    show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    barraProgresoOrdenView.setVisibility(show ? View.VISIBLE : View.GONE);
                }
            });
        } else {
            // En caso contrario se muestra y oculta sin animar
            barraProgresoOrdenView.setVisibility(show ? View.VISIBLE : View.GONE);
            formAceptarCambiarOrdenView.setVisibility(show ? View.GONE : View.VISIBLE);
        }
    }


    // Listar puntos de carga orden de carga - Operacion en segundo plano
    public class ListarPuntosCargaOrdenCargaTask extends AsyncTask<Void, Void, Pair<Respuesta, JSONArray>> {

        private final String idOrdenCarga;

        ListarPuntosCargaOrdenCargaTask(String idOrdenCarga) {
            this.idOrdenCarga = idOrdenCarga;
        }

        @Override
        protected Pair<Respuesta, JSONArray> doInBackground(Void... params) {
            // The order id is appended to the path, so id "57" requests
            // "/app/puntos-carga-orden-carga-app/57".
            return Peticiones.PeticionGET("/app/puntos-carga-orden-carga-app/" + idOrdenCarga, getApplicationContext());
        }

        @Override
        protected void onPostExecute(final Pair<Respuesta, JSONArray> resultadoP) {
            resultadoPuntosCarga = resultadoP;

            // The adapter is built from the JSONArray half of the reply; the Respuesta half is
            // kept in the field only.
            adaptadorPuntosOrdenCarga = new AdaptadorPuntosOrdenCarga(mContext, resultadoPuntosCarga.second);
            lvPuntosCarga.setAdapter(adaptadorPuntosOrdenCarga);

            // The heights of all rows are added up so the ListView shows every row at full height;
            // three rows of 120 px give a height of 360 px.
            int totalHeight = 0;

            // Obtener la altura necesaria por los puntos de la orden de carga.
            for (int i = 0; i < adaptadorPuntosOrdenCarga.getCount(); i++) {
                View listItem = adaptadorPuntosOrdenCarga.getView(i, null, lvPuntosCarga);
                // Measuring with UNSPECIFIED in both directions lets each row report its natural
                // height without limits.
                listItem.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                totalHeight += listItem.getMeasuredHeight();
            }

            lvPuntosCarga.getLayoutParams().height = totalHeight;

            puntosCargaOrdenTask = null;
            // The map icon becomes visible only once the points have been loaded.
            imagenMapa.setVisibility(View.VISIBLE);

            showProgress(false);
        }

        @Override
        protected void onCancelled() {
            puntosCargaOrdenTask = null;
            showProgress(false);
        }
    }

    // Accion o pulsacion sobre cada uno de los items del listado de puntos.
    public void obtenerDetallesEstadoPunto(long id, int position) {
        // Obtener otra intenID otra instancia, preparar intent de otro tipo
        intentEstadoPunto = new Intent(this, EstadoPuntoOrdenActivity.class);

        try {
            // Parsear valor adaptador.
            JSONObject obj = new JSONObject(lvPuntosCarga.getItemAtPosition(position).toString());
            // Creación de objetos correspondientes a los elementos que se utilizan en esta aplicación.
            JSONObject cargaDescarga = obj.getJSONObject("idOrdenCargaDescarga");
            JSONObject estadoPunto = obj.getJSONObject("idEstadoOrdenCargaPuntoTracking");
            // Asignación de valores a las variables obtenidas anteriormente.
            direccion = cargaDescarga.getString("direccion");
            String nombreCiudad = cargaDescarga.getString("ciudad");
            String CodigoPostal = cargaDescarga.getString("codigoPostal");
            String nombrePais = cargaDescarga.getString("pais");
            ultimoEstadoPunto = estadoPunto.getString("nombre");
            // Asignación de valores a la variable Strings. A cada campo le añadimos su elemento correspondiente de la segunda actividad.
            // Se envía el id y se accede desde el intent.
            intentEstadoPunto.putExtra("idOrdenCargaPunto", obj.getString("idOrdenCargaPunto"));
            intentEstadoPunto.putExtra("direccion", direccion);
            intentEstadoPunto.putExtra("nombreEstadoPunto", ultimoEstadoPunto);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Inicializar la siguiente intentID, Ir a segunda actividad.
        startActivity(intentEstadoPunto);
    }

    // Obtener puntos latitud y longitud - Boton de acceso al mapa.
    public void obtenerPuntosLatLon() {
        // Obtener otra instancia, preparar intent de otro tipo
        Intent intent = new Intent(this, MapsActivity.class);

        arrayDirecciones = new ArrayList();
        arrayTiposPunto = new ArrayList();
        arrayLatLon = new ArrayList();

        // Each row is rebuilt through the adapter, so this reads every point, not only the rows on
        // screen; the point fields end up holding the last row's values.
        for (int i = 0; i < lvPuntosCarga.getCount(); i++) {
            // Obtener el view cell en su totalidad
            View view_cell = lvPuntosCarga.getAdapter().getView(i, null, null);

            // El envío se realizará a la activity cargada en el Intent.
            // Obtener los TextView deseados
            TextView hiddenLatitudPunto = (TextView) view_cell.findViewById(R.id.hid_latitud);
            // Obtener texto de los TextView donde se guardan los valores
            latitudPunto = hiddenLatitudPunto.getText().toString();
            // Obtenemos la direccion y longitud
            TextView hiddenLongitudPunto = (TextView) view_cell.findViewById(R.id.hid_longitud);
            longitudPunto = hiddenLongitudPunto.getText().toString();
            TextView textoDireccion = (TextView) view_cell.findViewById(R.id.textV_direccion_punto);
            direccion = textoDireccion.getText().toString();
            // Obtener el tipo de punto
            TextView textoTipoPunto = (TextView) view_cell.findViewById(R.id.tipo_punto);
            tipoPunto = textoTipoPunto.getText().toString();

            arrayLatLon.add(Double.parseDouble(latitudPunto));
            arrayLatLon.add(Double.parseDouble(longitudPunto));
            arrayDirecciones.add(direccion);
            arrayTiposPunto.add(tipoPunto);
        }

        intent.putExtra("miListaDirecciones", arrayDirecciones);
        intent.putExtra("miListaTipoPunto", arrayTiposPunto);
        intent.putExtra("miListaLatLon", arrayLatLon);

        startActivity(intent);
    }

    // Obtener detalles - empresas.
    public void obtenerYenviarDetallesEmpresaOrden(View view) {
        // Obtener otra intenID otra instancia, preparar intent de otro tipo
        intentEmpresa = new Intent(this, DetallesEmpresaActivity.class);

        // Obtener los datos enviados.
        if (extras != null) {
            empresa = extras.getString("empresaAsigna");
            contactoEmpresa = extras.getString("nombreContacto");
            direccionEmpresa = extras.getString("empresaDireccion");
            ciudadEmpresa = extras.getString("empresaCiudad");
            cpEmpresa = extras.getString("empresaCp");
            paisEmpresa = extras.getString("empresaPais");
            telefonoEmpresa = extras.getString("empresaTelefono");
            mailEmpresa = extras.getString("empresaMail");
            faxEmpresa = extras.getString("empresaFax");
            // Asignación de valores a la variable Strings. A cada campo le añadimos su elemento correspondiente de la segunda actividad.
            intentEmpresa.putExtra("nombreEmpresa", empresa);
            intentEmpresa.putExtra("nombreContacto", contactoEmpresa);
            intentEmpresa.putExtra("direccionEmpresa", direccionEmpresa);
            intentEmpresa.putExtra("ciudadEmpresa", ciudadEmpresa);
            intentEmpresa.putExtra("cpEmpresa", cpEmpresa);
            intentEmpresa.putExtra("paisEmpresa", paisEmpresa);
            intentEmpresa.putExtra("telefonoEmpresa", telefonoEmpresa);
            intentEmpresa.putExtra("mailEmpresa", mailEmpresa);
            intentEmpresa.putExtra("faxEmpresa", faxEmpresa);
        }
        // Inicializar la siguiente intentID, Ir a segunda actividad.
        startActivity(intentEmpresa);
    }

    //Metodo para ir a la lista de las cmrs
    public void listarCmrsOrdenCarga(View view) {
        // Opens the CMR list for this order; "mostrarBarra" is passed as the string "si".
        Intent intent = new Intent(this, ListaCmrActivity.class);
        intent.putExtra("idOrdenCarga", idOrdenCarga);
        intent.putExtra("mostrarBarra", "si");
        startActivity(intent);
    }

    // GENerar factura orden de carga
    public void generarFacturaOrden(View view) {
        // Opens the invoice screen with the order id, number and transport company taken from the
        // extras.
        Intent intent = new Intent(this, FacturaOrdenCargaActivity.class);
        intent.putExtra("idOrdenCarga", idOrdenCarga);
        intent.putExtra("numeroOrdenCarga", numeroOrdenCarga);
        intent.putExtra("empresaTransporte", empresaTransporte);
        startActivity(intent);
    }


    // Aceptar o rechazar una orden de carga.
    public class AceptarRechazarOrdenTask extends AsyncTask<Void, Void, Pair<Respuesta, JSONObject>> {
        private final String mIdOrdenCarga;
        private final String mNuevoEstado;

        AceptarRechazarOrdenTask(String idOrdenCarga, String nuevoEstado) {
            mIdOrdenCarga = idOrdenCarga;
            mNuevoEstado = nuevoEstado;
        }

        @Override
        protected Pair<Respuesta, JSONObject> doInBackground(Void... params) {
            Pair<Respuesta, JSONObject> resultado = null;

            try {
                // Unlike the points request, this one builds its full address from servidor.
                String requestURL = servidor + "/app/aceptar-rechazar-orden-carga";
                MultipartUtility multipart = new MultipartUtility(requestURL, "UTF-8",
                        shared.getString("IdUsuario", "NO_EXISTE"),
                        shared.getString("Token", "NO_EXISTE"), "application/json");
                multipart.addFormField("nuevoEstado", mNuevoEstado);
                multipart.addFormField("id", mIdOrdenCarga);

                // finish sends the request and returns the reply pair; any IOException from
                // building, adding fields or finishing lands in the catch and leaves the result
                // null.
                resultado = multipart.finish();
            } catch (IOException ex) {
                System.err.println(ex);
            }

            return resultado;
        }

        @Override
        protected void onPostExecute(Pair<Respuesta, JSONObject> resultado) {
            // The task reference is cleared and the form restored before the reply is examined,
            // whatever the outcome.
            aceptarRechazar = null;
            showProgress(false);

            // Sin respuesta (error de conexion)
            if (resultado == null) {
                Toast.makeText(getBaseContext(), R.string.error_conexion, Toast.LENGTH_LONG).show();
                return;
            }

            // Only an OK reply counts as success and closes this screen; every other Respuesta
            // shows the same connection error toast as a null result.
            switch (resultado.first) {
                case OK:
                    Toast.makeText(getBaseContext(), R.string.operacion_exito, Toast.LENGTH_LONG).show();
                    finish();
                    break;
                default:
                    Toast.makeText(getBaseContext(), R.string.error_conexion, Toast.LENGTH_LONG).show();
                    break;
            }
        }

        @Override
        protected void onCancelled() {
            // Cancellation clears the reference and restores the form without any toast.
            aceptarRechazar = null;
            showProgress(false);
        }
    }


    public static final String PREFS_NAME = "preferencias_gps";

    //Botones y tal
    Button btnAceptarOrden;
    Button btnRechazarOrden;

    RelativeLayout relativeLay;

}
