package com.github.ybq.android.spinkit.style;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

/**
 * Stand-in for SpinKit's CubeGrid: a 3x3 grid of squares that fade in and out in a wave from the
 * bottom-left corner while running, used as a ProgressBar's indeterminate drawable.
 */
public class CubeGrid extends Drawable implements Animatable {

    private static final long CICLO_MS = 1300;
    private static final long FOTOGRAMA_MS = 16;
    private final Paint pintura = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Runnable siguiente = this::invalidateSelf;
    private boolean corriendo;
    private long inicio;
    private int alfa = 255;

    public CubeGrid() {
        pintura.setColor(Color.WHITE);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        float lado = Math.min(b.width(), b.height()) / 3f;
        float x0 = b.exactCenterX() - 1.5f * lado, y0 = b.exactCenterY() - 1.5f * lado;
        long tiempo = corriendo ? SystemClock.uptimeMillis() - inicio : 0;
        for (int fila = 0; fila < 3; fila++) {
            for (int columna = 0; columna < 3; columna++) {
                // Each diagonal starts a tenth of a cycle after the one below-left of it.
                double fase = ((tiempo + (columna + 2 - fila) * CICLO_MS / 10) % CICLO_MS) / (double) CICLO_MS;
                // The squares fade between 20% and full alpha here. SpinKit's CubeGrid instead
                // scales each square down to nothing and back.
                double brillo = corriendo ? 0.2 + 0.8 * Math.abs(Math.cos(Math.PI * fase)) : 1;
                pintura.setAlpha((int) (alfa * brillo));
                float x = x0 + columna * lado, y = y0 + fila * lado;
                canvas.drawRect(x + 1, y + 1, x + lado - 1, y + lado - 1, pintura);
            }
        }
        if (corriendo) scheduleSelf(siguiente, SystemClock.uptimeMillis() + FOTOGRAMA_MS);
    }

    @Override
    public void start() {
        if (corriendo) return;
        corriendo = true;
        inicio = SystemClock.uptimeMillis();
        invalidateSelf();
    }

    @Override
    public void stop() {
        corriendo = false;
        unscheduleSelf(siguiente);
        invalidateSelf();
    }

    @Override
    public boolean isRunning() {
        return corriendo;
    }

    @Override
    public void setAlpha(int alpha) {
        alfa = alpha;
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        pintura.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
