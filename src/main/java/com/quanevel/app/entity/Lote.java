/*
 * Holds a plot: its name, date, related lists (layers, images, incidents, notifications and
 * outline vertices), an incident count, and two bounding boxes, one plain and one with fields
 * suffixed _3857. getArrayLatLng converts the Poligono vertices into Google Maps LatLng points for
 * drawing. hasBbox, hasPoligonos and hasImagenes let callers check data before using it. The list
 * fields have no initializer, so they stay null until their setters run.
 */
package com.quanevel.app.entity;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class Lote {

    private long id;
    private long lot_cam_id;
    private String lot_nombre;
    private String lot_fecha_alta;
    /**
     * These lists are null on a new object; the getters return the stored list itself, so changes
     * a caller makes to it show up in this plot.
     */
    private List<Capa> capas;
    private List<Imagen> imagenes;
    private List<Incidencia> incidencias;
    private List<Notificacion> notificaciones;
    private List<Poligono> poligonos;
    /**
     * Set through its own setter and never computed from incidencias, so it only matches
     * incidencias.size() if the caller keeps the two in step.
     */
    private int cantidadIncidencias;
    private double lot_lat_min;
    private double lot_lat_max;
    private double lot_lng_min;
    private double lot_lng_max;

    /**
     * Second box, set independently of the plain one; hasBbox looks only at the plain four values.
     */
    private double lot_lat_min_3857;
    private double lot_lat_max_3857;
    private double lot_lng_min_3857;
    private double lot_lng_max_3857;


    /**
     * Builds a new list with one LatLng per vertex, in list order; for example, three Poligono
     * entries yield three points in the same sequence. With poligonos null the for-each throws
     * NullPointerException, so check hasPoligonos first.
     */
    public ArrayList<LatLng> getArrayLatLng(){
        ArrayList<LatLng> listLatLng = new ArrayList<>();
        for (Poligono poligono : getPoligonos()) {
            listLatLng.add(new LatLng(poligono.getPol_lat(), poligono.getPol_lng()));
        }
        return listLatLng;
    }

    /*****************************
     * GETTERS & SETTERS
     *****************************/
    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getLot_cam_id() {
        return lot_cam_id;
    }

    public void setLot_cam_id(long lot_cam_id) {
        this.lot_cam_id = lot_cam_id;
    }

    public String getLot_nombre() {
        return lot_nombre;
    }

    public void setLot_nombre(String lot_nombre) {
        this.lot_nombre = lot_nombre;
    }

    public String getLot_fecha_alta() {
        return lot_fecha_alta;
    }

    public void setLot_fecha_alta(String lot_fecha_alta) {
        this.lot_fecha_alta = lot_fecha_alta;
    }

    public List<Capa> getCapas() {
        return capas;
    }

    public List<Imagen> getImagenes() {
        return imagenes;
    }

    public void setCapas(List<Capa> capas) {
        this.capas = capas;
    }

    public void setImagenes(List<Imagen> imagenes) {
        this.imagenes = imagenes;
    }

    public List<Incidencia> getIncidencias() {
        return incidencias;
    }

    public void setIncidencias(List<Incidencia> incidencias) {
        this.incidencias = incidencias;
    }

    public int getCantidadIncidencias() {
        return cantidadIncidencias;
    }

    public void setCantidadIncidencias(int cantidadIncidencias) {
        this.cantidadIncidencias = cantidadIncidencias;
    }

    public List<Notificacion> getNotificaciones() {
        return notificaciones;
    }

    public void setNotificaciones(List<Notificacion> notificaciones) {
        this.notificaciones = notificaciones;
    }

    public double getLot_lat_min() {
        return lot_lat_min;
    }

    public void setLot_lat_min(double lot_lat_min) {
        this.lot_lat_min = lot_lat_min;
    }

    public double getLot_lat_max() {
        return lot_lat_max;
    }

    public void setLot_lat_max(double lot_lat_max) {
        this.lot_lat_max = lot_lat_max;
    }

    public double getLot_lng_min() {
        return lot_lng_min;
    }

    public void setLot_lng_min(double lot_lng_min) {
        this.lot_lng_min = lot_lng_min;
    }

    public double getLot_lng_max() {
        return lot_lng_max;
    }

    public void setLot_lng_max(double lot_lng_max) {
        this.lot_lng_max = lot_lng_max;
    }

    public List<Poligono> getPoligonos() {
        return poligonos;
    }

    public void setPoligonos(List<Poligono> poligonos) {
        this.poligonos = poligonos;
    }

    public double getLot_lat_min_3857() {
        return lot_lat_min_3857;
    }

    public void setLot_lat_min_3857(double lot_lat_min_3857) {
        this.lot_lat_min_3857 = lot_lat_min_3857;
    }

    public double getLot_lat_max_3857() {
        return lot_lat_max_3857;
    }

    public void setLot_lat_max_3857(double lot_lat_max_3857) {
        this.lot_lat_max_3857 = lot_lat_max_3857;
    }

    public double getLot_lng_min_3857() {
        return lot_lng_min_3857;
    }

    public void setLot_lng_min_3857(double lot_lng_min_3857) {
        this.lot_lng_min_3857 = lot_lng_min_3857;
    }

    public double getLot_lng_max_3857() {
        return lot_lng_max_3857;
    }

    public void setLot_lng_max_3857(double lot_lng_max_3857) {
        this.lot_lng_max_3857 = lot_lng_max_3857;
    }

    /**
     * Returns only the name, which is null when it was never set.
     */
    public String toString(){
        return lot_nombre;
    }

    /**
     * Requires all four plain coordinates to be nonzero. A box with any edge exactly at 0 (lat_min
     * 0, the rest set) reports false, just like a box that was never filled.
     */
    public boolean hasBbox(){
        return (getLot_lat_min() != 0 && getLot_lat_max() != 0
                && getLot_lng_min() != 0 && getLot_lng_max() != 0);
    }

    /**
     * True only for a non-null, non-empty list.
     */
    public boolean hasPoligonos(){
        return poligonos != null && poligonos.size() > 0;
    }

    /**
     * Same null-and-empty check as hasPoligonos, applied to the image list.
     */
    public boolean hasImagenes(){
        return imagenes != null && imagenes.size() > 0;
    }
}
