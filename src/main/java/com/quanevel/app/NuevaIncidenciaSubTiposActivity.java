/*
 * Lets the user choose incident sub-types from a list received under the "listIncidenciaTipos"
 * extra, and set a quantity for each one. Three row listeners decrease, increase or toggle an
 * entry, editing the same IncidenciaTipo objects. Each listener keeps a running count of selected
 * rows in step and shows it in the toolbar title. Pressing back, or the close icon, returns the
 * edited list to the caller with RESULT_OK.
 */
package com.quanevel.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quanevel.app.adapter.SubIncidenciaAdapter;
import com.quanevel.app.entity.IncidenciaTipo;
import com.quanevel.app.interfaces.OnViewListener;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;

public class NuevaIncidenciaSubTiposActivity extends AppCompatActivity {

    private Toolbar toolbar;
    private ArrayList<IncidenciaTipo> tiposIncidencia;
    private RecyclerView recyclerView;
    private SubIncidenciaAdapter subIncidenciaAdapter;
    /**
     * Holds the number of entries whose seleccionado is 1. It is first counted from the incoming
     * list, then adjusted only when an entry crosses between unselected and selected.
     */
    private int cantidadSeleccionados = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nueva_incidencia_sub_tipos);

        toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            toolbar.setNavigationIcon(R.drawable.ic_action_close);
            // The close icon takes the same path as system back, so the result is returned either
            // way.
            toolbar.setNavigationOnClickListener(view -> onBackPressed());
        }

        recyclerView = findViewById(R.id.recyclerView);
        LinearLayoutManager verticalLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(verticalLayoutManager);

        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(recyclerView.getContext(),
                DividerItemDecoration.VERTICAL);
        dividerItemDecoration.setDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.line_divider));
        recyclerView.addItemDecoration(dividerItemDecoration);

        try {
            // If the extra is absent, the loop below throws. The catch then logs the error and no
            // adapter is set.
            tiposIncidencia = (ArrayList<IncidenciaTipo>) getIntent().getSerializableExtra("listIncidenciaTipos");

            for (IncidenciaTipo tipo : tiposIncidencia) {
                if (tipo.getSeleccionado() == 1) {
                    cantidadSeleccionados++;
                }
            }

            getSupportActionBar().setTitle(cantidadSeleccionados + " seleccionados");

            // The three listeners are passed in the order of their inline comments: subtract, add,
            // toggle. Which row views fire each one is up to the adapter.
            subIncidenciaAdapter = new SubIncidenciaAdapter(this, tiposIncidencia, new OnViewListener() {
                @Override
                public void viewOnClick(View view, int position) {
                    // Restar
                    int cantidad = tiposIncidencia.get(position).getCantidad_seleccionada();

                    // The quantity never drops below zero. Only the step from 1 to 0 unselects the
                    // entry and lowers the count. For example, 3 becomes 2 and the title stays the
                    // same, while 1 becomes 0 and the count goes from 4 to 3.
                    if (cantidad > 0) {
                        tiposIncidencia.get(position).setCantidad_seleccionada(cantidad - 1);

                        if (tiposIncidencia.get(position).getCantidad_seleccionada() == 0) {
                            tiposIncidencia.get(position).setSeleccionado(0);
                            cantidadSeleccionados--;
                            getSupportActionBar().setTitle(cantidadSeleccionados + " seleccionados");
                        }
                    }
                }
            }, new OnViewListener() {
                @Override
                public void viewOnClick(View view, int position) {
                    // Sumar
                    int cantidad = tiposIncidencia.get(position).getCantidad_seleccionada();
                    tiposIncidencia.get(position).setCantidad_seleccionada(cantidad + 1);

                    // Only the step from 0 to 1 marks the entry selected and raises the count.
                    // Going from 2 to 3 changes the quantity alone.
                    if (tiposIncidencia.get(position).getCantidad_seleccionada() == 1) {
                        tiposIncidencia.get(position).setSeleccionado(1);
                        cantidadSeleccionados++;
                        getSupportActionBar().setTitle(cantidadSeleccionados + " seleccionados");
                    }
                }
            }, new OnViewListener() {
                @Override
                public void viewOnClick(View view, int position) {
                    // Seleccionar / Deseleccionar
                    int estadoSeleccionado = tiposIncidencia.get(position).getSeleccionado();
                    // The toggle also resets the quantity: selecting sets it to 1, and unselecting
                    // sets it to 0. This keeps a zero quantity equal to unselected, matching the
                    // add and subtract listeners.
                    tiposIncidencia.get(position).setSeleccionado(estadoSeleccionado == 1 ? 0 : 1);

                    if (estadoSeleccionado == 0) {
                        cantidadSeleccionados++;
                        tiposIncidencia.get(position).setCantidad_seleccionada(1);
                    } else {
                        cantidadSeleccionados--;
                        tiposIncidencia.get(position).setCantidad_seleccionada(0);
                    }

                    getSupportActionBar().setTitle(cantidadSeleccionados + " seleccionados");
                }
            });
            recyclerView.setAdapter(subIncidenciaAdapter);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Back is handled without calling super. The result must be set before finish() so the caller
     * receives it.
     */
    @Override
    public void onBackPressed() {
        // Retornar el array
        Intent returnIntent = new Intent();
        // The list that goes back carries the entries as edited by the listeners, under the same
        // key it arrived with.
        returnIntent.putExtra("listIncidenciaTipos", tiposIncidencia);
        setResult(Activity.RESULT_OK, returnIntent);
        finish();
    }

    private void showSnackBar(String mensaje) {
        Snackbar.make(findViewById(R.id.coordinator), mensaje, Snackbar.LENGTH_LONG).show();
    }
}
