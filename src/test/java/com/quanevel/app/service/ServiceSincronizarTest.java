package com.quanevel.app.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.google.gson.Gson;
import com.quanevel.app.database.IncidenciaController;
import com.quanevel.app.database.IncidenciaIncidenciaTipoController;
import com.quanevel.app.database.LluviaController;
import com.quanevel.app.database.NotificacionController;
import com.quanevel.app.entity.Incidencia;
import com.quanevel.app.entity.IncidenciaIncidenciaTipo;
import com.quanevel.app.entity.Lluvia;
import com.quanevel.app.entity.Notificacion;
import com.quanevel.app.entity.Usuario;
import com.quanevel.app.interfaces.OnSincronizacionListener;
import com.quanevel.app.session.SessionManager;
import com.quanevel.app.util.Helper;
import com.quanevel.stub.ServidorStandIn;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class ServiceSincronizarTest {

    private ServidorStandIn servidor;
    private JSONObject login;
    private boolean finalizo;

    @After
    public void detener() {
        servidor.detener();
    }

    private void esperar(java.util.function.BooleanSupplier listo) throws Exception {
        for (int i = 0; i < 500 && !listo.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void subeIncidenciaYLluviaYBajaDatosYArchivos() throws Exception {
        servidor = ServidorStandIn.iniciar();
        servidor.configurarApp();
        Application app = RuntimeEnvironment.getApplication();
        new SessionManager(app);
        Retrofit.iniciarSesion("usuario/iniciarSesion", "productor@quanevel.example", Helper.getMd5Hash("demo1234")).enqueue(new Retrofit() {
            public void onResponse(int httpCode, JSONObject body) { login = body; }
            public void onFailed(int code, String message) { }
        });
        esperar(() -> login != null);
        SessionManager.login(new Gson().fromJson(login.getJSONObject("usuario").toString(), Usuario.class));

        Incidencia incidencia = new Incidencia();
        incidencia.setId(100000);
        incidencia.setInc_lot_id(1);
        incidencia.setInc_cul_id(1);
        incidencia.setInc_descripcion("Oruga en el bajo");
        incidencia.setInc_fecha_siembra("2024-11-02");
        incidencia.setInc_fecha_alta("2025-01-10 09:00:00");
        incidencia.setInc_estado(1);
        incidencia.setIncidenciaIncidenciaTipos(new ArrayList<>());
        new IncidenciaController(app).insertar(incidencia);
        IncidenciaIncidenciaTipo tipo = new IncidenciaIncidenciaTipo();
        tipo.setId(100000);
        tipo.setInc_id(100000);
        tipo.setTip_id(14);
        tipo.setCantidad(7);
        tipo.setEstado(1);
        new IncidenciaIncidenciaTipoController(app).insertar(tipo);
        Notificacion notificacion = new Notificacion();
        notificacion.setId(100000);
        notificacion.setNot_inc_id(100000);
        notificacion.setNot_comentario("Revisar la oruga");
        notificacion.setNot_fecha_ejecucion("2099-01-01 09:00:00");
        notificacion.setNot_fecha_alta("2025-01-10 09:00:00");
        notificacion.setNot_estado(1);
        new NotificacionController(app).insertar(notificacion);
        Lluvia lluvia = new Lluvia();
        lluvia.setId(100000);
        lluvia.setLlu_cam_id(1);
        lluvia.setLlu_registro_mm(40);
        lluvia.setLlu_estado(1);
        lluvia.setLlu_fecha_alta("2025-01-11 08:00:00");
        new LluviaController(app).insertar(lluvia);

        new ServiceSincronizar().obtenerDatos(app, new OnSincronizacionListener() {
            public void onEmpezoSincronizacion() { }
            public void onFinalizoSincronizacion() { finalizo = true; }
            public void onErrorSincronizacion(String mensaje) { }
        });
        esperar(() -> finalizo);

        Incidencia nueva = null;
        for (Incidencia i : new IncidenciaController(app).obtenerByLoteId(1, 0, 0, 0, null, null)) {
            if ("Oruga en el bajo".equals(i.getInc_descripcion())) {
                nueva = i;
            }
        }
        assertNotEquals(100000, nueva.getId());
        assertEquals(0, nueva.getInc_estado());
        assertEquals("Revisar la oruga", new NotificacionController(app).obtenerByIncidenciaId(nueva.getId()).getNot_comentario());
        assertEquals(7, new IncidenciaIncidenciaTipoController(app).obtenerByIncidenciaId(nueva.getId()).get(0).getCantidad());
        boolean tieneLluvia = false;
        for (Lluvia l : new LluviaController(app).obtenerByCampoId(1)) {
            tieneLluvia |= l.getLlu_registro_mm() == 40 && l.getId() != 100000;
        }
        assertTrue(tieneLluvia);
        String carpeta = Helper.getExternalStorageDirectory(app);
        assertTrue(new File(carpeta + "KML/1_1_1.kmz").length() > 0);
        assertTrue(new File(carpeta + "Imagen/1_1_1.jpg").length() > 0);
    }
}
