/*
 * Feeds an ExpandableListView with groups named by strings, each of which expands to a list of
 * Capa and Imagen children. Group i is lstGroups.get(i), and its children are the list stored
 * under that string in lstItemsGroups. Every group name must therefore be a key in the map, or
 * counting and fetching children fails. Group rows show the name in item_capa_grupo. Child rows
 * use item_capa and are filled the same way as CapaAdapter rows.
 */
package com.quanevel.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quanevel.app.R;
import com.quanevel.app.entity.Capa;
import com.quanevel.app.entity.Imagen;

import java.util.HashMap;
import java.util.List;

public class CapaGrupoAdapter extends BaseExpandableListAdapter {
    private Context context;
    private List<String> lstGroups;
    private HashMap<String, List> lstItemsGroups;

    public CapaGrupoAdapter(Context context, List<String> lstGroups,
                            HashMap<String, List> lstItemsGroups) {
        this.context = context;
        this.lstGroups = lstGroups;
        this.lstItemsGroups = lstItemsGroups;
    }

    @Override
    public int getGroupCount() {
        return lstGroups.size();
    }

    @Override
    public int getChildrenCount(int i) {
        return lstItemsGroups.get(getGroup(i)).size();
    }

    @Override
    public Object getGroup(int i) {
        return lstGroups.get(i);
    }

    @Override
    public Object getChild(int i, int i1) {
        return lstItemsGroups.get(getGroup(i)).get(i1);
    }

    @Override
    public long getGroupId(int i) {
        // Ids are plain positions and do not stay tied to an item when the lists change. This
        // matches hasStableIds returning false.
        return i;
    }

    @Override
    public long getChildId(int i, int i1) {
        return i1;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int i, boolean b, View view, ViewGroup viewGroup) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService( context.LAYOUT_INFLATER_SERVICE);
        // Each call inflates a new row and does not reuse the view passed in. Because the parent
        // is null, the layout parameters of the layout's root are not applied.
        View item = inflater.inflate(R.layout.item_capa_grupo,null);

        TextView textView = item.findViewById(R.id.lblAño);
        textView.setText(getGroup(i).toString());

        return item;
    }

    @Override
    public View getChildView(int i, int i1, boolean b, View view, ViewGroup viewGroup) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService( context.LAYOUT_INFLATER_SERVICE);
        View item = inflater.inflate(R.layout.item_capa,null);

        TextView nombre = item.findViewById(R.id.lblNombre);
        ImageView satellite = item.findViewById(R.id.iconSentinel);

        // A Capa shows its type name, and the satellite icon appears only when isFromSentinel is
        // true. An Imagen shows its own name and leaves the new row's icon as the layout defines
        // it.
        if(getChild(i,i1) instanceof Capa){
            Capa capa = (Capa) getChild(i,i1);
            nombre.setText(capa.getCapa_tipo().getTip_nombre());
            satellite.setVisibility(capa.isFromSentinel() ? View.VISIBLE : View.GONE);
        }

        else if(getChild(i,i1) instanceof Imagen){
            Imagen imagen = (Imagen) getChild(i,i1);
            nombre.setText(imagen.getImg_nombre());
        }

        return item;
    }

    @Override
    public boolean isChildSelectable(int i, int i1) {
        // Every child can be selected, so child clicks reach the list's listener.
        return true;
    }
}
