package com.google.android.gms.maps.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;

/**
 * Stand-in for the Google Maps SDK's BitmapDescriptor: the image of a marker or ground overlay,
 * from a drawable resource, from a bitmap, or the default pin in a hue.
 */
public final class BitmapDescriptor {

    private final int resourceId;
    private final Bitmap bitmap;
    private final float hue;

    BitmapDescriptor(int resourceId, Bitmap bitmap, float hue) {
        this.resourceId = resourceId;
        this.bitmap = bitmap;
        this.hue = hue;
    }

    /** The drawable resource it was made from, or 0. */
    public int getResourceId() {
        return resourceId;
    }

    /** The bitmap it was made from, or null. */
    public Bitmap getBitmap() {
        return bitmap;
    }

    /** The image as a drawable at its own size, for the map's view to draw. */
    public Drawable toDrawable(Context context) {
        if (bitmap != null) return new BitmapDrawable(context.getResources(), bitmap);
        if (resourceId != 0) return context.getDrawable(resourceId);
        int lado = (int) (24 * context.getResources().getDisplayMetrics().density);
        ShapeDrawable pin = new ShapeDrawable(new OvalShape());
        pin.getPaint().setColor(Color.HSVToColor(new float[]{hue, 1f, 1f}));
        pin.setIntrinsicWidth(lado);
        pin.setIntrinsicHeight(lado);
        return pin;
    }
}
