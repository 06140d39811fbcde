package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Google Maps SDK's Polyline: a line on the map (KML LineStrings end up here).
 */
public final class Polyline {

    private final Runnable alCambiar;
    private final List<LatLng> points;
    private final int color;
    private final float width;
    private boolean clickable;
    private boolean visible = true;
    private float zIndex;
    private boolean removed;

    /** Made by GoogleMap.addPolyline; alCambiar redraws the map and drops removed lines. */
    public Polyline(PolylineOptions options, Runnable alCambiar) {
        this.alCambiar = alCambiar;
        this.points = new ArrayList<>(options.getPoints());
        this.color = options.getColor();
        this.width = options.getWidth();
    }

    public void remove() {
        removed = true;
        alCambiar.run();
    }

    public boolean isRemoved() {
        return removed;
    }

    public List<LatLng> getPoints() {
        return points;
    }

    public int getColor() {
        return color;
    }

    public float getWidth() {
        return width;
    }

    public boolean isClickable() {
        return clickable;
    }

    public void setClickable(boolean clickable) {
        this.clickable = clickable;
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

    /**
     * Triggers a redraw, but lines still stack in list order, unlike the SDK.
     */
    public void setZIndex(float zIndex) {
        this.zIndex = zIndex;
        alCambiar.run();
    }
}
