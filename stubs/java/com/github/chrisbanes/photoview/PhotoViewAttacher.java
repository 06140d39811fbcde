package com.github.chrisbanes.photoview;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

/**
 * Stand-in for PhotoView's PhotoViewAttacher: fits the image in the view, then lets the user zoom
 * it (pinch, or double tap between 1x and 3x) and pan it while zoomed, never past its edges.
 */
public class PhotoViewAttacher implements View.OnTouchListener {

    private static final float ESCALA_MAXIMA = 3f;
    private final ImageView vista;
    private final Matrix base = new Matrix();
    private final Matrix zoom = new Matrix();
    private final ScaleGestureDetector pellizco;
    private final GestureDetector gestos;

    public PhotoViewAttacher(ImageView imageView) {
        vista = imageView;
        vista.setScaleType(ImageView.ScaleType.MATRIX);
        vista.setOnTouchListener(this);
        vista.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> {
            if (r - l != or - ol || b - t != ob - ot) update();
        });
        pellizco = new ScaleGestureDetector(vista.getContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                escalar(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        // No fling is handled, so panning stops when the finger lifts. PhotoView keeps scrolling
        // after a fling.
        gestos = new GestureDetector(vista.getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                zoom.postTranslate(-dx, -dy);
                aplicar();
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // Double tap here toggles between 1x and 3x. PhotoView steps from its minimum to
                // its medium scale (1.75x by default), then to its maximum, then back.
                escalar(getScale() > 1f ? 1f / getScale() : ESCALA_MAXIMA, e.getX(), e.getY());
                return true;
            }
        });
        update();
    }

    /** Fits the current image again and drops any zoom. */
    public void update() {
        zoom.reset();
        base.reset();
        Drawable d = vista.getDrawable();
        int ancho = vista.getWidth() - vista.getPaddingLeft() - vista.getPaddingRight();
        int alto = vista.getHeight() - vista.getPaddingTop() - vista.getPaddingBottom();
        if (d != null && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0 && ancho > 0 && alto > 0) {
            base.setRectToRect(new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()),
                    new RectF(0, 0, ancho, alto), Matrix.ScaleToFit.CENTER);
        }
        aplicar();
    }

    /** The zoom over the fitted image: 1 when fitted. */
    public float getScale() {
        float[] valores = new float[9];
        zoom.getValues(valores);
        return valores[Matrix.MSCALE_X];
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        pellizco.onTouchEvent(event);
        if (!pellizco.isInProgress()) gestos.onTouchEvent(event);
        v.getParent().requestDisallowInterceptTouchEvent(getScale() > 1f);
        return true;
    }

    private void escalar(float factor, float x, float y) {
        float escala = Math.max(1f, Math.min(ESCALA_MAXIMA, getScale() * factor));
        zoom.postScale(escala / getScale(), escala / getScale(), x, y);
        aplicar();
    }

    /** Keeps the zoomed image over the view (centred where it is smaller) and shows it. */
    private void aplicar() {
        Drawable d = vista.getDrawable();
        if (d != null) {
            Matrix total = new Matrix(base);
            total.postConcat(zoom);
            RectF imagen = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
            total.mapRect(imagen);
            int ancho = vista.getWidth() - vista.getPaddingLeft() - vista.getPaddingRight();
            int alto = vista.getHeight() - vista.getPaddingTop() - vista.getPaddingBottom();
            zoom.postTranslate(ajuste(imagen.left, imagen.right, ancho), ajuste(imagen.top, imagen.bottom, alto));
        }
        Matrix total = new Matrix(base);
        total.postConcat(zoom);
        vista.setImageMatrix(total);
    }

    private static float ajuste(float desde, float hasta, int lado) {
        if (hasta - desde <= lado) return (lado - (hasta - desde)) / 2 - desde;
        if (desde > 0) return -desde;
        if (hasta < lado) return lado - hasta;
        return 0;
    }
}
