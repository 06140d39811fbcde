package com.quanevel.app.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.quanevel.app.database.AjustesController;
import com.quanevel.app.database.DatabaseHelper;
import com.quanevel.app.database.LoteController;
import com.quanevel.app.database.NotificacionController;
import com.quanevel.app.database.SentinelCapturaLoteController;
import com.quanevel.app.entity.Lote;
import com.quanevel.app.entity.ManejadorSentinelCaptura;
import com.quanevel.app.entity.Notificacion;
import com.quanevel.app.entity.SentinelCapturaLote;
import com.quanevel.app.interfaces.OnSincronizacionSentinelListener;
import com.quanevel.app.util.Helper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Run by the daily alarm: asks Sentinel for the recent captures of one lote per campo and, when a
 * clear capture newer than the stored ones shows up, stores the captures and a Sentinel
 * notification that ServiceNotificaciones posts on its next pass.
 */
public class ServiceNotificacionSentinel extends IntentService {

    public ServiceNotificacionSentinel()
    {
        super(ServiceNotificacionSentinel.class.getName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // As in ServiceNotificaciones, the work is posted to the main looper, where the
        // ServiceSentinel callbacks also arrive.
        Handler handler=new Handler(getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                buscarCapturas(null);
            }
        });

    }

    /**
     * A null context falls back to this service's application context. Each lote's captures are
     * handled in its own callback.
     */
    public void buscarCapturas(Context context)
    {
        try
        {
            final Context thisContext = context!=null ? context.getApplicationContext() : this.getApplicationContext();
            final int ajuCloud = new AjustesController(thisContext).obtener().getAju_imagenes_sentinel();

            // The window CapaSentinelMapaActivity asks for the current month, ending today: from
            // the first day of the month three months back, one step per day.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
            String dateNow = simpleDateFormat.format(Calendar.getInstance().getTime());
            Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.MONTH, -3);
            calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMinimum(Calendar.DAY_OF_MONTH));
            String dateFrom = simpleDateFormat.format(calendar.getTime());
            String dates = dateFrom + "/" + dateNow + "/" + "P1D";

            for(final Lote lote : new LoteController(thisContext).obtenerTodosConPoligono())
            {
                ServiceSentinel serviceSentinel = new ServiceSentinel(thisContext, new OnSincronizacionSentinelListener() {
                    @Override
                    public void onEmpezoObtenerCapturas() {
                    }

                    @Override
                    public void onFinalizoObtenerCapturas(List<SentinelCapturaLote> list) {
                        guardarCapturas(thisContext, lote, ajuCloud, list);
                    }

                    @Override
                    public void onErrorObtenerCapturas(String mensaje) {
                        Helper.log("Error", "Error obteniendo capturas sentinel: "+mensaje);
                    }

                    @Override
                    public void onEmpezoDescargaImagen() {
                    }

                    @Override
                    public void onFinalizoDescargaImagen() {
                    }

                    @Override
                    public void onErrorDescargaImagen(String mensaje) {
                    }
                });
                // The box uses the lot's _3857 bounds in the order max lng, max lat, min lng,
                // min lat, as in CapaSentinelMapaActivity.
                serviceSentinel.obtenerCapturas(dates, lote.getLot_lng_max_3857() + "," + lote.getLot_lat_max_3857() + "," + lote.getLot_lng_min_3857() + "," + lote.getLot_lat_min_3857());
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
            Helper.log("Error","Error notificacion sentinel: "+e.getMessage());
        }
    }

    /**
     * Captures dated after the newest stored one are new. Only when a new one is clear (cloud at
     * or below ajuCloud) are the new captures stored and the campo notified for the newest clear
     * date, once per date.
     */
    private void guardarCapturas(Context context, Lote lote, int ajuCloud, List<SentinelCapturaLote> list)
    {
        try
        {
            SentinelCapturaLote ultima = new SentinelCapturaLoteController(context).obtenerUltimaByLoteIdAndCloud(lote.getId(), ajuCloud);
            List<SentinelCapturaLote> nuevas = new ArrayList<>();
            SentinelCapturaLote despejada = null;
            for(SentinelCapturaLote captura : list)
            {
                if(ultima == null || captura.compareTo(ultima) > 0)
                {
                    nuevas.add(captura);
                    if(captura.getScl_cloud() <= ajuCloud && (despejada == null || captura.compareTo(despejada) > 0)) despejada = captura;
                }
            }
            if(despejada == null) return;

            new ManejadorSentinelCaptura(context, ajuCloud, lote.getId()).addCapturas(nuevas, true);

            // The capture's day at 00:00:00 is already due, so the next ServiceNotificaciones pass
            // posts it, and the same text is what a later run looks up.
            String fecha = despejada.getScl_date() + " 00:00:00";
            NotificacionController notificacionController = new NotificacionController(context);
            if(notificacionController.obtenerNotificadaSentinelByCampoIdAndDate(lote.getLot_cam_id(), fecha) == null)
            {
                Notificacion not = new Notificacion();
                not.setNot_estado(DatabaseHelper.SINCRONIZADO);
                not.setNot_fecha_ejecucion(fecha);
                not.setNot_fecha_alta(Helper.getDateTimeStringFromDate(Calendar.getInstance().getTime()));
                not.setNot_de_sentinel(NotificacionController.NOT_SENTINEL);
                not.setNot_cam_id(lote.getLot_cam_id());
                not.setNot_lot_id(lote.getId());
                not.setNot_notificada(NotificacionController.NO_NOTIFICADA);

                // Same local id rule as NuevaIncidenciaActivity: below 100000 it becomes 100000,
                // otherwise the max plus one.
                long not_id = notificacionController.obtenerMaxId();
                if (not_id < 100000) {
                    not_id = 100000;
                } else {
                    not_id += 1;
                }
                not.setId(not_id);

                notificacionController.insertar(not);
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
            Helper.log("Error","Error notificacion sentinel: "+e.getMessage());
        }
    }
}
