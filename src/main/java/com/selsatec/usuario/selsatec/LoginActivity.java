/*
 * Signs the user in. The button calls attemptLogin, which checks the fields and then starts
 * LoginTask. The task POSTs the form-encoded credentials off the main thread, and onPostExecute
 * maps the resulting Respuesta to an outcome. On OK the session is stored and the main menu opens;
 * on a credential error the matching field shows it; any other result shows a toast. Peticiones
 * later reads IdUsuario and Token from the same "Usuario" preferences and sends them as headers on
 * every request.
 */
package com.selsatec.usuario.selsatec;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * The app's start: signs the user in and keeps the session in the "Usuario" preferences, which
 * every screen reads, then opens the main menu.
 */
public class LoginActivity extends AppCompatActivity {

    private EditText editTextUsuario;
    private EditText editTextPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        editTextUsuario = (EditText) findViewById(R.id.et_usuario);
        editTextPassword = (EditText) findViewById(R.id.et_password);

        ((Button) findViewById(R.id.btn_entrar)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptLogin();
            }
        });
    }

    // Both fields are required.
    private void attemptLogin() {
        String usuario = editTextUsuario.getText().toString();
        String password = editTextPassword.getText().toString();
        // The user name is checked first, so at most one field shows an error at a time.
        if (TextUtils.isEmpty(usuario)) {
            editTextUsuario.setError(getString(R.string.error_campo_obligatorio));
        } else if (TextUtils.isEmpty(password)) {
            editTextPassword.setError(getString(R.string.error_campo_obligatorio));
        } else {
            new LoginTask(usuario, password).execute((Void) null);
        }
    }

    public class LoginTask extends AsyncTask<Void, Void, Pair<Respuesta, JSONObject>> {

        private final String usuario;
        private final String password;

        LoginTask(String usuario, String password) {
            this.usuario = usuario;
            this.password = password;
        }

        @Override
        protected Pair<Respuesta, JSONObject> doInBackground(Void... params) {
            try {
                // Both values are URL-encoded so that characters such as '&' or '=' cannot split
                // the form body; for example, "a&b" is sent as "a%26b".
                return Peticiones.PeticionPOST("/app/login-app", "usuario=" + URLEncoder.encode(usuario, "UTF-8")
                        + "&password=" + URLEncoder.encode(password, "UTF-8"), getApplicationContext());
            } catch (UnsupportedEncodingException e) {
                // UTF-8 is always supported, but the checked exception still has to be caught; the
                // catch maps it to an unknown error.
                return new Pair<>(Respuesta.ERROR_DESCONOCIDO, new JSONObject());
            }
        }

        @Override
        protected void onPostExecute(Pair<Respuesta, JSONObject> resultado) {
            switch (resultado.first) {
                case OK:
                    try {
                        JSONObject sesion = resultado.second;
                        // Every value is read while the edit chain is built. A missing key throws
                        // before apply, so an incomplete session is never stored.
                        getSharedPreferences("Usuario", Context.MODE_PRIVATE).edit()
                                .putString("IdUsuario", sesion.getString("IdUsuario"))
                                .putString("Token", sesion.getString("Token"))
                                .putString("Rol", sesion.getString("Rol"))
                                .putString("Nombre", sesion.getString("Nombre"))
                                .putString("Apellidos", sesion.getString("Apellidos"))
                                .putString("Telefono", sesion.getString("Telefono"))
                                .putBoolean("PeriodoPruebas", sesion.getBoolean("PeriodoPruebas"))
                                .apply();
                        startActivity(new Intent(LoginActivity.this, PrincipalUsuarioActivity.class));
                        // Finishing removes the login screen, so pressing back from the menu does
                        // not return here.
                        finish();
                    } catch (JSONException e) {
                        Toast.makeText(getBaseContext(), R.string.operacion_error, Toast.LENGTH_LONG).show();
                    }
                    break;
                case ERROR_PASSWORD:
                    editTextPassword.setError(getString(R.string.error_password));
                    break;
                case ERROR_USUARIO_NO_EXISTE:
                    editTextUsuario.setError(getString(R.string.error_usuario_no_existe));
                    break;
                // A network error counts as FALLO_CONEXION, and so does a body that cannot be
                // parsed.
                case FALLO_CONEXION:
                    Toast.makeText(getBaseContext(), R.string.error_conexion, Toast.LENGTH_LONG).show();
                    break;
                // Any other Respuesta from the server's "codigo" gets the generic message.
                default:
                    Toast.makeText(getBaseContext(), R.string.operacion_error, Toast.LENGTH_LONG).show();
            }
        }
    }
}
