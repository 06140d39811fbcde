/*
 * Robolectric tests of the my-location layer on the three map screens. Each test either grants
 * fine location or sets it up for a rationale, then builds a screen with lote extras. It pushes
 * GPS fixes through the shadow LocationManager and counts the markers at the fixed point.
 * simularFix drives every location update and idles the main looper so that listeners run before
 * the assertions. mapaDe waits for the GoogleMap, which arrives asynchronously. iniciar starts the
 * server and a synced session before each test, and detener stops the server afterwards.
 */
package com.quanevel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/** My location on the map screens, with the location permission's rationale. */
@RunWith(RobolectricTestRunner.class)
public class MiUbicacionTest {

    /**
     * Fixed point for the fixes. marcadoresEn matches it with LatLng.equals, so the marker must
     * sit at exactly these coordinates.
     */
    private static final LatLng AQUI = new LatLng(-33.8940, -60.5730);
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

    /**
     * Sends one GPS fix stamped with the current time. It then runs the main looper so location
     * callbacks and marker updates finish before the caller asserts.
     */
    private void simularFix(LatLng punto) throws Exception {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(punto.latitude);
        location.setLongitude(punto.longitude);
        location.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE)).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Adds the campo, lote and capa extras the map screens read, all ids being 1. It returns the
     * same intent so calls can be chained.
     */
    private static Intent conLote(Intent intent) {
        intent.putExtra("idCampo", 1L);
        intent.putExtra("idLote", 1L);
        intent.putExtra("idCapa", 1L);
        intent.putExtra("nombreCapa", "Ambientes");
        return intent;
    }

    /**
     * getMapAsync hands the map to a callback. The one-slot array carries it out of the lambda,
     * and Escenario.esperar polls until the slot is filled.
     */
    private static GoogleMap mapaDe(androidx.fragment.app.FragmentActivity activity) throws Exception {
        GoogleMap[] mapa = new GoogleMap[1];
        ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> mapa[0] = m);
        Escenario.esperar(() -> mapa[0] != null);
        return mapa[0];
    }

    /**
     * Counts markers whose position equals the point exactly. After one fix the tests expect 1
     * when the marker is shown and 0 when it is hidden.
     */
    private static long marcadoresEn(GoogleMap mapa, LatLng punto) {
        return mapa.getMarkers().stream().filter(m -> m.getPosition().equals(punto)).count();
    }

    @Test
    public void fixMarcadorCentrarOcultarYNuevaIncidencia() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // setup() runs create, start and resume, so the screen is visible and tracking can begin
        // before the first fix arrives.
        CapaMapaActivity activity = Robolectric.buildActivity(CapaMapaActivity.class, conLote(new Intent(app, CapaMapaActivity.class))).setup().get();
        Escenario.esperar(() -> activity.mapa != null);
        simularFix(AQUI);
        assertEquals(1, marcadoresEn(activity.mapa, AQUI));

        // The my-location button moves the camera to the last fix at zoom 17. The zoom is compared
        // with a delta of 0, so the value must be exactly 17.
        activity.fabMiUbicacion.performClick();
        assertEquals(AQUI, activity.mapa.getCameraPosition().target);
        assertEquals(17f, activity.mapa.getCameraPosition().zoom, 0f);

        // The on/off button toggles the marker. One click removes it and a second click puts it
        // back at the same point.
        activity.fabLocationOnOff.performClick();
        assertEquals(0, marcadoresEn(activity.mapa, AQUI));
        activity.fabLocationOnOff.performClick();
        assertEquals(1, marcadoresEn(activity.mapa, AQUI));

        // The new-incidencia button passes the current campo and lote ids on as extras.
        activity.fabNuevoIncidencia.performClick();
        Intent nueva = shadowOf(activity).getNextStartedActivity();
        assertEquals(NuevaIncidenciaActivity.class.getName(), nueva.getComponent().getClassName());
        assertEquals(1L, nueva.getLongExtra("idCampo", 0));
        assertEquals(1L, nueva.getLongExtra("idLote", 0));

        // The incidencia screens follow the same fix.
        Intent intentNueva = conLote(new Intent(app, NuevaIncidenciaActivity.class));
        GoogleMap mapaNueva = mapaDe(Robolectric.buildActivity(NuevaIncidenciaActivity.class, intentNueva).setup().get());
        Intent intentMapa = conLote(new Intent(app, IncidenciaMapaActivity.class));
        intentMapa.putExtra("listIncidencias", new long[]{1});
        GoogleMap mapaIncidencias = mapaDe(Robolectric.buildActivity(IncidenciaMapaActivity.class, intentMapa).setup().get());
        LatLng otro = new LatLng(-33.8950, -60.5760);
        // A single fix, sent after both incidencia screens are set up, must reach each of them,
        // leaving exactly one marker at the new point on each map.
        simularFix(otro);
        assertEquals(1, marcadoresEn(mapaNueva, otro));
        assertEquals(1, marcadoresEn(mapaIncidencias, otro));
    }

    @Test
    public void sinPermisoExplicaPideYSigueElGps() throws Exception {
        // Fine location is not granted here, and the rationale flag is set so the screen explains
        // why it needs the permission before asking for it.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);
        CapaMapaActivity activity = Robolectric.buildActivity(CapaMapaActivity.class, conLote(new Intent(app, CapaMapaActivity.class))).setup().get();
        Escenario.esperar(() -> activity.mapa != null);

        // The rationale is the newest dialog. Its text must be the permiso_ubicacion_pedido
        // string, and its positive button leads to the system permission request.
        MaterialDialog razon = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.permiso_ubicacion_pedido), razon.getContentView().getText().toString());
        razon.getActionButton(DialogAction.POSITIVE).performClick();
        ShadowActivity.PermissionsRequest pedido = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, pedido.requestedPermissions[0]);

        // Granting the permission and then calling onRequestPermissionsResult by hand, with the
        // recorded request code, reproduces the system reply. After that, the next fix must show a
        // marker.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        activity.onRequestPermissionsResult(pedido.requestCode, pedido.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        simularFix(AQUI);
        assertEquals(1, marcadoresEn(activity.mapa, AQUI));
    }

    /** The FAB starts a tracker while one runs; stopping the screen stops tracking, resuming starts it again. */
    private void unSoloRastreador(ActivityController<? extends androidx.fragment.app.FragmentActivity> pantalla) throws Exception {
        GoogleMap mapa = mapaDe(pantalla.setup().get());
        pantalla.get().findViewById(R.id.fabMiUbicacion).performClick();
        // While the screen is paused and stopped, a fix must add no marker. After start and
        // resume, the same point appears once, not twice, so tracking resumes without a second
        // tracker.
        pantalla.pause().stop();
        simularFix(AQUI);
        assertEquals(0, marcadoresEn(mapa, AQUI));
        pantalla.start().resume();
        simularFix(AQUI);
        assertEquals(1, marcadoresEn(mapa, AQUI));
    }

    @Test
    public void otroRastreadorDetieneAlAnterior() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        unSoloRastreador(Robolectric.buildActivity(NuevaIncidenciaActivity.class, conLote(new Intent(app, NuevaIncidenciaActivity.class))));
        Intent intentMapa = conLote(new Intent(app, IncidenciaMapaActivity.class)).putExtra("listIncidencias", new long[]{1});
        unSoloRastreador(Robolectric.buildActivity(IncidenciaMapaActivity.class, intentMapa));
    }
}
