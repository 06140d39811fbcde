package com.quanevel.app.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.quanevel.app.Escenario;
import com.quanevel.app.database.AjustesController;
import com.quanevel.app.database.DatabaseHelper;
import com.quanevel.app.database.NotificacionController;
import com.quanevel.app.database.SentinelCapturaLoteController;
import com.quanevel.app.entity.Ajuste;
import com.quanevel.app.entity.Notificacion;
import com.quanevel.app.entity.SentinelCapturaLote;
import com.quanevel.app.util.Helper;
import com.quanevel.stub.ServidorStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ServiceNotificacionSentinelTest {

    private ServidorStandIn servidor;

    @After
    public void detener() {
        servidor.detener();
    }

    @Test
    public void capturaDespejadaNuevaGuardaUnaNotificacionUnaVez() throws Exception {
        servidor = Escenario.iniciarServidor();
        Escenario.sesionSincronizada();
        Application app = RuntimeEnvironment.getApplication();
        // The highest cloud limit the settings screen allows, so the stand-in's window has clear
        // captures; none are stored yet, so they are new.
        Ajuste ajuste = new AjustesController(app).obtener();
        ajuste.setAju_imagenes_sentinel(80);
        new AjustesController(app).actualizarAjustes(ajuste);
        NotificacionController notificaciones = new NotificacionController(app);
        SentinelCapturaLoteController capturas = new SentinelCapturaLoteController(app);

        Robolectric.buildService(ServiceNotificacionSentinel.class).create().get().onHandleIntent(new Intent());
        Escenario.esperar(() -> notificaciones.obtenerTodasParaServiceSentinel().size() > 0);
        List<Notificacion> sentinel = notificaciones.obtenerTodasParaServiceSentinel();
        assertEquals(1, sentinel.size());
        Notificacion n = sentinel.get(0);
        // Campo 1 is the stand-in's only campo with lotes with polygons.
        assertEquals(1, n.getNot_cam_id());
        assertEquals(NotificacionController.NO_NOTIFICADA, n.getNot_notificada());
        // Dated on the newest clear capture now stored for the lote, and due already.
        List<SentinelCapturaLote> guardadas = capturas.obtenerBydLoteIdAndCloud(n.getNot_lot_id(), 80);
        String masNueva = "";
        for (SentinelCapturaLote c : guardadas) {
            if (c.getScl_cloud() <= 80 && c.getScl_date().compareTo(masNueva) > 0) masNueva = c.getScl_date();
        }
        assertEquals(masNueva + " 00:00:00", n.getNot_fecha_ejecucion());
        assertTrue(Helper.getDateFromString(n.getNot_fecha_ejecucion(), "yyyy-MM-dd HH:mm:ss").getTime() < System.currentTimeMillis());

        // ServiceNotificaciones posts it; then a second run finds nothing newer and stores nothing.
        n.setNot_notificada(NotificacionController.NOTIFICADA);
        notificaciones.actualizar(n);
        Robolectric.buildService(ServiceNotificacionSentinel.class).create().get().onHandleIntent(new Intent());
        // Nothing changes, so the wait runs its full time.
        Escenario.esperar(() -> notificaciones.obtenerMaxId() != n.getId());
        assertEquals(n.getId(), notificaciones.obtenerMaxId());
        assertEquals(guardadas.size(), capturas.obtenerBydLoteIdAndCloud(n.getNot_lot_id(), 80).size());

        // Even with the captures gone, the campo's notification for that date keeps a run from
        // storing another.
        SQLiteDatabase db = DatabaseHelper.getInstance(app).getWritableDatabase();
        db.execSQL("DELETE FROM sentinel_captura_lote");
        Robolectric.buildService(ServiceNotificacionSentinel.class).create().get().onHandleIntent(new Intent());
        // The captures are stored in the same callback that checks the date.
        Escenario.esperar(() -> DatabaseUtils.queryNumEntries(db, "sentinel_captura_lote") > 0);
        assertTrue(capturas.obtenerBydLoteIdAndCloud(n.getNot_lot_id(), 80).size() > 0);
        assertEquals(n.getId(), notificaciones.obtenerMaxId());
    }
}
