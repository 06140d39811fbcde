/*
 * Loads every rain record and every field from the local database controllers. Each record is
 * grouped under a key made of its field name and the year of its date. The keys are de-duplicated
 * and sorted in descending string order. Each key's records are gathered and sorted newest first.
 * The keys and the key-to-records map go to RegistroLluviaAdapter for the expandable list. When
 * there are no records, an empty-state layout replaces the list. Any exception while loading is
 * logged and reported in a snackbar.
 */
package com.quanevel.app;

import android.os.Bundle;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.quanevel.app.adapter.RegistroLluviaAdapter;
import com.quanevel.app.database.CampoController;
import com.quanevel.app.database.LluviaController;
import com.quanevel.app.entity.Campo;
import com.quanevel.app.entity.Lluvia;
import com.quanevel.app.util.Helper;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * Activity que muestra un registro agrupado de las lluvias ingresadas en el sistema
 */
public class RegistroLluviaActivity extends AppCompatActivity {

    /**
     * Maps each "field - year" key to its Lluvia records, newest first. It is filled only with
     * keys that have records.
     */
    private HashMap<String, List> itemsGrupos;
    private List<Lluvia> itemsRowList;
    private ExpandableListView expandableList;
    private Toolbar toolbar;
    private RelativeLayout layoutSinRain;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registro_lluvia);
        toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setTitle(R.string.registro_lluvia);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        }

        layoutSinRain = (RelativeLayout) findViewById(R.id.layoutSinRain);
        // Stays hidden unless loading succeeds and finds no records.
        layoutSinRain.setVisibility(View.GONE);

        try {
            expandableList = findViewById(R.id.expandableList);

            itemsRowList = new LluviaController(this).obtenerTodas();
            List<Campo> campoList = new CampoController(this).obtenerTodos();

            // Obtener todos los años disponibles entre lluvias, agregarlos a una lista concatenados con el nombre del campo
            List<String> itArray = new ArrayList<>();

            // For each record, a linear search over campoList finds the field whose id matches
            // llu_cam_id, and the key "name - year" is built. Records of field A in two different
            // years and of field B in one year give three distinct keys.
            for (int i = 0;i < itemsRowList.size();i++) {
                String fecha = Helper.getYearFromDb(itemsRowList.get(i).getLlu_fecha_alta());
                Campo cm = null;
                for (Campo c : campoList) {
                    if (c.getId() == itemsRowList.get(i).getLlu_cam_id()) {
                        cm = c;
                        break;
                    }
                }
                itArray.add(cm.getCam_nombre() + " - " + fecha);
            }

            // Passing through a HashSet leaves one key per field/year pair, but loses order, which
            // is why the list is sorted next.
            HashSet<String> listToSet = new HashSet<>(itArray);

            List<String> itList = new ArrayList<>(listToSet);
            // Comparing t1 with s reverses the natural order, so keys sort descending across the
            // whole string. The field name weighs most: "B - …" comes before "A - …". Within one
            // field, the larger year string comes first.
            Collections.sort(itList, new Comparator<String>() {
                @Override
                public int compare(String s, String t1) {
                    return t1.compareTo(s);
                }
            });

            itemsGrupos = new HashMap<>();

            // For every key, all records are scanned again and their keys rebuilt, so the work
            // grows with groups × records × fields.
            for (int i = 0;i < itList.size();i++) {
                List<Lluvia> lluviaList = new ArrayList<>();

                for (int x = 0;x < itemsRowList.size();x++) {
                    // Buscar las lluvias de ese mismo año y campo
                    Lluvia lluvia = itemsRowList.get(x);
                    String fecha = Helper.getYearFromDb(lluvia.getLlu_fecha_alta());

                    Campo cm = null;
                    for (Campo c : campoList) {
                        if (c.getId() == lluvia.getLlu_cam_id()) {
                            cm = c;
                            break;
                        }
                    }

                    if ((cm.getCam_nombre() + " - " + fecha).equals(itList.get(i))) {
                        lluviaList.add(lluvia);
                    }
                }
                // Each key came from at least one record, so the list is normally non-empty. The
                // check keeps empty lists out of the map.
                if (lluviaList.size() > 0) {
                    Collections.sort(lluviaList, new Comparator<Lluvia>() {
                        @Override
                        public int compare(Lluvia t, Lluvia t1) {
                            // Reversed comparison of the stored date strings puts the later value
                            // first within each group.
                            return t1.getLlu_fecha_alta().compareTo(t.getLlu_fecha_alta());
                        }
                    });
                    itemsGrupos.put(itList.get(i), lluviaList);
                }
            }

            RegistroLluviaAdapter expandableListAdapter =
                    new RegistroLluviaAdapter(this, itList, itemsGrupos);
            expandableList.setAdapter(expandableListAdapter);
            // Opens the first group, the one with the highest key, when the screen appears.
            expandableList.expandGroup(0);
            // With no records, the list is hidden and the empty-state layout is shown instead.
            if (itemsRowList.size() == 0) {
                layoutSinRain.setVisibility(View.VISIBLE);
                expandableList.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            // Any failure while loading or grouping ends here. The snackbar needs a view with id
            // coordinator in this layout.
            e.printStackTrace();
            showSnackBar("Error al cargar el registro de lluvias");
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.move_left_in_activity, R.anim.move_right_out_activity);
    }

    private void showSnackBar(String mensaje) {
        Snackbar.make(findViewById(R.id.coordinator), mensaje, Snackbar.LENGTH_LONG).show();
    }
}
