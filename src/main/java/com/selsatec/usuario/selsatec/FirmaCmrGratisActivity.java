/*
 * Collects a hand-drawn signature for a free CMR, stores it in the shared media store and uploads
 * it with the CMR id and number, signer name, user coordinates and optional comments. onCreate
 * reads the extras and wires the touch, clear and send listeners; send runs attempFirmaCmr, which
 * resolves the stored image to a file path, shows progress and starts FirmarCmrTask. The task
 * posts a multipart request to Util.servidor() plus rutaFirma(), and onPostExecute closes the
 * screen only on an OK answer. firmaValida and mFirmarTask are the state shared between the
 * listeners, the send step and the task.
 */
package com.selsatec.usuario.selsatec;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.kyanogen.signatureview.SignatureView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;

import org.json.JSONObject;

public class FirmaCmrGratisActivity extends AppCompatActivity {

    private static ListaCmrActivity instancia;

    /**
     * Same value as GPSCheck.PREFS_NAME.
     */
    public static final String PREFS_NAME = "preferencias_gps";

    private Context mContext;
    // Interfaz
    private TextView tituloBarra;
    private ImageView imagenGps;

    private View mProgressView;
    private SignatureView vistaFirma;
    private Bitmap bitmap;
    private String path;
    private Button limpiarFirma;
    private Button enviarFirma;
    /**
     * "Usuario" preferences holding the IdUsuario and Token that the task sends; "NO_EXISTE" is
     * sent instead when a key was never saved.
     */
    SharedPreferences shared;
    /**
     * Set when an upload starts and cleared to null by onPostExecute or onCancelled.
     */
    private FirmarCmrTask mFirmarTask = null;
    private String idCmr;
    private String numeroCmr;
    // Número que aparece en la orden de carga
    private String numeroOrdenCarga;
    private String cifEmpresa;
    private String cifRemitente;
    private String cifTransportista;
    private String nombreFirma;
    private Bundle extras;
    private String referenciaOrdenCarga;
    private EditText editTextComentarios;
    private double latitudUsuario;
    /**
     * Read from the extras; Bundle.getDouble yields 0.0 for a missing key, which the task then
     * sends as "0.0".
     */
    private double longitudUsuario;
    LocationManager locationManager;
    // Controla el cambio de imagen del gps
    long ultimoCambiarImagen = 0;

    private static final int REQUEST_LOCATION = 101;
    private boolean currentlyTracking;

    // Indica si se ha dibujado la firma
    private boolean firmaValida;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_firma_cmr);

        shared = getSharedPreferences("Usuario", Context.MODE_PRIVATE);

        mContext = this;

        editTextComentarios = findViewById(R.id.et_comentarios_firma);
        // Toolbar
        tituloBarra = findViewById(R.id.txtViewTituloBarra);
        tituloBarra.setText(R.string.firmas);

        firmaValida = false;

        extras = getIntent().getExtras();

        if (extras != null) {
            idCmr                 = extras.getString("idCmr");
            numeroCmr             = extras. getString("numeroCmr");
            cifEmpresa            = extras. getString("cifRemitente");
            cifTransportista      = extras. getString("cifTransportista");
            nombreFirma           = extras. getString("nombreFirma");
            latitudUsuario        = extras. getDouble("usuarioLatitud");
            longitudUsuario       = extras. getDouble("usuarioLongitud");
        }

        // Request code 100; signing carries on without waiting for the user's answer.
        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 100);

        mProgressView = findViewById(R.id.firma_cmr_progress);
        vistaFirma    = (SignatureView) findViewById(R.id.signature_view);
        limpiarFirma  = (Button) findViewById(R.id.clear);
        enviarFirma   = (Button) findViewById(R.id.save);

        vistaFirma.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // ACTION_UP marks a finished stroke. Returning false for the other events leaves
                // them to the SignatureView, which draws them, while returning true on ACTION_UP
                // consumes it before the view sees it.
                if(event.getAction() == MotionEvent.ACTION_UP){
                    firmaValida = true;
                    return true;
                }
                else {
                    return false;
                }
            }
        });

        limpiarFirma.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Resetting the flag with the canvas keeps a cleared signature from being sent;
                // the comments box is emptied too.
                vistaFirma.clearCanvas();
                firmaValida = false;
                editTextComentarios.setText("");
            }
        });

        enviarFirma.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // attempFirmaCmr declares URISyntaxException because saveImage does; when caught
                // it is only printed, and the screen stays as it is.
                try {
                    attempFirmaCmr();
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Ruta a la que se envía la firma. FirmaCmrActivity, la firma de las cmr de las órdenes de
     * carga, usa esta misma pantalla con su propia ruta.
     */
    protected String rutaFirma() {
        return "/app/firmar-cmr-gratis-app";
    }

    /**
     * Nothing is saved or sent until a stroke has ended on the canvas; then the image is stored,
     * progress is shown and the upload is started, in that order.
     */
    private void attempFirmaCmr() throws URISyntaxException {
        // Se comprueba que la firma se ha dibujado
        if (!firmaValida) {
            Toast.makeText(getBaseContext(), R.string.firma_no_valida, Toast.LENGTH_LONG).show();
        }
        else {
            bitmap = vistaFirma.getSignatureBitmap();
            path = saveImage(bitmap);
            showProgress(true);
            mFirmarTask = new FirmarCmrTask(idCmr, numeroCmr, path, editTextComentarios.getText().toString(), latitudUsuario, longitudUsuario);
            mFirmarTask.execute((Void) null);
        }
    }

    /**
     * Reads the MediaStore DATA column of the first row that the content resolver returns for the
     * URI, which holds the stored image's file path.
     */
    public String getRealPathFromURI(Uri contentUri) {
        Cursor cursor = getContentResolver().query(contentUri, null, null, null, null);
        // A fresh cursor sits before its first row, so it is moved there before any column is
        // read.
        cursor.moveToFirst();

        String ruta = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
        // Closed once the path string has been read, so the returned value no longer depends on
        // the cursor.
        cursor.close();
        return ruta;
    }

    /**
     * Stores the bitmap in the media store under the title nombreFirma plus ".jpg", e.g. "x.jpg"
     * for signer x, and returns its file path.
     */
    private String saveImage(Bitmap finalBitmap) throws URISyntaxException {

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        finalBitmap.compress(Bitmap.CompressFormat.JPEG, 90, bytes);

        File placa = new File(Environment.getExternalStorageDirectory() + "/cmr/" + numeroCmr + "/", nombreFirma + ".jpg");

        // When the store keeps no image there is no path, and the request goes without its file.
        String imagen = MediaStore.Images.Media.insertImage(getContentResolver(), finalBitmap, nombreFirma +".jpg", " ");
        // A stored image's content URI string is parsed and resolved to its file path, which
        // becomes the task's mPath.
        return imagen == null ? null : getRealPathFromURI(Uri.parse(imagen));
    }

    /**
     * Uploads one signature as a multipart request; a null result stands for an IOException during
     * the upload.
     */
    public class FirmarCmrTask extends AsyncTask<Void, Void, Pair<Respuesta, JSONObject>> {

        /**
         * Values fixed when the task is built; nombreFirma is read from the activity instead when
         * the request is assembled.
         */
        private final String mId;
        private final String mPath;
        private final String mNumCmr;
        private final String mComentarios;
        private final double uLatitud;
        private final double uLongitud;

        FirmarCmrTask(String id, String numCmr, String path, String comentarios, double latitud, double longitud) {
            mId = id;
            mNumCmr = numCmr;
            mPath = path;
            mComentarios = comentarios;
            uLatitud = latitud;
            uLongitud = longitud;
        }

        @Override
        protected Pair<Respuesta, JSONObject> doInBackground(Void... params) {

            // Stays null if any IOException is thrown below, which onPostExecute shows as a
            // connection error.
            Pair<Respuesta, JSONObject> resulado = null;

            try {
                File uploadFile = null;

                if (mPath != null) {
                    uploadFile = new File(mPath);
                }

                // Server base from Util.servidor() plus rutaFirma(); a screen overriding rutaFirma
                // reuses this request with its own path.
                String requestURL = Util.servidor() + rutaFirma();
                String charset = "UTF-8";

                // The stored IdUsuario and Token travel into MultipartUtility with the URL and the
                // UTF-8 charset.
                MultipartUtility multipart = new MultipartUtility(
                        requestURL,
                        charset,
                        shared.getString("IdUsuario", "NO_EXISTE"),
                        shared.getString("Token", "NO_EXISTE"),
                        "application/json");

                multipart.addFormField("idCmr", mId);
                multipart.addFormField("nombreFirma", nombreFirma);
                multipart.addFormField("numeroCmr", mNumCmr);
                // Coordinates go as text, e.g. 40.4168 becomes "40.4168".
                multipart.addFormField("usuarioLatitud", Double.toString(uLatitud));
                multipart.addFormField("usuarioLongitud", Double.toString(uLongitud));

                // An empty comments box adds no comentarios field at all.
                if (mComentarios != null && !mComentarios.isEmpty()) {
                    multipart.addFormField("comentarios", mComentarios);
                }
                if (mPath != null) {
                    multipart.addFilePart("fileUpload", uploadFile);
                }

                // finish sends the request and returns the answer as a Respuesta paired with its
                // JSON body.
                resulado = multipart.finish();

            } catch (IOException e) {
                System.err.println(e);
            }

            return resulado;
        }

        @Override
        protected void onPostExecute(final Pair<Respuesta, JSONObject> resultado) {
            // The task is cleared before the result is checked, so send works again after either
            // success or failure.
            mFirmarTask = null;
            showProgress(false);

            // A missing Pair and a null Respuesta both show the connection error and keep the
            // screen open.
            if (resultado == null || resultado.first == null) {
                Toast.makeText(getBaseContext(), R.string.error_conexion, Toast.LENGTH_LONG).show();
                return;
            }

            // Only OK shows the sent message and closes the screen; any other Respuesta shows the
            // connection error.
            switch(resultado.first) {
                case OK:
                    Toast.makeText(getBaseContext(), R.string.firma_enviada, Toast.LENGTH_LONG).show();
                    finish();
                    break;
                default:
                    Toast.makeText(getBaseContext(), R.string.error_conexion, Toast.LENGTH_LONG).show();
                    break;
            }
        }

        @Override
        protected void onCancelled() {
            // Same reset as onPostExecute, without a message.
            mFirmarTask = null;
            showProgress(false);
        }
    }

    /**
     * Shows the progress UI and hides the form.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private void showProgress(final boolean show) {
        // From API 13 the views cross-fade over the system's short animation time; below that they
        // just swap visibility.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

            vistaFirma.setVisibility(show ? View.GONE : View.VISIBLE);
            vistaFirma.animate().setDuration(shortAnimTime).alpha(
                    show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    vistaFirma.setVisibility(show ? View.GONE : View.VISIBLE);
                }
            });

            // Set now and again in onAnimationEnd, so the progress view finishes in the state
            // matching show.
            mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
            mProgressView.animate().setDuration(shortAnimTime).alpha(
                    show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
                }
            });
        } else {
            mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
            vistaFirma.setVisibility(show ? View.GONE : View.VISIBLE);
        }
    }
}
