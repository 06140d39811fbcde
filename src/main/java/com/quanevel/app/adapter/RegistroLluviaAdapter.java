/*
 * Feeds an ExpandableListView with rain records grouped under string keys. Group order comes from
 * lstGroups, and each group's children are found in lstItemsGroups under the same key, so every
 * key in the list needs a matching entry in the map. A group header shows the part of its key
 * before the first '-' and the total millimetres of its Lluvia records, followed by the part after
 * it. Each child row shows one record's millimetres and its registration date. Every view is
 * inflated anew on each call.
 */
package com.quanevel.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.quanevel.app.R;
import com.quanevel.app.entity.Lluvia;
import com.quanevel.app.util.Helper;

import java.util.HashMap;
import java.util.List;

public class RegistroLluviaAdapter extends BaseExpandableListAdapter {

    private Context context;
    private List<String> lstGroups ;
    private HashMap<String, List> lstItemsGroups ;

    public RegistroLluviaAdapter(Context context,  List<String> lstGroups, HashMap<String, List> lstItemsGroups) {
        this.context = context;
        this.lstGroups = lstGroups;
        this.lstItemsGroups = lstItemsGroups;
    }

    @Override
    public int getGroupCount() {
        return this.lstGroups.size();
    }

    @Override
    public int getChildrenCount(int i) {
        // An empty map gives zero children for every group. Otherwise the key must exist in the
        // map.
        if (lstItemsGroups.size() == 0)
        {
            return 0;
        }
        else
        {
            return lstItemsGroups.get(this.getGroup(i)).size();
        }
    }

    @Override
    public Object getGroup(int groupPosition) {
        return this.lstGroups.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        List list = this.lstItemsGroups.get(this.getGroup(groupPosition));
        return list.get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are simply positions. Because hasStableIds returns false, the list does not rely on
        // them across data changes.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The passed convertView is overwritten, so header views are never reused.
        convertView = inflater.inflate(R.layout.item_registro_lluvia_grupo, null);

        int sumatoria = 0;
        List<Lluvia> lstLluvia = this.lstItemsGroups.get(this.getGroup(groupPosition));
        for (Lluvia l: lstLluvia) {
            // The group's records are added up for the header. For example, records of 12 and 8
            // give "20mm en " plus the date part.
            sumatoria += l.getLlu_registro_mm();
        }

        TextView lblNombre = convertView.findViewById(R.id.lblNombre);
        TextView lblValor = convertView.findViewById(R.id.lblValor);

        // Group keys have the form "<nombre>-<fecha>"
        String strGroup = this.getGroup(groupPosition).toString();
        // The key is split on '-' and pieces 0 and 1 are used. "Norte-marzo" gives "Norte" and
        // "marzo", and any text after a second '-' is dropped.
        String nombre = strGroup.split("-")[0];
        nombre = nombre.replace("-","");
        String fecha = strGroup.split("-")[1];
        fecha = fecha.replace("-","");

        lblNombre.setText(nombre);
        lblValor.setText(sumatoria+ "mm en " + fecha);

        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        convertView = inflater.inflate(R.layout.item_registro_lluvia,null);

        TextView lblValor = convertView.findViewById(R.id.lblValor);
        TextView lblFecha = convertView.findViewById(R.id.lblFecha);

        // The map's lists are raw, so every child must be a Lluvia for this cast to hold.
        final Lluvia child = (Lluvia) getChild(groupPosition, childPosition);

        lblValor.setText(child.getLlu_registro_mm()+"mm");
        lblFecha.setText(Helper.getDateFromDb(child.getLlu_fecha_alta()));

        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
