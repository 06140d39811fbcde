/*
 * The buttons step the value by one through setValue, and setting one bound past the other moves
 * that other bound too, then re-clamps the value.
 */
package com.travijuu.numberpicker.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Stand-in for travijuu's NumberPicker: a minus button, the value and a plus button in a row. The
 * value always stays within min..max.
 */
public class NumberPicker extends LinearLayout {

    private final TextView texto;
    private int min = 0;
    private int max = 999999;
    private int valor = 1;

    public NumberPicker(Context context) {
        this(context, null);
    }

    public NumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        Button menos = new Button(context);
        menos.setText("-");
        menos.setOnClickListener(v -> setValue(valor - 1));
        texto = new TextView(context);
        texto.setGravity(Gravity.CENTER);
        texto.setMinEms(3);
        Button mas = new Button(context);
        mas.setText("+");
        mas.setOnClickListener(v -> setValue(valor + 1));
        addView(menos, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        addView(texto, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        addView(mas, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        setValue(valor);
    }

    public void setMin(int min) {
        this.min = min;
        if (max < min) max = min;
        setValue(valor);
    }

    public void setMax(int max) {
        this.max = max;
        if (min > max) min = max;
        setValue(valor);
    }

    public void setValue(int value) {
        valor = Math.max(min, Math.min(max, value));
        texto.setText(String.valueOf(valor));
    }

    public int getValue() {
        return valor;
    }
}
