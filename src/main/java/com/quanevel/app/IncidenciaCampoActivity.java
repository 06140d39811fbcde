/*
 * Lists the fields that have incidents, sorted by name, and opens the lot screen for the tapped
 * one. onCreate only builds the toolbar and the divided vertical list. onResume does the work each
 * time the screen returns to the front: it queries the fields, sorts them with comparatorCampo,
 * sets a new adapter and switches between the list and the empty-state layout. It then fills each
 * field's lots and incident count and wires the row click, which passes the tapped field's id on
 * as idCampo.
 */
package com.quanevel.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quanevel.app.adapter.CampoIncidenciaAdapter;
import com.quanevel.app.database.CampoController;
import com.quanevel.app.database.LoteController;
import com.quanevel.app.entity.Campo;
import com.quanevel.app.interfaces.OnViewListener;
import com.google.android.material.snackbar.Snackbar;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Pantalla para seleccionar el campo que posee incidencias
 */
public class IncidenciaCampoActivity extends AppCompatActivity {
    //region Componentes de layout
    private Toolbar toolbar = null;
    /**
     * Empty-state layout that takes the list's place when the query returns no fields.
     */
    private RelativeLayout layoutSinIncidencias;
    private RecyclerView recyclerView;
    private CampoIncidenciaAdapter campoIncidenciaAdapter;
    //endregion

    private List<Campo> campos;
    //region Override methods
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_incidencia_campo);
        this.toolbar = (Toolbar) this.findViewById(R.id.toolbar);
        if (this.toolbar != null) {
            this.setSupportActionBar(this.toolbar);
            this.getSupportActionBar().setTitle(R.string.campos_incidencia);
            this.getSupportActionBar().setSubtitle("(incidencias)");
            this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            this.getSupportActionBar().setDisplayShowHomeEnabled(true);
            this.toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) { onBackPressed(); } });

        }
        //region Recuperamos componentes del layout.
        this.layoutSinIncidencias = (RelativeLayout) this.findViewById(R.id.layoutSinIncidencias);
        // Starts hidden; only onResume shows it, and only when there are no fields to list.
        this.layoutSinIncidencias.setVisibility(View.GONE);

        this.recyclerView = (RecyclerView) this.findViewById(R.id.recyclerView);
        this.recyclerView.setLayoutManager(new LinearLayoutManager(this));
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(recyclerView.getContext(),
                DividerItemDecoration.VERTICAL);
        dividerItemDecoration.setDrawable(ContextCompat.getDrawable(getApplicationContext(),R.drawable.line_divider));
        recyclerView.addItemDecoration(dividerItemDecoration);
        //endregion
    }

    /**
     * Runs on every return to this screen, so the fields, their lots and their counts are queried
     * again after coming back from the lot screen.
     */
    @Override protected void onResume() {
        super.onResume();
        try {
            //region Recuperamos los campos que tienen incidencias y seteamos el recycler view del adaptador
            this.campos = new CampoController(this).obtenerCamposConIncidentes();
            // Orders alphabetically ignoring case, so "campo b" sorts before "Campo C". A null
            // name throws inside comparatorCampo, and the exception ends onResume in the catch
            // below.
            Collections.sort(this.campos, comparatorCampo);

            // A new adapter is built on each resume from the freshly sorted list, replacing the
            // previous one.
            this.campoIncidenciaAdapter = new CampoIncidenciaAdapter(this, this.campos);
            this.recyclerView.setAdapter(this.campoIncidenciaAdapter);
            //endregion

            //region Si hay campos con incidencias se cargan sus lotes, sino se muestra el mensaje de que no hay incidencias
            if (this.campos != null && this.campos.size() > 0) {
                this.layoutSinIncidencias.setVisibility(View.GONE);
                this.recyclerView.setVisibility(View.VISIBLE);
                // Runs after the adapter is set, with two more queries per field (its lots and its
                // incident count), so the work grows with the number of fields.
                for (int i=0; i < this.campos.size(); i++) {
                    this.campos.get(i).setLotes(new LoteController(this)
                                                .obtenerConIncidenciasByCampoId(this.campos.get(i).getId()));

                    //region Se calcula la cantidad total de incidencias por campo
                    this.campos.get(i).setCantidadIncidentes(new CampoController(this)
                                                .obtenerCantidadIncidentes(this.campos.get(i).getId()));
                    //endregion
                }
            } else {
                this.layoutSinIncidencias.setVisibility(View.VISIBLE);
                this.recyclerView.setVisibility(View.GONE);
            }
            //endregion

            //region Seteamos el listener del adaptador
            this.campoIncidenciaAdapter.setOnViewListener(new OnViewListener() {
                @Override
                public void viewOnClick(View view, int position) {
                    Intent intent = new Intent(IncidenciaCampoActivity.this, IncidenciaLoteActivity.class);
                    // position is used as an index into the sorted campos list, so the rows must
                    // keep the order of the list the adapter was given.
                    intent.putExtra("idCampo", campos.get(position).getId());
                    startActivity(intent);
                    overridePendingTransition(R.anim.move_right_in_activity,R.anim.move_left_out_activity);
                }
            });
            //endregion
        } catch (Exception ex) {
            // Errors are only printed: no message is shown, and the screen keeps whatever state it
            // had reached before the failure.
            ex.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Set after super so the exit uses the left-in, right-out pair, the reverse of the pair
        // used when opening the lot screen.
        overridePendingTransition(R.anim.move_left_in_activity,R.anim.move_right_out_activity);
    }
    //endregion

    //region Utilities
    private void showSnackBar(String message) {
        // Anchored to the view with id coordinator, which this layout must contain.
        Snackbar snackbar = Snackbar.make(this.findViewById(R.id.coordinator), message, Snackbar.LENGTH_LONG);
        snackbar.show();
    }
    //endregion

    //region Comparator
    Comparator comparatorCampo = new Comparator() {
        @Override
        public int compare(Object o1, Object o2) {
            // The comparator is raw, so the compiler does not check these casts; they rely on the
            // list holding only Campo objects.
            Campo cp1 = (Campo)o1;
            Campo cp2 = (Campo)o2;
            return cp1.getCam_nombre().compareToIgnoreCase(cp2.getCam_nombre());
        }
    };
    //endregion
}
