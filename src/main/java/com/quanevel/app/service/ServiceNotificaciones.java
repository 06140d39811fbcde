/*
 * Posts Android notifications for stored Notificacion records whose execution time has arrived.
 * procesarNotificaciones reads two record lists from NotificacionController. For each record still
 * marked NO_NOTIFICADA and due, it saves the record as NOTIFICADA and builds either a
 * satellite-image notification that opens CampoActivity or an incident notification that opens
 * NotificacionActivity. It then applies the sound and vibration settings from AjustesController
 * and posts the notification. onHandleIntent runs that pass on the main looper with no context and
 * no listener, while other callers can pass their own context and an OnNotificacionEmitidaListener
 * that is called once per posted notification.
 */
package com.quanevel.app.service;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.quanevel.app.CampoActivity;
import com.quanevel.app.NotificacionActivity;
import com.quanevel.app.R;
import com.quanevel.app.database.AjustesController;
import com.quanevel.app.database.CampoController;
import com.quanevel.app.database.IncidenciaController;
import com.quanevel.app.database.IncidenciaIncidenciaTipoController;
import com.quanevel.app.database.IncidenciaTipoController;
import com.quanevel.app.database.LoteController;
import com.quanevel.app.database.NotificacionController;
import com.quanevel.app.entity.Ajuste;
import com.quanevel.app.entity.Campo;
import com.quanevel.app.entity.Incidencia;
import com.quanevel.app.entity.IncidenciaIncidenciaTipo;
import com.quanevel.app.entity.IncidenciaTipo;
import com.quanevel.app.entity.Lote;
import com.quanevel.app.entity.Notificacion;
import com.quanevel.app.interfaces.OnNotificacionEmitidaListener;
import com.quanevel.app.util.Helper;
import com.quanevel.app.util.NotificationUUID;

import java.util.Calendar;
import java.util.List;

public class ServiceNotificaciones extends IntentService {

    /**
     * IntentService needs a name for its worker thread; the class name is used.
     */
    public ServiceNotificaciones()
    {
        super(ServiceNotificaciones.class.getName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // onHandleIntent runs on the IntentService worker thread; posting to a Handler on the main
        // looper moves the whole pass to the main thread, where it runs after onHandleIntent has
        // returned.
        Handler handler=new Handler(getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                // A null context makes procesarNotificaciones use this service's application
                // context, and the null listener means no callback is made.
                procesarNotificaciones(null, null);
            }
        });

    }

    /**
     * Replaced on every procesarNotificaciones call, so a listener set by an earlier call is
     * dropped by the next one, including the null passed from onHandleIntent.
     */
    private OnNotificacionEmitidaListener onNotificacionEmitidaListener;

    public void procesarNotificaciones(Context context, OnNotificacionEmitidaListener onNotificacionEmitidaListener)
    {
        try
        {
            this.onNotificacionEmitidaListener = onNotificacionEmitidaListener;

            // The application context is used in both cases, so the database and notification work
            // below does not hold the caller's own context.
            Context thisContext=null;
            if(context!=null)
            {
                thisContext=context.getApplicationContext();
            }
            else
            {
                thisContext=this.getApplicationContext();
            }

            // The sentinel records are appended to the list from obtenerTodasParaService so both
            // kinds go through the same loop; addAll needs that first list to be modifiable.
            List<Notificacion> notificacionList = new NotificacionController(thisContext).obtenerTodasParaService();
            notificacionList.addAll(new NotificacionController(thisContext).obtenerTodasParaServiceSentinel());

            // Device time in milliseconds, read once so every record in this pass is compared with
            // the same instant.
            long fecha_app_unix = Calendar.getInstance().getTimeInMillis();

            for(Notificacion notificacion : notificacionList)
            {
                long notificacion_fecha_unix = Helper.getDateFromString(notificacion.getNot_fecha_ejecucion(), "yyyy-MM-dd HH:mm:ss").getTime();

                // A record fires when it is not yet notified and the device clock is at most 15
                // seconds before its execution time, or later. For an execution time of 10:00:00,
                // a pass at 09:59:45 or any time after posts it, while a pass at 09:59:44 leaves
                // it for a later pass.
                if( notificacion.getNot_notificada()==NotificacionController.NO_NOTIFICADA && fecha_app_unix>=(notificacion_fecha_unix-15000) )
                {

                    // The record is saved as NOTIFICADA before the notification is built, so an
                    // exception further down still leaves it marked and later passes skip it.
                    notificacion.setNot_notificada(NotificacionController.NOTIFICADA);
                    new NotificacionController(thisContext).actualizar(notificacion);

                    // esSentinel is true when the record's sentinel flag equals
                    // NotificacionController.NOT_SENTINEL, and that branch builds the
                    // satellite-image notification.
                    boolean esSentinel = notificacion.getNot_de_sentinel()==NotificacionController.NOT_SENTINEL;

                    NotificationCompat.Builder builder=null;

                    // Channel quanevel_channel_1, used by both branches, is created before either. Creating an
                    // existing channel again keeps the importance it was first given.
                    if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O)
                    {
                        CharSequence name="quanevel_channel";
                        String description="quanevel_channel_description";
                        int importance=NotificationManager.IMPORTANCE_HIGH;
                        NotificationChannel channel=new NotificationChannel("quanevel_channel_1",name,importance);
                        channel.setDescription(description);
                        channel.enableVibration(true);
                        NotificationManager notificationManager=(NotificationManager)thisContext.getSystemService(Context.NOTIFICATION_SERVICE);
                        notificationManager.createNotificationChannel(channel);
                    }

                    if(esSentinel)
                    {
                        Intent intent = new Intent(thisContext, CampoActivity.class);
                        TaskStackBuilder stackBuilder=TaskStackBuilder.create(thisContext);
                        stackBuilder.addNextIntentWithParentStack(intent);

                        // Request code 0 is shared by all satellite-image notifications and
                        // FLAG_UPDATE_CURRENT reuses that one PendingIntent; its intent has no
                        // extras, so they all open CampoActivity the same way.
                        PendingIntent pendingIntent=stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                        // The field is fetched by the record's field id only to put its name in
                        // the text.
                        Campo campo=new CampoController(thisContext).obtenerById(notificacion.getNot_cam_id());

                        builder=new NotificationCompat.Builder(thisContext,"quanevel_channel");
                        builder.setContentTitle("Imágenes satelitales")
                                .setColor(thisContext.getResources().getColor(R.color.colorVerdeLogo))
                                .setContentText("¡Tu campo '"+campo.getCam_nombre()+"' tiene nuevas imagenes disponibles!")
                                .setAutoCancel(true)
                                .setContentIntent(pendingIntent);
                    }
                    else
                    {
                        // Each incident type linked to the incident becomes one line of the
                        // big-text body. For one entry of quantity 3 whose type has parent id 4
                        // and name A, followed by one whose parent id is 2 and name B, the text is
                        // (3) A, a newline, then B; only parent ids 4, 5 and 6 get the quantity
                        // prefix, and no newline follows the last line.
                        List<IncidenciaIncidenciaTipo> list=new IncidenciaIncidenciaTipoController(thisContext).obtenerByIncidenciaId(notificacion.getNot_inc_id());
                        String mensaje="";
                        for(int i=0;i<list.size();i++)
                        {
                            IncidenciaTipo incidenciaTipo=new IncidenciaTipoController(thisContext).obtenerById(list.get(i).getTip_id());
                            int cantidad=list.get(i).getCantidad();
                            boolean esPlaga=incidenciaTipo.getTip_padre_id()==4L || incidenciaTipo.getTip_padre_id()==5L || incidenciaTipo.getTip_padre_id()==6L;
                            mensaje+= esPlaga? "("+cantidad+") ":"";
                            mensaje+=incidenciaTipo.getTip_nombre();
                            mensaje+= list.size()!=(i+1) ? "\n":"";
                        }
                        // A non-empty comment goes first, separated from the type lines by a blank
                        // line.
                        if(Helper.isNotNullOrEmpty(notificacion.getNot_comentario())) mensaje=notificacion.getNot_comentario()+"\n\n"+mensaje;
                        Intent intent=new Intent(thisContext, NotificacionActivity.class);
                        intent.putExtra("idNotificacion", notificacion.getId());
                        TaskStackBuilder stackBuilder=TaskStackBuilder.create(thisContext);
                        stackBuilder.addNextIntentWithParentStack(intent);

                        // The record id cast to int is the request code, giving each incident its
                        // own PendingIntent so its idNotificacion extra is not replaced by another
                        // incident's.
                        PendingIntent pendingIntent=stackBuilder.getPendingIntent((int) notificacion.getId(), PendingIntent.FLAG_MUTABLE);


                        // The content text is the name of the lot the incident belongs to, found
                        // through the incident's lot id.
                        Incidencia incidencia=new IncidenciaController(thisContext).obtenerById(notificacion.getNot_inc_id());
                        Lote lote=new LoteController(thisContext).obtener(incidencia.getInc_lot_id());
                        builder=new NotificationCompat.Builder(thisContext,"quanevel_channel");
                        builder.setContentTitle("Incidencia")
                                .setColor(thisContext.getResources().getColor(R.color.colorVerdeLogo))
                                .setContentText(lote.getLot_nombre())
                                .setAutoCancel(true)
                                .setContentIntent(pendingIntent)
                                .setStyle(new NotificationCompat.BigTextStyle().bigText(mensaje));
                    }

                    if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O)
                    {
                        // On API 26+ both branches post to quanevel_channel_1, replacing the
                        // channel id passed to the builder.
                        builder.setChannelId("quanevel_channel_1");
                    }
                    // Lollipop and later get the dedicated notification icon; older versions use
                    // the launcher icon.
                    if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP)
                    {
                        builder.setSmallIcon(R.drawable.ic_notification);
                    }else{
                        builder.setSmallIcon(R.mipmap.ic_launcher);
                    }

                    // Sound and vibration follow the stored settings, where 1 turns each on. On
                    // API 26 and later the channel's own settings decide sound and vibration, so
                    // these builder values take effect only on older versions.
                    Ajuste ajuste=new AjustesController(thisContext).obtener();
                    if(ajuste.getAju_notificacion_sonido()==1)
                    {
                        Uri defaultSound= Settings.System.DEFAULT_NOTIFICATION_URI;
                        builder.setSound(defaultSound);
                    }
                    if(ajuste.getAju_notificacion_vibrar()==1)
                    {
                        // Vibration pattern: wait 1000 ms, then vibrate for 1000 ms.
                        long[] patron={1000, 1000};
                        builder.setVibrate(patron);
                    }

                    NotificationManagerCompat notificationManagerCompat= NotificationManagerCompat.from(thisContext);
                    // The notification id comes from NotificationUUID.getID() and is not tied to
                    // the record id.
                    notificationManagerCompat.notify(NotificationUUID.getID(),builder.build());

                    // Called once for each notification posted, after notify returns.
                    if(this.onNotificacionEmitidaListener!=null) this.onNotificacionEmitidaListener.onSeEmitioNotificacion();
                }
            }
        }
        catch(Exception e)
        {
            // Any exception ends the whole loop, so records not yet reached in this pass stay
            // unmarked until a later pass.
            e.printStackTrace();
            Helper.log("Error","Error notificacion: "+e.getMessage());
        }
    }
}
