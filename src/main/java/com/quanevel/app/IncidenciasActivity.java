/*
 * Lists the incidents that belong to the lot id passed in the launching intent, and lets the user
 * swipe a row left to mark it deleted, with an undo snackbar. A filter dialog narrows the list by
 * crop, incident type, sub-type and an inclusive date range, and a map screen can be opened for
 * one incident or for every listed one. The activity owns the incident list and hands it to the
 * adapter by reference, so each reload clears and refills it in place and then notifies the
 * adapter. Filter state lives in fields that outlive each dialog: spinner listeners update the ids
 * as the user picks, and Filtrar saves the spinner positions so reopening the dialog can restore
 * the same choices.
 */
package com.quanevel.app;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.quanevel.app.adapter.IncidenciaAdapter;
import com.quanevel.app.database.CultivoController;
import com.quanevel.app.database.DatabaseHelper;
import com.quanevel.app.database.IncidenciaController;
import com.quanevel.app.database.IncidenciaIncidenciaTipoController;
import com.quanevel.app.database.IncidenciaTipoController;
import com.quanevel.app.entity.Cultivo;
import com.quanevel.app.entity.Incidencia;
import com.quanevel.app.entity.IncidenciaTipo;
import com.quanevel.app.interfaces.OnViewListener;
import com.quanevel.app.util.Helper;
import com.google.android.material.snackbar.Snackbar;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class IncidenciasActivity extends AppCompatActivity {

    private Toolbar toolbar;
    private RecyclerView recyclerView;
    /**
     * Same list instance the adapter renders; every change must mutate it in place and notify the
     * adapter, because assigning a new list here would leave the adapter showing the old one.
     */
    private List<Incidencia> incidencias;
    private IncidenciaAdapter incidenciasAdapter;
    private RelativeLayout layoutSinIncidencias;
    /**
     * Reused for every swipe frame; its color is set again before each background is drawn.
     */
    private Paint paint = new Paint();
    /**
     * Both ids come from intent extras (0 when absent) and are only forwarded: idLote scopes every
     * query, idCampo is passed through to the map screen.
     */
    private long idLote;
    private long idCampo;

    //Dialog Filtros
    private TextView lblFechaDesde;
    private TextView lblFechaHasta;
    /**
     * Spinner positions saved when Filtrar is pressed; position 0 is always the blank placeholder,
     * so 0 means "no choice" and matches a fresh dialog.
     */
    private int filtroCultivoIndex = 0;
    private int filtroTipoIncidenteIndex = 0;
    private int filtroSubTipoIncidenteIndex = 0;
    private Spinner spinnerCultivo;
    private Spinner spinnerTipoIncidencia;
    private Spinner spinnerSubTipoIncidencia;
    /**
     * Ids handed to the lot query; 0 means that level is not filtered, which is also the id of
     * each blank placeholder entry.
     */
    private long filtroCultivoId = 0;
    private long filtroTipoIncidenciaId = 0;
    private long filtroSubTipoIncidenciaId = 0;
    /**
     * Date bounds as dd/MM/yyyy text, or null when the bound is not set; null is what disables the
     * bound in the query.
     */
    private String filtroFechaDesde;
    private String filtroFechaHasta;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_incidencias);

        toolbar = findViewById(R.id.toolbar);

        if (toolbar != null) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setTitle(R.string.incidencias);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        }

        // A missing extra yields 0, which is then used as the lot id for every query.
        idLote = getIntent().getLongExtra("idLote", 0);
        idCampo = getIntent().getLongExtra("idCampo", 0);

        // Any failure while building the list is only printed, leaving the screen with whatever
        // views were set up before the exception.
        try {
            layoutSinIncidencias = findViewById(R.id.layoutSinIncidencias);
            // The empty-state layout starts hidden and is shown only if the unfiltered query
            // returns no rows.
            layoutSinIncidencias.setVisibility(View.GONE);

            recyclerView = findViewById(R.id.recyclerView);
            recyclerView.setLayoutManager(new LinearLayoutManager(this));

            IncidenciaController incidenciaController = new IncidenciaController(this);
            IncidenciaIncidenciaTipoController incidenciaIncidenciaTipoController = new IncidenciaIncidenciaTipoController(this);

            // Zero ids and null dates request every incident of this lot with no crop, type,
            // sub-type or date filter.
            incidencias = incidenciaController.obtenerByLoteId(idLote, 0, 0, 0, null, null);
            if (incidencias.size() == 0) {
                layoutSinIncidencias.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.GONE);
            }

            // Each incident's type links are loaded with one query per row before the adapter is
            // created, so rows can show them when first bound.
            for (int i = 0; i < incidencias.size(); i++) {
                incidencias.get(i).setIncidenciaIncidenciaTipos(
                        incidenciaIncidenciaTipoController.obtenerByIncidenciaId(incidencias.get(i).getId()));
            }
            incidenciasAdapter = new IncidenciaAdapter(this, incidencias);
            recyclerView.setAdapter(incidenciasAdapter);


            DividerItemDecoration mDividerItemDecoration = new DividerItemDecoration(recyclerView.getContext(),
                    DividerItemDecoration.VERTICAL);
            mDividerItemDecoration.setDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.line_divider));
            recyclerView.addItemDecoration(mDividerItemDecoration);

            incidenciasAdapter.setOnViewListener(new OnViewListener() {
                @Override
                public void viewOnClick(View v, int position) {
                    // Map screen receives a one-element id array plus the same lot and campo
                    // extras the all-incidents map action sends.
                    long[] listIds = {incidencias.get(position).getId()};
                    Intent intent = new Intent(IncidenciasActivity.this, IncidenciaMapaActivity.class);
                    intent.putExtra("nombreTipoIncidente", "Incidencia");
                    intent.putExtra("listIncidencias", listIds);
                    intent.putExtra("idLote", idLote);
                    intent.putExtra("idCampo", idCampo);
                    startActivity(intent);
                }
            });

            // Runs after the adapter is set so swipe handling attaches to the populated list.
            initSwipe();

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void initSwipe() {
        // Drag flags are 0 so rows cannot be reordered; LEFT is the only swipe direction
        // registered.
        ItemTouchHelper.SimpleCallback simpleItemTouchCallback = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT) {

            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                // Returning false refuses every move, which matches the zero drag flags.
                return false;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                // Position is read before anything is removed, so it still indexes the swiped
                // incident in the list.
                int position = viewHolder.getAdapterPosition();
                if (direction == ItemTouchHelper.LEFT) {
                    try {
                        // The adapter is told first, but the entry stays in the list until after
                        // it has been persisted, so the get below still finds it at the same
                        // position.
                        incidenciasAdapter.notifyItemRemoved(position);

                        Incidencia incidenciaBorrar = incidencias.get(position);
                        // The original state is saved, ELIMINAR is written to the database, and
                        // the state is then put back on the in-memory object, so the undo action
                        // can persist that same object to restore the row.
                        int estado = incidenciaBorrar.getInc_estado();
                        incidenciaBorrar.setInc_estado(DatabaseHelper.ELIMINAR);
                        IncidenciaController incidenciaController = new IncidenciaController(IncidenciasActivity.this);
                        incidenciaController.actualizar(incidenciaBorrar);
                        incidenciaBorrar.setInc_estado(estado);
                        // Removing the entry keeps the list in step with the removal already
                        // announced to the adapter.
                        incidencias.remove(position);
                        showSnackBarDeshacer(incidenciaBorrar, position);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        showSnackBar("Ocurrió un error eliminando la incidencia");
                        // If persisting fails, a full refresh redraws the row that was animated
                        // out, since it is still in the list.
                        incidenciasAdapter.notifyDataSetChanged();
                    }
                } else {
                    showSnackBar("Editar: " + position);
                }
            }

            @Override
            public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
                Bitmap icon;
                if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
                    View itemView = viewHolder.itemView;
                    // Icon size is a third of the row height and it is inset by that amount; for a
                    // 90px row, width is 30, so the icon is 30px square, 30px from the top and
                    // 30px in from the edge.
                    float height = (float) itemView.getBottom() - (float) itemView.getTop();
                    float width = height / 3;

                    // Positive dX is a rightward swipe, drawing the edit icon at the left;
                    // otherwise the delete strip and icon are drawn at the right.
                    if (dX > 0) {
                        paint.setColor(Color.parseColor("#388E3C"));
                        RectF background = new RectF((float) itemView.getLeft(), (float) itemView.getTop(), dX, (float) itemView.getBottom());
                        c.drawRect(background, paint);
                        icon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_edit);
                        RectF icon_dest = new RectF((float) itemView.getLeft() + width, (float) itemView.getTop() + width, (float) itemView.getLeft() + 2 * width, (float) itemView.getBottom() - width);
                        c.drawBitmap(icon, null, icon_dest, paint);
                    } else {
                        paint.setColor(Color.parseColor("#ff5724"));
                        // Strip runs from right + dX to the right edge, so it widens as the row
                        // slides left (dX negative).
                        RectF background = new RectF((float) itemView.getRight() + dX, (float) itemView.getTop(), (float) itemView.getRight(), (float) itemView.getBottom());
                        c.drawRect(background, paint);
                        icon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_delete);
                        RectF icon_dest = new RectF((float) itemView.getRight() - 2 * width, (float) itemView.getTop() + width, (float) itemView.getRight() - width, (float) itemView.getBottom() - width);
                        c.drawBitmap(icon, null, icon_dest, paint);
                    }
                }
                // Background and icon are drawn first, then the default call translates the row
                // over them.
                super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
            }
        };
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(simpleItemTouchCallback);
        itemTouchHelper.attachToRecyclerView(recyclerView);
    }

    /**
     * Undo works because onSwiped restored the in-memory state: updating with the same object
     * writes that state back, and it is reinserted at its old position. If the short snackbar ends
     * without the action, the deleted state stays.
     */
    private void showSnackBarDeshacer(final Incidencia incidencia, final int position) {
        Snackbar snackbar = Snackbar.make(findViewById(R.id.coordinator), "Incidencia eliminada", Snackbar.LENGTH_SHORT);
        snackbar.setAction(R.string.deshacer, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    IncidenciaController incidenciaController = new IncidenciaController(IncidenciasActivity.this);
                    incidenciaController.actualizar(incidencia);
                    incidencias.add(position, incidencia);
                    incidenciasAdapter.notifyDataSetChanged();
                } catch (Exception ex) {
                    ex.printStackTrace();
                    showSnackBar("Ocurrio un error restableciendo la incidencia");
                }
            }
        });
        snackbar.show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            // Dialog view and spinners are inflated fresh on each open; the fields are repointed
            // to the new widgets and the saved indexes and ids rebuild the selections.
            case R.id.action_filtrar:
            MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
            View view = getLayoutInflater().inflate(R.layout.dialog_incidentes_filtro, null);

            spinnerCultivo = (Spinner) view.findViewById(R.id.spinnerCultivo);
            spinnerTipoIncidencia = (Spinner) view.findViewById(R.id.spinnerTipoIncidencia);
            spinnerSubTipoIncidencia = (Spinner) view.findViewById(R.id.spinnerSubTipoIncidencia);
            lblFechaDesde = view.findViewById(R.id.lblFechaDesde);
            lblFechaHasta = view.findViewById(R.id.lblFechaHasta);

            //---------------------- Obtengo todos los cultivos
            CultivoController controller = new CultivoController(this);
            List<Cultivo> allCultivos = controller.obtenerTodos();
            // Blank placeholder with id 0 at index 0, so position 0 means all crops and lines up
            // with the default saved index.
            allCultivos.add(0, new Cultivo(0, ""));
            ArrayAdapter<Cultivo> adapter = new ArrayAdapter<Cultivo>(getBaseContext(), android.R.layout.simple_spinner_dropdown_item, allCultivos);
            spinnerCultivo.setAdapter(adapter);
            // Restores the saved crop; the crop listener registered below then rebuilds the type
            // list for it, which in turn rebuilds the sub-type list.
            spinnerCultivo.setSelection(filtroCultivoIndex);

            // Label shows the stored bound, or the prompt text when no bound is set.
            if (filtroFechaDesde != null) {
                lblFechaDesde.setText(filtroFechaDesde);
            } else {
                lblFechaDesde.setText(R.string.filtroFechaDesde);
            }

            if (filtroFechaHasta != null) {
                lblFechaHasta.setText(filtroFechaHasta);
            } else {
                lblFechaHasta.setText(R.string.filtroFechaHasta);
            }

            //---------------------- Obtengo los tipos según el tipo de cultivo
            spinnerCultivo.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    Cultivo itemTemp = (Cultivo) spinnerCultivo.getAdapter().getItem(position);

                    // A real crop loads its types with a blank id-0 entry in front, so type
                    // position 0 means any type.
                    if (itemTemp.getId() != 0) {
                        IncidenciaTipoController itController = new IncidenciaTipoController(IncidenciasActivity.this);
                        List<IncidenciaTipo> allITTemp = itController.obtenerTiposByCultivoId(itemTemp.getId());

                        allITTemp.add(0, new IncidenciaTipo(0, ""));
                        ArrayAdapter<IncidenciaTipo> adapterTemp = new ArrayAdapter<IncidenciaTipo>(
                                getBaseContext(), android.R.layout.simple_spinner_dropdown_item, allITTemp);

                        spinnerTipoIncidencia.setAdapter(adapterTemp);

                        filtroCultivoId = itemTemp.getId();
                        // This restores the type position saved by the last Filtrar. The index is
                        // only meaningful when the same crop is selected, because the list is
                        // rebuilt for each crop; another crop starts with no type.
                        spinnerTipoIncidencia.setSelection(position == filtroCultivoIndex ? filtroTipoIncidenteIndex : 0);
                    } else {
                        // The blank crop clears the type and sub-type lists and their ids and
                        // saved indexes, leaving only the lot and date bounds in the filter.
                        filtroCultivoId = 0;

                        spinnerTipoIncidencia.setAdapter(new ArrayAdapter<IncidenciaTipo>(getBaseContext(), android.R.layout.simple_spinner_dropdown_item, new ArrayList<IncidenciaTipo>()));
                        filtroTipoIncidenciaId = 0;
                        filtroTipoIncidenteIndex = 0;

                        spinnerSubTipoIncidencia.setAdapter(new ArrayAdapter<IncidenciaTipo>(getBaseContext(), android.R.layout.simple_spinner_dropdown_item, new ArrayList<IncidenciaTipo>()));
                        filtroSubTipoIncidenciaId = 0;
                        filtroSubTipoIncidenteIndex = 0;
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });

            //---------------------- Obtengo los sub-tipos según el tipo de incidencia
            spinnerTipoIncidencia.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Choosing a type rebuilds the sub-type list under it; the blank type clears
                    // it.
                    IncidenciaTipo itemTemp = (IncidenciaTipo) spinnerTipoIncidencia.getAdapter().getItem(position);
                    if (itemTemp.getId() != 0) {
                        IncidenciaTipoController itController = new IncidenciaTipoController(IncidenciasActivity.this);
                        List<IncidenciaTipo> allITTemp;
                        // Types whose tip_cul_id is 5 get their sub-types matched by type name;
                        // all others by parent type id.
                        if (itemTemp.getTip_cul_id() == 5) {//-------------Si el tipo de cultivo no tiene ningún cultivo asociado
                            allITTemp = itController.obtenerSubTiposCultivoNingunoByTipo(itemTemp.getTip_nombre());
                        } else {
                            allITTemp = itController.obtenerSubTiposByTipoPadreId(itemTemp.getId());
                        }

                        // Same blank id-0 entry as the other lists, so sub-type position 0 means
                        // any sub-type.
                        allITTemp.add(0, new IncidenciaTipo(0, ""));
                        ArrayAdapter<IncidenciaTipo> adapterTemp = new ArrayAdapter<IncidenciaTipo>(
                                getBaseContext(), android.R.layout.simple_spinner_dropdown_item, allITTemp);

                        spinnerSubTipoIncidencia.setAdapter(adapterTemp);

                        filtroTipoIncidenciaId = itemTemp.getId();
                        // This restores the sub-type position saved by the last Filtrar, when the
                        // crop and type are those saved with it; another type starts with none.
                        spinnerSubTipoIncidencia.setSelection(spinnerCultivo.getSelectedItemPosition() == filtroCultivoIndex
                                && position == filtroTipoIncidenteIndex ? filtroSubTipoIncidenteIndex : 0);
                    } else {
                        // Blank type drops the type id and empties and resets the sub-type level
                        // below it.
                        filtroTipoIncidenciaId = 0;
                        spinnerSubTipoIncidencia.setAdapter(new ArrayAdapter<IncidenciaTipo>(getBaseContext(), android.R.layout.simple_spinner_dropdown_item, new ArrayList<IncidenciaTipo>()));
                        filtroSubTipoIncidenciaId = 0;
                        filtroSubTipoIncidenteIndex = 0;
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });

            spinnerSubTipoIncidencia.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                    IncidenciaTipo itemTemp = (IncidenciaTipo) spinnerSubTipoIncidencia.getAdapter().getItem(position);
                    // Sub-type id is tracked as the user picks; the placeholder gives 0, meaning
                    // no sub-type filter.
                    filtroSubTipoIncidenciaId = itemTemp.getId();
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });

            // Seteo evento OnClick fechaDesde
            lblFechaDesde.setOnClickListener(new View.OnClickListener() {
                Calendar calendarCurrent;

                @Override
                public void onClick(View v) {
                    // Picker opens on the stored date, or on today when none is stored or it fails
                    // to parse (the ParseException is printed and today is kept).
                    calendarCurrent = Calendar.getInstance();

                    try {
                        if (Helper.isNotNullOrEmpty(filtroFechaDesde)) {
                            calendarCurrent.setTime(Helper.getDateFromString(filtroFechaDesde, "dd/MM/yyyy"));
                        }
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                    DatePickerDialog datePickerDialog = DatePickerDialog.newInstance(
                            new DatePickerDialog.OnDateSetListener() {
                                @Override
                                public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
                                    // Day and month are zero-padded to two digits; the picker's
                                    // month is 0-based, so +1 first: day 7 and monthOfYear 2 give
                                    // "07" and "03".
                                    String dayString = "";
                                    if (dayOfMonth <= 9) {
                                        dayString = "0" + dayOfMonth;
                                    } else {
                                        dayString = "" + dayOfMonth;
                                    }
                                    String monthString;
                                    monthOfYear = monthOfYear + 1;
                                    if (monthOfYear <= 9) {
                                        monthString = "0" + monthOfYear;
                                    } else {
                                        monthString = "" + monthOfYear;
                                    }

                                    // Seteo la fecha en el control lblFechaDesde
                                    lblFechaDesde.setText(dayString + "/" + monthString + "/" + year);
                                    // Field is read back from the label so it holds exactly the
                                    // dd/MM/yyyy text that getDateFromString later parses.
                                    filtroFechaDesde = lblFechaDesde.getText().toString();
                                }
                            },
                            calendarCurrent.get(Calendar.YEAR),
                            calendarCurrent.get(Calendar.MONTH),
                            calendarCurrent.get(Calendar.DAY_OF_MONTH)
                    );

                    // Upper limit of today keeps future dates out of the filter.
                    datePickerDialog.setMaxDate(Calendar.getInstance());

                    datePickerDialog.show(getFragmentManager(), "Datepickerdialog");
                }
            });

            // Seteo evento OnClick fechaHasta
            lblFechaHasta.setOnClickListener(new View.OnClickListener() {
                Calendar calendarCurrent;

                @Override
                public void onClick(View v) {
                    // Same flow as the start date, but for the end bound stored in
                    // filtroFechaHasta.
                    calendarCurrent = Calendar.getInstance();

                    try {
                        if (Helper.isNotNullOrEmpty(filtroFechaHasta)) {
                            calendarCurrent.setTime(Helper.getDateFromString(filtroFechaHasta, "dd/MM/yyyy"));
                        }
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                    DatePickerDialog datePickerDialog = DatePickerDialog.newInstance(
                            new DatePickerDialog.OnDateSetListener() {
                                @Override
                                public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
                                    String dayString = "";
                                    if (dayOfMonth <= 9) {
                                        dayString = "0" + dayOfMonth;
                                    } else {
                                        dayString = "" + dayOfMonth;
                                    }
                                    String monthString;
                                    monthOfYear = monthOfYear + 1;
                                    if (monthOfYear <= 9) {
                                        monthString = "0" + monthOfYear;
                                    } else {
                                        monthString = "" + monthOfYear;
                                    }

                                    // Seteo la fecha en el control lblFechaHasta
                                    lblFechaHasta.setText(dayString + "/" + monthString + "/" + year);
                                    // Stored in the same dd/MM/yyyy form that the Filtrar
                                    // validation parses.
                                    filtroFechaHasta = lblFechaHasta.getText().toString();
                                }
                            },
                            calendarCurrent.get(Calendar.YEAR),
                            calendarCurrent.get(Calendar.MONTH),
                            calendarCurrent.get(Calendar.DAY_OF_MONTH)
                    );

                    // End date is also capped at today.
                    datePickerDialog.setMaxDate(Calendar.getInstance());

                    datePickerDialog.show(getFragmentManager(), "Datepickerdialog");
                }
            });

            builder.title("Filtrar Incidencias");
            builder.customView(view, true);
            builder.cancelable(true);
            // With auto-dismiss off, a failed Filtrar keeps the dialog open to show the error;
            // Filtrar and Cancelar close it explicitly, while Limpiar leaves it open.
            builder.autoDismiss(false);
            builder.neutralText("Cancelar");
            builder.positiveText("Filtrar");
            builder.negativeText("Limpiar");
            builder.onPositive(new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(MaterialDialog dialog, DialogAction which) {
                    try {
                        // Positions are saved before validation, so a rejected attempt still keeps
                        // these choices for the next opening.
                        filtroCultivoIndex = spinnerCultivo.getSelectedItemPosition();
                        filtroTipoIncidenteIndex = spinnerTipoIncidencia.getSelectedItemPosition();
                        filtroSubTipoIncidenteIndex = spinnerSubTipoIncidencia.getSelectedItemPosition();

                        // Only when both bounds are set are they compared; the thrown message goes
                        // to the catch below and is shown to the user. Equal dates pass, giving a
                        // single-day range.
                        if (filtroFechaDesde != null && filtroFechaHasta != null) {
                            if (Helper.getDateFromString(filtroFechaDesde, "dd/MM/yyyy").getTime() > Helper.getDateFromString(filtroFechaHasta, "dd/MM/yyyy").getTime()) {
                                throw new Exception("La fecha hasta tiene que ser mayor a la fecha desde");
                            }
                        }

                        IncidenciaController controller = new IncidenciaController(IncidenciasActivity.this);
                        // Bounds are converted by getDateToDb and widened to the whole day, from
                        // 00:00:00 on the start date to 23:59:59 on the end date, so both ends are
                        // inclusive; an unset bound is passed as null.
                        List<Incidencia> incidenciasTemp = controller.obtenerByLoteId(idLote, filtroCultivoId, filtroTipoIncidenciaId, filtroSubTipoIncidenciaId,
                                (filtroFechaDesde != null) ? Helper.getDateToDb(filtroFechaDesde) + " 00:00:00" : null,
                                (filtroFechaHasta != null) ? Helper.getDateToDb(filtroFechaHasta) + " 23:59:59" : null);
                        // Refilled in place so the adapter, which holds this same list, sees the
                        // new rows.
                        incidencias.clear();
                        incidencias.addAll(incidenciasTemp);

                        if (incidencias.size() > 0) {
                            layoutSinIncidencias.setVisibility(View.GONE);
                            recyclerView.setVisibility(View.VISIBLE);
                            // Type links are loaded per row, as in onCreate, and only when there
                            // are rows to show.
                            for (int i = 0; i < incidencias.size(); i++) {
                                incidencias.get(i).setIncidenciaIncidenciaTipos(
                                        new IncidenciaIncidenciaTipoController(IncidenciasActivity.this)
                                                .obtenerByIncidenciaId(incidencias.get(i).getId()));
                            }
                            incidenciasAdapter.notifyDataSetChanged();
                        } else {
                            layoutSinIncidencias.setVisibility(View.VISIBLE);
                            recyclerView.setVisibility(View.GONE);
                        }
                        // Reached only on success; any exception leaves the dialog open with the
                        // message.
                        dialog.dismiss();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        Helper.showMsgLong(IncidenciasActivity.this, ex.getMessage());
                    }
                }
            });

            builder.onNeutral(new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(MaterialDialog dialog, DialogAction which) {
                    dialog.dismiss();
                }
            });

            builder.onNegative(new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(MaterialDialog dialog, DialogAction which) {
                    // Resetting the crop to the blank entry lets its listener empty the type and
                    // sub-type spinners.
                    spinnerCultivo.setSelection(0);
                    spinnerCultivo.setSelection(0);
                    spinnerCultivo.setSelection(0);

                    // Every filter field goes back to "no filter" and the labels show their
                    // prompts; the list keeps its current rows until Filtrar is pressed again.
                    filtroCultivoId = 0;
                    filtroTipoIncidenciaId = 0;
                    filtroSubTipoIncidenciaId = 0;
                    filtroCultivoIndex = 0;
                    filtroTipoIncidenteIndex = 0;
                    filtroSubTipoIncidenteIndex = 0;
                    lblFechaDesde.setText(R.string.filtroFechaDesde);
                    lblFechaHasta.setText(R.string.filtroFechaHasta);
                    filtroFechaDesde = null;
                    filtroFechaHasta = null;
                }
            });

            builder.show();


                break;
            case R.id.action_mapa:
                // Map opens only when there are rows; ids follow the current, possibly filtered,
                // list order and the title carries the count, e.g. three rows give "Incidencias
                // (3)".
                if(incidencias != null && incidencias.size() > 0) {
                    long[] listIds = new long[incidencias.size()];
                    for (int i = 0; i < incidencias.size(); i++) {
                        listIds[i] = incidencias.get(i).getId();
                    }
                    Intent intent = new Intent(this, IncidenciaMapaActivity.class);
                    intent.putExtra("listIncidencias", listIds);
                    intent.putExtra("nombreTipoIncidente", "Incidencias (" + incidencias.size() + ")");
                    intent.putExtra("idLote", idLote);
                    intent.putExtra("idCampo", idCampo);
                    startActivity(intent);
                }
                break;

                default:
                    break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Inflates the menu that holds the filter and map actions handled above.
        getMenuInflater().inflate(R.menu.menu_incidencias_activity, menu);
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Applied after the default back handling so the finishing screen uses the slide
        // animation.
        overridePendingTransition(R.anim.move_left_in_activity, R.anim.move_right_out_activity);
    }

    /**
     * Long snackbar anchored to the coordinator view, used for errors and other messages.
     */
    private void showSnackBar(String mensaje) {
        Snackbar.make(findViewById(R.id.coordinator), mensaje, Snackbar.LENGTH_LONG).show();
    }
}
