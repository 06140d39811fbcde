/*
 * Stores capa rows, each holding a lote reference in cap_lot_id and a tipo reference in
 * cap_tip_id, and maps them back to Capa objects. insertar writes one row inside a transaction on
 * the shared writable database. obtener looks one row up by id, and the list methods return every
 * row or the rows of one lote. Reads close their cursor after mapping and give null or an empty
 * list when nothing matches.
 */
package com.quanevel.app.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.quanevel.app.entity.Capa;
import com.quanevel.app.util.Helper;

import java.util.ArrayList;
import java.util.List;

public class CapaController {

    public static final String CAPA                   = "capa";
    public static final String ID                     = "id";
    public static final String CAP_LOT_ID             = "cap_lot_id";
    public static final String CAP_TIP_ID             = "cap_tip_id";
    public static final String CAP_FECHA_MANUAL       = "cap_fecha_manual";
    public static final String CAP_FECHA_ALTA         = "cap_fecha_alta";

    private SQLiteDatabase dbWritable;
    private SQLiteDatabase dbReadable;

    public CapaController (Context context){
        dbWritable = DatabaseHelper.getInstance(context.getApplicationContext()).getWritableDatabase();
        dbReadable = DatabaseHelper.getInstance(context.getApplicationContext()).getReadableDatabase();
    }

    /**
     * Writes the caller's id together with the lote and tipo references. On failure the
     * transaction rolls back and 0 is returned in place of the rowid.
     */
    public long insertar(Capa capa) throws Exception{

        long resultado = 0;
        dbWritable.beginTransaction();
        try {
            ContentValues registro = new ContentValues();

            registro.put(ID, capa.getId());
            registro.put(CAP_LOT_ID, capa.getCap_lot_id());
            registro.put(CAP_TIP_ID, capa.getCap_tip_id());
            registro.put(CAP_FECHA_MANUAL, capa.getCap_fecha_manual());
            registro.put(CAP_FECHA_ALTA, capa.getCap_fecha_alta());

            resultado = dbWritable.insertOrThrow(CAPA, null, registro);
            dbWritable.setTransactionSuccessful();
        } catch (Exception ex) {
            ex.getStackTrace();
            Helper.log("Error insertando la capa", ex.getMessage());
            throw new Exception();
        } finally {
            dbWritable.endTransaction();
            // el return descarta la excepción lanzada en el catch
            return resultado;
        }
    }

    /**
     * Maps the first row with this id, or returns null. It queries through the writable handle,
     * which SQLite also allows for reads.
     */
    public Capa obtener(Long id) throws Exception {
        String sql = String.format("SELECT * FROM %s WHERE id = %d ", CAPA, id);
        Cursor c = dbWritable.rawQuery(sql, null);
        Capa capa = null;
        if (c.moveToFirst()) {
            capa = new Capa();
            capa.setId(c.getLong(c.getColumnIndexOrThrow(ID)));
            capa.setCap_fecha_alta(c.getString(c.getColumnIndexOrThrow(CAP_FECHA_ALTA)));
            capa.setCap_fecha_manual(c.getString(c.getColumnIndexOrThrow(CAP_FECHA_MANUAL)));
            capa.setCap_lot_id(c.getLong(c.getColumnIndexOrThrow(CAP_LOT_ID)));
            capa.setCap_tip_id(c.getLong(c.getColumnIndexOrThrow(CAP_TIP_ID)));
            capa.setId(c.getLong(c.getColumnIndexOrThrow(ID)));
        }
        if (c != null && ! c.isClosed()){
            c.close();
        }
        return capa;
    }

    /**
     * Every capa whose cap_lot_id equals loteId. With no ORDER BY, the list follows whatever order
     * SQLite returns.
     */
    public List<Capa> obtenerByLoteId(long loteId) throws Exception {
        List<Capa> capas = new ArrayList<Capa>();
        String sql = String.format("SELECT * FROM %s WHERE cap_lot_id = %d", CAPA, loteId);
        Cursor c = dbReadable.rawQuery(sql, null);

        if(c.moveToFirst()){
            do{
                Capa capa = new Capa();
                capa .setId(c.getLong(c.getColumnIndexOrThrow(ID)));
                capa .setCap_fecha_alta(c.getString(c.getColumnIndexOrThrow(CAP_FECHA_ALTA)));
                capa .setCap_fecha_manual(c.getString(c.getColumnIndexOrThrow(CAP_FECHA_MANUAL)));
                capa .setCap_lot_id(c.getLong(c.getColumnIndexOrThrow(CAP_LOT_ID)));
                capa .setCap_tip_id(c.getLong(c.getColumnIndexOrThrow(CAP_TIP_ID)));
                capa .setId(c.getLong(c.getColumnIndexOrThrow(ID)));

                capas.add(capa);
            }while(c.moveToNext());
        }
        if (c != null && ! c.isClosed()){
            c.close();
        }

        return capas;
    }


    /**
     * Runs the same query as obtenerByLoteId and maps every matching row. A lote with three capas
     * yields a list of three, and an unknown lote yields an empty list.
     */
    public List<Capa> obtenerUltimaCapaByLoteId(long loteId) throws Exception {
        List<Capa> capas = new ArrayList<Capa>();
        String sql = String.format("SELECT * FROM %s WHERE cap_lot_id = %d", CAPA, loteId);
        Cursor c = dbReadable.rawQuery(sql, null);

        if(c.moveToFirst()){
            do{
                Capa capa = new Capa();
                capa .setId(c.getLong(c.getColumnIndexOrThrow(ID)));
                capa .setCap_fecha_alta(c.getString(c.getColumnIndexOrThrow(CAP_FECHA_ALTA)));
                capa .setCap_fecha_manual(c.getString(c.getColumnIndexOrThrow(CAP_FECHA_MANUAL)));
                capa .setCap_lot_id(c.getLong(c.getColumnIndexOrThrow(CAP_LOT_ID)));
                capa .setCap_tip_id(c.getLong(c.getColumnIndexOrThrow(CAP_TIP_ID)));
                capa .setId(c.getLong(c.getColumnIndexOrThrow(ID)));

                capas.add(capa);
            }while(c.moveToNext());
        }
        if (c != null && ! c.isClosed()){
            c.close();
        }


        return capas;
    }

    /**
     * Every capa in the table, mapped column by column the same way as the lote queries.
     */
    public List<Capa> obtenerTodas() throws Exception{
        List<Capa> capas = new ArrayList<Capa>();
        String sql = String.format("SELECT * FROM %s", CAPA);
        Cursor c = dbReadable.rawQuery(sql, null);

        if(c.moveToFirst()){
            do{
                Capa capa = new Capa();
                capa .setId(c.getLong(c.getColumnIndexOrThrow(ID)));
                capa .setCap_fecha_alta(c.getString(c.getColumnIndexOrThrow(CAP_FECHA_ALTA)));
                capa .setCap_fecha_manual(c.getString(c.getColumnIndexOrThrow(CAP_FECHA_MANUAL)));
                capa .setCap_lot_id(c.getLong(c.getColumnIndexOrThrow(CAP_LOT_ID)));
                capa .setCap_tip_id(c.getLong(c.getColumnIndexOrThrow(CAP_TIP_ID)));
                capa .setId(c.getLong(c.getColumnIndexOrThrow(ID)));

                capas.add(capa);
            }while(c.moveToNext());
        }
        if (c != null && ! c.isClosed()){
            c.close();
        }
        return capas;
    }

}
