/*
 * Exercises the incidencias screens: the campo and lote lists with their counts, the list of one
 * lote with its filter dialog, swipe to delete with undo, the map and the detail screen, plus
 * IncidenciaController's lote query called directly. Each test starts from Escenario's server and
 * a synced session, then adds two local incidencias on lote 1 with crop 1, so Lote Norte's list
 * holds three rows, asserted newest first. The helpers lay a RecyclerView out at a fixed size so
 * its view holders exist, then read row texts. The main looper is idled after actions whose
 * effects are posted rather than run at once.
 */
package com.quanevel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.quanevel.app.database.DatabaseHelper;
import com.quanevel.app.database.IncidenciaController;
import com.quanevel.app.database.IncidenciaIncidenciaTipoController;
import com.quanevel.app.entity.Incidencia;
import com.quanevel.app.entity.IncidenciaIncidenciaTipo;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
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

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class IncidenciasTest {

    private ServidorStandIn servidor;
    private Application app;

    @Before
    public void iniciar() throws Exception {
        // The server has to be running and the app pointed at it before sesionSincronizada, whose
        // login and sync requests go to that server.
        servidor = Escenario.iniciarServidor();
        Escenario.sesionSincronizada();
        app = RuntimeEnvironment.getApplication();
        // Lote Norte already has the server's incidencia 1 (Soja, Chinche verde, 2024-01-15); two more of our own.
        incidencia(100000, 1, 1, "2024-03-10 08:00:00", 16, 0, "Roya en el bajo");
        // Ids from 100000 up keep these rows apart from the server's incidencia 1; tipos 16 and 10
        // are the ones the filter tests later select or leave out.
        incidencia(100001, 1, 1, "2024-05-20 17:45:00", 10, 0, "Yuyo en la loma");
    }

    @After
    public void detener() {
        servidor.detener();
    }

    /**
     * Shorthand for an incidencia with no image.
     */
    private void incidencia(long id, long lote, long cultivo, String alta, long tipo, int cantidad, String comentario) throws Exception {
        incidencia(id, lote, cultivo, alta, tipo, cantidad, comentario, null);
    }

    /**
     * Inserts the incidencia with an empty type list, then inserts its single
     * IncidenciaIncidenciaTipo row through its own controller, reusing the incidencia's id as both
     * the type row's id and its inc_id. Planting date and coordinates are the same for every row
     * made here.
     */
    private void incidencia(long id, long lote, long cultivo, String alta, long tipo, int cantidad, String comentario, String imagen) throws Exception {
        Incidencia inc = new Incidencia();
        inc.setId(id);
        inc.setInc_lot_id(lote);
        inc.setInc_cul_id(cultivo);
        inc.setInc_descripcion(comentario);
        inc.setInc_fecha_siembra("2023-11-01");
        inc.setInc_fecha_alta(alta);
        inc.setInc_lat(-33.893);
        inc.setInc_lng(-60.572);
        // INSERTAR is also the estado that deslizarBorraYDeshacerLaDevuelve expects back after
        // undoing a delete.
        inc.setInc_estado(DatabaseHelper.INSERTAR);
        inc.setInc_imagen(imagen);
        inc.setIncidenciaIncidenciaTipos(new ArrayList<>());
        new IncidenciaController(app).insertar(inc);
        IncidenciaIncidenciaTipo iit = new IncidenciaIncidenciaTipo();
        iit.setId(id);
        iit.setInc_id(id);
        iit.setTip_id(tipo);
        iit.setCantidad(cantidad);
        iit.setEstado(DatabaseHelper.INSERTAR);
        new IncidenciaIncidenciaTipoController(app).insertar(iit);
    }

    /**
     * measure(0, 0) passes UNSPECIFIED specs, and the layout into a 1080 by 3000 area makes the
     * RecyclerView bind holders for its rows; without a layout, findViewHolderForAdapterPosition
     * returns null and fila fails.
     */
    private static RecyclerView lista(Activity activity) {
        RecyclerView lista = activity.findViewById(R.id.recyclerView);
        lista.measure(0, 0);
        lista.layout(0, 0, 1080, 3000);
        return lista;
    }

    /**
     * Reads the text of one view of a laid-out row; a position with no bound holder throws a
     * NullPointerException instead of returning an empty string.
     */
    private static String fila(RecyclerView lista, int posicion, int id) {
        return ((TextView) lista.findViewHolderForAdapterPosition(posicion).itemView.findViewById(id)).getText().toString();
    }

    /**
     * Lays the list out again, so the result reflects the adapter after a filter or a swipe. Each
     * comment is followed by ";", so three rows give "a;b;c;" and an empty list gives "".
     */
    private static String comentarios(Activity activity) {
        RecyclerView lista = lista(activity);
        String comentarios = "";
        for (int i = 0; i < lista.getAdapter().getItemCount(); i++) comentarios += fila(lista, i, R.id.lblComentario) + ";";
        return comentarios;
    }

    /** The view with this id in the tree (a snackbar's text or action). */
    private static View buscar(View vista, int id) {
        // Depth-first search that returns the first match, the root itself included, or null when
        // nothing in the tree has the id.
        if (vista.getId() == id) return vista;
        if (vista instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) vista).getChildCount(); i++) {
                View v = buscar(((ViewGroup) vista).getChildAt(i), id);
                if (v != null) return v;
            }
        }
        return null;
    }

    /**
     * Opens the incidencias list of campo 1 and lote 1, Lote Norte, with both ids as long extras.
     */
    private IncidenciasActivity listaDelLoteNorte() {
        return Robolectric.buildActivity(IncidenciasActivity.class,
                new Intent(app, IncidenciasActivity.class).putExtra("idCampo", 1L).putExtra("idLote", 1L)).setup().get();
    }

    @Test
    public void camposConIncidenciasLuegoLotesLuegoLista() {
        // Each click's Intent is taken with getNextStartedActivity and used to build the next
        // activity, so the extras travel campo to lote to list as they do in the app.
        Activity campos = Robolectric.buildActivity(IncidenciaCampoActivity.class).setup().get();
        RecyclerView lista = lista(campos);
        assertEquals(1, lista.getAdapter().getItemCount()); // El Ombú has none
        assertEquals("La Esperanza", fila(lista, 0, R.id.lblNombre));
        assertEquals("2 lotes", fila(lista, 0, R.id.lblCantidad));
        // 4 is Lote Norte's 3 plus the 1 on the second lote asserted below.
        assertEquals("4 incidentes", fila(lista, 0, R.id.lblCantidadNotificaciones));
        lista.findViewHolderForAdapterPosition(0).itemView.performClick();

        Activity lotes = Robolectric.buildActivity(IncidenciaLoteActivity.class, shadowOf(campos).getNextStartedActivity()).setup().get();
        lista = lista(lotes);
        assertEquals(2, lista.getAdapter().getItemCount());
        assertEquals("Lote Norte", fila(lista, 0, R.id.lblNombre));
        // 3 is the server's incidencia 1 plus the two added in iniciar; the next line checks that
        // the singular form is used for a count of 1.
        assertEquals("3 incidencias", fila(lista, 0, R.id.lblCantidadNotificaciones));
        assertEquals("1 incidencia", fila(lista, 1, R.id.lblCantidadNotificaciones));
        lista.findViewHolderForAdapterPosition(0).itemView.performClick();

        Activity incidencias = Robolectric.buildActivity(IncidenciasActivity.class, shadowOf(lotes).getNextStartedActivity()).setup().get();
        lista = lista(incidencias);
        assertEquals("Yuyo en la loma;Roya en el bajo;Chinches en la cabecera;", comentarios(incidencias));
        assertEquals("(12) Chinche verde", fila(lista, 2, R.id.lblTipo));
        // The stored "2024-05-20 17:45:00" is shown as "20/05/2024 17:45hs".
        assertEquals("20/05/2024 17:45hs", fila(lista, 0, R.id.lblFecha));
    }

    /** A row that showed an incidencia without comment, recycled for one with a comment, shows it. */
    @Test
    public void filaRecicladaMuestraElComentario() throws Exception {
        // An empty comment dated 2024-06-01 becomes the newest row, so position 0 has no comment
        // and position 1, Yuyo en la loma, has one.
        incidencia(100002, 1, 1, "2024-06-01 12:00:00", 10, 0, "");
        RecyclerView lista = lista(listaDelLoteNorte());
        // One holder bound twice stands in for recycling; the second check fails for a bind that
        // hides the comment view but never shows it again.
        RecyclerView.ViewHolder fila = lista.getAdapter().createViewHolder(lista, 0);
        lista.getAdapter().onBindViewHolder(fila, 0);
        assertEquals(View.GONE, fila.itemView.findViewById(R.id.lblComentario).getVisibility());
        lista.getAdapter().onBindViewHolder(fila, 1);
        assertEquals(View.VISIBLE, fila.itemView.findViewById(R.id.lblComentario).getVisibility());
    }

    @Test
    public void filtroPorCultivoYTipoYPorFechas() {
        IncidenciasActivity incidencias = listaDelLoteNorte();
        incidencias.onOptionsItemSelected(new RoboMenuItem(R.id.action_filtrar));
        MaterialDialog filtro = (MaterialDialog) ShadowDialog.getLatestDialog();
        Spinner cultivo = filtro.getCustomView().findViewById(R.id.spinnerCultivo);
        Spinner tipo = filtro.getCustomView().findViewById(R.id.spinnerTipoIncidencia);
        cultivo.setSelection(1); // Soja
        // Idling lets the crop selection refill the type spinner before its item 3 is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Enfermedades", tipo.getAdapter().getItem(3).toString());
        tipo.setSelection(3);
        shadowOf(Looper.getMainLooper()).idle();
        filtro.getActionButton(DialogAction.POSITIVE).performClick();
        // Soja with Enfermedades leaves only tipo 16, Roya en el bajo; the crop 1 row with tipo 10
        // and the server's Chinche row drop out.
        assertEquals("Roya en el bajo;", comentarios(incidencias));

        // Dates: Limpiar, then a range that ends before it starts is refused and the dialog stays open.
        incidencias.onOptionsItemSelected(new RoboMenuItem(R.id.action_filtrar));
        filtro = (MaterialDialog) ShadowDialog.getLatestDialog();
        // The negative button clears the crop and type choice, which is why the date-only filter
        // below shows both local rows again.
        filtro.getActionButton(DialogAction.NEGATIVE).performClick();
        filtro.getCustomView().findViewById(R.id.lblFechaDesde).performClick();
        // elegirFecha takes zero-based months, so this is 10 March 2024 and the refused hasta is
        // 31 January.
        NuevaIncidenciaTest.elegirFecha(incidencias, 2024, 2, 10);
        filtro.getCustomView().findViewById(R.id.lblFechaHasta).performClick();
        NuevaIncidenciaTest.elegirFecha(incidencias, 2024, 0, 31);
        filtro.getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals("La fecha hasta tiene que ser mayor a la fecha desde", ShadowToast.getTextOfLatestToast());
        assertTrue(filtro.isShowing());
        filtro.getCustomView().findViewById(R.id.lblFechaHasta).performClick();
        NuevaIncidenciaTest.elegirFecha(incidencias, 2024, 4, 20);
        filtro.getActionButton(DialogAction.POSITIVE).performClick();
        // From 10/03 to 20/05 keeps Yuyo at 2024-05-20 17:45 and Roya at 2024-03-10 08:00, while
        // the server's 2024-01-15 row drops out.
        assertEquals("Yuyo en la loma;Roya en el bajo;", comentarios(incidencias)); // both end days included
    }

    @Test
    public void otroCultivoAlReabrirElFiltroNoTomaElTipoGuardado() throws Exception {
        incidencia(100002, 1, 2, "2024-06-01 12:00:00", 15, 0, "Cogollero en el maíz");
        IncidenciasActivity incidencias = listaDelLoteNorte();
        // The second pass selects Maíz without touching the type spinner; if the Enfermedades type
        // saved by the first pass carried over, the tipo 15 Maíz row would not be the result.
        for (int cultivo = 1; cultivo <= 2; cultivo++) { // Soja with Enfermedades, then Maíz
            incidencias.onOptionsItemSelected(new RoboMenuItem(R.id.action_filtrar));
            MaterialDialog filtro = (MaterialDialog) ShadowDialog.getLatestDialog();
            // Idling after the dialog opens lets it restore the saved filter into its spinners
            // before a selection overrides it.
            shadowOf(Looper.getMainLooper()).idle();
            ((Spinner) filtro.getCustomView().findViewById(R.id.spinnerCultivo)).setSelection(cultivo);
            shadowOf(Looper.getMainLooper()).idle();
            if (cultivo == 1) ((Spinner) filtro.getCustomView().findViewById(R.id.spinnerTipoIncidencia)).setSelection(3);
            shadowOf(Looper.getMainLooper()).idle();
            filtro.getActionButton(DialogAction.POSITIVE).performClick();
        }
        assertEquals("Cogollero en el maíz;", comentarios(incidencias));
    }

    @Test
    public void reglaDelFiltroPorLote() throws Exception {
        // Crop 5 and the row on lote 2 give a crop other than Soja and a row that a lote 1 query
        // must never return.
        incidencia(100002, 1, 5, "2024-06-01 12:00:00", 11, 0, "Rama negra sin cultivo");
        incidencia(100003, 2, 1, "2024-03-10 09:00:00", 16, 0, "Roya en el otro lote");
        IncidenciaController controller = new IncidenciaController(app);
        // Ninguno's Malezas (105) stands for every crop's Malezas subtypes.
        assertEquals(1, controller.obtenerByLoteId(1, 5, 105, 0, null, null).size());
        // With crop 0 the crop 1 row Yuyo en la loma, tipo 10, also matches Malezas, giving 2.
        assertEquals(2, controller.obtenerByLoteId(1, 0, 105, 0, null, null).size());
        // A parent of one crop (Insectos of Soja, 4) and a subtype, which wins over its parent.
        assertEquals(1, controller.obtenerByLoteId(1, 1, 4, 0, null, null).get(0).getId());
        assertEquals(100000, controller.obtenerByLoteId(1, 1, 4, 16, null, null).get(0).getId());
        // Day bounds as the dialog sends them; only the lote's rows, and a deleted one (estado 3) drops out.
        assertEquals(2, controller.obtenerByLoteId(1, 0, 0, 0, "2024-03-10 00:00:00", "2024-05-20 23:59:59").size());
        Incidencia roya = controller.obtenerById(100000);
        roya.setInc_estado(DatabaseHelper.ELIMINAR);
        controller.actualizar(roya);
        // With Roya marked deleted, the open-ended range from 03-10 still counts 2: Yuyo and Rama
        // negra of 06-01.
        assertEquals(2, controller.obtenerByLoteId(1, 0, 0, 0, "2024-03-10 00:00:00", null).size());
    }

    @Test
    public void deslizarBorraYDeshacerLaDevuelve() throws Exception {
        IncidenciasActivity incidencias = listaDelLoteNorte();
        RecyclerView lista = lista(incidencias);
        ItemTouchHelper.SimpleCallback deslizar = null;
        // attachToRecyclerView adds the ItemTouchHelper to the list as an item decoration, so it
        // is found there, and its private mCallback is read by reflection so onSwiped can be
        // called without simulating a drag. If none is found, deslizar stays null and the swipe
        // line throws.
        for (int i = 0; i < lista.getItemDecorationCount(); i++) {
            if (lista.getItemDecorationAt(i) instanceof ItemTouchHelper) {
                Field callback = ItemTouchHelper.class.getDeclaredField("mCallback");
                callback.setAccessible(true);
                deslizar = (ItemTouchHelper.SimpleCallback) callback.get(lista.getItemDecorationAt(i));
            }
        }
        // Position 1 is Roya en el bajo, id 100000; the row is not deleted from the database but
        // marked ELIMINAR, as the read-back below shows.
        deslizar.onSwiped(lista.findViewHolderForAdapterPosition(1), ItemTouchHelper.LEFT);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Yuyo en la loma;Chinches en la cabecera;", comentarios(incidencias));
        assertEquals(DatabaseHelper.ELIMINAR, new IncidenciaController(app).obtenerById(100000).getInc_estado());
        View decor = incidencias.getWindow().getDecorView();
        assertEquals("Incidencia eliminada", ((TextView) buscar(decor, com.google.android.material.R.id.snackbar_text)).getText().toString());

        // Pressing the snackbar's action restores both the row's place in the list and its
        // INSERTAR estado.
        buscar(decor, com.google.android.material.R.id.snackbar_action).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Yuyo en la loma;Roya en el bajo;Chinches en la cabecera;", comentarios(incidencias));
        assertEquals(DatabaseHelper.INSERTAR, new IncidenciaController(app).obtenerById(100000).getInc_estado());
    }

    @Test
    public void mapaConMarcadoresPoligonosYComoLlegar() {
        IncidenciasActivity incidencias = listaDelLoteNorte();
        incidencias.onOptionsItemSelected(new RoboMenuItem(R.id.action_mapa));
        IncidenciaMapaActivity mapa = Robolectric.buildActivity(IncidenciaMapaActivity.class, shadowOf(incidencias).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        GoogleMap[] google = new GoogleMap[1];
        ((SupportMapFragment) mapa.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(g -> google[0] = g);
        shadowOf(Looper.getMainLooper()).idle();
        List<Marker> marcadores = google[0].getMarkers();
        // One marker for each of the three incidencias in Lote Norte's list.
        assertEquals(3, marcadores.size());
        assertEquals(2, google[0].getPolygons().size()); // the lote's KML layer

        google[0].clickMarker(marcadores.get(0));
        Intent detalle = shadowOf(mapa).getNextStartedActivity();
        assertEquals(IncidenciaDetalleActivity.class.getName(), detalle.getComponent().getClassName());
        // The marker's tag holds the incidencia id that is passed on as the idIncidencia extra.
        assertEquals(marcadores.get(0).getTag(), detalle.getLongExtra("idIncidencia", 0));

        // A tap inside a KML polygon puts a label there; one outside every polygon removes it.
        LatLng dentro = new LatLng(-33.894, -60.578);
        google[0].click(dentro);
        // The label is added as a fourth marker at the tapped point; the tap outside every polygon
        // takes the count back to 3.
        assertEquals(4, google[0].getMarkers().size());
        assertEquals(dentro, google[0].getMarkers().get(3).getPosition());
        google[0].click(new LatLng(-33.80, -60.578));
        assertEquals(3, google[0].getMarkers().size());

        // Directions need a single incidencia: with three, an explanation.
        mapa.findViewById(R.id.fabAbrirGoogleMaps).performClick();
        assertTrue(((MaterialDialog) ShadowDialog.getLatestDialog()).getContentView().getText().toString().startsWith("Para abrir la trayectoria"));
        // Row 2 is the server's incidencia, so the map opens for that one alone and the directions
        // button starts a view Intent.
        lista(incidencias).findViewHolderForAdapterPosition(2).itemView.performClick();
        IncidenciaMapaActivity una = Robolectric.buildActivity(IncidenciaMapaActivity.class, shadowOf(incidencias).getNextStartedActivity()).setup().get();
        una.findViewById(R.id.fabAbrirGoogleMaps).performClick();
        Intent comoLlegar = shadowOf(una).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, comoLlegar.getAction());
        // The destination is "lat,lng" of that incidencia, which differs from the -33.893,-60.572
        // given to the local rows, so it shows the row's own point was used.
        assertEquals("-33.894,-60.575", comoLlegar.getData().getQueryParameter("destination"));
    }

    @Test
    public void detalleDeLaIncidenciaConSuFoto() throws Exception {
        // The photo is read from a path relative to the test's working directory; Base64.DEFAULT
        // inserts line breaks, and the exact comparison below requires the extra to carry that
        // string unchanged.
        String foto = Base64.encodeToString(Files.readAllBytes(Paths.get("stubs/server/data/imagenes/1/1/1.jpg")), Base64.DEFAULT);
        // Lote 2 with crop 2, tipo 15 and cantidad 4 yields "(4) Cogollero" below, the number in
        // parentheses being that cantidad.
        incidencia(100002, 2, 2, "2024-02-02 07:05:00", 15, 4, "Cogollero con foto", foto);
        Activity detalle = Robolectric.buildActivity(IncidenciaDetalleActivity.class,
                new Intent(app, IncidenciaDetalleActivity.class).putExtra("idIncidencia", 100002L)).setup().get();
        assertEquals("La Esperanza", ((TextView) detalle.findViewById(R.id.lblCampo)).getText().toString());
        assertEquals("Lote Sur", ((TextView) detalle.findViewById(R.id.lblLote)).getText().toString());
        assertEquals("Maíz", ((TextView) detalle.findViewById(R.id.lblCultivo)).getText().toString());
        assertEquals("(4) Cogollero", ((TextView) detalle.findViewById(R.id.lblTipoIncidencia)).getText().toString());
        assertEquals("02/02/2024 07:05hs", ((TextView) detalle.findViewById(R.id.lblFechaHora)).getText().toString());
        assertEquals("Cogollero con foto", ((TextView) detalle.findViewById(R.id.lblComentario)).getText().toString());
        detalle.findViewById(R.id.imagen).performClick();
        Intent zoom = shadowOf(detalle).getNextStartedActivity();
        assertEquals(ImagenZoomActivity.class.getName(), zoom.getComponent().getClassName());
        assertEquals(foto, zoom.getStringExtra("base64Imagen"));
    }

    /**
     * No incidencia 100009 is inserted, so the detail screen opens without a row, and a tap on its
     * image must start no activity.
     */
    @Test
    public void tocarLaImagenDelDetalleDeUnaIncidenciaQueYaNoEsta() {
        // A marker's id of a local row that a sync has since replaced with the server's rows.
        Activity detalle = Robolectric.buildActivity(IncidenciaDetalleActivity.class,
                new Intent(app, IncidenciaDetalleActivity.class).putExtra("idIncidencia", 100009L)).setup().get();
        detalle.findViewById(R.id.imagen).performClick();
        assertNull(shadowOf(detalle).getNextStartedActivity());
    }
}
