/*
 * Reads and writes rows of the lote table in the app's SQLite database and maps them to and from
 * Lote objects. The constructor opens a writable and a readable handle once, and every method
 * reuses them. Inserts go through the writable handle inside a transaction, while every query goes
 * through the readable one with SQL built by String.format. Five query methods copy the same
 * twelve columns from a cursor into a new Lote. Two counting methods join lote with the incidencia
 * and notificacion tables and count matching rows, skipping any whose estado equals
 * DatabaseHelper.ELIMINAR.
 */
package com.quanevel.app.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.quanevel.app.entity.Lote;
import com.quanevel.app.util.Helper;

import java.util.ArrayList;
import java.util.List;

public class LoteController {
    /**
     * Table name used by every query here; the incidencia, notificacion and poligono table names
     * are written inline in the SQL instead.
     */
    public static final String LOTE = "lote";

    /**
     * Column names shared by insertar, which writes every one of them, and by the cursor reads,
     * which look each one up with getColumnIndexOrThrow. A constant that no longer matches the
     * schema makes those reads throw. Adding a column means changing insertar and all five row
     * mappings.
     */
    public static final String ID = "id";
    public static final String LOT_CAM_ID = "lot_cam_id";
    public static final String LOT_NOMBRE = "lot_nombre";
    public static final String LOT_LAT_MIN = "lot_lat_min";
    public static final String LOT_LAT_MAX = "lot_lat_max";
    public static final String LOT_LNG_MIN = "lot_lng_min";
    public static final String LOT_LNG_MAX = "lot_lng_max";
    public static final String LOT_LAT_MIN_3857 = "lot_lat_min_3857";
    public static final String LOT_LAT_MAX_3857 = "lot_lat_max_3857";
    public static final String LOT_LNG_MIN_3857 = "lot_lng_min_3857";
    public static final String LOT_LNG_MAX_3857 = "lot_lng_max_3857";
    public static final String LOT_FECHA_ALTA = "lot_fecha_alta";


    /**
     * Both handles are obtained once at construction and used by all methods; the class never
     * closes them.
     */
    private SQLiteDatabase dbWritable;
    private SQLiteDatabase dbReadable;

    public LoteController(Context context){
        // Passes the application context to DatabaseHelper.getInstance, not the caller's context.
        dbWritable = DatabaseHelper.getInstance(context.getApplicationContext()).getWritableDatabase();
        dbReadable = DatabaseHelper.getInstance(context.getApplicationContext()).getReadableDatabase();
    }

    /**
     * Inserts one lote and returns the row id reported by SQLite. Either the whole row is
     * committed or nothing is, and on failure the caller gets an exception instead of an id.
     */
    public long insertar(Lote lote) throws Exception{
        long id = 0;
        dbWritable.beginTransaction();
        try {
            ContentValues cv = new ContentValues();
            // The caller's id is stored as given rather than generated here.
            cv.put(ID, lote.getId());
            cv.put(LOT_CAM_ID, lote.getLot_cam_id());
            cv.put(LOT_NOMBRE, lote.getLot_nombre());
            cv.put(LOT_LAT_MIN, lote.getLot_lat_min());
            cv.put(LOT_LAT_MAX, lote.getLot_lat_max());
            cv.put(LOT_LNG_MIN, lote.getLot_lng_min());
            cv.put(LOT_LNG_MAX, lote.getLot_lng_max());
            cv.put(LOT_LAT_MIN_3857, lote.getLot_lat_min_3857());
            cv.put(LOT_LAT_MAX_3857, lote.getLot_lat_max_3857());
            cv.put(LOT_LNG_MIN_3857, lote.getLot_lng_min_3857());
            cv.put(LOT_LNG_MAX_3857, lote.getLot_lng_max_3857());
            cv.put(LOT_FECHA_ALTA, lote.getLot_fecha_alta());

            // insertOrThrow throws instead of returning -1 on failure, so constraint and other SQL
            // errors reach the catch block. On success it returns the new row id, which becomes
            // the method's result.
            id = dbWritable.insertOrThrow(LOTE, null, cv);
            // Marking the transaction successful before endTransaction is what commits the row. If
            // any put or the insert throws, this line is skipped and endTransaction in finally
            // rolls the transaction back.
            dbWritable.setTransactionSuccessful();
        }catch(Exception ex){
            ex.getStackTrace();
            // The original message is logged here and then replaced by a bare Exception. Callers
            // only learn that the insert failed, not why.
            Helper.log("Error insertando el lote", ex.getMessage());
            throw  new Exception();
        }finally {
            dbWritable.endTransaction();
        }
        return id;
    }
    /**
     * Returns every lote whose lot_cam_id equals campoId, in the order SQLite yields them. An
     * unknown campoId gives an empty list, not null.
     */
    public List<Lote> obtenerByCampoId(long campoId)throws Exception{
        List<Lote> lotes = new ArrayList<>();
        // %d writes the long straight into the SQL; for example, campoId 7 gives SELECT * FROM
        // lote WHERE lot_cam_id = 7.
        String sql = String.format("SELECT * FROM %s WHERE %s = %d", LoteController.LOTE, LoteController.LOT_CAM_ID, campoId);
        Cursor rs = dbReadable.rawQuery(sql, null);
        // moveToFirst is false for an empty result, so the do-while runs only when at least one
        // row exists and then visits each row once.
        if (rs.moveToFirst()){
            do{
                Lote lote = new Lote();
                lote.setId(rs.getLong(rs.getColumnIndexOrThrow(LoteController.ID)));
                lote.setLot_nombre(rs.getString(rs.getColumnIndexOrThrow(LoteController.LOT_NOMBRE)));
                lote.setLot_fecha_alta(rs.getString(rs.getColumnIndexOrThrow(LoteController.LOT_FECHA_ALTA)));
                lote.setLot_cam_id(rs.getLong(rs.getColumnIndexOrThrow(LoteController.LOT_CAM_ID)));
                lote.setLot_lat_min(rs.getDouble(rs.getColumnIndexOrThrow(LoteController.LOT_LAT_MIN)));
                lote.setLot_lat_max(rs.getDouble(rs.getColumnIndexOrThrow(LoteController.LOT_LAT_MAX)));
                lote.setLot_lng_min(rs.getDouble(rs.getColumnIndexOrThrow(LoteController.LOT_LNG_MIN)));
                lote.setLot_lng_max(rs.getDouble(rs.getColumnIndexOrThrow(LoteController.LOT_LNG_MAX)));
                lote.setLot_lat_min_3857(rs.getDouble(rs.getColumnIndexOrThrow(LoteController.LOT_LAT_MIN_3857)));
                lote.setLot_lat_max_3857(rs.getDouble(rs.getColumnIndexOrThrow(LoteController.LOT_LAT_MAX_3857)));
                lote.setLot_lng_min_3857(rs.getDouble(rs.getColumnIndexOrThrow(LoteController.LOT_LNG_MIN_3857)));
                lote.setLot_lng_max_3857(rs.getDouble(rs.getColumnIndexOrThrow(LoteController.LOT_LNG_MAX_3857)));

                lotes.add(lote);
            }while(rs.moveToNext());
        }
        // Closes the cursor after all rows are copied; the returned Lote objects hold plain values
        // and no longer depend on it.
        if (rs != null && !rs.isClosed())
            rs.close();

        return lotes;
    }

    /**
     * Returns lotes that have at least one poligono row pointing at them through pol_lot_id. The
     * GROUP BY on lot_cam_id collapses the result to one row per lot_cam_id, and SQLite picks
     * which lote of each group supplies the columns. For example, three lotes of campo 4 that all
     * have polygons yield a single Lote for campo 4.
     */
    public List<Lote> obtenerTodosConPoligono() throws Exception{
        List<Lote> lotes = new ArrayList<>();

        // The subquery is correlated on l.id, so the IN test holds exactly when some poligono row
        // has pol_lot_id equal to that lote's id.
        String sql = String.format("SELECT l.* FROM %s AS l WHERE l.id IN (SELECT p.pol_lot_id FROM %s AS p WHERE p.pol_lot_id = l.id) GROUP BY l.lot_cam_id ", LoteController.LOTE, "poligono");
        Cursor rse = dbReadable.rawQuery(sql, null);

        if (rse.moveToFirst()){
            do {
                Lote lote = new Lote();
                lote.setId(rse.getLong(rse.getColumnIndexOrThrow(LoteController.ID)));
                lote.setLot_nombre(rse.getString(rse.getColumnIndexOrThrow(LoteController.LOT_NOMBRE)));
                lote.setLot_fecha_alta(rse.getString(rse.getColumnIndexOrThrow(LoteController.LOT_FECHA_ALTA)));
                lote.setLot_cam_id(rse.getLong(rse.getColumnIndexOrThrow(LoteController.LOT_CAM_ID)));
                lote.setLot_lat_min(rse.getDouble(rse.getColumnIndexOrThrow(LoteController.LOT_LAT_MIN)));
                lote.setLot_lat_max(rse.getDouble(rse.getColumnIndexOrThrow(LoteController.LOT_LAT_MAX)));
                lote.setLot_lng_min(rse.getDouble(rse.getColumnIndexOrThrow(LoteController.LOT_LNG_MIN)));
                lote.setLot_lng_max(rse.getDouble(rse.getColumnIndexOrThrow(LoteController.LOT_LNG_MAX)));
                lote.setLot_lat_min_3857(rse.getDouble(rse.getColumnIndexOrThrow(LoteController.LOT_LAT_MIN_3857)));
                lote.setLot_lat_max_3857(rse.getDouble(rse.getColumnIndexOrThrow(LoteController.LOT_LAT_MAX_3857)));
                lote.setLot_lng_min_3857(rse.getDouble(rse.getColumnIndexOrThrow(LoteController.LOT_LNG_MIN_3857)));
                lote.setLot_lng_max_3857(rse.getDouble(rse.getColumnIndexOrThrow(LoteController.LOT_LNG_MAX_3857)));
                lotes.add(lote);

            }while(rse.moveToNext());
        }

        if (rse != null && !rse.isClosed())
            rse.close();
        return lotes;
    }

    /**
     * Looks a lote up by id and returns null when no row matches; only the first row of the result
     * is read.
     */
    public Lote obtener(long id) throws  Exception{
        Lote lote = null;
        String sql = String.format("SELECT * FROM %s WHERE %s = %d",LoteController.LOTE, LoteController.ID, id);
        Cursor rs = dbReadable.rawQuery(sql, null);
        if (rs.moveToFirst()){
            lote = new Lote();
            lote.setId(rs.getLong(rs.getColumnIndexOrThrow(LoteController.ID)));
            lote.setLot_nombre(rs.getString(rs.getColumnIndexOrThrow(LoteController.LOT_NOMBRE)));
            lote.setLot_fecha_alta(rs.getString(rs.getColumnIndexOrThrow(LoteController.LOT_FECHA_ALTA)));
            lote.setLot_cam_id(rs.getLong(rs.getColumnIndexOrThrow(LoteController.LOT_CAM_ID)));
            lote.setLot_lat_min(rs.getDouble(rs.getColumnIndexOrThrow(LoteController.LOT_LAT_MIN)));
            lote.setLot_lat_max(rs.getDouble(rs.getColumnIndexOrThrow(LoteController.LOT_LAT_MAX)));
            lote.setLot_lng_min(rs.getDouble(rs.getColumnIndexOrThrow(LoteController.LOT_LNG_MIN)));
            lote.setLot_lng_max(rs.getDouble(rs.getColumnIndexOrThrow(LoteController.LOT_LNG_MAX)));
            lote.setLot_lat_min_3857(rs.getDouble(rs.getColumnIndexOrThrow(LoteController.LOT_LAT_MIN_3857)));
            lote.setLot_lat_max_3857(rs.getDouble(rs.getColumnIndexOrThrow(LoteController.LOT_LAT_MAX_3857)));
            lote.setLot_lng_min_3857(rs.getDouble(rs.getColumnIndexOrThrow(LoteController.LOT_LNG_MIN_3857)));
            lote.setLot_lng_max_3857(rs.getDouble(rs.getColumnIndexOrThrow(LoteController.LOT_LNG_MAX_3857)));
        }

        if (rs != null && !rs.isClosed())
            rs.close();
        return lote;
    }
    /**
     * Counts incidencia rows for loteId whose inc_estado is not DatabaseHelper.ELIMINAR. Because
     * of the join with lote, incidencias whose inc_lot_id has no lote row are not counted. For
     * example, a lote with three incidencias, one of them marked ELIMINAR, gives 2.
     */
    public int obtenerCantidadIncidentesByLoteId(long loteId){
        int count = 0;
        String sql = String.format("SELECT i.* FROM  %s AS l, %s AS i WHERE l.id = i.inc_lot_id AND i.inc_lot_id = %d AND i.inc_estado != %d", LoteController.LOTE, "incidencia", loteId, DatabaseHelper.ELIMINAR );
        Cursor rs = dbReadable.rawQuery(sql, null);
        // Stepping through the rows yields the number of result rows, and 0 when the result is
        // empty.
        if (rs.moveToFirst()){
            do {
                count++;
            } while (rs.moveToNext());
        }

        if (rs != null && !rs.isClosed())
            rs.close();
        return  count;
    }
    /**
     * Returns the lotes of campoId that have at least one incidencia not marked ELIMINAR. DISTINCT
     * is needed because the join yields one row per matching incidencia; without it, a lote with
     * two such incidencias would appear twice in the list.
     */
    public List<Lote> obtenerConIncidenciasByCampoId(long campoId){
        List<Lote> lotes = new ArrayList<>();
        String sql = String.format("SELECT DISTINCT l.* FROM %s AS l, %s AS i WHERE l.lot_cam_id = %d AND l.id = i.inc_lot_id AND i.inc_estado != %d ", LoteController.LOTE, "incidencia", campoId, DatabaseHelper.ELIMINAR );
        Cursor rs = dbReadable.rawQuery(sql, null);
        if (rs.moveToFirst()){
            do {
                Lote lote = new Lote();
                lote.setId(rs.getLong(rs.getColumnIndexOrThrow(LoteController.ID)));
                lote.setLot_nombre(rs.getString(rs.getColumnIndexOrThrow(LoteController.LOT_NOMBRE)));
                lote.setLot_fecha_alta(rs.getString(rs.getColumnIndexOrThrow(LoteController.LOT_FECHA_ALTA)));
                lote.setLot_cam_id(rs.getLong(rs.getColumnIndexOrThrow(LoteController.LOT_CAM_ID)));
                lote.setLot_lat_min(rs.getDouble(rs.getColumnIndexOrThrow(LoteController.LOT_LAT_MIN)));
                lote.setLot_lat_max(rs.getDouble(rs.getColumnIndexOrThrow(LoteController.LOT_LAT_MAX)));
                lote.setLot_lng_min(rs.getDouble(rs.getColumnIndexOrThrow(LoteController.LOT_LNG_MIN)));
                lote.setLot_lng_max(rs.getDouble(rs.getColumnIndexOrThrow(LoteController.LOT_LNG_MAX)));
                lote.setLot_lat_min_3857(rs.getDouble(rs.getColumnIndexOrThrow(LoteController.LOT_LAT_MIN_3857)));
                lote.setLot_lat_max_3857(rs.getDouble(rs.getColumnIndexOrThrow(LoteController.LOT_LAT_MAX_3857)));
                lote.setLot_lng_min_3857(rs.getDouble(rs.getColumnIndexOrThrow(LoteController.LOT_LNG_MIN_3857)));
                lote.setLot_lng_max_3857(rs.getDouble(rs.getColumnIndexOrThrow(LoteController.LOT_LNG_MAX_3857)));
                lotes.add(lote);
            } while (rs.moveToNext());
        }

        if (rs != null && !rs.isClosed())
            rs.close();
        return  lotes;
    }
    /**
     * Returns the lotes of campoId reached through an incidencia that has a notificacion whose
     * not_estado is not ELIMINAR. Only the notificacion's estado is tested here; the incidencia's
     * inc_estado is not. DISTINCT keeps a lote with several such notificaciones to one entry.
     */
    public List<Lote> obtenerConNotificacionByCampoId(long campoId){
        List<Lote> lotes = new ArrayList<>();
        String sql = String.format("SELECT DISTINCT l.* FROM %s AS l, %s AS i, %s AS n WHERE l.id = i.inc_lot_id AND n.not_inc_id = i.id AND l.lot_cam_id = %d AND n.not_estado != %d ", LoteController.LOTE, "incidencia", "notificacion", campoId, DatabaseHelper.ELIMINAR );
        Cursor rs = dbReadable.rawQuery(sql, null);
        if (rs.moveToFirst()){
            do {
                Lote lote = new Lote();
                lote.setId(rs.getLong(rs.getColumnIndexOrThrow(LoteController.ID)));
                lote.setLot_nombre(rs.getString(rs.getColumnIndexOrThrow(LoteController.LOT_NOMBRE)));
                lote.setLot_fecha_alta(rs.getString(rs.getColumnIndexOrThrow(LoteController.LOT_FECHA_ALTA)));
                lote.setLot_cam_id(rs.getLong(rs.getColumnIndexOrThrow(LoteController.LOT_CAM_ID)));
                lote.setLot_lat_min(rs.getDouble(rs.getColumnIndexOrThrow(LoteController.LOT_LAT_MIN)));
                lote.setLot_lat_max(rs.getDouble(rs.getColumnIndexOrThrow(LoteController.LOT_LAT_MAX)));
                lote.setLot_lng_min(rs.getDouble(rs.getColumnIndexOrThrow(LoteController.LOT_LNG_MIN)));
                lote.setLot_lng_max(rs.getDouble(rs.getColumnIndexOrThrow(LoteController.LOT_LNG_MAX)));
                lote.setLot_lat_min_3857(rs.getDouble(rs.getColumnIndexOrThrow(LoteController.LOT_LAT_MIN_3857)));
                lote.setLot_lat_max_3857(rs.getDouble(rs.getColumnIndexOrThrow(LoteController.LOT_LAT_MAX_3857)));
                lote.setLot_lng_min_3857(rs.getDouble(rs.getColumnIndexOrThrow(LoteController.LOT_LNG_MIN_3857)));
                lote.setLot_lng_max_3857(rs.getDouble(rs.getColumnIndexOrThrow(LoteController.LOT_LNG_MAX_3857)));
                lotes.add(lote);
            } while (rs.moveToNext());
        }

        if (rs != null && !rs.isClosed())
            rs.close();
        return  lotes;
    }
    /**
     * Counts notificacion rows, not incidencias, for loteId. Each notificacion linked through
     * not_inc_id to an incidencia of that lote counts once when its not_estado is not ELIMINAR.
     * For example, two incidencias with two and one such notificaciones give 3.
     */
    public int obtenerCantidadNotificacionesByLoteId(long loteId){
        int count = 0;
        // The incidencia's inc_estado is not filtered here, so notificaciones of an incidencia
        // marked ELIMINAR are still counted.
        String sql = String.format("SELECT n.* FROM  %s AS l, %s AS i, %s  AS n WHERE l.id = i.inc_lot_id AND i.inc_lot_id = %d AND n.not_inc_id = i.id AND n.not_estado != %d ", LoteController.LOTE, "incidencia", "notificacion", loteId, DatabaseHelper.ELIMINAR );
        Cursor rs = dbReadable.rawQuery(sql, null);
        if (rs.moveToFirst()){
            do {
                count++;
            } while (rs.moveToNext());
        }

        if (rs != null && !rs.isClosed())
            rs.close();
        return  count;
    }


}
