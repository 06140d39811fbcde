/*
 * Drives CampoActivity and ServiceSincronizar under Robolectric against the server Escenario
 * starts, with a synced session set up before each test. State is read back through shadows:
 * scheduled alarms from ShadowAlarmManager, dialogs from ShadowDialog and started activities from
 * ShadowActivity. Stored campos are read through CampoController. The tests cover the sync on the
 * activity's start, the offline message, an alarm-triggered sync that replaces rows but skips
 * files already present, logging out through the drawer, and the storage-permission path with
 * SDK_INT forced below 33.
 */
package com.quanevel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.quanevel.app.database.CampoController;
import com.quanevel.app.database.DatabaseHelper;
import com.quanevel.app.entity.Campo;
import com.quanevel.app.service.ServiceNotificacionSentinel;
import com.quanevel.app.service.ServiceNotificaciones;
import com.quanevel.app.service.ServiceSincronizar;
import com.quanevel.app.session.SessionManager;
import com.quanevel.app.util.Helper;
import com.quanevel.stub.ServidorStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Sync and log out, CampoActivity's alarms and its storage permission below API 33. */
@RunWith(RobolectricTestRunner.class)
public class SincronizacionTest {

    private ServidorStandIn servidor;
    private Application app;

    @Before
    public void iniciar() throws Exception {
        servidor = Escenario.iniciarServidor();
        app = RuntimeEnvironment.getApplication();
        Escenario.sesionSincronizada();
    }

    @After
    public void detener() {
        servidor.detener();
    }

    /**
     * The number of rows CampoController returns, used as the count of stored campos.
     */
    private int campos() throws Exception {
        return new CampoController(app).obtenerTodos().size();
    }

    /**
     * Depth-first search from vista for the first TextView whose text equals texto exactly. It
     * returns null when nothing in the tree matches.
     */
    private static View vistaConTexto(View vista, String texto) {
        if (vista instanceof TextView && texto.contentEquals(((TextView) vista).getText())) {
            return vista;
        }
        // The instanceof test in the loop condition ends the loop at once for leaf views, so the
        // cast is made only on ViewGroups.
        for (int i = 0; vista instanceof ViewGroup && i < ((ViewGroup) vista).getChildCount(); i++) {
            View encontrada = vistaConTexto(((ViewGroup) vista).getChildAt(i), texto);
            if (encontrada != null) {
                return encontrada;
            }
        }
        return null;
    }

    /**
     * Collects the intents behind every scheduled alarm; each alarm must wrap a service
     * PendingIntent, or the assertion fails the test.
     */
    private List<Intent> alarmas() {
        List<Intent> intents = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarma : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            assertTrue(shadowOf(alarma.operation).isServiceIntent());
            intents.add(shadowOf(alarma.operation).getSavedIntent());
        }
        return intents;
    }

    /** Sync from CampoActivity: its start syncs and lists the server's campos; the menu action offline shows a snackbar. */
    @Test
    public void abrirLosCamposSincronizaYSinConexionAvisa() throws Exception {
        // Clears local data first, so the two items counted below can only come from the sync on
        // start.
        DatabaseHelper.getInstance(app).eliminarTodo(false);
        CampoActivity activity = Robolectric.buildActivity(CampoActivity.class).setup().get();
        RecyclerView lista = activity.findViewById(R.id.recyclerView);
        // Polls with Escenario.esperar until the adapter is set, because the list is filled after
        // setup returns.
        Escenario.esperar(() -> lista.getAdapter() != null);
        assertEquals(2, lista.getAdapter().getItemCount());

        // The sync, reminder and Sentinel alarms start their services.
        List<String> servicios = new ArrayList<>();
        for (Intent intent : alarmas()) {
            servicios.add(intent.getComponent().getClassName());
        }
        assertTrue(servicios.contains(ServiceSincronizar.class.getName()));
        assertTrue(servicios.contains(ServiceNotificaciones.class.getName()));
        assertTrue(servicios.contains(ServiceNotificacionSentinel.class.getName()));

        // A null active network makes the activity see no connection when the sync action is
        // chosen.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_sincronizar));
        // Idling the main looper runs the posted work that shows the message, so its text is in
        // the view tree when searched.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(vistaConTexto(activity.getWindow().getDecorView(), "¡Sin conexión a internet!") != null);
    }

    /**
     * Sync by the alarm: the alarm's intent runs ServiceSincronizar, whose sync replaces local data
     * with the server's and downloads only the files that are missing.
     */
    @Test
    public void laAlarmaSincronizaReemplazandoDatosYBajandoSoloArchivosFaltantes() throws Exception {
        Robolectric.buildActivity(CampoActivity.class).setup();
        // Waits for the three alarms the activity schedules. The loop then keeps the intent aimed
        // at ServiceSincronizar, which stays null if no alarm targets it.
        Escenario.esperar(() -> alarmas().size() == 3);
        Intent alarmaSincronizar = null;
        for (Intent intent : alarmas()) {
            if (intent.getComponent().getClassName().equals(ServiceSincronizar.class.getName())) {
                alarmaSincronizar = intent;
            }
        }
        // A campo with id 99 that the server does not return; its absence after the sync shows
        // local rows are replaced rather than merged.
        Campo viejo = new Campo();
        viejo.setId(99);
        viejo.setCam_nombre("Campo vendido");
        new CampoController(app).insertar(viejo);
        // The path is built by string concatenation, so the helper's directory must already end
        // with a separator.
        File kml = new File(Helper.getExternalStorageDirectory(app) + "KML/1_1_1.kmz");
        // Pre-writes the kmz with known bytes; the content check later proves the sync did not
        // download it again.
        Files.write(kml.toPath(), "ya descargado".getBytes());
        File imagen = new File(Helper.getExternalStorageDirectory(app) + "Imagen/1_1_1.jpg");
        // Deleting the image makes it the missing file the sync must fetch; assertTrue fails if
        // there was no file to delete.
        assertTrue(imagen.delete());

        // Runs the service with the exact intent the alarm holds, then waits until the image file
        // has content.
        Robolectric.buildIntentService(ServiceSincronizar.class, alarmaSincronizar).create().handleIntent();
        Escenario.esperar(() -> imagen.length() > 0);

        List<String> nombres = new ArrayList<>();
        for (Campo campo : new CampoController(app).obtenerTodos()) {
            nombres.add(campo.getCam_nombre());
        }
        assertEquals(2, nombres.size());
        assertFalse(nombres.contains("Campo vendido"));
        assertEquals("ya descargado", new String(Files.readAllBytes(kml.toPath())));
        assertTrue(imagen.length() > 0);
    }

    /** Log out: drawer "Cerrar sesión", confirm, everything wiped, back to a login screen that stays. */
    @Test
    public void cerrarSesionBorraTodoYVuelveAlInicio() throws Exception {
        CampoActivity activity = Robolectric.buildActivity(CampoActivity.class).setup().get();
        Escenario.esperar(() -> ((RecyclerView) activity.findViewById(R.id.recyclerView)).getAdapter() != null);
        View pantalla = activity.getWindow().getDecorView();
        // Measures and lays out the decor view at 1080 by 1920, so the drawer's rows are bound and
        // can be found by their text.
        pantalla.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        pantalla.layout(0, 0, 1080, 1920);
        View opcion = vistaConTexto(pantalla, "Cerrar sesión");
        // Climbs from the matched TextView to the row that is a direct child of the RecyclerView,
        // and clicks that row.
        while (!(opcion.getParent() instanceof RecyclerView)) {
            opcion = (View) opcion.getParent();
        }
        opcion.performClick();
        // Advances the main looper by one second so the confirmation dialog exists before it is
        // fetched.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();

        assertTrue(activity.isFinishing());
        assertFalse(SessionManager.isLogged());
        assertEquals(0, campos());
        // Logging out also removes the KML folder from external storage.
        assertFalse(new File(Helper.getExternalStorageDirectory(app) + "KML").exists());
        Intent siguiente = shadowOf(activity).getNextStartedActivity();
        assertEquals(IniciarSesionMainActivity.class.getName(), siguiente.getComponent().getClassName());
        IniciarSesionMainActivity login = Robolectric.buildActivity(IniciarSesionMainActivity.class, siguiente).setup().get();
        Intent despues = shadowOf(login).getNextStartedActivity();
        // Passes only when the login screen started nothing else, or only the system permission
        // request.
        assertTrue(despues == null || PackageManager.ACTION_REQUEST_PERMISSIONS.equals(despues.getAction()));
    }

    /** The storage permission on CampoActivity below API 33: rationale dialog, system prompt, and the sync once granted. */
    @Test
    public void debajoDeApi33PideElPermisoDeAlmacenamientoAntesDeSincronizar() throws Exception {
        // Saves the real SDK_INT so the finally block can restore it, because the static field
        // outlives this test.
        int sdk = Build.VERSION.SDK_INT;
        // S_V2 is API 32, the last level below 33, which makes the activity take the
        // storage-permission path.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.S_V2);
        try {
            DatabaseHelper.getInstance(app).eliminarTodo(false);
            // With the rationale flag true, the activity shows its own explanation dialog before
            // the system prompt.
            shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
            CampoActivity activity = Robolectric.buildActivity(CampoActivity.class).setup().get();
            MaterialDialog dialogo = (MaterialDialog) ShadowDialog.getLatestDialog();
            assertEquals(app.getString(R.string.permiso_escribir_datos_pedido), dialogo.getContentView().getText().toString());

            dialogo.getActionButton(DialogAction.POSITIVE).performClick();
            ShadowActivity.PermissionsRequest pedido = shadowOf(activity).getLastRequestedPermission();
            assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, pedido.requestedPermissions[0]);
            // No campos yet, because the sync has not run before the permission is granted.
            assertEquals(0, campos());
            // Grants the permission in the shadow application first, so any check made while
            // handling the result sees it as held.
            shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            activity.onRequestPermissionsResult(pedido.requestCode, pedido.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
            Escenario.esperar(() -> ((RecyclerView) activity.findViewById(R.id.recyclerView)).getAdapter() != null);
            assertEquals(2, campos());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }
}
