/*
 * One satellite capture date for a plot, with its cloud value and the cloud threshold it was
 * stored under. equals, hashCode and compareTo all work from scl_date read as yyyy-MM-dd. This
 * lets ManejadorSentinelCaptura treat captures on the same day as one and sort them by ascending
 * date. It implements raw Comparable, so compareTo receives an Object and checks its type itself.
 */
package com.quanevel.app.entity;

import java.text.SimpleDateFormat;
import java.util.Date;

public class SentinelCapturaLote implements Comparable{

    private long id;
    private long scl_lote_id;
    private String scl_date;
    private String scl_time;
    private String scl_datetime_created;
    private double scl_cloud;
    private int scl_cloud_setting;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getScl_lote_id() {
        return scl_lote_id;
    }

    public void setScl_lote_id(long scl_lote_id) {
        this.scl_lote_id = scl_lote_id;
    }

    public String getScl_date() {
        return scl_date;
    }

    public void setScl_date(String scl_date) {
        this.scl_date = scl_date;
    }

    /**
     * Int overload of the setter: the value is widened to double, and an int argument selects this
     * overload over the double one.
     */
    public void setScl_cloud(int cloudGet) {
        this.scl_cloud = cloudGet;
    }

    public String getScl_time() {
        return scl_time;
    }

    public void setScl_time(String scl_time) {
        this.scl_time = scl_time;
    }

    public String getScl_datetime_created() {
        return scl_datetime_created;
    }

    public void setScl_datetime_created(String scl_datetime_created) {
        this.scl_datetime_created = scl_datetime_created;
    }

    public double getScl_cloud() { return scl_cloud; }

    public void setScl_cloud(double scl_cloud) {
        this.scl_cloud = scl_cloud;
    }

    public int getScl_cloud_setting() { return scl_cloud_setting; }

    public void setScl_cloud_setting(int scl_cloud_setting) {
        this.scl_cloud_setting = scl_cloud_setting;
    }

    /**
     * Returns midnight of scl_date in the device's default time zone as epoch milliseconds, or 0
     * when the date is null or cannot be parsed.
     */
    public long getTimeInMilis(){
        long milis = 0;

        try {
            final String dateTemplate = "yyyy-MM-dd";
            SimpleDateFormat format = new SimpleDateFormat(dateTemplate);
            Date date = format.parse(scl_date);
            milis = date.getTime();

        }catch (Exception ex){
        }
        return milis;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof SentinelCapturaLote){
            SentinelCapturaLote captura = (SentinelCapturaLote) obj;
            // Exact string comparison of the dates; a null scl_date on this object throws
            // NullPointerException.
            return this.scl_date.equals(captura.scl_date);
        }else return false;
    }

    @Override
    public int hashCode() {
        int hash = 0;

        try{
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
            Date date = format.parse(scl_date);
            // Truncates the day's epoch milliseconds to an int; when parsing fails, the hash stays
            // 0.
            hash = new Long(date.getTime()).intValue();

        } catch (Exception ex){}

        return hash;
    }

    @Override
    public int compareTo(Object obj) {
        int resultado = 0;
        if (obj instanceof SentinelCapturaLote) {
            try {
                SentinelCapturaLote other = (SentinelCapturaLote) obj;

                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
                Date date1 = format.parse(this.scl_date);
                Date date2 = format.parse(other.scl_date);

                resultado = date1.compareTo(date2);

            } catch (Exception ex){}
        }

        return resultado;
    }
}
