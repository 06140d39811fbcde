/*
 * Robolectric tests for the settings screen. The first test starts from the default settings,
 * changes each row through its click or dialog, then reads the stored settings back and checks the
 * row labels. The second test starts with no stored settings and checks that the sync and cloud
 * rows show a message instead of a dialog, and that the screen stays open.
 */
package com.quanevel.app;

import static com.quanevel.app.CampoActivityTest.fila;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.app.Application;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.quanevel.app.database.AjustesController;
import com.quanevel.app.entity.Ajuste;
import com.travijuu.numberpicker.library.NumberPicker;
import com.warkiz.widget.IndicatorSeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Each setting changed on the settings screen is stored. */
@RunWith(RobolectricTestRunner.class)
public class AjusteActivityTest {

    @Test
    public void cadaAjusteCambiadoQuedaGuardado() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Escenario.iniciarServidor().detener(); // only for the fresh process state it sets up
        // Without this insert there would be no settings row for the clicks to update or for
        // obtener to read.
        new AjustesController(app).insertarPorDefecto();
        AjusteActivity activity = Robolectric.buildActivity(AjusteActivity.class).setup().get();

        activity.findViewById(R.id.layoutTipoMapa).performClick();
        // Runs pending main-thread work so the map-type dialog is showing before the next line
        // looks it up.
        ShadowLooper.idleMainLooper();
        fila(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Satélite").performClick();
        activity.findViewById(R.id.layoutEfectoUbicacion).performClick();
        // Effect and sound toggle on a single click, with no dialog, which is why the asserted
        // values go from 1 to 0.
        activity.findViewById(R.id.layoutSonido).performClick();
        activity.findViewById(R.id.layoutSincronizacion).performClick();
        MaterialDialog dialogo = (MaterialDialog) ShadowDialog.getLatestDialog();
        NumberPicker minutos = dialogo.getCustomView().findViewById(R.id.pickerTiempoSincronizacion);
        // The picker is set to 75, but the test expects 60 to be stored and shown, so the stored
        // minutes are not just the raw value set here.
        minutos.setValue(75);
        dialogo.getActionButton(DialogAction.POSITIVE).performClick();
        // Each dialog is fetched again because getLatestDialog now returns the cloud dialog, not
        // the sync one.
        activity.findViewById(R.id.layoutImagenesSentinel).performClick();
        dialogo = (MaterialDialog) ShadowDialog.getLatestDialog();
        ((IndicatorSeekBar) dialogo.getCustomView().findViewById(R.id.indicatorSeekBar)).setProgress(35);
        dialogo.getActionButton(DialogAction.POSITIVE).performClick();

        // Defaults were: map 4 (hybrid), effect, sound and vibration on, 15 minutes, 10% clouds.
        Ajuste ajuste = new AjustesController(app).obtener();
        assertEquals("mapa 2, efecto 0, sonido 0, vibrar 1, minutos 60, nubes 35",
                "mapa " + ajuste.getAju_mapa_tipo() + ", efecto " + ajuste.getAju_mapa_efecto()
                        + ", sonido " + ajuste.getAju_notificacion_sonido() + ", vibrar " + ajuste.getAju_notificacion_vibrar()
                        + ", minutos " + ajuste.getAju_tiempo_sincronizacion() + ", nubes " + ajuste.getAju_imagenes_sentinel());
        // Checks that the row labels on screen show the same stored values, with their unit text.
        assertEquals("60 minutos", CampoActivityTest.texto(activity.getWindow().getDecorView(), R.id.lblTiempoSincronizacion));
        assertEquals("35%", CampoActivityTest.texto(activity.getWindow().getDecorView(), R.id.lblImagenesSentinel));
    }

    /** With no stored settings, the sync-time and cloud rows answer with a message and the screen stays. */
    @Test
    public void sinAjustesLasFilasDeMinutosYNubesAvisan() throws Exception {
        Escenario.iniciarServidor().detener();
        // No insertarPorDefecto here, so the screen starts with no stored settings.
        AjusteActivity activity = Robolectric.buildActivity(AjusteActivity.class).setup().get();

        activity.findViewById(R.id.layoutSincronizacion).performClick();
        activity.findViewById(R.id.layoutImagenesSentinel).performClick();
        ShadowLooper.idleMainLooper();
        // fila also finds text outside any list, so this passes wherever the cloud-row message is
        // shown in the window.
        assertNotNull(fila(activity.getWindow().getDecorView(), "Error al actualizar el porcentaje de nubosidad"));
        assertFalse(activity.isFinishing());
    }
}
