package com.welvidex.zaro;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Crea el APIService sobre la dirección del servidor.
 */
public class APIUtils {

    /**
     * La preferencia BASE_URL (sin "/" al final). La asigna la pantalla que llama al API antes de
     * usarlo, porque aquí no hay Context.
     */
    public static String BASE_URL = "";

    public static APIService getAPIService() {
        return new Retrofit.Builder()
                .baseUrl(BASE_URL + "/")
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(APIService.class);
    }
}
