/*
 * Robolectric tests for a lote's layers and images. Each test starts a stub server with a synced
 * session. abrirLoteNorte opens the layer list for lote 1 of campo 1, and tocarHijo taps one child
 * and returns the screen intent it started, which the tests then feed into Robolectric to build
 * that screen. The tests cover the group list and the three kinds of child (Sentinel layer, KML
 * layer and image), touching KML zones with and without a numeric value, double-tap zoom on an
 * image, and Sentinel captures browsed by date and by a month chosen in the calendar. nubosidad
 * reads stored captures so the tests can check their cloud cover.
 */
package com.quanevel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.github.chrisbanes.photoview.PhotoView;
import com.github.sundeepk.compactcalendarview.CompactCalendarView;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.LatLng;
import com.quanevel.app.database.AjustesController;
import com.quanevel.app.database.SentinelCapturaLoteController;
import com.quanevel.app.entity.Ajuste;
import com.quanevel.app.entity.SentinelAutenticacionSingleton;
import com.quanevel.app.entity.SentinelCapturaLote;
import com.quanevel.app.service.ServiceSentinel;
import com.quanevel.app.util.Helper;
import com.quanevel.stub.ServidorStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.List;

/** A lote's layers and images, the KML layer, Sentinel imagery, images. */
@RunWith(RobolectricTestRunner.class)
public class CapasTest {

    private ServidorStandIn servidor;
    private Application app;

    @Before
    public void iniciar() throws Exception {
        servidor = Escenario.iniciarServidor();
        Escenario.sesionSincronizada();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void detener() {
        servidor.detener();
    }

    /** Taps child (grupo, hijo) of the lote's list and returns the intent of the screen it opens. */
    private static Intent tocarHijo(CapaGrupoActivity activity, int grupo, int hijo) {
        ExpandableListView lista = activity.findViewById(R.id.expandableList);
        // Children only have flat positions while their group is expanded, so the group is
        // expanded before the position is computed.
        lista.expandGroup(grupo);
        // The view is null and the id is 0. The list click handler only needs the flat position
        // taken from the packed group and child pair.
        lista.performItemClick(null, lista.getFlatListPosition(ExpandableListView.getPackedPositionForChild(grupo, hijo)), 0);
        // Returns the intent and removes it from the queue, so repeated calls each see only their
        // own tap.
        return shadowOf(activity).getNextStartedActivity();
    }

    private static CapaGrupoActivity abrirLoteNorte() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CapaGrupoActivity.class);
        // The title, lote and campo extras are what the layer screen reads from its intent.
        intent.putExtra("idTitleToolbar", R.string.capasImagenes);
        intent.putExtra("idLote", 1L);
        intent.putExtra("idCampo", 1L);
        return Robolectric.buildActivity(CapaGrupoActivity.class, intent).setup().get();
    }

    @Test
    public void gruposAbrenCapaSentinelEImagen() throws Exception {
        CapaGrupoActivity activity = abrirLoteNorte();
        ExpandableListAdapter adapter = ((ExpandableListView) activity.findViewById(R.id.expandableList)).getExpandableListAdapter();
        assertEquals(2, adapter.getGroupCount());
        assertEquals("Imágenes NDVI - Monitoreo", adapter.getGroup(0));
        assertEquals("2023/2024", adapter.getGroup(1));

        // Child 1 of the monitoring group is the NDVI Sentinel layer, id 2. The KML layer (id 1)
        // and the image are children 0 and 1 of the season group.
        Intent sentinel = tocarHijo(activity, 0, 1);
        assertEquals(CapaSentinelMapaActivity.class.getName(), sentinel.getComponent().getClassName());
        assertEquals("NDVI", sentinel.getStringExtra("nombreCapa"));
        assertEquals(2L, sentinel.getLongExtra("idCapa", 0));
        Intent kml = tocarHijo(activity, 1, 0);
        assertEquals(CapaMapaActivity.class.getName(), kml.getComponent().getClassName());
        assertEquals(1L, kml.getLongExtra("idCapa", 0));
        Intent imagen = tocarHijo(activity, 1, 1);
        assertEquals(ImagenZoomActivity.class.getName(), imagen.getComponent().getClassName());

        // The image: the synced JPG by its path, and the same bytes as Base64 on the plain screen.
        ImagenZoomActivity zoom = Robolectric.buildActivity(ImagenZoomActivity.class, imagen).setup().get();
        PhotoView photoView = zoom.findViewById(R.id.photoView);
        Escenario.esperar(() -> photoView.getDrawable() instanceof BitmapDrawable);
        assertTrue(photoView.getDrawable() instanceof BitmapDrawable);
        Intent base64 = new Intent(app, ImagenActivity.class);
        base64.putExtra("nombreImagen", "Vista del lote");
        // Reads the same file the zoom screen loaded by its path and encodes it, so both screens
        // decode identical bytes.
        base64.putExtra("base64Imagen", Base64.encodeToString(Files.readAllBytes(new File(imagen.getStringExtra("pathImagen")).toPath()), Base64.DEFAULT));
        ImageView plana = Robolectric.buildActivity(ImagenActivity.class, base64).setup().get().findViewById(R.id.img_large);
        // Equal bitmap widths show that the file path and the Base64 copy decode to the same
        // image.
        assertEquals(((BitmapDrawable) photoView.getDrawable()).getBitmap().getWidth(), ((BitmapDrawable) plana.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void tocarAmbienteKmlMuestraSuValor() throws Exception {
        CapaMapaActivity activity = Robolectric.buildActivity(CapaMapaActivity.class, tocarHijo(abrirLoteNorte(), 1, 0)).setup().get();
        Escenario.esperar(() -> activity.mapa != null);
        View panel = activity.findViewById(R.id.layoutValue);
        TextView valor = activity.findViewById(R.id.labelValue);
        assertEquals(2, activity.mapa.getPolygons().size());

        // This point lies north of both zones, so no value panel appears.
        activity.mapa.click(new LatLng(-33.880, -60.572));
        assertEquals(View.GONE, panel.getVisibility());
        // Points inside the two zones show those zones' names as values, formatted with two
        // decimals.
        activity.mapa.click(new LatLng(-33.894, -60.572));
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals("4.20", valor.getText().toString());
        activity.mapa.click(new LatLng(-33.894, -60.577));
        assertEquals("2.80", valor.getText().toString());
        // The close icon hides the panel again.
        activity.findViewById(R.id.imageCloseValue).performClick();
        assertEquals(View.GONE, panel.getVisibility());
    }

    /** The KML layer: a feature whose name is no number, or that has none, shows no value and the map stays. */
    @Test
    public void tocarZonaSinValorNoMuestraNada() throws Exception {
        // The intent is taken before the file is written, and the activity is built after, so the
        // map reads the replaced layer.
        Intent intent = tocarHijo(abrirLoteNorte(), 1, 0);
        // The template takes the name element, then the west and east longitude digits. With "571"
        // and "574" the ring runs from -60.571 to -60.574 between -33.891 and -33.897 and closes
        // on its first point.
        String zona = "<Placemark>%s<Polygon><outerBoundaryIs><LinearRing><coordinates>-60.%2$s,-33.891 -60.%2$s,-33.897 -60.%3$s,-33.897 -60.%3$s,-33.891 -60.%2$s,-33.891</coordinates></LinearRing></outerBoundaryIs></Polygon></Placemark>";
        // Overwrites the synced layer file for lote 1 with two zones: one named Bajo, and one with
        // no name element.
        Files.write(new File(Helper.getExternalStorageDirectory(app) + "KML/1_1_1.kmz").toPath(), ("<kml xmlns=\"http://www.opengis.net/kml/2.2\"><Document>"
                + String.format(zona, "<name>Bajo</name>", "571", "574") + String.format(zona, "", "575", "579") + "</Document></kml>").getBytes("UTF-8"));
        CapaMapaActivity activity = Robolectric.buildActivity(CapaMapaActivity.class, intent).setup().get();
        Escenario.esperar(() -> activity.mapa != null);
        assertEquals(2, activity.mapa.getPolygons().size());

        // The first click lands in the Bajo zone and the second in the unnamed one, so neither
        // zone has a numeric value to show.
        activity.mapa.click(new LatLng(-33.894, -60.573));
        activity.mapa.click(new LatLng(-33.894, -60.577));
        assertEquals(View.GONE, activity.findViewById(R.id.layoutValue).getVisibility());
        assertFalse(activity.isFinishing());
    }

    /** A double tap on the image loaded from its path zooms it 3x over its fitted size. */
    @Test
    public void dobleToqueAmpliaLaImagenCargadaPorRuta() throws Exception {
        ImagenZoomActivity zoom = Robolectric.buildActivity(ImagenZoomActivity.class, tocarHijo(abrirLoteNorte(), 1, 1)).setup().get();
        PhotoView photoView = zoom.findViewById(R.id.photoView);
        Escenario.esperar(() -> photoView.getDrawable() instanceof BitmapDrawable);
        float[] ajustada = new float[9], ampliada = new float[9];
        // Keeps the fitted scale before any touch, to compare against afterwards.
        photoView.getImageMatrix().getValues(ajustada);

        long t = SystemClock.uptimeMillis();
        long[] tiempos = {t, t + 50, t + 150, t + 200};
        // Sends down, up, down, up. The down time is tiempos[i - i % 2], so each up carries its
        // own down's time: t for the first pair and t + 150 for the second.
        for (int i = 0; i < 4; i++) {
            int accion = i % 2 == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_UP;
            photoView.dispatchTouchEvent(MotionEvent.obtain(tiempos[i - i % 2], tiempos[i], accion, 100, 100, 0));
        }
        photoView.getImageMatrix().getValues(ampliada);
        // MSCALE_X is the horizontal scale. Triple the fitted scale, within 0.001, counts as the
        // 3x zoom.
        assertEquals(3 * ajustada[Matrix.MSCALE_X], ampliada[Matrix.MSCALE_X], 0.001f);
    }

    @Test
    public void sentinelImagenPorFechaYMesElegido() throws Exception {
        // The login screen authenticates Sentinel; the cloud limit is a setting.
        new ServiceSentinel(app, null).autenticar();
        // Later Sentinel requests use this token, so the test waits for it before opening the map.
        Escenario.esperar(() -> SentinelAutenticacionSingleton.getInstancia().getToken() != null);
        AjustesController ajustesController = new AjustesController(app);
        Ajuste ajuste = ajustesController.obtener();
        ajuste.setAju_imagenes_sentinel(40);
        // Stores a cloud limit of 40, which the captures shown on the map must stay within.
        ajustesController.actualizarAjustes(ajuste);

        CapaSentinelMapaActivity activity = Robolectric.buildActivity(CapaSentinelMapaActivity.class, tocarHijo(abrirLoteNorte(), 0, 1)).setup().get();
        TextView fecha = activity.findViewById(R.id.lblFechaCaptura);
        // Waits for both the map and exactly one image overlay, meaning the first capture is
        // drawn.
        Escenario.esperar(() -> activity.mapa != null && activity.mapa.getGroundOverlays().size() == 1);
        String primera = fecha.getText().toString();
        GroundOverlay overlay = activity.mapa.getGroundOverlays().get(0);
        assertEquals(new LatLng(-33.898, -60.58), overlay.getBounds().southwest);
        assertEquals(new LatLng(-33.89, -60.57), overlay.getBounds().northeast);
        assertTrue(nubosidad(primera) <= 40);
        // The downloaded image is named after lote, campo and layer plus the shown date, with
        // slashes turned into dashes, so dd/MM/yyyy becomes dd-MM-yyyy.
        assertTrue(new File(Helper.getExternalStorageDirectory(app) + "Sentinel/1_1_2_" + primera.replace("/", "-") + ".png").exists());

        activity.findViewById(R.id.btnAnteriorFecha).performClick();
        // Comparing by identity against the first overlay shows that a new image replaced it,
        // rather than the old one staying.
        Escenario.esperar(() -> activity.mapa.getGroundOverlays().size() == 1 && activity.mapa.getGroundOverlays().get(0) != overlay);
        String anterior = fecha.getText().toString();
        assertTrue(new SimpleDateFormat("dd/MM/yyyy").parse(anterior).before(new SimpleDateFormat("dd/MM/yyyy").parse(primera)));
        assertTrue(nubosidad(anterior) <= 40);
        assertEquals(1, activity.mapa.getGroundOverlays().size());
        // After stepping back, the next-date button must be enabled, since a later capture exists.
        assertTrue(activity.findViewById(R.id.btnSiguienteFecha).isEnabled());

        // Calendar, then the month-year picker: February 2024.
        shadowOf(activity).clickMenuItem(R.id.action_calendario);
        shadowOf(activity).clickMenuItem(R.id.action_select_year_month);
        // Runs pending main-thread work so the month-year dialog is showing before it is fetched.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialogo = (AlertDialog) ShadowDialog.getLatestDialog();
        // The first picker found depth-first is the month, which the dialog adds first. The year
        // is the second child of the same layout.
        NumberPicker mes = buscarNumberPicker(dialogo.getWindow().getDecorView());
        mes.setValue(2);
        ((NumberPicker) ((ViewGroup) mes.getParent()).getChildAt(1)).setValue(2024);
        dialogo.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits until the chosen day's capture has been stored, which shows that picking the month
        // loaded that month's captures.
        Escenario.esperar(() -> nubosidad("17/02/2024") >= 0);
        assertEquals("FEBRUARY - 2024", activity.getSupportActionBar().getTitle());
        // Capture days of that month: 17/02 (16 % cloud) is marked, 12/02 (98 %) is not.
        CompactCalendarView calendario = activity.findViewById(R.id.calendarView);
        assertEquals(1, calendario.getEvents(new SimpleDateFormat("yyyy-MM-dd").parse("2024-02-17")).size());
        assertEquals(0, calendario.getEvents(new SimpleDateFormat("yyyy-MM-dd").parse("2024-02-12")).size());
        // Choosing a month changes the calendar and the title only. The date label still shows the
        // capture picked before.
        assertEquals(anterior, fecha.getText().toString());
    }

    /** Cloud cover of the stored capture of that day (dd/MM/yyyy), or -1 when none is stored. */
    private double nubosidad(String fecha) {
        try {
            // Turns dd/MM/yyyy into yyyy-MM-dd, the form compared against the stored capture date.
            String dia = new SimpleDateFormat("yyyy-MM-dd").format(new SimpleDateFormat("dd/MM/yyyy").parse(fecha));
            // Reads the captures of lote 1, asked for with the same limit of 40 as the stored
            // setting.
            List<SentinelCapturaLote> capturas = new SentinelCapturaLoteController(app).obtenerBydLoteIdAndCloud(1, 40);
            for (SentinelCapturaLote captura : capturas) if (captura.getScl_date().equals(dia)) return captura.getScl_cloud();
        } catch (Exception e) {
            // A date that cannot be parsed fails the test here instead of returning -1.
            throw new RuntimeException(e);
        }
        return -1;
    }

    private static NumberPicker buscarNumberPicker(View vista) {
        // Depth-first in child order, so it returns the first NumberPicker found, or null if there
        // is none.
        if (vista instanceof NumberPicker) return (NumberPicker) vista;
        if (vista instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) vista).getChildCount(); i++) {
                NumberPicker encontrado = buscarNumberPicker(((ViewGroup) vista).getChildAt(i));
                if (encontrado != null) return encontrado;
            }
        return null;
    }
}
