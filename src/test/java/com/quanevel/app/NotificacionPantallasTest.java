package com.quanevel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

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

@RunWith(RobolectricTestRunner.class)
public class NotificacionPantallasTest {

    private ServidorStandIn servidor;

    @After
    public void detener() {
        if (servidor != null) servidor.detener();
    }

    private RecyclerView lista(Activity a) {
        shadowOf(Looper.getMainLooper()).idle();
        return a.findViewById(R.id.recyclerView);
    }

    private String texto(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private void recordatorio(long id, long incId, String fecha) {
        Notificacion n = new Notificacion();
        n.setId(id);
        n.setNot_inc_id(incId);
        n.setNot_comentario("Recordatorio " + id);
        n.setNot_fecha_ejecucion(fecha);
        n.setNot_fecha_alta("2024-03-01 08:00:00");
        new NotificacionController(RuntimeEnvironment.getApplication()).insertar(n);
    }

    @Test
    public void porCampoLoteListaYDetalle() throws Exception {
        servidor = Escenario.iniciarServidor();
        Escenario.sesionSincronizada();
        recordatorio(100000, 1, "2024-03-10 08:00:00");
        recordatorio(100001, 2, "2024-03-11 08:00:00");

        NotificacionCampoActivity campos = Robolectric.buildActivity(NotificacionCampoActivity.class).setup().get();
        assertEquals(1, lista(campos).getChildCount());
        lista(campos).getChildAt(0).performClick();
        Intent aLotes = shadowOf(campos).getNextStartedActivity();
        assertEquals(1, aLotes.getLongExtra("idCampo", 0));

        NotificacionLoteActivity lotes = Robolectric.buildActivity(NotificacionLoteActivity.class, aLotes).setup().get();
        assertEquals(2, lista(lotes).getChildCount());
        RecyclerView.ViewHolder norte = null;
        for (int i = 0; i < 2; i++) {
            RecyclerView.ViewHolder h = lista(lotes).findViewHolderForAdapterPosition(i);
            if (((TextView) h.itemView.findViewById(R.id.lblNombre)).getText().toString().equals("Lote Norte")) norte = h;
        }
        assertEquals("2 notificaciones", ((TextView) norte.itemView.findViewById(R.id.lblCantidadNotificaciones)).getText().toString());
        norte.itemView.performClick();
        Intent aLista = shadowOf(lotes).getNextStartedActivity();
        assertEquals(NotificacionesActivity.class.getName(), aLista.getComponent().getClassName());

        NotificacionesActivity notificaciones = Robolectric.buildActivity(NotificacionesActivity.class, aLista).setup().get();
        assertEquals(2, lista(notificaciones).getChildCount());

        // A row opens the detail with these extras (NotificacionesActivityTest); the server's reminder:
        Intent aDetalle = new Intent(notificaciones, NotificacionActivity.class).putExtra("idNotificacion", 1L).putExtra("desdeListado", true);
        NotificacionActivity detalle = Robolectric.buildActivity(NotificacionActivity.class, aDetalle).setup().get();
        assertEquals("Volver a monitorear", texto(detalle, R.id.lblAnotacion));
        assertEquals("La Esperanza", texto(detalle, R.id.lblCampo));
        assertEquals("Lote Norte", texto(detalle, R.id.lblLote));
        assertEquals("Chinches en la cabecera", texto(detalle, R.id.lblComentario));
        // Opened from the list, back returns to it.
        detalle.onBackPressed();
        assertTrue(detalle.isFinishing());
        assertNull(shadowOf(detalle).getNextStartedActivity());

        // A campo with no lotes with notifications: its lotes screen leaves at once.
        NotificacionLoteActivity vacio = Robolectric.buildActivity(NotificacionLoteActivity.class,
                new Intent(campos, NotificacionLoteActivity.class).putExtra("idCampo", 2L)).setup().get();
        assertTrue(vacio.isFinishing());
    }

    @Test
    public void notificacionGeneral() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, NotificacionGeneralActivity.class).putExtra("titulo", "Lluvias").putExtra("mensaje", "Se esperan 40 mm");
        NotificacionGeneralActivity general = Robolectric.buildActivity(NotificacionGeneralActivity.class, intent).setup().get();
        assertEquals("Lluvias", texto(general, R.id.lblTitulo));
        assertEquals("Se esperan 40 mm", texto(general, R.id.lblMensaje));
        general.onBackPressed();
        assertEquals(CampoActivity.class.getName(), shadowOf(general).getNextStartedActivity().getComponent().getClassName());
        assertTrue(general.isFinishing());
    }
}
