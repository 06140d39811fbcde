/*
 * Robolectric tests of the notification screens. They cover browsing reminders from campo to lote
 * to list to detail, opening a detail whose row no longer exists, and a general notification built
 * from a Firebase topic message. Tests that need data start the server and a synced session
 * themselves, and detener stops only a server that was started. recordatorio inserts reminder rows
 * straight into the local database before any screen is built. lista idles the main looper first
 * so that adapters have bound their rows before they are read.
 */
package com.quanevel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.Process;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.quanevel.app.database.DatabaseHelper;
import com.quanevel.app.database.IncidenciaController;
import com.quanevel.app.database.NotificacionController;
import com.quanevel.app.entity.Incidencia;
import com.quanevel.app.entity.Notificacion;
import com.quanevel.stub.ServidorStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NotificacionPantallasTest {

    private ServidorStandIn servidor;

    @After
    public void detener() {
        // servidor stays null in the Firebase test, which never starts a server, hence the check.
        if (servidor != null) servidor.detener();
    }

    /**
     * Idles the main looper on every call, so rows bound since the last lookup are present before
     * the RecyclerView is returned.
     */
    private RecyclerView lista(Activity a) {
        shadowOf(Looper.getMainLooper()).idle();
        return a.findViewById(R.id.recyclerView);
    }

    private String texto(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Inserts a reminder for incidencia incId with a fixed creation time. Its comment is
     * "Recordatorio " plus the id; for example, id 100001 gives "Recordatorio 100001".
     */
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
        // Adds two reminders, on incidencias 1 and 2, on top of the synced data. The assertions
        // below then expect one campo row and two lote rows.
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
        // No row order is assumed in the lotes list. Both positions are scanned, and the holder
        // titled "Lote Norte" is kept.
        for (int i = 0; i < 2; i++) {
            RecyclerView.ViewHolder h = lista(lotes).findViewHolderForAdapterPosition(i);
            if (((TextView) h.itemView.findViewById(R.id.lblNombre)).getText().toString().equals("Lote Norte")) norte = h;
        }
        assertEquals("2 notificaciones", ((TextView) norte.itemView.findViewById(R.id.lblCantidadNotificaciones)).getText().toString());
        norte.itemView.performClick();
        Intent aLista = shadowOf(lotes).getNextStartedActivity();
        assertEquals(NotificacionesActivity.class.getName(), aLista.getComponent().getClassName());

        NotificacionesActivity notificaciones = Robolectric.buildActivity(NotificacionesActivity.class, aLista).setup().get();
        // The list opened for Lote Norte must show two rows, matching the "2 notificaciones" count
        // on its lote row.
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
        // With desdeListado set, back only finishes the detail and starts no other screen.
        assertTrue(detalle.isFinishing());
        assertNull(shadowOf(detalle).getNextStartedActivity());

        // A campo with no lotes with notifications: its lotes screen leaves at once.
        NotificacionLoteActivity vacio = Robolectric.buildActivity(NotificacionLoteActivity.class,
                new Intent(campos, NotificacionLoteActivity.class).putExtra("idCampo", 2L)).setup().get();
        assertTrue(vacio.isFinishing());

        // Lote Sur's incidencia swiped away: its reminder keeps the lote listed, with none of its
        // own; a highlighted row recycled for it is white again.
        Incidencia sur = new IncidenciaController(campos).obtenerById(2);
        sur.setInc_estado(DatabaseHelper.ELIMINAR);
        new IncidenciaController(campos).actualizar(sur);
        RecyclerView.Adapter adapter = lista(Robolectric.buildActivity(NotificacionLoteActivity.class, aLotes).setup().get()).getAdapter();
        // A single holder is rebound to positions 0, 1, 0 and 1, so a row first bound for one lote
        // is reused for the other. Whenever it shows "0 notificaciones", its background must be
        // the white color, with no highlight left over from the earlier bind.
        RecyclerView.ViewHolder fila = adapter.createViewHolder(lista(lotes), 0);
        for (int p : new int[]{0, 1, 0, 1}) {
            adapter.onBindViewHolder(fila, p);
            if (((TextView) fila.itemView.findViewById(R.id.lblCantidadNotificaciones)).getText().toString().equals("0 notificaciones"))
                assertEquals(campos.getColor(R.color.md_white_1000), ((ColorDrawable) fila.itemView.getBackground()).getColor());
        }
    }

    @Test
    public void tocarLaImagenDeUnaNotificacionQueYaNoEsta() throws Exception {
        // Tapping the image must start no activity when the notification id finds no row.
        servidor = Escenario.iniciarServidor();
        Escenario.sesionSincronizada();
        // A tray reminder of a local row (100000) that a sync has since replaced with the server's rows.
        NotificacionActivity detalle = Robolectric.buildActivity(NotificacionActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                NotificacionActivity.class).putExtra("idNotificacion", 100000L)).setup().get();
        detalle.findViewById(R.id.imagen).performClick();
        assertNull(shadowOf(detalle).getNextStartedActivity());
    }

    @Test
    public void notificacionGeneralDesdeUnMensajeDeNews() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The app's process is in the background, so Firebase posts the message in the tray.
        ActivityManager.RunningAppProcessInfo proceso = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), Process.myPid(), null);
        proceso.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        // The process list is replaced with this single entry, so it is the only process the
        // library sees.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(proceso));
        // The gcm.n.* keys carry the displayed notification: its title, its body and the click
        // action that becomes the tray intent's action. titulo and mensaje are the extras the
        // general screen shows.
        Intent mensaje = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("from", "/topics/news")
                .putExtra("gcm.n.e", "1").putExtra("gcm.n.title", "Lluvias").putExtra("gcm.n.body", "Se esperan 40 mm")
                .putExtra("gcm.n.click_action", "com.quanevel.app.NOTIFICACION_GENERAL")
                .putExtra("titulo", "Lluvias").putExtra("mensaje", "Se esperan 40 mm");
        Robolectric.setupService(FirebaseMessagingService.class).handleIntent(mensaje);

        List<Notification> bandeja = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals(1, bandeja.size());
        // The tray entry's PendingIntent is unwrapped to its saved intent. Resolving it through
        // the package manager checks that the click action maps to NotificacionGeneralActivity.
        Intent alTocar = shadowOf(bandeja.get(0).contentIntent).getSavedIntent();
        ActivityInfo pantalla = app.getPackageManager().resolveActivity(alTocar, 0).activityInfo;
        assertEquals(NotificacionGeneralActivity.class.getName(), pantalla.name);
        NotificacionGeneralActivity general = Robolectric.buildActivity(NotificacionGeneralActivity.class, alTocar).setup().get();
        assertEquals("Lluvias", texto(general, R.id.lblTitulo));
        assertEquals("Se esperan 40 mm", texto(general, R.id.lblMensaje));
        // Back from a general notification starts CampoActivity and finishes the general screen.
        general.onBackPressed();
        assertEquals(CampoActivity.class.getName(), shadowOf(general).getNextStartedActivity().getComponent().getClassName());
        assertTrue(general.isFinishing());
    }
}
