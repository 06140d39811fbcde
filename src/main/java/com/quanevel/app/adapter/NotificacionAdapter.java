/*
 * Lists notifications in a RecyclerView. Each row shows the notification's comment, hidden when
 * empty, its execution date and time followed by "hs", and the names of the incident types linked
 * to its incident. A notification not yet notified gets a blue-grey background. The type names are
 * read from the database while each row binds: one query loads the IncidenciaIncidenciaTipo links
 * for the notification's incident id, then one IncidenciaTipo lookup runs per link. A tap passes
 * the view and adapter position to the OnViewListener set through setOnViewListener.
 */
package com.quanevel.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.quanevel.app.R;
import com.quanevel.app.database.IncidenciaIncidenciaTipoController;
import com.quanevel.app.database.IncidenciaTipoController;
import com.quanevel.app.database.NotificacionController;
import com.quanevel.app.entity.IncidenciaIncidenciaTipo;
import com.quanevel.app.entity.IncidenciaTipo;
import com.quanevel.app.entity.Notificacion;
import com.quanevel.app.interfaces.OnViewListener;
import com.quanevel.app.util.Helper;

import java.util.List;

public class NotificacionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;
    private List<Notificacion> listNotificaciones;
    private OnViewListener mOnViewListener;


    public void setOnViewListener(OnViewListener onViewListener) {
        this.mOnViewListener = onViewListener;
    }

    public NotificacionAdapter(Context context, List<Notificacion> listNotificaciones) {
        this.context = context;
        this.listNotificaciones = listNotificaciones;

    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_incidencia_notificacion,
                parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        Notificacion notificacion = listNotificaciones.get(position);
        final ViewHolder viewHolder = (ViewHolder) holder;

        // Both branches set a colour because rows are recycled and may still carry the previous
        // notification's highlight.
        if (notificacion.getNot_notificada()==NotificacionController.NO_NOTIFICADA){
            viewHolder.layoutContent.setBackgroundColor(context.getResources().getColor(R.color.md_blue_grey_100));
        }else {
            viewHolder.layoutContent.setBackgroundColor(context.getResources().getColor(R.color.md_white_1000));
        }
        viewHolder.comentario.setText(notificacion.getNot_comentario());
      // Visibility is set both ways for the same recycling reason, so a reused row does not keep a
      // hidden or shown comment from earlier.
      if (Helper.isNullOrEmpty(notificacion.getNot_comentario()))
          viewHolder.comentario.setVisibility(View.GONE);
        else
          viewHolder.comentario.setVisibility(View.VISIBLE);
        viewHolder.fecha.setText(Helper.getDateTimeFromDb(notificacion.getNot_fecha_ejecucion())+"hs");
        String subIncidenciasNombre = "";

        // These queries run on every bind, including each time a row scrolls back into view.
        List<IncidenciaIncidenciaTipo>dato = new IncidenciaIncidenciaTipoController(context).obtenerByIncidenciaId(notificacion.getNot_inc_id());

            for (int i = 0; i < dato.size(); i++) {
                IncidenciaTipo incidenciaTipo = new IncidenciaTipoController(context).obtenerById(dato.get(i).getTip_id());
                int cantidad = dato.get(i).getCantidad();
                // Only types under parents 4, 5 and 6 carry a quantity
                boolean checkPadre = (incidenciaTipo.getTip_padre_id() == 4 || incidenciaTipo.getTip_padre_id() == 5 || incidenciaTipo.getTip_padre_id() == 6);
                // Entries join in link order. For example, a type "A" under parent 4 with quantity
                // 3 followed by a type "B" under parent 2 gives "(3) A\nB".
                subIncidenciasNombre += (checkPadre ? "(" + cantidad + ") " : "") + incidenciaTipo.getTip_nombre();
                // A newline goes only between entries, so the text has no trailing line break.
                if (dato.size() != i+1)
                    subIncidenciasNombre += "\n";
            }

        // An incident with no linked types leaves the label empty.
        viewHolder.tipos.setText(subIncidenciasNombre);
    }

    @Override
    public int getItemCount() {
        return listNotificaciones == null ? 0 : listNotificaciones.size();
    }

    private class ViewHolder extends RecyclerView.ViewHolder {

        TextView comentario;
        TextView fecha;
        TextView tipos;
        LinearLayout layoutContent;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            comentario = itemView.findViewById(R.id.lblComentario);
            fecha = itemView.findViewById(R.id.lblFecha);
            layoutContent = itemView.findViewById(R.id.layoutContent);
            tipos = itemView.findViewById(R.id.lblTipo);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mOnViewListener.viewOnClick(view, getAdapterPosition());
                }
            });
        }

    }
}
