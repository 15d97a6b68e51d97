/*
 * Shows a list of albaranes fetched from the server and opens the right follow-up screen for each
 * row. onResume starts ListarAlbaranesTask, which GETs the list for the current signature state
 * and fills the ListView with a new adapter. A row tap opens DetallesAlbaranActivity, and row
 * buttons open PrevioFirmaAlbaranActivity or FacturaAlbaranActivity. Another button starts a
 * download chain: ObtenerIdFacturaAlbaranEnListadoTask looks up the invoice id, then
 * procesoDescargaFacturaAlbaranEnLista opens the PDF. Starting with intent extras switches to
 * billing mode, which hides the app bar and takes the signature state from the extras. The
 * activity also asks for location permission and starts tracking through ComunesTracking when GPS
 * is on.
 */
package com.selsatec.usuario.selsatec;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.location.LocationManager;
import android.net.Uri;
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

public class ListaAlbaranesActivity extends AppCompatActivity {
    private String idVanCarga;
    private String cargaAlbaran;
    private String tipoPuntoVan;
    private String tipoCargaVan;
    private String direccionOrigenPuntoVan;
    private String direccionDestinoPuntoVan;
    public static final String PREFS_NAME = "preferencias_gps";
    private String tipoVan;
    private Context context;
    private String idAlbaran;
    private String numeroAlbaran;
    private String estadoAlbaran;
    /**
     * Points at the list task while it runs; onPostExecute and onCancelled set it back to null.
     */
    private ListarAlbaranesTask listarAlbaranesTask = null;
    private View listaAlbaranesView;
    private View barraProgresoView;
    private TextView tituloBarra;
    private ListView lv;
    /**
     * Replaced by a new adapter on every list load, so it always reflects the last server
     * response.
     */
    public BaseAdapter adaptadorAlbaranesVan;
    /**
     * Built once when the class is loaded; the invoice id and the user id are appended as two more
     * path segments.
     */
    private static String servidor_descarga_factura = Util.servidor() + "/app/descargar-pdf-factura-albaran-app/";
    private String idFacturaAlbaran;
    private ObtenerIdFacturaAlbaranEnListadoTask obtenerIdFacturaAlbaranEnListadoTask = null;
    LocationManager locationManager;
    /**
     * The "Usuario" preferences; only the "IdUsuario" key is read here, to build the invoice
     * download URL.
     */
    SharedPreferences shared;
    /**
     * Holds the id returned by DownloadManager.enqueue; it is set only on the Android 6.x download
     * path.
     */
    private long enCola;
    DownloadManager dm;
    private String estadoFirmaAlbaran;
    private View appBar;
    /**
     * True when the activity was started with any extras (billing mode), false otherwise.
     */
    private boolean facturacion;
    private TextView txtAlbaran;
    private static final int REQUEST_LOCATION = 101;
    JSONObject jsonObjectDetallesCmr;
    private String numeroFactura;
    /**
     * Nested load-offer object of the last row opened; the detail and pre-sign methods both
     * overwrite it.
     */
    private JSONObject jsonObjectCarga;
    private String estadoPuntoOrigenAlbaran;
    private String estadoPuntoDestinoAlbaran;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_lista_albaranes);

        shared = getSharedPreferences("Usuario", Context.MODE_PRIVATE);

        // Kept in a field because inside the AsyncTask classes "this" is the task, not the
        // activity, and the adapter needs a Context.
        context = this;

        listaAlbaranesView = findViewById(R.id.lista_albaranes_vista);

        barraProgresoView = findViewById(R.id.barra_progreso_lista_albaranes);
        tituloBarra = findViewById(R.id.txtViewTituloBarra);
        txtAlbaran = findViewById(R.id.no_albaranes);
        lv = (ListView) findViewById(android.R.id.list);
        // The id passed on is the adapter's item id for the row, which obtenerDetallesAlbaran
        // treats as the albaran id.
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                obtenerDetallesAlbaran(id, position);

            }
        });
        // Any extras at all select billing mode; if "estadoFirma" is absent, getString gives null
        // and the list request path ends in the text "null".
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            estadoFirmaAlbaran = extras.getString("estadoFirma");
            appBar = findViewById(R.id.appbar);
            appBar.setVisibility(View.GONE);
            facturacion = true;
        } else {

            TextView textViewAlbaran = (TextView) findViewById(R.id.no_albaranes);
            Resources res = getResources();
            String texto = res.getString(R.string.sin_albaranes);
            textViewAlbaran.setText(texto);

            // Sent as the last path segment of the list request, giving
            // "/app/albaranes-van-app/no_completo".
            estadoFirmaAlbaran = "no_completo";
            facturacion = false;

        }
        locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
        // The permission request is asynchronous: onCreate does not wait for the answer, and the
        // GPS check below runs either way.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_LOCATION);
        }
        // With GPS off the user is prompted to enable it and tracking is not started here;
        // onResume starts it once GPS is found on.
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            Toast.makeText(getBaseContext(), getResources().getString(R.string.por_favor_active_gps), Toast.LENGTH_LONG).show();
            ComunesTracking.activarGpsComun(this, context);

        } else {
            ComunesTracking.startAlarmManager(context);
        }

    }



    /**
     * Re-parses the clicked row's adapter item from its toString() as JSON, so items must print as
     * JSON object text. It copies fields into extras for DetallesAlbaranActivity and also stores
     * some of them in fields. A missing key throws JSONException, which is only logged: extras
     * added before the failure stay, and the activity is still started.
     */
    private void obtenerDetallesAlbaran(long id, int posicion) {

        Intent intent = new Intent(ListaAlbaranesActivity.this, DetallesAlbaranActivity.class);
        // The id travels as a string, e.g. 42 becomes "42".
        intent.putExtra("idAlbaran", Long.toString(id));
        idAlbaran = Long.toString(id);
        try {

            JSONObject albaran = new JSONObject(lv.getItemAtPosition(posicion).toString());
            JSONObject usuarioAsignado = albaran.getJSONObject("idUsuarioAsignado");
            JSONObject usuario = albaran.getJSONObject("idUsuario");
            JSONObject empresa = albaran.getJSONObject("idUsuario").getJSONObject("idEmpresa");
            JSONObject estado = albaran.getJSONObject("idAlbaranEstado");
            JSONObject pais = empresa.getJSONObject("idPais");
            numeroAlbaran = albaran.getString("numeroAlbaran");
            intent.putExtra("numeroAlbaran", numeroAlbaran);
            estadoAlbaran = estado.getString("nombre");
            intent.putExtra("estadoAlbaran", estadoAlbaran);
            intent.putExtra("usuarioDestinatario", usuarioAsignado.getString("nombre") + " " + usuarioAsignado.getString("apellidos"));
            intent.putExtra("telefonoUsuarioAsigna", usuario.getString("telefono"));
            intent.putExtra("usuarioAsigna", usuario.getString("nombre") + " " + usuario.getString("apellidos"));
            intent.putExtra("mailUsuarioAsigna", usuario.getString("mail"));
            intent.putExtra("empresaAsigna", empresa.getString("nombre"));
            intent.putExtra("mailEmpresaAsigna", empresa.getString("mail"));
            intent.putExtra("telefonoEmpresaAsigna", empresa.getString("telefono"));
            // Every date field passes through Util.convertirFecha before it goes into the intent.
            intent.putExtra("fechaHoraAsignacion", Util.convertirFecha(albaran.getString("creado")));
            intent.putExtra("numeroRecogida", albaran.getString("numeroRecogida"));
            intent.putExtra("numeroExpedicion", albaran.getString("numeroExpedicion"));
            intent.putExtra("referenciaCliente", albaran.getString("referenciaCliente"));
            // pago, numeroBultos and kilos are read as ints, so getInt fails on values that cannot
            // be turned into a number.
            intent.putExtra("pago", albaran.getInt("pago"));
            intent.putExtra("telefonoRecogida", albaran.getString("telefonoRecogida"));
            intent.putExtra("telefonoEntrega", albaran.getString("telefonoEntrega"));
            intent.putExtra("mailRemitente", usuario.getString("mail"));
            intent.putExtra("mailDestinatario", usuarioAsignado.getString("mail"));
            intent.putExtra("fechaHoraEntrega", Util.convertirFecha(albaran.getString("fechaEntrega")));
            intent.putExtra("fechaHoraRecogida", Util.convertirFecha(albaran.getString("fechaRecogida")));
            intent.putExtra("bultos", albaran.getInt("numeroBultos"));
            intent.putExtra("kilos", albaran.getInt("kilos"));
            intent.putExtra("observaciones", albaran.getString("observaciones"));
            intent.putExtra("observacionOrigen", albaran.getString("observacionOrigen"));
            intent.putExtra("observacionDestino", albaran.getString("observacionDestino"));
            intent.putExtra("empresaDireccion", empresa.getString("direccion"));
            intent.putExtra("empresaWeb", empresa.getString("web"));
            intent.putExtra("empresaCiudad", empresa.getString("ciudad"));
            intent.putExtra("empresaCp", empresa.getString("codigoPostal"));
            intent.putExtra("empresaPais", pais.getString("nombre"));
            intent.putExtra("nombreContacto", usuario.getString("nombre") + " " + usuario.getString("apellidos"));
            intent.putExtra("empresaTelefono", empresa.getString("telefono"));
            intent.putExtra("empresaMail", empresa.getString("mail"));
            intent.putExtra("empresaTelefono", empresa.getString("telefono"));
            intent.putExtra("empresaFax", empresa.getString("fax"));
            // The carrier is the company id of the assigned user, not of the user who created the
            // albaran.
            intent.putExtra("empresaTransporte", usuarioAsignado.getJSONObject("idEmpresa").getString("idEmpresa"));
            jsonObjectCarga = albaran.getJSONObject("idOfertaCargaConfirmada").getJSONObject("idOfertaCarga");
            intent.putExtra("cargaLigera", jsonObjectCarga.getBoolean("cargaLigera"));
            intent.putExtra("direccionOrigen", albaran.getString("direccionOrigen"));
            intent.putExtra("inicioFechaHoraCarga", Util.convertirFecha(jsonObjectCarga.getString("inicioFechaHoraCarga")));

            // org.json's getString returns the text "null" for a JSON null, so the end time is
            // left out when the server sent null rather than being converted.
            if (!(jsonObjectCarga.getString("finFechaHoraCarga").equals("null"))) {
                intent.putExtra("finFechaHoraCarga", Util.convertirFecha(jsonObjectCarga.getString("finFechaHoraCarga")));

            }
            intent.putExtra("latitudOrigen", albaran.getDouble("remitenteLatitud"));
            intent.putExtra("longitudOrigen", albaran.getDouble("remitenteLongitud"));
            intent.putExtra("latitudDestino", albaran.getDouble("destinatarioLatitud"));
            intent.putExtra("longitudDestino", albaran.getDouble("destinatarioLongitud"));
            intent.putExtra("direccionDestino", albaran.getString("direccionDestino"));
            intent.putExtra("inicioFechaHoraDescarga", Util.convertirFecha(jsonObjectCarga.getString("inicioFechaHoraDescarga")));

            if (!(jsonObjectCarga.getString("finFechaHoraDescarga").equals("null"))) {
                intent.putExtra("finFechaHoraDescarga", Util.convertirFecha(jsonObjectCarga.getString("finFechaHoraDescarga")));

            }
            // The tracking states of both points are kept in fields as well as passed on, under
            // keys starting with "idVanCarga".
            estadoPuntoOrigenAlbaran = albaran.getJSONObject("idAlbaranEstadoTrackingOrigen").getString("nombre");
            estadoPuntoDestinoAlbaran = albaran.getJSONObject("idAlbaranEstadoTrackingDestino").getString("nombre");
            direccionOrigenPuntoVan = albaran.getString("direccionOrigen");
            direccionDestinoPuntoVan = albaran.getString("direccionDestino");
            intent.putExtra("idVanCargaEstadoTrackingOrigen", estadoPuntoOrigenAlbaran);
            intent.putExtra("idVanCargaEstadoTrackingDestino", estadoPuntoDestinoAlbaran);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        startActivity(intent);


    }


    /**
     * Runs after onCreate and on every return to the screen, so the list is fetched again after
     * the user comes back from the detail, signing or invoice screens.
     */
    @Override
    protected void onResume() {

        super.onResume();
        tituloBarra.setText(getResources().getString(R.string.albaranes_asignados));
        // Hides the list and shows the progress bar until ListarAlbaranesTask's onPostExecute or
        // onCancelled calls showProgress(false).
        showProgress(true);
        listarAlbaranesTask = new ListarAlbaranesTask(estadoFirmaAlbaran);
        listarAlbaranesTask.execute((Void) null);
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            ComunesTracking.startAlarmManager(this);
        }
    }

    /**
     * Handler for a button inside a row: the button's direct parent is taken as the row view, and
     * getPositionForView maps it back to the list position.
     */
    public void mostrarVistaPrevioFirmarAlbaran(View v) {
        View parent = (View) v.getParent();
        int position = lv.getPositionForView(parent);
        try {
            JSONObject albaran = new JSONObject(lv.getItemAtPosition(position).toString());
            idAlbaran = albaran.getString("idAlbaran");

        } catch (JSONException e) {
            e.printStackTrace();
        }


        // The id comes from the row's "idAlbaran" JSON field and is parsed to long, then turned
        // back into a string by the next method.
        obtenerDetallesAlbaranParaFirma(Long.parseLong(idAlbaran), position);
    }

    /**
     * Like obtenerDetallesAlbaran, but aimed at PrevioFirmaAlbaranActivity. It sends fewer contact
     * fields and adds postal code and city for both ends plus the current signature state. A
     * JSONException ends the copying but the activity is still started.
     */
    public void obtenerDetallesAlbaranParaFirma(long id, int posicion) {


        Intent intent = new Intent(ListaAlbaranesActivity.this, PrevioFirmaAlbaranActivity.class);
        intent.putExtra("idAlbaran", Long.toString(id));
        idAlbaran = Long.toString(id);
        try {

            JSONObject albaran = new JSONObject(lv.getItemAtPosition(posicion).toString());
            JSONObject usuarioAsignado = albaran.getJSONObject("idUsuarioAsignado");
            JSONObject usuario = albaran.getJSONObject("idUsuario");
            JSONObject empresa = albaran.getJSONObject("idUsuario").getJSONObject("idEmpresa");
            JSONObject estado = albaran.getJSONObject("idAlbaranEstado");
            empresa.getJSONObject("idPais");
            numeroAlbaran = albaran.getString("numeroAlbaran");
            intent.putExtra("numeroAlbaran", numeroAlbaran);
            estadoAlbaran = estado.getString("nombre");
            // Only the "enviado" state is replaced by the localized pending-confirmation text; all
            // other state names are passed as the server sent them.
            if (estadoAlbaran.equals("enviado")) {
                estadoAlbaran = getResources().getString(R.string.pendiente_confirmacion);
            }
            intent.putExtra("estadoAlbaran", estadoAlbaran);
            intent.putExtra("usuarioDestinatario", usuarioAsignado.getString("nombre") + " " + usuarioAsignado.getString("apellidos"));
            intent.putExtra("telefonoUsuarioAsigna", usuario.getString("telefono"));
            intent.putExtra("usuarioAsigna", usuario.getString("nombre") + " " + usuario.getString("apellidos"));
            intent.putExtra("mailUsuarioAsigna", usuario.getString("mail"));
            intent.putExtra("empresaAsigna", empresa.getString("nombre"));
            intent.putExtra("mailEmpresaAsigna", empresa.getString("mail"));
            intent.putExtra("telefonoEmpresaAsigna", empresa.getString("telefono"));
            intent.putExtra("fechaHoraAsignacion", Util.convertirFecha(albaran.getString("creado")));
            intent.putExtra("observaciones", albaran.getString("observaciones"));
            jsonObjectCarga = albaran.getJSONObject("idOfertaCargaConfirmada").getJSONObject("idOfertaCarga");
            intent.putExtra("cargaLigera", jsonObjectCarga.getBoolean("cargaLigera"));
            intent.putExtra("direccionOrigen", albaran.getString("direccionOrigen"));
            // Postal code and city come from the load offer's nested postal-code objects, not from
            // the albaran itself.
            intent.putExtra("cpOrigen", jsonObjectCarga.getJSONObject("idCodigoPostalOrigen").getString("codigoPostal"));
            intent.putExtra("ciudadOrigen", jsonObjectCarga.getJSONObject("idCodigoPostalOrigen").getString("nombre"));
            intent.putExtra("inicioFechaHoraCarga", Util.convertirFecha(jsonObjectCarga.getString("inicioFechaHoraCarga")));
            if (!(jsonObjectCarga.getString("finFechaHoraCarga").equals("null"))) {
                intent.putExtra("finFechaHoraCarga", Util.convertirFecha(jsonObjectCarga.getString("finFechaHoraCarga")));

            }
            intent.putExtra("latitudOrigen", albaran.getDouble("remitenteLatitud"));
            intent.putExtra("longitudOrigen", albaran.getDouble("remitenteLongitud"));
            intent.putExtra("latitudDestino", albaran.getDouble("destinatarioLatitud"));
            intent.putExtra("longitudDestino", albaran.getDouble("destinatarioLongitud"));
            intent.putExtra("direccionDestino", albaran.getString("direccionDestino"));
            intent.putExtra("cpDestino", jsonObjectCarga.getJSONObject("idCodigoPostalDestino").getString("codigoPostal"));
            intent.putExtra("ciudadDestino", jsonObjectCarga.getJSONObject("idCodigoPostalDestino").getString("nombre"));
            intent.putExtra("inicioFechaHoraDescarga", Util.convertirFecha(jsonObjectCarga.getString("inicioFechaHoraDescarga")));

            if (!(jsonObjectCarga.getString("finFechaHoraDescarga").equals("null"))) {
                intent.putExtra("finFechaHoraDescarga", Util.convertirFecha(jsonObjectCarga.getString("finFechaHoraDescarga")));

            }
            estadoPuntoOrigenAlbaran = albaran.getJSONObject("idAlbaranEstadoTrackingOrigen").getString("nombre");
            estadoPuntoDestinoAlbaran = albaran.getJSONObject("idAlbaranEstadoTrackingDestino").getString("nombre");

            direccionOrigenPuntoVan = albaran.getString("direccionOrigen");
            direccionDestinoPuntoVan = albaran.getString("direccionDestino");
            intent.putExtra("idVanCargaEstadoTrackingOrigen", estadoPuntoOrigenAlbaran);
            intent.putExtra("idVanCargaEstadoTrackingDestino", estadoPuntoDestinoAlbaran);

            // Forwards the signature state this list was loaded with, either "no_completo" or the
            // value from the launching extras.
            intent.putExtra("estadoFirmaAlbaran", estadoFirmaAlbaran);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        startActivity(intent);

    }

    /**
     * Row-button handler for billing. The intent is built and started inside the try, so a missing
     * field means no screen opens at all.
     */
    public void generarFacturaFacturacionAlbaran(View v) {
        View parent = (View) v.getParent();
        int position = lv.getPositionForView(parent);

        try {
            JSONObject albaran = new JSONObject(lv.getItemAtPosition(position).toString());
            Intent intent = new Intent(ListaAlbaranesActivity.this, FacturaAlbaranActivity.class);
            intent.putExtra("numeroAlbaran", albaran.getString("numeroAlbaran"));
            intent.putExtra("idAlbaran", albaran.getString("idAlbaran"));
            intent.putExtra("empresaTransporte", albaran.getJSONObject("idUsuarioAsignado").getJSONObject("idEmpresa").getString("idEmpresa"));
            startActivity(intent);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * First step of the invoice download: it finds the row's albaran id and hands it to the lookup
     * task, whose result later triggers the actual download.
     */
    public void descargarFacturaAlbaran(View v) {

        View parent = (View) v.getParent();
        int position = lv.getPositionForView(parent);
        // Stays empty if parsing fails, making the lookup path end in
        // "/app/obtener-id-factura-albaran-app/".
        String idAlbaranSeleccionado = "";
        try {
            JSONObject albaran = new JSONObject(lv.getItemAtPosition(position).toString());
            idAlbaranSeleccionado = albaran.getString("idAlbaran");


        } catch (JSONException e) {
            e.printStackTrace();
        }

        obtenerIdFacturaAlbaranEnListadoTask= new ObtenerIdFacturaAlbaranEnListadoTask(idAlbaranSeleccionado);
        obtenerIdFacturaAlbaranEnListadoTask.execute((Void) null);
    }

    /**
     * Needs idFacturaAlbaran and numeroFactura, which the lookup task sets just before calling
     * this. URL example: invoice "17" and IdUsuario "5" give base + "17/5"; with no stored user id
     * the last segment is "NO_EXISTE".
     */
    private void procesoDescargaFacturaAlbaranEnLista() {
        String version = android.os.Build.VERSION.RELEASE;
        String androidVersion = Build.VERSION.RELEASE;

        // Chooses by the release string: "6.0.1" queues the file in DownloadManager and opens the
        // downloads screen, while "7.0" or "5.1" hands the URL to a PDF viewer through a chooser.
        if (version.startsWith("6.")) {
            dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(servidor_descarga_factura + idFacturaAlbaran + "/" + shared.getString("IdUsuario", "NO_EXISTE")));
            // The download title is built from the invoice number, e.g. "factura_F-12.pdf" for
            // number "F-12".
            request.setTitle("factura" + "_" + numeroFactura + ".pdf");
            enCola = dm.enqueue(request);
            Intent intent = new Intent();
            intent.setAction(DownloadManager.ACTION_VIEW_DOWNLOADS);
            startActivity(intent);
        } else {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            Uri url = Uri.parse(servidor_descarga_factura + idFacturaAlbaran + "/" + shared.getString("IdUsuario", "NO_EXISTE"));
            intent.setDataAndType(url, "application/pdf");
            // NO_HISTORY keeps the launched viewer activity out of the back stack once the user
            // leaves it.
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            startActivity(Intent.createChooser(intent, "Open File"));
        }
    }

    /**
     * Cross-fades between the list and the progress bar. Visibility is set at once and set again
     * in each onAnimationEnd, so each view ends in the correct state after its fade. Below API 13
     * the views are swapped without animation.
     */
    public void showProgress(final boolean show) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);
            listaAlbaranesView.setVisibility(show ? View.GONE : View.VISIBLE);
            listaAlbaranesView.animate().setDuration(shortAnimTime).alpha(show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    listaAlbaranesView.setVisibility(show ? View.GONE : View.VISIBLE);
                }
            });
            barraProgresoView.setVisibility(show ? View.VISIBLE : View.GONE);
            barraProgresoView.animate().setDuration(shortAnimTime).alpha(show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    barraProgresoView.setVisibility(show ? View.VISIBLE : View.GONE);
                }
            });
        } else {
            barraProgresoView.setVisibility(show ? View.VISIBLE : View.GONE);
            listaAlbaranesView.setVisibility(show ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Looks up the invoice of one albaran on a background thread and, on the UI thread, starts the
     * download with the result.
     */
    public class ObtenerIdFacturaAlbaranEnListadoTask extends AsyncTask<Void, Void, Pair<Respuesta, JSONArray>> {

        private final String miIdVanCargaAlbaran;

        ObtenerIdFacturaAlbaranEnListadoTask(String idVanCargaAlbaran){

            miIdVanCargaAlbaran = idVanCargaAlbaran;

        }

        @Override
        protected Pair<Respuesta, JSONArray> doInBackground(Void... voids) {
            // The albaran id is the last path segment of the lookup request.
            return Peticiones.PeticionGET("/app/obtener-id-factura-albaran-app/" + miIdVanCargaAlbaran,getApplicationContext());

        }

        @Override
        protected void onPostExecute(Pair<Respuesta, JSONArray> rta) {


            try {
                // Only the first element of the returned array is used; an empty array throws
                // JSONException here, so no download starts.
                JSONObject albaranFactura = rta.second.getJSONObject(0);
                idFacturaAlbaran = albaranFactura.getString("idFacturaDocumentacion");
                numeroFactura = albaranFactura.getString("numeroFactura");

                // The download starts only when the response gave this albaran's invoice.
                procesoDescargaFacturaAlbaranEnLista();
            } catch (JSONException e) {
                e.printStackTrace();
            }


            // The field is cleared and the progress view hidden whether or not the download
            // started.
            obtenerIdFacturaAlbaranEnListadoTask = null;
            showProgress(false);

        }

        @Override
        protected void onCancelled() {
            // On cancellation the result is never read; the task reference is cleared and the list
            // shown again.
            obtenerIdFacturaAlbaranEnListadoTask = null;
            showProgress(false);
        }
    }

    /**
     * Fetches the albaranes for one signature state and installs them in the ListView.
     */
    public class ListarAlbaranesTask extends AsyncTask<Void, Void, Pair<Respuesta, JSONArray>> {

        private final String mEstadoFirma;

        ListarAlbaranesTask(String estadoFirma) {

            mEstadoFirma = estadoFirma;

        }

        @Override
        protected Pair<Respuesta, JSONArray> doInBackground(Void... voids) {

            // The state becomes the last path segment of the request, e.g.
            // "/app/albaranes-van-app/no_completo".
            return Peticiones.PeticionGET("/app/albaranes-van-app/" + mEstadoFirma,getApplicationContext());

        }

        @Override
        protected void onPostExecute(final Pair<Respuesta, JSONArray> rta) {
            // The array is passed straight to a new adapter, which replaces the previous one on
            // the list.
            JSONArray albaranesVan = rta.second;
            adaptadorAlbaranesVan = new AdaptadorListaAlbaranesVan(context, albaranesVan);
            lv.setAdapter(adaptadorAlbaranesVan);
            listarAlbaranesTask = null;
            showProgress(false);
            // The "no albaranes" text is made visible when the loaded list has no rows, and hidden
            // when it has some.
            if (lv.getCount() == 0) {
                txtAlbaran.setVisibility(View.VISIBLE);
            } else {
                txtAlbaran.setVisibility(View.GONE);
            }
        }

        @Override
        protected void onCancelled() {
            // Clears the reference and shows the list again without touching the adapter, so the
            // earlier rows, if any, stay visible.
            listarAlbaranesTask = null;
            showProgress(false);
        }
    }



}
