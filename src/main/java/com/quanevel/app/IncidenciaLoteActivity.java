/*
 * Lists one field's lots that have incidents, sorted by name, and opens the incident list for the
 * tapped lot. onCreate builds the toolbar and the divided list. onResume reloads on each return:
 * it queries the lots for the idCampo extra, sorts them and sets a new adapter, then leaves the
 * screen if none remain. Otherwise it fills each lot's incident count and wires the row click,
 * which passes the lot's field id and its own id on as idCampo and idLote.
 */
package com.quanevel.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quanevel.app.adapter.LoteIncidenciaAdapter;
import com.quanevel.app.database.LoteController;
import com.quanevel.app.entity.Lote;
import com.quanevel.app.interfaces.OnViewListener;
import com.google.android.material.snackbar.Snackbar;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Pantalla para seleccionar el lote que tienen incidencias
 */
public class IncidenciaLoteActivity extends AppCompatActivity {
    //region Componentes de layout
    private Toolbar toolbar = null;
    /**
     * Vertical list of lots with a line divider between rows.
     */
    private RecyclerView recyclerView;
    private LoteIncidenciaAdapter loteIncidenciaAdapter;
    //endregion

    private List<Lote> lotes;

    //region Override methods
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_incidencia_lote);
        this.toolbar = (Toolbar) this.findViewById(R.id.toolbar);
        if (this.toolbar != null) {
            this.setSupportActionBar(this.toolbar);
            this.getSupportActionBar().setTitle(R.string.lotes_incidencias);
            this.getSupportActionBar().setSubtitle("(incidencias)");
            this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            this.getSupportActionBar().setDisplayShowHomeEnabled(true);
            this.toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) { onBackPressed(); } });

        }
        //region Recuperamos componentes del layout.
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recyclerView);
        this.recyclerView.setLayoutManager(new LinearLayoutManager(this));
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(recyclerView.getContext(),
                DividerItemDecoration.VERTICAL);
        dividerItemDecoration.setDrawable(ContextCompat.getDrawable(getApplicationContext(),R.drawable.line_divider));
        recyclerView.addItemDecoration(dividerItemDecoration);
        //endregion
    }

    /**
     * Querying again on each resume lets the list and its counts reflect changes made on the next
     * screen, and it triggers the exit below once no lot remains.
     */
    @Override protected void onResume() {
        super.onResume();
        try {
            //region Recuperamos los lotes que tienen incidencias y seteamos el recycler view del adaptador
            this.lotes = new LoteController(this)
                    .obtenerConIncidenciasByCampoId(getIntent().getLongExtra("idCampo", 0));
            // Orders by name ignoring case; the click handler indexes this same sorted list by
            // position.
            Collections.sort(this.lotes, comparatorLote);

            this.loteIncidenciaAdapter = new LoteIncidenciaAdapter(this, this.lotes);
            this.recyclerView.setAdapter(this.loteIncidenciaAdapter);

            // Si el campo ya no tiene lotes con incidencias se vuelve a la pantalla anterior.
            if (this.lotes.size() == 0) {
                // Finishes the screen with the back animation. The rest of onResume still runs,
                // but the loop does nothing on an empty list and there are no rows to click.
                this.onBackPressed();
            }

            // Runs after the adapter is attached, with one count query per lot, each through a new
            // controller.
            for (int i=0; i < this.lotes.size(); i++) {
                this.lotes.get(i).setCantidadIncidencias(new LoteController(this).
                        obtenerCantidadIncidentesByLoteId(this.lotes.get(i).getId()));
            }
            //endregion

            //region Seteamos el listener del adaptador
            this.loteIncidenciaAdapter.setOnViewListener(new OnViewListener() {
                @Override
                public void viewOnClick(View view, int position) {
                    Intent intent = new Intent(IncidenciaLoteActivity.this, IncidenciasActivity.class);
                    // The field id is read from the lot itself, not from this screen's idCampo
                    // extra.
                    intent.putExtra("idCampo", lotes.get(position).getLot_cam_id());
                    intent.putExtra("idLote", lotes.get(position).getId());
                    startActivity(intent);
                    overridePendingTransition(R.anim.move_right_in_activity,R.anim.move_left_out_activity);
                }
            });
            //endregion
        } catch (Exception ex) {
            // A failure in the query or the sort, such as a null lot name, ends onResume here and
            // is told.
            ex.printStackTrace();
            showSnackBar("Error al cargar los lotes con incidencias");
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Set after super so leaving uses the reverse of the transition used when opening the
        // incident list.
        overridePendingTransition(R.anim.move_left_in_activity,R.anim.move_right_out_activity);
    }
    //endregion

    //region Utilities
    private void showSnackBar(String message) {
        Snackbar snackbar = Snackbar.make(this.findViewById(R.id.coordinator), message, Snackbar.LENGTH_LONG);
        snackbar.show();
    }
    //endregion

    //region Comparator
    Comparator comparatorLote = new Comparator() {
        @Override
        public int compare(Object o1, Object o2) {
            // Uses the fully qualified entity type. The raw comparator relies on the list holding
            // only Lote objects, and a null name throws.
            com.quanevel.app.entity.Lote lt1 = (com.quanevel.app.entity.Lote)o1;
            com.quanevel.app.entity.Lote lt2 = (com.quanevel.app.entity.Lote)o2;
            return lt1.getLot_nombre().compareToIgnoreCase(lt2.getLot_nombre());
        }
    };
    //endregion
}
