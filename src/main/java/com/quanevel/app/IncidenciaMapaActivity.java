/*
 * Shows a set of incidents on a Google map for one lot and field, passed in as intent extras,
 * together with one KML/KMZ layer of that lot and the device position. onCreate reads the ids,
 * loads incidents, layers and map settings from the local database controllers, and asks for the
 * map asynchronously. onMapReady then places incident markers, picks a layer, draws its file and
 * positions the camera, while taps on the map label the polygon under them. Positions flow from
 * the GPS tracker into onMyLocationChangedListener, which moves the position marker and stores the
 * last fix for the my-location button. Every tracker start and position-marker rebuild goes
 * through the permissions dispatcher, and the tracker is stopped on back and on stop.
 */
package com.quanevel.app;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.quanevel.app.database.AjustesController;
import com.quanevel.app.database.CapaController;
import com.quanevel.app.database.CapaTipoController;
import com.quanevel.app.database.IncidenciaController;
import com.quanevel.app.entity.Ajuste;
import com.quanevel.app.entity.Capa;
import com.quanevel.app.entity.CapaTipo;
import com.quanevel.app.entity.Incidencia;
import com.quanevel.app.interfaces.OnMyLocationChangedListener;
import com.quanevel.app.util.GPSTracker;
import com.quanevel.app.util.Helper;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.maps.android.PolyUtil;
import com.google.maps.android.data.kml.KmlContainer;
import com.google.maps.android.data.kml.KmlLayer;
import com.google.maps.android.data.kml.KmlMultiGeometry;
import com.google.maps.android.data.kml.KmlPlacemark;
import com.google.maps.android.data.kml.KmlPolygon;
import com.google.maps.android.ui.IconGenerator;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import permissions.dispatcher.PermissionRequest;

/**
 * Registers itself as the map's marker and map click listener in onMapReady and passes itself to
 * each GPSTracker it creates.
 */
public class IncidenciaMapaActivity extends AppCompatActivity implements GoogleMap.OnMarkerClickListener, OnMapReadyCallback, OnMyLocationChangedListener, GoogleMap.OnMapClickListener {
    private Toolbar toolbar;
    /**
     * Set only when the chosen layer's file loads in onMapReady; stays null otherwise, and
     * onMapClick then throws on it and swallows the exception.
     */
    private KmlLayer kmlLayer;
    private GPSTracker gpsTracker;
    /**
     * Device position marker; mostrarMarketLocation removes and re-adds it, while location updates
     * move it in place.
     */
    private Marker marketLocation;
    /**
     * Latest fix received while the map was ready; while null, the my-location button only
     * restarts the tracker.
     */
    private Location ultimaLocation;
    /**
     * Layer chosen in onMapReady whose file is drawn; moveCameraToKml reads its type.
     */
    private Capa capa;
    private FloatingActionButton fabMiUbicacion;
    private FloatingActionButton fabNuevoIncidencia;
    private FloatingActionButton fabAbrirGoogleMaps;
    private FloatingActionButton fabLocationOnOff;

    private long idLote;
    private long idCampo;
    /**
     * Incident ids from the intent; null when the extra is absent, which makes the loading loop in
     * onCreate throw.
     */
    private long[] listIncidencias;
    private List<Capa> capas;
    private List<Incidencia> incidencias;
    private GoogleMap mapa;
    /**
     * Map type and camera effect from the stored settings; effect 1 animates camera moves, any
     * other value jumps.
     */
    private int tipoMapa;
    private int animacionMapa;
    /**
     * Label for the polygon last tapped; at most one exists because onMapClick removes the
     * previous one first.
     */
    private Marker markerValorEstudio;
    /**
     * Whether the position marker should be shown; starts true and is flipped by fabLocationOnOff.
     */
    private boolean mostrandoLocation = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_incidencia_mapa);
        toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setTitle(getIntent().getStringExtra("nombreTipoIncidente"));
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onBackPressed();
                }
            });
        }
        // Missing extras default to 0 for both ids.
        idLote = getIntent().getLongExtra("idLote", 0);
        idCampo = getIntent().getLongExtra("idCampo", 0);
        listIncidencias = getIntent().getLongArrayExtra("listIncidencias");
        SupportMapFragment mapFragment = (SupportMapFragment)
                getSupportFragmentManager().findFragmentById(R.id.map);
        // onMapReady reads incidencias, capas and the map settings that are filled in at the end
        // of this method.
        mapFragment.getMapAsync(this);
        fabMiUbicacion = findViewById(R.id.fabMiUbicacion);
        fabNuevoIncidencia = findViewById(R.id.fabIncidencia);
        fabAbrirGoogleMaps = findViewById(R.id.fabAbrirGoogleMaps);
        fabLocationOnOff = findViewById(R.id.fabLocationOnOff);
        fabMiUbicacion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Restarts the tracker through the permission check on every tap; the camera then
                // uses the fix already stored, not one from this restart.
                IncidenciaMapaActivityPermissionsDispatcher.initGpsTrackerWithPermissionCheck(IncidenciaMapaActivity.this);
                if (ultimaLocation != null) {
                    // Both branches centre on the last fix at zoom 17; only the transition
                    // differs.
                    if (animacionMapa == 1) { // MAPA ANIMADO
                        mapa.animateCamera(CameraUpdateFactory.newLatLngZoom(
                                new LatLng(ultimaLocation.getLatitude(),
                                        ultimaLocation.getLongitude()), 17.0f));
                    } else {
                        mapa.moveCamera(CameraUpdateFactory.newLatLngZoom(
                                new LatLng(ultimaLocation.getLatitude(),
                                        ultimaLocation.getLongitude()), 17.0f));
                    }
                }
            }
        });
        fabNuevoIncidencia.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(IncidenciaMapaActivity.this, NuevaIncidenciaActivity.class);
                i.putExtra("idCampo", idCampo);
                i.putExtra("idLote", idLote);
                startActivity(i);
                overridePendingTransition(R.anim.move_right_in_activity, R.anim.move_left_out_activity);
            }
        });
        fabLocationOnOff.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Hiding removes the marker; showing rebuilds it from the tracker's current
                // location after the permission check.
                if (mostrandoLocation) {
                    mostrandoLocation = false;
                    fabLocationOnOff.setImageDrawable(ContextCompat.getDrawable(IncidenciaMapaActivity.this, R.drawable.ic_location_on));
                    if (marketLocation != null) {
                        marketLocation.remove();
                    }
                } else {
                    mostrandoLocation = true;
                    fabLocationOnOff.setImageDrawable(ContextCompat.getDrawable(IncidenciaMapaActivity.this, R.drawable.ic_location_off));
                    IncidenciaMapaActivityPermissionsDispatcher.mostrarMarketLocationWithPermissionCheck(IncidenciaMapaActivity.this);
                }
            }
        });
        fabAbrirGoogleMaps.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Directions need a single destination, so the button works only when exactly one
                // incident was passed in; otherwise a dialog explains this.
                if (incidencias.size() == 1) {
                    // The empty path segment leaves a trailing slash after dir, before the query
                    // carrying api=1 and the destination as latitude and longitude joined by a
                    // comma.
                    Uri.Builder directionsBuilder = new Uri.Builder()
                            .scheme("https")
                            .authority("www.google.com")
                            .appendPath("maps")
                            .appendPath("dir")
                            .appendPath("")
                            .appendQueryParameter("api", "1")
                            .appendQueryParameter("destination", incidencias.get(0).getInc_lat()+","+incidencias.get(0).getInc_lng());
                    Intent intent = new Intent(Intent.ACTION_VIEW, directionsBuilder.build());
                    startActivity(intent);
                } else {
                    new MaterialDialog.Builder(IncidenciaMapaActivity.this)
                            .content("Para abrir la trayectoria con Google Maps es necesario que ingrese al mapa desde una incidencia en particular")
                            .title("Información")
                            .positiveText("Ok")
                            .show();
                }
            }
        });
        // Any failure here, from a missing id array to a missing settings row, falls back to
        // satellite type with animation; lists already filled keep what they hold, and capas stays
        // null if the failure comes before it is loaded, which onMapReady's own try then absorbs.
        try {
            incidencias = new ArrayList<>();
            Incidencia inc;
            for (long idInc: listIncidencias) {
                inc = new IncidenciaController(this).obtenerById(idInc);
                incidencias.add(inc);
            }
            CapaController capaData = new CapaController(IncidenciaMapaActivity.this);
            capas = capaData.obtenerByLoteId(idLote);
            for (int i = 0; i < capas.size(); i++) {
                // Each layer gets its type object attached, which onMapReady needs to find the
                // incident layer.
                capas.get(i).setCapa_tipo(new CapaTipoController(IncidenciaMapaActivity.this).obtenerById(capas.get(i).getCap_tip_id()));
            }
            Ajuste ajuste = new AjustesController(IncidenciaMapaActivity.this).obtener();
            tipoMapa = ajuste.getAju_mapa_tipo();
            animacionMapa = ajuste.getAju_mapa_efecto();
        } catch (Exception e) {
            e.printStackTrace();
            tipoMapa = GoogleMap.MAP_TYPE_SATELLITE;
            animacionMapa = 1;
        }
    }

    /**
     * Replaces the position marker with one at the tracker's current location, titled so
     * onMarkerClick recognises it; needs gpsTracker and mapa already set, and adds nothing when
     * the tracker has no location.
     */
    void mostrarMarketLocation() {
        if (marketLocation != null) {
            marketLocation.remove();
        }
        Location location = gpsTracker.getLocation();
        if (location != null) {
            String TITLE = "mi_posicion";
            marketLocation = mapa.addMarker(new MarkerOptions().position(new LatLng(location.getLatitude(), location.getLongitude())).title(TITLE).icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_location)));
        }
    }

    private void showSnackBar(String arg) {
        Snackbar.make(findViewById(R.id.coordinator), arg, Snackbar.LENGTH_LONG).show();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Stops location updates; onStop does the same when the activity is left another way.
        if (gpsTracker != null) gpsTracker.stopUsingGPS();
    }

    /**
     * Returning false in every branch keeps the map's default click handling, which centres on the
     * marker and shows its title.
     */
    @Override
    public boolean onMarkerClick(Marker marker) {
        if (marker.getTitle() != null && marker.getTitle().equals("mi_posicion")) {
            return false;
        }
        if (marker.getTitle() != null && marker.getTitle().equals("valor_kml")) {
            return false;
        }
        if (marker.getTitle() != null && marker.getTitle().equals("incidencia")) {
            Intent i = new Intent(IncidenciaMapaActivity.this, IncidenciaDetalleActivity.class);
            // The tag is the incident id stored in onMapReady, so the cast unboxes it.
            i.putExtra("idIncidencia", (long) marker.getTag());
            startActivity(i);
            return false;
        }
        return false;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mapa = googleMap;
        mapa.setMapType(tipoMapa);
        mapa.setTrafficEnabled(false);
        mapa.setBuildingsEnabled(false);
        mapa.setIndoorEnabled(false);
        mapa.setOnMarkerClickListener(this);
        mapa.setOnMapClickListener(this);
        mapa.getUiSettings().setZoomControlsEnabled(true);
        mapa.getUiSettings().setCompassEnabled(false);

        // Each incident gets a marker titled incidencia with its id as tag, which onMarkerClick
        // uses to open its detail.
        for (Incidencia inc: incidencias) {
            Marker marker = mapa.addMarker(new MarkerOptions().position(new LatLng(inc.getInc_lat(), inc.getInc_lng())).title("incidencia").icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_marker)));
            marker.setTag(inc.getId());
        }

        try {
            // Keeps the last layer whose type flags incidents, or else the last layer. Example:
            // flags 0,1,0 choose the second layer; flags 0,0 leave capa null until the final pass,
            // which takes the second.
            for (int i = 0; i < capas.size(); i++) {
                if (capas.get(i).getCapa_tipo().getTip_incidencia() == 1) {
                    capa = capas.get(i);
                }
                if (capas.size() == i+1 && capa == null) {
                    capa = capas.get(i);
                }
            }

            if (capa != null) {

                // The name joins field, lot and layer ids: field 5, lot 12 and layer 40 give
                // 5_12_40.kmz, looked up in the KML folder under the directory Helper returns.
                String nombreArchivoKMZ = String.valueOf(idCampo) + "_" + String.valueOf(idLote) + "_" + String.valueOf(capa.getId()) + ".kmz";
                String ruta_existe_kml = Helper.getExternalStorageDirectory(getApplicationContext()) + "KML/" + nombreArchivoKMZ;
                File file = new File(ruta_existe_kml);
                // A missing file throws here, so no layer is drawn, kmlLayer stays null and the
                // camera is not moved.
                FileInputStream stream_kml = new FileInputStream(file);
                kmlLayer = new KmlLayer(mapa, stream_kml, getApplicationContext());
                kmlLayer.addLayerToMap();
                moveCameraToKml(kmlLayer);
            } else {
                // With no layer, centres on the first incident at zoom 14.5; an empty incident
                // list throws here and the catch below absorbs it.
                mapa.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(incidencias.get(0).getInc_lat(), incidencias.get(0).getInc_lng()), 14.5f));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * Expects the file to nest four containers deep, with a first placemark whose MultiGeometry
     * starts with a polygon. Any other shape throws, and onMapReady catches it. Layers of the
     * sampling-zone type leave the camera untouched.
     */
    private void moveCameraToKml(KmlLayer kmlLayer) {
        if (capa.getCap_tip_id() != CapaTipo.CAPA_ZONA_DE_MUESTRO) {
            KmlContainer csitio = kmlLayer.getContainers().iterator().next();
            csitio = csitio.getContainers().iterator().next();
            csitio = csitio.getContainers().iterator().next();
            csitio = csitio.getContainers().iterator().next();
            Iterator<KmlPlacemark> markers = csitio.getPlacemarks().iterator();
            KmlPlacemark marker = markers.next();
            KmlMultiGeometry kmlMultiGeometry = (KmlMultiGeometry) marker.getGeometry();
            KmlPolygon kmlPolygon = (KmlPolygon) kmlMultiGeometry.getGeometryObject().get(0);
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            for(LatLng points: kmlPolygon.getOuterBoundaryCoordinates()) {
                builder.include(points);
            }
            // The bounds are fitted to the full screen size with 10 pixels of padding.
            int width = getResources().getDisplayMetrics().widthPixels;
            int height = getResources().getDisplayMetrics().heightPixels;
            final int padding = 10;
            mapa.moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), width, height, padding));
            // This second move replaces the first, so the camera ends on the centre of the
            // polygon's bounds at zoom 14.5 whatever the polygon's size.
            mapa.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(builder.build().getCenter().latitude, builder.build().getCenter().longitude), 14.5f));
        }
    }

    /**
     * Reached only through the dispatcher once fine location is granted: from onResume, the
     * my-location button and the permission result.
     */
    void initGpsTracker() {
        // A tracker already running is stopped first, so onStop stops the only one that runs.
        if (gpsTracker != null) {
            gpsTracker.stopUsingGPS();
        }
        gpsTracker = new GPSTracker(IncidenciaMapaActivity.this, IncidenciaMapaActivity.this);
    }

    /**
     * Shown when the system says a rationale is due; the request object either asks again or
     * reports the denial.
     */
    void showRationaleForLocation(final PermissionRequest request) {
        showRationaleDialog(R.string.permiso_ubicacion_pedido, request);
    }

    void onLocationDenied() {
        Helper.showMsg(IncidenciaMapaActivity.this, getString(R.string.permiso_ubicacion_denegado));
    }

    void onLocationNeverAskAgain() {
        Helper.showMsgLong(IncidenciaMapaActivity.this, getString(R.string.permiso_ubicacion_denegar_siembre));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        IncidenciaMapaActivityPermissionsDispatcher.onRequestPermissionsResult(IncidenciaMapaActivity.this, requestCode, grantResults);
        // After any permission result, a granted fine location starts the tracker again; the
        // dispatcher may have started one a moment earlier, and initGpsTracker stops that one
        // before creating the new one.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            showSnackBar(getResources().getString(R.string.obteniendoUbicacion));
            IncidenciaMapaActivityPermissionsDispatcher.initGpsTrackerWithPermissionCheck(IncidenciaMapaActivity.this);
        }
    }

    /**
     * Not cancelable, so the user must choose allow, which asks the system again, or deny, which
     * reports the denial.
     */
    private void showRationaleDialog(int messageResId, final PermissionRequest request) {
        new MaterialDialog.Builder(this)
                .positiveText(R.string.permitir)
                .negativeText(R.string.denegar)
                .cancelable(false)
                .content(messageResId)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        request.proceed();
                    }
                })
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        request.cancel();
                    }
                })
                .show();
    }

    @Override
    public void onMyLocationChangedListener(Location location) {
        // Updates are ignored until the map is ready, so ultimaLocation stays null before then.
        if (mapa != null) {
            if (marketLocation == null) {
                // This marker has no title, so a click on it falls through to the final return in
                // onMarkerClick. While the marker is hidden none is added.
                if (mostrandoLocation) {
                    marketLocation = mapa.addMarker(new MarkerOptions().position(new LatLng(location.getLatitude(), location.getLongitude())).icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_location)));
                }
            } else {
                // An existing marker is only moved, keeping its title if mostrarMarketLocation
                // created it.
                marketLocation.setPosition(new LatLng(location.getLatitude(), location.getLongitude()));
            }
            ultimaLocation = location;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Starts or restarts tracking each time the activity comes to the front, asking for
        // permission if needed; onStop ends it.
        IncidenciaMapaActivityPermissionsDispatcher.initGpsTrackerWithPermissionCheck(IncidenciaMapaActivity.this);
    }

    @Override
    protected void onStop() {
        if(gpsTracker != null) {
            gpsTracker.stopUsingGPS();
        }
        super.onStop();
    }

    @Override
    public void onMapClick(LatLng latLng) {
        try {
            // Clears the previous label before searching, so a tap outside every polygon leaves
            // none shown.
            if (markerValorEstudio != null) {
                markerValorEstudio.remove();
            }
            // Walks the same four-level container path as moveCameraToKml; with no layer loaded
            // kmlLayer is null and the catch ends the search.
            KmlContainer csitio = kmlLayer.getContainers().iterator().next();
            csitio = csitio.getContainers().iterator().next();
            csitio = csitio.getContainers().iterator().next();
            csitio = csitio.getContainers().iterator().next();
            Iterator<KmlPlacemark> markers = csitio.getPlacemarks().iterator();
            while (markers.hasNext()) {
                KmlPlacemark marker = markers.next();
                KmlMultiGeometry kmlMultiGeometry = (KmlMultiGeometry) marker.getGeometry();
                KmlPolygon kmlPolygon = (KmlPolygon) kmlMultiGeometry.getGeometryObject().get(0);
                // The polygon's first ring is its outer boundary, so holes play no part in the
                // test.
                List<LatLng> path = new ArrayList<>(kmlPolygon.getGeometryObject().get(0));
                // Geodesic containment test; the first polygon holding the tap wins and the return
                // stops the loop.
                if (PolyUtil.containsLocation(latLng, path, true)) {
                    IconGenerator iconGenerator = new IconGenerator(this);
                    // The label text is the placemark's name property.
                    Bitmap nombreTrampa = iconGenerator.makeIcon(marker.getProperty("name"));
                    markerValorEstudio = mapa.addMarker(new MarkerOptions().position(latLng).icon(BitmapDescriptorFactory.fromBitmap(nombreTrampa)));
                    return;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
