/*
 * Shows each Campo as a list row with its name and a count of its lotes, and passes row taps to a
 * listener. RecyclerView calls onCreateViewHolder to inflate item_campo rows and onBindViewHolder
 * to fill them from the list given to the constructor. The adapter holds that list by reference,
 * so changes to it appear only after the caller notifies the adapter. setOnViewListener must be
 * called before any row is tapped, because the click handler calls the listener directly.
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

public class CampoAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;
    /**
     * May be null, in which case getItemCount reports zero rows.
     */
    private List<Campo> listCampos;
    private OnViewListener mOnViewListener;

    public void setOnViewListener(OnViewListener onViewListener) {
        this.mOnViewListener = onViewListener;
    }

    public CampoAdapter(Context context, List<Campo> campos) {
        this.context = context;
        this.listCampos = campos;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context)
                .inflate(R.layout.item_campo, parent, false);
        return new CampoViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        Campo campo = listCampos.get(position);

        CampoViewHolder campoViewHolder = (CampoViewHolder) holder;
        campoViewHolder.nombre.setText(campo.getCam_nombre());
        // A null lote list counts as zero. One lote gives "1 lote", more give the plural such as
        // "3 lotes", and zero shows "Sin lotes" instead of a number.
        int cantidadLotes = 0;
        if(campo.getLotes() != null)
            cantidadLotes = campo.getLotes().size();

        if(cantidadLotes>0)
            campoViewHolder.cantidad.setText((cantidadLotes == 1) ? cantidadLotes + " lote" : cantidadLotes + " lotes");
        else
            campoViewHolder.cantidad.setText("Sin lotes");
    }

    @Override
    public int getItemCount() {
        return listCampos == null ? 0 : listCampos.size();
    }

    private class CampoViewHolder extends RecyclerView.ViewHolder {
        TextView nombre, cantidad;

        public CampoViewHolder(View itemView) {
            super(itemView);
            nombre = itemView.findViewById(R.id.lblNombre);
            cantidad = itemView.findViewById(R.id.lblCantidad);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // getAdapterPosition gives the row's current position in the adapter, which
                    // after list changes can differ from the position it was bound at. The
                    // listener receives it together with the tapped view.
                    mOnViewListener.viewOnClick(view, getAdapterPosition());
                }
            });
        }
    }
}
