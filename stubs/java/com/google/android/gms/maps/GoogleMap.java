package com.google.android.gms.maps;

import android.graphics.PointF;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Google Maps SDK's GoogleMap. The real map is drawn by Google Play services;
 * this one keeps what is put on it (markers, polygons, lines, ground overlays, map type, padding,
 * camera) and draws it plainly on the SupportMapFragment's view in Web Mercator. A tap on that
 * view, or a test through click / clickMarker, goes to the listeners as on the real map: a marker
 * first, then a clickable polygon, else the map itself.
 */
public class GoogleMap {

    public static final int MAP_TYPE_NONE = 0;
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_TERRAIN = 3;
    public static final int MAP_TYPE_HYBRID = 4;

    /** Width of the whole world in dp at zoom 0. */
    static final double TAMANO_MUNDO = 256;
    private static final float ZOOM_MIN = 2f;
    private static final float ZOOM_MAX = 21f;

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    public interface OnPolygonClickListener {
        void onPolygonClick(Polygon polygon);
    }

    public interface OnPolylineClickListener {
        void onPolylineClick(Polyline polyline);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    private final View vista;
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private final List<Polygon> polygons = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private final List<GroundOverlay> groundOverlays = new ArrayList<>();
    private final Runnable alCambiar = this::actualizar;
    private int mapType = MAP_TYPE_NORMAL;
    private final int[] padding = new int[4];
    private CameraPosition camara = new CameraPosition(new LatLng(0, 0), ZOOM_MIN);
    private OnMarkerClickListener onMarkerClickListener;
    private OnMapClickListener onMapClickListener;
    private OnPolygonClickListener onPolygonClickListener;

    /** Made by SupportMapFragment for its view, which it redraws on every change. */
    GoogleMap(View vista) {
        this.vista = vista;
    }

    public final UiSettings getUiSettings() {
        return uiSettings;
    }

    public final void setMapType(int type) {
        mapType = type;
        vista.invalidate();
    }

    public final int getMapType() {
        return mapType;
    }

    /** Traffic, 3D buildings and indoor plans are not drawn by this stand-in. */
    public final void setTrafficEnabled(boolean enabled) {
    }

    public final void setBuildingsEnabled(boolean enabled) {
    }

    public final boolean setIndoorEnabled(boolean enabled) {
        return false;
    }

    /** Insets in pixels; the camera target sits in the middle of what they leave. */
    public final void setPadding(int left, int top, int right, int bottom) {
        padding[0] = left;
        padding[1] = top;
        padding[2] = right;
        padding[3] = bottom;
        vista.invalidate();
    }

    /** The padding last set, as {left, top, right, bottom}. */
    public final int[] getPadding() {
        return padding.clone();
    }

    public final CameraPosition getCameraPosition() {
        return camara;
    }

    public final void moveCamera(CameraUpdate update) {
        CameraPosition nueva = update.movimiento.aplicar(this);
        float zoom = Float.isNaN(nueva.zoom) ? ZOOM_MIN : Math.max(ZOOM_MIN, Math.min(ZOOM_MAX, nueva.zoom));
        camara = new CameraPosition(nueva.target, zoom);
        vista.invalidate();
    }

    /** Moves at once: the stand-in does not animate. */
    public final void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public final Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, alCambiar);
        markers.add(marker);
        vista.invalidate();
        return marker;
    }

    public final Polygon addPolygon(PolygonOptions options) {
        Polygon polygon = new Polygon(options, alCambiar);
        polygons.add(polygon);
        vista.invalidate();
        return polygon;
    }

    public final Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options, alCambiar);
        polylines.add(polyline);
        vista.invalidate();
        return polyline;
    }

    public final GroundOverlay addGroundOverlay(GroundOverlayOptions options) {
        GroundOverlay overlay = new GroundOverlay(options, alCambiar);
        groundOverlays.add(overlay);
        vista.invalidate();
        return overlay;
    }

    public final void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClickListener = listener;
    }

    public final void setOnMapClickListener(OnMapClickListener listener) {
        onMapClickListener = listener;
    }

    public final void setOnPolygonClickListener(OnPolygonClickListener listener) {
        onPolygonClickListener = listener;
    }

    /** Lines are drawn but take no taps in this stand-in. */
    public final void setOnPolylineClickListener(OnPolylineClickListener listener) {
    }

    /** Info windows are drawn as the marker's title; the adapter is not asked. */
    public final void setInfoWindowAdapter(InfoWindowAdapter adapter) {
    }

    /** Markers on the map now (not removed), in the order added. */
    public final List<Marker> getMarkers() {
        return new ArrayList<>(markers);
    }

    /** Polygons on the map now, in the order added. */
    public final List<Polygon> getPolygons() {
        return new ArrayList<>(polygons);
    }

    /** Lines on the map now, in the order added. */
    public final List<Polyline> getPolylines() {
        return new ArrayList<>(polylines);
    }

    /** Ground overlays on the map now, in the order added. */
    public final List<GroundOverlay> getGroundOverlays() {
        return new ArrayList<>(groundOverlays);
    }

    /**
     * A tap on a marker. When no listener takes it (none set, or it returns false) the map does
     * what it does by default: centres on the marker and shows its title.
     */
    public final void clickMarker(Marker marker) {
        if (onMarkerClickListener != null && onMarkerClickListener.onMarkerClick(marker)) return;
        camara = new CameraPosition(marker.getPosition(), camara.zoom);
        marker.showInfoWindow();
    }

    /**
     * A tap on the map at a point away from markers: the top visible clickable polygon holding it
     * gets it, else the map-click listener (open info windows close).
     */
    public final void click(LatLng punto) {
        for (int i = polygons.size() - 1; i >= 0; i--) {
            Polygon polygon = polygons.get(i);
            if (polygon.isVisible() && polygon.isClickable() && contiene(polygon, punto)) {
                if (onPolygonClickListener != null) onPolygonClickListener.onPolygonClick(polygon);
                return;
            }
        }
        for (Marker marker : getMarkers()) {
            if (marker.isInfoWindowShown()) marker.hideInfoWindow();
        }
        if (onMapClickListener != null) onMapClickListener.onMapClick(punto);
    }

    /** A tap at (x, y) of the view: on a marker's icon area, or else on the map there. */
    final void tocar(float x, float y, float radio) {
        List<Marker> visibles = getMarkers();
        for (int i = visibles.size() - 1; i >= 0; i--) {
            Marker marker = visibles.get(i);
            if (!marker.isVisible()) continue;
            PointF p = aPantalla(marker.getPosition());
            if (Math.abs(p.x - x) <= radio && y <= p.y + radio / 2 && y >= p.y - 2 * radio) {
                clickMarker(marker);
                return;
            }
        }
        click(desdePantalla(x, y));
    }

    private static boolean contiene(Polygon polygon, LatLng punto) {
        if (!dentro(polygon.getPoints(), punto)) return false;
        for (List<LatLng> hueco : polygon.getHoles()) {
            if (dentro(hueco, punto)) return false;
        }
        return true;
    }

    /** Even-odd ray test on the flat (longitude, latitude) plane. */
    private static boolean dentro(List<LatLng> anillo, LatLng punto) {
        boolean dentro = false;
        for (int i = 0, j = anillo.size() - 1; i < anillo.size(); j = i++) {
            LatLng a = anillo.get(i), b = anillo.get(j);
            if ((a.latitude > punto.latitude) != (b.latitude > punto.latitude)
                    && punto.longitude < (b.longitude - a.longitude) * (punto.latitude - a.latitude) / (b.latitude - a.latitude) + a.longitude) {
                dentro = !dentro;
            }
        }
        return dentro;
    }

    private void actualizar() {
        markers.removeIf(Marker::isRemoved);
        polygons.removeIf(Polygon::isRemoved);
        polylines.removeIf(Polyline::isRemoved);
        groundOverlays.removeIf(GroundOverlay::isRemoved);
        vista.invalidate();
    }

    final float densidad() {
        return vista.getResources().getDisplayMetrics().density;
    }

    /** Mercator y of a latitude, 0 at the top of the world and 1 at the bottom. */
    static double mercatorY(double latitud) {
        double seno = Math.sin(Math.toRadians(Math.max(-85.0511, Math.min(85.0511, latitud))));
        return 0.5 - Math.log((1 + seno) / (1 - seno)) / (4 * Math.PI);
    }

    private double mundo() {
        return TAMANO_MUNDO * densidad() * Math.pow(2, camara.zoom);
    }

    private float centroX() {
        return padding[0] + (vista.getWidth() - padding[0] - padding[2]) / 2f;
    }

    private float centroY() {
        return padding[1] + (vista.getHeight() - padding[1] - padding[3]) / 2f;
    }

    /** Where a point falls on the view, in pixels. */
    final PointF aPantalla(LatLng punto) {
        double mundo = mundo();
        double dx = (punto.longitude - camara.target.longitude) / 360 * mundo;
        double dy = (mercatorY(punto.latitude) - mercatorY(camara.target.latitude)) * mundo;
        return new PointF((float) (centroX() + dx), (float) (centroY() + dy));
    }

    /** The point under (x, y) of the view. */
    final LatLng desdePantalla(float x, float y) {
        double mundo = mundo();
        double longitud = camara.target.longitude + (x - centroX()) / mundo * 360;
        double my = mercatorY(camara.target.latitude) + (y - centroY()) / mundo;
        double latitud = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * my))));
        return new LatLng(latitud, longitud);
    }
}
