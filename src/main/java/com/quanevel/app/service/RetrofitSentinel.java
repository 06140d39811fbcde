/*
 * Builds calls to a second host taken from ConfiguracionServidor, reusing Retrofit.crear and
 * inheriting Retrofit's callback split. A RetrofitSentinel subclass can therefore serve as the
 * callback for the JSON calls. autenticar must succeed and its token must be stored in
 * SentinelAutenticacionSingleton before descargarCapa, which reads the token when the call is
 * built.
 */
package com.quanevel.app.service;

import com.quanevel.app.entity.SentinelAutenticacionSingleton;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * Llamadas a Sentinel Hub: token OAuth (client credentials), capturas por WFS y la imagen por
 * la API de proceso. Las respuestas llegan como en Retrofit, del que toma el reparto.
 */
public abstract class RetrofitSentinel extends Retrofit {

    interface Api {
        @FormUrlEncoded
        @POST("oauth/token")
        Call<JSONObject> autenticar(@Field("grant_type") String grantType, @Field("client_id") String clientId, @Field("client_secret") String clientSecret);

        /**
         * The fixed query parameters sit in the path, and Retrofit appends TIME and BBOX after
         * them. MAXFEATURES caps the reply at 100 features.
         */
        @GET("ogc/wfs/{instancia}?REQUEST=GetFeature&TYPENAMES=DSS2&SRSNAME=EPSG:3857&OUTPUTFORMAT=application/json&MAXFEATURES=100")
        Call<JSONObject> obtenerDatosCapas(@Path("instancia") String instancia, @Query("TIME") String time, @Query("BBOX") String bbox);

        @POST("api/v1/process")
        Call<ResponseBody> descargarCapa(@Header("Authorization") String token, @Body RequestBody body);
    }

    /**
     * The client id and secret are read at each call and are empty when the properties are unset.
     */
    public static Call<JSONObject> autenticar() {
        return api().autenticar("client_credentials", ConfiguracionServidor.getSentinelClientId(), ConfiguracionServidor.getSentinelClientSecret());
    }

    public static Call<JSONObject> obtenerDatosCapas(String time, String bbox) {
        return api().obtenerDatosCapas(ConfiguracionServidor.getSentinelInstancia(), time, bbox);
    }

    /**
     * The JSON text is sent as given and does not pass through the Gson converter.
     */
    public static Call<ResponseBody> descargarCapa(String jsonBody) {
        return api().descargarCapa("Bearer " + SentinelAutenticacionSingleton.getInstancia().getToken(),
                RequestBody.create(MediaType.parse("application/json"), jsonBody));
    }

    private static Api api() {
        return Retrofit.crear(ConfiguracionServidor.getUrlSentinel(), Api.class);
    }
}
