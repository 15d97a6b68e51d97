package com.selsatec.usuario.selsatec;

/**
 * Signature screen for the CMR of a load order: the free CMR's screen and layout, sending to the
 * order CMRs' path.
 */
public class FirmaCmrActivity extends FirmaCmrGratisActivity {

    @Override
    protected String rutaFirma() {
        return "/app/firmar-cmr-app";
    }
}
