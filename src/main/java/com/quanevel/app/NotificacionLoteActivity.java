/*
 * Lists the lotes of one campo that have notifications, taking the campo id from the "idCampo"
 * extra. onCreate only sets up the toolbar and RecyclerView. onResume reloads the lotes and each
 * lote's notifications every time the screen comes back, then installs a new adapter. Tapping a
 * row opens NotificacionesActivity with that lote's id; with no lotes left, the screen backs out
 * on its own.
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

import com.quanevel.app.adapter.LoteNotificacionAdapter;
import com.quanevel.app.database.LoteController;
import com.quanevel.app.database.NotificacionController;
import com.quanevel.app.entity.Lote;
import com.quanevel.app.interfaces.OnViewListener;
import com.google.android.material.snackbar.Snackbar;

import java.util.List;

public class NotificacionLoteActivity extends AppCompatActivity {

    // App Bar
    private Toolbar toolbar;
    /**
     * Rebuilt on every onResume and indexed by adapter position in the click listener, so it must
     * be the list given to the adapter.
     */
    private List<Lote> lotes;

    // Layout Resources:
    private RecyclerView recyclerView;
    private LoteNotificacionAdapter loteNotificacionAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notificacion_lote);

        toolbar = findViewById(R.id.toolbar);
        if(toolbar != null){
            setSupportActionBar(toolbar);
            getSupportActionBar().setTitle(R.string.lotes_notificaciones);
            getSupportActionBar().setSubtitle("(notificaciones)");
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onBackPressed();
                }
            });
        }



        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        DividerItemDecoration did = new DividerItemDecoration(recyclerView.getContext(), DividerItemDecoration.VERTICAL);
        did.setDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.line_divider));
        recyclerView.addItemDecoration(did);
    }

    @Override
    protected void onResume() {
        super.onResume();

        try {
            // A missing "idCampo" extra becomes 0, which is passed to the query as is.
            lotes = new LoteController(NotificacionLoteActivity.this).obtenerConNotificacionByCampoId(getIntent().getLongExtra("idCampo", 0));

            // When a campo has no lotes left, for example after its notifications are gone, the
            // screen pops itself. Execution still continues below, so an empty adapter is set on a
            // finishing activity.
            if(lotes.size() == 0){
                onBackPressed();
            }
            for(int i = 0; i < lotes.size(); i++){
                // Each lote gets its own query, with the same null, null and -1 arguments for
                // every lote.
                lotes.get(i).setNotificaciones( new NotificacionController(NotificacionLoteActivity.this).obtenerByLoteId(lotes.get(i).getId(), null, null, -1));
            }

            // A new adapter replaces the previous one on each resume, so the list reflects the
            // latest data.
            loteNotificacionAdapter = new LoteNotificacionAdapter(NotificacionLoteActivity.this, lotes);
            recyclerView.setAdapter(loteNotificacionAdapter);

            /*
             * Mejorando el click en el ReciclarView
             */
            loteNotificacionAdapter.setOnViewListener(new OnViewListener() {
                @Override
                public void viewOnClick(View v, int position) {
                    Intent intent = new Intent(NotificacionLoteActivity.this, NotificacionesActivity.class);
                    // Position maps directly into lotes, the same list the adapter was built from.
                    intent.putExtra("idLote", lotes.get(position).getId());
                    startActivity(intent);
                    overridePendingTransition(R.anim.move_right_in_activity, R.anim.move_left_out_activity);
                }
            });
        } catch (Exception e){
            e.printStackTrace();
            showSnackBar("Error al cargar los lotes con notificaciones");
        }
    }

    @Override
    public void onBackPressed() {
        // The slide runs opposite to the forward transition into NotificacionesActivity.
        super.onBackPressed();
        overridePendingTransition(R.anim.move_left_in_activity, R.anim.move_right_out_activity);
    }

    private void showSnackBar(String mensaje) {
        Snackbar.make(findViewById(R.id.coordinator), mensaje, Snackbar.LENGTH_LONG).show();
    }
}
