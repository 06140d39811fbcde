package com.google.android.gms.maps.model;

/**
 * Stand-in for the Google Maps SDK's Marker: a point on the map with an icon, a title and a tag.
 * The map that made it is told when it changes or is removed.
 */
public final class Marker {

    private final Runnable alCambiar;
    private LatLng position;
    private String title;
    private String snippet;
    private BitmapDescriptor icon;
    private final float anchorU;
    private final float anchorV;
    private Object tag;
    private boolean visible = true;
    private float zIndex;
    private boolean infoWindowShown;
    private boolean removed;

    /** Made by GoogleMap.addMarker; alCambiar redraws the map and drops removed markers. */
    public Marker(MarkerOptions options, Runnable alCambiar) {
        this.alCambiar = alCambiar;
        this.position = options.getPosition();
        this.title = options.getTitle();
        this.snippet = options.getSnippet();
        this.icon = options.getIcon();
        this.anchorU = options.getAnchorU();
        this.anchorV = options.getAnchorV();
    }

    public void remove() {
        removed = true;
        alCambiar.run();
    }

    /** True once remove() was called. */
    public boolean isRemoved() {
        return removed;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
        alCambiar.run();
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
        alCambiar.run();
    }

    public String getSnippet() {
        return snippet;
    }

    public void setSnippet(String snippet) {
        this.snippet = snippet;
    }

    /** The icon it is drawn with; null draws the default pin. */
    public BitmapDescriptor getIcon() {
        return icon;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
        alCambiar.run();
    }

    public float getAnchorU() {
        return anchorU;
    }

    public float getAnchorV() {
        return anchorV;
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
        alCambiar.run();
    }

    public float getZIndex() {
        return zIndex;
    }

    public void setZIndex(float zIndex) {
        this.zIndex = zIndex;
        alCambiar.run();
    }

    /** Shows the title above the marker. */
    public void showInfoWindow() {
        infoWindowShown = title != null;
        alCambiar.run();
    }

    public void hideInfoWindow() {
        infoWindowShown = false;
        alCambiar.run();
    }

    public boolean isInfoWindowShown() {
        return infoWindowShown;
    }
}
