/*
 * Tests LoteActivity's list of lotes with their layer and image counts and clicks, the rain dialog
 * with the local ids given to new rains, and RegistroLluviaActivity's grouping by campo and year.
 * Unlike IncidenciasTest, the setup only starts the server; each test calls sesionSincronizada
 * itself, which lets the registro test open its screen first with no data. Rows are found by their
 * visible text through CampoActivityTest's fila and texto helpers.
 */
package com.quanevel.app;

import static com.quanevel.app.CampoActivityTest.fila;
import static com.quanevel.app.CampoActivityTest.texto;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.quanevel.app.database.LluviaController;
import com.quanevel.app.database.LoteController;
import com.quanevel.app.entity.Lluvia;
import com.quanevel.app.entity.Lote;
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

import java.util.ArrayList;
import java.util.List;

/** The lotes list, recording rain and the rain log, on the server's data after a sync. */
@RunWith(RobolectricTestRunner.class)
public class LoteLluviaTest {

    /**
     * Read when JUnit builds the test instance, which it does anew for every test method.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private ServidorStandIn servidor;

    @Before
    public void iniciar() throws Exception {
        servidor = Escenario.iniciarServidor();
    }

    @After
    public void detener() {
        servidor.detener();
    }

    /**
     * Opens the lotes list of one campo, passed as the long extra idCampo.
     */
    private LoteActivity lotesDe(long idCampo) {
        return Robolectric.buildActivity(LoteActivity.class, new Intent(app, LoteActivity.class).putExtra("idCampo", idCampo)).setup().get();
    }

    @Test
    public void lotesConCapasEImagenesAbrenSusCapas() throws Exception {
        Escenario.sesionSincronizada();
        // Lote 9 gets only a campo and a name, so it has neither layers nor images.
        Lote sinCapas = new Lote();
        sinCapas.setId(9);
        sinCapas.setLot_cam_id(1);
        sinCapas.setLot_nombre("Lote Bajo");
        new LoteController(app).insertar(sinCapas);
        LoteActivity activity = lotesDe(1);
        View decor = activity.getWindow().getDecorView();

        // Lote Norte: its KML layer and one Sentinel layer per evalscript (2); Lote Sur: the Sentinel ones.
        assertEquals("3 capas", texto(fila(decor, "Lote Norte"), R.id.lblCantidad));
        assertEquals("1 imagen", texto(fila(decor, "Lote Norte"), R.id.lblCantidadImagenes));
        assertEquals("2 capas", texto(fila(decor, "Lote Sur"), R.id.lblCantidad));
        assertEquals("Sin capas", texto(fila(decor, "Lote Bajo"), R.id.lblCantidad));

        fila(decor, "Lote Bajo").performClick();
        // The message for a lote without layers is polled for because it only appears after the
        // main looper runs.
        Escenario.esperar(() -> fila(decor, "Lote sin capas asignadas") != null);
        assertNotNull(fila(decor, "Lote sin capas asignadas"));
        // Lote Norte, which has layers, starts CapaGrupoActivity with the lote, its campo and the
        // title string resource as extras.
        fila(decor, "Lote Norte").performClick();
        Intent siguiente = shadowOf(activity).getNextStartedActivity();
        assertEquals(CapaGrupoActivity.class.getName(), siguiente.getComponent().getClassName());
        assertEquals(1L, siguiente.getLongExtra("idLote", 0));
        assertEquals(1L, siguiente.getLongExtra("idCampo", 0));
        assertEquals(R.string.capasImagenes, siguiente.getIntExtra("idTitleToolbar", 0));

        // A row of Lote Bajo (no images) recycled for Lote Norte shows its image count.
        RecyclerView lista = activity.findViewById(R.id.recyclerView);
        RecyclerView.ViewHolder reciclada = lista.getAdapter().createViewHolder(lista, 0);
        // Position 0 is Lote Bajo and position 1 Lote Norte; binding one holder to both checks
        // that a count hidden for the first is shown again for the second.
        lista.getAdapter().onBindViewHolder(reciclada, 0);
        lista.getAdapter().onBindViewHolder(reciclada, 1);
        assertEquals("1 imagen", texto(reciclada.itemView, R.id.lblCantidadImagenes));
        assertEquals(View.VISIBLE, reciclada.itemView.findViewById(R.id.lblCantidadImagenes).getVisibility());
    }

    /**
     * Reuses the dialog when a refused value left it open; otherwise, including when no dialog
     * exists yet and getLatestDialog returns null, it opens one from the rain menu item. It types
     * the value, presses the positive button and returns the dialog so the caller can check
     * whether it closed.
     */
    private MaterialDialog registrarLluvia(LoteActivity activity, String valor) {
        MaterialDialog dialogo = (MaterialDialog) ShadowDialog.getLatestDialog();
        if (dialogo == null || !dialogo.isShowing()) {
            activity.onOptionsItemSelected(new RoboMenuItem(R.id.ic_rain));
            dialogo = (MaterialDialog) ShadowDialog.getLatestDialog();
        }
        ((TextView) dialogo.getCustomView().findViewById(R.id.txtValorLluvia)).setText(valor);
        dialogo.getActionButton(DialogAction.POSITIVE).performClick();
        return dialogo;
    }

    @Test
    public void registraLluviasConIdsLocalesYRechazaUnNumeroMalo() throws Exception {
        Escenario.sesionSincronizada();
        LoteActivity activity = lotesDe(1);

        // A non-numeric value keeps the dialog open, and the toast quotes it back.
        MaterialDialog dialogo = registrarLluvia(activity, "doce");
        assertTrue(dialogo.isShowing());
        assertTrue(ShadowToast.getTextOfLatestToast().contains("doce"));
        assertFalse(registrarLluvia(activity, "12").isShowing());
        // The dialog closed after 12, so this call opens a new one.
        registrarLluvia(activity, "7");
        View decor = activity.getWindow().getDecorView();
        Escenario.esperar(() -> fila(decor, "Se registró la lluvia en el campo.") != null);
        assertNotNull(fila(decor, "Se registró la lluvia en el campo."));

        // The server's rains keep ids 1 and 2; the first local one gets 100000, the next max + 1.
        List<String> lluvias = new ArrayList<>();
        for (Lluvia lluvia : new LluviaController(app).obtenerByCampoId(1)) {
            lluvias.add(lluvia.getId() + ":" + lluvia.getLlu_registro_mm() + "mm:" + lluvia.getLlu_estado());
        }
        // The server's rains 1 and 2 have estado 0; the local ones have estado 1, 12 mm getting
        // 100000 and 7 mm the next id, 100000 + 1 = 100001. The refused "doce" left no row.
        assertEquals("[1:25mm:0, 2:12mm:0, 100000:12mm:1, 100001:7mm:1]", lluvias.toString());
    }

    @Test
    public void registroAgrupaLasLluviasPorCampoYAnioConSusSumas() throws Exception {
        // Opened before any session or sync, the screen shows its empty layout.
        RegistroLluviaActivity vacio = Robolectric.buildActivity(RegistroLluviaActivity.class).setup().get();
        assertEquals(View.VISIBLE, vacio.findViewById(R.id.layoutSinRain).getVisibility());

        Escenario.sesionSincronizada();
        // Alternating date and millimetres for campo 2, El Ombú; since i steps by 2, the ids are
        // 100000, 100002 and 100004.
        String[] ombu = {"2023-03-01 09:00:00", "30", "2024-05-02 09:00:00", "10", "2024-11-20 09:00:00", "5"};
        for (int i = 0; i < ombu.length; i += 2) {
            Lluvia lluvia = new Lluvia();
            lluvia.setId(100000 + i);
            lluvia.setLlu_cam_id(2);
            lluvia.setLlu_fecha_alta(ombu[i]);
            lluvia.setLlu_registro_mm(Integer.parseInt(ombu[i + 1]));
            new LluviaController(app).insertar(lluvia);
        }
        RegistroLluviaActivity activity = Robolectric.buildActivity(RegistroLluviaActivity.class).setup().get();
        ExpandableListView lista = activity.findViewById(R.id.expandableList);
        ExpandableListAdapter adapter = lista.getExpandableListAdapter();

        List<String> grupos = new ArrayList<>();
        for (int i = 0; i < adapter.getGroupCount(); i++) {
            View grupo = adapter.getGroupView(i, false, null, lista);
            // Whitespace runs are collapsed so the assertion does not depend on layout spacing
            // between name and value.
            grupos.add((texto(grupo, R.id.lblNombre) + ": " + texto(grupo, R.id.lblValor)).replaceAll("\\s+", " "));
        }
        // La Esperanza's two rains from the server fell in 2024 (25 + 12 mm).
        assertEquals("[La Esperanza : 37mm en 2024, El Ombú : 15mm en 2024, El Ombú : 30mm en 2023]", grupos.toString());
        // Child 0 of group 1, El Ombú in 2024, is the 20 November rain of 5 mm, not the 10 mm one
        // of May, so within a group the newest rain comes first.
        assertEquals("5mm", texto(adapter.getChildView(1, 0, false, null, lista), R.id.lblValor));
        assertEquals("20/11/2024", texto(adapter.getChildView(1, 0, false, null, lista), R.id.lblFecha));
    }
}
