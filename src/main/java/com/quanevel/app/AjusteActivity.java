package com.quanevel.app;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.quanevel.app.database.AjustesController;
import com.quanevel.app.entity.Ajuste;
import com.google.android.material.snackbar.Snackbar;
import com.travijuu.numberpicker.library.NumberPicker;
import com.warkiz.widget.IndicatorSeekBar;

import java.util.ArrayList;

/**
 * clase encargada de mostrar un menu para modificar los ajustes de la aplicacion, como el tipo de mapa
 * a mostrar
 * ningun dato es mandado a esta Activity ya que esta funcion maneja la base de datos interna del
 * dispositivo para almacenar estos datos, tambien muestra la info de los desarrolladores
 */
public class AjusteActivity extends AppCompatActivity {

    private Toolbar toolbar;

    /**
     * componentes de cada item del menu
     **/
    private LinearLayout layoutTipoMapa, layoutSincronizacion, layoutImagenesSentinel;
    private RelativeLayout layoutEfectoUbicacion, layoutSonido, layoutVibrar;

    /**
     * componenetes de las etiquetas
     **/
    private TextView lblDesarrolladoPor, lblTipoMapa, lblTiempoSincronizacion, lblImagenesSentinel;
    private TextView txtPoliticaPrivacidad;

    /**
     * componentes de los switch
     **/
    private Switch schEfectoUbicacion, schSonido, schVibrar;

    /**
     * variable global  para controlar los datos con la base de datos interna
     **/
    private Ajuste ajustes;

    /**
     * metodo inicializador de esta clase que presenta la interfaz activity_ajustes.xml
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Listeners are attached before the settings are loaded, so each setChecked in
        // cargarAjustes that changes a switch fires its listener and writes that value back
        // through actualizarAjustes. Any exception here is only printed and the screen keeps the
        // layout's default values.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ajustes);

        // toolbar de la activity
        toolbar = findViewById(R.id.toolbar);
        // The action bar is set up only when the layout provides a toolbar. Otherwise the screen
        // has no up arrow.
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            this.getSupportActionBar().setTitle(R.string.ajustes);

            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The up arrow goes through onBackPressed so it gets the same exit animation
                    // as the back key.
                    onBackPressed();
                }
            });
        }

        // seccion de inicializacion del tipo de mapa
        layoutTipoMapa = findViewById(R.id.layoutTipoMapa);
        lblTipoMapa = findViewById(R.id.lblTipoMapa);

        // seccion de efecto de ubicacion
        layoutEfectoUbicacion = findViewById(R.id.layoutEfectoUbicacion);
        schEfectoUbicacion = findViewById(R.id.schEfectoUbicacion);


        // seccion de tiempo de sincronizacion
        layoutSincronizacion = findViewById(R.id.layoutSincronizacion);
        lblTiempoSincronizacion = findViewById(R.id.lblTiempoSincronizacion);

        // seccion de sonido al notificar
        layoutSonido = findViewById(R.id.layoutSonido);
        schSonido = findViewById(R.id.schSonido);

        // seccion de vibrar al notificar
        layoutVibrar = findViewById(R.id.layoutVibrar);
        schVibrar = findViewById(R.id.schVibrar);

        // seccion de  politica de privacidad
        txtPoliticaPrivacidad = findViewById(R.id.txtPoliticaPrivacidad);

        // seccion de  nubosidades de imagenes de sentinel
        layoutImagenesSentinel = findViewById(R.id.layoutImagenesSentinel);
        lblImagenesSentinel = findViewById(R.id.lblImagenesSentinel);

        // seccion de desarrolladores
        lblDesarrolladoPor = findViewById(R.id.lblDesarrolladoPor);
        lblDesarrolladoPor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Uri webAddress = Uri.parse("https://profile.example/in/developer/");
                Intent goToWebsite = new Intent(Intent.ACTION_VIEW, webAddress);
                startActivity(goToWebsite);
            }
        });

        // se inicializan los listener y se cargan los ajustes
        try {
            // se inicializan los listener
            initListener();

            // se consultan los ajustes configurados
            AjustesController ajustesController = new AjustesController(AjusteActivity.this);
            // cargarAjustes runs only when obtener returns a value. If it returns null, labels and
            // switches keep their layout defaults.
            this.ajustes = ajustesController.obtener();

            // se validan los ajustes y se cargan en la pantalla si todo es correcto
            if (this.ajustes != null) {
                cargarAjustes();
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    private void initListener() {

        // evento relacionado al tipo de sincronizacion de ubicacion
        layoutSincronizacion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    MaterialDialog.Builder builder = new MaterialDialog.Builder(AjusteActivity.this);

                    // se carga el dialogo contenedor de una vista personalizada de ajustes
                    View dialogoTiempoSincronizacion = getLayoutInflater().inflate(R.layout.dialog_ajustes_tiempo_sincronizacion, null);
                    final NumberPicker pickerMinSincronizacion = dialogoTiempoSincronizacion.findViewById(R.id.pickerTiempoSincronizacion);
                    // The picker works in whole minutes from 5 to 60, and the label shows the same
                    // number with " minutos", for example 15 becomes "15 minutos".
                    pickerMinSincronizacion.setMin(5);
                    pickerMinSincronizacion.setMax(60);
                    pickerMinSincronizacion.setValue(ajustes.getAju_tiempo_sincronizacion());
                    // false asks MaterialDialog not to wrap the custom view in a ScrollView.
                    builder.customView(dialogoTiempoSincronizacion, false);

                    // boton de confirmar la seleccion
                    builder.positiveText("Confirmar");
                    builder.onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            try {
                                // The value is read again from the picker for the label, so the label
                                // shows what was saved only when actualizarAjustes did not throw.
                                ajustes.setAju_tiempo_sincronizacion(pickerMinSincronizacion.getValue());
                                new AjustesController(AjusteActivity.this).actualizarAjustes(ajustes);
                                lblTiempoSincronizacion.setText(pickerMinSincronizacion.getValue() + " minutos");
                            } catch (Exception exception) {
                                exception.printStackTrace();
                                showSnackBar("Error al actualizar el tiempo de sincronización");
                            }
                        }
                    });
                    builder.show();
                } catch (Exception exception) {
                    exception.printStackTrace();
                    showSnackBar("Error al actualizar el tiempo de sincronización");
                }
            }
        });

        // evento relacionado al tipo de nubosidad de las imagenes de sentinel
        layoutImagenesSentinel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    MaterialDialog.Builder builder = new MaterialDialog.Builder(AjusteActivity.this);

                    // se carga el dialogo contenedor de una vista personalizada de ajustes
                    View dialogoImagenesSentinel = getLayoutInflater().inflate(R.layout.dialog_ajustes_imagenes_sentinel, null);
                    final IndicatorSeekBar indicatorSeekBar = dialogoImagenesSentinel.findViewById(R.id.indicatorSeekBar);
                    // The cloud cover setting is a percentage limited to 0..80. A stored 30 puts the
                    // bar at 30 and the label reads "30%".
                    indicatorSeekBar.setMin(0);
                    indicatorSeekBar.setMax(80);
                    indicatorSeekBar.setProgress(ajustes.getAju_imagenes_sentinel());
                    builder.customView(dialogoImagenesSentinel, false);

                    // boton de confirmar la seleccion
                    builder.positiveText("Confirmar");
                    builder.onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            try {
                                ajustes.setAju_imagenes_sentinel(indicatorSeekBar.getProgress());
                                new AjustesController(AjusteActivity.this).actualizarAjustes(ajustes);
                                lblImagenesSentinel.setText(indicatorSeekBar.getProgress() + "%");
                            } catch (Exception exception) {
                                exception.printStackTrace();
                                showSnackBar("Error al actualizar el porcentaje de nubosidad");
                            }
                        }
                    });
                    builder.show();
                } catch (Exception exception) {
                    exception.printStackTrace();
                    showSnackBar("Error al actualizar el porcentaje de nubosidad");
                }
            }
        });

        // evento relacionado a cambiar el tipo de mapa a mostrar
        layoutTipoMapa.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The position of each name is the number stored in aju_mapa_tipo (0 "Ninguno"
                    // up to 4 "Híbrido"). It must match the cases in cargarAjustes, or the dialog
                    // and the label will disagree.
                    ArrayList<CharSequence> tiposMapa = new ArrayList<>();
                    tiposMapa.add("Ninguno");
                    tiposMapa.add("Normal");
                    tiposMapa.add("Satélite");
                    tiposMapa.add("Terreno");
                    tiposMapa.add("Híbrido");

                    new MaterialDialog.Builder(AjusteActivity.this)
                            .title("Tipos de Mapa")
                            .items(tiposMapa)
                            .itemsCallbackSingleChoice(ajustes.getAju_mapa_tipo(), new MaterialDialog.ListCallbackSingleChoice() {
                                @Override
                                public boolean onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                                    // which is -1 when no item is chosen, and then nothing is
                                    // changed or saved.
                                    if (which != -1) {
                                        ajustes.setAju_mapa_tipo(which);
                                        try {
                                            new AjustesController(AjusteActivity.this).actualizarAjustes(ajustes);
                                            lblTipoMapa.setText(text);
                                        } catch (Exception exception) {
                                            exception.printStackTrace();
                                            showSnackBar("Error al actualizar el tipo de mapa");
                                        }
                                    }
                                    // Returning true accepts the selection so the dialog can close
                                    // through autoDismiss.
                                    return true;
                                }
                            })
                            .autoDismiss(true)
                            .show();
                } catch (Exception exception) {
                    exception.printStackTrace();
                    showSnackBar("Error al actualizar el tipo de mapa");
                }
            }
        });

        // evento relacionado al layout del efecto de ubicacion
        layoutEfectoUbicacion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the row only flips the switch. Saving is left to the switch's listener,
                // so row taps and switch taps use one write path.
                schEfectoUbicacion.setChecked(!schEfectoUbicacion.isChecked());
            }
        });

        // evento relacionado al switch del efecto de ubicacion
        schEfectoUbicacion.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                ajusteEfectoUbicacion();
            }
        });

        // evento relacionado al layout de sonido
        layoutSonido.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                schSonido.setChecked(!schSonido.isChecked());
            }
        });

        // evento relacionado al switch del sonido
        schSonido.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                ajusteSonido();
            }
        });

        // evento relacionado al layout de vibrar
        layoutVibrar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                schVibrar.setChecked(!schVibrar.isChecked());
            }
        });

        // evento relacionado al switch de vibracion
        schVibrar.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                ajusteVibracion();
            }
        });

        // evento relacionado a la politica de privacidad de la app
        txtPoliticaPrivacidad.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://company.example/politica-de-privacidad/"));
                startActivity(intent);
            }
        });
    }

    /**
     * metodo que maneja la actualizacion del ajuste de vibracion de las notificaciones
     */
    private void ajusteVibracion() {
        try {
            // Switch state is stored as 1 or 0. cargarAjustes treats only 1 as on.
            ajustes.setAju_notificacion_vibrar(schVibrar.isChecked() ? 1 : 0);
            new AjustesController(AjusteActivity.this).actualizarAjustes(ajustes);
        } catch (Exception exception) {
            exception.printStackTrace();
            showSnackBar("Error al actualizar la vibración de notificación");
        }
    }

    /**
     * metodo que maneja la actualizacion del ajuste de sonido de las notificaciones
     */
    private void ajusteSonido() {
        try {
            ajustes.setAju_notificacion_sonido(schSonido.isChecked() ? 1 : 0);
            new AjustesController(AjusteActivity.this).actualizarAjustes(ajustes);
        } catch (Exception exception) {
            exception.printStackTrace();
            showSnackBar("Error al actualizar el sonido de notificación");
        }
    }

    /**
     * metodo que maneja la actualizacion del ajuste del efecto de la ubicacion
     */
    private void ajusteEfectoUbicacion() {
        try {
            // Stored as 1 when the location effect is on and 0 when it is off.
            ajustes.setAju_mapa_efecto(schEfectoUbicacion.isChecked() ? 1 : 0);
            new AjustesController(AjusteActivity.this).actualizarAjustes(ajustes);
        } catch (Exception exception) {
            exception.printStackTrace();
            showSnackBar("Error al actualizar la animación de la ubicación");
        }
    }

    /**
     * metodo que se encarga de cargar los ajustes previamente almacenados por el usuario los cuales
     * son consultados para la base de datos interna y se los presenta de forma visual para cada tipo.
     * Por ejemplo, el tipo de mapa se muestra como etiqueta, mientras
     * que los efectos se visualizan con un switch que presente el valor
     * actual
     */
    private void cargarAjustes() {
        // se toma los datos consultados y se los muestra en pantalla
        switch (ajustes.getAju_mapa_tipo()) {
            case 0:
                lblTipoMapa.setText("Ninguno");
                break;
            case 1:
                lblTipoMapa.setText("Normal");
                break;
            case 2:
                lblTipoMapa.setText("Satélite");
                break;
            case 3:
                lblTipoMapa.setText("Terreno");
                break;
            case 4:
                lblTipoMapa.setText("Híbrido");
                break;
        }
        // Any value other than 1, including unexpected ones, shows the switch as off.
        if (ajustes.getAju_mapa_efecto() == 1) {
            schEfectoUbicacion.setChecked(true);
        } else {
            schEfectoUbicacion.setChecked(false);
        }
        lblTiempoSincronizacion.setText(ajustes.getAju_tiempo_sincronizacion() + " minutos");
        if (ajustes.getAju_notificacion_sonido() == 1) {
            schSonido.setChecked(true);
        } else {
            schSonido.setChecked(false);
        }
        if (ajustes.getAju_notificacion_vibrar() == 1) {
            schVibrar.setChecked(true);
        } else {
            schVibrar.setChecked(false);
        }

        // The stored number is shown as a percentage, for example 40 shows as "40%".
        lblImagenesSentinel.setText(ajustes.getAju_imagenes_sentinel() + "%");
    }

    /**
     * metodo que se encarga de volver al activity que lo llamo con una animacion de transicion
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // This has to come right after super.onBackPressed, which finishes the activity. The
        // transition applies to that finish.
        overridePendingTransition(R.anim.move_left_in_activity, R.anim.move_right_out_activity);
    }

    /**
     * @param message
     * metodo que se encarga de mostrar un snackbar
     */
    private void showSnackBar(String message) {
        // Needs a view with id coordinator in activity_ajustes to attach the snackbar to.
        Snackbar.make(findViewById(R.id.coordinator), message, Snackbar.LENGTH_LONG).show();
    }
}
