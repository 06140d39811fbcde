/*
 * Measures 56 dp tall plus padding, draws a grey track inset 12 dp on each side, a coloured filled
 * part and thumb up to the value, and the rounded value above the thumb; while enabled, touch
 * events map their x linearly from the track onto min..max through setProgress.
 */
package com.warkiz.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Stand-in for IndicatorSeekBar: a seek bar between min and max (whole steps) that shows its
 * current value above the thumb. Dragging or tapping along the track sets the value.
 */
public class IndicatorSeekBar extends View {

    private final Paint pintura = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float densidad;
    private float min = 0;
    private float max = 100;
    private float progreso = 0;

    public IndicatorSeekBar(Context context) {
        this(context, null);
    }

    public IndicatorSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        densidad = context.getResources().getDisplayMetrics().density;
        pintura.setTextSize(14 * densidad);
        pintura.setTextAlign(Paint.Align.CENTER);
    }

    public void setMin(float min) {
        this.min = min;
        if (max < min) max = min;
        setProgress(progreso);
    }

    public void setMax(float max) {
        this.max = max;
        if (min > max) min = max;
        setProgress(progreso);
    }

    /** Rounded to a whole step and kept within min..max. */
    public void setProgress(float progress) {
        progreso = Math.max(min, Math.min(max, Math.round(progress)));
        invalidate();
    }

    public int getProgress() {
        return Math.round(progreso);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int alto = (int) (56 * densidad) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(alto, heightMeasureSpec));
    }

    private float inicioPista() {
        return getPaddingLeft() + 12 * densidad;
    }

    private float finPista() {
        return getWidth() - getPaddingRight() - 12 * densidad;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float y = getHeight() - getPaddingBottom() - 16 * densidad;
        float fraccion = max > min ? (progreso - min) / (max - min) : 0;
        float x = inicioPista() + fraccion * (finPista() - inicioPista());
        pintura.setStrokeWidth(4 * densidad);
        pintura.setColor(Color.LTGRAY);
        canvas.drawLine(inicioPista(), y, finPista(), y, pintura);
        pintura.setColor(Color.rgb(0, 133, 119));
        canvas.drawLine(inicioPista(), y, x, y, pintura);
        canvas.drawCircle(x, y, 9 * densidad, pintura);
        pintura.setColor(Color.DKGRAY);
        canvas.drawText(String.valueOf(getProgress()), x, y - 16 * densidad, pintura);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) return false;
        if (event.getAction() == MotionEvent.ACTION_DOWN) getParent().requestDisallowInterceptTouchEvent(true);
        float ancho = finPista() - inicioPista();
        if (ancho > 0) setProgress(min + (event.getX() - inicioPista()) / ancho * (max - min));
        if (event.getAction() == MotionEvent.ACTION_UP) performClick();
        return true;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }
}
