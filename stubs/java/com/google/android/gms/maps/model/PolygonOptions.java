/*
 * Builder that copies the given outline points and each hole into lists and returns itself for
 * chaining; defaults are a black outline of width 10, transparent fill, not clickable.
 */
package com.google.android.gms.maps.model;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Google Maps SDK's PolygonOptions: outline, holes and colours of a polygon.
 */
public final class PolygonOptions {

    private final List<LatLng> points = new ArrayList<>();
    private final List<List<LatLng>> holes = new ArrayList<>();
    private float strokeWidth = 10f;
    private int strokeColor = Color.BLACK;
    private int fillColor = Color.TRANSPARENT;
    private boolean clickable;


    public PolygonOptions addAll(Iterable<LatLng> puntos) {
        for (LatLng punto : puntos) points.add(punto);
        return this;
    }

    public PolygonOptions addHole(Iterable<LatLng> puntos) {
        List<LatLng> hueco = new ArrayList<>();
        for (LatLng punto : puntos) hueco.add(punto);
        holes.add(hueco);
        return this;
    }

    public PolygonOptions strokeWidth(float width) {
        this.strokeWidth = width;
        return this;
    }

    public PolygonOptions strokeColor(int color) {
        this.strokeColor = color;
        return this;
    }

    public PolygonOptions fillColor(int color) {
        this.fillColor = color;
        return this;
    }

    public PolygonOptions clickable(boolean clickable) {
        this.clickable = clickable;
        return this;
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
}
