/*
 * Shows lots in a RecyclerView, one row per lot with its name, a count of its notifications and a
 * background that turns blue-grey when any of those notifications is still not notified. Rows are
 * built from item_lote_notificacion. A tap passes the row view and its adapter position to the
 * OnViewListener given through setOnViewListener, so that listener must be set before any row can
 * be tapped. The constructor keeps the caller's list reference, and the adapter never changes it.
 */
package com.quanevel.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.quanevel.app.R;
import com.quanevel.app.database.NotificacionController;
import com.quanevel.app.entity.Lote;
import com.quanevel.app.entity.Notificacion;
import com.quanevel.app.interfaces.OnViewListener;

import java.util.List;

public class LoteNotificacionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;
    private List<Lote> listLotes;
    private OnViewListener mOnViewListener;


    public void setOnViewListener(OnViewListener onViewListener) {
        this.mOnViewListener = onViewListener;
    }

    public LoteNotificacionAdapter(Context context, List<Lote> listLotes) {
        this.context = context;
        this.listLotes = listLotes;

    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_lote_notificacion,
                parent, false);
        return new LoteNotificacionAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        Lote lote = listLotes.get(position);
        final LoteNotificacionAdapter.ViewHolder viewHolder = (LoteNotificacionAdapter.ViewHolder) holder;

        viewHolder.nombre.setText(lote.getLot_nombre());

        // A lot whose notification list is null counts as having zero notifications.
        int cantNot = lote.getNotificaciones() != null? lote.getNotificaciones().size():0;
        // Only a count of exactly 1 takes the singular, so 0 gives "0 notificaciones", 1 gives "1
        // notificación" and 3 gives "3 notificaciones".
        viewHolder.cantidadNotificaciones.setText(cantNot==1?cantNot+" notificación" : cantNot+" notificaciones");

        // The row starts white, as a recycled one may come highlighted; a lot with no
        // notification list (or an empty one) keeps it so.
        viewHolder.layoutContent.setBackgroundColor(context.getResources().getColor(R.color.md_white_1000));
        if (lote.getNotificaciones() == null)
            return;

        // Highlight the lot if any of its notifications has not been notified yet
        for (Notificacion item:lote.getNotificaciones()){
            // The loop returns on the first pending notification, so later notified items cannot
            // repaint the row white. For example, with [notified, not notified] the first pass
            // sets white and the second sets blue-grey and stops.
            if (item.getNot_notificada()==NotificacionController.NO_NOTIFICADA){
                viewHolder.layoutContent.setBackgroundColor(context.getResources().getColor(R.color.md_blue_grey_100));
                return;
            }else {
                viewHolder.layoutContent.setBackgroundColor(context.getResources().getColor(R.color.md_white_1000));
            }

        }
    }

    @Override
    public int getItemCount() {
        // A null list yields no rows instead of failing.
        return listLotes == null ? 0 : listLotes.size();
    }

    private class ViewHolder extends RecyclerView.ViewHolder {

        TextView nombre;
        TextView cantidadNotificaciones;
        RelativeLayout layoutContent;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            nombre = itemView.findViewById(R.id.lblNombre);
            cantidadNotificaciones = itemView.findViewById(R.id.lblCantidadNotificaciones);
            layoutContent = itemView.findViewById(R.id.layoutContent);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while the row is
                    // being removed or rebound, and the listener receives that value as is.
                    mOnViewListener.viewOnClick(view, getAdapterPosition());
                }
            });
        }

    }
}
