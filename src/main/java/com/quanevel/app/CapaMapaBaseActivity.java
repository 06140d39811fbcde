/*
 * Base for map screens of a lot; it handles map setup, the user's location marker and the location
 * permission. onCreate reads the map type and animation setting, falling back to satellite and
 * animated when that fails. Subclasses must call setContentView with a layout that holds the map
 * fragment, coordinator and three buttons; this starts the map load and wires the buttons. The
 * tracker starts through the generated dispatcher on resume, on the location button and after a
 * grant. Its updates go to onMyLocationChangedListener, which moves the marker. The tracker stops
 * on back and in onStop and is built again in the next onResume.
 */
package com.quanevel.app;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.quanevel.app.database.AjustesController;
import com.quanevel.app.entity.Ajuste;
import com.quanevel.app.entity.Lote;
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

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.OnNeverAskAgain;
import permissions.dispatcher.OnPermissionDenied;
import permissions.dispatcher.OnShowRationale;
import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.RuntimePermissions;

/**
 * Activity base con mapa para mostrar capas de un lote
 */
@RuntimePermissions
public class CapaMapaBaseActivity extends AppCompatActivity implements OnMapReadyCallback, OnMyLocationChangedListener {

    /**
     * Set by subclasses and forwarded to the incident screen together with idLote.
     */
    public long idCampo;
    public long idLote;
    public FloatingActionButton fabMiUbicacion;
    public FloatingActionButton fabNuevoIncidencia;
    public FloatingActionButton fabLocationOnOff;
    public Toolbar toolbar;
    /**
     * Null until onMapReady runs.
     */
    public GoogleMap mapa;
    /**
     * Must be set by the subclass before moveCameraToCapa or obtenerBoundLote is called.
     */
    public Lote lote;
    /**
     * Null until initGpsTracker runs, which needs the location permission.
     */
    private GPSTracker gpsTracker;
    /**
     * User location pin; moveCameraToCapa never touches it.
     */
    public Marker marketLocation;
    /**
     * Set only while mapa is non-null, so the location button can use mapa whenever this field is
     * non-null.
     */
    private Location ultimaLocation;
    /**
     * Toggled by fabLocationOnOff; starts true, so the pin is shown by default.
     */
    private boolean mostrandoLocation = true;
    /**
     * One of the GoogleMap MAP_TYPE constants, taken from the settings.
     */
    private int tipoMapa;
    /**
     * 1 animates camera moves; any other value moves the camera at once.
     */
    private int animacionMapa;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        try {
            // Obtener ajustes para referencia de mapa
            Ajuste ajuste = (new AjustesController(this)).obtener();
            tipoMapa = ajuste.getAju_mapa_tipo();
            animacionMapa = ajuste.getAju_mapa_efecto();
        } catch (Exception ex) {
            ex.printStackTrace();
            // Used when the settings cannot be read, e.g. when the lookup throws.
            tipoMapa = GoogleMap.MAP_TYPE_SATELLITE; // Satelite por defecto
            animacionMapa = 1;
        }

    }

    @Override
    public void setContentView(int layoutResID) {

        // The layout must be set first so that the fragment and the views below can be found.
        super.setContentView(layoutResID);

        //Obtener el fragmento que contiene el mapa
        SupportMapFragment mapFragment =
                (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        // onMapReady comes back later on the main thread; until then mapa is null.
        mapFragment.getMapAsync(this);

        // Opciones de mapas
        fabMiUbicacion = (FloatingActionButton) findViewById(R.id.fabMiUbicacion);
        fabNuevoIncidencia = (FloatingActionButton) findViewById(R.id.fabIncidencia);
        fabLocationOnOff = (FloatingActionButton) findViewById(R.id.fabLocationOnOff);

        // Toolbar con boton de volver
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onBackPressed();
                }
            });
        }

        // Boton de mi ubicacion
        fabMiUbicacion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Asks for the permission, or builds a tracker, on every press. The camera below
                // only moves to a location that was already received, so the first press after a
                // grant may not move it.
                CapaMapaBaseActivityPermissionsDispatcher.initGpsTrackerWithPermissionCheck(CapaMapaBaseActivity.this);
                if (ultimaLocation != null) {
                    if (animacionMapa == 1)
                        mapa.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(ultimaLocation.getLatitude(), ultimaLocation.getLongitude()), 17));
                    else
                        mapa.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(ultimaLocation.getLatitude(), ultimaLocation.getLongitude()), 17));
                }
            }
        });

        // Boton para crear incidencia
        fabNuevoIncidencia.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intentVolver = new Intent(CapaMapaBaseActivity.this, NuevaIncidenciaActivity.class);
                intentVolver.putExtra("idCampo", idCampo);
                intentVolver.putExtra("idLote", idLote);
                startActivity(intentVolver);
                overridePendingTransition(R.anim.move_right_in_activity, R.anim.move_left_out_activity);
            }
        });

        // Boton para mostrar ubicacion GPS
        fabLocationOnOff.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mostrandoLocation) {
                    // Ocultar ubicacion
                    mostrandoLocation = false;
                    // The icon shows what the next press will do, so hiding the pin sets the "on"
                    // icon.
                    fabLocationOnOff.setImageDrawable(ContextCompat.getDrawable(CapaMapaBaseActivity.this, R.drawable.ic_location_on));
                    if (marketLocation != null)
                        marketLocation.remove();
                } else {
                    // Mostrar ubicacion
                    mostrandoLocation = true;
                    fabLocationOnOff.setImageDrawable(ContextCompat.getDrawable(CapaMapaBaseActivity.this, R.drawable.ic_location_off));
                    // Asks for the permission again and, once allowed, places a new pin at the
                    // tracker's current location.
                    CapaMapaBaseActivityPermissionsDispatcher.mostrarMarketLocationWithPermissionCheck(CapaMapaBaseActivity.this);
                }
            }
        });


    }

    /**
     * Uses only the center of the lot bounds, at zoom 15; lote and mapa must both be set.
     */
    public void moveCameraToCapa() {
        // Obtener bound del lote
        LatLngBounds bounds = obtenerBoundLote();
        // Mover mapa al lote
        mapa.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(bounds.getCenter().latitude, bounds.getCenter().longitude), 15));
    }

    public LatLngBounds obtenerBoundLote() {
        // Built from the lot's stored min and max coordinates.
        return new LatLngBounds(
                new LatLng(lote.getLot_lat_max(), lote.getLot_lng_max()),
                new LatLng(lote.getLot_lat_min(), lote.getLot_lng_min()));
    }

    @NeedsPermission(Manifest.permission.ACCESS_FINE_LOCATION)
    void mostrarMarketLocation() {
        // Colocar pin de la ubicacion actual usuario
        if (marketLocation != null)
            marketLocation.remove();

        // El GPS puede no estar iniciado si aun no hay permiso
        Location location = gpsTracker != null ? gpsTracker.getLocation() : null;
        if (location != null && mapa != null) {
            marketLocation = mapa.addMarker(new MarkerOptions()
                    .position(new LatLng(location.getLatitude(), location.getLongitude()))
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_location))
            );
        }
    }

    /**
     * Needs a view with id coordinator in the subclass layout.
     */
    public void showSnackBar(String msg) {
        Snackbar.make(findViewById(R.id.coordinator), msg, Snackbar.LENGTH_LONG).show();
    }

    @Override
    public void onBackPressed() {
        // The tracker is stopped after the back navigation has started.
        super.onBackPressed();
        // Detener GPS
        if (gpsTracker != null)
            gpsTracker.stopUsingGPS();
    }


    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.mapa = googleMap;
        // Map type comes from the settings read in onCreate.
        this.mapa.setMapType(tipoMapa);
        this.mapa.setTrafficEnabled(false);   // Tráfico
        this.mapa.setBuildingsEnabled(false); // Edificios en 3D
        this.mapa.setIndoorEnabled(false);    // Interiores
        // Zoom buttons are on and the compass is off.
        this.mapa.getUiSettings().setZoomControlsEnabled(true);
        this.mapa.getUiSettings().setCompassEnabled(false);
    }

    @NeedsPermission(Manifest.permission.ACCESS_FINE_LOCATION)
    void initGpsTracker() {
        // Inicializar GPS
        gpsTracker = new GPSTracker(this, this);
    }

    @OnShowRationale(Manifest.permission.ACCESS_FINE_LOCATION)
    void showRationaleForLocation(final PermissionRequest request) {
        // Called before the request when the system asks for an explanation; the dialog decides
        // whether the request goes on.
        showRationaleDialog(R.string.permiso_ubicacion_pedido, request);
    }

    @OnPermissionDenied(Manifest.permission.ACCESS_FINE_LOCATION)
    void onLocationDeniedForLocation() {
        Helper.showMsg(this, getString(R.string.permiso_ubicacion_denegado));

    }

    @OnNeverAskAgain(Manifest.permission.ACCESS_FINE_LOCATION)
    void onLocationNeverAskAgainForLocation() {
        Helper.showMsgLong(this, getString(R.string.permiso_ubicacion_denegar_siembre));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The generated dispatcher routes the result to the annotated grant, denial and never-ask
        // handlers.
        CapaMapaBaseActivityPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);

        // Inicializar GPS si el permiso fue concedido
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            showSnackBar(getResources().getString(R.string.obteniendoUbicacion));
            CapaMapaBaseActivityPermissionsDispatcher.initGpsTrackerWithPermissionCheck(this);
        }

    }

    private void showRationaleDialog(int messageResId, final PermissionRequest request) {
        // The dialog cannot be dismissed, so the user must pick. proceed() repeats the request,
        // and cancel() leads to the denied handler.
        new MaterialDialog.Builder(this)
                .positiveText(R.string.permitir)
                .negativeText(R.string.denegar)
                .cancelable(false)
                .content(messageResId)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        request.proceed();
                    }
                })
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        request.cancel();
                    }
                })
                .show();
    }

    /**
     * Updates that arrive before the map is ready are dropped. The first later update creates the
     * pin, and later ones move it.
     */
    @Override
    public void onMyLocationChangedListener(Location location) {

        // Verificar si ya se cargo el mapa
        if (mapa != null) {

            // Ultima localizacion para FAB / GPS
            ultimaLocation = location;

            // Verificar si ya esta agregado el marker
            if (marketLocation == null) {
                // Inicializar posicion
                marketLocation = mapa.addMarker(new MarkerOptions()
                        .position(new LatLng(location.getLatitude(), location.getLongitude()))
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_location))
                );
            } else {
                marketLocation.setPosition(new LatLng(location.getLatitude(), location.getLongitude()));
            }
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Obtener permisos GPS
        CapaMapaBaseActivityPermissionsDispatcher.initGpsTrackerWithPermissionCheck(this);
    }

    @Override
    protected void onStop() {

        // Detener GPS
        if (gpsTracker != null)
            gpsTracker.stopUsingGPS();

        super.onStop();

    }
}
