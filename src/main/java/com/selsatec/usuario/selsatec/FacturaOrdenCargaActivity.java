/*
 * Lets the user invoice a load order: it shows the order number, loads the transport company's
 * bank accounts into a spinner, and validates the invoice number plus either a chosen account or a
 * new account's details. It also takes an optional logo image and a financing choice, then posts
 * everything as a multipart form. Fields are the shared state between the UI callbacks and the two
 * background tasks: ListarCuentasTask fills three parallel lists indexed by spinner position, the
 * spinner listener copies the selected entry into idEmpresaCuentaBancaria and parametroCuenta, and
 * EnviarFacturaTask reads those together with logoPath and facturaWebFinance. On creation it also
 * checks the location permission and the GPS provider before starting the tracking alarm.
 */
package com.selsatec.usuario.selsatec;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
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
import android.net.Uri;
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
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class FacturaOrdenCargaActivity extends AppCompatActivity {

    /**
     * Request code passed to startActivityForResult when picking the logo image.
     */
    public static final int PICK_IMAGE = 1;
    private Bundle extras;
    private String numeroOrdenCarga;
    private String empresaTransporte;
    private String idOrdenCarga;
    private String facturaWebFinance;
    private View formFacturaView;
    private View formFacturaProgess;
    /**
     * File-system path of the chosen logo, or null when no usable image was picked;
     * EnviarFacturaTask attaches the file only when this is non-null.
     */
    private String logoPath;
    private String numeroFactura;
    private EditText etNumFactura;
    private Button uploadButton;
    LocationManager locationManager;

    /**
     * Account mode sent as the "cuenta" form field: "existente" for an account from the server
     * list, "nueva" when the user types in a new one.
     */
    private String parametroCuenta;
    private EnviarFacturaTask enviarFacturaTask;
    private ListarCuentasTask listarCuentasTask = null;
    private Spinner spinnerCuentaBancaria;
    /**
     * Entry of arrayIdCuentasBancarias at the selected spinner position, so it can also be the
     * placeholder label or the add-new-account label rather than a real id.
     */
    private String idEmpresaCuentaBancaria;
    /**
     * Spinner labels; index i lines up with arrayIdCuentasBancarias and arrayjsonObjectCuenta at
     * the same index.
     */
    private ArrayList<String> arrayCuentasBancarias;
    private Pair<Respuesta, JSONArray> listaCuentasBancarias = null;
    private EditText etEntidadBancaria;
    private EditText etSwift;
    private EditText etIban;
    private ArrayList<String> arrayIdCuentasBancarias;
    private String entidadBancaria;
    private String iban;
    private String swift;
    private TextView tvEntidadBancaria;
    private TextView tvSwift;
    private TextView tvIban;
    private Button btnVistaPreviaFactura; // NO SE USA
    private Button btnEnviarFactura;
    Context context;
    /**
     * Full JSON of each account by spinner position, with null at the placeholder and add-new
     * slots, which have no account data.
     */
    private ArrayList<JSONObject> arrayjsonObjectCuenta;
    private RadioGroup radioGroup;
    private TextView tituloBarra;
    SharedPreferences shared;
    private String textoWebfinance; // NO SE USA
    /**
     * Set to "pdf_validar" by both triggers just before attemptNumeroFactura, which branches on
     * it.
     */
    String tipoPeticion;

    public static final String PREFS_NAME = "preferencias_gps";
    private static final int REQUEST_LOCATION = 101;
    long ultimoCambiarImagen = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_factura_orden_carga);


        // The "Usuario" preferences supply the IdUsuario and Token values sent with the invoice
        // upload.
        shared = getSharedPreferences("Usuario", Context.MODE_PRIVATE);
        context = this;

        // Starts empty so funcionalidadSpinner can build a first adapter before any accounts
        // arrive; ListarCuentasTask later sets a new list and adapter.
        arrayCuentasBancarias = new ArrayList<String>();

        tituloBarra = (TextView) findViewById(R.id.txtViewTituloBarra);

        // Without extras, the order id, order number and company stay null and are passed on as
        // null.
        extras = getIntent().getExtras();
        if (extras != null) {
            numeroOrdenCarga = extras.getString("numeroOrdenCarga");
            empresaTransporte = extras.getString("empresaTransporte");
            idOrdenCarga = extras.getString("idOrdenCarga");
        }

        // "ninguno" stays the financing value until one of the radio callbacks sets "1" or "0".
        facturaWebFinance = "ninguno";
        parametroCuenta = "existente";

        formFacturaView = findViewById(R.id.form_factura_view);
        formFacturaProgess = findViewById(R.id.generar_factura_progress);

        spinnerCuentaBancaria = (Spinner) findViewById(R.id.spinner_cuenta_bancaria);
        radioGroup = (RadioGroup) findViewById(R.id.radio_group_financiar);

        // Must run after the spinner is looked up. The selection listener it attaches stays on the
        // view when ListarCuentasTask later swaps the adapter.
        funcionalidadSpinner();

        etEntidadBancaria = (EditText) findViewById(R.id.et_entidad_cuenta);
        etSwift = (EditText) findViewById(R.id.et_swift);
        etIban = (EditText) findViewById(R.id.et_iban);
        tvEntidadBancaria = (TextView) findViewById(R.id.tv_entidad_cuenta);
        tvSwift = (TextView) findViewById(R.id.tv_swift);
        tvIban = (TextView) findViewById(R.id.tv_iban);
        final TextView tvOrden = (TextView) findViewById(R.id.tv_orden_carga_factura);
        tvOrden.setText(numeroOrdenCarga);

        etNumFactura = (EditText) findViewById(R.id.tv_numero_factura);
        etNumFactura.requestFocus();


        // Runs the same validation and send as the send button, but only when the editor action id
        // equals this resource id.
        etNumFactura.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                if (id == R.id.tv_numero_factura) {
                    tipoPeticion = "pdf_validar";
                    attemptNumeroFactura();
                    return true;
                }
                return false;
            }
        });

        uploadButton = (Button) findViewById(R.id.btn_upload_logo);
        // Opens a system chooser for any image type; the picked image comes back through
        // onActivityResult with PICK_IMAGE.
        uploadButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                try {
                    Intent intent = new Intent();
                    intent.setType("image/*");
                    intent.setAction(Intent.ACTION_GET_CONTENT);
                    startActivityForResult(Intent.createChooser(intent, "Select Picture"),
                            PICK_IMAGE);
                } catch (Exception e) {
                    Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
                    Log.e(e.getClass().getName(), e.getMessage(), e);
                }
            }
        });

        btnEnviarFactura = (Button) findViewById(R.id.btn_enviar_factura);
        btnEnviarFactura.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                tipoPeticion = "pdf_validar";

                attemptNumeroFactura();
            }
        });

        locationManager = (LocationManager) getSystemService(Context.
                LOCATION_SERVICE);

        //1) Vuelva a comprobar si tengo o no permiso de ubicación. y pregunto su ya lo tengo
        if (ActivityCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // The permission request is asynchronous, so the GPS check below runs whether or not
            // it has been answered.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    REQUEST_LOCATION);
        }
        //2) Compruebe la ubicación del gps. y veo si esté activo lo arranco
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            Toast.makeText(getBaseContext(), getResources().getString(R.string.por_favor_active_gps), Toast.LENGTH_LONG).show();
            ComunesTracking.activarGpsComun(this,context);
        } else {
            ComunesTracking.startAlarmManager(context);
        }
    }


    private void funcionalidadSpinner() {

        ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                R.layout.activity_factura_orden_carga,
                arrayCuentasBancarias);


        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerCuentaBancaria.setAdapter(adapter);
        spinnerCuentaBancaria.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {

                // The position indexes the three parallel lists. With two accounts, index 0 is the
                // placeholder, 1 and 2 are accounts and 3 is add-new.
                idEmpresaCuentaBancaria = arrayIdCuentasBancarias.get(position);

                // Add-new shows the editable bank fields and switches the mode to "nueva".
                if (idEmpresaCuentaBancaria.equals(getString(R.string.agregar_nueva_cuenta))) {
                    visualizarDatosBancarios("introducir");
                    etEntidadBancaria.requestFocus();
                    parametroCuenta = "nueva";
                } else if (!idEmpresaCuentaBancaria.equals("--" + (getString(R.string.cuenta_bancaria)) + "--")) {
                    parametroCuenta = "existente";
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


    /**
     * Makes the three bank rows visible, then shows either the edit fields ("introducir") or the
     * read-only text fields filled from the last selected account ("mostrar").
     */
    private void visualizarDatosBancarios(String tipo) {
        LinearLayout lnEntidadBancaria = (LinearLayout) findViewById(R.id.ln_entidad_bancaria);
        lnEntidadBancaria.setVisibility(View.VISIBLE);
        LinearLayout lnIban = (LinearLayout) findViewById(R.id.ln_iban);
        lnIban.setVisibility(View.VISIBLE);
        LinearLayout lnSwift = (LinearLayout) findViewById(R.id.ln_swift);
        lnSwift.setVisibility(View.VISIBLE);

        if (tipo.equals("introducir")) {
            tvEntidadBancaria.setVisibility(View.GONE);
            tvIban.setVisibility(View.GONE);
            tvSwift.setVisibility(View.GONE);
            etEntidadBancaria.setVisibility(View.VISIBLE);
            etIban.setVisibility(View.VISIBLE);
            etSwift.setVisibility(View.VISIBLE);
        } else if (tipo.equals("mostrar")) {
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
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the result code is checked, so any successful result is treated as an image pick.
        if (resultCode == RESULT_OK) {
            Uri chosenImageUri = data.getData();

            Bitmap mBitmap;
            logoPath = ImageFilePath.getPath(this, chosenImageUri);
            Bitmap bitmap = BitmapFactory.decodeFile(logoPath);
            // A path that can't be resolved or an image that can't be decoded gives no logo.
            if (bitmap == null) {
                logoPath = null;
                return;
            }

            // The 100x100 copy is used only as the button background preview; the upload uses the
            // original file at logoPath.
            mBitmap = Bitmap.createScaledBitmap(bitmap, 100, 100, true);

            // setBackground needs Jelly Bean or later; older versions use the older
            // setBackgroundDrawable call.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                uploadButton.setBackgroundDrawable(new BitmapDrawable(getResources(), mBitmap));
            } else {
                uploadButton.setBackground(new BitmapDrawable(getResources(), mBitmap));
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        tituloBarra.setText(getResources().getString(R.string.facturacion));

        // The form stays hidden behind the progress view until ListarCuentasTask finishes or is
        // cancelled.
        showProgress(true);
        // The account list is fetched again on every resume, rebuilding the spinner each time.
        listarCuentasTask = new ListarCuentasTask(empresaTransporte);
        listarCuentasTask.execute();
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            ComunesTracking.startAlarmManager(context);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Stores the selected position in the activity's intent so the reload in ListarCuentasTask
        // can restore it. The null check covers a successful send, which clears the spinner field.
        if (spinnerCuentaBancaria != null) {
            getIntent().putExtra("idSpinner", spinnerCuentaBancaria.getSelectedItemPosition());
        }
    }

    /**
     * Checks in a fixed order: the invoice number first, then that a spinner entry other than the
     * placeholder is chosen. For a new account it then requires bank entity, IBAN and SWIFT in
     * that order, flagging only the first empty one. Any failure sets an error or shows an alert
     * and sends nothing.
     */
    private void attemptNumeroFactura() {

        etNumFactura.setError(null);
        etEntidadBancaria.setError(null);
        etIban.setError(null);
        etSwift.setError(null);

        // Get values
        numeroFactura = etNumFactura.getText().toString();
        String entidad = etEntidadBancaria.getText().toString();
        String ibanCuentaBancaria = etIban.getText().toString();
        String swiftCuentaBancaria = etSwift.getText().toString();

        View focusView = null;
        boolean cancel = false;

        if (TextUtils.isEmpty(numeroFactura)) {
            etNumFactura.setError(getString(R.string.error_campo_obligatorio));
            focusView = etNumFactura;
            cancel = true;
        }
        if (cancel) {
            focusView.requestFocus();
        } else if (idEmpresaCuentaBancaria.equals("--" + (getString(R.string.cuenta_bancaria)) + "--")) {
            mostrarAlert(getResources().getString(R.string.por_favor), getResources().getString(R.string.alert_elegir_cuenta_bancaria));
        } else if (idEmpresaCuentaBancaria.equals(getString(R.string.agregar_nueva_cuenta))) {
            if (TextUtils.isEmpty(entidad)) {
                etEntidadBancaria.setError(getString(R.string.error_campo_obligatorio));
                focusView = etEntidadBancaria;
                cancel = true;
            } else if (TextUtils.isEmpty(ibanCuentaBancaria)) {
                etIban.setError(getString(R.string.error_campo_obligatorio));
                focusView = etIban;
                cancel = true;
            } else if (TextUtils.isEmpty(swiftCuentaBancaria)) {
                etSwift.setError(getString(R.string.error_campo_obligatorio));
                focusView = etSwift;
                cancel = true;
            }

            if (cancel) {
                focusView.requestFocus();
            } else {

                    // The form is hidden before the task starts, so the user cannot submit twice
                    // while it runs.
                    showProgress(true);
                    etNumFactura = (EditText) findViewById(R.id.tv_numero_factura);
                    if (tipoPeticion.equals("pdf_previo")) {

                    }
                    else {
                        // The typed bank fields go to the server along with the mode and the
                        // selected id; the task reads the selected id itself when it runs.
                        enviarFacturaTask = new EnviarFacturaTask(idOrdenCarga, numeroFactura, parametroCuenta,
                                etEntidadBancaria.getText().toString(), etIban.getText().toString(),
                                etSwift.getText().toString(), facturaWebFinance);
                        enviarFacturaTask.execute((Void) null);
                    }

            }

        } else {

            // Existing-account path: only the invoice number was validated above, so this check
            // never finds an error.
            if (cancel) {
                focusView.requestFocus();
            } else {

                    showProgress(true);
                    etNumFactura = (EditText) findViewById(R.id.tv_numero_factura);

                    if (tipoPeticion.equals("pdf_previo")) {

                    }
                    else {
                        // The bank edit fields are sent as they are, which for an existing account
                        // is whatever was last typed, possibly empty.
                        enviarFacturaTask = new EnviarFacturaTask(idOrdenCarga, numeroFactura, parametroCuenta,
                                etEntidadBancaria.getText().toString(), etIban.getText().toString(),
                                etSwift.getText().toString(), facturaWebFinance);
                        enviarFacturaTask.execute((Void) null);
                    }
            }
        }
    }


    /**
     * Shows a blocking dialog that closes only through its button, not by back press or an outside
     * touch.
     */
    private void mostrarAlert(String titulo, String mensaje) {
        AlertDialog.Builder builder = new AlertDialog.Builder(FacturaOrdenCargaActivity.this);
        builder.setMessage(mensaje)
                .setTitle(titulo);
        builder.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

            }
        });
        AlertDialog dialog = builder.create();
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }


    /**
     * Click handlers for the financing radio buttons; the value is sent as the "financiar" field
     * and decides how success is shown.
     */
    public void quieroFinanciarFactura(View view) {
        facturaWebFinance = "1";
        radioGroup.setBackgroundColor(Color.TRANSPARENT);
    }

    public void noQuieroFinanciarFactura(View view) {
        facturaWebFinance = "0";
        radioGroup.setBackgroundColor(Color.TRANSPARENT);

    }

    /**
     * Uploads the invoice in the background and, on the UI thread, either closes the activity on
     * success or shows an error and the form again.
     */
    public class EnviarFacturaTask extends AsyncTask<Void, Void, Pair<Respuesta, JSONObject>> {

        private final String mIdOrden;
        private final String mNumFactura;
        private final String mCuenta;
        private final String mFactura;
        private final String mEntidad;
        private final String mIban;
        private final String mSwift;

        EnviarFacturaTask(String idOrden, String numFactura, String cuenta, String entidad, String iban, String swift, String financiar) {
            mIdOrden = idOrden;
            mNumFactura = numFactura;
            mCuenta = cuenta;
            mEntidad = entidad;
            mIban = iban;
            mSwift = swift;
            mFactura = financiar;
        }

        @Override
        protected Pair<Respuesta, JSONObject> doInBackground(Void... params) {

            Pair<Respuesta, JSONObject> res = null;
            MultipartUtility multipart;

            try {
                File file;

                if (logoPath != null)
                    file = new File(logoPath);
                else
                    file = null;

                // The endpoint is built from the server base returned by Util.servidor().
                String URL = Util.servidor() + "/app/enviar-factura-orden-app";
                // User id and token come from the "Usuario" preferences, with "NO_EXISTE" when
                // they are missing.
                multipart = new MultipartUtility(URL, "UTF-8", shared.getString("IdUsuario", "NO_EXISTE"),
                        shared.getString("Token", "NO_EXISTE"),
                        "application/json");

                multipart.addFormField("id_orden_carga", mIdOrden);
                multipart.addFormField("numeroFactura", mNumFactura);
                multipart.addFormField("cuenta", mCuenta);
                // Read from the activity field when the task runs, not captured at construction
                // like the other values.
                multipart.addFormField("cuentaExistente", idEmpresaCuentaBancaria);
                multipart.addFormField("entidadBancaria", mEntidad);
                multipart.addFormField("iban", mIban);
                multipart.addFormField("swift", mSwift);
                multipart.addFormField("financiar", mFactura);

                // The logo file part is added only when an image was picked and decoded in
                // onActivityResult.
                if (logoPath != null)
                    multipart.addFilePart("logo_factura", file);
                res = multipart.finish();

            } catch (Exception e) {

            }

            // Any exception while building or sending leaves res null, which onPostExecute reports
            // as an error.
            return res;
        }

        @Override
        protected void onPostExecute(Pair<Respuesta, JSONObject> res) {
            // Clearing the reference marks that no send is in progress.
            enviarFacturaTask = null;
            if (res != null && res.first.equals(Respuesta.OK)) {
                showProgress(false);
                // Nulling the spinner makes onPause skip saving its position as the activity
                // closes.
                spinnerCuentaBancaria = null;

                // With financing requested ("1"), a dialog explains the next step, and the
                // activity closes only when the user accepts. For any other value it closes right
                // away after a toast.
                if (mFactura.equals("1")) {
                    AlertDialog.Builder mensaje = new AlertDialog.Builder(context);
                    mensaje.setMessage(R.string.informar_financiacion).setTitle(R.string.operacion_exito);
                    mensaje.setCancelable(true);
                    mensaje.setPositiveButton(R.string.aceptar, new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int id) {
                            dialog.cancel();
                            finish();
                        }
                    });

                    final AlertDialog alerta = mensaje.create();
                    alerta.show();
                } else {
                    Toast.makeText(getBaseContext(), R.string.operacion_exito, Toast.LENGTH_LONG).show();
                    finish();
                    showProgress(false);
                }
            } else {
                Toast.makeText(getBaseContext(), getResources().getString(R.string.operacion_error),
                        Toast.LENGTH_LONG).show();
                showProgress(false);
            }
        }

        @Override
        protected void onCancelled() {
            enviarFacturaTask = null;
            showProgress(false);
        }
    }

    /**
     * Fetches the company's bank accounts and rebuilds the spinner: a placeholder first, one entry
     * per account, and an add-new entry last.
     */
    public class ListarCuentasTask extends AsyncTask<Void, Void, Pair<Respuesta, JSONArray>> {

        private final String miIdEmpresa;

        ListarCuentasTask(String idEmpresa) {
            miIdEmpresa = idEmpresa;
        }

        @Override
        protected Pair<Respuesta, JSONArray> doInBackground(Void... params) {

            // The company id from the intent extras is appended to the request path.
            return Peticiones
                    .PeticionGET("/app/cuentas-bancarias-empresa-app/" + miIdEmpresa,getApplicationContext());
        }

        @Override
        protected void onPostExecute(final Pair<Respuesta, JSONArray> res) {

            // Kept in a field only while the lists are built; it is cleared at the end.
            listaCuentasBancarias = res;
            arrayCuentasBancarias = new ArrayList<>();
            arrayIdCuentasBancarias = new ArrayList<>();
            arrayjsonObjectCuenta = new ArrayList<>();

            try {
                // Adds the placeholder to all three lists at index 0 so positions stay aligned.
                // Its null JSON is never read because the listener matches its id first.
                arrayCuentasBancarias.add("--" + (getString(R.string.cuenta_bancaria)) + "--");
                arrayIdCuentasBancarias.add("--" + (getString(R.string.cuenta_bancaria)) + "--");
                arrayjsonObjectCuenta.add(null);

                // For each account, the label is its bank entity, the id is
                // idEmpresaCuentaBancaria and the full object is kept for the read-only view.
                for (int i = 0; i < listaCuentasBancarias.second.length(); i++) {
                    JSONObject objetoJson = listaCuentasBancarias.second.getJSONObject(i);
                    arrayCuentasBancarias.add(objetoJson.optString("entidadBancaria"));
                    arrayIdCuentasBancarias.add(objetoJson.optString("idEmpresaCuentaBancaria"));
                    arrayjsonObjectCuenta.add(objetoJson);
                }

                // Add-new is always last, so with n accounts it sits at position n + 1.
                arrayCuentasBancarias.add(getString(R.string.agregar_nueva_cuenta));
                arrayIdCuentasBancarias.add(getString(R.string.agregar_nueva_cuenta));
                arrayjsonObjectCuenta.add(null);

                spinnerCuentaBancaria = (Spinner) findViewById(R.id.spinner_cuenta_bancaria);

                ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                        spinnerCuentaBancaria.getContext(),
                        R.layout.support_simple_spinner_dropdown_item,
                        arrayCuentasBancarias);
                spinnerCuentaBancaria.setAdapter(adapter);

                // If onPause never saved a position, Bundle.getInt returns 0, which selects the
                // placeholder.
                Intent intent = getIntent();
                Bundle b = intent.getExtras();
                int position = b.getInt("idSpinner");

                // Restore the position saved in onPause, if the reloaded list still has it (a
                // failed reload has only the placeholder and "add new account").
                if (position < arrayCuentasBancarias.size()) {
                    spinnerCuentaBancaria.setSelection(position);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            // Runs after the try block, so the progress view is hidden even when building the list
            // throws.
            listaCuentasBancarias = null;
            showProgress(false);
        }

        /**
         * A cancelled fetch also brings the form back.
         */
        @Override
        protected void onCancelled() {
            listaCuentasBancarias = null;
            showProgress(false);
        }
    }

    /**
     * Shows the progress UI and hides the invoice form.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private void showProgress(final boolean show) {
        // On Honeycomb MR2 we have the ViewPropertyAnimator APIs, which allow
        // for very easy animations. If available, use these APIs to fade-in
        // the progress spinner.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

            // Visibility is set before the fade so the change takes effect at once. The end
            // listener sets it again, so the final state holds when the fade finishes.
            formFacturaView.setVisibility(show ? View.GONE : View.VISIBLE);
            formFacturaView.animate().setDuration(shortAnimTime).alpha(
                    show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    formFacturaView.setVisibility(show ? View.GONE : View.VISIBLE);
                }
            });

            formFacturaProgess.setVisibility(show ? View.VISIBLE : View.GONE);
            formFacturaProgess.animate().setDuration(shortAnimTime).alpha(
                    show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    formFacturaProgess.setVisibility(show ? View.VISIBLE : View.GONE);
                }
            });
        } else {
            // The ViewPropertyAnimator APIs are not available, so simply show
            // and hide the relevant UI components.
            formFacturaProgess.setVisibility(show ? View.VISIBLE : View.GONE);
            formFacturaView.setVisibility(show ? View.GONE : View.VISIBLE);
        }
    }
}
