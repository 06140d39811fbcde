/*
 * Keeps the satellite captures of one plot split by cloud value and moves a cursor through the
 * clearer ones. addCapturas compares each capture's scl_cloud with the threshold ajuCloud and
 * merges each group into its own list, removing duplicates by date and sorting by ascending date.
 * It can also store the whole incoming batch through SentinelCapturaLoteController. indexMostrar
 * points into listCapturasNoCloud; the fecha methods move or read it and return the date as
 * dd/MM/yyyy. Callers must check hasFechaAnterior or hasFechaSiguiente before stepping, and the
 * no-cloud list must not be empty before reading the current date.
 */
package com.quanevel.app.entity;

import android.content.Context;

import com.quanevel.app.database.SentinelCapturaLoteController;
import com.quanevel.app.util.Helper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

public class ManejadorSentinelCaptura {

    private Context context;
    private int ajuCloud;
    private long idLote;

    /**
     * Cursor into listCapturasNoCloud, 0 until the first no-cloud captures arrive.
     */
    private int indexMostrar;
    private List<SentinelCapturaLote> listCapturasNoCloud;
    private List<SentinelCapturaLote> listCapturasCloud;

    public ManejadorSentinelCaptura(Context context, int ajuCloud, long idLote){
        this.context = context;
        this.ajuCloud = ajuCloud;
        this.idLote = idLote;
        listCapturasNoCloud = new ArrayList<>();
        listCapturasCloud = new ArrayList<>();
    }

    /**
     * With ajuCloud 20, clouds of 10, 20 and 35 send the first two to the no-cloud list and 35 to
     * the cloud list. When bdActualizar is true, all three are stored, including the cloudy one.
     */
    public void addCapturas(List<SentinelCapturaLote> list, boolean bdActualizar){
        List<SentinelCapturaLote> listOnCloud = new ArrayList<>();
        List<SentinelCapturaLote> listNotOnCloud = new ArrayList<>();

        for (int i = 0; i < list.size(); i++) {

            if (list.get(i).getScl_cloud() <= ajuCloud){
                listNotOnCloud.add(list.get(i));
            } else listOnCloud.add(list.get(i));
        }

        addCapturasToNoCloud((listNotOnCloud));
        addCapturasToCloud(listOnCloud);

        if (bdActualizar) actualizarBd(list);
    }

    private void addCapturasToNoCloud(List<SentinelCapturaLote> list) {
        if (list.size() > 0){

            // Remembers the date under the cursor before merging, so the cursor can follow that
            // same capture after the list is re-sorted.
            String dateSelected = "";
            if (listCapturasNoCloud.size() != 0)
                dateSelected = listCapturasNoCloud.get(indexMostrar).getScl_date();

            int cantInicial = listCapturasNoCloud.size();
            listCapturasNoCloud.addAll(list);
            // Duplicates are found by SentinelCapturaLote equals and hashCode, which use only
            // scl_date. Existing items come first in the list, so a stored capture is kept over a
            // new one with the same date.
            HashSet<SentinelCapturaLote> hashSet = new HashSet<>();
            hashSet.addAll(listCapturasNoCloud);

            // compareTo orders by parsed date, so the rebuilt list runs from oldest to newest.
            SortedSet<SentinelCapturaLote> treeSet = new TreeSet<>();
            treeSet.addAll(hashSet);

            // On the first fill the cursor goes to the newest date; with three dates it becomes 2.
            // dateSelected is still empty then, so the call below leaves it there.
            if (cantInicial == 0)
                indexMostrar = treeSet.size() - 1;

            listCapturasNoCloud.clear();
            listCapturasNoCloud.addAll(treeSet);

            actualizarIndexByDateString(dateSelected);
        }
    }

    /**
     * Changes the caller's objects, setting the plot id and the threshold used before each insert.
     * The first exception ends the loop and is only printed, so later items in the batch are not
     * stored.
     */
    private void actualizarBd(List<SentinelCapturaLote> lista){

        try {
            for (int i = 0; i < lista.size(); i++) {
                lista.get(i).setScl_lote_id(idLote);
                lista.get(i).setScl_cloud_setting(ajuCloud);
                SentinelCapturaLoteController controller = new SentinelCapturaLoteController(context);
                controller.insertar(lista.get(i));
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Merged and sorted the same way as the no-cloud list, but no cursor follows this list.
     */
    private void addCapturasToCloud(List<SentinelCapturaLote> capturasInCloud) {
        if (capturasInCloud.size() > 0){

            listCapturasCloud.addAll(capturasInCloud);
            HashSet<SentinelCapturaLote> hashSet = new HashSet<>();
            hashSet.addAll(listCapturasCloud);

            SortedSet<SentinelCapturaLote> treeSet = new TreeSet<>();
            treeSet.addAll(hashSet);

            listCapturasCloud.clear();
            listCapturasCloud.addAll(treeSet);
        }
    }

    /**
     * Scans the whole list; if the date is not found, or the string fails Helper.isNotNullOrEmpty,
     * the cursor stays where it was.
     */
    private void actualizarIndexByDateString(String dateSelected) {
        if (Helper.isNotNullOrEmpty(dateSelected))
            for (int i = 0; i < listCapturasNoCloud.size(); i++) {
                if (listCapturasNoCloud.get(i).getScl_date().equals(dateSelected))
                    indexMostrar = i;
            }
    }

    public List<SentinelCapturaLote> getCloudList(){
        return listCapturasCloud;
    }

    public List<SentinelCapturaLote> getNoCloudList(){
        return  listCapturasNoCloud;
    }

    /**
     * Throws IndexOutOfBoundsException when the no-cloud list is empty.
     */
    public String obtenerFechaActual(){
        return obtenerFechaLabel(listCapturasNoCloud.get(indexMostrar).getScl_date());
    }



    /**
     * Returns the current time instead when the list is empty or the stored date cannot be parsed;
     * the exception is only printed.
     */
    public Date obtenerFechaActualDate(){
        Date date = Calendar.getInstance().getTime();
        try {
            SentinelCapturaLote captura = listCapturasNoCloud.get(indexMostrar);
            SimpleDateFormat formatoDb = new SimpleDateFormat("yyyy-MM-dd");
            date = formatoDb.parse(captura.getScl_date());

        } catch (Exception e) {
            e.printStackTrace();
        }

        return date;
    }

    /**
     * Moves the cursor before reading it. Without a prior hasFechaAnterior check, the cursor at 0
     * becomes -1, get throws, and the cursor stays at -1.
     */
    public String obtenerFechaAnterior(){
        indexMostrar--;
        return obtenerFechaLabel(listCapturasNoCloud.get(indexMostrar).getScl_date());
    }

    /**
     * Same pattern forward; check hasFechaSiguiente first, or the index runs past the end.
     */
    public String obtenerFechaSiguiente(){
        indexMostrar++;
        return obtenerFechaLabel(listCapturasNoCloud.get(indexMostrar).getScl_date());
    }

    /**
     * Reorders a yyyy-MM-dd string into dd/MM/yyyy, and returns null when the input is null or
     * cannot be parsed.
     */
    private String obtenerFechaLabel(String scl_date){
        try {
            SimpleDateFormat formatoDb = new SimpleDateFormat("yyyy-MM-dd");
            Date date = formatoDb.parse(scl_date);

            SimpleDateFormat formatoNuevo = new SimpleDateFormat("dd/MM/yyyy");
            return formatoNuevo.format(date);

        } catch (Exception e) {
        }

        return null;
    }

    /**
     * True at any cursor position other than 0, including an empty list whose cursor is still 0
     * being false.
     */
    public boolean hasFechaAnterior(){
        return indexMostrar != 0;
    }

    public boolean hasFechaSiguiente(){
        return indexMostrar < listCapturasNoCloud.size() - 1;
    }

    /**
     * Formats the Date as yyyy-MM-dd, so only the calendar day matters; if no no-cloud capture has
     * that day, the cursor does not move.
     */
    public void setearIndexByDate(Date fch){
        SimpleDateFormat formatoDb = new SimpleDateFormat("yyyy-MM-dd");
        String dateString = formatoDb.format(fch);
        actualizarIndexByDateString(dateString);
    }

    /**
     * Searches only the no-cloud list and returns the first capture on that calendar day, or null.
     */
    public SentinelCapturaLote getCapturaByDate(Date fch){
        SentinelCapturaLote captura = null;
        SimpleDateFormat formatoDb = new SimpleDateFormat("yyyy-MM-dd");
        String dateString = formatoDb.format(fch);

        for (SentinelCapturaLote item : listCapturasNoCloud) {
            if (item.getScl_date().equals(dateString)) {
                captura = item;
                break;
            }
        }

        return captura;
    }
}
