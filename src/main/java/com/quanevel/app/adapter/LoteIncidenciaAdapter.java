/*
 * Shows each Lote as a row with its name and the incident count returned by
 * getCantidadIncidencias, and passes row taps to a listener. Rows are inflated from
 * item_lote_incidencia and filled from the list passed to the constructor, which the adapter holds
 * by reference. The listener must be set with setOnViewListener before any tap, because the click
 * handler calls it directly.
 */
package com.quanevel.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.quanevel.app.R;
import com.quanevel.app.entity.Lote;
import com.quanevel.app.interfaces.OnViewListener;

import java.util.List;

public class LoteIncidenciaAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;
    private List<Lote> listLotes;
    private OnViewListener mOnViewListener;

    public void setOnViewListener(OnViewListener onViewListener) {
        this.mOnViewListener = onViewListener;
    }

    public LoteIncidenciaAdapter(Context context, List<Lote> lotes) {
        this.context = context;
        this.listLotes = lotes;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context)
                .inflate(R.layout.item_lote_incidencia, parent, false);
        return new LoteIncidenciaViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        Lote lote = listLotes.get(position);

        LoteIncidenciaViewHolder loteViewHolder = (LoteIncidenciaViewHolder) holder;
        loteViewHolder.nombre.setText(lote.getLot_nombre());

        // Only exactly one takes the singular: 1 gives "1 incidencia", 0 gives "0 incidencias" and
        // 7 gives "7 incidencias". Zero is neither hidden nor replaced by text, as LoteAdapter
        // does for its counts.
        int cantidadIncidencias = lote.getCantidadIncidencias();

        loteViewHolder.cantidadIncidencias.setText((cantidadIncidencias == 1) ? cantidadIncidencias + " incidencia" : cantidadIncidencias + " incidencias");
    }

    @Override
    public int getItemCount() {
        // A null list gives zero rows.
        return listLotes == null ? 0 : listLotes.size();
    }

    private class LoteIncidenciaViewHolder extends RecyclerView.ViewHolder {
        TextView nombre, cantidadIncidencias;

        public LoteIncidenciaViewHolder(View itemView) {
            super(itemView);
            nombre = itemView.findViewById(R.id.lblNombre);
            // The count goes into the view with id lblCantidadNotificaciones, the same id
            // CampoIncidenciaAdapter uses for its incident count.
            cantidadIncidencias = itemView.findViewById(R.id.lblCantidadNotificaciones);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mOnViewListener.viewOnClick(view, getAdapterPosition());
                }
            });
        }
    }
}
