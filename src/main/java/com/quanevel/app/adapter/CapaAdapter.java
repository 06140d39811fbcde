/*
 * Lists a mixed sequence of Capa and Imagen objects in item_capa rows and passes taps to a
 * listener. The list is untyped, and onBindViewHolder chooses how to fill a row with instanceof. A
 * Capa shows the name of its type, and the satellite icon appears only when isFromSentinel is
 * true. An Imagen shows its own name. Every row shares one layout and one holder class.
 * setOnViewListener must be called before a row is tapped.
 */
package com.quanevel.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.quanevel.app.R;
import com.quanevel.app.entity.Capa;
import com.quanevel.app.entity.Imagen;
import com.quanevel.app.interfaces.OnViewListener;

import java.util.List;

public class CapaAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;
    /**
     * Kept untyped so Capa and Imagen objects can share one list. A null list gives zero rows.
     */
    private List itemsRowList;
    private OnViewListener mOnViewListener;

    public void setOnViewListener(OnViewListener onViewListener) {
        this.mOnViewListener = onViewListener;
    }

    public CapaAdapter(Context context, List items) {
        this.context = context;
        this.itemsRowList = items;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context)
                .inflate(R.layout.item_capa, parent, false);
        return new CapaViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        CapaViewHolder capaViewHolder = (CapaViewHolder) holder;

        // An element that is neither a Capa nor an Imagen falls through both branches and leaves
        // the row with whatever it already showed.
        if(itemsRowList.get(position) instanceof Capa) {
            Capa capa = (Capa) itemsRowList.get(position);
            capaViewHolder.nombre.setText(capa.getCapa_tipo().getTip_nombre());
            // GONE rather than INVISIBLE, so the hidden icon takes no space in the row.
            capaViewHolder.iconSatellite.setVisibility(capa.isFromSentinel() ? View.VISIBLE: View.GONE);
        }

        else if(itemsRowList.get(position) instanceof Imagen) {
            Imagen imagen = (Imagen) itemsRowList.get(position);
            capaViewHolder.nombre.setText(imagen.getImg_nombre());
        }
    }

    @Override
    public int getItemCount() {
        return itemsRowList == null ? 0 : itemsRowList.size();
    }

    private class CapaViewHolder extends RecyclerView.ViewHolder {
        TextView nombre;
        ImageView iconSatellite;

        public CapaViewHolder(View itemView) {
            super(itemView);
            nombre = itemView.findViewById(R.id.lblNombre);
            iconSatellite = itemView.findViewById(R.id.iconSentinel);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The listener receives the tapped view and its current adapter position. It
                    // looks the element up in its own copy of the list.
                    mOnViewListener.viewOnClick(view, getAdapterPosition());
                }
            });
        }
    }
}
