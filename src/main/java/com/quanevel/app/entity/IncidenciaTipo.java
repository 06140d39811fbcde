/*
 * Holds one incident type for selection lists: an id, a display name, two further ids, an active
 * flag, and an int selection flag with a selected quantity. toString returns only the name, so
 * anything that renders the object through toString shows the name. It can cross Android component
 * boundaries as a Parcelable, through the protected Parcel constructor and writeToParcel, and it
 * can also go through Java serialization. The Parcel constructor must read the fields in exactly
 * the order that writeToParcel writes them.
 */
package com.quanevel.app.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class IncidenciaTipo implements Parcelable, Serializable {

    private long id;
    private String tip_nombre;
    private long tip_padre_id;
    private long tip_cul_id;
    private int tip_activo;
    private int seleccionado;
    private int cantidad_seleccionada;

    public IncidenciaTipo(){}

    /**
     * Sets only id and name; every other field keeps its Java default of 0.
     */
    public IncidenciaTipo(final long id, final String tip_nombre){
        this.id = id;
        this.tip_nombre = tip_nombre;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getTip_nombre() {
        return tip_nombre;
    }

    public void setTip_nombre(String tip_nombre) {
        this.tip_nombre = tip_nombre;
    }

    public long getTip_padre_id() {
        return tip_padre_id;
    }

    public void setTip_padre_id(long tip_padre_id) {
        this.tip_padre_id = tip_padre_id;
    }

    public long getTip_cul_id() {
        return tip_cul_id;
    }

    public void setTip_cul_id(long tip_cul_id) {
        this.tip_cul_id = tip_cul_id;
    }

    public int getTip_activo() {
        return tip_activo;
    }

    public void setTip_activo(int tip_activo) {
        this.tip_activo = tip_activo;
    }

    public int getSeleccionado() {
        return seleccionado;
    }

    public void setSeleccionado(int seleccionado) {
        this.seleccionado = seleccionado;
    }

    /**
     * Returns the same int as getSeleccionado, not a boolean, so callers compare it against a
     * number.
     */
    public int isSeleccionado() {
        return seleccionado;
    }

    public int getCantidad_seleccionada() {
        return cantidad_seleccionada;
    }

    public void setCantidad_seleccionada(int cantidad_seleccionada) {
        this.cantidad_seleccionada = cantidad_seleccionada;
    }

    public String toString(){

        return tip_nombre;
    }

    /**********************
     * Parcelable methods
     **********************/
    protected IncidenciaTipo(Parcel in) {
        // The read order mirrors writeToParcel: cantidad_seleccionada, seleccionado, tip_activo,
        // tip_cul_id, tip_padre_id, tip_nombre, id. Adding or moving a field on only one side
        // shifts every later value.
        cantidad_seleccionada = in.readInt();
        seleccionado = in.readInt();
        tip_activo = in.readInt();
        tip_cul_id = in.readLong();
        tip_padre_id = in.readLong();
        tip_nombre = in.readString();
        id = in.readLong();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(cantidad_seleccionada);
        dest.writeInt(seleccionado);
        dest.writeInt(tip_activo);
        dest.writeLong(tip_cul_id);
        dest.writeLong(tip_padre_id);
        dest.writeString(tip_nombre);
        dest.writeLong(id);
    }

    @Override
    public int describeContents() {
        // Returns 0 because the written fields are only ints, longs and a String, with no file
        // descriptors.
        return 0;
    }

    /**
     * Android looks up this static field to rebuild instances; newArray returns an array filled
     * with nulls.
     */
    public static final Creator<IncidenciaTipo> CREATOR = new Creator<IncidenciaTipo>() {
        @Override
        public IncidenciaTipo createFromParcel(Parcel in) {
            return new IncidenciaTipo(in);
        }

        @Override
        public IncidenciaTipo[] newArray(int size) {
            return new IncidenciaTipo[size];
        }
    };
}
