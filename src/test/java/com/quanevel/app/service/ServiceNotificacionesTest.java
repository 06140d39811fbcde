/*
 * Checks how ServiceNotificaciones turns stored Notificacion rows into system notifications. It
 * covers which reminders count as due, what each notification shows, which screen its tap opens,
 * and that posted rows are marked so a later pass skips them. Reminders are inserted through
 * NotificacionController with a due time relative to now. The pass is run three ways: from
 * CampoActivity's end of sync, from the service started with its alarm intent, and by calling
 * procesarNotificaciones directly. Results are read from the shadow NotificationManager.
 */
package com.quanevel.app.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.quanevel.app.CampoActivity;
import com.quanevel.app.Escenario;
import com.quanevel.app.NotificacionActivity;
import com.quanevel.app.R;
import com.quanevel.app.database.NotificacionController;
import com.quanevel.app.entity.Notificacion;
import com.quanevel.app.util.Helper;
import com.quanevel.stub.ServidorStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ServiceNotificacionesTest {

    private ServidorStandIn servidor;
    private Application app;
    /**
     * Read through its shadow to list what has been posted.
     */
    private NotificationManager nm;

    @Before
    public void iniciar() throws Exception {
        servidor = Escenario.iniciarServidor();
        Escenario.sesionSincronizada();
        app = RuntimeEnvironment.getApplication();
        nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @After
    public void detener() {
        servidor.detener();
    }

    /** A reminder stored as the app stores one: due segundos from now. */
    private Notificacion recordatorio(long id, long incId, int segundos, int deSentinel) {
        // The due time is now plus segundos, so a negative value gives an overdue reminder; the
        // lote id copies incId and the campo is always 1.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.SECOND, segundos);
        Notificacion n = new Notificacion();
        n.setId(id);
        n.setNot_inc_id(incId);
        n.setNot_cam_id(1);
        n.setNot_lot_id(incId);
        n.setNot_comentario("Revisar " + id);
        n.setNot_fecha_ejecucion(Helper.getDateTimeStringFromDate(c.getTime()));
        n.setNot_fecha_alta(Helper.getDateTimeStringFromDate(Calendar.getInstance().getTime()));
        n.setNot_de_sentinel(deSentinel);
        new NotificacionController(app).insertar(n);
        return n;
    }

    /**
     * Finds a posted notification by exact EXTRA_TEXT, returning null when none matches.
     */
    private Notification publicada(String texto) {
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            if (texto.equals(n.extras.getCharSequence(Notification.EXTRA_TEXT).toString())) return n;
        }
        return null;
    }

    /** The screen a tap opens. From targetSdk 31 (the manifest has 34) Android throws for a PendingIntent
     *  that states no mutability; Robolectric's shadow skips that check, so it is made here. */
    private Intent destino(Notification n) {
        // Either mutability flag passes; if neither is set, the test fails.
        assertTrue((shadowOf(n.contentIntent).getFlags() & (PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_MUTABLE)) != 0);
        Intent[] intents = shadowOf(n.contentIntent).getSavedIntents();
        // Takes the last saved intent, which is the top activity the tap opens when the
        // PendingIntent holds a stack of intents.
        return intents[intents.length - 1];
    }

    @Test
    public void recordatoriosTrasSincronizarYPorAlarma() throws Exception {
        CampoActivity campo = Robolectric.buildActivity(CampoActivity.class).setup().get();
        ShadowAlarmManager alarmas = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // The activity sets its three alarms after setup returns, so the test waits for them
        // before asserting the count.
        Escenario.esperar(() -> alarmas.getScheduledAlarms().size() == 3);
        assertEquals(3, alarmas.getScheduledAlarms().size());

        // Due an hour from now, so this pass leaves it waiting.
        recordatorio(100002, 1, 3600, NotificacionController.NOT_INCIDENCIA);
        // A Sentinel reminder overdue by a minute; with incId 0, its lote id is also 0.
        recordatorio(100003, 0, -60, NotificacionController.NOT_SENTINEL);
        // The sync's end runs the pass on a new ServiceNotificaciones, with CampoActivity as context.
        campo.onFinalizoSincronizacion();
        // Only the overdue Sentinel reminder is posted.
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        Notification sentinel = publicada("¡Tu campo 'La Esperanza' tiene nuevas imagenes disponibles!");
        assertEquals(CampoActivity.class.getName(), destino(sentinel).getComponent().getClassName());
        // Android shows a notification only on a channel that exists.
        assertNotNull(nm.getNotificationChannel(sentinel.getChannelId()));
        // The drawer's badge counts the reminders still waiting.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // At this point the only unposted reminder is 100002, an hour away, hence the badge reads
        // 1.
        assertTrue(badges(campo.getWindow().getDecorView()).contains("1"));

        // A later sync's pass posts an incidencia reminder that came due.
        recordatorio(100001, 2, -60, NotificacionController.NOT_INCIDENCIA);
        campo.onFinalizoSincronizacion();
        // Matched by its text, 'Lote Sur'.
        Notification incidencia = publicada("Lote Sur");
        assertEquals("Incidencia", incidencia.extras.getString(Notification.EXTRA_TITLE));
        // The big text is the comentario followed by a blank line, then further text.
        assertTrue(incidencia.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString().startsWith("Revisar 100001\n\n"));
        assertEquals(NotificacionActivity.class.getName(), destino(incidencia).getComponent().getClassName());
        // The tap's intent carries the row's id as idNotificacion; 0 is the default if the extra
        // is missing.
        assertEquals(100001, destino(incidencia).getLongExtra("idNotificacion", 0));

        // The half-hourly alarm starts the service, which posts the next one, opening its own detail.
        recordatorio(100004, 1, 5, NotificacionController.NOT_INCIDENCIA);
        Intent alarma = null;
        // Keeps the intent of the alarm aimed at ServiceNotificaciones and checks that it wraps a
        // service PendingIntent.
        for (ShadowAlarmManager.ScheduledAlarm a : alarmas.getScheduledAlarms()) {
            if (shadowOf(a.operation).getSavedIntent().getComponent().getClassName().equals(ServiceNotificaciones.class.getName())) {
                assertTrue(shadowOf(a.operation).isServiceIntent());
                alarma = shadowOf(a.operation).getSavedIntent();
            }
        }
        // Starts the service with that intent; the arguments to startCommand are the flags, 0, and
        // the start id, 1.
        Robolectric.buildService(ServiceNotificaciones.class, alarma).create().startCommand(0, 1);
        // Three posted: the Sentinel reminder, 100001 and now 100004.
        Escenario.esperar(() -> shadowOf(nm).getAllNotifications().size() == 3);
        assertEquals(100004, destino(publicada("Lote Norte")).getLongExtra("idNotificacion", 0));
        // The earlier notification still opens its own row, so posting 100004 did not overwrite
        // its tap intent.
        assertEquals(100001, destino(incidencia).getLongExtra("idNotificacion", 0));
    }

    /**
     * Collects the text of every visible drawer badge in the tree, depth first.
     */
    private List<String> badges(View v) {
        List<String> textos = new ArrayList<>();
        if (v.getId() == R.id.material_drawer_badge && v.getVisibility() == View.VISIBLE) textos.add(((TextView) v).getText().toString());
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) textos.addAll(badges(((android.view.ViewGroup) v).getChildAt(i)));
        }
        return textos;
    }

    @Test
    public void reglaDeVencimiento() throws Exception {
        // Due in 10 s, due in 60 s, and overdue by a day. Only the first and last get posted, so a
        // reminder 10 s ahead already counts as due while one 60 s ahead waits.
        recordatorio(100001, 1, 10, NotificacionController.NOT_INCIDENCIA);
        recordatorio(100002, 2, 60, NotificacionController.NOT_INCIDENCIA);
        recordatorio(100003, 2, -86400, NotificacionController.NOT_INCIDENCIA);

        // A direct pass outside any service lifecycle, with null as the second argument.
        new ServiceNotificaciones().procesarNotificaciones(app, null);
        assertEquals(2, shadowOf(nm).getAllNotifications().size());
        NotificacionController controller = new NotificacionController(app);
        assertEquals(NotificacionController.NOTIFICADA, controller.obtenerById(100001).getNot_notificada());
        assertEquals(NotificacionController.NO_NOTIFICADA, controller.obtenerById(100002).getNot_notificada());
        assertEquals(NotificacionController.NOTIFICADA, controller.obtenerById(100003).getNot_notificada());

        // A second pass posts nothing again.
        new ServiceNotificaciones().procesarNotificaciones(app, null);
        // Still two: the rows marked NOTIFICADA are skipped, and 100002 is still not due.
        assertEquals(2, shadowOf(nm).getAllNotifications().size());
    }
}
