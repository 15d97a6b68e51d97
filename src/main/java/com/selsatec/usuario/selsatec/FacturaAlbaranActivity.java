/*
 * Turns a delivery note into an invoice for a carrier. It loads the carrier's bank accounts into a
 * spinner and lets the user pick one or type in a new one, attach a logo image and say whether to
 * finance the invoice, then uploads everything as one multipart request. Each resume starts
 * ListarCuentasAlbaranTask, whose result rebuilds three parallel lists (labels, ids, JSON rows)
 * that the spinner listener reads by position. attemptNumeroFactura validates the form and starts
 * EnviarFacturaAlbaranTask, which reads logoPath and the selected account id straight from the
 * activity's fields on its background thread. A progress view covers the form while either task
 * runs, and a successful send closes the activity.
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
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class FacturaAlbaranActivity extends AppCompatActivity {

    public static final String PREFS_NAME = "preferencias_gps";

    /**
     * Both send triggers set this to "pdf_validar" before calling attemptNumeroFactura, which
     * uploads only when the value is not "pdf_previo".
     */
    String tipoPeticion;
    long ultimoCambiarImagen = 0;

    public static final int PICK_IMAGE = 1;

    private RadioGroup radioGroup;
    private EditText etNumFactura, etEntidadBancaria, etIban, etSwift;
    /**
     * facturaWebFinance starts as "ninguno" and becomes "1" or "0" through the two radio handlers;
     * it is sent unchanged as the financiar field, so an untouched radio group sends "ninguno".
     */
    private String numeroFactura, entidadBancaria, iban, swift, facturaWebFinance, textoWebfinance;
    /**
     * logoPath is the filesystem path of the chosen logo and is read by the upload task on its
     * background thread; null means no logo part is added.
     */
    private String logoPath, empresaTransporte, numeroAlbaran, idAlbaran;
    /**
     * idEmpresaCuentaBancaria holds the id of the selected spinner row, or the label text itself
     * for the placeholder and add-new rows; parametroCuenta is "existente" or "nueva" and is sent
     * as the cuenta field.
     */
    private String idOrdenCarga, idEmpresaCuentaBancaria, parametroCuenta;


    private Button uploadButton, btnEnviarFactura, btnVistaPreviaFactura;
    private FacturaOrdenCargaActivity objetoFacturaOrden  = null;

    /**
     * Parallel lists indexed by spinner position: row 0 is the placeholder, then one row per
     * account, and the last row is add-new. With two accounts each list has four entries and
     * position 3 is add-new.
     */
    private ArrayList<String> arrayCuentasBancarias, arrayIdCuentasBancarias;
    /**
     * Holds null at the first and last positions so that indexes stay aligned with the label and
     * id lists.
     */
    private ArrayList<JSONObject> arrayjsonObjectCuenta;
    /**
     * Holds the account response only while onPostExecute rebuilds the spinner, and is set back to
     * null right after.
     */
    private Pair<Respuesta, JSONArray> listaCuentasBancarias = null;

    private EnviarFacturaAlbaranTask enviarFacturaAlbaranTask = null;
    private ListarCuentasAlbaranTask listarCuentasAlbaranTask = null;
    // Referencias UI
    private View formFacturaProgess, formFacturaView;

    private Context context;
    SharedPreferences shared;

    private Spinner spinnerCuentaBancaria;
    private Bundle extras;

    private TextView tvEntidadBancaria, tvIban, tvSwift, tituloBarra;
    LocationManager locationManager;
    private static final int REQUEST_LOCATION = 101;

    @Override
    /**
     * Crear vista que permite introducir o elegir la cuenta bancaria
     * para generar una factura al portes de un albarán concreto
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_factura_albaran);
        // The upload task reads the user id and token from these preferences.
        shared = getSharedPreferences("Usuario", Context.MODE_PRIVATE);

        context = this;
        arrayCuentasBancarias = new ArrayList<String>();

        tituloBarra = (TextView) findViewById(R.id.txtViewTituloBarra);
        // Recibir parámetros de la activity anterior
        extras = getIntent().getExtras();
        // These values come only from the starting intent: the carrier selects which accounts are
        // listed, and idAlbaran is uploaded with the invoice.
        if (extras != null) {
            empresaTransporte = extras.getString("empresaTransporte");
            numeroAlbaran = extras.getString("numeroAlbaran");
            idAlbaran = extras.getString("idAlbaran");
        }

        // Defaults in effect until the user touches the radio group or the spinner.
        facturaWebFinance = "ninguno";
        parametroCuenta = "existente";

        formFacturaView = findViewById(R.id.form_factura_albran_view);
        formFacturaProgess = findViewById(R.id.generar_factura_progress_albaran);

        spinnerCuentaBancaria = (Spinner) findViewById(R.id.spinner_cuenta_bancaria_albaran);
        // The listener installed here stays on the spinner when ListarCuentasAlbaranTask later
        // swaps in a new adapter, and it reads whichever lists that task stored last.
        funcionSpinnerCuentasBancarias();
        radioGroup = (RadioGroup) findViewById(R.id.radio_financiar_albaran);

        etEntidadBancaria = (EditText) findViewById(R.id.et_entidad_cuenta_albaran);
        etSwift = (EditText) findViewById(R.id.et_swift_albaran);
        etIban = (EditText) findViewById(R.id.et_iban_albaran);

        tvEntidadBancaria = (TextView) findViewById(R.id.tv_entidad_cuenta_albaran);
        tvSwift = (TextView) findViewById(R.id.tv_swift_albaran);
        tvIban = (TextView) findViewById(R.id.tv_iban_albaran);

        TextView tvNumAlbaranFactura = (TextView) findViewById(R.id.tv_albaran_factura);
        tvNumAlbaranFactura.setText(numeroAlbaran);

        etNumFactura = (EditText) findViewById(R.id.tv_numero_factura_albaran);
        etNumFactura.requestFocus();
        // Lets the keyboard action on the invoice-number field run the same validation and send as
        // the send button.
        etNumFactura.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int id, KeyEvent key) {
                if (id == R.id.tv_numero_factura_albaran) {
                    tipoPeticion = "pdf_validar";
                    attemptNumeroFactura();
                    return true;
                }
                return false;
            }
        });


        uploadButton = (Button) findViewById(R.id.btn_upload_logo_albaran);
        uploadButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                try {
                    Intent intent = new Intent();
                    intent.setType("image/*");
                    intent.setAction(Intent.ACTION_GET_CONTENT);
                    // The chosen image comes back through onActivityResult.
                    startActivityForResult(Intent.createChooser(intent, "Select Picture"),
                            PICK_IMAGE);
                } catch (Exception e) {
                    Toast.makeText(getApplicationContext(), e.getMessage(),
                            Toast.LENGTH_LONG).show();
                    Log.e(e.getClass().getName(), e.getMessage(), e);
                }
            }
        });


        btnEnviarFactura = (Button) findViewById(R.id.btn_enviar_factura_albaran);

        btnEnviarFactura.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tipoPeticion = "pdf_validar";
                attemptNumeroFactura();

            }
        });


        // Inicializamos location manager y comprobaremos el estado del GPS del dispositivo
        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);

        // The permission prompt is asynchronous; the GPS check below runs immediately, whatever
        // the user answers.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    REQUEST_LOCATION);
        }

        // With GPS off the user is told and ComunesTracking.activarGpsComun is called; onResume
        // calls startAlarmManager once the provider reports enabled.
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            Toast.makeText(this.getBaseContext(), this.getResources().getString(R.string.por_favor_active_gps), Toast.LENGTH_LONG).show();
            ComunesTracking.activarGpsComun(this, context);

        } else {
            ComunesTracking.startAlarmManager(context);
        }

    }

    private void funcionSpinnerCuentasBancarias() {
        ArrayAdapter<String> adapterCuentas = new ArrayAdapter<String>(this, R.layout.activity_factura_albaran, arrayCuentasBancarias);
        adapterCuentas.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerCuentaBancaria.setAdapter(adapterCuentas);
        spinnerCuentaBancaria.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes all three parallel lists.
                idEmpresaCuentaBancaria = arrayIdCuentasBancarias.get(position);

                // The id list stores the label text for the add-new and placeholder rows, so
                // comparing against those same strings tells the three kinds of row apart.
                if (idEmpresaCuentaBancaria.equals(getString(R.string.agregar_nueva_cuenta))) {
                    visualizarDatosBancarios("introducir");
                    etEntidadBancaria.requestFocus();
                    parametroCuenta = "nueva";

                } else if (!idEmpresaCuentaBancaria.equals("--" + getString(R.string.cuenta_bancaria) + "--")) {
                    parametroCuenta = "existente";
                    // An existing account's data is kept in fields and only displayed; the upload
                    // sends the edit-text contents together with the selected account id.
                    entidadBancaria = arrayjsonObjectCuenta.get(position).optString("entidadBancaria");
                    iban = arrayjsonObjectCuenta.get(position).optString("iban");
                    swift = arrayjsonObjectCuenta.get(position).optString("swift");
                    visualizarDatosBancarios("mostrar");

                }


            }


            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }


    //muestra los datos bancarios según sea una cuenta introducida o existente
    private void visualizarDatosBancarios(String parametro) {
        // The three row containers are shown first; the parameter then decides whether each row
        // shows its edit text or its read-only text view.
        LinearLayout llEntidadBancaria = (LinearLayout) findViewById(R.id.ln_entidad_bancaria_albaran);
        llEntidadBancaria.setVisibility(View.VISIBLE);
        LinearLayout llIban = (LinearLayout) findViewById(R.id.ln_iban_albaran);
        llIban.setVisibility(View.VISIBLE);
        LinearLayout llSwift = (LinearLayout) findViewById(R.id.ln_swift_albaran);
        llSwift.setVisibility(View.VISIBLE);

        // Any other parameter value leaves the containers visible without changing the inner
        // views.
        if (parametro.equals("introducir")) {
            tvEntidadBancaria.setVisibility(View.GONE);
            tvIban.setVisibility(View.GONE);
            tvSwift.setVisibility(View.GONE);


            etEntidadBancaria.setVisibility(View.VISIBLE);
            etIban.setVisibility(View.VISIBLE);
            etSwift.setVisibility(View.VISIBLE);

        } else if (parametro.equals("mostrar")) {
            etEntidadBancaria.setVisibility(View.GONE);
            etIban.setVisibility(View.GONE);
            etSwift.setVisibility(View.GONE);

            tvEntidadBancaria.setVisibility(View.VISIBLE);
            tvIban.setVisibility(View.VISIBLE);
            tvSwift.setVisibility(View.VISIBLE);

            tvEntidadBancaria.setText(entidadBancaria);
            tvIban.setText(iban);
            tvSwift.setText(swift);


        }
    }


    @Override
    /**
     * Recibe la imagen elegida en la galería y la guarda como logo de la factura
     * */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // requestCode is not checked, so every successful result is treated as the image pick.
        if (resultCode == RESULT_OK) {
            // ImageFilePath.getPath turns the returned URI into the path that both the decode
            // below and the upload use.
            String realPath = ImageFilePath.getPath(this, data.getData());

            logoPath = realPath;

            Bitmap bitmap = BitmapFactory.decodeFile(realPath);
            // A path that can't be resolved or an image that can't be decoded gives no logo.
            if (bitmap == null) {
                logoPath = null;
                return;
            }
            // The 100x100 copy is only a preview on the button; the upload sends the file at
            // logoPath, not this bitmap.
            Bitmap bitmapSized = Bitmap.createScaledBitmap(bitmap, 100, 100, true);

            // setBackground exists only from Jelly Bean, so older devices use
            // setBackgroundDrawable.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                uploadButton.setBackgroundDrawable(new BitmapDrawable(getResources(), bitmapSized));
            else
                uploadButton.setBackground(new BitmapDrawable(getResources(), bitmapSized));
        }
    }


    @Override
    protected void onResume() {
        super.onResume();

        tituloBarra.setText(getResources().getString(R.string.facturacion));

        //lista todas las cuentas bancarias de la empresa transporte
        showProgress(true);
        // Runs on every resume, including the return from the image picker, so the list is rebuilt
        // each time and the saved spinner position is restored by the task.
        listarCuentasAlbaranTask = new ListarCuentasAlbaranTask(empresaTransporte);
        listarCuentasAlbaranTask.execute();

        // Starts the alarm here as well, so tracking begins once the user has turned GPS on and
        // come back.
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            ComunesTracking.startAlarmManager(context);

        }
    }


    @Override
    protected void onPause() {
        super.onPause();
        // After a successful send the spinner is set to null, so nothing is saved. Otherwise the
        // position goes into this activity's own intent, and the list task reads it back after the
        // next reload. For example, if the user picks row 2 and opens the image picker, row 2 is
        // selected again on return.
        if (spinnerCuentaBancaria != null) {
            getIntent().putExtra("idSpinner", spinnerCuentaBancaria.getSelectedItemPosition());
        }

    }


    public void quieroFinanciarFacturaAlbaran(View v) {
        // "1" is also what makes the success path show the financing dialog instead of a toast.
        facturaWebFinance = "1";
        radioGroup.setBackgroundColor(Color.TRANSPARENT);
    }

    public void noQuieroFinanciarFacturaAlbaran(View V) {
        facturaWebFinance = "0";
        radioGroup.setBackgroundColor(Color.TRANSPARENT);
    }

    /**
     * Checks run in a fixed order: the invoice number first, then a real spinner row, then, for a
     * new account only, entity, IBAN and SWIFT. Only the first failing field gets an error and
     * focus, and a full pass shows the progress view and starts the upload.
     */
    private void attemptNumeroFactura() {
        // Reset status errores.
        View focusView = null;
        boolean cancelar = false;
        etNumFactura.setError(null);
        etEntidadBancaria.setError(null);
        etIban.setError(null);
        etSwift.setError(null);

        // Obtener string de los campos.
        numeroFactura = etNumFactura.getText().toString();
        // These locals serve only for validation; the fields with the same names keep the data of
        // the selected existing account.
        String entidadBancaria = etEntidadBancaria.getText().toString();
        String iban = etIban.getText().toString();
        String swift = etSwift.getText().toString();

        // Comprobar si el número de factura está vacío
        if (TextUtils.isEmpty(numeroFactura)) {
            etNumFactura.setError(getString(R.string.error_campo_obligatorio));
            focusView = etNumFactura;
            cancelar = true;
        }

        if (cancelar) {
            focusView.requestFocus();

        }
        // Comprobar cuenta bancaria elegida.
        else if (idEmpresaCuentaBancaria.equals("--" + getString(R.string.cuenta_bancaria) + "--")) {
            mostrarAlertEnAlbaran(getResources().getString(R.string.por_favor), getResources().getString(R.string.alert_elegir_cuenta_bancaria));
        }

        // Comprobar seleccionado el botón agregar
        else {
            // For a new account each field is checked in order, so an empty entity hides any
            // missing IBAN or SWIFT until the next attempt.
            if (idEmpresaCuentaBancaria.equals(getString(R.string.agregar_nueva_cuenta))) {
                // Comprobar si el campo está vacío
                if (TextUtils.isEmpty(entidadBancaria)) {
                    etEntidadBancaria.setError(getString(R.string.error_campo_obligatorio));
                    focusView = etEntidadBancaria;
                    cancelar = true;
                }

                //comprobar iban cuenta
                else if (TextUtils.isEmpty(iban)) {
                    etIban.setError(getString(R.string.error_campo_obligatorio));
                    focusView = etIban;
                    cancelar = true;

                }

                //comprobar swift cuenta
                else if (TextUtils.isEmpty(swift)) {
                    etSwift.setError(getString(R.string.error_campo_obligatorio));
                    focusView = etSwift;
                    cancelar = true;

                }
                if (cancelar) {
                    focusView.requestFocus();
                } else {

                    showProgress(true);
                    // Lanzar tarea asíncrona para enviar los datos de la factura
                    etNumFactura = (EditText) findViewById(R.id.tv_numero_factura_albaran);
                    // Both callers set "pdf_validar", so this branch starts the upload.
                    if (!tipoPeticion.equals("pdf_previo")) {
                        // The edit-text contents are sent even when they are hidden; the selected
                        // row's id is added separately by the task as cuentaExistente.
                        enviarFacturaAlbaranTask = new EnviarFacturaAlbaranTask(idAlbaran, numeroFactura, parametroCuenta, etEntidadBancaria.getText().toString(), etIban.getText().toString(), etSwift.getText().toString(), facturaWebFinance);
                        enviarFacturaAlbaranTask.execute((Void) null);
                    }

                }
            } else {

                // An existing account needs no further fields, so this path sends as soon as the
                // earlier checks pass.
                if (cancelar) {
                    focusView.requestFocus();
                } else {

                    showProgress(true);
                    // Lanzar tarea asíncrona para enviar los datos de la factura
                    etNumFactura = (EditText) findViewById(R.id.tv_numero_factura_albaran);
                    if (!tipoPeticion.equals("pdf_previo")) {
                        enviarFacturaAlbaranTask = new EnviarFacturaAlbaranTask(idAlbaran, numeroFactura, parametroCuenta, etEntidadBancaria.getText().toString(), etIban.getText().toString(), etSwift.getText().toString(), facturaWebFinance);
                        enviarFacturaAlbaranTask.execute((Void) null);
                    }

                }

            }
        }
    }

    /**
     * Mostrar alerta personalizada
     *
     * @param titulo Título alerta
     * @param mensaje Mensaje alerta
     */
    private void mostrarAlertEnAlbaran(String titulo, String mensaje) {
        // The button does nothing extra, and the dialog cannot be cancelled, so only Aceptar
        // closes it.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(mensaje)
                .setTitle(titulo)
                .setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });

        AlertDialog dialog = builder.create();
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }



    /**
     * Animación que muestra una barra de progreso circular mientras carga la información
     *
     * @param showProgress true para mostrar el progreso y ocultar el formulario
     */
    private void showProgress(final boolean showProgress) {
        // The animate() path needs Honeycomb MR2; older devices only toggle visibility.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

            // Visibility is set before the fade and again when it ends, so each view ends in the
            // right state even if the animation is cut short.
            formFacturaView.setVisibility(showProgress ? View.GONE : View.VISIBLE);
            formFacturaView.animate().setDuration(shortAnimTime).alpha(showProgress ? 0.0f : 1.0f).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    formFacturaView.setVisibility(showProgress ? View.GONE : View.VISIBLE);
                }
            });

            formFacturaProgess.setVisibility(showProgress ? View.VISIBLE : View.GONE);
            formFacturaProgess.animate().setDuration(shortAnimTime).alpha(showProgress ? 1.0f : 0.0f).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    formFacturaProgess.setVisibility(showProgress ? View.VISIBLE : View.GONE);
                }
            });
        } else {
            formFacturaProgess.setVisibility(showProgress ? View.VISIBLE : View.GONE);
            formFacturaView.setVisibility(showProgress ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Listar las cuentas bancarias de la empresa transporte correspondientes al albarán.
     */
    public class ListarCuentasAlbaranTask extends AsyncTask<Void, Void, Pair<Respuesta, JSONArray>> {

        private final String miIdEmpresa;

        ListarCuentasAlbaranTask(String miEmpresa) {
            miIdEmpresa = miEmpresa;
        }

        @Override
        protected Pair<Respuesta, JSONArray> doInBackground(Void... params) {
            // Appends the carrier value to the path of the account-list request and returns the
            // response status paired with the JSON array.
            return Peticiones.PeticionGET("/app/cuentas-bancarias-empresa-app/" + miIdEmpresa, getApplicationContext());
        }

        @Override
        protected void onPostExecute(final Pair<Respuesta, JSONArray> miLista) {
            JSONObject jsonObjectCuenta = null;
            listaCuentasBancarias = miLista;
            arrayCuentasBancarias = new ArrayList<>();
            arrayIdCuentasBancarias = new ArrayList<>();
            arrayjsonObjectCuenta = new ArrayList<>();

            try {
                // The placeholder is always row 0, so a fresh list opens with no account chosen.
                arrayCuentasBancarias.add("--" + getString(R.string.cuenta_bancaria) + "--");
                arrayIdCuentasBancarias.add("--" + getString(R.string.cuenta_bancaria) + "--");

                // A null entry keeps the JSON list aligned with the placeholder row.
                arrayjsonObjectCuenta.add(jsonObjectCuenta);
                for (int i = 0; i < listaCuentasBancarias.second.length(); i++) {
                    jsonObjectCuenta = listaCuentasBancarias.second.getJSONObject(i);
                    arrayCuentasBancarias.add(jsonObjectCuenta.optString("entidadBancaria"));
                    arrayIdCuentasBancarias.add(jsonObjectCuenta.optString("idEmpresaCuentaBancaria"));
                    arrayjsonObjectCuenta.add(jsonObjectCuenta);
                }


                // Add-new is appended last, after all accounts.
                arrayCuentasBancarias.add(getString(R.string.agregar_nueva_cuenta));
                arrayIdCuentasBancarias.add(getString(R.string.agregar_nueva_cuenta));
                arrayjsonObjectCuenta.add(null);

                spinnerCuentaBancaria = (Spinner) findViewById(R.id.spinner_cuenta_bancaria_albaran);
                // A fresh adapter over the new label list; the item listener from
                // funcionSpinnerCuentasBancarias is kept and reads the replaced lists by position.
                ArrayAdapter<String> adaptador = new ArrayAdapter<String>(spinnerCuentaBancaria.getContext(), R.layout.support_simple_spinner_dropdown_item, arrayCuentasBancarias);
                spinnerCuentaBancaria.setAdapter(adaptador);

                // Bundle.getInt returns 0 when onPause has not saved a position yet, which is the
                // placeholder row.
                int idSpinner = getIntent().getExtras().getInt("idSpinner");
                // A reload with fewer rows (a failed one has only the placeholder and add-new)
                // keeps the placeholder selected.
                if (idSpinner < arrayCuentasBancarias.size()) {
                    spinnerCuentaBancaria.setSelection(idSpinner);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }



            // The response is dropped once the lists are built; the spinner now works only from
            // the three lists.
            listaCuentasBancarias = null;
            showProgress(false);



        }
        @Override
        protected void onCancelled() {
            // Hides the progress view so the form does not stay covered when the task is
            // cancelled.
            listaCuentasBancarias = null;
            showProgress(false);
        }
    }



    /**
     * Enviar los datos de la factura del albarán con la cuenta bancaria elegida o nueva.
     * Indica si se quiere reflejar la factura en webfinance.
     */
    public class EnviarFacturaAlbaranTask extends AsyncTask<Void, Void, Pair<Respuesta, JSONObject>> {

        private final String mIdAlbaran;
        private final String mNumFactura;
        private final String mCuenta;
        private final String mEntidad;
        private final String mIban;
        private final String mSwift;
        private final String mFactura;

        EnviarFacturaAlbaranTask(String idAlbaran, String numeroFactura, String parametroCuenta, String entBanca, String iban, String swift, String factura) {
            mIdAlbaran = idAlbaran;
            mNumFactura = numeroFactura;
            mCuenta = parametroCuenta;
            mEntidad = entBanca;
            mIban = iban;
            mSwift = swift;
            mFactura = factura;
        }

        @Override
        protected Pair<Respuesta, JSONObject> doInBackground(Void... params) {
            // Stays null if building or sending the request throws, which onPostExecute reports as
            // an error.
            Pair<Respuesta, JSONObject> resultadoFacturaGuardada = null;
            try {
                File logoFactura = null;
                if (logoPath != null) {
                    logoFactura = new File(logoPath);
                }

                String charset = "UTF-8";
                String ruta = Util.servidor() + "/app/enviar-factura-albaran-app";
                // The user id and token come from the "Usuario" preferences, with "NO_EXISTE" sent
                // when either is missing.
                MultipartUtility multipart = new MultipartUtility(ruta, charset, shared.getString("IdUsuario", "NO_EXISTE"), shared.getString("Token", "NO_EXISTE"), "application/json");
                multipart.addFormField("idAlbaran", mIdAlbaran);
                multipart.addFormField("numeroFactura", mNumFactura);
                multipart.addFormField("cuenta", mCuenta);
                // Read from the activity field at send time, so it reflects the current spinner
                // row; for a new account this is the add-new label text.
                multipart.addFormField("cuentaExistente", idEmpresaCuentaBancaria);
                multipart.addFormField("entidadBancaria", mEntidad);
                multipart.addFormField("iban", mIban);
                multipart.addFormField("swift", mSwift);
                multipart.addFormField("financiar", mFactura);

                // The logo is optional; without a chosen image the request carries only the form
                // fields.
                if (logoPath != null) {
                    multipart.addFilePart("logo_factura", logoFactura);
                }

                // finish() performs the request and returns the parsed response.
                resultadoFacturaGuardada = multipart.finish();

            } catch (IOException ex) {
                System.err.println(ex);
            } catch (Exception e) {
            }

            return resultadoFacturaGuardada;
        }

        @Override
        protected void onPostExecute(final Pair<Respuesta, JSONObject> resultadoFactura) {
            // Cleared first so the task reference never outlives the request, whatever the result.
            enviarFacturaAlbaranTask = null;

            // A null result or any non-OK status shows the error toast and reveals the form again,
            // so the user can retry with the same input.
            if (resultadoFactura != null && resultadoFactura.first.equals(Respuesta.OK)) {
                showProgress(false);
                // Setting the spinner to null makes onPause skip saving a position while the
                // activity closes.
                spinnerCuentaBancaria = null;
                //Es una factura nueva y se quiere reflejar en web finance
                if (mFactura.equals("1")) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setMessage(R.string.informar_financiacion)
                            .setTitle(R.string.operacion_exito);
                    builder.setCancelable(true);
                    builder.setPositiveButton(
                            R.string.aceptar,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                    FacturaAlbaranActivity.this.finish();
                                }
                            });
                    AlertDialog alert = builder.create();
                    alert.show();
                } //Es una factura nueva y no se quiere reflejar en webfinance
                else {
                    Toast.makeText(getBaseContext(), R.string.operacion_exito, Toast.LENGTH_LONG).show();
                    // Without financing the activity closes as soon as the success toast is shown.
                    FacturaAlbaranActivity.this.finish();
                    showProgress(false);
                }
            } else {
                Toast.makeText(getBaseContext(), getResources().getString(R.string.operacion_error), Toast.LENGTH_LONG).show();
                showProgress(false);
            }
        }

        @Override
        protected void onCancelled() {
            // Clears the reference and reveals the form, as for a failed send.
            enviarFacturaAlbaranTask = null;
            showProgress(false);
        }
    }

}
