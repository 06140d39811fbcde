package com.quanevel.app.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;

import com.quanevel.app.Escenario;
import com.quanevel.app.database.DatabaseHelper;
import com.quanevel.app.database.NotificacionController;
import com.quanevel.app.database.SentinelCapturaLoteController;
import com.quanevel.app.entity.Notificacion;
import com.quanevel.app.entity.SentinelCapturaLote;
import com.quanevel.stub.ServidorStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.LocalDate;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ServiceNotificacionSentinelTest {

    private ServidorStandIn servidor;

    @After
    public void detener() {
        servidor.detener();
    }

    /** What the daily alarm does: starts the service with its intent. */
    private void alarma(Application app) {
        Robolectric.buildService(ServiceNotificacionSentinel.class, new Intent(app, ServiceNotificacionSentinel.class)).create().startCommand(0, 1);
    }

    private long notificacionesSentinel(Application app) {
        return DatabaseUtils.queryNumEntries(DatabaseHelper.getInstance(app).getReadableDatabase(), "notificacion", "not_de_sentinel = 1");
    }

    @Test
    public void nuevaCapturaDespejadaGuardaUnaNotificacionPorFecha() throws Exception {
        servidor = Escenario.iniciarServidor();
        Escenario.sesionSincronizada();
        Application app = RuntimeEnvironment.getApplication();
        NotificacionController notificaciones = new NotificacionController(app);

        alarma(app);
        Escenario.esperar(() -> notificaciones.obtenerTodasParaServiceSentinel().size() == 1);
        List<Notificacion> nuevas = notificaciones.obtenerTodasParaServiceSentinel();
        assertEquals(1, nuevas.size());
        Notificacion n = nuevas.get(0);
        assertEquals(1, n.getNot_cam_id());
        // Stored are the captures, and the notification is for the newest clear one (cloud <= 10).
        String despejada = "";
        for (SentinelCapturaLote c : new SentinelCapturaLoteController(app).obtenerBydLoteIdAndCloud(n.getNot_lot_id(), 10)) {
            if (c.getScl_cloud() <= 10 && c.getScl_date().compareTo(despejada) > 0) despejada = c.getScl_date();
        }
        assertEquals(despejada + " 00:00:00", n.getNot_fecha_ejecucion());
        assertTrue(LocalDate.parse(despejada).isAfter(LocalDate.now().minusMonths(4)));

        // The next reminder pass posts it.
        new ServiceNotificaciones().procesarNotificaciones(app, null);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification publicada = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("¡Tu campo 'La Esperanza' tiene nuevas imagenes disponibles!", publicada.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Android shows a notification only on a channel that exists.
        assertNotNull(nm.getNotificationChannel(publicada.getChannelId()));

        // A second run for the same date stores none.
        alarma(app);
        for (int i = 0; i < 200; i++) {
            Thread.sleep(10);
            shadowOf(android.os.Looper.getMainLooper()).idle();
        }
        assertEquals(1, notificacionesSentinel(app));
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
    }
}
