package com.selsatec.usuario.selsatec;

import java.io.IOException;

/**
 * Signature screen for a van albarán, opened from PrevioFirmaAlbaranActivity: the CMR's signature
 * screen, sending to the albarán's path with the albarán's id as well. The sender's and the
 * recipient's signatures go on the albarán, the carrier's on its CMR (idVanCmr).
 */
public class FirmaAlbaranActivity extends FirmaCmrAlbaranActivity {

    @Override
    protected String rutaFirma() {
        return "/app/firmar-van-albaran-app";
    }

    @Override
    protected void camposFirma(MultipartUtility multipart) throws IOException {
        multipart.addFormField("idAlbaran", getIntent().getStringExtra("idAlbaran"));
    }
}
