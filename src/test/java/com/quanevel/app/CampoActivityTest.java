/*
 * Robolectric tests for the campos screen. Each test gets a fresh stub server and default settings
 * from iniciar, and detener stops the server. fila and texto let tests find list rows by the text
 * they show and read labels inside them; the other test classes reuse them too. The tests cover
 * the empty view and then the list after a synced session, a row click on a campo with and without
 * lotes, each drawer entry, the storage-permission rationale and its denial, and a list that fills
 * in after a sync from the menu.
 */
package com.quanevel.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.quanevel.app.database.AjustesController;
import com.quanevel.stub.ServidorStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The campos list and its drawer, and the storage permission the sync asks for. */
@RunWith(RobolectricTestRunner.class)
public class CampoActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private ServidorStandIn servidor;

    @Before
    public void iniciar() throws Exception {
        servidor = Escenario.iniciarServidor();
        new AjustesController(app).insertarPorDefecto();
    }

    @After
    public void detener() {
        servidor.detener();
    }

    /** The list row (or drawer row, shown or not) that shows this text, the text itself outside lists, or null. */
    static View fila(View vista, String texto) {
        // contentEquals compares against the CharSequence, so styled text matches when its
        // characters match.
        if (vista instanceof TextView && texto.contentEquals(((TextView) vista).getText())) {
            View fila = vista;
            while (fila.getParent() instanceof View && !(fila.getParent() instanceof RecyclerView)) fila = (View) fila.getParent();
            // If no RecyclerView was found on the way up, the matched TextView itself is returned,
            // not the window root.
            return fila.getParent() instanceof RecyclerView ? fila : vista;
        }
        // Depth-first search in child order, so the first matching view in that order wins.
        if (vista instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) vista).getChildCount(); i++) {
                View hallada = fila(((ViewGroup) vista).getChildAt(i), texto);
                if (hallada != null) return hallada;
            }
        }
        return null;
    }

    /**
     * The id must name a TextView inside fila; the caller passes a row from fila.
     */
    static String texto(View fila, int id) {
        return ((TextView) fila.findViewById(id)).getText().toString();
    }

    @Test
    public void camposConSusLotesAbrenLotesYElMenuAbreCadaPantalla() throws Exception {
        CampoActivity sinDatos = Robolectric.buildActivity(CampoActivity.class).setup().get();
        // Before any session is synced there are no campos, so the empty view must appear.
        Escenario.esperar(() -> sinDatos.findViewById(R.id.layoutSinCampos).isShown());
        assertEquals(View.VISIBLE, sinDatos.findViewById(R.id.layoutSinCampos).getVisibility());

        // The second activity is built after the sync, so it loads the synced campos.
        Escenario.sesionSincronizada();
        CampoActivity activity = Robolectric.buildActivity(CampoActivity.class).setup().get();
        View decor = activity.getWindow().getDecorView();
        Escenario.esperar(() -> fila(decor, "La Esperanza") != null);
        assertEquals("2 lotes", texto(fila(decor, "La Esperanza"), R.id.lblCantidad));
        assertEquals("Sin lotes", texto(fila(decor, "El Ombú"), R.id.lblCantidad));

        fila(decor, "El Ombú").performClick();
        Escenario.esperar(() -> fila(decor, "Campo sin lotes asignados") != null);
        assertNotNull(fila(decor, "Campo sin lotes asignados"));
        // getNextStartedActivity removes the intent it returns, so null here proves the click on a
        // campo with no lotes started nothing.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        fila(decor, "La Esperanza").performClick();
        // 0 is the default when the extra is missing, so 1 proves the campo id was passed.
        assertEquals(1L, shadowOf(activity).getNextStartedActivity().getLongExtra("idCampo", 0));

        String[][] opciones = {{"Registro de lluvias", RegistroLluviaActivity.class.getName()},
                {"Nueva incidencia", NuevaIncidenciaActivity.class.getName()},
                {"Mis incidencias", IncidenciaCampoActivity.class.getName()},
                {"Notificaciones", NotificacionCampoActivity.class.getName()},
                {"Ajustes", AjusteActivity.class.getName()}};
        // Each check removes the intent it reads, so every drawer row is matched only against the
        // screen its own click started.
        for (String[] opcion : opciones) {
            fila(decor, opcion[0]).performClick();
            assertEquals(opcion[1], shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void explicaElPermisoDeEscrituraAntesDePedirlo() {
        CampoActivity activity = Robolectric.buildActivity(CampoActivity.class).setup().get();
        // Making the rationale due causes the dispatcher to show the explanation dialog before it
        // asks.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        // What obtenerDatosSincronizar runs below API 33 (Robolectric runs API 35 here).
        CampoActivityPermissionsDispatcher.obtenerDatosSincronizarForAPI32WithPermissionCheck(activity);

        MaterialDialog dialogo = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.permiso_escribir_datos_pedido), dialogo.getContentView().getText().toString());
        // Accepting the explanation is what sends the actual permission request, checked on the
        // next line.
        dialogo.getActionButton(DialogAction.POSITIVE).performClick();
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // Sends back a denial for the same request code the activity used, which leads to the
        // denial toast.
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(activity.getString(R.string.permiso_escribir_datos_denegar), ShadowToast.getTextOfLatestToast());
    }

    /** A sync that brings campos after one that brought none shows the list, not the empty view. */
    @Test
    public void unaSincronizacionConCamposMuestraLaListaTrasLaVacia() throws Exception {
        CampoActivity activity = Robolectric.buildActivity(CampoActivity.class).setup().get();
        Escenario.esperar(() -> activity.findViewById(R.id.layoutSinCampos).isShown());
        Escenario.sesionSincronizada();
        // Starts a sync from the menu on a screen that already showed the empty view, so the test
        // covers switching from that view to the list.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_sincronizar));
        Escenario.esperar(() -> fila(activity.getWindow().getDecorView(), "La Esperanza") != null);
        // Both visibilities are checked, so a stale empty view over a full list would fail.
        assertEquals(View.GONE, activity.findViewById(R.id.layoutSinCampos).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.recyclerView).getVisibility());
    }
}
