/*
 * Talks to the satellite imagery service through RetrofitSentinel. autenticar stores an access
 * token and its expiry in SentinelAutenticacionSingleton. obtenerCapturas turns a feature list
 * into SentinelCapturaLote entries with date, time and cloud cover, and descargarCapa posts a JSON
 * processing request and saves the returned image under a Sentinel folder. All three calls are
 * asynchronous, and results reach OnSincronizacionSentinelListener through start, finish and error
 * callbacks. A 401 on download triggers a new autenticar and is reported as an error, so the
 * caller retries once the token is renewed.
 */
package com.quanevel.app.service;

import android.content.Context;

import com.quanevel.app.entity.SentinelAutenticacionSingleton;
import com.quanevel.app.entity.SentinelCapturaLote;
import com.quanevel.app.entity.SentinelServiceInput;
import com.quanevel.app.interfaces.OnSincronizacionSentinelListener;
import com.quanevel.app.util.Helper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ServiceSentinel
{

    Context context;
    private OnSincronizacionSentinelListener onSincronizacionSentinelListener;

    /**
     * Leaves context and listener null, which only autenticar tolerates; obtenerCapturas and
     * descargarCapa call the listener directly, and the download also writes files through the
     * context.
     */
    public ServiceSentinel()
    {

    }

    public ServiceSentinel(Context context, OnSincronizacionSentinelListener onSincronizacionSentinelListener)
    {
        this.context=context;
        this.onSincronizacionSentinelListener=onSincronizacionSentinelListener;
    }

    /**
     * The token and its expires_in value go into the shared singleton; autenticar reports nothing
     * to the listener, so success or failure shows only in the singleton or the log.
     */
    public void autenticar()
    {
        RetrofitSentinel.autenticar().enqueue(new RetrofitSentinel()
        {
            @Override
            public void onResponse(int code, JSONObject jsonObject) {
                try
                {
                    if(jsonObject.has("access_token"))
                    {
                        String access_token=jsonObject.getString("access_token");
                        int expires_in=jsonObject.getInt("expires_in");
                        SentinelAutenticacionSingleton sentinelAutenticacionSingleton=SentinelAutenticacionSingleton.getInstancia();
                        sentinelAutenticacionSingleton.setToken(access_token);
                        sentinelAutenticacionSingleton.setExpiration(expires_in);
                    }
                    else
                    {
                        // A response without access_token is treated as a failure: the throw lands
                        // in the catch below, which only prints it, and the stored token stays as
                        // it was.
                        throw new Exception();
                    }
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailed(int code, String error) {
                Helper.log("Error", "Error autenticando sentinel: "+error);
            }
        });
    }

    public void obtenerCapturas(String fechas, String bbox)
    {
        // The start callback fires before the request is queued, and each path below then ends
        // with a finish or an error callback.
        this.onSincronizacionSentinelListener.onEmpezoObtenerCapturas();
        RetrofitSentinel.obtenerDatosCapas(fechas, bbox).enqueue(new RetrofitSentinel()
        {
            @Override
            public void onResponse(int code, JSONObject jsonObject) {
                try
                {
                    // Each element of features must have a properties object with date, time and
                    // cloudCoverPercentage. A single missing key throws, and the listener then
                    // gets only the error, not the captures parsed so far.
                    List<SentinelCapturaLote> sentinel_capturas = new ArrayList<>();
                    JSONArray features=jsonObject.getJSONArray("features");
                    for(int i=0;i<features.length();i++)
                    {
                        JSONObject feature=features.getJSONObject(i);
                        JSONObject properties=feature.getJSONObject("properties");
                        SentinelCapturaLote sentinelCapturaLote=new SentinelCapturaLote();
                        sentinelCapturaLote.setScl_date(properties.getString("date"));
                        sentinelCapturaLote.setScl_time(properties.getString("time"));
                        // Cloud cover is truncated to a whole percent, so 37.8 is stored as 37.
                        sentinelCapturaLote.setScl_cloud((int)properties.getDouble("cloudCoverPercentage"));
                        sentinel_capturas.add(sentinelCapturaLote);
                    }
                    ServiceSentinel.this.onSincronizacionSentinelListener.onFinalizoObtenerCapturas(sentinel_capturas);
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                    ServiceSentinel.this.onSincronizacionSentinelListener.onErrorObtenerCapturas(e.getMessage());
                }
            }

            @Override
            public void onFailed(int code, String error) {
                ServiceSentinel.this.onSincronizacionSentinelListener.onErrorObtenerCapturas(error);
            }
        });
    }

    public void descargarCapa(SentinelServiceInput sentinelServiceInput)
    {
        // generateBody puts evalscript last, and Android's JSONObject keeps insertion order, so
        // the text before the first occurrence of evalscript is the whole request up to the
        // opening quote of that key. The key is then rewritten by hand with the raw script text
        // between quotes, so the script is sent as given rather than in the escaped form that
        // JSONObject.toString produced.
        String body=generateBody(sentinelServiceInput);
        String split[]=body.split("evalscript");
        body=split[0]+"evalscript\":\""+sentinelServiceInput.getEvalScript()+"\"}";
        this.onSincronizacionSentinelListener.onEmpezoDescargaImagen();
        RetrofitSentinel.descargarCapa(body).enqueue(new Callback<ResponseBody>()
        {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response)
            {
                try
                {
                    // A 401 requests a new token and reports this download as failed, so the
                    // caller can ask again once the token is renewed.
                    if(response.code()==401)
                    {
                        autenticar();
                        ServiceSentinel.this.onSincronizacionSentinelListener.onErrorDescargaImagen(response.message());
                    }
                    else if( response.code()==500 )
                    {
                        Helper.log("Error","Error en la descarga de la capa sentinel: "+response.message());
                        ServiceSentinel.this.onSincronizacionSentinelListener.onErrorDescargaImagen(response.message());
                    }
                    else
                    {
                        writeResponseBodyToDisk(response.body(), sentinelServiceInput.getNombreArchivo());
                        ServiceSentinel.this.onSincronizacionSentinelListener.onFinalizoDescargaImagen();
                    }
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                    Helper.log("Error","Error en la descarga de la capa sentinel: "+e.getMessage());
                    ServiceSentinel.this.onSincronizacionSentinelListener.onErrorDescargaImagen(e.getMessage());
                }
            }

            // Network or conversion failures arrive here, and the throwable's message is passed to
            // the listener.
            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                t.printStackTrace();
                Helper.log("Error","Error en la descarga de la capa sentinel: "+t.getMessage());
                ServiceSentinel.this.onSincronizacionSentinelListener.onErrorDescargaImagen(t.getMessage());
            }
        });
    }

    /**
     * Builds the processing request from the input. It holds one polygon ring from getPoligonos in
     * list order, with each point written longitude first as GeoJSON expects, and a one-day time
     * range. It also sets nearest-neighbour resampling with no atmospheric correction and asks for
     * a single PNG response named default at quality 100. Returns null only if a JSONException
     * occurs.
     */
    private String generateBody(SentinelServiceInput sentinelServiceInput)
    {
        try
        {
            JSONObject raiz=new JSONObject();
            JSONObject input=new JSONObject();
            JSONObject bounds=new JSONObject();
            JSONObject geometry=new JSONObject();
            geometry.put("type","Polygon");
            JSONArray coordinates=new JSONArray();
            JSONArray jsonArrayPadre=new JSONArray();
            for(int i=0;i<sentinelServiceInput.getPoligonos().size();i++)
            {
                JSONArray jsonArray=new JSONArray();
                jsonArray.put(sentinelServiceInput.getPoligonos().get(i).getPol_lng());
                jsonArray.put(sentinelServiceInput.getPoligonos().get(i).getPol_lat());
                jsonArrayPadre.put(jsonArray);
            }
            coordinates.put(jsonArrayPadre);
            geometry.put("coordinates",coordinates);
            bounds.put("geometry",geometry);
            JSONArray data=new JSONArray();
            JSONObject objectData=new JSONObject();
            JSONObject timeRange=new JSONObject();
            // The day of getFechaFrom is taken in the device's default time zone and sent as a UTC
            // range from 00:00:00.000Z to 23:59:59.000Z of that day.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
            String fecha= simpleDateFormat.format(sentinelServiceInput.getFechaFrom());
            timeRange.put("from",fecha+"T00:00:00.000Z");
            timeRange.put("to", fecha+"T23:59:59.000Z");
            JSONObject dataFilter=new JSONObject();
            dataFilter.put("timeRange", timeRange);
            dataFilter.put("previewMode", "DETAIL");
            JSONObject processing=new JSONObject();
            processing.put("upsampling","NEAREST");
            processing.put("downsampling","NEAREST");
            processing.put("atmosphericCorrection","NONE");
            // A script containing TRUECOLOR requests the S2L2A collection; any other script
            // requests S2L1C.
            objectData.put("type",sentinelServiceInput.getEvalScript().contains("TRUECOLOR")? "S2L2A" : "S2L1C");
            objectData.put("dataFilter",dataFilter);
            objectData.put("processing", processing);
            data.put(objectData);
            input.put("bounds", bounds);
            input.put("data", data);
            raiz.put("input",input);
            JSONObject output=new JSONObject();
            JSONArray responses=new JSONArray();
            JSONObject responsesHijo=new JSONObject();
            JSONObject format=new JSONObject();
            format.put("type","image/png");
            format.put("quality",100);
            responsesHijo.put("format",format);
            responsesHijo.put("identifier","default");
            responses.put(responsesHijo);
            output.put("responses",responses);
            raiz.put("output",output);
            // Must stay the last key put on raiz, since descargarCapa cuts the serialized text at
            // this key and rebuilds it.
            raiz.put("evalscript",sentinelServiceInput.getEvalScript());
            return raiz.toString();
        }
        catch(JSONException e)
        {
            e.printStackTrace();
            return null;
        }
    }

    private void writeResponseBodyToDisk(ResponseBody body, String fileName) throws Exception {
        // The folder name is appended to Helper's path with no separator added, and the folder is
        // created along with any missing parents; an existing file of the same name is
        // overwritten.
        File folder=new File(Helper.getExternalStorageDirectory(context)+"Sentinel");
        if(!folder.exists()) folder.mkdirs();
        File archivo = new File(folder + File.separator + fileName);

        InputStream inputStream = null;
        OutputStream outputStream = null;

        try {
            // The body is copied in 4096-byte chunks until read returns -1 at the end of the
            // stream.
            byte[] buffer = new byte[4096];

            inputStream = body.byteStream();
            outputStream = new FileOutputStream(archivo);

            while (true) {
                int read = inputStream.read(buffer);

                if (read == -1) {
                    break;
                }

                outputStream.write(buffer, 0, read);

            }

            outputStream.flush();

            if (inputStream != null) {
                inputStream.close();
            }

            outputStream.close();

        } catch (IOException e) {

            // On an IOException both streams are closed before the error is rethrown wrapped in an
            // Exception, which the catch in descargarCapa reports to the listener. outputStream is
            // still null if the file could not be opened, hence the check.
            if (inputStream != null) {
                inputStream.close();
            }

            if (outputStream != null) {
                outputStream.close();
            }

            throw new Exception(e);
        }
    }
}
