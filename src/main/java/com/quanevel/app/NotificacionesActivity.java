/*
 * Shows one lote's notifications as a divided vertical list and opens the detail screen for a
 * tapped row. onCreate sets up the toolbar and the RecyclerView once. onResume reloads the list
 * from the database and installs a fresh adapter and click listener each time, so the list field
 * and the adapter always refer to the same data. Forward and back navigation use mirrored slide
 * animations.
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

import com.quanevel.app.adapter.NotificacionAdapter;
import com.quanevel.app.database.NotificacionController;
import com.quanevel.app.entity.Notificacion;
import com.quanevel.app.interfaces.OnViewListener;
import com.google.android.material.snackbar.Snackbar;

import java.util.List;

/**
 * Lists the notifications of the lote in the "idLote" extra. Tapping one opens
 * NotificacionActivity with "idNotificacion" and "desdeListado".
 */
public class NotificacionesActivity extends AppCompatActivity {

    // App Bar
    private Toolbar toolbar;
    /**
     * Replaced on each onResume. The click listener reads this field, so a position always indexes
     * the same list the current adapter shows.
     */
    private List<Notificacion> notificaciones;

    // Layout Resources:
    private RecyclerView recyclerView;
    private NotificacionAdapter notificacionAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notificaciones);

        toolbar = findViewById(R.id.toolbar);
        // With no toolbar in the layout, the up arrow is neither shown nor wired.
        if(toolbar != null){
            setSupportActionBar(toolbar);
            getSupportActionBar().setTitle(R.string.notificaciones);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Routed through onBackPressed so the up arrow plays the same reverse slide as
                    // the back key.
                    onBackPressed();
                }
            });
        }

        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        DividerItemDecoration did = new DividerItemDecoration(recyclerView.getContext(), DividerItemDecoration.VERTICAL);
        // The line_divider drawable replaces the decoration's default divider.
        did.setDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.line_divider));
        recyclerView.addItemDecoration(did);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Any failure while loading or binding is only printed. The screen keeps the adapter it
        // already had, or has none on the first resume.
        try {
            // Reloaded on every resume, so a notification opened meanwhile shows its new state.
            notificaciones = new NotificacionController(NotificacionesActivity.this).obtenerByLoteId(getIntent().getLongExtra("idLote", 0), null, null, -1);

            notificacionAdapter = new NotificacionAdapter(NotificacionesActivity.this, notificaciones);
            recyclerView.setAdapter(notificacionAdapter);

            notificacionAdapter.setOnViewListener(new OnViewListener() {
                @Override
                public void viewOnClick(View v, int position) {
                    Intent intent = new Intent(NotificacionesActivity.this, NotificacionActivity.class);
                    // The row is passed by its id alone.
                    intent.putExtra("idNotificacion", notificaciones.get(position).getId());
                    // Back on the detail then returns here instead of opening CampoActivity.
                    intent.putExtra("desdeListado", true);
                    startActivity(intent);
                    // Must follow startActivity to replace the default transition for this launch.
                    overridePendingTransition(R.anim.move_right_in_activity, R.anim.move_left_out_activity);
                }
            });
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Back plays the slide in the opposite direction to the one used when moving forward.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Placed after super so the override applies to the finishing transition.
        overridePendingTransition(R.anim.move_left_in_activity, R.anim.move_right_out_activity);
    }

    private void showSnackBar(String mensaje) {
        Snackbar.make(findViewById(R.id.coordinator), mensaje, Snackbar.LENGTH_LONG).show();
    }
}
