/*
 * Lists the lots of one field, chosen by the intent's "idCampo". The lots are sorted by name, and
 * each is loaded with its layers, images and polygons through the local database controllers.
 * Tapping a lot opens its layers, and the toolbar's rain action records rainfall for the field.
 * All loading happens inside one try in onCreate, so a failure keeps whatever was already set up
 * and shows a snackbar. Lots with both a bbox and polygons get one placeholder Sentinel layer for
 * each stored evalscript, so they count as having layers when tapped. The rain dialog inserts a
 * Lluvia row with a local id of at least 100000.
 */
package com.quanevel.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.quanevel.app.adapter.LoteAdapter;
import com.quanevel.app.database.CapaController;
import com.quanevel.app.database.DatabaseHelper;
import com.quanevel.app.database.EvalscriptController;
import com.quanevel.app.database.ImagenController;
import com.quanevel.app.database.LluviaController;
import com.quanevel.app.database.LoteController;
import com.quanevel.app.database.PoligonoController;
import com.quanevel.app.entity.Capa;
import com.quanevel.app.entity.Evalscript;
import com.quanevel.app.entity.Lluvia;
import com.quanevel.app.entity.Lote;
import com.quanevel.app.entity.Poligono;
import com.quanevel.app.interfaces.OnViewListener;
import com.quanevel.app.util.Helper;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;

import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class LoteActivity extends AppCompatActivity {

    private Toolbar toolbar;
    private RecyclerView recyclerView;
    private LoteAdapter lotesAdapter;
    /**
     * This is 0 when the intent carries no "idCampo" extra.
     */
    private long idCampo;
    /**
     * This is the same list given to the adapter, so the position passed to the click listener
     * indexes straight into it. That holds because sorting finishes before the adapter is created.
     */
    private List<Lote> lotes;

    private TextInputEditText txtValorLluvia;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lote);

            /*
              Configuración de Toolbar...
             */
        toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setTitle(R.string.lotes);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            // The navigation icon goes through onBackPressed, so the reverse slide animation runs
            // there as well.
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        }

        idCampo = getIntent().getLongExtra("idCampo", 0);

        try {

        /*
         * Configuracion del recycler view con los lotes del campo...
         */
            recyclerView = findViewById(R.id.recyclerView);
            recyclerView.setLayoutManager(new LinearLayoutManager(this));

            /*
             * Obtener los lotes del campo seleccionado con sus capas e imagenes...
             */
            lotes = new LoteController(this).obtenerByCampoId(idCampo);
            // Each lot gets its layers and images with one query per lot id.
            for (int i = 0; i < lotes.size(); i++) {
                List<Capa> capas = new CapaController(this).obtenerByLoteId(lotes.get(i).getId());
                lotes.get(i).setCapas(capas);
                lotes.get(i).setImagenes(new ImagenController(this).obtenerByLoteId(lotes.get(i).getId()));
            }

            /**
             * Ordenar por nombre de lote
             * por orden alfabetico
             */

            Collections.sort(lotes, new Comparator() {
                // The raw Comparator casts each element to Lote and compares names ignoring case,
                // so "lote b" sorts after "Lote A". A null name throws, and the outer catch
                // handles it.
                @Override
                public int compare(Object lhs, Object rhs) {
                    Lote p1 = (Lote) lhs;
                    Lote p2 = (Lote) rhs;
                    return p1.getLot_nombre().compareToIgnoreCase(p2.getLot_nombre());
                }
            });

            lotesAdapter = new LoteAdapter(this, lotes);
            recyclerView.setAdapter(lotesAdapter);

        /*
          Agregar una capa de Sentinel por cada evalscript a los lotes con bbox y poligonos...
         */
            List<Evalscript> listEvalscript = new EvalscriptController(this).obtenerTodas();
            // Example: with 3 stored evalscripts, a lot that has a bbox and polygons gets 3 more
            // layers that have only fromSentinel set, while a lot missing either keeps just its
            // stored layers. Polygons are loaded for every lot either way.
            for (int i = 0; i < lotes.size(); i++) {
                List<Poligono> listPolis = new PoligonoController(this).obtenerByLoteId(lotes.get(i).getId());
                lotes.get(i).setPoligonos(listPolis);
                if (lotes.get(i).hasBbox() && lotes.get(i).hasPoligonos()) {
                    for (int j = 0; j < listEvalscript.size(); j++) {
                        Capa capa = new Capa();
                        capa.setFromSentinel(true);
                        lotes.get(i).getCapas().add(capa);
                    }
                }
            }

        /*
         * Configuracion del separador
         * para cada fila...
         */
            DividerItemDecoration itemDecorator = new DividerItemDecoration(recyclerView.getContext(),
                    DividerItemDecoration.VERTICAL);
            itemDecorator.setDrawable(ContextCompat.getDrawable(getApplicationContext()
                    , R.drawable.line_divider));
            recyclerView.addItemDecoration(itemDecorator);

            /**
             * Obtener los eventos del click para cada lote que se selecciona...
             */
            lotesAdapter.setOnViewListener(new OnViewListener() {
                @Override
                public void viewOnClick(View view, int pos) {
                    // A lot opens when it has at least one layer, stored or Sentinel placeholder,
                    // or at least one image. The toolbar title depends on hasImagenes.
                    if ((lotes.get(pos).getCapas() != null && lotes.get(pos).getCapas().size() > 0)
                            || (lotes.get(pos).getImagenes() != null && lotes.get(pos).getImagenes().size() > 0)) {
                        Intent intent = new Intent(LoteActivity.this, CapaGrupoActivity.class);
                        intent.putExtra("idTitleToolbar", lotes.get(pos).hasImagenes() ?
                                R.string.capasImagenes : R.string.capas);
                        intent.putExtra("idLote", lotes.get(pos).getId());
                        intent.putExtra("idCampo", idCampo);
                        startActivity(intent);
                        overridePendingTransition(R.anim.move_right_in_activity, R.anim.move_left_out_activity);
                    } else {
                        showSnackBar("Lote sin capas asignadas");
                    }
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
            showSnackBar("Error al cargar los lotes del campo");
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.menu_lote_activity, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Other menu items, including home, fall through to the superclass.
        if (item.getItemId() == R.id.ic_rain) {
            final View viewDialogRegistrarLluvia =
                    getLayoutInflater().inflate(R.layout.dialog_registrar_lluvia, null);
            // The field is kept so the positive callback reads the dialog that is open now; each
            // opening replaces it.
            txtValorLluvia = viewDialogRegistrarLluvia
                    .findViewById(R.id.txtValorLluvia);

            MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
            builder.title("Registrar lluvia en el campo");
            builder.customView(viewDialogRegistrarLluvia, true);
            builder.cancelable(true);
            // With autoDismiss off, the dialog stays open when an insert fails; both buttons
            // dismiss it themselves.
            builder.autoDismiss(false);
            builder.positiveText("Registrar");
            builder.negativeText("Cancelar");
            builder.onPositive(new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(MaterialDialog dialog, DialogAction which) {
                    try {
                        Lluvia lluvia = new Lluvia();
                        lluvia.setLlu_cam_id(idCampo);
                        // parseInt throws on empty or non-integer input such as "12.5". The catch
                        // shows the exception message, and the dialog stays open for correction.
                        lluvia.setLlu_registro_mm(Integer.parseInt(txtValorLluvia
                                .getText().toString().trim()));
                        lluvia.setLlu_estado(DatabaseHelper.INSERTAR);
                        lluvia.setLlu_fecha_alta(Helper.getDateTimeStringFromDate(new Date()));
                        LluviaController lluviaController = new LluviaController(LoteActivity.this);

                        /**
                         * Obtener el max ID...
                         * para insertar...
                         */
                        long maxID = lluviaController.obtenerMaxId();

                        /**
                         * Los ids locales empiezan en 100.000...
                         */
                        lluvia.setId(maxID >= 100000 ? (maxID + 1) : 100000);
                        // The id set just above comes from the current max id: a max of 99 gives
                        // 100000, and a max of 100000 gives 100001.
                        lluviaController.insertar(lluvia);
                        dialog.dismiss();
                        showSnackBar("Se registró la lluvia en el campo.");
                    } catch (Exception e) {
                        e.printStackTrace();
                        Helper.showMsgLong(LoteActivity.this, e.getMessage());
                    }
                }
            });

            builder.onNegative(new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(MaterialDialog dialog, DialogAction which) {
                    dialog.dismiss();
                }
            });

            builder.show();

        }
        // The superclass result is returned even after the rain dialog has been handled.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Back uses the reverse of the slide pair used for forward navigation.
        overridePendingTransition(R.anim.move_left_in_activity, R.anim.move_right_out_activity);
    }

    /**
     * The layout must contain R.id.coordinator, because Snackbar.make needs a non-null view to
     * attach to.
     */
    private void showSnackBar(String mensaje) {
        Snackbar snackbar;
        View view = findViewById(R.id.coordinator);
        snackbar = Snackbar.make(view, mensaje, Snackbar.LENGTH_LONG);
        snackbar.show();
    }

}
