package com.welvidex.zaro;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Preferencias de la sesión del operador, guardadas como texto en SharedPreferences.
 */
public class SessionManager {

    private static final String PREF_NAME = "com.welvidex.zaro.session";

    private final SharedPreferences pref;

    public SessionManager(Context context) {
        pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /** Guarda el valor (puede ser null) bajo la llave. */
    public void crearPreferencia(String llave, String valor) {
        pref.edit().putString(llave, valor).apply();
    }

    /** @return el valor guardado, o "" si la llave no existe o guarda null */
    public String getPreferencia(String llave) {
        return pref.getString(llave, "");
    }

    public boolean existePreferencia(String llave) {
        return pref.contains(llave);
    }
}
