package com.selsatec.usuario.selsatec;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.util.Pair;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.textfield.TextInputLayout;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

/**
 * Screen for moving one point of an albaran to its next state, with an optional comment and photo,
 * and sending the change to the server.
 */
public class EstadoPuntoAlbaranActivity extends AppCompatActivity {
    // Variable para capturar fotografias.
    private static final int CAMERA_REQUEST = 1888;

    // Codigo de la peticion de permisos de localizacion
    private static final int REQUEST_LOCATION = 101;

    private Bitmap bitmap;

    // Bundle de la actividad
    private Bundle extras;
    // Identificador Van Albaran
    private String idVanAlbaran;
    // Tipo de punto del albaran(ORIGEN, DESTINO, etc)
    private String tipoPunto;


    // Ultimo estado marcado en Van
    private String ultimoEstadoMarcadoVan;

    // Titulo del punto al que se le va a modificar el estado
    private String direccionPuntoVan;
    // Comentario a introducir para almacenarlo
    private EditText comentarioAlmacenar;

    // Vista de los botones con el grupo de estados
    private RadioButton checkPendiente;
    private RadioButton checkTransito;
    private RadioButton checkLlegado;
    private RadioButton checkIniciado;
    private RadioButton checkFinalizado;

    // Titulo de la barra
    private TextView tituloBarra;
    // Imagen para coger una fotografia
    private ImageButton photoButton;
    // Nuevo estado a marcar en el punto
    private String nuevoEstado;
    // Imagen de la foto tomada
    private ImageView imageViewAux;
    private ImageView imagenGps;
    // Boton para enviar los cambios realizados
    Button enviarButton;

    private String path;

    private static EstadoPuntoAlbaranActivity instancia;

    private Context context;
    private boolean currentlyTracking;
    Uri fileNueva;
    // Preferencias del usuario registradas en el login
    SharedPreferences shared;
    LocationManager locationManager;

    // Nombre del SharedPreferences
    public static final String PREFS_NAME = "preferencias_gps";

    // Chequeo de permisos de acceso al sistema de ficheros
    public static final int MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE = 123;

    /**
     * Returns true when the permission is granted, or when the device is below API 23, where
     * permissions are granted at install. Otherwise it starts a request and returns false, so the
     * photo button must be pressed again after granting. context must be an Activity because of
     * the casts.
     */
    public boolean checkPermissionREAD_EXTERNAL_STORAGE(final Context context) {
        int currentAPIVersion = Build.VERSION.SDK_INT;
        if (currentAPIVersion >= android.os.Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale((Activity) context,
                        Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    // The rationale dialog asks for the permission again only after the user
                    // confirms.
                    showDialog("External storage", context, Manifest.permission.READ_EXTERNAL_STORAGE);
                } else {
                    ActivityCompat
                            .requestPermissions(
                                    (Activity) context,
                                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                                    MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE);
                }
                return false;
            } else {
                return true;
            }

        } else {
            return true;
        }
    }

    /**
     * Whatever permission is passed, the request uses code
     * MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE.
     */
    public void showDialog(final String msg, final Context context,
                           final String permission) {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context);
        alertBuilder.setCancelable(true);
        alertBuilder.setTitle("Permission necessary");
        alertBuilder.setMessage(msg + " permission is necessary");
        alertBuilder.setPositiveButton(android.R.string.yes,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        ActivityCompat.requestPermissions((Activity) context,
                                new String[]{permission},
                                MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE);
                    }
                });
        AlertDialog alert = alertBuilder.create();
        alert.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Peticion de permisos de camara y almacenamiento hecha en onCreate
        if (requestCode == 0) {
            // Request code 0 is the CAMERA plus WRITE_EXTERNAL_STORAGE request in onCreate, so
            // grantResults[1] refers to the storage permission. Only this code is handled; results
            // for 123 and REQUEST_LOCATION change nothing here.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                photoButton.setEnabled(true);
            }
        }
    }
    // Task de la clase para cambiar el estado del punto de un Albaran
    private CambiarEstadoPuntoAlbaranTask mCambiarEstado = null;

    // Vistas del formulario y del progreso
    private View mFormularioDetallesView;
    private View mProgresoDetallesView;

    long ultimoCambiarImagen = 0;

    /**
     * Método para inicializar los datos de la actividad
     *
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Referencia de la actividad
        setContentView(R.layout.activity_estado_punto_albaran);

        // Obtener los valores del shared registrados en el login
        shared = getSharedPreferences("Usuario", Context.MODE_PRIVATE);
        context = this;

        // Inicializar el estado nuevo seleccionado por el usuario distinto al del Van
        nuevoEstado = "ninguno";

        // Inicializar la foto
        fileNueva = null;

        // Titulo de la barra
        tituloBarra = (TextView) findViewById(R.id.txtViewTituloBarra);

        // Recibir los extras de la actividad
        extras = getIntent().getExtras();
        // Without extras, idVanAlbaran, tipoPunto and ultimoEstadoMarcadoVan stay null.
        if (extras != null) {
            // Identificador albaran
            idVanAlbaran = extras.getString(extraId());
            // Recibir el titulo de la van
            direccionPuntoVan = extras.getString("direccion");
            // Recibir el ultimo estado de la van
            ultimoEstadoMarcadoVan = extras.getString("nombreEstadoPunto");

            tipoPunto = extras.getString("tipoPunto");
            // Mostrar el titulo en la parte superior
            TextView titulo = findViewById(R.id.direccion_punto_detalle_albaran);
            titulo.setText(direccionPuntoVan);
        }
        //--------------------------------------------------------------------------------------------------------------
        // Area de comentarios
        comentarioAlmacenar = (EditText) findViewById(R.id.auto_comentario_punto_albaran);
        // Imagen para realizar la foto
        imageViewAux = (ImageView) findViewById(R.id.imageView_foto_albaran);
        photoButton = (ImageButton) this.findViewById(R.id.btn_foto_punto_albaran);
        photoButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Capturar la foto
                if(checkPermissionREAD_EXTERNAL_STORAGE(EstadoPuntoAlbaranActivity.this)) {
                    takePicture(v);
                }
            }
        });
        // Permisos
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            // The photo button stays disabled until onRequestPermissionsResult reports both
            // permissions granted.
            photoButton.setEnabled(false);
            // Setear permisos
            String permissions[] = {
                    Manifest.permission.CAMERA,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE};
            // Aceptar el permiso
            ActivityCompat.requestPermissions(this, permissions, 0);
        }

        //--------------------------------------------------------------------------------------------------------------
        // Botón para pulsar para cambiar el estado del van. Se marcarán por defecto dependiendo del último estado de la van.
        enviarButton = (Button) this.findViewById(R.id.btn_cambiar_estado_punto_albaran);
        // Checks de los diferentes estados
        checkPendiente = (RadioButton) findViewById(R.id.radio_btn_pendiente_albaran);
        checkTransito = (RadioButton) findViewById(R.id.radio_btn_transito_albaran);
        checkLlegado = (RadioButton) findViewById(R.id.radio_btn_llegado_pto_albaran);
        checkIniciado = (RadioButton) findViewById(R.id.radio_btn_iniciado_albaran);
        checkFinalizado = (RadioButton) findViewById(R.id.radio_btn_finalizado_albaran);

        // Desactivar los checks dependiendo del estado de la Van. Solo se muestran los siguientes desde el último estado de la van
        comprobarEstadosAlbaran();

        /*
         * Función al pulsar el botón de cambiar el estado de la van. Se pide confirmación, se obtiene el RadioButton
         * seleccionado y se envía al servidor el nuevo estado junto con el comentario y la foto, si los hay.
         */

        enviarButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Mostrar un mensaje de confirmación
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setMessage(R.string.ir_siguiente_paso)
                        .setTitle(R.string.confirmacion)
                        .setPositiveButton(R.string.aceptar, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // Mostrar progreso
                                showProgress(true);

                                // Obtener el id del RadioBotton seleccionado
                                RadioGroup grupo = (RadioGroup) findViewById(R.id.grupo_radio_btn_albaran);
                                // One button in the group must be checked. With none checked this
                                // id is -1, and rb below is null. comprobarEstadosAlbaran checks
                                // one for positions 0 to 4 but none for an unknown state.
                                int idRB = grupo.getCheckedRadioButtonId();

                                // Buscar con el id, el nuevo estado seleccionado
                                RadioButton rb = (RadioButton) findViewById(idRB);

                                // The selected state is matched by label text against the string
                                // resources, so the button labels must equal those strings.
                                // Pendiente has no branch, so nuevoEstado keeps its previous
                                // value: "ninguno", or whatever obtenerEstadoSeleccionadoAlbaran
                                // last set.
                                if (rb.getText().toString().equals(getResources().getString(R.string.en_transito))) {
                                    nuevoEstado = "transito";
                                } else if (rb.getText().toString().equals(getResources().getString(R.string.iniciado_trabajo))) {
                                    nuevoEstado = "iniciado";
                                } else if (rb.getText().toString().equals(getResources().getString(R.string.finalizado_trabajo))) {
                                    nuevoEstado = "finalizado";
                                } else if (rb.getText().toString().equals(getResources().getString(R.string.llegado_punto))) {
                                    nuevoEstado = "llegado_punto";
                                }

                                // Enviar el nuevo estado con el comentario y el tipo de punto
                                mCambiarEstado = new CambiarEstadoPuntoAlbaranTask(idVanAlbaran, nuevoEstado, comentarioAlmacenar.getText().toString(), tipoPunto);
                                mCambiarEstado.execute((Void) null);
                            }
                        })
                        .setNegativeButton(R.string.cancelar, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // User cancelled the dialog
                                dialog.cancel();
                            }
                        });
                // Crear y mostrar el dialogo
                builder.create().show();
            }
        });

        // Recuperar la foto guardada
        if (savedInstanceState != null) {
            // Recuperar la foto
            bitmap = savedInstanceState.getParcelable("image");
            imageViewAux.setImageBitmap(bitmap);
        }
        //--------------------------------------------------------------------------------------------------------------
        // Conseguir una referencia a los 2 progress y a la vista del formulario
        mFormularioDetallesView = findViewById(R.id.form_estado_punto_albaran);
        mProgresoDetallesView = findViewById(R.id.progress_estado_punto_albaran);

        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Comprobar permisos acceso GPS

        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_LOCATION);
        }

        // Tracking starts here only when GPS is on. Otherwise the user is asked to enable it, and
        // onResume starts tracking once the user returns with GPS active.
        if(!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            Toast.makeText(getBaseContext(),this.getResources().getString(R.string.por_favor_active_gps),Toast.LENGTH_LONG).show();
            ComunesTracking.activarGpsComun(this, context);
        } else {
            //Se comenzará a capturar líneas de tráfico si el GPS está activado
            ComunesTracking.startAlarmManager(context);
        }
    }

    // What differs for another kind of point: the extra that holds its id and the path the change
    // is sent to.
    protected String extraId() {
        return "idAlbaran";
    }

    protected String rutaCambiarEstado() {
        return "/app/cambiar-estado-albaran-app";
    }

    public static EstadoPuntoAlbaranActivity getInstace() {
        return instancia;
    }

    public Uri getImageUri(Context inContext, Bitmap inImage) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        inImage.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
        // insertImage stores a new copy of the image in the device gallery under the title
        // "photo.jpg" and returns its content URI as a string.
        String path = MediaStore.Images.Media.insertImage(inContext.getContentResolver(), inImage, "photo.jpg", null);
        return Uri.parse(path);
    }

    /**
     * Reads the DATA column of the first row, so uri must point to an existing MediaStore row.
     */
    public String getRealPathFromURI(Uri uri) {
        try (Cursor cursor = getContentResolver().query(uri, null, null, null, null)) {
            cursor.moveToFirst();
            int idx = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
            return cursor.getString(idx);
        }
    }
    // Guardar los datos del Bundle al cambiar de estados
    @Override
    protected void onSaveInstanceState(Bundle bundle) {
        // The image is stored before calling super and read back under the same "image" key in
        // onCreate.
        bundle.putParcelable("image", bitmap);
        super.onSaveInstanceState(bundle);
    }

    /**
     * Método para obtener el resultado al realizar la fotografía
     * @param requestCode
     * @param resultCode
     * @param data
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Si se tomo la foto y la aplicación ha tenido éxito
        if (requestCode == 100 && resultCode == RESULT_OK) {
            // The preview is scaled to 150 x 150 without keeping the aspect ratio. The unscaled
            // bitmapOriginal is inserted into MediaStore as a new image, and its file path is
            // stored in path, which the upload task reads.
            imageViewAux.invalidate();

            Bitmap bitmapOriginal = BitmapFactory.decodeFile(fileNueva.getPath());
            Bitmap bitmapResize = Bitmap.createScaledBitmap(bitmapOriginal, 150, 150, true);
            imageViewAux.setImageBitmap(bitmapResize);

            imageViewAux.setVisibility(View.VISIBLE);

            // Conseguir el path de la imagen guardada
            path = getRealPathFromURI(getImageUri(this, bitmapOriginal));
        }
    }


    // Método para capturar la fotografía
    public void takePicture(View view) {
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());
        // Capturar la fotografia guardando la ruta
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        File foto = getOutputMediaFile();
        if (intent.resolveActivity(getPackageManager()) != null && foto != null) {
            // The camera writes the full image to this file. onActivityResult reads it back from
            // fileNueva, not from the returned Intent.
            fileNueva = Uri.fromFile(foto);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, fileNueva);
            // Request code 100 must match the check in onActivityResult.
            startActivityForResult(intent, 100);
        }
    }

    // Crear el fichero de la foto en el almacenamiento externo
    private static File getOutputMediaFile() {
        // Returns null when the folder does not exist and cannot be created. Files are named
        // IMG_yyyyMMdd_HHmmss.jpg, so two photos taken within the same second get the same name.
        File mediaStorageDir = new File(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "CameraDemo");
        if (!mediaStorageDir.exists() && !mediaStorageDir.mkdirs()) {
            return null;
        }
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss")
                .format(new Date());
        File mediaFile = new File(mediaStorageDir.getPath() + File.separator
                + "IMG_" + timeStamp + ".jpg");
        return mediaFile;
    }

    // Establecer el nombre a mostrar en el titulo
    @Override
    protected void onResume() {
        super.onResume();
        Resources res = getResources();
        tituloBarra.setText(res.getString(R.string.estado_punto));
        // onResume also runs on the first start, so startAlarmManager is called both here and in
        // onCreate when GPS is already on.
        if(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)){
            ComunesTracking.startAlarmManager(context);
        }
    }

    /**
     * Método para coger el estado seleccionado
     */
    public void obtenerEstadoSeleccionadoAlbaran(View view) {
        // Saber si el botón esta activado
        boolean checked = ((RadioButton) view).isChecked();

        // Coger el ID del botón seleccionado
        switch (view.getId()) {
            case R.id.radio_btn_pendiente_albaran:
                if (checked)
                    nuevoEstado = "pendiente";
                break;
            case R.id.radio_btn_transito_albaran:
                if (checked)
                    nuevoEstado = "transito";
                break;
            case R.id.radio_btn_llegado_pto_albaran:
                if (checked)
                    nuevoEstado = "llegado_punto";
                break;
            case R.id.radio_btn_iniciado_albaran:
                if (checked)
                    nuevoEstado = "iniciado";
                break;
            case R.id.radio_btn_finalizado_albaran:
                if (checked)
                    nuevoEstado = "finalizado";
                break;
        }

        // Guardar el estado seleccionado como el ultimo marcado
        ultimoEstadoMarcadoVan = nuevoEstado;
    }


    /**
     * Muestra el progreso de la operación
     *
     * @param show Mostrar o ocultar
     */
    private void showProgress(final boolean show) {
        // Usar el API de animación si está disponible
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

            // Visibility is set before the fade and again in onAnimationEnd, so both views end in
            // the requested state once the fade finishes.
            mFormularioDetallesView.setVisibility(show ? View.GONE : View.VISIBLE);
            mFormularioDetallesView.animate().setDuration(shortAnimTime).alpha(
                    show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mFormularioDetallesView.setVisibility(show ? View.GONE : View.VISIBLE);
                }
            });

            mProgresoDetallesView.setVisibility(show ? View.VISIBLE : View.GONE);
            mProgresoDetallesView.animate().setDuration(shortAnimTime).alpha(
                    show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mProgresoDetallesView.setVisibility(show ? View.VISIBLE : View.GONE);
                }
            });
        } else {
            // Las view de Progress y la de actualización aparecen y desaparecen
            mProgresoDetallesView.setVisibility(show ? View.VISIBLE : View.GONE);
            mFormularioDetallesView.setVisibility(show ? View.GONE : View.VISIBLE);
        }
    }

    // DEVUELVE OK O ERROR AL ENVIAR LOS DATOS AL SERVIDOR
    public class CambiarEstadoPuntoAlbaranTask extends AsyncTask<Void, Void, Pair<Respuesta, JSONObject>> {
        /**
         * The fields are copied at construction, so later edits to the form do not change the
         * request. The photo path is read from the outer field path when doInBackground runs.
         */
        private final String mIdVanAlbaran;
        private final String mNuevoEstado;
        private final String mComentarios;
        private final String mTipoPunto;

        CambiarEstadoPuntoAlbaranTask(String idAlbaran, String nuevoEstado, String comentarios, String tipoPunto) {
            mIdVanAlbaran = idAlbaran;
            mNuevoEstado = nuevoEstado;
            mComentarios = comentarios;
            mTipoPunto = tipoPunto;
        }

        @Override
        protected Pair<Respuesta, JSONObject> doInBackground(Void... params) {
            Pair<Respuesta, JSONObject> par = null;

            // Any exception leaves par null, which onPostExecute reports as a connection error.
            try {

                // Se prepara el fichero de imagen enviar si se ha hecho una foto
                File imagenEnviar = null;
                if (path != null) {
                    imagenEnviar = new File(path);
                }

                String url = Util.servidor() + rutaCambiarEstado();

                // Enviar el usuario y el token junto con los campos del formulario
                MultipartUtility multipart = new MultipartUtility(url, "UTF-8", shared.getString("IdUsuario", "NO_EXISTE"), shared.getString("Token", "NO_EXISTE"), "application/json");
                multipart.addFormField("nuevoEstado", mNuevoEstado);
                multipart.addFormField("id", mIdVanAlbaran);
                multipart.addFormField("tipoPunto", mTipoPunto);

                // Null or empty comments are not sent at all.
                if ((this.mComentarios != null) && (!this.mComentarios.isEmpty())) {
                    // Si existe un comentario, se añade como campo
                    multipart.addFormField("comentarios", this.mComentarios);
                }

                if (path != null) {
                    multipart.addFilePart("fileUpload", imagenEnviar);
                }

                // Se recupera la respuesta
                par = multipart.finish();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return par;
        }

        @Override
        protected void onPostExecute(Pair<Respuesta, JSONObject> response) {
            // Cleared first so the field no longer refers to a finished task.
            mCambiarEstado = null;

            // Quitar el cargador
            showProgress(false);
            // Sin respuesta si el envio ha fallado
            if (response == null) {
                Toast.makeText(getBaseContext(), R.string.error_conexion, Toast.LENGTH_LONG).show();
                return;
            }
            // Only OK closes the activity. Any other Respuesta keeps the form open so the user can
            // send again.
            switch (response.first) {
                case OK:
                    Toast.makeText(getBaseContext(), R.string.operacion_exito, Toast.LENGTH_LONG).show();
                    EstadoPuntoAlbaranActivity.this.finish();
                    break;
                default:
                    Toast.makeText(getBaseContext(), R.string.error_conexion, Toast.LENGTH_LONG).show();
                    break;
            }
        }

        @Override
        protected void onCancelled() {
            mCambiarEstado = null;
            showProgress(false);
        }
    }

    public void ocultarCamposAlbaran(){
        // Obtener el LinearLayout donde se encuentran los campos de comentarios y tomar fotografia
        TextInputLayout linear = (TextInputLayout) findViewById(R.id.textView_comen_albaran);

        // Ocultar la el cuadro de texto y la opcion de tomar foto
        if(linear.getVisibility() == View.VISIBLE && photoButton.getVisibility() == View.VISIBLE){
            linear.setVisibility(View.GONE);
            photoButton.setVisibility(View.GONE);
            enviarButton.setText(getResources().getString(R.string.finalizado_trabajo));
            enviarButton.setEnabled(false);
        }
    }

    /**
     * Enables only the state that follows the last one in the order pendiente, transito,
     * llegado_punto, iniciado, finalizado, and preselects it. For example, a last state of
     * "transito" (pos 1) leaves only checkLlegado enabled and checked. An unknown state gives pos
     * -1, so nothing is disabled or checked.
     */
    public void comprobarEstadosAlbaran(){
        /* Desactivar los checks dependiendo del estado de la Van.*/
        // Posicion del ultimo estado marcado
        int pos;
        // ultimoEstadoMarcadoVan must not be null here, because a switch on a null String throws
        // NullPointerException. The "nombreEstadoPunto" extra is therefore required.
        switch (ultimoEstadoMarcadoVan) {
            case "pendiente":
                pos = 0;
                break;
            case "transito":
                pos = 1;
                break;
            case "llegado_punto":
                pos = 2;
                break;
            case "iniciado":
                pos = 3;
                break;
            case "finalizado":
                pos = 4;
                break;
            default:
                pos = -1;
                break;
        }

        switch (pos) {
            case 0:
                checkPendiente.setEnabled(false);
                checkLlegado.setEnabled(false);
                checkIniciado.setEnabled(false);
                checkFinalizado.setEnabled(false);
                break;
            case 1:
                checkPendiente.setEnabled(false);
                checkTransito.setEnabled(false);
                checkIniciado.setEnabled(false);
                checkFinalizado.setEnabled(false);
                break;
            case 2:
                checkPendiente.setEnabled(false);
                checkTransito.setEnabled(false);
                checkLlegado.setEnabled(false);
                checkFinalizado.setEnabled(false);
                break;
            case 3:
                checkPendiente.setEnabled(false);
                checkTransito.setEnabled(false);
                checkLlegado.setEnabled(false);
                checkIniciado.setEnabled(false);
                break;
            // Finalizado is the last state, so every button is disabled and no later state can be
            // chosen.
            case 4:
                checkPendiente.setEnabled(false);
                checkTransito.setEnabled(false);
                checkLlegado.setEnabled(false);
                checkIniciado.setEnabled(false);
                checkFinalizado.setEnabled(false);
                break;
        }
        switch (pos) {
            case 0:
                checkTransito.setChecked(true);
                break;
            case 1:
                checkLlegado.setChecked(true);
                break;
            case 2:
                checkIniciado.setChecked(true);
                break;
            case 3:
                checkFinalizado.setChecked(true);
                break;
            // After finalizado, ocultarCamposAlbaran hides the comment box and photo button and
            // disables the send button.
            case 4:
                checkFinalizado.setChecked(true);
                ocultarCamposAlbaran();
                break;
        }
    }
}
