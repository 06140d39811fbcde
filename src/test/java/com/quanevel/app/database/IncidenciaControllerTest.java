/*
 * Checks that IncidenciaController keeps inc_fecha_siembra through both insertar and actualizar.
 * It also checks that an incidencia whose estado was changed to ELIMINAR is returned by
 * obtenerSincronizar.
 */
package com.quanevel.app.database;

import static org.junit.Assert.assertEquals;

import com.quanevel.app.entity.Incidencia;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class IncidenciaControllerTest {

    @Test
    public void insertarYActualizarGuardanLaFechaDeSiembra() throws Exception {
        IncidenciaController controller = new IncidenciaController(RuntimeEnvironment.getApplication());
        Incidencia incidencia = new Incidencia();
        // The id under which the row is read back after each write.
        incidencia.setId(100000);
        incidencia.setInc_lot_id(7);
        incidencia.setInc_fecha_siembra("2026-10-01");
        incidencia.setInc_fecha_alta("2026-12-17 10:00:00");
        incidencia.setInc_estado(DatabaseHelper.INSERTAR);
        incidencia.setIncidenciaIncidenciaTipos(new ArrayList<>());
        controller.insertar(incidencia);

        assertEquals("2026-10-01", controller.obtenerById(100000).getInc_fecha_siembra());

        incidencia.setInc_estado(DatabaseHelper.ELIMINAR);
        controller.actualizar(incidencia);
        Incidencia guardada = controller.obtenerById(100000);
        assertEquals(DatabaseHelper.ELIMINAR, guardada.getInc_estado());
        assertEquals("2026-10-01", guardada.getInc_fecha_siembra());
        // The only incidencia this test stores is the one now marked ELIMINAR, and
        // obtenerSincronizar returns one row.
        assertEquals(1, controller.obtenerSincronizar().size());
    }
}
