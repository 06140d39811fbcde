/*
 * Reads and writes rows of the incidencia table on the app's shared SQLite database, copying the
 * ten columns to or from an Incidencia object. Writes build a ContentValues from the entity's
 * getters and run inside a transaction. Reads run raw SQL and copy cursor columns back through the
 * setters in one fixed order. The query methods differ mainly in their WHERE clause: by id, by
 * state, by lote with optional filters, or the newest row for a lote. obtenerByLoteId joins this
 * table to the table named by IncidenciaIncidenciaTipoController so it can filter incidents by
 * type.
 */
package com.quanevel.app.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.quanevel.app.entity.Incidencia;
import com.quanevel.app.util.Helper;

import java.util.ArrayList;
import java.util.List;

public class IncidenciaController {

    /**
     * Both handles come from the same DatabaseHelper instance, set in the constructor; every
     * method in this class reads and writes through dbWritable.
     */
    private SQLiteDatabase dbWritable, dbReadable;

    /**
     * These names serve both as ContentValues keys on write and as cursor column names on read, so
     * each must match the table's schema exactly or getColumnIndexOrThrow fails.
     */
    public static final String INCIDENCIA = "incidencia";
    //Parametros
    public static final String ID = "id";
    public static final String INC_LOT_ID = "inc_lot_id";
    public static final String INC_CUL_ID = "inc_cul_id";
    public static final String INC_DESCRIPCION = "inc_descripcion";
    public static final String INC_FECHA_SIEMBRA = "inc_fecha_siembra";
    public static final String INC_LAT = "inc_lat";
    public static final String INC_LNG = "inc_lng";
    public static final String INC_FECHA_ALTA = "inc_fecha_alta";
    public static final String INC_ESTADO = "inc_estado";
    public static final String INC_IMAGEN = "inc_imagen";

    public IncidenciaController(Context context) {
        this.dbWritable = DatabaseHelper.getInstance(context.getApplicationContext()).getWritableDatabase();
        this.dbReadable = DatabaseHelper.getInstance(context.getApplicationContext()).getReadableDatabase();
    }

    /**
     * Inserts one row with every column set, the entity's own id included, and returns the row id
     * that insertOrThrow reports. If anything fails, the inner catch logs the message and throws a
     * new Exception, which the outer catch absorbs. The transaction then ends without
     * setTransactionSuccessful, so Android rolls the insert back.
     */
    public long insertar(Incidencia incidencia) throws Exception {
        long id = 0;
        dbWritable.beginTransaction();
        try {
            try {
                ContentValues values = new ContentValues();

                // The id is written explicitly, so the stored row carries the entity's id rather
                // than leaving the column to SQLite.
                values.put(IncidenciaController.ID, incidencia.getId());
                values.put(IncidenciaController.INC_LOT_ID, incidencia.getInc_lot_id());
                values.put(IncidenciaController.INC_CUL_ID, incidencia.getInc_cul_id());
                values.put(IncidenciaController.INC_DESCRIPCION, incidencia.getInc_descripcion());
                values.put(IncidenciaController.INC_FECHA_SIEMBRA, incidencia.getInc_fecha_siembra());
                values.put(IncidenciaController.INC_LAT, incidencia.getInc_lat());
                values.put(IncidenciaController.INC_LNG, incidencia.getInc_lng());
                values.put(IncidenciaController.INC_FECHA_ALTA, incidencia.getInc_fecha_alta());
                values.put(IncidenciaController.INC_ESTADO, incidencia.getInc_estado());
                values.put(IncidenciaController.INC_IMAGEN, incidencia.getInc_imagen());

                id = dbWritable.insertOrThrow(IncidenciaController.INCIDENCIA, null, values);
                // Reached only when insertOrThrow returned normally, which is what lets
                // endTransaction commit instead of rolling back.
                dbWritable.setTransactionSuccessful();
            } catch(Exception e){
                e.getStackTrace();
                Helper.log("Error insertando el incidencia", e.getMessage());
                throw new Exception();
            }
        } catch(Throwable t){
            // the error is swallowed; the method returns 0
        }
        // Runs on both the success and failure paths, because every throwable was caught above; it
        // commits or rolls back depending on whether setTransactionSuccessful ran.
        dbWritable.endTransaction();
        return id;
    }

    /**
     * Looks up one row by id, which is formatted into the SQL with %d, and returns null when no
     * row matches; only the first cursor row is read.
     */
    public Incidencia obtenerById(long idIncidencia) throws Exception{
        Incidencia incidencia = null;
        String sql = String.format("SELECT * FROM %s WHERE id = %d", IncidenciaController.INCIDENCIA, idIncidencia);
        Cursor cursor = dbWritable.rawQuery(sql, null);
        if (cursor.moveToFirst()) {
            incidencia = new Incidencia();
            incidencia.setId(cursor.getLong(cursor.getColumnIndexOrThrow(IncidenciaController.ID)));
            incidencia.setInc_lot_id(cursor.getLong(cursor.getColumnIndexOrThrow(IncidenciaController.INC_LOT_ID)));
            incidencia.setInc_cul_id(cursor.getLong(cursor.getColumnIndexOrThrow(IncidenciaController.INC_CUL_ID)));
            incidencia.setInc_descripcion(cursor.getString(cursor.getColumnIndexOrThrow(IncidenciaController.INC_DESCRIPCION)));
            incidencia.setInc_fecha_siembra(cursor.getString(cursor.getColumnIndexOrThrow(IncidenciaController.INC_FECHA_SIEMBRA)));
            incidencia.setInc_lat(cursor.getDouble(cursor.getColumnIndexOrThrow(IncidenciaController.INC_LAT)));
            incidencia.setInc_lng(cursor.getDouble(cursor.getColumnIndexOrThrow(IncidenciaController.INC_LNG)));
            incidencia.setInc_fecha_alta(cursor.getString(cursor.getColumnIndexOrThrow(IncidenciaController.INC_FECHA_ALTA)));
            incidencia.setInc_estado(cursor.getInt(cursor.getColumnIndexOrThrow(IncidenciaController.INC_ESTADO)));
            incidencia.setInc_imagen(cursor.getString(cursor.getColumnIndexOrThrow(IncidenciaController.INC_IMAGEN)));
        }
        // The cursor is closed before returning, in both the found and the not-found case.
        if(cursor != null && !cursor.isClosed()){
            cursor.close();
        }
        return incidencia;
    }

    /**
     * Finds the largest id by sorting descending and taking one row; an empty table gives 0.
     * Example: with ids 3, 7 and 5 present, the result is 7.
     */
    public long obtenerMaxId(){
        long id = 0;
        String sql = String.format("SELECT * FROM %s ORDER BY %s DESC LIMIT 1", IncidenciaController.INCIDENCIA, IncidenciaController.ID);
        Cursor cursor = dbWritable.rawQuery(sql, null);
        if (cursor.moveToFirst()) {
            id = cursor.getLong(cursor.getColumnIndexOrThrow(IncidenciaController.ID));
        }
        if(cursor != null && !cursor.isClosed()){
            cursor.close();
        }
        return id;
    }

    /**
     * Collects every row whose inc_estado differs from DatabaseHelper.SINCRONIZADO, with no ORDER
     * BY, so the order is whatever SQLite returns. No match gives an empty list, never null.
     */
    public List<Incidencia> obtenerSincronizar(){
        List<Incidencia> lista = new ArrayList<>();
        String sql = String.format("SELECT * FROM %s WHERE inc_estado != %d", IncidenciaController.INCIDENCIA, DatabaseHelper.SINCRONIZADO);
        Cursor cursor = dbWritable.rawQuery(sql, null);
        if (cursor.moveToFirst()) {
            // The do-while reads the current row before advancing, which works because moveToFirst
            // already confirmed at least one row.
            do{
                Incidencia incidencia = new Incidencia();
                incidencia.setId(cursor.getLong(cursor.getColumnIndexOrThrow(IncidenciaController.ID)));
                incidencia.setInc_lot_id(cursor.getLong(cursor.getColumnIndexOrThrow(IncidenciaController.INC_LOT_ID)));
                incidencia.setInc_cul_id(cursor.getLong(cursor.getColumnIndexOrThrow(IncidenciaController.INC_CUL_ID)));
                incidencia.setInc_descripcion(cursor.getString(cursor.getColumnIndexOrThrow(IncidenciaController.INC_DESCRIPCION)));
                incidencia.setInc_fecha_siembra(cursor.getString(cursor.getColumnIndexOrThrow(IncidenciaController.INC_FECHA_SIEMBRA)));
                incidencia.setInc_lat(cursor.getDouble(cursor.getColumnIndexOrThrow(IncidenciaController.INC_LAT)));
                incidencia.setInc_lng(cursor.getDouble(cursor.getColumnIndexOrThrow(IncidenciaController.INC_LNG)));
                incidencia.setInc_fecha_alta(cursor.getString(cursor.getColumnIndexOrThrow(IncidenciaController.INC_FECHA_ALTA)));
                incidencia.setInc_estado(cursor.getInt(cursor.getColumnIndexOrThrow(IncidenciaController.INC_ESTADO)));
                incidencia.setInc_imagen(cursor.getString(cursor.getColumnIndexOrThrow(IncidenciaController.INC_IMAGEN)));
                lista.add(incidencia);
            }while (cursor.moveToNext());
        }
        if(cursor != null && !cursor.isClosed()){
            cursor.close();
        }
        return lista;
    }

    /**
     * Returns the row for the given lote with the greatest inc_fecha_alta, skipping rows in the
     * DatabaseHelper.ELIMINAR state, or null if none is left. The ordering compares the stored
     * column values, so it follows date order only as far as the stored format sorts that way.
     */
    public Incidencia obtenerInicializarNuevaIncidencia(long idLote){
        Incidencia incidencia = null;
        String sql = String.format("SELECT * FROM %s WHERE inc_lot_id = %d AND inc_estado != %d ORDER BY inc_fecha_alta DESC LIMIT 1", IncidenciaController.INCIDENCIA, idLote, DatabaseHelper.ELIMINAR);
        Cursor cursor = dbWritable.rawQuery(sql, null);
        if (cursor.moveToFirst()) {
            incidencia = new Incidencia();
            incidencia.setId(cursor.getLong(cursor.getColumnIndexOrThrow(IncidenciaController.ID)));
            incidencia.setInc_lot_id(cursor.getLong(cursor.getColumnIndexOrThrow(IncidenciaController.INC_LOT_ID)));
            incidencia.setInc_cul_id(cursor.getLong(cursor.getColumnIndexOrThrow(IncidenciaController.INC_CUL_ID)));
            incidencia.setInc_descripcion(cursor.getString(cursor.getColumnIndexOrThrow(IncidenciaController.INC_DESCRIPCION)));
            incidencia.setInc_fecha_siembra(cursor.getString(cursor.getColumnIndexOrThrow(IncidenciaController.INC_FECHA_SIEMBRA)));
            incidencia.setInc_lat(cursor.getDouble(cursor.getColumnIndexOrThrow(IncidenciaController.INC_LAT)));
            incidencia.setInc_lng(cursor.getDouble(cursor.getColumnIndexOrThrow(IncidenciaController.INC_LNG)));
            incidencia.setInc_fecha_alta(cursor.getString(cursor.getColumnIndexOrThrow(IncidenciaController.INC_FECHA_ALTA)));
            incidencia.setInc_estado(cursor.getInt(cursor.getColumnIndexOrThrow(IncidenciaController.INC_ESTADO)));
            incidencia.setInc_imagen(cursor.getString(cursor.getColumnIndexOrThrow(IncidenciaController.INC_IMAGEN)));
        }
        if(cursor != null && !cursor.isClosed()){
            cursor.close();
        }
        return incidencia;
    }

    /**
     * Overwrites every column of the row whose id equals the entity's id. The value returned is
     * the count of rows that update changed, not a row id: 1 when that id exists, and 0 when it
     * doesn't or when the update failed and was rolled back.
     */
    public long actualizar(Incidencia incidencia) {
        long id = 0;
        dbWritable.beginTransaction();
        try {
            try {
                ContentValues values = new ContentValues();

                values.put(IncidenciaController.ID, incidencia.getId());
                values.put(IncidenciaController.INC_LOT_ID, incidencia.getInc_lot_id());
                values.put(IncidenciaController.INC_CUL_ID, incidencia.getInc_cul_id());
                values.put(IncidenciaController.INC_DESCRIPCION, incidencia.getInc_descripcion());
                values.put(IncidenciaController.INC_FECHA_SIEMBRA, incidencia.getInc_fecha_siembra());
                values.put(IncidenciaController.INC_LAT, incidencia.getInc_lat());
                values.put(IncidenciaController.INC_LNG, incidencia.getInc_lng());
                values.put(IncidenciaController.INC_FECHA_ALTA, incidencia.getInc_fecha_alta());
                values.put(IncidenciaController.INC_ESTADO, incidencia.getInc_estado());
                values.put(IncidenciaController.INC_IMAGEN, incidencia.getInc_imagen());

                // The id is bound as a selection argument, and because ID is also among the
                // values, the matched row keeps the same id.
                id = dbWritable.update(IncidenciaController.INCIDENCIA, values,
                        IncidenciaController.ID + " = ?",
                        new String[]{String.valueOf(incidencia.getId())});
                dbWritable.setTransactionSuccessful();
            } catch(Exception e){
                e.getStackTrace();
                Helper.log("Error actualizando la incidencia", e.getMessage());
                throw new Exception();
            }
        } catch(Throwable t){
            // the error is swallowed; the method returns 0
        }
        dbWritable.endTransaction();
        return id;
    }

    /**
     * Lists the lote's incidents, excluding the ELIMINAR state and newest inc_fecha_alta first,
     * narrowed by optional filters where 0 or null means no filter. Only incidents with at least
     * one row in the link table can appear, because the join requires i.id = t.inc_id.
     */
    public List<Incidencia> obtenerByLoteId(long idLote, long idCultivo, long idTipoPadre, long idTipo, String desde, String hasta) {
        List<Incidencia> lista = new ArrayList<>();
        List<String> args = new ArrayList<>();
        // DISTINCT collapses the repeats the join produces when one incident has several type
        // rows. For example, an incident linked to two types would otherwise come back twice.
        String sql = String.format("SELECT DISTINCT i.* FROM %s AS i, %s AS t WHERE i.id = t.inc_id AND i.inc_lot_id = %d AND i.inc_estado != %d ", IncidenciaController.INCIDENCIA, IncidenciaIncidenciaTipoController.INCIDENCIA_INCIDENCIA_TIPO, idLote, DatabaseHelper.ELIMINAR);
        if(idCultivo != 0){
            sql += String.format(" AND i.inc_cul_id = %d ", idCultivo);
        }
        // A non-zero idTipo wins: when it is set, the idTipoPadre branches below are never
        // checked.
        if(idTipo != 0){
            sql += String.format(" AND t.tip_id = %d ", idTipo);
        }else if(idTipoPadre == 104){
            sql += String.format(" AND t.tip_id IN (SELECT ii.id FROM %s AS ii WHERE ii.tip_padre_id IN (7, 8, 9)) ", "incidencia_tipo");
        }else if(idTipoPadre == 105){
            sql += String.format(" AND t.tip_id IN (SELECT ii.id FROM %s AS ii WHERE ii.tip_padre_id IN (1, 2, 3)) ", "incidencia_tipo");
        }else if(idTipoPadre == 106){
            sql += String.format(" AND t.tip_id IN (SELECT ii.id FROM %s AS ii WHERE ii.tip_padre_id IN (4, 5, 6)) ", "incidencia_tipo");
        }else if(idTipoPadre != 0){
            // Any other non-zero parent keeps link rows whose tip_id appears in the link table
            // joined to incidencia_tipo rows with that tip_padre_id.
            sql += String.format(" AND t.tip_id IN (SELECT ii.tip_id FROM %s AS ii, %s AS it WHERE ii.tip_id = it.id AND it.tip_padre_id = %d) ", IncidenciaIncidenciaTipoController.INCIDENCIA_INCIDENCIA_TIPO, "incidencia_tipo", idTipoPadre);
        }
        // dates are bound as arguments instead of being concatenated into the query
        if(desde != null && hasta != null){
            // BETWEEN includes both ends. Each placeholder added here has its value appended to
            // args in the same order, so the array passed to rawQuery lines up with the ? marks.
            sql += " AND i.inc_fecha_alta BETWEEN ? AND ? ";
            args.add(desde);
            args.add(hasta);
        }else if(desde != null){
            sql += " AND i.inc_fecha_alta >= ? ";
            args.add(desde);
        }else if(hasta != null){
            sql += " AND i.inc_fecha_alta <= ? ";
            args.add(hasta);
        }
        // Appended last so that ORDER BY follows every WHERE condition built above.
        sql += " ORDER BY i.inc_fecha_alta DESC";
        Cursor cursor = dbWritable.rawQuery(sql, args.toArray(new String[0]));
        if (cursor.moveToFirst()) {
            do{
                Incidencia incidencia = new Incidencia();
                incidencia.setId(cursor.getLong(cursor.getColumnIndexOrThrow(IncidenciaController.ID)));
                incidencia.setInc_lot_id(cursor.getLong(cursor.getColumnIndexOrThrow(IncidenciaController.INC_LOT_ID)));
                incidencia.setInc_cul_id(cursor.getLong(cursor.getColumnIndexOrThrow(IncidenciaController.INC_CUL_ID)));
                incidencia.setInc_descripcion(cursor.getString(cursor.getColumnIndexOrThrow(IncidenciaController.INC_DESCRIPCION)));
                incidencia.setInc_fecha_siembra(cursor.getString(cursor.getColumnIndexOrThrow(IncidenciaController.INC_FECHA_SIEMBRA)));
                incidencia.setInc_lat(cursor.getDouble(cursor.getColumnIndexOrThrow(IncidenciaController.INC_LAT)));
                incidencia.setInc_lng(cursor.getDouble(cursor.getColumnIndexOrThrow(IncidenciaController.INC_LNG)));
                incidencia.setInc_fecha_alta(cursor.getString(cursor.getColumnIndexOrThrow(IncidenciaController.INC_FECHA_ALTA)));
                incidencia.setInc_estado(cursor.getInt(cursor.getColumnIndexOrThrow(IncidenciaController.INC_ESTADO)));
                incidencia.setInc_imagen(cursor.getString(cursor.getColumnIndexOrThrow(IncidenciaController.INC_IMAGEN)));
                lista.add(incidencia);
            }while(cursor.moveToNext());
        }
        if(cursor != null && !cursor.isClosed()){
            cursor.close();
        }
        return lista;
    }
}
