/*
 * Lists the load orders assigned to the user and opens the chosen one. Each onResume shows the
 * progress bar and runs ListarOrdenesCargaTask, which fetches a JSON array and installs it in the
 * ListView through AdaptadorListaOrdenCarga. Tapping a row parses that row's JSON and copies its
 * fields as extras into DetallesOrdenCargaActivity. When the intent carries extras the screen runs
 * in billing mode: the app bar is hidden and row buttons call listarCmrsFacturacion,
 * generarFacturaFacturacion or descargarFactura, each finding its row from the parent of the
 * clicked view. An invoice download first looks up the invoice id with
 * ObtenerIdFacturaOrdenEnListadoTask and then opens a URL built from it.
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

public class ListaOrdenesCargaActivity extends AppCompatActivity {

  SharedPreferences shared;
  String servidor, ordenCarga;
  long ultimoCambiarImagen = 0;
  private View listaOrdenesCargaView, barraProgresoView, appBar;
  private Context context;
  private TextView txtOrdenesCarga, tituloBarra;

  /**
   * Holds the listing task while it runs; set to null in both onPostExecute and onCancelled.
   */
  private ListarOrdenesCargaTask listarOrdenesCargaTask = null;
  private ListView lv;
  public BaseAdapter adaptadorOrdenCarga;
  public static final String PREFS_NAME = "preferencias_gps";
  /**
   * Overwritten by each onCreate and never cleared in this class, so getInstace returns the most
   * recently created instance.
   */
  private static ListaOrdenesCargaActivity instancia;

  LocationManager locationManager;
  private static final int REQUEST_LOCATION = 101;
  JSONObject jsonObject;
  private String estadoOrdenCarga;

  private String estadoFirma;

  /**
   * True whenever the launching intent has any extras at all, whatever they contain.
   */
  private boolean facturacion;
  /**
   * Filled by generarDatos from the tapped row and read straight after by the two billing
   * handlers; if parsing fails they keep the values of an earlier row.
   */
  private String idOrdenFacturacion, numeroOrdenFacturacion, empresaTransporteFacturacion;
  private String numeroOrdenCarga;
  /**
   * Full download URL is this base, the invoice id, a slash and the stored user id, e.g. base +
   * "42/" + user id.
   */
  private static String servidor_descarga_factura = Util.servidor() +"/app/descargar-pdf-factura-app/";
  private Pair<Respuesta,JSONArray> facturaEnviada = null;
  /**
   * Set from the invoice lookup response; the number becomes the download title
   * factura_<numero>.pdf.
   */
  private String numeroFactura;
  private Integer idFacturaDocumentacion;
  private ListaOrdenesCargaActivity.ObtenerIdFacturaOrdenEnListadoTask obtenerIdFacturaOrdenEnListadoTask = null;

  DownloadManager dm;
  /**
   * Id returned by DownloadManager.enqueue on the Android 6 path.
   */
  private long enCola;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // context and instancia are assigned before super.onCreate, so they are set before anything
    // else in this method runs.
    context = this;
    instancia = this;
    servidor = Util.servidor();
    shared = getSharedPreferences("Usuario", Context.MODE_PRIVATE);
    super.onCreate(savedInstanceState);
    setContentView(R.layout.content_lista_ordenes_carga);
    listaOrdenesCargaView = findViewById(R.id.lista_ordenes_carga_vista);
    barraProgresoView = findViewById(R.id.barra_progreso_lista_ordenes);
    tituloBarra = (TextView) findViewById(R.id.txtViewTituloBarra);

    txtOrdenesCarga = (TextView) findViewById(R.id.no_ordenes_carga);
    lv = (ListView) findViewById(android.R.id.list);

    lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        obtenerDetallesOrdenCarga(id, position);
      }
    });

    // Any extras switch on billing mode; without extras estadoFirma stays null and is passed
    // unchanged to the listing task in onResume.
    Bundle extras = getIntent().getExtras();
    if (extras != null) {
      estadoFirma = extras.getString("estadoFirma");
      appBar = findViewById(R.id.appbar);
      appBar.setVisibility(View.GONE);
      facturacion = true;
    }else{
      TextView txtSinOrdenes= (TextView)findViewById(R.id.no_ordenes_carga);
      txtSinOrdenes.setText(getResources().getString(R.string.sin_ordenes_trabajo));
      facturacion = false;
    }

    locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

    // The permission request is asynchronous; onCreate carries on without waiting for the user's
    // answer.
    if(ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)!= PackageManager.PERMISSION_GRANTED)
      ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_LOCATION);

    // With GPS off the user is asked to enable it and tracking is not started here; onResume
    // starts the alarm once GPS is on.
    if(!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
      Toast.makeText(getBaseContext(), getResources().getString(R.string.por_favor_active_gps), Toast.LENGTH_LONG).show();
      ComunesTracking.activarGpsComun(this, context);
    } else {
      ComunesTracking.startAlarmManager(context);
    }
  }

  /**
   * Reads the state of the row whose child view was clicked: the row is the clicked view's parent,
   * and a fresh row view is built by the adapter for that position to read the hidden
   * hid_estado_orden text.
   */
  public void obtenerEstadoOrden(View view){
    View parent = (View) view.getParent();
    int posicion = lv.getPositionForView(parent);
    View lv_child = lv.getAdapter().getView(posicion, null, null);
    TextView txtEstado = (TextView) lv_child.findViewById(R.id.hid_estado_orden);
    estadoOrdenCarga = txtEstado.getText().toString();
  }

  public static ListaOrdenesCargaActivity getInstace(){
    return instancia;
  }

  /**
   * id is the adapter's item id for the tapped row, passed on as a string extra.
   */
  private void obtenerDetallesOrdenCarga(long idOrdenCarga, int posicion){
    Intent i = new Intent(this, DetallesOrdenCargaActivity.class);
    i.putExtra("idOrdenCarga", Long.toString(idOrdenCarga));
    ordenCarga = Long.toString(idOrdenCarga);
    try {
      // The list item's toString must be a JSON object; any missing key throws JSONException and
      // stops the extras at that point, but the activity is still started with the ones already
      // put.
      JSONObject jsonObject = new JSONObject(lv.getItemAtPosition(posicion).toString());
      JSONObject idUsuarioDestinatario = jsonObject.getJSONObject("idUsuarioAsignado");
      JSONObject usuarioAsigna = jsonObject.getJSONObject("idUsuario");
      JSONObject empresaAsigna = jsonObject.getJSONObject("idUsuario").getJSONObject("idEmpresa");
      JSONObject condicionesOrden = jsonObject.getJSONObject("idOrdenCargaCondicionesGenerales");
      JSONObject estadoOrden = jsonObject.getJSONObject("idEstadoOrdenCarga");
      JSONObject paisEmpresaAsigna = empresaAsigna.getJSONObject("idPais");
      JSONObject objeto = jsonObject.getJSONObject("idOfertaCargaConfirmada");
      // cargaLigera is read from the nested path
      // idOfertaCargaConfirmada.idOfertaCarga.cargaLigera.
      objeto = objeto.getJSONObject("idOfertaCarga");
      boolean cargaLigera = objeto.getBoolean("cargaLigera");
      i.putExtra("cargaLigera", cargaLigera);
      numeroOrdenCarga = jsonObject.getString("numeroOrdenCarga");
      i.putExtra("numeroOrdenCarga", numeroOrdenCarga);
      estadoOrdenCarga = estadoOrden.getString("nombre");
      i.putExtra("estadoOrdenCarga", estadoOrdenCarga);
      i.putExtra("usuarioDestinatario", idUsuarioDestinatario.getString("nombre") + " " + idUsuarioDestinatario.getString("apellidos"));
      i.putExtra("conductor", jsonObject.getString("conductor"));
      i.putExtra("empresaAsigna", empresaAsigna.getString("nombre"));
      i.putExtra("mailEmpresaAsigna", empresaAsigna.getString("mail"));
      i.putExtra("telefonoEmpresaAsigna", empresaAsigna.getString("telefono"));
      i.putExtra("usuarioAsigna", usuarioAsigna.getString("nombre") + " " + usuarioAsigna.getString("apellidos"));
      i.putExtra("telefonoUsuarioAsigna", usuarioAsigna.getString("telefono"));
      i.putExtra("mailUsuarioAsigna", usuarioAsigna.getString("mail"));
      String fecha = jsonObject.getString("modificado");
      // The raw modificado value is reformatted by Util.convertirFecha before being passed as the
      // assignment date.
      i.putExtra("fechaHoraAsignacion", Util.convertirFecha(fecha));
      i.putExtra("condicionesOrden", condicionesOrden.getString("nombre"));
      i.putExtra("textoCondicionesOrden", condicionesOrden.getString("texto"));
      i.putExtra("matriculaVehiculo", jsonObject.getString("matriculaVehiculo"));
      i.putExtra("matriculaRemolque", jsonObject.getString("matriculaRemolque"));
      i.putExtra("albaran", jsonObject.getString("albaran"));
      i.putExtra("bultos", jsonObject.getString("bultos"));
      i.putExtra("temperatura", jsonObject.getString("temperatura"));
      i.putExtra("referencia", jsonObject.getString("referencia"));
      i.putExtra("peso", jsonObject.getString("peso"));
      i.putExtra("volumen", jsonObject.getString("volumen"));
      i.putExtra("paletsEntregados", jsonObject.getString("entregados"));
      i.putExtra("paletsRecogidos", jsonObject.getString("recogidos"));
      i.putExtra("paletsRetornados", jsonObject.getString("retornados"));
      i.putExtra("importeSinImpuestos", jsonObject.getString("importeSinImpuestos"));
      i.putExtra("impuestosEuros", jsonObject.getString("impuestosEuros"));
      i.putExtra("impuestosPorcentaje", jsonObject.getString("impuestosPorcentaje"));
      i.putExtra("importeConImpuestos", jsonObject.getString("importeConImpuestos"));
      i.putExtra("intercambioEuropalets", jsonObject.getString("intercambioEuropalets"));
      i.putExtra("impresoTemperatura", jsonObject.getString("impresoTemperatura"));
      i.putExtra("enviada", jsonObject.getString("enviada"));
      i.putExtra("notasOrden", jsonObject.getString("notas"));
      i.putExtra("empresaDireccion", empresaAsigna.getString("direccion"));
      i.putExtra("empresaWeb", empresaAsigna.getString("web"));
      i.putExtra("empresaCiudad", empresaAsigna.getString("ciudad"));
      i.putExtra("empresaCp", empresaAsigna.getString("codigoPostal"));
      i.putExtra("empresaPais", paisEmpresaAsigna.getString("nombre"));
      i.putExtra("nombreContacto", usuarioAsigna.getString("nombre") + " " + usuarioAsigna.getString("apellidos"));
      i.putExtra("empresaTelefono", empresaAsigna.getString("telefono"));
      i.putExtra("empresaMail", empresaAsigna.getString("mail"));
      i.putExtra("empresaTelefono", empresaAsigna.getString("telefono"));
      i.putExtra("empresaFax", empresaAsigna.getString("fax"));
      // The transport company is the assigned user's company id, not the assigning company's.
      i.putExtra("empresaTransporte", idUsuarioDestinatario.getJSONObject("idEmpresa").getString("idEmpresa"));
    } catch (JSONException e) {
      e.printStackTrace();
    }
    startActivity(i);
  }

  @Override
  protected void onResume() {
    super.onResume();
    tituloBarra.setText(getResources().getString(R.string.ordenes_carga_asignadas));
    showProgress(true);
    listarOrdenesCargaTask = new ListarOrdenesCargaTask(estadoFirma);
    listarOrdenesCargaTask.execute((Void) null);
    if(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
      ComunesTracking.startAlarmManager(context);
  }

  /**
   * Crossfades the list and the progress bar using the platform's short animation time; visibility
   * is set at once and again when each animation ends. Below API 13 only the visibility is
   * toggled.
   */
  public void showProgress(final boolean show) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
      int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);
      listaOrdenesCargaView.setVisibility(show ? View.GONE : View.VISIBLE);
      listaOrdenesCargaView.animate().setDuration(shortAnimTime).alpha(show ? 0 : 1)
              .setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                  listaOrdenesCargaView.setVisibility(show ? View.GONE : View.VISIBLE);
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
      listaOrdenesCargaView.setVisibility(show ? View.GONE : View.VISIBLE);
    }
  }

  /**
   * Fetches the orders for one signature state via GET /app/ordenes-carga-app/<estadoFirma>; the
   * Pair's second element is the array handed to the adapter.
   */
  public class ListarOrdenesCargaTask extends AsyncTask<Void, Void, Pair<Respuesta,JSONArray>> {

    private final String estadoFirma;

    ListarOrdenesCargaTask(String estadoFirma){
      this.estadoFirma = estadoFirma;
    }

    @Override
    protected Pair<Respuesta,JSONArray> doInBackground(Void... params) {
      return Peticiones.PeticionGET("/app/ordenes-carga-app/" + estadoFirma, getApplicationContext());
    }

    @Override
    protected void onPostExecute(final Pair<Respuesta,JSONArray> resultadoLista) {
      JSONArray lista = resultadoLista.second;
      adaptadorOrdenCarga = new AdaptadorListaOrdenCarga(context, lista);
      lv.setAdapter(adaptadorOrdenCarga);
      listarOrdenesCargaTask = null;
      showProgress(false);
      // The "no orders" text shows only when the new adapter has zero rows.
      txtOrdenesCarga.setVisibility(lv.getCount() == 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onCancelled() {
      listarOrdenesCargaTask = null;
      showProgress(false);
    }
  }

  /**
   * Fills the billing fields from the clicked row, then opens the CMR list for that order with
   * mostrarBarra set to "si".
   */
  public void listarCmrsFacturacion(View view){
    generarDatos(view, lv);
    Intent i = new Intent(ListaOrdenesCargaActivity.this, ListaCmrActivity.class);
    i.putExtra("idOrdenCarga", idOrdenFacturacion);
    i.putExtra("mostrarBarra", "si");
    startActivity(i);
  }

  /**
   * Same row lookup as listarCmrsFacturacion, then opens the invoice screen with the order id,
   * number and transport company.
   */
  public void generarFacturaFacturacion(View view){
    generarDatos(view, lv);
    Intent i = new Intent(ListaOrdenesCargaActivity.this, FacturaOrdenCargaActivity.class);
    i.putExtra("idOrdenCarga", idOrdenFacturacion);
    i.putExtra("numeroOrdenCarga", numeroOrdenFacturacion);
    i.putExtra("empresaTransporte", empresaTransporteFacturacion);
    startActivity(i);
  }

  public void descargarFactura(View view){
    View parent = (View) view.getParent();
    int posicion = lv.getPositionForView(parent);
    // If the row's JSON cannot be parsed the id stays empty and the lookup path ends with its
    // trailing slash.
    String idOrdenCarga="";
    try {
      JSONObject jsonObject = new JSONObject(lv.getItemAtPosition(posicion).toString());
      idOrdenCarga = jsonObject.getString("idOrdenCarga");
    } catch (JSONException e) {
      e.printStackTrace();
    }

    obtenerIdFacturaOrdenEnListadoTask = new ListaOrdenesCargaActivity.ObtenerIdFacturaOrdenEnListadoTask(idOrdenCarga);
    obtenerIdFacturaOrdenEnListadoTask.execute((Void) null);
  }

  /**
   * Looks up the invoice for one order via GET /app/obtener-id-factura-orden-app/<id> and starts
   * the download when an id comes back.
   */
  public class ObtenerIdFacturaOrdenEnListadoTask extends AsyncTask<Void, Void, Pair<Respuesta, JSONArray>> {

    private final String miIdOrdenCarga;

    ObtenerIdFacturaOrdenEnListadoTask(String idOrdenCarga) {
      miIdOrdenCarga = idOrdenCarga;
    }

    @Override
    protected Pair<Respuesta, JSONArray> doInBackground(Void... params) {
      return Peticiones.PeticionGET("/app/obtener-id-factura-orden-app/"+miIdOrdenCarga, getApplicationContext());
    }

    @Override
    protected void onPostExecute(final Pair<Respuesta, JSONArray> factura) {

      JSONObject respuesta = null;
      try {
        // Only the first array element is read. On a parse error both fields keep their previous
        // values and nothing is downloaded.
        respuesta = factura.second.getJSONObject(0);
        idFacturaDocumentacion = respuesta.getInt("idFacturaDocumentacion");
        numeroFactura = respuesta.getString("numeroFactura");
        procesoDescargaFacturaOrdenEnLista(idFacturaDocumentacion);
      } catch (JSONException e) {
        e.printStackTrace();
      }
      obtenerIdFacturaOrdenEnListadoTask = null;
      showProgress(false);
    }

    @Override
    protected void onCancelled() {
      obtenerIdFacturaOrdenEnListadoTask = null;
      showProgress(false);
    }
  }

  /**
   * Picks the download path from the release string: "6.0.1" starts with "6." and is queued in
   * DownloadManager before the downloads screen opens; "7.0" or "10" sends the URL to a PDF viewer
   * through a chooser instead.
   */
  private void procesoDescargaFacturaOrdenEnLista(final int idFacturaDocumentacion){
    final String VERSION = Build.VERSION.RELEASE;
    final String VERSION2 = android.os.Build.VERSION.RELEASE;

    // Comprobar versión del SO
    if (VERSION.startsWith("6.")){
      dm = (DownloadManager)getSystemService(DOWNLOAD_SERVICE);
      // The user id comes from the "Usuario" preferences key IdUsuario, with "NO_EXISTE" when it
      // is absent.
      String url = servidor_descarga_factura+idFacturaDocumentacion+"/"+shared.getString("IdUsuario", "NO_EXISTE");

      DownloadManager.Request request = new DownloadManager.Request(
              Uri.parse(url));
      request.setTitle("factura_"+numeroFactura+".pdf");
      enCola = dm.enqueue(request);
      Intent intent = new Intent();
      intent.setAction(DownloadManager.ACTION_VIEW_DOWNLOADS);
      startActivity(intent);
    }else{
      String url = servidor_descarga_factura+idFacturaDocumentacion+"/"+shared.getString("IdUsuario", "NO_EXISTE");
      Intent intent = new Intent(Intent.ACTION_VIEW);
      intent.setDataAndType(Uri.parse(url), "application/pdf");
      // FLAG_ACTIVITY_NO_HISTORY keeps the viewer off the back stack, so back returns to this
      // list.
      intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
      startActivity(Intent.createChooser(intent, "Open File"));
    }
  }

  /**
   * The position is found through the lv parameter, but the item is read from the field this.lv;
   * both callers pass the field, so they match.
   */
  public void generarDatos(View view, ListView lv){
    View parent = (View) view.getParent();
    int posicion = lv.getPositionForView(parent);
    try {
      JSONObject jsonObject = new JSONObject(this.lv.getItemAtPosition(posicion).toString());
      idOrdenFacturacion = jsonObject.getString("idOrdenCarga");
      numeroOrdenFacturacion = jsonObject.getString("numeroOrdenCarga");
      // The company id sits at idUsuarioAsignado.idEmpresa.idEmpresa in the row JSON.
      empresaTransporteFacturacion = jsonObject.getJSONObject("idUsuarioAsignado").getJSONObject("idEmpresa").getString("idEmpresa");
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

}
