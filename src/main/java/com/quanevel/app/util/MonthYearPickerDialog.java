/*
 * Shows a dialog with two number wheels, month and year, and reports the choice through a date-set
 * listener. onCreateDialog starts both wheels at the current month and year and places them side
 * by side. The Aceptar button passes the wheel values straight to the listener, and Cancelar only
 * closes the dialog. setListener has to be called before the user presses Aceptar, because the
 * click handler reads the field at that moment.
 */
package com.quanevel.app.util;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import java.util.Calendar;

/**
 * Lets the user pick a month and a year; the listener gets onDateSet(null, 0, month 1..12, year).
 */
public class MonthYearPickerDialog extends DialogFragment {

    /**
     * Read only when Aceptar is clicked, so it can be set any time before that click.
     */
    private DatePickerDialog.OnDateSetListener listener;

    public MonthYearPickerDialog() {
    }

    public void setListener(DatePickerDialog.OnDateSetListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Calendar hoy = Calendar.getInstance();
        final NumberPicker mes = new NumberPicker(getActivity());
        mes.setMinValue(1);
        mes.setMaxValue(12);
        // Calendar.MONTH counts from 0, so January (0) shows as 1 and December (11) as 12, which
        // matches the wheel's range of 1 to 12.
        mes.setValue(hoy.get(Calendar.MONTH) + 1);
        final NumberPicker anio = new NumberPicker(getActivity());
        anio.setMinValue(2015);
        // The year wheel runs from a fixed first year up to the current year, so no future year
        // can be chosen.
        anio.setMaxValue(hoy.get(Calendar.YEAR));
        anio.setValue(hoy.get(Calendar.YEAR));

        LinearLayout layout = new LinearLayout(getActivity());
        layout.addView(mes);
        layout.addView(anio);

        return new AlertDialog.Builder(getActivity())
                .setView(layout)
                .setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The view argument is null and the day is 0. Only the month (1 to 12) and
                        // the year carry meaning.
                        listener.onDateSet(null, 0, mes.getValue(), anio.getValue());
                    }
                })
                .setNegativeButton("Cancelar", null)
                .create();
    }
}
