package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Google Maps SDK's Polygon: a filled shape on the map. Like the SDK's, it gets
 * taps only when clickable.
 */
public final class Polygon {

    private final Runnable alCambiar;
    private final List<LatLng> points;
    private final List<List<LatLng>> holes;
    private final float strokeWidth;
    private final int strokeColor;
    private final int fillColor;
    private boolean clickable;
    private boolean visible = true;
    private float zIndex;
    private boolean removed;

    /** Made by GoogleMap.addPolygon; alCambiar redraws the map and drops removed polygons. */
    public Polygon(PolygonOptions options, Runnable alCambiar) {
        this.alCambiar = alCambiar;
        this.points = new ArrayList<>(options.getPoints());
        this.holes = new ArrayList<>(options.getHoles());
        this.strokeWidth = options.getStrokeWidth();
        this.strokeColor = options.getStrokeColor();
        this.fillColor = options.getFillColor();
        this.clickable = options.isClickable();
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

    public List<List<LatLng>> getHoles() {
        return holes;
    }

    public float getStrokeWidth() {
        return strokeWidth;
    }

    public int getStrokeColor() {
        return strokeColor;
    }

    public int getFillColor() {
        return fillColor;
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
     * Triggers a redraw, yet polygons still stack in list order, unlike the SDK.
     */
    public void setZIndex(float zIndex) {
        this.zIndex = zIndex;
        alCambiar.run();
    }
}
