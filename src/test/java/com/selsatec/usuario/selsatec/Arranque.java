package com.selsatec.usuario.selsatec;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

/**
 * Starts the app as its users would here: the stand-in backend, and the launcher screen under
 * Robolectric, printing what it shows; given -Dusuario and -Dpassword, it signs in and prints the
 * main menu. Run: mvn -q test -Dtest=Arranque -Dusuario=transportista -Dpassword=camion2026
 */
// A tall screen, so that the whole menu is laid out and printed.
@Config(qualifiers = "h1200dp")
public class Arranque extends PruebaBase {

    @Test
    public void arrancar() throws Exception {
        System.out.println("Backend: " + System.getProperty("selsatec.servidor"));
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        imprimir("LoginActivity", login);
        String usuario = System.getProperty("usuario"), password = System.getProperty("password");
        if (usuario == null || password == null) return;

        ((EditText) login.findViewById(R.id.et_usuario)).setText(usuario);
        ((EditText) login.findViewById(R.id.et_password)).setText(password);
        login.findViewById(R.id.btn_entrar).performClick();
        esperar(() -> login.isFinishing() || ((EditText) login.findViewById(R.id.et_password)).getError() != null
                || ((EditText) login.findViewById(R.id.et_usuario)).getError() != null);
        Intent menu = shadowOf(login).getNextStartedActivity();
        if (menu == null) {
            imprimir("LoginActivity", login);
            return;
        }
        imprimir("PrincipalUsuarioActivity", Robolectric.buildActivity(PrincipalUsuarioActivity.class, menu).setup().get());
    }

    private static void imprimir(String pantalla, Activity activity) {
        System.out.println("== " + pantalla);
        imprimir(activity.getWindow().getDecorView());
    }

    private static void imprimir(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            TextView texto = (TextView) view;
            String linea = texto.getText().length() > 0 ? texto.getText().toString() : "[" + texto.getHint() + "]";
            System.out.println("  " + view.getClass().getSimpleName() + ": " + linea
                    + (texto.getError() != null ? "  (" + texto.getError() + ")" : ""));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                imprimir(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
