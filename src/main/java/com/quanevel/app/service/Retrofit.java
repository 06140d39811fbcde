/*
 * Builds Retrofit clients and serves as the base callback for calls to the app server. Each static
 * method creates a call through crear, which wires in a JSON converter and posts callbacks to the
 * main looper. Callers enqueue the call with a subclass instance, whose two abstract methods
 * receive the split of Retrofit's onResponse and onFailure. RetrofitSentinel reuses crear and the
 * same split for another host.
 */
package com.quanevel.app.service;

import android.os.Handler;
import android.os.Looper;

import com.quanevel.app.entity.Incidencia;
import com.quanevel.app.entity.Sincronizar;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSerializer;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Converter;
import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Url;

/**
 * Llamadas al servidor de la app. Las respuestas llegan en el hilo principal a
 * onResponse(codigo, json) cuando el servidor contesta 2xx, y a onFailed en cualquier otro caso.
 */
public abstract class Retrofit implements Callback<JSONObject> {

    interface Api {
        @FormUrlEncoded
        @POST
        Call<JSONObject> iniciarSesion(@Url String path, @Field("email") String email, @Field("password") String password);

        @POST
        Call<JSONObject> sincronizarDatos(@Url String path, @Header("usr_token") String usrToken, @Body Sincronizar sincronizar);

        @GET
        Call<ResponseBody> descargar(@Url String url);
    }

    public abstract void onResponse(int httpCode, JSONObject body);

    public abstract void onFailed(int code, String message);

    @Override
    public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
        // A success code with an empty body also lands in onFailed, carrying that code.
        if (response.isSuccessful() && response.body() != null) {
            onResponse(response.code(), response.body());
        } else {
            onFailed(response.code(), response.message());
        }
    }

    @Override
    public void onFailure(Call<JSONObject> call, Throwable throwable) {
        // -1 marks that no HTTP response was handled, for example a network error or a converter
        // that threw.
        onFailed(-1, throwable.getMessage());
    }

    public static Call<JSONObject> iniciarSesion(String path, String email, String md5Password) {
        return api(ConfiguracionServidor.getUrlServidor()).iniciarSesion(path, email, md5Password);
    }

    public static Call<JSONObject> sincronizarDatos(String path, String usrToken, Sincronizar sincronizar) {
        return api(ConfiguracionServidor.getUrlServidor()).sincronizarDatos(path, usrToken, sincronizar);
    }

    public static Call<ResponseBody> descargarKml(String url) {
        return api(ConfiguracionServidor.getUrlServidor()).descargar(url);
    }

    private static Api api(String baseUrl) {
        return crear(baseUrl, Api.class);
    }

    /**
     * A new client is built on every call, so a changed server property takes effect on the next
     * request. Posting each callback through a main-looper Handler lets callbacks touch views.
     */
    static <T> T crear(String baseUrl, Class<T> api) {
        final Handler handler = new Handler(Looper.getMainLooper());
        return new retrofit2.Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(new JsonConverterFactory())
                .callbackExecutor(handler::post)
                .build()
                .create(api);
    }

    /**
     * Respuestas JSON a org.json.JSONObject; cuerpos de pedido a JSON con Gson, las incidencias
     * con su toJSONObject (que lleva la notificacion y los tipos).
     */
    static class JsonConverterFactory extends Converter.Factory {

        private static final MediaType JSON = MediaType.parse("application/json; charset=UTF-8");

        private final Gson gson = new GsonBuilder()
                .registerTypeAdapter(Incidencia.class, (JsonSerializer<Incidencia>) (incidencia, tipo, contexto) -> contexto.serialize(incidencia.toJSONObject()))
                .create();

        @Override
        public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations, retrofit2.Retrofit retrofit) {
            // Returning null hands other types, such as the ResponseBody of descargar, to
            // Retrofit's built-in converters.
            if (type != JSONObject.class) {
                return null;
            }
            return body -> {
                try {
                    return new JSONObject(body.string());
                } catch (org.json.JSONException e) {
                    // Wrapping the error as an IOException makes a malformed reply reach
                    // onFailure, and from there onFailed(-1, ...).
                    throw new java.io.IOException(e);
                } finally {
                    body.close();
                }
            };
        }

        @Override
        public Converter<?, RequestBody> requestBodyConverter(Type type, Annotation[] parameterAnnotations, Annotation[] methodAnnotations, retrofit2.Retrofit retrofit) {
            // Serializes any @Body with the Gson above. RequestBody arguments are handled by
            // Retrofit's built-in converters before this factory is asked.
            return value -> RequestBody.create(JSON, gson.toJson(value));
        }
    }
}
