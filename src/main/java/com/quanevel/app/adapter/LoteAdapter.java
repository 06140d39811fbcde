/*
 * Shows each Lote as a row with its name, a capa count and an imagen count, and passes taps to a
 * listener. RecyclerView inflates item_lote rows in onCreateViewHolder and fills them in
 * onBindViewHolder from the list given to the constructor. The two zero cases differ: no capas
 * shows a text, while no imagenes hides that label. setOnViewListener must be called before any
 * row is tapped.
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
import com.quanevel.app.entity.Capa;
import com.quanevel.app.entity.Lote;
import com.quanevel.app.interfaces.OnViewListener;

import java.util.List;

public class LoteAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;
    /**
     * A null list gives zero rows.
     */
    private List<Lote> listLotes;
    private OnViewListener mOnViewListener;

    public void setOnViewListener(OnViewListener onViewListener) {
        this.mOnViewListener = onViewListener;
    }

    public LoteAdapter(Context context, List<Lote> lotes) {
        this.context = context;
        this.listLotes = lotes;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context)
                .inflate(R.layout.item_lote, parent, false);
        return new LoteViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        Lote lote = listLotes.get(position);

        LoteViewHolder loteViewHolder = (LoteViewHolder) holder;
        loteViewHolder.nombre.setText(lote.getLot_nombre());
        // A null capa list counts as zero. One capa gives "1 capa", five give "5 capas", and zero
        // shows "Sin capas" instead of a number.
        List<Capa> capas = lote.getCapas();
        int cantidadCapas = 0;
        if(capas != null)
            cantidadCapas = lote.getCapas().size();

        if(cantidadCapas>0)
            loteViewHolder.cantidad.setText((cantidadCapas == 1) ? cantidadCapas + " capa" : cantidadCapas + " capas");
        else
            loteViewHolder.cantidad.setText("Sin capas");

        // A null imagen list counts as zero, the same as an empty one.
        int cantidadImagenes = 0;
        if(lote.getImagenes() != null)
            cantidadImagenes = lote.getImagenes().size();

        // One image gives "1 imagen", and more give the accented plural, e.g. "2 imágenes". Zero
        // or null hides the label instead of showing text; a count shows it again, since a
        // recycled holder may come hidden.
        if(cantidadImagenes>0) {
            loteViewHolder.cantidadImagenes.setText((cantidadImagenes == 1) ? cantidadImagenes + " imagen" : cantidadImagenes + " imágenes");
            loteViewHolder.cantidadImagenes.setVisibility(View.VISIBLE);
        } else
            loteViewHolder.cantidadImagenes.setVisibility(View.GONE);
    }

    @Override
    public int getItemCount() {
        return listLotes == null ? 0 : listLotes.size();
    }

    private class LoteViewHolder extends RecyclerView.ViewHolder {
        TextView nombre, cantidad, cantidadImagenes;

        public LoteViewHolder(View itemView) {
            super(itemView);
            nombre = itemView.findViewById(R.id.lblNombre);
            cantidad = itemView.findViewById(R.id.lblCantidad);
            // This is the label whose visibility onBindViewHolder switches according to the imagen
            // count.
            cantidadImagenes = itemView.findViewById(R.id.lblCantidadImagenes);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The listener receives the tapped view and the row's position at the moment
                    // of the tap.
                    mOnViewListener.viewOnClick(view, getAdapterPosition());
                }
            });
        }
    }
}
