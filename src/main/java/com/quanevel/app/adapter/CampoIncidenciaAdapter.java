/*
 * Shows each Campo as a row with its name, its lote count and an incident count, and passes row
 * taps to a listener. RecyclerView inflates item_campo_incidencia rows through onCreateViewHolder
 * and fills them in onBindViewHolder from the list passed to the constructor. The listener must be
 * set with setOnViewListener before a row is tapped, since the click handler calls it directly.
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
import com.quanevel.app.entity.Campo;
import com.quanevel.app.interfaces.OnViewListener;

import java.util.List;

public class CampoIncidenciaAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;
    /**
     * A null list gives zero rows through getItemCount.
     */
    private List<Campo> listCampos;
    private OnViewListener mOnViewListener;

    public void setOnViewListener(OnViewListener onViewListener) {
        this.mOnViewListener = onViewListener;
    }

    public CampoIncidenciaAdapter(Context context, List<Campo> campos) {
        this.context = context;
        this.listCampos = campos;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context)
                .inflate(R.layout.item_campo_incidencia, parent, false);
        return new CampoIncidenciaViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        Campo campo = listCampos.get(position);

        CampoIncidenciaViewHolder campoViewHolder = (CampoIncidenciaViewHolder) holder;
        campoViewHolder.nombre.setText(campo.getCam_nombre());

        // Unlike CampoAdapter, zero is not spelled out as text. A null or empty lote list shows "0
        // lotes", one shows "1 lote" and four show "4 lotes".
        int cantidadLotes = 0;
        if(campo.getLotes() != null)
            cantidadLotes = campo.getLotes().size();           

        campoViewHolder.cantidad.setText((cantidadLotes == 1) ? cantidadLotes + " lote" : cantidadLotes + " lotes");

        // The incident count is read as a plain int from the Campo, not from a list, so it has no
        // null case. It follows the same singular rule: 1 gives "1 incidente" and 0 gives "0
        // incidentes".
        int cantidadIncidencias = campo.getCantidadIncidentes();
           
        campoViewHolder.cantidadIncidencias.setText((cantidadIncidencias == 1) ? cantidadIncidencias + " incidente" : cantidadIncidencias + " incidentes");
    }

    @Override
    public int getItemCount() {
        return listCampos == null ? 0 : listCampos.size();
    }

    private class CampoIncidenciaViewHolder extends RecyclerView.ViewHolder {
        TextView nombre, cantidad, cantidadIncidencias;

        public CampoIncidenciaViewHolder(View itemView) {
            super(itemView);
            nombre = itemView.findViewById(R.id.lblNombre);
            cantidad = itemView.findViewById(R.id.lblCantidad);
            // The incident count is written into the view whose id is lblCantidadNotificaciones.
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
