package com.welvidex.zaro;

import retrofit2.Response;

/**
 * Obtiene desde el Web Service el rendimiento de diesel.
 */
public class GetDieselPerformanceProvider {

    private APIService mAPIService;
    private ParkingDieselModel[] mResponse;

    /**
     * @return los registros de diesel, o null si la petición falla
     */
    public ParkingDieselModel[] getParkingDieselModel(String intUs, String intCam, String date){

        try {
            mAPIService = APIUtils.getAPIService();
            Response<ParkingDieselModel[]> response = mAPIService.getDieselPerformance(intUs, intCam, date).execute();
            if(response.isSuccessful()){
                mResponse = response.body();
                return mResponse;
            }else{
                return null;
            }
        }catch (Exception e){
            e.getMessage();
        }
        catch (Throwable t){
            t.getMessage();
        }
        return null;
    }
}
