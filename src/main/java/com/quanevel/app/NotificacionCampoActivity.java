/*
 * Lists the campos that have notifications, each carrying its lotes with notifications and its
 * notification list for the adapter. onCreate only sets up the toolbar, the empty-state layout and
 * the RecyclerView. onResume reloads all data every time the screen returns to the foreground and
 * builds a new adapter. Tapping a row opens NotificacionLoteActivity with that campo's id, and the
 * row is resolved through the same campos list the adapter was given.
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

import com.quanevel.app.adapter.CampoNotificacionAdapter;
import com.quanevel.app.database.CampoController;
import com.quanevel.app.database.LoteController;
import com.quanevel.app.database.NotificacionController;
import com.quanevel.app.entity.Campo;
import com.quanevel.app.interfaces.OnViewListener;
import com.google.android.material.snackbar.Snackbar;

import java.util.List;

public class NotificacionCampoActivity extends AppCompatActivity {

    // App Bar
    private Toolbar toolbar;
    /**
     * Replaced on every onResume; the click listener indexes into it by adapter position, so it
     * must be the exact list handed to the adapter.
     */
    private List<Campo> campos;

    // Layout Resources:
    private RecyclerView recyclerView;
    private CampoNotificacionAdapter campoNotificacionAdapter;
    /**
     * Starts hidden; onResume shows it only when no campos come back.
     */
    private RelativeLayout layoutSinNotificaciones;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notificacion_campo);

        toolbar = findViewById(R.id.toolbar);
        if(toolbar != null){
            setSupportActionBar(toolbar);
            getSupportActionBar().setTitle(R.string.campos_notificaciones);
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

        layoutSinNotificaciones = findViewById(R.id.layoutSinNotificaciones);
        layoutSinNotificaciones.setVisibility(View.GONE);

        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The default vertical divider drawable is replaced with line_divider.
        DividerItemDecoration did = new DividerItemDecoration(recyclerView.getContext(), DividerItemDecoration.VERTICAL);
        did.setDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.line_divider));
        recyclerView.addItemDecoration(did);
    }

    @Override
    protected void onResume() {
        // Data is loaded here rather than in onCreate, so returning from the lote screen reloads
        // campos and notifications.
        super.onResume();

        try{
            campos = new CampoController(NotificacionCampoActivity.this).obtenerCamposConNotificaciones();
            // Both null and empty results show the empty-state layout and hide the list.
            if(campos != null && campos.size() > 0){
                layoutSinNotificaciones.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);

                // Each campo costs two more queries, one for its lotes and one for its
                // notifications, each through a new controller; three campos mean six extra
                // queries.
                for(int i=0; i<campos.size(); i++){
                    campos.get(i).setLotes(new LoteController(NotificacionCampoActivity.this).obtenerConNotificacionByCampoId(campos.get(i).getId()));
                    campos.get(i).setNotificaciones(new NotificacionController(NotificacionCampoActivity.this).obtenerByCampoId(campos.get(i).getId()));
                }
            }
            else {
                layoutSinNotificaciones.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.GONE);
            }

            // The adapter is built even when campos is null or empty, and each resume replaces the
            // previous adapter.
            campoNotificacionAdapter = new CampoNotificacionAdapter(NotificacionCampoActivity.this, campos);
            recyclerView.setAdapter(campoNotificacionAdapter);

            /*
             * Mejorando el click en el ReciclarView
            */
            campoNotificacionAdapter.setOnViewListener(new OnViewListener() {
                @Override
                public void viewOnClick(View v, int position) {
                    Intent intent = new Intent(NotificacionCampoActivity.this, NotificacionLoteActivity.class);

                    // Position maps straight into campos, which matches the adapter's rows because
                    // both use the same list.
                    intent.putExtra("idCampo", campos.get(position).getId());
                    startActivity(intent);
                    overridePendingTransition(R.anim.move_right_in_activity, R.anim.move_left_out_activity);
                }
            });
        } catch (Exception e){
            e.printStackTrace();
            showSnackBar("Error al cargar los campos con notificaciones");
        }
    }

    @Override
    public void onBackPressed() {
        // The slide runs opposite to the forward transition used when opening the lote screen.
        super.onBackPressed();
        overridePendingTransition(R.anim.move_left_in_activity, R.anim.move_right_out_activity);
    }

    private void showSnackBar(String mensaje) {
        Snackbar.make(findViewById(R.id.coordinator), mensaje, Snackbar.LENGTH_LONG).show();
    }
}
