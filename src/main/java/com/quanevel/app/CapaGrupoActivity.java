/*
 * Builds an expandable list of the stored layers and images of one lot, plus one generated layer
 * per evalscript, and opens the matching screen when an entry is tapped. onCreate reads the ids
 * from the launching intent and loads stored layers, giving each one its type. It puts evalscript
 * layers in front when the lot has both a bounding box and polygons, then appends the lot's
 * images. Each entry gets a group key: the fixed Sentinel name, or its getAñoFechaManual value,
 * falling back to getAñoFechaAlta. The distinct keys are sorted in descending order, and each key
 * maps to its entries sorted by name. The click listener indexes the same listGroup and
 * itemsGrupos that feed the adapter, so both must keep the adapter's order.
 */
package com.quanevel.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ExpandableListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.quanevel.app.adapter.CapaGrupoAdapter;
import com.quanevel.app.database.CapaController;
import com.quanevel.app.database.CapaTipoController;
import com.quanevel.app.database.EvalscriptController;
import com.quanevel.app.database.ImagenController;
import com.quanevel.app.database.LoteController;
import com.quanevel.app.database.PoligonoController;
import com.quanevel.app.entity.Capa;
import com.quanevel.app.entity.CapaTipo;
import com.quanevel.app.entity.Evalscript;
import com.quanevel.app.entity.Imagen;
import com.quanevel.app.entity.Lote;
import com.quanevel.app.entity.Poligono;
import com.quanevel.app.interfaces.ItemRowList;
import com.quanevel.app.util.Helper;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Activity con lista de capas para un lote
 */
public class CapaGrupoActivity extends AppCompatActivity {

    /**
     * String resource id supplied by the caller and passed to setTitle(int), so it is read as a
     * resource, not as text.
     */
    private int idTitleToolbar;
    /**
     * Raw list that mixes Capa and Imagen objects; every element is later cast to ItemRowList, so
     * anything added must implement it.
     */
    private List itemsRowList;
    /**
     * Maps each group key to its name-sorted entries; shared by the adapter and the child click
     * listener.
     */
    private HashMap<String, List> itemsGrupos;
    private long idLote;
    /**
     * Not used for any lookup here; it is only forwarded to the layer map screens.
     */
    private long idCampo;
    private ExpandableListView expandableList;
    private Toolbar toolbar;
    /**
     * Group key for evalscript layers. If the year keys begin with digits, 'I' compares greater
     * than any digit, so this group sorts first in the descending order and is the one expanded at
     * start.
     */
    private String nombreGrupoSentinel="Imágenes NDVI - Monitoreo";



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_capa_grupo);

        // Missing extras fall back to 0, and the lookups below then run with id 0.
        idTitleToolbar = getIntent().getIntExtra("idTitleToolbar", 0);
        idLote = getIntent().getLongExtra("idLote", 0);
        idCampo = getIntent().getLongExtra("idCampo", 0);

        toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setTitle(idTitleToolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onBackPressed();
                }
            });
        }


        try {

            expandableList = (ExpandableListView) findViewById(R.id.expandableList);

            // Obtener capas de la base de datos
            itemsRowList = (new CapaController(this)).obtenerByLoteId(idLote);

            // Runs one type query per stored layer so the adapter and the click handler can read
            // getCapa_tipo().getTip_nombre(); entries that are not Capa are skipped.
            for (int j = 0; j < itemsRowList.size(); j++) {

                if(itemsRowList.get(j) instanceof Capa){
                    Capa capa = (Capa) itemsRowList.get(j);
                    CapaTipo capatipo = (new CapaTipoController(this)).obtenerById(capa.getCap_tip_id());
                    capa.setCapa_tipo(capatipo);

                   }
            }

            // Obtener capas de Sentinel
            List<Evalscript> scripts = (new EvalscriptController(this)).obtenerTodas();

            // Verificar si poligono del lote
            List<Poligono> poligonos = (new PoligonoController(this)).obtenerByLoteId(idLote);
            Lote lote = (new LoteController(this)).obtener(idLote);
            // The polygons are attached before the check below so that hasPoligonos can see them.
            lote.setPoligonos(poligonos);

            // Agregar capas
            if (lote.hasBbox() && lote.hasPoligonos()) {
                // Agregar capa a lista
                for(int i=0; i<scripts.size();i++) {
                    // The generated layer has only a named type and carries the evalscript id as
                    // its own id; the fromSentinel flag later sends it to the Sentinel map screen.
                    Capa nuevaCapa = new Capa();
                    CapaTipo capatipo=new CapaTipo();
                    capatipo.setTip_nombre(scripts.get(i).getEva_nombre());
                    nuevaCapa.setFromSentinel(true);
                    nuevaCapa.setCap_lot_id(idLote);
                    nuevaCapa.setCapa_tipo(capatipo);//SETEAR CAPATIPO
                    nuevaCapa.setId(scripts.get(i).getId());
                    // Inserting at index i keeps the evalscript order ahead of the stored layers,
                    // e.g. stored [A, B] with scripts [s0, s1] becomes [s0, s1, A, B].
                    itemsRowList.add(i, nuevaCapa);
                }
            }

            // Obtener imagenes de la base de datos
            List<Imagen> listaImagenes = (new ImagenController(this)).obtenerByLoteId(idLote);

            // Agregaer imagenes
            itemsRowList.addAll(listaImagenes);

            // Verificar si alguna capa esta agregada, agregar nombre de grupo
            final List itemGroupList = new ArrayList();
            for (int j = 0; j < itemsRowList.size(); j++) {

                // Each entry produces exactly one key; the keys repeat here, and the duplicates
                // are removed below.
                ItemRowList item = (ItemRowList) itemsRowList.get(j);

                if(item.isSentinel())
                    itemGroupList.add(nombreGrupoSentinel);
                else
                    if (Helper.isNotNullOrEmpty(item.getAñoFechaManual()))
                        itemGroupList.add(item.getAñoFechaManual());
                     else
                        itemGroupList.add(item.getAñoFechaAlta());

            }

            // Eliminar duplicados
            Set<String> st = new HashSet<>(itemGroupList);
            // Copying through a HashSet drops the order, which is why the keys are sorted right
            // after.
            final List listGroup = new ArrayList<String>(st);
            //Orden descendente
            Collections.sort(listGroup, new Comparator<String>() {
                @Override
                public int compare(String s1, String s2) {
                    // Reversed comparison gives descending order, e.g. "2021", "2023", "2022"
                    // becomes "2023", "2022", "2021".
                    return s2.compareTo(s1);
                }
            });

            itemsGrupos = new HashMap<>();

            // Agrupar fecha con items
            for (int i = 0; i < listGroup.size(); i++) {

                // Agregar grupos
                List temp = new ArrayList();
                for (int j = 0; j < itemsRowList.size(); j++) {
                    ItemRowList item = (ItemRowList) itemsRowList.get(j);
                    // These three branches repeat the key choice made above, so each entry lands
                    // only in the group its own key named.
                    if(item.isSentinel() && listGroup.get(i).equals(nombreGrupoSentinel))
                        temp.add(item);
                    else
                        if (!item.isSentinel() && Helper.isNotNullOrEmpty(item.getAñoFechaManual()) && item.getAñoFechaManual().equals(listGroup.get(i)))
                            temp.add(item);
                        else
                            if (!item.isSentinel() &&Helper.isNullOrEmpty(item.getAñoFechaManual()) && item.getAñoFechaAlta().equals(listGroup.get(i)))
                                temp.add(item);
                }

                // Ordenar los temp
                Collections.sort(temp, new Comparator<ItemRowList>() {
                    @Override
                    public int compare(ItemRowList s1, ItemRowList s2) {
                        // Plain compareTo is case-sensitive, so names starting in uppercase come
                        // before lowercase ones.
                        return s1.getNombre().compareTo(s2.getNombre());
                    }
                });

                itemsGrupos.put((String) listGroup.get(i), temp);
            }

            final CapaGrupoAdapter adapter = new CapaGrupoAdapter(this, listGroup, itemsGrupos);
            expandableList.setAdapter(adapter);
            // Opens the first group of the descending order at start.
            expandableList.expandGroup(0);

            // Listener para abrir pantalla item
            expandableList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
                @Override
                public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {

                    // groupPosition picks the key in listGroup and childPosition picks the entry
                    // in that key's list, the same layout the adapter was given.
                    if (itemsGrupos.get(listGroup.get(groupPosition)).get(childPosition) instanceof  Capa){

                        // Obtener capa presionada
                        Capa capaSeleccionada = (Capa) itemsGrupos.get(listGroup.get(groupPosition)).get(childPosition);
                        Intent intentVolver;

                         // Abrir Detalle Capa Sentinel o Local
                        if(capaSeleccionada.isFromSentinel())
                            intentVolver = new Intent(CapaGrupoActivity.this, CapaSentinelMapaActivity.class);
                        else
                            intentVolver = new Intent(CapaGrupoActivity.this, CapaMapaActivity.class);

                        // Pasar datos de la capa
                        intentVolver.putExtra("nombreCapa", capaSeleccionada.getCapa_tipo().getTip_nombre());
                        // For generated entries this is the evalscript id, not a stored layer id.
                        intentVolver.putExtra("idCapa", capaSeleccionada.getId());
                        intentVolver.putExtra("idLote", idLote);
                        intentVolver.putExtra("idCampo", idCampo);
                        startActivity(intentVolver);
                        overridePendingTransition(R.anim.move_right_in_activity, R.anim.move_left_out_activity);

                    }
                    else if (itemsGrupos.get(listGroup.get(groupPosition)).get(childPosition) instanceof  Imagen){
                        // Obtener imagen presionada
                        Imagen imagenSeleccionada = (Imagen) itemsGrupos.get(listGroup.get(groupPosition)).get(childPosition);
                        // Abrir pantalla imagen
                        Intent intentVolver = new Intent(CapaGrupoActivity.this, ImagenZoomActivity.class);
                        intentVolver.putExtra("nombreImagen", imagenSeleccionada.getImg_nombre());
                        intentVolver.putExtra("pathImagen", imagenSeleccionada.getImg_path());
                        startActivity(intentVolver);
                        overridePendingTransition(R.anim.move_right_in_activity, R.anim.move_left_out_activity);
                    }
                    // Returning false reports the click as not consumed.
                    return false;
                }
            });

        } catch (Exception ex) {
            // On any failure the list gets no adapter and the user is told.
            ex.printStackTrace();
            showSnackBar("Error al cargar las capas del lote");
        }
    }

    @Override
    public void onBackPressed() {
            super.onBackPressed();
        // Runs after super so leaving this screen plays the reverse of the entry slide.
        overridePendingTransition(R.anim.move_left_in_activity, R.anim.move_right_out_activity);
    }

    private void showSnackBar(String msg) {
        // Needs a view with id coordinator in activity_capa_grupo.
        Snackbar.make(findViewById(R.id.coordinator), msg, Snackbar.LENGTH_LONG).show();
    }
}
