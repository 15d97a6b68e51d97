package com.selsatec.usuario.selsatec;

/**
 * Changes the state of a load order's point: the delivery note point's screen and layout, with the
 * order point's id and path.
 */
public class EstadoPuntoOrdenActivity extends EstadoPuntoAlbaranActivity {

    @Override
    protected String extraId() {
        return "idOrdenCargaPunto";
    }

    @Override
    protected String rutaCambiarEstado() {
        return "/app/cambiar-estado-orden-carga-app";
    }
}
