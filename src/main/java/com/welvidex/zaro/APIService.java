package com.welvidex.zaro;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * Llamadas Retrofit al API de BASE_URL.
 */
public interface APIService {

    /** Registros de rendimiento de diesel del operador y su camión en una fecha. */
    @GET("api/v1/diesel/GetDieselPerformance.php")
    Call<ParkingDieselModel[]> getDieselPerformance(@Query("intUs") String intUs,
                                                    @Query("intCam") String intCam,
                                                    @Query("date") String date);
}
