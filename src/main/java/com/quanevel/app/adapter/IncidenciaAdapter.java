/*
 * Shows each Incidencia as a row with its types, its creation date and its description, and passes
 * taps to a listener. onBindViewHolder looks up each type id of the incident through
 * IncidenciaTipoController and builds one text line per type. It then formats the stored date with
 * Helper and hides the description label when the description has no text. The list is held by
 * reference, and setOnViewListener must be called before a row is tapped.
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
import com.quanevel.app.database.IncidenciaTipoController;
import com.quanevel.app.entity.Incidencia;
import com.quanevel.app.entity.IncidenciaTipo;
import com.quanevel.app.interfaces.OnViewListener;
import com.quanevel.app.util.Helper;

import java.util.List;

public class IncidenciaAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;
    private List<Incidencia> listIncidencias;
    private OnViewListener mOnViewListener;

    public void setOnViewListener(OnViewListener onViewListener) {
        this.mOnViewListener = onViewListener;
    }

    public IncidenciaAdapter(Context context, List<Incidencia> data) {
        this.context = context;
        this.listIncidencias = data;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context)
                .inflate(R.layout.item_incidencia_notificacion, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        Incidencia incidencia = listIncidencias.get(position);

        ViewHolder incidenciaViewHolder = (ViewHolder) holder;

        // Builds one line per type. A type whose parent id is 4, 5 or 6 gets its quantity in
        // brackets before its name, so quantity 3 gives "(3) name", and other types show the name
        // alone. An incident with no types leaves the label empty.
        String strTipos = "";
        for (int j = 0; j < incidencia.getIncidenciaIncidenciaTipos().size(); j++) {
            // A new controller is created and queried for each type on every bind. The result is
            // used without a check, so every stored type id must resolve to a type.
            IncidenciaTipo tipo = (new IncidenciaTipoController(context)).obtenerById(incidencia.getIncidenciaIncidenciaTipos().get(j).getTip_id());
            int cantidad = incidencia.getIncidenciaIncidenciaTipos().get(j).getCantidad();
            boolean mostrarCantidad = false;

            if(tipo.getTip_padre_id() == 4 || tipo.getTip_padre_id() == 5 || tipo.getTip_padre_id() == 6)
                mostrarCantidad = true;

            strTipos += (mostrarCantidad ? "("+cantidad+") " : "") + tipo.getTip_nombre();

            // The newline goes only between entries, because at the last entry j+1 equals the
            // size. Two types A (quantity 3, parent id 4) and B therefore give "(3) A\nB".
            if (incidencia.getIncidenciaIncidenciaTipos().size() != (j+1))
                strTipos += "\n";
        }
        
        incidenciaViewHolder.tipos.setText(strTipos);

        // "hs" is appended directly, with no space, to the string Helper returns.
        String strFecha = Helper.getDateTimeFromDb(incidencia.getInc_fecha_alta()) + "hs";
        incidenciaViewHolder.fecha.setText(strFecha);

        incidenciaViewHolder.comentario.setText(incidencia.getInc_descripcion());

        // The comment view is hidden when the description is null or empty, and shown otherwise,
        // since a recycled holder may come hidden.
        if(Helper.isNullOrEmpty(incidencia.getInc_descripcion()))
            incidenciaViewHolder.comentario.setVisibility(View.GONE);
        else
            incidenciaViewHolder.comentario.setVisibility(View.VISIBLE);
    }

    @Override
    public int getItemCount() {
        // A null list gives zero rows.
        return listIncidencias == null ? 0 : listIncidencias.size();
    }

    private class ViewHolder extends RecyclerView.ViewHolder {
        TextView tipos;
        TextView fecha;
        TextView comentario;

        public ViewHolder(View itemView) {
            super(itemView);
            tipos = itemView.findViewById(R.id.lblTipo);
            fecha = itemView.findViewById(R.id.lblFecha);
            comentario = itemView.findViewById(R.id.lblComentario);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mOnViewListener.viewOnClick(view, getAdapterPosition());
                }
            });
        }
    }
}
