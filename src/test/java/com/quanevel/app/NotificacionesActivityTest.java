/*
 * Checks that the notifications list for lote 1 shows the single reminder held in the synced data,
 * and that tapping it opens the detail with that reminder's id and the desdeListado flag. The
 * expected count and id come from a controller query made before the screen is built, so the list
 * is compared against the database rather than against a fixed id.
 */
package com.quanevel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import com.quanevel.app.database.NotificacionController;
import com.quanevel.app.entity.Notificacion;
import com.quanevel.stub.ServidorStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NotificacionesActivityTest {

    private ServidorStandIn servidor;

    @After
    public void detener() {
        servidor.detener();
    }

    @Test
    public void listaDelLoteAbreElDetalle() throws Exception {
        servidor = Escenario.iniciarServidor();
        Escenario.sesionSincronizada();
        // The stand-in's lote 1 has one incidencia with a notificacion.
        List<Notificacion> delLote = new NotificacionController(RuntimeEnvironment.getApplication()).obtenerByLoteId(1, null, null, -1);
        assertEquals(1, delLote.size());

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NotificacionesActivity.class);
        intent.putExtra("idLote", 1L);
        ActivityController<NotificacionesActivity> controller = Robolectric.buildActivity(NotificacionesActivity.class, intent).setup();
        NotificacionesActivity activity = controller.get();
        RecyclerView recyclerView = activity.findViewById(R.id.recyclerView);
        // A fixed 1000×2000 layout makes the RecyclerView create view holders.
        // findViewHolderForAdapterPosition finds none for rows that were never laid out.
        recyclerView.measure(0, 0);
        recyclerView.layout(0, 0, 1000, 2000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, recyclerView.getAdapter().getItemCount());

        recyclerView.findViewHolderForAdapterPosition(0).itemView.performClick();
        // Pops the intent started by the row click. The class name and both extras are then
        // checked on it.
        Intent detalle = shadowOf(activity).getNextStartedActivity();
        assertEquals(NotificacionActivity.class.getName(), detalle.getComponent().getClassName());
        assertEquals(delLote.get(0).getId(), detalle.getLongExtra("idNotificacion", 0));
        assertTrue(detalle.getBooleanExtra("desdeListado", false));
    }
}
