/*
 * Lists the invoices the server returns as a JSON array and opens the PDF of the row the user
 * taps. onResume shows the progress bar and starts FacturasGeneradasTask, and onPause cancels a
 * task still running. When the task succeeds, its onPostExecute hides the bar and fills the
 * ListView through an AdaptadorFacturaGenerada; when it fails, it shows an error toast. A tap
 * stores the row's id and "numeroFactura" in fields through obtenerDetallesFactura.
 * descargarFacturaGenerada then turns those fields and the stored user id into a URL that it opens
 * in a viewer or hands to DownloadManager. Location permission and the ComunesTracking alarm are
 * set up in onCreate and refreshed in onResume.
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

public class ListaFacturasGeneradasActivity extends AppCompatActivity {

    private Context context;
    private View barraProgresoView;
    private View appBar;

    private View vistaListaFactura;

    /**
     * Running list task, or null; set in onResume and cleared in onPostExecute or onCancelled.
     */
    private FacturasGeneradasTask listarFacturasTask = null;
    /**
     * Last status/array pair from the server, kept after the adapter is built from it.
     */
    private Pair<Respuesta, JSONArray> listaResultadoFacturas = null;

    /**
     * Replaced on every successful load; a failed load keeps the previous adapter and its rows.
     */
    public BaseAdapter adaptadorFacturasGeneradas;

    private ListView lvFacturas;
    private TextView txtListaVacia;
    /**
     * Preferences file "Usuario", the source of IdUsuario for the PDF URL.
     */
    SharedPreferences shared;

    //id de la factura para descargar el pdf
    private String idFactura;
    /**
     * Copied from the row's "numeroFactura" key; appears only in the download title, e.g. 2023-5
     * gives factura_2023-5.pdf.
     */
    private String numeroFactura;


    DownloadManager dm;
    /**
     * DownloadManager id of the last queued PDF, written only on the Android 6 path.
     */
    private long enCola;

    long ultimoCambiarImagen = 0;

    /**
     * Static handle to the live activity, set in onCreate and cleared in onDestroy.
     */
    private static ListaFacturasGeneradasActivity instancia;

    //Tracking
    private static final int REQUEST_LOCATION = 101;
    LocationManager locationManager;

    /**
     * Base URL for the PDF, completed as base + "/" + idFactura + "/" + IdUsuario, e.g. id 15 and
     * user 3 give <server>/app/descargar-pdf-factura-app/15/3.
     */
    private static String servidor_descarga_factura = Util.servidor() + "/app/descargar-pdf-factura-app";

    public static final String PREFS_NAME = "preferencias_gps";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_lista_facturas_generadas);
        shared = getSharedPreferences("Usuario", Context.MODE_PRIVATE);

        txtListaVacia = (TextView) findViewById(R.id.no_facturas_generadas);
        // getInstace returns this activity from now on.
        instancia = this;

        context = this;
        vistaListaFactura = findViewById(R.id.listado_facturas_generadas);
        barraProgresoView = findViewById(R.id.barra_progreso_facturas);

        lvFacturas = (ListView) findViewById(android.R.id.list);
        // The id passed to onItemClick is the adapter's item id and becomes idFactura.
        lvFacturas.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, final int position, final long id) {

                // Fills the fields that descargarFacturaGenerada reads, so the order of these two
                // calls matters.
                obtenerDetallesFactura(id, position);
                descargarFacturaGenerada(view);

            }
        });

        appBar = findViewById(R.id.appbar);
        appBar.setVisibility(View.GONE);

        //Tracking
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Requests fine location only if not granted; the result comes back tagged with
        // REQUEST_LOCATION.
        int permissionCheck = ActivityCompat.checkSelfPermission(
                this, Manifest.permission.ACCESS_FINE_LOCATION);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{
                    Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_LOCATION);
        }
        // GPS off: a toast plus ComunesTracking.activarGpsComun. GPS on: the tracking alarm starts
        // immediately.
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            Toast.makeText(getBaseContext(), getResources().getString(R.string.por_favor_active_gps), Toast.LENGTH_LONG).show();
            ComunesTracking.activarGpsComun(this, context);
        } else {
            ComunesTracking.startAlarmManager(context);
        }

    }

    /**
     * Parses the adapter item's toString() as JSON and reads "numeroFactura". If either step
     * throws, the exception is logged and both fields keep their earlier values. idFactura is the
     * decimal form of the id argument.
     */
    public void obtenerDetallesFactura(long id, int position) {
        JSONObject JSONObjectFacturas;
        try {
            JSONObjectFacturas = new JSONObject(lvFacturas.getItemAtPosition(position).toString());
            numeroFactura = JSONObjectFacturas.getString("numeroFactura");
            idFactura = Long.toString(id);

        } catch (JSONException jsonException) {
            jsonException.printStackTrace();
        }
    }

    /**
     * Null before the first onCreate and after the activity's onDestroy.
     */
    public static ListaFacturasGeneradasActivity getInstace() {
        return instancia;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The list is reloaded from the server on every resume, with the progress bar covering it
        // until the task ends.
        showProgress(true);
        listarFacturasTask = new ListaFacturasGeneradasActivity.FacturasGeneradasTask();
        listarFacturasTask.execute();

        // Starts the alarm again when GPS is on at resume time, for example after it was enabled
        // elsewhere.
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            ComunesTracking.startAlarmManager(context);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // onResume loads the list again, so a load still running is dropped.
        if (listarFacturasTask != null) {
            // cancel(true) may interrupt the request; the task then ends in onCancelled, so the
            // list is not updated from it.
            listarFacturasTask.cancel(true);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the static reference only while it still names this instance, so a newer instance
        // keeps its own.
        if (instancia == this) {
            instancia = null;
        }
    }

    /**
     * Abre o descarga el pdf correspondiente a la factura seleccionada:
     * en Android 6 lo descarga con el DownloadManager, en el resto lo abre con un visor.
     * @param view
     */
    public void descargarFacturaGenerada(View view){

        // "6.0" and "6.0.1" go to DownloadManager; other releases, e.g. "8.1.0", open the URL with
        // a chooser.
        if (!Build.VERSION.RELEASE.startsWith("6.")) {
            Intent intent = new Intent("android.intent.action.VIEW");
            // A missing IdUsuario becomes the literal "NO_EXISTE" in the path.
            intent.setDataAndType(Uri.parse(servidor_descarga_factura + "/" + idFactura + "/" + shared.getString("IdUsuario", "NO_EXISTE")), "application/pdf");
            // NO_HISTORY keeps the launched viewer out of the back stack after the user leaves it.
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            startActivity(Intent.createChooser(intent, "Open File"));
        } else {
            dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(servidor_descarga_factura + "/" + idFactura + "/" + shared.getString("IdUsuario", "NO_EXISTE")));
            request.setTitle("factura_" + numeroFactura + ".pdf");
            // The queued download runs in the system; the downloads screen opened next lets the
            // user reach it.
            enCola = dm.enqueue(request);

            Intent intent = new Intent();
            intent.setAction(DownloadManager.ACTION_VIEW_DOWNLOADS);
            startActivity(intent);
        }
    }

    /**
     * true: list hidden, progress bar shown; false: the reverse. From API 13 both views fade over
     * config_shortAnimTime, and the end listeners set the final visibility again.
     */
    private void showProgress(final boolean show) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR2) {
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

            vistaListaFactura.setVisibility(show ? View.GONE : View.VISIBLE);
            vistaListaFactura.animate().setDuration(shortAnimTime).alpha(
                    show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    vistaListaFactura.setVisibility(show ? View.GONE : View.VISIBLE);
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
            // Before API 13 visibility changes at once, with no animation.
            barraProgresoView.setVisibility(show ? View.VISIBLE : View.GONE);
            vistaListaFactura.setVisibility(show ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Runs the GET off the main thread; its result and cancel callbacks run on the main thread and
     * clear listarFacturasTask.
     */
    public class FacturasGeneradasTask extends AsyncTask<Void, Void, Pair<Respuesta, JSONArray>> {

        @Override
        protected Pair<Respuesta, JSONArray> doInBackground(Void... params) {
            // Yields a status plus a JSON array for this server path.
            return Peticiones.PeticionGET("/app/facturas-generadas-app", getApplicationContext());
        }

        @Override
        protected void onPostExecute(Pair<Respuesta, JSONArray> resultado) {
            listaResultadoFacturas = resultado;
            showProgress(false);
            showProgress(false);

            // A new adapter is set only on OK; any other status only shows the connection-error
            // toast.
            switch (resultado.first) {
                case OK:
                    adaptadorFacturasGeneradas = new AdaptadorFacturaGenerada(
                            context,
                            listaResultadoFacturas.second
                    );
                    lvFacturas.setAdapter(adaptadorFacturasGeneradas);
                    break;

                default:
                    Toast.makeText(ListaFacturasGeneradasActivity.this.getBaseContext(), R.string.error_conexion, Toast.LENGTH_LONG).show();
                    break;
            }

            listarFacturasTask = null;
            // Also correct on failure: without an adapter getCount() is 0 and the empty text
            // shows; after an earlier success the old rows keep it hidden.
            txtListaVacia.setVisibility(lvFacturas.getCount()==0 ? View.VISIBLE : View.GONE);

        }

        @Override
        protected void onCancelled() {
            // onPostExecute is skipped after cancel, so clearing the reference is all that
            // happens.
            listarFacturasTask = null;
        }
    }

}
