/*
 * Shows each Campo as a row with its name, its lote count and its notification count. The row is
 * tinted blue-grey when one of its notifications matches NotificacionController.NO_NOTIFICADA.
 * onBindViewHolder sets all three texts before it works out the background, so the early returns
 * in the colour step never skip a label. Rows are inflated from item_campo_notificacion. Taps go
 * to the listener, which must be set with setOnViewListener before any tap.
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
import com.quanevel.app.entity.Campo;
import com.quanevel.app.entity.Lote;
import com.quanevel.app.entity.Notificacion;
import com.quanevel.app.interfaces.OnViewListener;

import java.util.List;

public class CampoNotificacionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;
    /**
     * Read for the texts and read again by position for the colour step. A null list gives zero
     * rows.
     */
    private List<Campo> listCampos;
    private OnViewListener mOnViewListener;

    public void setOnViewListener(OnViewListener onViewListener) {
        this.mOnViewListener = onViewListener;
    }

    public CampoNotificacionAdapter(Context context, List<Campo> campos) {
        this.context = context;
        this.listCampos = campos;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context)
                .inflate(R.layout.item_campo_notificacion, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        Campo campo = listCampos.get(position);

        ViewHolder campoViewHolder = (ViewHolder) holder;
        campoViewHolder.nombre.setText(campo.getCam_nombre());

        // A null lote list counts as zero, and every count other than one takes the plural, so a
        // null or empty list shows "0 lotes".
        List<Lote> lotes = campo.getLotes();
        int cantidadLotes = 0;
        if(lotes != null)
            cantidadLotes = campo.getLotes().size();           

        campoViewHolder.cantidad.setText((cantidadLotes == 1) ? cantidadLotes + " lote" : cantidadLotes + " lotes");

        // A null notification list counts as zero and shows "0 notificaciones". One shows "1
        // notificación" and two show "2 notificaciones".
        int cantidadNotificaciones = 0;
        if(campo.getNotificaciones() != null)
            cantidadNotificaciones = campo.getNotificaciones().size();

        campoViewHolder.lblCantidadNotificaciones.setText((cantidadNotificaciones == 1) ? cantidadNotificaciones + " notificación" : cantidadNotificaciones + " notificaciones");

        // The row starts white, as a recycled one may come tinted; a null or empty notification
        // list leaves it so.
        campoViewHolder.layoutContent.setBackgroundColor(context.getResources().getColor(R.color.md_white_1000));
        if(listCampos.get(position).getNotificaciones() == null)
            return;

        // The first item with flag 0 turns the row blue-grey and ends the loop. White is set for
        // each item only while all items seen so far are notified. For example, flags [1, 0, 1]
        // end blue-grey and [1, 1] end white.
        for (Notificacion notificacion:listCampos.get(position).getNotificaciones() ) {

            if(notificacion.getNot_notificada() == NotificacionController.NO_NOTIFICADA){
                campoViewHolder.layoutContent.setBackgroundColor(context.getResources().getColor(R.color.md_blue_grey_100));
                return;
            }else{
                campoViewHolder.layoutContent.setBackgroundColor(context.getResources().getColor(R.color.md_white_1000));
            }
        }
    }

    @Override
    public int getItemCount() {
        return listCampos == null ? 0 : listCampos.size();
    }

    private class ViewHolder extends RecyclerView.ViewHolder {
        TextView nombre, cantidad, lblCantidadNotificaciones;
        /**
         * The inner layout with id layoutContent carries the background colour, not itemView
         * itself.
         */
        RelativeLayout layoutContent;

        public ViewHolder(View itemView) {
            super(itemView);
            nombre = itemView.findViewById(R.id.lblNombre);
            cantidad = itemView.findViewById(R.id.lblCantidad);
            lblCantidadNotificaciones = itemView.findViewById(R.id.lblCantidadNotificaciones);
            layoutContent = itemView.findViewById(R.id.layoutContent);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The listener receives the tapped view and the row's position at tap time.
                    mOnViewListener.viewOnClick(view, getAdapterPosition());
                }
            });
        }
    }
}
