/*
 * Collects a hand-drawn signature for a CMR delivery note, saves it as a JPEG in the CMR's folder
 * on external storage, and uploads it with the note's ids, signer name, user coordinates and
 * optional comments. onCreate reads the Intent extras and wires three listeners: a stroke ending
 * on the signature view marks it valid, the clear button resets it, and the send button runs
 * attempFirmaVanCmr. That method saves the image, shows the progress view and starts
 * FirmarVanCmrTask, whose onPostExecute hides progress and closes the screen on an OK answer.
 * mFirmarTask is the shared state that keeps a second upload from starting while one runs.
 */
package com.selsatec.usuario.selsatec;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.kyanogen.signatureview.SignatureView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONObject;

public class FirmaCmrAlbaranActivity extends AppCompatActivity {

    private TextView tituloBarra;
    private Context context;
    private View mProgressView;
    private SignatureView vistaFirma;
    private Bitmap bitmap;
    private String path;
    private Button limpiarFirma;
    private Button enviarFirma;
    /**
     * Opened as the "Usuario" preferences in onCreate; the upload task reads IdUsuario and Token
     * from it, and sends "NO_EXISTE" when either key was never saved.
     */
    SharedPreferences shared;
    /**
     * Non-null from the moment attempFirmaVanCmr starts an upload until onPostExecute or
     * onCancelled clears it.
     */
    private FirmarVanCmrTask mFirmarTask = null;
    private Bundle extras;
    private String idVanCmr;
    private String numeroAlbaran;
    /**
     * Set by the touch listener when a stroke ends and cleared by the clear button;
     * attempFirmaVanCmr refuses to send while it is false.
     */
    private boolean firmaValida;
    private String numeroCmr;
    private String cifEmpresa;
    private String cifTransportista;
    private String nombreFirma;
    private EditText editTextComentarios;
    /**
     * Both coordinates come from the extras; Bundle.getDouble gives 0.0 for a missing key, so the
     * upload then sends "0.0".
     */
    private double latitudUsuario;
    private double longitudUsuario;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_firma_cmr_albaran);

        shared = getSharedPreferences("Usuario", Context.MODE_PRIVATE);

        context = this;

        editTextComentarios = findViewById(R.id.et_comentarios_firma_van_cmr);

        // Toolbar
        tituloBarra = findViewById(R.id.txtViewTituloBarra);
        tituloBarra.setText(R.string.firmas);

        firmaValida = false;

        extras = getIntent().getExtras();

        if (extras != null) {
            idVanCmr          = extras.getString("idVanCmr");
            numeroCmr         = extras. getString("numeroCmr");
            numeroAlbaran     = extras. getString("numeroAlbaran");
            cifEmpresa        = extras. getString("cifRemitente");
            cifTransportista  = extras. getString("cifTransportista");
            nombreFirma       = extras. getString("nombreFirma");
            latitudUsuario    = extras. getDouble("usuarioLatitud");
            longitudUsuario   = extras. getDouble("usuarioLongitud");
        }

        // Request code 100; the screen carries on without waiting for the user's answer, and
        // saveImage checks the write permission again when it writes.
        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 100);

        mProgressView = findViewById(R.id.firma_cmr_albaran_progress);
        vistaFirma = (SignatureView) findViewById(R.id.signature_view_van_cmr);
        limpiarFirma = (Button) findViewById(R.id.clear_firma_van_cmr);
        enviarFirma = (Button) findViewById(R.id.save_firma_van_cmr);

        vistaFirma.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // Only the end of a stroke marks the signature as drawn. Returning false for the
                // other events leaves them to the SignatureView so it can draw them; returning
                // true on ACTION_UP consumes that event before the view's own touch handling sees
                // it.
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
                // The flag is reset with the canvas so an emptied signature cannot be sent, and
                // the comments box is cleared along with it.
                vistaFirma.clearCanvas();
                firmaValida = false;
                editTextComentarios.setText("");
            }
        });

        enviarFirma.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                attempFirmaVanCmr();
            }
        });

    }

    // The path the signature goes to, and the fields that another signature screen adds.
    protected String rutaFirma() {
        return "/app/firmar-van-cmr-app";
    }

    /**
     * Adds nothing here. doInBackground calls it after the comments field and before the file
     * part, so any fields an overriding screen adds land between those two in the request.
     */
    protected void camposFirma(MultipartUtility multipart) throws IOException {
    }

    /**
     * Runs on the UI thread: the bitmap is read and written to disk before the task starts, so the
     * task only ever receives a path, never the bitmap.
     */
    private void attempFirmaVanCmr() {
        // A signature already being sent is not sent again.
        if (mFirmarTask != null) {
            return;
        }
        // Compruebo que la firma se ha dibujado
        if (!firmaValida) {
            Toast.makeText(getBaseContext(), R.string.firma_no_valida, Toast.LENGTH_LONG).show();
        }
        else {
            // saveImage returns the file's absolute path, or "" when writing throws an
            // IOException; that value becomes the task's mPath.
            bitmap = vistaFirma.getSignatureBitmap();
            path = saveImage(bitmap);
            // Swaps the signature view for the progress view before the upload begins;
            // onPostExecute and onCancelled swap them back.
            showProgress(true);
            mFirmarTask = new FirmarVanCmrTask(idVanCmr, numeroCmr, path, editTextComentarios.getText().toString(), latitudUsuario, longitudUsuario);
            mFirmarTask.execute((Void) null);
        }
    }

    private String saveImage(Bitmap finalBitmap) {

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        finalBitmap.compress(Bitmap.CompressFormat.JPEG, 90, bytes);

        // placa is the CMR's folder, which mkdirs creates. For numeroCmr "123" and nombreFirma "x"
        // the image lands at /cmr/123/x.jpg.
        File placa = new File(Environment.getExternalStorageDirectory() + "/cmr/" + numeroCmr + "/");
        try {
            // mkdirs creates the cmr folder and the CMR's folder beneath it when they are missing,
            // and does nothing when they already exist.
            placa.mkdirs();
            File f = new File(placa, nombreFirma + ".jpg");
            if (ContextCompat.checkSelfPermission(FirmaCmrAlbaranActivity.this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                f.createNewFile();
            }
            // try-with-resources closes the stream even if write throws; scanFile then asks the
            // media scanner to index the new JPEG so gallery apps can list it.
            try (FileOutputStream fo = new FileOutputStream(f)) {
                fo.write(bytes.toByteArray());
                MediaScannerConnection.scanFile(FirmaCmrAlbaranActivity.this,
                        new String[]{f.getPath()},
                        new String[]{"image/jpeg"}, null);
            }

            // This absolute path, for example one ending in /cmr/123/x.jpg, is what the task later
            // opens for the file part.
            return f.getAbsolutePath();

        } catch (IOException e) {
            e.printStackTrace();
        }

        return "";
    }

    /**
     * Uploads the signature as multipart to rutaFirma(). It returns null on IOException,
     * which onPostExecute reports as a connection error.
     */
    public class FirmarVanCmrTask extends AsyncTask<Void, Void, Pair<Respuesta, JSONObject>> {

        /**
         * Values fixed when the task is built; nombreFirma is not among them and is read from the
         * activity when the request is assembled.
         */
        private final String mId;
        private final String mPath;
        private final String mNumCmr;
        private final String mComentarios;
        private final double uLatitud;
        private final double uLongitud;


        FirmarVanCmrTask(String id, String numCmr, String path, String comentarios, double latitud, double longitud) {
            mId = id;
            mNumCmr = numCmr;
            mPath = path;
            mComentarios = comentarios;
            uLatitud = latitud;
            uLongitud = longitud;
        }

        @Override
        protected Pair<Respuesta, JSONObject> doInBackground(Void... params) {

            Pair<Respuesta, JSONObject> resulado = null;

            try {
                File uploadFile = null;
                if (mPath != null) {
                    uploadFile = new File(mPath);
                }

                // The endpoint is the server base from Util.servidor() followed by rutaFirma(), so
                // a screen that overrides rutaFirma sends this same request to its own path.
                String requestURL = Util.servidor() + rutaFirma();
                String charset = "UTF-8";

                // Besides the URL and the UTF-8 charset, the stored IdUsuario and Token are handed
                // to MultipartUtility, each "NO_EXISTE" when never saved.
                MultipartUtility multipart = new MultipartUtility(
                        requestURL,
                        charset,
                        shared.getString("IdUsuario", "NO_EXISTE"),
                        shared.getString("Token", "NO_EXISTE"),
                        "application/json");

                multipart.addFormField("idVanCmr", mId);
                multipart.addFormField("nombreFirma", nombreFirma);
                multipart.addFormField("numeroCmr", mNumCmr);
                // Coordinates go as text via Double.toString, e.g. 40.4168 becomes "40.4168" and a
                // missing extra becomes "0.0".
                multipart.addFormField("usuarioLatitud", Double.toString(uLatitud));
                multipart.addFormField("usuarioLongitud", Double.toString(uLongitud));

                // The comments field is left out entirely when the box was empty, so "" sends no
                // comentarios part at all.
                if (mComentarios != null && !mComentarios.isEmpty()) {
                    multipart.addFormField("comentarios", mComentarios);
                }
                camposFirma(multipart);
                // When present, the file part is added after every form field, including those
                // from camposFirma.
                if (mPath != null) {
                    multipart.addFilePart("fileUpload", uploadFile);
                }

                resulado = multipart.finish();

            } catch (IOException e) {
                System.err.println(e);
            }

            return resulado;
        }

        @Override
        protected void onPostExecute(final Pair<Respuesta, JSONObject> resultado) {
            // Clearing the task first lets the user press send again after any outcome, including
            // an error.
            mFirmarTask = null;
            showProgress(false);

            // Besides the IOException case, a Pair whose Respuesta is null is also shown as a
            // connection error.
            if (resultado == null || resultado.first == null) {
                Toast.makeText(getBaseContext(), R.string.error_conexion, Toast.LENGTH_LONG).show();
                return;
            }

            // Only OK closes the screen; every other Respuesta shows the connection error and
            // leaves the signature in place for another attempt.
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
            // Same reset as onPostExecute without any message, so a cancelled upload leaves the
            // screen ready to send again.
            mFirmarTask = null;
            showProgress(false);
        }
    }

    /**
     * Shows the progress UI and hides the form.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private void showProgress(final boolean show) {
        // From API 13 the two views cross-fade over the system's short animation time; earlier
        // versions just swap visibility.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

            // Visibility is applied at once and reapplied in onAnimationEnd, so each view ends in
            // the state matching show once its fade finishes.
            vistaFirma.setVisibility(show ? View.GONE : View.VISIBLE);
            vistaFirma.animate().setDuration(shortAnimTime).alpha(
                    show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    vistaFirma.setVisibility(show ? View.GONE : View.VISIBLE);
                }
            });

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
