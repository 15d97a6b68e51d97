package com.selsatec.usuario.selsatec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.Test;

public class AlbaranesTest extends PruebaAlbaranes {

    @Test
    public void elPuntoPasaAlSiguienteEstadoConSuComentario() throws Exception {
        Intent intent = new Intent(context, EstadoPuntoAlbaranActivity.class).putExtra("idAlbaran", "102")
                .putExtra("tipoPunto", "destino").putExtra("nombreEstadoPunto", "pendiente").putExtra("direccion", "Avenida del Puerto 30, Valencia");
        EstadoPuntoAlbaranActivity estado = abrir(EstadoPuntoAlbaranActivity.class, intent);
        assertEquals("Avenida del Puerto 30, Valencia", ((TextView) estado.findViewById(R.id.direccion_punto_detalle_albaran)).getText().toString());
        assertTrue(((RadioButton) estado.findViewById(R.id.radio_btn_transito_albaran)).isChecked());
        ((EditText) estado.findViewById(R.id.auto_comentario_punto_albaran)).setText("Saliendo de Madrid");
        estado.findViewById(R.id.btn_cambiar_estado_punto_albaran).performClick();
        confirmar();
        esperar(estado::isFinishing);
        assertEquals("transito", albaran(102).getJSONObject("idAlbaranEstadoTrackingDestino").getString("nombre"));
        assertEquals("Saliendo de Madrid", backend.tabla("estadosPuntoAlbaran").getJSONObject(0).getString("comentarios"));
    }
}
