package com.google.android.gms.maps.model;

/**
 * Stand-in for the Google Maps SDK's GroundOverlay: an image laid over a box of the map. The
 * bearing is kept but the image is drawn unrotated.
 */
public final class GroundOverlay {

    private final Runnable alCambiar;
    private final BitmapDescriptor image;
    private final LatLngBounds bounds;
    private final float bearing;
    private boolean visible;
    private final float zIndex;
    private boolean removed;

    /** Made by GoogleMap.addGroundOverlay; alCambiar redraws the map and drops removed overlays. */
    public GroundOverlay(GroundOverlayOptions options, Runnable alCambiar) {
        if (options.getImage() == null || options.getBounds() == null) {
            throw new IllegalArgumentException("A ground overlay needs an image and a position");
        }
        this.alCambiar = alCambiar;
        this.image = options.getImage();
        this.bounds = options.getBounds();
        this.bearing = options.getBearing();
        this.visible = options.isVisible();
        this.zIndex = options.getZIndex();
    }

    public void remove() {
        removed = true;
        alCambiar.run();
    }

    public boolean isRemoved() {
        return removed;
    }

    /** The image it shows. */
    public BitmapDescriptor getImage() {
        return image;
    }

    public LatLngBounds getBounds() {
        return bounds;
    }

    public float getBearing() {
        return bearing;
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
}
