/*
 * Shows incident subtypes as RecyclerView rows, each with a name, a selection checkbox and a
 * minus/plus quantity picker. The picker is visible only for types whose parent id is 4, 5 or 6.
 * The adapter does not change IncidenciaTipo data itself. The minus, plus and checkbox events go
 * to the three OnViewListeners from the constructor, along with the view and adapter position.
 * After each callback the row is rebound with notifyItemChanged, so it shows whatever state the
 * listener left in the item. The RecyclerView captured in onAttachedToRecyclerView gates all three
 * events: none is forwarded before the adapter is attached or while a layout is being computed.
 */
package com.quanevel.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.quanevel.app.R;
import com.quanevel.app.entity.IncidenciaTipo;
import com.quanevel.app.interfaces.OnViewListener;

import java.util.List;

public class SubIncidenciaAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;
    private List<IncidenciaTipo> listTipos;
    private OnViewListener onClickMasListener,onClickMenosListener,onCheckSeleccionadoListener;
    private RecyclerView mRecyclerView;


    /**
     * The constructor takes the minus listener before the plus listener, the reverse of the field
     * declaration order.
     */
    public SubIncidenciaAdapter(Context context, List<IncidenciaTipo> listTipos, OnViewListener onClickMenosListener, OnViewListener onClickMasListener, OnViewListener onCheckSeleccionadoListener) {
        this.context = context;
        this.listTipos = listTipos;
        this.onClickMasListener = onClickMasListener;
        this.onClickMenosListener = onClickMenosListener;
        this.onCheckSeleccionadoListener = onCheckSeleccionadoListener;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // The reference is kept so the row handlers can check isComputingLayout. Calling
        // notifyItemChanged during a layout pass makes RecyclerView throw an
        // IllegalStateException.
        mRecyclerView = recyclerView;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view= LayoutInflater.from(context).inflate(R.layout.item_subtipos_incidencia,
                parent,false);
        return new viewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        IncidenciaTipo incidenciaTipo = listTipos.get(position);
        final viewHolder viewHolder = (viewHolder) holder;

        viewHolder.lblSubIncidencia.setText(incidenciaTipo.getTip_nombre());

        // setChecked fires the checkbox listener whenever the state actually changes. When a bind
        // happens inside a layout pass, the isComputingLayout guard in that listener keeps it from
        // being reported as a user change.
        viewHolder.chxSeleccionado.setChecked(incidenciaTipo.getSeleccionado()==1);

        // The quantity label is filled even for rows whose picker is hidden below.
        viewHolder.lblCantidadIndicada.setText(String.valueOf(incidenciaTipo.getCantidad_seleccionada()));

        // Only types under parents 4, 5 and 6 carry a quantity
        if(!(incidenciaTipo.getTip_padre_id()==4 || incidenciaTipo.getTip_padre_id()==5 || incidenciaTipo.getTip_padre_id()==6))
        {
            // Both branches set visibility because a recycled row may come from a type with the
            // other kind of parent.
            viewHolder.layoutCantidadPicker.setVisibility(View.GONE);
        }
        else
        {
            viewHolder.layoutCantidadPicker.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public int getItemCount() {
        return listTipos == null ? 0 : listTipos.size();
    }



    private class viewHolder extends RecyclerView.ViewHolder {

        TextView lblSubIncidencia;
        CheckBox chxSeleccionado;
        Button btnMenos, btnMas;
        TextView lblCantidadIndicada;
        LinearLayout layoutCantidadPicker;

        public viewHolder(@NonNull View itemView) {

            super(itemView);
            lblSubIncidencia = itemView.findViewById(R.id.lblSubIncidencia);
            chxSeleccionado  = itemView.findViewById(R.id.chxSeleccionado);
            btnMenos = itemView.findViewById(R.id.btnMenos);
            btnMas = itemView.findViewById(R.id.btnMas);
            lblCantidadIndicada = itemView.findViewById(R.id.lblCantidadIndicada);
            layoutCantidadPicker = itemView.findViewById(R.id.layoutCantidadPicker);


            btnMenos.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Events are ignored while the adapter is not attached or RecyclerView is
                    // laying out, so a tap can be dropped without reaching the listener.
                    if (mRecyclerView!=null && !mRecyclerView.isComputingLayout())
                    {
                        onClickMenosListener.viewOnClick(view,getAdapterPosition());
                        // The row is rebound after the listener runs, so the label and checkbox
                        // show the updated quantity or selection.
                        notifyItemChanged(getAdapterPosition());
                    }
                }
            });

            btnMas.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mRecyclerView!=null && !mRecyclerView.isComputingLayout())
                    {
                        onClickMasListener.viewOnClick(view,getAdapterPosition());
                        notifyItemChanged(getAdapterPosition());
                    }
                }
            });

            // This listener reacts to programmatic changes as well as user taps, which is why it
            // shares the same layout guard as the buttons.
            chxSeleccionado.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    if (mRecyclerView!=null && !mRecyclerView.isComputingLayout())
                    {
                        onCheckSeleccionadoListener.viewOnClick(compoundButton, getAdapterPosition());
                        notifyItemChanged(getAdapterPosition());
                    }
                }
            });
        }

    }
}
