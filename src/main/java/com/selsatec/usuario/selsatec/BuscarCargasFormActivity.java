/*
 * Runs a load-search form with two country spinners, origin and destination city and postcode
 * fields that fetch suggestions from the server, a date range and a goods-type spinner, and passes
 * the chosen values to ListadoCargasActivity in an Intent. onCreate wires the views and starts two
 * background requests, for countries and for goods types, while a progress view hides the form.
 * Typing two characters in a city or postcode field starts a request. Its results fill parallel
 * lists of labels and postcode ids, and picking a suggestion fills both fields of that side. The
 * enviarOrigen and enviarDestino flags are shared by the text watchers, the suggestion handlers
 * and the search button, and they block an advanced search until each side is either empty or
 * resolved. onResume resets the dates to today and one month later, stored as whole seconds.
 */
package com.selsatec.usuario.selsatec;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Form state lives in fields shared by the view callbacks and the four AsyncTask inner classes.
 * Each task writes its results back in onPostExecute, which runs on the UI thread, so list updates
 * happen on the same thread as the watchers and click handlers.
 */
public class BuscarCargasFormActivity extends AppCompatActivity  {

    /**
     * Returns the form most recently created through onCreate, or null once that form has been
     * destroyed, so callers have to check for null.
     */
    public static BuscarCargasFormActivity getInstace(){
        return instancia;
    }
    /**
     * Set in onCreate and cleared in onDestroy, but only while it still points to the form being
     * destroyed.
     */
    private static BuscarCargasFormActivity instancia;
    Spinner mySpinnerOrigen, mySpinnerDestino, mySpinnerTipoMercancia;
    /**
     * arrayCiudadesOrigen, arrayCPOrigen and arrayIdCPOrigen are cleared and filled together, so
     * one index names one server entry in all three; the three destination lists follow the same
     * rule.
     */
    ArrayList<String> arrayPaises, arrayCiudadesOrigen, arrayCiudadesDestino, arrayCPOrigen, arrayCPDestino, arrayTiposMercancia;
    /**
     * idSpinnerOrigen and idSpinnerDestino hold the chosen server country id as text, looked up in
     * arrayIdPaises. idSpinnerTipoMercancia holds the goods spinner position as text, not a server
     * id.
     */
    private String nombrePais, ciudadOrigen, ciudadDestino, cpOrigen, cpDestino, nombreTipoMercancia, idSpinnerOrigen, idSpinnerDestino, idSpinnerTipoMercancia;
    /**
     * idCPOrigen and idCPDestino are server postcode ids taken from a picked suggestion; 0 means
     * nothing picked, and emptying a field of that side resets it to 0.
     */
    private int idPais, idCPOrigen, idCPDestino, idTipoMercancia;
    private long fecha, idFecha;
    private View formBusquedaView;
    private View formBusquedaProgess;

    private Context context;
    private LinearLayout layoutFechaInicioCarga;
    private LinearLayout layoutFechaFinCarga;
    private LinearLayout layoutTipoMercancia;
    private LinearLayout layoutCiudadOrigen;
    private LinearLayout layoutCiudadDestino;
    private LinearLayout layoutCPOrigen;
    private LinearLayout layoutCPDestino;
    private TextView tituloBarra;
    private Bundle extras;
    private String tipoBusqueda;
    AutoCompleteTextView autoCompTvCiudadOrigen, autoCompTvCiudadDestino, autoCompTvCpOrigen, autoCompTvCpDestino;
    private EditText fechaInicioCarga;
    private EditText fechaFinCarga;
    /**
     * Text of whichever suggestion field changed last. All four watchers write it, and the two
     * city tasks read it when they are constructed.
     */
    private String enteredString;
    /**
     * Key of the field that changed last (ciudad_origen, cp_origen, ciudad_destino or cp_destino).
     * It is sent as the last path segment of a city request and decides which dropdown the
     * suggestion methods fill.
     */
    String inputActual;
    /**
     * Each task reference is set when the task is started and set back to null when it finishes or
     * is cancelled.
     */
    private ListaPaisesTask listaPaisesTask = null;
    private ListaTipoMercanciaTask listaTipoMercanciaTask = null;
    private ListaCiudadesTask listaCiudadesTask = null;
    private ListaCiudadesDestinoTask listaCiudadesDestinoTask = null;
    private Pair<Respuesta, JSONArray> listaPaises = null;
    private Pair<Respuesta, JSONArray> listaTipoMercancia = null;
    /**
     * Shared by both city tasks; it holds whichever city response was handled last.
     */
    private Pair<Respuesta, JSONArray> listaCiudades;
    LocationManager locationManager;
    private static final int REQUEST_LOCATION = 101;
    /**
     * Bounds of the load date range in whole seconds since the epoch, each taken at local midnight
     * of its day; both are sent as long extras.
     */
    private long tiempoInicioCarga, tiempoFinCarga;
    /**
     * Pairs of translated country label and server country id, filled only with countries that
     * have a known translation; the spinner listeners find the id by matching the selected label.
     */
    ArrayList<Pair<String,Integer>> arrayIdPaises;
    private ArrayList<Integer> arrayIdCPOrigen, arrayIdCPDestino;
    /**
     * Scratch object reused by every task's parsing loop.
     */
    JSONObject jsonObject;

    /**
     * Preferences file holding the first-run flag and the generated appID written in onResume.
     */
    public static final String PREFS_NAME = "preferencias_gps";


    /**
     * enviarOrigen and enviarDestino are true while that side's fields are empty or filled from a
     * suggestion, and false while text typed by hand is unresolved. busquedaAvanzada follows the
     * layout toggle in hide.
     */
    boolean enviarOrigen = true, enviarDestino = true, busquedaAvanzada = false;


    /**
     * Plain accessors. The list tasks call setIdPais, setNombrePais, setIdTipoMercancia and
     * setNombreTipoMercancia for every parsed entry, so after a load these hold the values of the
     * last entry parsed.
     */
    public String getNombrePais() {
        return nombrePais;
    }

    public void setNombrePais(String nombrePais) {
        this.nombrePais = nombrePais;
    }

    public int getIdPais() {
        return idPais;
    }

    public void setIdPais(int idPais) {
        this.idPais = idPais;
    }

    public String getCiudadOrigen() {
        return ciudadOrigen;
    }

    public void setCiudadOrigen(String ciudadOrigen) {
        this.ciudadOrigen = ciudadOrigen;
    }

    public String getCiudadDestino() {
        return ciudadDestino;
    }

    public void setCiudadDestino(String ciudadDestino) {
        this.ciudadDestino = ciudadDestino;
    }

    public int getIdCPOrigen() {
        return idCPOrigen;
    }

    public void setIdCPOrigen(int idCPOrigen) {
        this.idCPOrigen = idCPOrigen;
    }


    public int getIdCPDestino() {
        return idCPDestino;
    }

    public void setIdCPDestino(int idCPDestino) {
        this.idCPDestino = idCPDestino;
    }

    public String getNombreTipoMercancia() {
        return nombreTipoMercancia;
    }

    public void setNombreTipoMercancia(String nombreTipoMercancia) {
        this.nombreTipoMercancia = nombreTipoMercancia;
    }

    public int getIdTipoMercancia() {
        return idTipoMercancia;
    }
    public void setIdTipoMercancia(int idTipoMercancia) {
        this.idTipoMercancia = idTipoMercancia;
    }

    /**
     * setFecha is called twice in onResume, first with the start bound and then with the end
     * bound, so after a resume this returns tiempoFinCarga.
     */
    public long getFecha() {
        return this.fecha;
    }

    public void setFecha(long fecha) {
        this.fecha = fecha;
    }



    /**
     * Order matters here. Views and lists must exist before the watchers and asignarIdsSpinner use
     * them, and showProgress(true) must run before the two tasks start, because each task calls
     * showProgress(false) when it ends.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_buscar_cargas_form);
        context = this;
        instancia = this;
        tituloBarra = findViewById(R.id.txtViewTituloBarra);

        // The lists are created empty before any adapter wraps them. The first city adapters hold
        // these same list objects, which the city tasks later clear and refill.
        arrayIdPaises = new ArrayList<>();
        arrayPaises = new ArrayList<>();
        arrayCiudadesOrigen = new ArrayList<>();
        arrayCiudadesDestino = new ArrayList<>();
        arrayIdCPOrigen = new ArrayList<>();
        arrayIdCPDestino = new ArrayList<>();
        arrayCPOrigen  = new ArrayList<>();
        arrayCPDestino  = new ArrayList<>();
        arrayTiposMercancia  = new ArrayList<>();



        // tipoBusqueda comes from the launching Intent and is passed on to the results screen.
        // onResume compares it to choose the title, so the launcher is expected to supply it.
        extras = getIntent().getExtras();
        if(extras!=null){
            tipoBusqueda = extras.getString("tipoBusqueda");

        }

        // Starts empty so the equals checks in the suggestion methods match nothing until a field
        // has changed.
        inputActual = "";
        autoCompTvCiudadOrigen = findViewById(R.id.actv_ciudadOrigen);
        autoCompTvCiudadDestino = findViewById(R.id.actv_ciudadDestino);
        autoCompTvCpOrigen = findViewById(R.id.actv_cpOrigen);
        autoCompTvCpDestino = findViewById(R.id.actv_cpDestino);

        // Initial adapters over the empty lists; the suggestion methods replace them with fresh
        // adapters once results arrive.
        ArrayAdapter<String> CiudadesAdapterOrigen = new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line, arrayCiudadesOrigen);
        autoCompTvCiudadOrigen.setAdapter(CiudadesAdapterOrigen);

        ArrayAdapter<String> CiudadesAdapterDestino = new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line, arrayCiudadesDestino);
        autoCompTvCiudadDestino.setAdapter(CiudadesAdapterDestino);

        ArrayAdapter<String> CPAdapterOrigen= new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line, arrayCPOrigen);
        autoCompTvCpOrigen.setAdapter(CPAdapterOrigen);

        ArrayAdapter<String> CPAdapterDestino= new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line, arrayCPDestino);
        autoCompTvCpDestino.setAdapter(CPAdapterDestino);

        // Any text change counts, including setText calls made by this class. It marks origin as
        // unresolved and records which field changed.
        autoCompTvCiudadOrigen.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                enviarOrigen = false;
                enteredString = charSequence.toString();
                inputActual = "ciudad_origen";

                // A request goes out only when the text becomes exactly two characters. A third
                // character narrows the dropdown through the adapter's own filter without a new
                // request, deleting back to two characters sends one again, and pasting longer
                // text sends none.
                if(enteredString.length() == 2){
                    obtenerArraySugerenciasOrigen();
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Empty text is a valid "no origin" choice: the postcode id returns to 0 and the
                // side may be sent. Only the field that changed is checked, so emptying the city
                // alone marks origin sendable while the postcode text stays.
                if(enteredString.length() == 0){
                    idCPOrigen = 0;
                    enviarOrigen = true;
                }
            }
        });

        // Same flow as the city field. Both origin fields share enviarOrigen, idCPOrigen and
        // ListaCiudadesTask; only inputActual differs.
        autoCompTvCpOrigen.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                enviarOrigen = false;
                enteredString = charSequence.toString();
                inputActual = "cp_origen";

                if(enteredString.length() == 2){
                    obtenerArraySugerenciasOrigen();
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
                if(enteredString.length() == 0){
                    idCPOrigen = 0;
                    enviarOrigen = true;
                }
            }
        });

        autoCompTvCiudadDestino.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Same rules as the origin city field, for the destination pair and
                // ListaCiudadesDestinoTask.
                enviarDestino = false;
                enteredString = charSequence.toString();
                inputActual = "ciudad_destino";

                if(enteredString.length() == 2){
                    obtenerArraySugerenciasDestino();
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
                if(enteredString.length() == 0){
                    idCPDestino = 0;
                    enviarDestino = true;
                }
            }
        });

        // Postcode field of the destination side, mirroring the origin postcode watcher.
        autoCompTvCpDestino.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                enviarDestino = false;
                enteredString = charSequence.toString();
                inputActual = "cp_destino";

                if(enteredString.length() == 2){
                    obtenerArraySugerenciasDestino();
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
                if(enteredString.length() == 0){
                    idCPDestino = 0;
                    enviarDestino = true;
                }
            }
        });

        // The spinner listeners installed here clear the autocomplete fields found above, so this
        // call must come after them.
        asignarIdsSpinner();

        formBusquedaView = findViewById(R.id.form_buscar_carga_vista);
        formBusquedaProgess = findViewById(R.id.buscar_cargas_progress);
        Button btnBuscarYa = (Button)findViewById(R.id.buscarYa);

        btnBuscarYa.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // In advanced mode, a side typed by hand but never resolved from a suggestion
                // blocks the search. Origin is checked first, so when both sides are unresolved
                // only origin is cleared and reported on this tap.
                AutoCompleteTextView vistaConError = null;
                if(busquedaAvanzada) {
                    if (!enviarOrigen || !enviarDestino) {
                        if (!enviarOrigen) {
                            autoCompTvCiudadOrigen.clearListSelection();
                            autoCompTvCpOrigen.clearListSelection();
                            // These setText calls run the origin watchers, whose empty-text branch
                            // sets enviarOrigen back to true and idCPOrigen to 0. A second tap
                            // therefore goes ahead with no origin.
                            autoCompTvCiudadOrigen.setText("");
                            autoCompTvCpOrigen.setText("");
                            idCPOrigen = 0;
                            vistaConError = autoCompTvCiudadOrigen;
                        } else if (!enviarDestino) {
                            autoCompTvCiudadDestino.clearListSelection();
                            autoCompTvCpDestino.clearListSelection();
                            autoCompTvCiudadDestino.setText("");
                            autoCompTvCpDestino.setText("");
                            idCPDestino = 0;
                            vistaConError = autoCompTvCiudadDestino;
                        }

                        // vistaConError is never null here, because entering this branch means one
                        // of the two inner branches above has set it.
                        openAlertDialog(context, vistaConError);

                    } else {
                        // Both sides are resolved or empty, and a side left empty is sent with
                        // postcode id 0. The country and goods extras are Strings, the postcode
                        // ids ints and the times longs, so the receiver must read each with the
                        // matching getter.
                        Intent intent = new Intent(BuscarCargasFormActivity.this, ListadoCargasActivity.class);
                        intent.putExtra("idPaisOrigen", idSpinnerOrigen);
                        intent.putExtra("idPaisDestino", idSpinnerDestino);
                        intent.putExtra("idCPOrigen", idCPOrigen);
                        intent.putExtra("idCPDestino", idCPDestino);
                        intent.putExtra("tiempoInicioCarga", tiempoInicioCarga);
                        intent.putExtra("tiempoFinCarga", tiempoFinCarga);
                        intent.putExtra("idTipoMercancia", idSpinnerTipoMercancia);
                        intent.putExtra("tipoBusqueda", tipoBusqueda);
                        startActivity(intent);
                    }
                }else{
                    // Basic search sends the literal string "null" as goods type. Advanced search
                    // sends the spinner position instead.
                    Intent intent = new Intent(BuscarCargasFormActivity.this, ListadoCargasActivity.class);
                    intent.putExtra("idPaisOrigen", idSpinnerOrigen);
                    intent.putExtra("idPaisDestino", idSpinnerDestino);
                    intent.putExtra("idCPOrigen", idCPOrigen);
                    intent.putExtra("idCPDestino", idCPDestino);
                    intent.putExtra("tiempoInicioCarga", tiempoInicioCarga);
                    intent.putExtra("tiempoFinCarga", tiempoFinCarga);
                    intent.putExtra("idTipoMercancia", "null");
                    intent.putExtra("tipoBusqueda", tipoBusqueda);
                    startActivity(intent);
                }
            }
        });

        // Keyboard input is turned off so that a tap opens the date picker set up in onResume.
        // Both fields request focus, and the end-date field asks last.
        fechaInicioCarga = findViewById(R.id.tv_fecha_inicio_carga);
        fechaInicioCarga.setInputType(InputType.TYPE_NULL);
        fechaInicioCarga.setFocusableInTouchMode(true);
        fechaInicioCarga.requestFocus();
        fechaFinCarga = findViewById(R.id.tv_fecha_fin_carga);
        fechaFinCarga.setRawInputType(InputType.TYPE_NULL);
        fechaFinCarga.setFocusableInTouchMode(true);
        fechaFinCarga.requestFocus();


        locationManager = (LocationManager) this.getSystemService(LOCATION_SERVICE);

        // Asks for fine location only when it is not yet granted. requestPermissions returns at
        // once, so the GPS check below runs before the user answers.
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_LOCATION);
        }

        // With GPS off, the user is told and ComunesTracking.activarGpsComun is called; with GPS
        // on, the alarm manager is started. onResume starts it again on each resume while GPS is
        // on.
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            Toast.makeText(getBaseContext(), getResources().getString(R.string.por_favor_active_gps), Toast.LENGTH_LONG).show();
            ComunesTracking.activarGpsComun(this, context);
        } else {
            //inicializamos el AlarmaManager
            ComunesTracking.startAlarmManager(context);
        }

        // Hides the form behind the progress view. Both list tasks end with showProgress(false),
        // so the form reappears as soon as either list has loaded.
        showProgress(true);
        listaPaisesTask = new ListaPaisesTask();
        listaTipoMercanciaTask= new ListaTipoMercanciaTask();
        // Both tasks use AsyncTask.execute, which on current platforms uses the default serial
        // executor, so the two requests run one after the other.
        listaPaisesTask.execute((Void) null);
        listaTipoMercanciaTask.execute((Void) null);
    }

    /**
     * Called by ListaCiudadesTask after it refills the origin lists. It acts only on the field
     * named by inputActual at that moment, so if the user has since moved to a destination field,
     * no dropdown opens. Each call sets a new adapter and replaces the item listener.
     */
    private void mostrarSugerenciasOrigen(){
        if(inputActual.equals("ciudad_origen")){
            ArrayAdapter<String> CiudadesAdapterOrigen = new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line, arrayCiudadesOrigen);
            autoCompTvCiudadOrigen.setAdapter(CiudadesAdapterOrigen);
            autoCompTvCiudadOrigen.showDropDown();

            autoCompTvCiudadOrigen.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    // Labels look like "Town [12345]". The text before the space that precedes '['
                    // becomes the city, and the text between the brackets becomes the postcode.
                    // indexOf finds the first '[', so a name containing a bracket is cut there.
                    String listItem = (String)adapterView.getItemAtPosition(i);
                    String ciudad = listItem.substring(0, listItem.indexOf('[') -1);
                    int index = -1;
                    // The clicked label is matched back to its index in the full list, because the
                    // dropdown position counts only the filtered items. The first equal label
                    // wins, and that index is read from arrayIdCPOrigen.
                    for(int j = 0; j < arrayCiudadesOrigen.size(); j++){
                        if(arrayCiudadesOrigen.get(j).equals(listItem)){
                            index = j;
                            break;
                        }
                    }
                    // Each setText fires that field's watcher, which sets enviarOrigen to false
                    // and overwrites inputActual (it ends as cp_origen). That is why enviarOrigen
                    // = true must stay after both setText calls.
                    autoCompTvCiudadOrigen.setText(ciudad);
                    idCPOrigen = arrayIdCPOrigen.get(index);
                    setIdCPOrigen(idCPOrigen);
                    cpOrigen = listItem.substring(listItem.indexOf('[')+1, listItem.length()-1);
                    autoCompTvCpOrigen.setText(cpOrigen);
                    enviarOrigen = true;
                }
            });
        }else if(inputActual.equals("cp_origen")){
            ArrayAdapter<String> CPAdapterOrigen = new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line, arrayCPOrigen);
            autoCompTvCpOrigen.setAdapter(CPAdapterOrigen);
            autoCompTvCpOrigen.showDropDown();

            autoCompTvCpOrigen.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    String listItem = (String)adapterView.getItemAtPosition(i);
                    // Same steps as the city branch, with the label order reversed to "12345
                    // [Town]", so the postcode comes first and the city sits in brackets.
                    String cp = listItem.substring(0, listItem.indexOf('[') -1);
                    int index = -1;
                    for(int j = 0; j < arrayCPOrigen.size(); j++){
                        if(arrayCPOrigen.get(j).equals(listItem)){
                            index = j;
                            break;
                        }
                    }
                    idCPOrigen = arrayIdCPOrigen.get(index);
                    setIdCPOrigen(idCPOrigen);
                    autoCompTvCpOrigen.setText(cp);
                    ciudadOrigen = listItem.substring(listItem.indexOf('[')+1, listItem.length()-1);
                    autoCompTvCiudadOrigen.setText(ciudadOrigen);
                    enviarOrigen = true;
                }
            });


        }
    }

    /**
     * Destination copy of mostrarSugerenciasOrigen, called by ListaCiudadesDestinoTask. It uses
     * the destination lists, fields and ids, and ends by setting enviarDestino.
     */
    private void mostrarSugerenciasDestino() {
        if (inputActual.equals("ciudad_destino")) {
            ArrayAdapter<String> CiudadesAdapterDestino = new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line, arrayCiudadesDestino);
            autoCompTvCiudadDestino.setAdapter(CiudadesAdapterDestino);
            autoCompTvCiudadDestino.showDropDown();

            autoCompTvCiudadDestino.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    String listItem = (String) adapterView.getItemAtPosition(i);
                    String ciudad = listItem.substring(0, listItem.indexOf('[') - 1);
                    int index = -1;
                    for (int j = 0; j < arrayCiudadesDestino.size(); j++) {
                        if (arrayCiudadesDestino.get(j).equals(listItem)) {
                            index = j;
                            break;
                        }
                    }
                    // The id is read before the setText calls here; enviarDestino = true must
                    // still come last, after the watchers have run.
                    idCPDestino = arrayIdCPDestino.get(index);
                    setIdCPDestino(idCPDestino);
                    autoCompTvCiudadDestino.setText(ciudad);
                    cpDestino = listItem.substring(listItem.indexOf('[') + 1, listItem.length() - 1);
                    autoCompTvCpDestino.setText(cpDestino);
                    enviarDestino = true;
                }
            });
        } else if (inputActual.equals("cp_destino")) {
            ArrayAdapter<String> CPAdapterDestino = new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line, arrayCPDestino);
            autoCompTvCpDestino.setAdapter(CPAdapterDestino);
            autoCompTvCpDestino.showDropDown();

            autoCompTvCpDestino.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    String listItem = (String) adapterView.getItemAtPosition(i);
                    String cp = listItem.substring(0, listItem.indexOf('[') - 1);
                    int index = -1;
                    for (int j = 0; j < arrayCPDestino.size(); j++) {
                        if (arrayCPDestino.get(j).equals(listItem)) {
                            index = j;
                            break;
                        }
                    }
                    idCPDestino = arrayIdCPDestino.get(index);
                    setIdCPDestino(idCPDestino);
                    autoCompTvCpDestino.setText(cp);
                    ciudadDestino = listItem.substring(listItem.indexOf('[') + 1, listItem.length() - 1);
                    autoCompTvCiudadDestino.setText(ciudadDestino);
                    enviarDestino = true;
                }
            });
        }
    }


    /**
     * Finds the three spinners, gives them first adapters over the still-empty lists and installs
     * the selection listeners. The list tasks later replace the adapters, but these listeners
     * stay.
     */
    public void asignarIdsSpinner() {

        mySpinnerOrigen = (Spinner) findViewById(R.id.spinner_origen);
        mySpinnerDestino = (Spinner)findViewById(R.id.spinner_destino);
        mySpinnerTipoMercancia = (Spinner)findViewById(R.id.spinner_tipo_mercancia);

        ArrayAdapter mySpinnerAdapter = new ArrayAdapter(this, R.layout.activity_buscar_cargas_form, arrayPaises);
        mySpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        mySpinnerOrigen.setAdapter(mySpinnerAdapter);
        mySpinnerDestino.setAdapter(mySpinnerAdapter);

        ArrayAdapter mySpinnerTipoMercanciaAdapter = new ArrayAdapter(mySpinnerTipoMercancia.getContext(), android.R.layout.simple_spinner_item, arrayTiposMercancia);
        mySpinnerTipoMercanciaAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mySpinnerTipoMercancia.setAdapter(mySpinnerTipoMercanciaAdapter);


        mySpinnerOrigen.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // A new country invalidates typed places. Emptying both fields runs the watchers'
                // empty branch, so idCPOrigen returns to 0 and enviarOrigen to true.
                autoCompTvCiudadOrigen.setText("");
                autoCompTvCpOrigen.setText("");
                // Finds the server id by matching the selected label. The loop does not stop at a
                // match, so with repeated labels the last one wins; with no match, idSpinnerOrigen
                // keeps its previous value, which is null before any match.
                for (int i = 0; i < arrayIdPaises.size(); i++){
                    if (arrayIdPaises.get(i).first.equals(mySpinnerOrigen.getSelectedItem().toString())){
                        idSpinnerOrigen = String.valueOf(arrayIdPaises.get(i).second);
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });

        mySpinnerDestino.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                autoCompTvCiudadDestino.setText("");
                autoCompTvCpDestino.setText("");
                for (int i = 0; i < arrayIdPaises.size(); i++){
                    if (arrayIdPaises.get(i).first.equals(mySpinnerDestino.getSelectedItem().toString())){
                        idSpinnerDestino = String.valueOf(arrayIdPaises.get(i).second);
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });

        mySpinnerTipoMercancia.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                idSpinnerTipoMercancia = String.valueOf(mySpinnerTipoMercancia.getSelectedItemPosition());
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Builds a new task on each call, since an AsyncTask instance runs only once. If an earlier
     * request is still running, both responses refill the origin lists, and the last one handled
     * wins.
     */
    public void obtenerArraySugerenciasOrigen(){
        listaCiudadesTask = new BuscarCargasFormActivity.ListaCiudadesTask();
        listaCiudadesTask.execute((Void) null);
    }

    public void obtenerArraySugerenciasDestino(){
        listaCiudadesDestinoTask = new BuscarCargasFormActivity.ListaCiudadesDestinoTask();
        listaCiudadesDestinoTask.execute((Void) null);
    }

    /**
     * Rebuilds the title and resets the date range on every resume, so a range chosen before
     * leaving the screen is replaced by today through one month ahead.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // Outside advanced mode the title depends on tipoBusqueda; values other than webtruck,
        // webvan or todas leave the title as it was.
        if(busquedaAvanzada){
            tituloBarra.setText(getResources().getString(R.string.busqueda_avanzada));
        }else {
            if(tipoBusqueda.equals("webtruck")){
                tituloBarra.setText(getResources().getString(R.string.busqueda) + " WebTruck");
            }else if(tipoBusqueda.equals("webvan")){
                tituloBarra.setText(getResources().getString(R.string.busqueda) + " WebVan");
            }else if(tipoBusqueda.equals("todas")){
                tituloBarra.setText(getResources().getString(R.string.busqueda) + " " + getResources().getString(R.string.todas));
            }
        }
        // Sets today at 00:00:00 local time. Milliseconds are not cleared, and the division by
        // 1000 drops them: for example, 86,400,123 ms becomes 86,400 s.
        Calendar c = Calendar.getInstance();
        c.set(c.HOUR_OF_DAY, 0);
        c.set(c.MINUTE, 0);
        c.set(c.SECOND, 0);
        int yearInicio = c.get(c.YEAR);
        int monthInicio = c.get(c.MONTH);
        int dayInicio = c.get(c.DAY_OF_MONTH);
        // Calendar.MONTH counts from 0, so 1 is added for display: MONTH 0 shows as 1.
        fechaInicioCarga.setText(dayInicio + "/" + (monthInicio + 1) + "/" + yearInicio);
        tiempoInicioCarga = c.getTimeInMillis();
        tiempoInicioCarga = tiempoInicioCarga/1000;

        // Reacts only to ACTION_UP, so one tap opens one picker, and returning true consumes that
        // event.
        fechaInicioCarga.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {

                    showDateTimeInicio(v, fechaInicioCarga);
                    return true;
                }
                return false;
            }
        });

        setFecha(tiempoInicioCarga);

        // add(MONTH, 1) keeps the day of the month where it exists and otherwise moves to the last
        // day: day 31 plus one month into a 30-day month gives day 30.
        Calendar c2 = Calendar.getInstance();
        c2.add(Calendar.MONTH,1);

        c2.set(c2.HOUR_OF_DAY, 0);
        c2.set(c2.MINUTE, 0);
        c2.set(c2.SECOND, 0);
        int yearFin = c2.get(c2.YEAR);
        int monthFin = c2.get(c2.MONTH);
        int dayFin = c2.get(c2.DAY_OF_MONTH);
        fechaFinCarga.setText(dayFin + "/" + (monthFin + 1) + "/" + yearFin);
        tiempoFinCarga = c2.getTimeInMillis();
        tiempoFinCarga = tiempoFinCarga/1000;

        fechaFinCarga.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {

                    showDateTimeFin(v, fechaFinCarga);
                    return true;
                }
                return false;
            }
        });

        setFecha(tiempoFinCarga);

        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            //inicializamos el AlarmaManager
            ComunesTracking.startAlarmManager(context);
        }
        // Only on the first launch, writes a random UUID under appID and clears the
        // firstTimeLoadindApp flag; later launches keep the same appID.
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        if(prefs.getBoolean("firstTimeLoadindApp", true)) {
            //creamos una instancia al editor de preferencias
            SharedPreferences.Editor editor = prefs.edit();

            editor.putBoolean("firstTimeLoadindApp", false);

            String appID = UUID.randomUUID().toString();
            editor.putString("appID", appID);

            // Aplicamos los cambios
            editor.apply();
        }
    }

    @Override
    protected void onDestroy() {
        // A form made after this one may already have taken the static slot.
        if (instancia == this) {
            instancia = null;
        }
        super.onDestroy();
    }

    /**
     * Muestra el progress y esconde el formulario
     * */
    private void showProgress(final boolean show) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

            formBusquedaView.setVisibility(show ? View.GONE : View.VISIBLE);
            formBusquedaView.animate().setDuration(shortAnimTime).alpha(
                    show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    formBusquedaView.setVisibility(show ? View.GONE : View.VISIBLE);
                }
            });

            formBusquedaProgess.setVisibility(show ? View.VISIBLE : View.GONE);
            formBusquedaProgess.animate().setDuration(shortAnimTime).alpha(
                    show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    formBusquedaProgess.setVisibility(show ? View.VISIBLE : View.GONE);
                }
            });
        } else {
            formBusquedaProgess.setVisibility(show ? View.VISIBLE : View.GONE);
            formBusquedaView.setVisibility(show ? View.GONE : View.VISIBLE);
        }
    }


    /**
     * Toggles between basic and advanced search. When all seven optional rows are visible, they
     * are all hidden and busquedaAvanzada is cleared; if any one is hidden, all are shown and it
     * is set. The title set here has no tipoBusqueda suffix.
     */
    public void hide (View v){
        layoutFechaInicioCarga = (LinearLayout)findViewById(R.id.layout_fecha_inicio_carga);
        layoutFechaFinCarga = (LinearLayout)findViewById(R.id.layout_fecha_fin_carga);
        layoutTipoMercancia = (LinearLayout)findViewById(R.id.layaout_tipo_mercacnia);
        layoutCiudadOrigen = (LinearLayout)findViewById(R.id.layaout_ciudad_origen);
        layoutCiudadDestino = (LinearLayout)findViewById(R.id.layaout_ciudad_destino);
        layoutCPOrigen = (LinearLayout)findViewById(R.id.layaout_cp_origen);
        layoutCPDestino = (LinearLayout)findViewById(R.id.layaout_cp_destino);

        if(layoutFechaInicioCarga.getVisibility() == v.VISIBLE && layoutFechaFinCarga.getVisibility() == v.VISIBLE && layoutTipoMercancia.getVisibility() == v.VISIBLE
            && layoutCiudadOrigen.getVisibility() == v.VISIBLE && layoutCiudadDestino.getVisibility() == v.VISIBLE
            && layoutCPOrigen.getVisibility() == v.VISIBLE && layoutCPDestino.getVisibility() == v.VISIBLE){
            layoutFechaInicioCarga.setVisibility(View.GONE);
            layoutFechaFinCarga.setVisibility(View.GONE);
            layoutTipoMercancia.setVisibility(View.GONE);
            layoutCiudadOrigen.setVisibility(View.GONE);
            layoutCiudadDestino.setVisibility(View.GONE);
            layoutCPOrigen.setVisibility(View.GONE);
            layoutCPDestino.setVisibility(View.GONE);
            busquedaAvanzada = false;
            tituloBarra.setText(getResources().getString(R.string.busqueda));
        } else {
            layoutFechaInicioCarga.setVisibility(View.VISIBLE);
            layoutFechaFinCarga.setVisibility(View.VISIBLE);
            layoutTipoMercancia.setVisibility(View.VISIBLE);
            layoutCiudadOrigen.setVisibility(View.VISIBLE);
            layoutCiudadDestino.setVisibility(View.VISIBLE);
            layoutCPOrigen.setVisibility(View.VISIBLE);
            layoutCPDestino.setVisibility(View.VISIBLE);
            busquedaAvanzada = true;
            tituloBarra.setText(getResources().getString(R.string.busqueda_avanzada));
        }
    }


    /**
     * Opens a picker at today, whatever date the field already shows, and stores the chosen day in
     * tiempoInicioCarga as local midnight in seconds.
     */
    public void showDateTimeInicio(View v, final EditText fechaAsignar){
        final Calendar date = Calendar.getInstance();
        date.set(date.HOUR_OF_DAY, 0);
        date.set(date.MINUTE, 0);
        date.set(date.SECOND, 0);
        new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                // set(year, month, day) leaves hour, minute and second at the zeros set above, so
                // the stored value is that day's midnight, with the division dropping leftover
                // milliseconds.
                date.set(year, month, dayOfMonth);
                fechaAsignar.setText(dayOfMonth  + "/" + (month + 1) + "/" +  year);
                tiempoInicioCarga = date.getTimeInMillis();
                tiempoInicioCarga = tiempoInicioCarga/1000;
            }
        }, date.get(date.YEAR), date.get(date.MONTH), date.get(date.DATE)).show();
    }

    /**
     * Same steps as showDateTimeInicio, but the picker opens one month ahead of today and the
     * result goes to tiempoFinCarga.
     */
    public void showDateTimeFin(View v, final EditText fechaAsignar){
        final Calendar date = Calendar.getInstance();
        date.add(Calendar.MONTH, 1);
        date.set(date.HOUR_OF_DAY, 0);
        date.set(date.MINUTE, 0);
        date.set(date.SECOND, 0);
        new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                date.set(year, month, dayOfMonth);
                fechaAsignar.setText(dayOfMonth  + "/" + (month + 1) + "/" +  year);
                tiempoFinCarga = date.getTimeInMillis();
                tiempoFinCarga = tiempoFinCarga/1000;
            }
        }, date.get(date.YEAR), date.get(date.MONTH), date.get(date.DATE)).show();
    }


    /**
     * Empties the given field and shows a cancelable warning; confirming moves focus back to that
     * field. Emptying the field runs its watcher, which marks that side sendable again.
     */
    public void openAlertDialog(Context context, final AutoCompleteTextView autoFocus){

        autoFocus.setText("");
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setCancelable(true);
        builder.setTitle(R.string.campos_no_validos);
        builder.setMessage(R.string.texto_campos_no_validos);
        builder.setPositiveButton(android.R.string.yes,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        autoFocus.requestFocus();
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Tarea asíncrona que obtiene la lista de países
     */
    public class ListaPaisesTask extends AsyncTask<Void, Void, Pair<Respuesta, JSONArray>> {

        /**
         * Runs off the UI thread. Peticiones.PeticionGET returns a Respuesta status paired with
         * the JSON array that onPostExecute reads.
         */
        @Override
        protected Pair<Respuesta, JSONArray> doInBackground(Void... params) {

            // URL de la api
            String method = "/app/paises";

            return Peticiones.PeticionGET(method, getApplicationContext());
        }

        @Override
        protected void onPostExecute(Pair<Respuesta, JSONArray> respuesta) {

            listaPaises = respuesta;
            String nombreTraducido;
            // A failed request gives an empty list: the spinners stay empty, so say why.
            if (!listaPaises.first.equals(Respuesta.OK)) {
                Toast.makeText(getBaseContext(), getResources().getString(R.string.operacion_error), Toast.LENGTH_LONG).show();
            }
            // A new list replaces arrayPaises, so the adapter from asignarIdsSpinner keeps the old
            // empty list, and new adapters are set below. arrayIdPaises is appended to and never
            // cleared here.
            arrayPaises = new ArrayList<String>();
            try {
                for (int i = 0; i < listaPaises.second.length(); i++) {
                    jsonObject = listaPaises.second.getJSONObject(i);

                    setIdPais(jsonObject.optInt("idPais"));
                    setNombrePais(jsonObject.optString("nombre"));

                    // Server names are matched exactly, accents included, against a fixed set of
                    // names, and each match picks a localized string resource.
                    switch (jsonObject.optString("nombre")){
                        case "Alemania":
                            nombreTraducido = getString(R.string.Alemania);
                            break;

                        case "Andorra":
                            nombreTraducido = getString(R.string.Andorra);
                            break;

                        case "Austria":
                            nombreTraducido = getString(R.string.Austria);
                            break;

                        case "Bélgica":
                            nombreTraducido = getString(R.string.Bélgica);
                            break;

                        case "Bulgaria":
                            nombreTraducido = getString(R.string.Bulgaria);
                            break;

                        case "Croacia":
                            nombreTraducido = getString(R.string.Croacia);
                            break;

                        case "Dinamarca":
                            nombreTraducido = getString(R.string.Dinamarca);
                            break;

                        case "Eslovaquia":
                            nombreTraducido = getString(R.string.Eslovaquia);
                            break;

                        case "Eslovenia":
                            nombreTraducido = getString(R.string.Eslovenia);
                            break;

                        case "España":
                            nombreTraducido = getString(R.string.España);
                            break;

                        case "Finlandia":
                            nombreTraducido = getString(R.string.Finlandia);
                            break;

                        case "Francia":
                            nombreTraducido = getString(R.string.Francia);
                            break;

                        case "Hungría":
                            nombreTraducido = getString(R.string.Hungría);
                            break;

                        case "Irlanda":
                            nombreTraducido = getString(R.string.Irlanda);
                            break;

                        case "Italia":
                            nombreTraducido = getString(R.string.Italia);
                            break;

                        case "Liechtenstein":
                            nombreTraducido = getString(R.string.Liechtenstein);
                            break;

                        case "Lituania":
                            nombreTraducido = getString(R.string.Lituania);
                            break;

                        case "Luxemburgo":
                            nombreTraducido = getString(R.string.Luxemburgo);
                            break;

                        case "Macedonia":
                            nombreTraducido = getString(R.string.Macedonia);
                            break;

                        case "Malta":
                            nombreTraducido = getString(R.string.Malta);
                            break;

                        case "Moldavia":
                            nombreTraducido = getString(R.string.Moldavia);
                            break;

                        case "Monaco":
                            nombreTraducido = getString(R.string.Monaco);
                            break;

                        case "Noruega":
                            nombreTraducido = getString(R.string.Noruega);
                            break;

                        case "Países Bajos":
                            nombreTraducido = getString(R.string.PaísesBajos);
                            break;

                        case "Polonia":
                            nombreTraducido = getString(R.string.Polonia);
                            break;

                        case "Portugal":
                            nombreTraducido = getString(R.string.Portugal);
                            break;

                        case "Reino Unido":
                            nombreTraducido = getString(R.string.ReinoUnido);
                            break;

                        case "República Checa":
                            nombreTraducido = getString(R.string.RepúblicaCheca);
                            break;

                        case "Rumania":
                            nombreTraducido = getString(R.string.Rumania);
                            break;

                        case "Rusia":
                            nombreTraducido = getString(R.string.Rusia);
                            break;

                        case "San Marino":
                            nombreTraducido = getString(R.string.SanMarino);
                            break;

                        case "Suecia":
                            nombreTraducido = getString(R.string.Suecia);
                            break;

                        case "Suiza":
                            nombreTraducido = getString(R.string.Suiza);
                            break;

                        case "Turquía":
                            nombreTraducido = getString(R.string.Turquía);
                            break;

                        case "Bielorrusia":
                            nombreTraducido = getString(R.string.Bielorrusia);
                            break;

                        case "Albania":
                            nombreTraducido = getString(R.string.Albania);
                            break;

                        case "Serbia":
                            nombreTraducido = getString(R.string.Serbia);
                            break;

                        case "Grecia":
                            nombreTraducido = getString(R.string.Grecia);
                            break;

                        case "Estonia":
                            nombreTraducido = getString(R.string.Estonia);
                            break;

                        case "Letonia":
                            nombreTraducido = getString(R.string.Letonia);
                            break;

                        case "Ucrania":
                            nombreTraducido = getString(R.string.Ucrania);
                            break;

                        default:
                            nombreTraducido = "";
                            break;
                    }

                    // Names outside the set get an empty label and are dropped, so only known
                    // countries reach the spinners. Each kept country is added to both lists at
                    // the same step.
                    if (!nombreTraducido.equals("")){
                        Pair<String,Integer> idPaisNombrePais = new Pair<>(nombreTraducido,jsonObject.optInt("idPais"));
                        arrayIdPaises.add(idPaisNombrePais);
                        arrayPaises.add(nombreTraducido);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Each country spinner gets its own adapter over the same arrayPaises list.
            mySpinnerOrigen = (Spinner) findViewById(R.id.spinner_origen);
            ArrayAdapter mySpinnerAdapterOrigen = new ArrayAdapter(context,
                    android.R.layout.simple_spinner_item, arrayPaises);
            mySpinnerOrigen.setAdapter(mySpinnerAdapterOrigen);

            mySpinnerDestino = (Spinner) findViewById(R.id.spinner_destino);
            ArrayAdapter mySpinnerAdapterDestino = new ArrayAdapter(context,
                    android.R.layout.simple_spinner_item, arrayPaises);
            mySpinnerDestino.setAdapter(mySpinnerAdapterDestino);

            // Cleared before showProgress(false); onCancelled does the same, so the form is shown
            // whether the task ends or is cancelled.
            listaPaisesTask = null;

            showProgress(false);

        }

        @Override
        protected void onCancelled() {
            listaPaisesTask = null;
            showProgress(false);
        }
    }

    /**
     * Loads the goods types into the third spinner, behind a leading entry for all types.
     */
    public class ListaTipoMercanciaTask extends AsyncTask<Void, Void, Pair<Respuesta, JSONArray>> {

        @Override
        protected Pair<Respuesta, JSONArray> doInBackground(Void... voids) {
            // URL de la api
            String method = "/app/tipo-mercancia";

            return  Peticiones.PeticionGET(method, getApplicationContext());
        }

        @Override
        protected void onPostExecute(Pair<Respuesta, JSONArray> respuesta) {
            listaTipoMercancia = respuesta;
            String nombreTraducido;

            // The same list object is cleared and refilled, then wrapped in a new adapter below.
            arrayTiposMercancia.clear();
            try {
                // Added first so that position 0 means all types, which shifts every server entry
                // one place: the second server entry ends up at position 2.
                arrayTiposMercancia.add(getString(R.string.todos));
                for (int i = 0; i < listaTipoMercancia.second.length(); i++) {
                    jsonObject = listaTipoMercancia.second.getJSONObject(i);

                    setIdTipoMercancia(jsonObject.optInt("idTipoMercancia"));
                    setNombreTipoMercancia(jsonObject.optString("nombre"));

                    switch (jsonObject.optString("nombre")){
                        case "cisternas":
                            nombreTraducido = getString(R.string.cisternas);
                            break;

                        case "containers":
                            nombreTraducido = getString(R.string.containers);
                            break;

                        case "mensajería y paquetería":
                            nombreTraducido = getString(R.string.mensajeríaypaquetería);
                            break;

                        case "mercancías generales":
                            nombreTraducido = getString(R.string.mercancíasgenerales);
                            break;

                        case "mercancía paletizada":
                            nombreTraducido = getString(R.string.mercancíapaletizada);
                            break;

                        case "mudanza":
                            nombreTraducido = getString(R.string.mudanza);
                            break;

                        case "temperatura controlada":
                            nombreTraducido = getString(R.string.temperaturacontrolada);
                            break;

                        case "transporte excepcional":
                            nombreTraducido = getString(R.string.transporteexcepcional);
                            break;

                        case "transportes voluminosos":
                            nombreTraducido = getString(R.string.transportesvoluminosos);
                            break;

                        case "volquetes":
                            nombreTraducido = getString(R.string.volquetes);
                            break;

                        default:
                            nombreTraducido = "";
                            break;
                    }

                    // Unlike countries, an unknown name is still added, as an empty label. This
                    // keeps every later position aligned with the server order that
                    // idSpinnerTipoMercancia relies on.
                    arrayTiposMercancia.add(nombreTraducido);

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            mySpinnerTipoMercancia = (Spinner) findViewById(R.id.spinner_tipo_mercancia);
            ArrayAdapter mySpinnerTipoMercanciaAdapter = new ArrayAdapter(mySpinnerTipoMercancia.getContext(), android.R.layout.simple_spinner_item, arrayTiposMercancia);
            mySpinnerTipoMercancia.setAdapter(mySpinnerTipoMercanciaAdapter);

            listaTipoMercanciaTask = null;
            showProgress(false);
        }

        @Override
        protected void onCancelled() {
            listaTipoMercanciaTask = null;
            showProgress(false);
        }
    }

    /**
     * Fetches origin places for the selected origin country that match the two typed characters,
     * and turns each entry into two labels and an id.
     */
    public class ListaCiudadesTask extends AsyncTask<Void, Void, Pair<Respuesta, JSONArray>> {

        // URL de la api, built on the UI thread when the task is made: the watchers keep changing
        // enteredString and inputActual while the request runs.
        private final String method = "/app/codigo-postal/" + idSpinnerOrigen + "/" + enteredString + "/" + inputActual;

        /**
         * Uses the path fixed at construction. For example, country id 7, text "ma" and field
         * ciudad_origen give /app/codigo-postal/7/ma/ciudad_origen.
         */
        @Override
        protected Pair<Respuesta, JSONArray> doInBackground(Void... params) {

            return Peticiones.PeticionGET(method, getApplicationContext());
        }

        @Override
        protected void onPostExecute(Pair<Respuesta, JSONArray> respuesta) {
            // The three origin lists are cleared together and refilled in step, so index i in each
            // names the same server entry.
            listaCiudades = respuesta;
            arrayCiudadesOrigen.clear();
            arrayCPOrigen.clear();
            arrayIdCPOrigen.clear();

            try {
                for (int i = 0; i < listaCiudades.second.length(); i++) {
                    jsonObject = listaCiudades.second.getJSONObject(i);

                    arrayIdCPOrigen.add(jsonObject.optInt("idCodigoPostal"));

                    // The city label puts the postcode in brackets and the postcode label puts the
                    // city in brackets; the suggestion handlers split each label at its first '['.
                    String ciudad = jsonObject.optString("nombre") + " ["+ jsonObject.optString("codigoPostal") +"]";
                    String cp = jsonObject.optString("codigoPostal") + " ["+ jsonObject.optString("nombre") +"]";

                    arrayCiudadesOrigen.add(ciudad);
                    arrayCPOrigen.add(cp);
                }

                // Called inside the try, so a parsing error leaves the lists partly filled and
                // opens no dropdown.
                mostrarSugerenciasOrigen();

            } catch (Exception e) {
                e.printStackTrace();
            }

            listaCiudadesTask = null;
            showProgress(false);
        }

        @Override
        protected void onCancelled() {
            listaCiudadesTask = null;
            showProgress(false);
        }
    }

    /**
     * Destination copy of ListaCiudadesTask: it uses idSpinnerDestino, fills the three destination
     * lists and calls mostrarSugerenciasDestino.
     */
    public class ListaCiudadesDestinoTask extends AsyncTask<Void, Void, Pair<Respuesta, JSONArray>> {

        // URL de la api, built on the UI thread when the task is made, as in ListaCiudadesTask.
        private final String method = "/app/codigo-postal/" + idSpinnerDestino + "/" + enteredString + "/" + inputActual;

        @Override
        protected Pair<Respuesta, JSONArray> doInBackground(Void... params) {

            return Peticiones.PeticionGET(method, getApplicationContext());
        }

        @Override
        protected void onPostExecute(Pair<Respuesta, JSONArray> respuesta) {
            // The three destination lists are cleared together and refilled in step, like the
            // origin lists, before the dropdown is built from them.
            listaCiudades = respuesta;
            arrayCiudadesDestino.clear();
            arrayCPDestino.clear();
            arrayIdCPDestino.clear();

            try {
                for (int i = 0; i < listaCiudades.second.length(); i++) {
                    jsonObject = listaCiudades.second.getJSONObject(i);

                    arrayIdCPDestino.add(jsonObject.optInt("idCodigoPostal"));

                    String ciudad = jsonObject.optString("nombre") + " ["+ jsonObject.optString("codigoPostal") +"]";
                    String cp = jsonObject.optString("codigoPostal") + " ["+ jsonObject.optString("nombre") +"]";

                    arrayCiudadesDestino.add(ciudad);
                    arrayCPDestino.add(cp);
                }

                mostrarSugerenciasDestino();

            } catch (Exception e) {
                e.printStackTrace();
            }

            listaCiudadesDestinoTask = null;
            showProgress(false);
        }

        @Override
        protected void onCancelled() {
            listaCiudadesTask = null;
            showProgress(false);
        }
    }

}
