/*
 * Maps numeric result codes to named outcomes: 200 for success, small negatives for connection or
 * lookup results, and -1000 and below for errors.
 */
package com.selsatec.usuario.selsatec;

public enum Respuesta {
    OK(200),

    FALLO_CONEXION(-1),
    NO_ENCONTRADO(-2),

    ERROR_DESCONOCIDO(-1000),
    ERROR_USUARIO_YA_EXISTE(-1001),
    ERROR_FALTAN_PARAMETROS(-1002),
    ERROR_SIN_PRIVILEGIOS(-1003),
    ERROR_PASSWORD(-1004),
    ERROR_USUARIO_NO_EXISTE(-1010),
    ERROR_DISPOSITIVO_YA_ASIGNADO(-1011);

    int id;
    private Respuesta(int id)
    {
        this.id = id;
    }

    /**
     * Linear scan over all constants; any code without a match, such as 404, also yields
     * NO_ENCONTRADO.
     */
    public static Respuesta getRespuesta(int id)
    {
        for(Respuesta respuesta:Respuesta.values())
        {
            if(respuesta.id == id)
                return respuesta;
        }
        return NO_ENCONTRADO;
    }

}
