/*
 * Stores and reads notification rows in the SQLite table "notificacion". Each instance takes its
 * database handles from the DatabaseHelper singleton when it is built, and every method here then
 * uses the writable handle. Writes run inside a transaction that is rolled back and logged on
 * failure. Reads run raw SQL and copy each row into a Notificacion by column name. The list and
 * count queries leave out rows whose not_estado equals DatabaseHelper.ELIMINAR, while the
 * single-row lookups do not. The two service queries split pending rows by the not_de_sentinel
 * flag.
 */
package com.quanevel.app.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.quanevel.app.entity.Notificacion;
import com.quanevel.app.util.Helper;

import java.util.ArrayList;
import java.util.List;

public class NotificacionController {

    /**
     * Values stored in not_notificada: the pending-row queries match NO_NOTIFICADA, and
     * obtenerNotificadaSentinelByCampoIdAndDate matches NOTIFICADA.
     */
    public static final int NO_NOTIFICADA = 0;
    public static final int NOTIFICADA = 1;
    /**
     * Values stored in not_de_sentinel; obtenerTodasParaService keeps NOT_INCIDENCIA rows and
     * obtenerTodasParaServiceSentinel keeps NOT_SENTINEL rows.
     */
    public static final int NOT_INCIDENCIA = 0;
    public static final int NOT_SENTINEL = 1;
    private SQLiteDatabase dbReadable;
    private SQLiteDatabase dbWritable;

    /**
     * Table and column names used in ContentValues and getColumnIndexOrThrow; the SQL strings
     * below also spell several of these names literally, so renaming a constant means editing the
     * query text as well.
     */
    public static final String ID = "id";
    public static final String NOTIFICACION = "notificacion";
    public static final String NOT_ESTADO = "not_estado";
    public static final String NOT_COMENTARIO = "not_comentario";
    public static final String NOT_INC_ID = "not_inc_id";
    public static final String NOT_NOTIFICADA = "not_notificada";
    public static final String NOT_LOT_ID = "not_lot_id";
    public static final String NOT_CAM_ID = "not_cam_id";

    public static final String NOT_DE_SENTINEL = "not_de_sentinel";
    public static final String NOT_FECHA_ALTA = "not_fecha_alta";
    public static final String NOT_FECHA_EJECUCION = "not_fecha_ejecucion";



    //***********************CONSTRUCTOR GENERAL**********************************************
    public NotificacionController(Context context){
        DatabaseHelper databaseHelper = null;
        // Passing the application context keeps the shared helper independent of the lifetime of
        // the caller's context.
        databaseHelper = DatabaseHelper.getInstance(context.getApplicationContext());
        dbWritable = databaseHelper.getWritableDatabase();
        dbReadable = databaseHelper.getReadableDatabase();
    }
    //***********************FIN CONSTRUCTOR GENERAL******************************************
    public long insertar(Notificacion notificacion) {

        // Stays 0 unless the insert succeeds, so a caught failure returns 0 rather than a row id.
        long rowId = 0;
        dbWritable.beginTransaction();

        try {

            ContentValues values = new ContentValues();
            // The id comes from the entity rather than being generated here, so the caller decides
            // the key.
            values.put(ID, notificacion.getId());
            values.put(NOT_ESTADO, notificacion.getNot_estado());
            values.put(NOT_COMENTARIO, notificacion.getNot_comentario());
            values.put(NOT_FECHA_EJECUCION, notificacion.getNot_fecha_ejecucion());
            values.put(NOT_FECHA_ALTA, notificacion.getNot_fecha_alta());
            values.put(NOT_INC_ID, notificacion.getNot_inc_id());
            values.put(NOT_NOTIFICADA, notificacion.getNot_notificada());
            values.put(NOT_DE_SENTINEL, notificacion.getNot_de_sentinel());
            values.put(NOT_LOT_ID, notificacion.getNot_lot_id());
            values.put(NOT_CAM_ID, notificacion.getNot_cam_id());

            // insertOrThrow turns a failed insert into an exception, which the catch block logs;
            // the transaction is then left unmarked and is rolled back.
            rowId= dbWritable.insertOrThrow(NOTIFICACION,null,values);

            // Must follow the insert and precede endTransaction; without this call endTransaction
            // rolls the insert back.
            dbWritable.setTransactionSuccessful();

        } catch (Exception e) {
            e.getStackTrace();
            Helper.log("Error insertando la notificacion", e.getMessage());
        }
        finally {
            // Ending the transaction in finally closes it on both the success and the failure
            // path.
            dbWritable.endTransaction();
        }

        return rowId;

    }

    public List<Notificacion> obtenerTodasParaService() {

        String query = "";
        Cursor cursor = null;
        List<Notificacion> notificaciones = new ArrayList<>();

        // Pending incident notifications: not yet notified, not sentinel, and neither the
        // notification nor its incident is in ELIMINAR state. Because of the inner join, a
        // notification whose not_inc_id matches no incidencia row is left out.
        query = String.format("SELECT n.* FROM %s AS n, %s AS i WHERE n.not_inc_id = i.id AND i.inc_estado != %d AND n.not_estado != %d AND n.not_notificada = %d AND n.not_de_sentinel = %d ", NOTIFICACION, "incidencia", DatabaseHelper.ELIMINAR, DatabaseHelper.ELIMINAR, NO_NOTIFICADA, NOT_INCIDENCIA);
        cursor = dbWritable.rawQuery(query, null);
        // moveToFirst is false on an empty result, so the loop is skipped and an empty list is
        // returned.
        if (cursor.moveToFirst()){

            do {

                Notificacion notificacion = new Notificacion();

                // Columns are located by name, so the column order of n.* does not matter; a
                // missing column makes getColumnIndexOrThrow throw IllegalArgumentException.
                notificacion.setId(cursor.getLong(cursor.getColumnIndexOrThrow(ID)));
                notificacion.setNot_comentario(cursor.getString(cursor.getColumnIndexOrThrow(NOT_COMENTARIO)));
                notificacion.setNot_estado(cursor.getInt(cursor.getColumnIndexOrThrow(NOT_ESTADO)));
                notificacion.setNot_fecha_ejecucion(cursor.getString(cursor.getColumnIndexOrThrow(NOT_FECHA_EJECUCION)));
                notificacion.setNot_inc_id(cursor.getInt(cursor.getColumnIndexOrThrow(NOT_INC_ID)));
                notificacion.setNot_fecha_alta(cursor.getString(cursor.getColumnIndexOrThrow(NOT_FECHA_ALTA)));
                notificacion.setNot_notificada(cursor.getInt(cursor.getColumnIndexOrThrow(NOT_NOTIFICADA)));
                notificacion.setNot_de_sentinel(cursor.getInt(cursor.getColumnIndexOrThrow(NOT_DE_SENTINEL)));
                notificacion.setNot_lot_id(cursor.getLong(cursor.getColumnIndexOrThrow(NOT_LOT_ID)));
                notificacion.setNot_cam_id(cursor.getLong(cursor.getColumnIndexOrThrow(NOT_CAM_ID)));

                notificaciones.add(notificacion);

            } while (cursor.moveToNext());
        }

        if(cursor!= null && !cursor.isClosed()){
            cursor.close();
        }

        return notificaciones;

    }

    public List<Notificacion> obtenerTodasParaServiceSentinel() {

        String query = "";
        Cursor cursor = null;
        List<Notificacion> notificaciones = new ArrayList<>();

        // Same filters as obtenerTodasParaService but for sentinel rows, with no join, so these
        // rows need no matching incident and the incident state is not checked.
        query = String.format("SELECT n.* FROM %s AS n WHERE n.not_estado != %d AND n.not_notificada = %d AND n.not_de_sentinel = %d ", NOTIFICACION, DatabaseHelper.ELIMINAR, NO_NOTIFICADA, NOT_SENTINEL);
        cursor = dbWritable.rawQuery(query, null);
        if (cursor.moveToFirst()){

            do {

                Notificacion notificacion = new Notificacion();

                notificacion.setId(cursor.getLong(cursor.getColumnIndexOrThrow(ID)));
                notificacion.setNot_comentario(cursor.getString(cursor.getColumnIndexOrThrow(NOT_COMENTARIO)));
                notificacion.setNot_estado(cursor.getInt(cursor.getColumnIndexOrThrow(NOT_ESTADO)));
                notificacion.setNot_fecha_ejecucion(cursor.getString(cursor.getColumnIndexOrThrow(NOT_FECHA_EJECUCION)));
                notificacion.setNot_inc_id(cursor.getInt(cursor.getColumnIndexOrThrow(NOT_INC_ID)));
                notificacion.setNot_fecha_alta(cursor.getString(cursor.getColumnIndexOrThrow(NOT_FECHA_ALTA)));
                notificacion.setNot_notificada(cursor.getInt(cursor.getColumnIndexOrThrow(NOT_NOTIFICADA)));
                notificacion.setNot_de_sentinel(cursor.getInt(cursor.getColumnIndexOrThrow(NOT_DE_SENTINEL)));
                notificacion.setNot_lot_id(cursor.getLong(cursor.getColumnIndexOrThrow(NOT_LOT_ID)));
                notificacion.setNot_cam_id(cursor.getLong(cursor.getColumnIndexOrThrow(NOT_CAM_ID)));

                notificaciones.add(notificacion);

            } while (cursor.moveToNext());
        }

        if(cursor!= null && !cursor.isClosed()){
            cursor.close();
        }

        return notificaciones;

    }

    public Notificacion obtenerById(long id) throws Exception{

        String query = "";
        Cursor cursor = null;

        // Matches on the primary key; returns null when no row has this id, and the estado of the
        // row is not checked.
        query = String.format("SELECT * FROM %s WHERE id = %d", NOTIFICACION, id   );
        cursor = dbWritable.rawQuery(query, null);
        Notificacion notificacion = null;

        if (cursor.moveToFirst()){

            notificacion = new Notificacion();
            notificacion.setId(cursor.getLong(cursor.getColumnIndexOrThrow(ID)));
            notificacion.setNot_comentario(cursor.getString(cursor.getColumnIndexOrThrow(NOT_COMENTARIO)));
            notificacion.setNot_estado(cursor.getInt(cursor.getColumnIndexOrThrow(NOT_ESTADO)));
            notificacion.setNot_fecha_ejecucion(cursor.getString(cursor.getColumnIndexOrThrow(NOT_FECHA_EJECUCION)));
            notificacion.setNot_fecha_alta(cursor.getString(cursor.getColumnIndexOrThrow(NOT_FECHA_ALTA)));
            notificacion.setNot_inc_id(cursor.getInt(cursor.getColumnIndexOrThrow(NOT_INC_ID)));
            notificacion.setNot_notificada(cursor.getInt(cursor.getColumnIndexOrThrow(NOT_NOTIFICADA)));
            notificacion.setNot_de_sentinel(cursor.getInt(cursor.getColumnIndexOrThrow(NOT_DE_SENTINEL)));
            notificacion.setNot_lot_id(cursor.getLong(cursor.getColumnIndexOrThrow(NOT_LOT_ID)));
            notificacion.setNot_cam_id(cursor.getLong(cursor.getColumnIndexOrThrow(NOT_CAM_ID)));

        }

        if(cursor!= null && !cursor.isClosed()){
            cursor.close();
        }

        return notificacion;


    }

    public long actualizar(Notificacion notificacion) {

        long rowsAff = 0;
        dbWritable.beginTransaction();

        try {

            // Every column is rewritten from the entity, so the caller should pass a fully loaded
            // object, for example one from obtenerById; any field left unset on the entity
            // overwrites the stored value.
            ContentValues values = new ContentValues();
            values.put(ID, notificacion.getId());
            values.put(NOT_ESTADO, notificacion.getNot_estado());
            values.put(NOT_COMENTARIO, notificacion.getNot_comentario());
            values.put(NOT_FECHA_EJECUCION, notificacion.getNot_fecha_ejecucion());
            values.put(NOT_INC_ID, notificacion.getNot_inc_id());
            values.put(NOT_FECHA_ALTA, notificacion.getNot_fecha_alta());
            values.put(NOT_NOTIFICADA, notificacion.getNot_notificada());
            values.put(NOT_DE_SENTINEL, notificacion.getNot_de_sentinel());
            values.put(NOT_LOT_ID, notificacion.getNot_lot_id());
            values.put(NOT_CAM_ID, notificacion.getNot_cam_id());

            // Returns the number of rows changed: 0 when no row has this id or when the update
            // failed and was rolled back.
            rowsAff = dbWritable.update(NOTIFICACION, values, "id = ?", new String[]{String.valueOf(notificacion.getId())});

            dbWritable.setTransactionSuccessful();


        } catch (Exception e) {
            e.getStackTrace();
            Helper.log("Error actualizando la notificacion", e.getMessage());

        }

        finally {
            dbWritable.endTransaction();
        }
        return rowsAff;


    }

    public List<Notificacion> obtenerByCampoId(long id){

        String query = "";
        Cursor cursor = null;
        List<Notificacion> notificaciones = new ArrayList<>();

        // Walks campo to lote through lot_cam_id, lote to incidencia through inc_lot_id, and
        // incidencia to notificacion through not_inc_id. Only the notification's estado is
        // filtered here; incidents in ELIMINAR state still contribute rows.
        query = String.format("SELECT n.* FROM %s AS c, %s AS l, %s AS i, %s AS n WHERE c.id = l.lot_cam_id AND l.id = i.inc_lot_id AND n.not_inc_id = i.id AND c.id = %d AND n.not_estado != %d", "campo", "lote", "incidencia", NOTIFICACION, id, DatabaseHelper.ELIMINAR);
        cursor = dbWritable.rawQuery(query, null);
        if (cursor.moveToFirst()){

            do {

                Notificacion notificacion = new Notificacion();

                notificacion.setId(cursor.getLong(cursor.getColumnIndexOrThrow(ID)));
                notificacion.setNot_comentario(cursor.getString(cursor.getColumnIndexOrThrow(NOT_COMENTARIO)));
                notificacion.setNot_estado(cursor.getInt(cursor.getColumnIndexOrThrow(NOT_ESTADO)));
                notificacion.setNot_fecha_ejecucion(cursor.getString(cursor.getColumnIndexOrThrow(NOT_FECHA_EJECUCION)));
                notificacion.setNot_inc_id(cursor.getInt(cursor.getColumnIndexOrThrow(NOT_INC_ID)));
                notificacion.setNot_fecha_alta(cursor.getString(cursor.getColumnIndexOrThrow(NOT_FECHA_ALTA)));
                notificacion.setNot_notificada(cursor.getInt(cursor.getColumnIndexOrThrow(NOT_NOTIFICADA)));
                notificacion.setNot_de_sentinel(cursor.getInt(cursor.getColumnIndexOrThrow(NOT_DE_SENTINEL)));
                notificacion.setNot_lot_id(cursor.getLong(cursor.getColumnIndexOrThrow(NOT_LOT_ID)));
                notificacion.setNot_cam_id(cursor.getLong(cursor.getColumnIndexOrThrow(NOT_CAM_ID)));

                notificaciones.add(notificacion);

            } while (cursor.moveToNext());
        }

        if(cursor!= null && !cursor.isClosed()){
            cursor.close();
        }

        return notificaciones;


    }

    public List<Notificacion> obtenerByLoteId(long lotId, String fechaInicio, String fechaFin, int notificada){

        String query = "";
        Cursor cursor = null;
        List<Notificacion> notificaciones = new ArrayList<>();
        List<String> args = new ArrayList<>();

        // Base query for one lot's notifications; the optional date and notified filters are
        // appended below, and the two %d ELIMINAR checks exclude deleted notifications and deleted
        // incidents.
        query = String.format("SELECT n.* FROM %s AS n, %s AS i WHERE n.not_inc_id = i.id AND i.inc_estado != %d AND i.inc_lot_id = %d AND n.not_estado != %d ", NOTIFICACION, "incidencia", DatabaseHelper.ELIMINAR, lotId, DatabaseHelper.ELIMINAR);

        // las fechas se pasan como parametros de la consulta
        if (fechaInicio != null && fechaFin != null) {
            // Dates are bound as ? arguments in the same order they are added to args. BETWEEN
            // includes both ends, and the comparison is textual, so stored dates must sort as text
            // in chronological order.
            query = query + " AND n.not_fecha_ejecucion BETWEEN ? AND ? ";
            args.add(fechaInicio);
            args.add(fechaFin);
        } else if (fechaInicio!= null) {
            // With only fechaInicio = "X", the query gains ">= ?" and args becomes ["X"].
            query = query + " AND n.not_fecha_ejecucion >= ? ";
            args.add(fechaInicio);
        } else if (fechaFin != null) {
            query = query + " AND n.not_fecha_ejecucion <= ? ";
            args.add(fechaFin);
        }

        // -1 means no filter on not_notificada; any other value is matched exactly.
        if (notificada != -1) {
            query = query + " AND n.not_notificada = " + notificada;
        }

        // Newest first, using the same textual ordering of not_fecha_ejecucion.
        query = query + " ORDER BY n.not_fecha_ejecucion DESC";

        // When no date was given, args is empty, which matches a query with no ? placeholders.
        cursor = dbWritable.rawQuery(query, args.toArray(new String[0]));
        if (cursor.moveToFirst()){

            do {

                Notificacion notificacion = new Notificacion();

                notificacion.setId(cursor.getLong(cursor.getColumnIndexOrThrow(ID)));
                notificacion.setNot_comentario(cursor.getString(cursor.getColumnIndexOrThrow(NOT_COMENTARIO)));
                notificacion.setNot_estado(cursor.getInt(cursor.getColumnIndexOrThrow(NOT_ESTADO)));
                notificacion.setNot_fecha_ejecucion(cursor.getString(cursor.getColumnIndexOrThrow(NOT_FECHA_EJECUCION)));
                notificacion.setNot_inc_id(cursor.getInt(cursor.getColumnIndexOrThrow(NOT_INC_ID)));
                notificacion.setNot_fecha_alta(cursor.getString(cursor.getColumnIndexOrThrow(NOT_FECHA_ALTA)));
                notificacion.setNot_notificada(cursor.getInt(cursor.getColumnIndexOrThrow(NOT_NOTIFICADA)));
                notificacion.setNot_de_sentinel(cursor.getInt(cursor.getColumnIndexOrThrow(NOT_DE_SENTINEL)));
                notificacion.setNot_lot_id(cursor.getLong(cursor.getColumnIndexOrThrow(NOT_LOT_ID)));
                notificacion.setNot_cam_id(cursor.getLong(cursor.getColumnIndexOrThrow(NOT_CAM_ID)));

                notificaciones.add(notificacion);

            } while (cursor.moveToNext());
        }

        if(cursor!= null && !cursor.isClosed()){
            cursor.close();
        }

        return notificaciones;

    }

    public long obtenerMaxId(){

        String query = "";
        Cursor cursor = null;
        long id = 0;
        // Reads the largest id by sorting descending and taking one row; returns 0 when the table
        // is empty.
        query = String.format("SELECT * FROM %s ORDER BY %s DESC LIMIT 1", NOTIFICACION, ID);

        cursor = dbWritable.rawQuery(query, null);
        if (cursor.moveToFirst()){
            id = cursor.getLong(cursor.getColumnIndexOrThrow(ID));
        }
        if(cursor!= null && !cursor.isClosed()){
            cursor.close();
        }

        return id;


    }

    public Notificacion obtenerNotificadaSentinelByCampoIdAndDate(long id, String date){

        String query = "";
        Cursor cursor = null;
        Notificacion notificacion = null;

        // Finds an already notified row for a field with exactly this execution date string. The
        // cam id is formatted into the SQL, and the date is bound as an argument. Without an ORDER
        // BY, only the first matching row is returned.
        query = String.format("SELECT n.* FROM %s AS n WHERE n.not_cam_id = %d AND n.not_fecha_ejecucion = ? AND n.not_notificada = %d ", NOTIFICACION, id, NOTIFICADA);
        // String.valueOf turns a null date into the text "null", so a null argument matches no
        // real date instead of throwing.
        cursor = dbWritable.rawQuery(query, new String[]{String.valueOf(date)});
        if (cursor.moveToFirst()){

            notificacion = new Notificacion();

            notificacion.setId(cursor.getLong(cursor.getColumnIndexOrThrow(ID)));
            notificacion.setNot_comentario(cursor.getString(cursor.getColumnIndexOrThrow(NOT_COMENTARIO)));
            notificacion.setNot_estado(cursor.getInt(cursor.getColumnIndexOrThrow(NOT_ESTADO)));
            notificacion.setNot_fecha_ejecucion(cursor.getString(cursor.getColumnIndexOrThrow(NOT_FECHA_EJECUCION)));
            notificacion.setNot_fecha_alta(cursor.getString(cursor.getColumnIndexOrThrow(NOT_FECHA_ALTA)));
            notificacion.setNot_inc_id(cursor.getInt(cursor.getColumnIndexOrThrow(NOT_INC_ID)));
            notificacion.setNot_notificada(cursor.getInt(cursor.getColumnIndexOrThrow(NOT_NOTIFICADA)));
            notificacion.setNot_de_sentinel(cursor.getInt(cursor.getColumnIndexOrThrow(NOT_DE_SENTINEL)));
            notificacion.setNot_lot_id(cursor.getLong(cursor.getColumnIndexOrThrow(NOT_LOT_ID)));
            notificacion.setNot_cam_id(cursor.getLong(cursor.getColumnIndexOrThrow(NOT_CAM_ID)));

        }

        if(cursor!= null && !cursor.isClosed()){
            cursor.close();
        }

        return notificacion;

    }

    public Notificacion obtenerByIncidenciaId(long id) {

        String query = "";
        Cursor cursor = null;
        Notificacion notificacion = null;

        // Returns one row for the incident regardless of its estado, or null. If several rows
        // share the incident, which one comes first is not defined because there is no ORDER BY.
        query = String.format("SELECT n.* FROM %s AS n WHERE n.not_inc_id = %d ", NOTIFICACION, id);
        cursor = dbWritable.rawQuery(query, null);
        if (cursor.moveToFirst()){

            notificacion = new Notificacion();

            notificacion.setId(cursor.getLong(cursor.getColumnIndexOrThrow(ID)));
            notificacion.setNot_comentario(cursor.getString(cursor.getColumnIndexOrThrow(NOT_COMENTARIO)));
            notificacion.setNot_estado(cursor.getInt(cursor.getColumnIndexOrThrow(NOT_ESTADO)));
            notificacion.setNot_fecha_ejecucion(cursor.getString(cursor.getColumnIndexOrThrow(NOT_FECHA_EJECUCION)));
            notificacion.setNot_fecha_alta(cursor.getString(cursor.getColumnIndexOrThrow(NOT_FECHA_ALTA)));
            notificacion.setNot_inc_id(cursor.getInt(cursor.getColumnIndexOrThrow(NOT_INC_ID)));
            notificacion.setNot_notificada(cursor.getInt(cursor.getColumnIndexOrThrow(NOT_NOTIFICADA)));
            notificacion.setNot_de_sentinel(cursor.getInt(cursor.getColumnIndexOrThrow(NOT_DE_SENTINEL)));
            notificacion.setNot_lot_id(cursor.getLong(cursor.getColumnIndexOrThrow(NOT_LOT_ID)));
            notificacion.setNot_cam_id(cursor.getLong(cursor.getColumnIndexOrThrow(NOT_CAM_ID)));

        }

        if(cursor!= null && !cursor.isClosed()){
            cursor.close();
        }

        return notificacion;

    }

    public int obtenerCantidad() {
        String query= "";
        Cursor cursor = null;
        int cantidad = 0;

        // Counts pending notifications linked to a live incident without the not_de_sentinel
        // filter, so sentinel rows count only when their not_inc_id joins an incidencia row.
        // Example: two pending incident rows plus one pending sentinel row with no matching
        // incident give 2.
        query = String.format("SELECT * FROM %s AS n, %s AS i WHERE n.not_inc_id = i.id AND i.inc_estado != %d AND n.not_estado != %d AND n.not_notificada = %d", NOTIFICACION, "incidencia", DatabaseHelper.ELIMINAR, DatabaseHelper.ELIMINAR, NO_NOTIFICADA);
        cursor = dbWritable.rawQuery(query, null);
        // The count comes from stepping through every returned row, one increment per row.
        if (cursor.moveToFirst()){
            do{
                cantidad++;
            }while (cursor.moveToNext());
        }

        if(cursor!= null && !cursor.isClosed()){
            cursor.close();
        }
        return cantidad;
    }
}
