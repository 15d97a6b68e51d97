/*
 * Shows a company's data taken entirely from the launching intent's extras, each value passed as
 * the single format argument of its label string. onCreate keeps the name, phone, mail and route
 * in fields because the two button handlers, realizarLlamada and mandarMail, run later and read
 * them from there. The route row appears only when both an origin and a destination extra are
 * present; otherwise it is hidden and the route stays null.
 */
package com.selsatec.usuario.selsatec;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The company behind a load, an order or an albarán: its data from the launching extras, and the
 * route when given. From here the user calls the contact or writes to the company.
 */
public class DetallesEmpresaActivity extends AppCompatActivity {

    private String nombreEmpresa;
    private String telefonoEmpresa;
    private String mailEmpresa;
    /**
     * Null unless both route extras were given; mandarMail relies on that null to fall back to the
     * company name as the subject.
     */
    private String ruta;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detalles_empresa);

        Intent intent = getIntent();
        nombreEmpresa = intent.getStringExtra("nombreEmpresa");
        telefonoEmpresa = intent.getStringExtra("telefonoEmpresa");
        mailEmpresa = intent.getStringExtra("mailEmpresa");

        ((TextView) findViewById(R.id.txtViewTituloBarra)).setText(nombreEmpresa);
        // Each label string takes one format argument; for example, a label such as "Nombre: %1$s"
        // with "Acme" shows "Nombre: Acme", and with a missing value shows "Nombre: ".
        mostrar(R.id.tv_nombre_empresa, R.string.empresa_nombre, nombreEmpresa);
        mostrar(R.id.tv_contacto_empresa, R.string.empresa_contacto, intent.getStringExtra("nombreContacto"));
        mostrar(R.id.tv_direccion_empresa, R.string.empresa_direccion, intent.getStringExtra("direccionEmpresa"));
        mostrar(R.id.tv_ciudad_empresa, R.string.empresa_ciudad, intent.getStringExtra("ciudadEmpresa"));
        mostrar(R.id.tv_cp_empresa, R.string.empresa_cp, intent.getStringExtra("cpEmpresa"));
        mostrar(R.id.tv_pais_empresa, R.string.empresa_pais, intent.getStringExtra("paisEmpresa"));
        mostrar(R.id.tv_telefono_empresa, R.string.empresa_telefono, telefonoEmpresa);
        mostrar(R.id.tv_mail_empresa, R.string.empresa_mail, mailEmpresa);
        mostrar(R.id.tv_fax_empresa, R.string.empresa_fax, intent.getStringExtra("faxEmpresa"));

        String origen = intent.getStringExtra("direccionOrigen");
        String destino = intent.getStringExtra("direccionDestino");
        // Both ends are required: origen "Madrid" and destino "Lyon" give "Madrid --> Lyon", while
        // a single missing end hides the whole row.
        if (origen != null && destino != null) {
            ruta = origen + " --> " + destino;
            mostrar(R.id.tv_ruta_empresa, R.string.empresa_ruta, ruta);
        } else {
            findViewById(R.id.tv_ruta_empresa).setVisibility(View.GONE);
        }
    }

    // A missing value shows as an empty field, never as "null".
    private void mostrar(int idVista, int idEtiqueta, String valor) {
        ((TextView) findViewById(idVista)).setText(getString(idEtiqueta, valor == null || valor.equals("null") ? "" : valor));
    }

    public void realizarLlamada(View view) {
        // ACTION_DIAL only fills in the number in the dialer; the call starts only when the user
        // presses call there.
        startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + telefonoEmpresa)));
    }

    // The subject is the route when there is one, else the company; the body carries the user's
    // contact data from the "Usuario" preferences.
    public void mandarMail(View view) {
        // Any key missing from the session preferences appears in the body as "NO_EXISTE".
        SharedPreferences shared = getSharedPreferences("Usuario", Context.MODE_PRIVATE);
        Intent mailIntent = new Intent(Intent.ACTION_SEND);
        // The message/rfc822 type makes the chooser offer apps that handle mail messages.
        mailIntent.setType("message/rfc822");
        mailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{mailEmpresa});
        mailIntent.putExtra(Intent.EXTRA_SUBJECT, ruta != null ? ruta : nombreEmpresa);
        mailIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.datos_contacto) + " "
                + shared.getString("Nombre", "NO_EXISTE") + " " + shared.getString("Apellidos", "NO_EXISTE") + ", "
                + getString(R.string.telefono) + " " + shared.getString("Telefono", "NO_EXISTE"));
        // The chooser asks for an app on every send rather than using a remembered default.
        startActivity(Intent.createChooser(mailIntent, getString(R.string.empresa_enviar_mail)));
    }
}
