package com.quanevel.app.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.quanevel.app.Escenario;
import com.quanevel.app.database.DatabaseHelper;
import com.quanevel.app.database.IncidenciaController;
import com.quanevel.app.database.IncidenciaIncidenciaTipoController;
import com.quanevel.app.database.LluviaController;
import com.quanevel.app.database.NotificacionController;
import com.quanevel.app.entity.Incidencia;
import com.quanevel.app.entity.IncidenciaIncidenciaTipo;
import com.quanevel.app.entity.Lluvia;
import com.quanevel.app.entity.Notificacion;
import com.quanevel.app.interfaces.OnSincronizacionListener;
import com.quanevel.app.util.Helper;
import com.quanevel.stub.ServidorStandIn;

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
    private boolean finalizo;
    /**
     * Stays -1 if the finish callback never records anything. File.length gives 0 for a missing
     * file, so the later check for a value above 0 tells both of those cases apart from a
     * downloaded image.
     */
    private long imagenAlFinalizar = -1;

    @After
    public void detener() {
        servidor.detener();
    }

    @Test
    public void subeIncidenciaYLluviaYBajaDatosYArchivos() throws Exception {
        servidor = Escenario.iniciarServidor();
        Escenario.sesionSincronizada();
        Application app = RuntimeEnvironment.getApplication();
        // Local ids as the app makes them: 100000 or one above the highest stored.
        long id = Math.max(100000, new IncidenciaController(app).obtenerMaxId() + 1);
        Incidencia incidencia = new Incidencia();
        incidencia.setId(id);
        incidencia.setInc_lot_id(1);
        incidencia.setInc_cul_id(1);
        incidencia.setInc_descripcion("Oruga en el bajo");
        incidencia.setInc_fecha_siembra("2024-11-02");
        incidencia.setInc_fecha_alta("2025-01-10 09:00:00");
        // INSERTAR marks the row as not yet on the server, so the sync uploads it.
        incidencia.setInc_estado(DatabaseHelper.INSERTAR);
        incidencia.setIncidenciaIncidenciaTipos(new ArrayList<>());
        new IncidenciaController(app).insertar(incidencia);
        IncidenciaIncidenciaTipo tipo = new IncidenciaIncidenciaTipo();
        tipo.setId(Math.max(100000, new IncidenciaIncidenciaTipoController(app).obtenerMaxId() + 1));
        // The child rows point at the incident's local id. The test later finds them under the
        // server's id, so the sync must move these links to the new id.
        tipo.setInc_id(id);
        tipo.setTip_id(14);
        tipo.setCantidad(7);
        tipo.setEstado(DatabaseHelper.INSERTAR);
        new IncidenciaIncidenciaTipoController(app).insertar(tipo);
        Notificacion notificacion = new Notificacion();
        notificacion.setId(Math.max(100000, new NotificacionController(app).obtenerMaxId() + 1));
        notificacion.setNot_inc_id(id);
        notificacion.setNot_comentario("Revisar la oruga");
        notificacion.setNot_fecha_ejecucion("2099-01-01 09:00:00");
        notificacion.setNot_fecha_alta("2025-01-10 09:00:00");
        notificacion.setNot_estado(DatabaseHelper.INSERTAR);
        new NotificacionController(app).insertar(notificacion);
        Lluvia lluvia = new Lluvia();
        lluvia.setId(Math.max(100000, new LluviaController(app).obtenerMaxId() + 1));
        lluvia.setLlu_cam_id(1);
        lluvia.setLlu_registro_mm(40);
        lluvia.setLlu_estado(DatabaseHelper.INSERTAR);
        lluvia.setLlu_fecha_alta("2025-01-11 08:00:00");
        new LluviaController(app).insertar(lluvia);

        // The KML file is already here and the image is not: the end is told once the image is in.
        File imagen = new File(Helper.getExternalStorageDirectory(app) + "Imagen/1_1_1.jpg");
        // File.delete returns false when the file does not exist, so this also asserts the image
        // was there beforehand.
        assertTrue(imagen.delete());
        new ServiceSincronizar().obtenerDatos(app, new OnSincronizacionListener() {
            public void onEmpezoSincronizacion() { }
            // Only the first finish call records the length; any later call leaves
            // imagenAlFinalizar unchanged.
            public void onFinalizoSincronizacion() { if (!finalizo) imagenAlFinalizar = imagen.length(); finalizo = true; }
            public void onErrorSincronizacion(String mensaje) { }
        });
        Escenario.esperar(() -> finalizo);
        assertTrue(imagenAlFinalizar > 0);

        Incidencia nueva = null;
        // The last incident with this description wins. If none matches, nueva stays null, the
        // next line throws, and the test fails.
        for (Incidencia i : new IncidenciaController(app).obtenerByLoteId(1, 0, 0, 0, null, null)) {
            if ("Oruga en el bajo".equals(i.getInc_descripcion())) {
                nueva = i;
            }
        }
        // Below 100000 means the server's id replaced the local one, since this test makes every
        // local id at least 100000.
        assertTrue(nueva.getId() < 100000);
        assertEquals(DatabaseHelper.SINCRONIZADO, nueva.getInc_estado());
        assertEquals("Revisar la oruga", new NotificacionController(app).obtenerByIncidenciaId(nueva.getId()).getNot_comentario());
        assertEquals(7, new IncidenciaIncidenciaTipoController(app).obtenerByIncidenciaId(nueva.getId()).get(0).getCantidad());
        boolean tieneLluvia = false;
        for (Lluvia l : new LluviaController(app).obtenerByCampoId(1)) {
            // |= keeps the flag true once any row matches: 40 mm stored under a server id.
            tieneLluvia |= l.getLlu_registro_mm() == 40 && l.getId() < 100000;
        }
        assertTrue(tieneLluvia);
        String carpeta = Helper.getExternalStorageDirectory(app);
        // A length above 0 shows the file exists and has content; a missing file reports 0.
        assertTrue(new File(carpeta + "KML/1_1_1.kmz").length() > 0);
        assertTrue(new File(carpeta + "Imagen/1_1_1.jpg").length() > 0);
    }
}
