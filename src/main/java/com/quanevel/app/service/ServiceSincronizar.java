/*
 * Uploads locally pending incidents and rain records to the server and, when the reply has no
 * error, rebuilds the local database from the catalogs and field hierarchy it returns. It then
 * fetches any layer (KMZ) and image (JPG) files not yet on external storage. A shared-preferences
 * flag, "isSincronizando", is set when a run starts and is checked first, so a second run returns
 * at once while the flag is true. notificarFinalizoSincronizacion clears that flag and tells the
 * optional listener the run is over. Each download callback increments an instance counter and
 * then calls it, and it compares those counters with the layer and image totals.
 */
package com.quanevel.app.service;

import android.Manifest;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;

import androidx.core.app.ActivityCompat;

import com.quanevel.app.database.CampoController;
import com.quanevel.app.database.CapaController;
import com.quanevel.app.database.CapaTipoController;
import com.quanevel.app.database.CultivoController;
import com.quanevel.app.database.DatabaseHelper;
import com.quanevel.app.database.EvalscriptController;
import com.quanevel.app.database.ImagenController;
import com.quanevel.app.database.IncidenciaController;
import com.quanevel.app.database.IncidenciaIncidenciaTipoController;
import com.quanevel.app.database.IncidenciaTipoController;
import com.quanevel.app.database.LluviaController;
import com.quanevel.app.database.LoteController;
import com.quanevel.app.database.NotificacionController;
import com.quanevel.app.database.PoligonoController;
import com.quanevel.app.database.UbicacionController;
import com.quanevel.app.entity.Campo;
import com.quanevel.app.entity.Capa;
import com.quanevel.app.entity.CapaTipo;
import com.quanevel.app.entity.Cultivo;
import com.quanevel.app.entity.Evalscript;
import com.quanevel.app.entity.Imagen;
import com.quanevel.app.entity.Incidencia;
import com.quanevel.app.entity.IncidenciaIncidenciaTipo;
import com.quanevel.app.entity.IncidenciaTipo;
import com.quanevel.app.entity.Lluvia;
import com.quanevel.app.entity.Lote;
import com.quanevel.app.entity.Notificacion;
import com.quanevel.app.entity.Poligono;
import com.quanevel.app.entity.Sincronizar;
import com.quanevel.app.entity.Ubicacion;
import com.quanevel.app.interfaces.OnSincronizacionListener;
import com.quanevel.app.session.SessionManager;
import com.quanevel.app.util.Helper;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.util.Calendar;
import java.util.List;

import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * IntentService whose worker thread only posts obtenerDatos to the main looper. obtenerDatos is
 * public, so callers can also run it directly with their own context and a listener.
 */
public class ServiceSincronizar extends IntentService {

    /**
     * Set on each run that gets past the busy-flag check. It is null for runs started through an
     * intent, and notificarFinalizoSincronizacion clears the flag differently in that case.
     */
    private OnSincronizacionListener onSincronizacionListener;
    /**
     * These counters and totals belong to the instance, and obtenerDatos does not reset the
     * counters.
     * notificarFinalizoSincronizacion compares them after every download callback.
     */
    private int contadorDescargasKml = 0;
    private int totalCapaKmlSincronizar = 0;
    private int contadorDescargasImagenes = 0;
    private int totalImagenesSincronizar = 0;

    /**
     * The name passed to IntentService is used for its worker thread.
     */
    public ServiceSincronizar() {
        super(ServiceSincronizar.class.getName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // onHandleIntent runs on the worker thread, but posting to the main looper means
        // everything in obtenerDatos up to the enqueued call runs on the main thread.
        Handler handler = new Handler(getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {

                // On Android 13 (TIRAMISU) and later the run starts with no storage-permission
                // check. Below that it runs only when WRITE_EXTERNAL_STORAGE is granted; otherwise
                // the intent is dropped and no flag is set.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    obtenerDatos(null, null);

                } else {
                    if (ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                        obtenerDatos(null, null);
                    }
                }
            }
        });
    }

    /**
     * The result is reported through the listener and the shared flag, not a return value. The
     * upload is enqueued asynchronously, so this method returns before any server reply.
     */
    public void obtenerDatos(Context mcontext, final OnSincronizacionListener onSincronizacionListener) {

        Context context;
        // The application context is used because the asynchronous callbacks below capture it and
        // use it after this method has returned.
        if (mcontext != null) {
            context = mcontext.getApplicationContext();
        } else {
            context = this.getApplicationContext();
        }

        try {

            // A run already marked active returns here without calling onEmpezoSincronizacion, so
            // such a caller never gets start or end events for this call.
            if (getStatusSincronizacion(context)) {
                return;
            }
            // The flag is set before any work, so a call arriving while this run waits on the
            // network stops at the check above.
            setStatusSincronizacion(true, context);

            // The field is assigned only after the busy check, so a rejected call leaves the
            // earlier run's listener in place.
            this.onSincronizacionListener = onSincronizacionListener;
            if (onSincronizacionListener != null) {
                onSincronizacionListener.onEmpezoSincronizacion();
            }

            final Context finalContext = context;

            // Lo primero mandaremos datos si tenemos.
            IncidenciaController incidenciaController = new IncidenciaController(context);
            List<Incidencia> incidenciasList = incidenciaController.obtenerSincronizar();

            //Hay que borrar la incidencia si tiene estado 3
            for (int i = 0; i < incidenciasList.size(); i++) {
                // Drops records in ELIMINAR state whose id is above 100000 from the upload.
                // Decrementing i after the removal re-examines the element that shifted into slot
                // i. For example, with [A, B] and A matching, A is removed, i goes to -1 and then
                // back to 0, and B is checked at index 0.
                if (incidenciasList.get(i).getInc_estado() == DatabaseHelper.ELIMINAR && incidenciasList.get(i).getId() > 100000) {
                    incidenciasList.remove(i);
                    i--;
                }
            }

            // Each incident gets its notification and its type links loaded by incident id, so
            // they travel nested inside it in the Sincronizar payload.
            for (Incidencia incidencia : incidenciasList) {
                NotificacionController notificacionController = new NotificacionController(context);
                incidencia.setNotificacion(notificacionController.obtenerByIncidenciaId(incidencia.getId()));
                IncidenciaIncidenciaTipoController incidenciaIncidenciaTipoController = new IncidenciaIncidenciaTipoController(context);
                incidencia.setIncidenciaIncidenciaTipos(incidenciaIncidenciaTipoController.obtenerByIncidenciaId(incidencia.getId()));
            }

            LluviaController lluviaController = new LluviaController(context);
            List<Lluvia> lluviasList = lluviaController.obtenerSincronizar();
            //Hay que borrar la lluvias si tiene estado 3
            for (int i = 0; i < lluviasList.size(); i++) {
                // Rain records use the same filter as incidents: ELIMINAR state and an id above
                // 100000.
                if (lluviasList.get(i).getLlu_estado() == DatabaseHelper.ELIMINAR && lluviasList.get(i).getId() > 100000) {
                    lluviasList.remove(i);
                    i--;
                }
            }

            Sincronizar sincronizar = new Sincronizar();
            sincronizar.setLista_incidencias(incidenciasList);
            sincronizar.setLista_lluvias(lluviasList);

            // Without a login the run ends with finalizo false. On a fresh instance every counter
            // and total is 0, so 0 == 0 holds and a listener is still told the run finished.
            if (SessionManager.isLogged()) {
                // The request carries the user's token and the Sincronizar payload holding both
                // filtered lists.
                Call<JSONObject> call = Retrofit.sincronizarDatos("sincronizar/obtenerDatos", SessionManager.getInstancia().getUsr_token(), sincronizar);
                call.enqueue(new Retrofit() {
                    @Override
                    public void onResponse(int httpCode, JSONObject response) {
                        try {
                            // A true "error" field jumps to the catch below before eliminarTodo
                            // runs, so the local tables keep their current rows.
                            if (response.getBoolean("error")) {
                                throw new Exception();
                            } else {

                                // Insertamos los datos necesarios
                                DatabaseHelper databaseHelper = DatabaseHelper.getInstance(finalContext);
                                // The tables are emptied before the inserts that follow, so the
                                // rows written below come from this response.
                                databaseHelper.eliminarTodo(false);

                                // Creo los capas tipo
                                Type typeCapaTipo = new TypeToken<List<CapaTipo>>() {
                                }.getType();
                                // Each section reads one named JSON array and parses it with Gson.
                                // The TypeToken keeps the element type of the list. A missing key
                                // makes getJSONArray throw, which ends the run through the catch
                                // with finalizo true.
                                List<CapaTipo> capasTipo = new Gson().fromJson(response.getJSONArray("capas_tipo").toString(), typeCapaTipo);
                                for (CapaTipo capaTipo : capasTipo) {
                                    CapaTipoController controller = new CapaTipoController(finalContext);
                                    controller.insertar(capaTipo);
                                }

                                // Creo las ubicaciones
                                Type typeUbicacion = new TypeToken<List<Ubicacion>>() {
                                }.getType();
                                List<Ubicacion> ubicaciones = new Gson().fromJson(response.getJSONArray("ubicaciones").toString(), typeUbicacion);
                                for (Ubicacion ubicacion : ubicaciones) {
                                    UbicacionController controller = new UbicacionController(finalContext);
                                    controller.insertar(ubicacion);
                                }

                                // Creo los cultivos
                                Type typeCultivo = new TypeToken<List<Cultivo>>() {
                                }.getType();
                                List<Cultivo> cultivos = new Gson().fromJson(response.getJSONArray("cultivos").toString(), typeCultivo);
                                for (Cultivo cultivo : cultivos) {
                                    CultivoController controller = new CultivoController(finalContext);
                                    controller.insertar(cultivo);
                                }

                                // Creo los incidencia tipo
                                Type typeIncidenciaTipo = new TypeToken<List<IncidenciaTipo>>() {
                                }.getType();
                                List<IncidenciaTipo> incidenciaTipos = new Gson().fromJson(response.getJSONArray("incidencia_tipo").toString(), typeIncidenciaTipo);
                                for (IncidenciaTipo incidenciaTipo : incidenciaTipos) {
                                    IncidenciaTipoController controller = new IncidenciaTipoController(finalContext);
                                    controller.insertar(incidenciaTipo);
                                }

                                // Creo los evalscript
                                Type typeEvalscript = new TypeToken<List<Evalscript>>() {
                                }.getType();
                                List<Evalscript> evalscripts = new Gson().fromJson(response.getJSONArray("evalscript").toString(), typeEvalscript);
                                for (Evalscript evalscript : evalscripts) {
                                    EvalscriptController controller = new EvalscriptController(finalContext);
                                    controller.insertar(evalscript);
                                }

                                // Creo los capmos
                                Type typeCampo = new TypeToken<List<Campo>>() {
                                }.getType();
                                // Fields carry nested lists: rain records and lots, and lots carry
                                // layers, images, polygons and incidents. Rain records, incidents,
                                // their type links and their notifications are set to SINCRONIZADO
                                // before insert. Layers, images and polygons are inserted as
                                // received.
                                List<Campo> campos = new Gson().fromJson(response.getJSONArray("campos").toString(), typeCampo);
                                for (Campo campo : campos) {
                                    CampoController controller = new CampoController(finalContext);
                                    controller.insertar(campo);

                                    for (Lluvia lluvia : campo.getLluvias()) {
                                        lluvia.setLlu_estado(DatabaseHelper.SINCRONIZADO);

                                        LluviaController lluviaController = new LluviaController(finalContext);
                                        lluviaController.insertar(lluvia);
                                    }

                                    for (Lote lote : campo.getLotes()) {
                                        LoteController loteController = new LoteController(finalContext);
                                        loteController.insertar(lote);

                                        for (Capa capa : lote.getCapas()) {
                                            CapaController capaController = new CapaController(finalContext);
                                            capaController.insertar(capa);
                                        }

                                        for (Imagen imagen : lote.getImagenes()) {
                                            ImagenController imagenController = new ImagenController(finalContext);
                                            imagenController.insertar(imagen);
                                        }

                                        for (Poligono poligono : lote.getPoligonos()) {
                                            PoligonoController poligonoController = new PoligonoController(finalContext);
                                            poligonoController.insertar(poligono);
                                        }

                                        for (Incidencia incidencia : lote.getIncidencias()) {
                                            incidencia.setInc_estado(DatabaseHelper.SINCRONIZADO);

                                            IncidenciaController incidenciaController = new IncidenciaController(finalContext);
                                            incidenciaController.insertar(incidencia);

                                            for (IncidenciaIncidenciaTipo incidenciaIncidenciaTipo : incidencia.getIncidenciaIncidenciaTipos()) {
                                                incidenciaIncidenciaTipo.setEstado(DatabaseHelper.SINCRONIZADO);
                                                IncidenciaIncidenciaTipoController incidenciaIncidenciaTipoController = new IncidenciaIncidenciaTipoController(finalContext);
                                                incidenciaIncidenciaTipoController.insertar(incidenciaIncidenciaTipo);
                                            }

                                            if (incidencia.getNotificacion() != null) {
                                                Notificacion notificacion = incidencia.getNotificacion();
                                                notificacion.setNot_estado(DatabaseHelper.SINCRONIZADO);
                                                // Notifications whose execution time ("yyyy-MM-dd
                                                // HH:mm:ss") is already past when the sync runs are
                                                // stored as NOTIFICADA. Later ones are stored as
                                                // NO_NOTIFICADA.
                                                if (Calendar.getInstance().getTimeInMillis() > Helper.getDateFromString(notificacion.getNot_fecha_ejecucion(), "yyyy-MM-dd HH:mm:ss").getTime()) {
                                                    notificacion.setNot_notificada(NotificacionController.NOTIFICADA);
                                                } else {
                                                    notificacion.setNot_notificada(NotificacionController.NO_NOTIFICADA);
                                                }

                                                NotificacionController notificacionController = new NotificacionController(finalContext);
                                                notificacionController.insertar(notificacion);
                                            }
                                        }
                                    }
                                }
                                // Layers are handled before images. Each method checks completion
                                // again at its end, so the image total is set first: the check after
                                // the layers must not take 0 of 0 images for done.
                                totalImagenesSincronizar = new ImagenController(finalContext).obtenerTodas().size();
                                // Both download methods declare throws Exception. An exception in
                                // either one reaches the catch below and ends the run.
                                descargarArchivosKml(finalContext);
                                descargarArchivosImagen(finalContext);
                            }
                        } catch (Exception exception) {
                            exception.printStackTrace();
                            // Any parse or insert failure ends the run with finalizo true. That
                            // ends it whatever the download counters hold.
                            notificarFinalizoSincronizacion(true, finalContext);
                        }
                    }

                    @Override
                    public void onFailed(int httpCode, String message) {
                        // A failed upload ends the run without touching the local tables.
                        notificarFinalizoSincronizacion(true, finalContext);
                    }
                });
            } else {
                notificarFinalizoSincronizacion(false, context);
            }

        } catch (Exception e) {
            e.printStackTrace();
            // Covers failures before the request is enqueued, such as a controller throwing while
            // the payload is being built.
            notificarFinalizoSincronizacion(true, context);
        }

    }


    /**
     * Public and static so other code can set or clear the busy flag. commit() writes
     * synchronously, so the value is stored before this returns.
     */
    public static void setStatusSincronizacion(boolean isSincronizando, Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(
                "sincronizacionKey", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("isSincronizando", isSincronizando);
        editor.commit();
    }

    /**
     * Returns false when the key has never been written, such as on the first run after install.
     */
    private boolean getStatusSincronizacion(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(
                "sincronizacionKey", Context.MODE_PRIVATE);
        return sharedPreferences.getBoolean("isSincronizando", false);
    }

    /**
     * Descargamos lo archivos Kml que nos falta
     *
     * @throws Exception
     */
    private void descargarArchivosKml(Context context) throws Exception {
        // Obtenemos todas las capas que tenemos
        CapaController capaController = new CapaController(context);
        // Each layer maps to the file campo_lote_capa.kmz under "KML/". For campo 4, lote 7 and
        // capa 12 that is "4_7_12.kmz", downloaded from "capas/4/7/12.kml" on the server and saved
        // under the .kmz name.
        List<Capa> capas = capaController.obtenerTodas();

        for (Capa capa : capas) {

            // The total is assigned only inside the loop, so an empty layer list leaves it
            // unchanged.
            totalCapaKmlSincronizar = capas.size();

            // Primero verificamos si existe el archivo en nuestro telefono
            LoteController loteController = new LoteController(context);
            Lote lote = loteController.obtener(capa.getCap_lot_id());

            String idCampo = String.valueOf(lote.getLot_cam_id());
            String idLote = String.valueOf(lote.getId());
            String idCapa = String.valueOf(capa.getId());

            final String nombreArchivo = idCampo + "_" + idLote + "_" + idCapa + ".kmz";
            final String pathFolder = Helper.getExternalStorageDirectory(context) + "KML/";
            final String pathArchivo = pathFolder + nombreArchivo;

            File file = new File(pathArchivo);

            // Only missing files are requested. Existing files are counted at once in the else
            // branch.
            if (!file.exists()) {
                //Si no hay archivo lo descargamos y lo guardamos en disco
                String nombrePath = ConfiguracionServidor.getUrlServidor() + "capas/" + idCampo + "/" + idLote + "/" + idCapa + ".kml";
                Helper.log("Nombre path descarga", nombrePath);

                Call<ResponseBody> completeResponseCall = Retrofit.descargarKml(nombrePath);
                completeResponseCall.enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        try {
                            // Retrofit gives a null body for unsuccessful HTTP responses. Writing
                            // it then throws, and the catch ends the run with finalizo true.
                            writeResponseBodyToDisk(pathFolder, response.body(), nombreArchivo);
                            // The counter is increased only after the file is fully written, so a
                            // completion check never runs ahead of a half-written file.
                            contadorDescargasKml++;
                            notificarFinalizoSincronizacion(false, context);
                        } catch (Exception exception) {
                            exception.printStackTrace();
                            Helper.log("Error", "Error en la descarga de kml: " + exception.getMessage());
                            notificarFinalizoSincronizacion(true, context);
                        }
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable throwable) {
                        throwable.printStackTrace();
                        Helper.log("Error", "Error en la descarga de kml: " + throwable.getMessage());
                        notificarFinalizoSincronizacion(true, context);
                    }
                });
            } else {
                // Files already on disk are counted synchronously. If every layer is present, the
                // counter reaches the total before the loop ends.
                contadorDescargasKml++;
            }
        }
        // A check after the loop covers the case where nothing had to be downloaded. While
        // downloads are pending the counts differ, so only a null-listener run clears the flag
        // here.
        notificarFinalizoSincronizacion(false, context);
    }

    /**
     * Descargamos lo archivos Imagen que nos falta
     *
     * @throws Exception
     */
    private void descargarArchivosImagen(Context context) throws Exception {
        // Obtenemos todas las imagen que tenemos
        ImagenController imagenController = new ImagenController(context);
        List<Imagen> imagenes = imagenController.obtenerTodas();

        for (Imagen img : imagenes) {

            // As with layers, the total is set only when there is at least one image.
            totalImagenesSincronizar = imagenes.size();

            // Primero verificamos si existe la imagen en nuestro telefono
            LoteController loteController = new LoteController(context);
            Lote lote = loteController.obtener(img.getImg_lot_id());

            String idCampo = String.valueOf(lote.getLot_cam_id());
            String idLote = String.valueOf(lote.getId());
            String idImagen = String.valueOf(img.getId());

            final String nombreArchivo = idCampo + "_" + idLote + "_" + idImagen + ".jpg";
            final String pathFolder = Helper.getExternalStorageDirectory(context) + "Imagen/";
            final String pathArchivo = pathFolder + nombreArchivo;
            // Every image's stored path is updated to its expected location before the download is
            // attempted, even when the file already exists.
            img.setImg_path(pathArchivo);

            imagenController = new ImagenController(context);
            imagenController.actualizar(img);

            File file = new File(pathArchivo);

            if (!file.exists()) {
                //Si no hay archivo lo descargamos y lo guardamos en disco
                String nombrePath = ConfiguracionServidor.getUrlServidor() + "imagenes/" + idCampo + "/" + idLote + "/" + idImagen + ".jpg";
                Helper.log("Nombre path descarga", nombrePath);

                // The image is fetched with the same descargarKml call, using the JPG URL from
                // "imagenes/campo/lote/imagen.jpg".
                Call<ResponseBody> completeResponseCall = Retrofit.descargarKml(nombrePath);
                completeResponseCall.enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        try {
                            writeResponseBodyToDisk(pathFolder, response.body(), nombreArchivo);
                            // Image callbacks increment their own counter, and both counters must
                            // match their totals for the run to end normally.
                            contadorDescargasImagenes++;
                            notificarFinalizoSincronizacion(false, context);
                        } catch (Exception exception) {
                            exception.printStackTrace();
                            Helper.log("Error", "Error en la descarga de imagen: " + exception.getMessage());
                            notificarFinalizoSincronizacion(true, context);
                        }
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable throwable) {
                        throwable.printStackTrace();
                        Helper.log("Error", "Error en la descarga de kml: " + throwable.getMessage());
                        notificarFinalizoSincronizacion(true, context);
                    }
                });

            } else {
                contadorDescargasImagenes++;
            }

        }
        // Same post-loop check as for layers. If all images were present, this call can be the one
        // that ends the run.
        notificarFinalizoSincronizacion(false, context);
    }

    /**
     * finalizo true ends the run at once. Otherwise the run ends only when both counters equal
     * their totals. For example, with 3 layers and 2 images, the run ends on the callback that
     * makes the counts 3 and 2. With a listener, ending calls onFinalizoSincronizacion and clears
     * the flag. With no listener, the flag is cleared on every call, whatever the counts.
     */
    private void notificarFinalizoSincronizacion(boolean finalizo, Context context) {
        if ((contadorDescargasKml == totalCapaKmlSincronizar && contadorDescargasImagenes == totalImagenesSincronizar) || finalizo) {
            if (onSincronizacionListener != null) {
                onSincronizacionListener.onFinalizoSincronizacion();
                setStatusSincronizacion(false, context);
                return;
            }
        }
        if (onSincronizacionListener == null) {
            setStatusSincronizacion(false, context);
        }
    }

    /**
     * Creates the folder if needed, then copies the body in 4096-byte chunks until read returns
     * -1. An IOException is rethrown wrapped in Exception after the streams are closed.
     */
    private void writeResponseBodyToDisk(String pathFolder, ResponseBody body, String nombreArchivo) throws Exception {

        File file = new File(pathFolder);
        if (!file.exists()) {
            file.mkdirs();
        }

        // The separator is needed because File drops the trailing "/" of pathFolder when the path
        // is turned back into a string.
        file = new File(file + File.separator + nombreArchivo);
        InputStream inputStream = null;
        OutputStream outputStream = null;

        try {
            byte[] buffer = new byte[4096];

            inputStream = body.byteStream();
            // FileOutputStream truncates an existing file, so a repeated download replaces the
            // earlier contents rather than appending.
            outputStream = new FileOutputStream(file);

            while (true) {
                int read = inputStream.read(buffer);

                if (read == -1) {
                    break;
                }
                outputStream.write(buffer, 0, read);
            }

            // The output is flushed before closing so every chunk reaches the file before the
            // method returns and the caller increments its counter.
            outputStream.flush();
            if (inputStream != null) {
                inputStream.close();
            }
            outputStream.close();

        } catch (IOException e) {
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
