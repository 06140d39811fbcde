/*
 * Stores and reads lluvia rows in the local SQLite database, turning each row into a Lluvia entity
 * with the same five columns. The two writes, insertar and actualizar, run inside a transaction on
 * the writable handle, and on failure they log the error and return 0. Reads build SQL with
 * String.format, walk the cursor into new entities and close it. obtenerSincronizar selects rows
 * whose llu_estado differs from DatabaseHelper.SINCRONIZADO, and obtenerMaxId returns the highest
 * stored id.
 */
package com.quanevel.app.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.quanevel.app.entity.Lluvia;
import com.quanevel.app.util.Helper;

import java.util.ArrayList;
import java.util.List;

public class LluviaController {

    /**
     * LLU_FECHA_ALTA maps to the column named img_fecha_alta. Every read and write here goes
     * through this constant, so the lluvia table must use that column name.
     */
    public static final String LLUVIA = "lluvia";
    public static final String ID = "id";
    public static final String LLU_CAM_ID = "llu_cam_id";
    public static final String LLU_REGISTRO_MM = "llu_registro_mm";
    public static final String LLU_ESTADO = "llu_estado";
    public static final String LLU_FECHA_ALTA = "img_fecha_alta";

    private SQLiteDatabase dbWritable;
    private SQLiteDatabase dbReadable;

    /**
     * Handles are obtained as in IncidenciaTipoController, both from the shared DatabaseHelper,
     * and are kept for the life of the controller.
     */
    public LluviaController(Context context) {
        dbWritable = DatabaseHelper.getInstance(context.getApplicationContext()).getWritableDatabase();
        dbReadable = DatabaseHelper.getInstance(context.getApplicationContext()).getReadableDatabase();
    }

    /**
     * Declared to throw, but it catches every Exception itself. Returns the new row id from
     * insertOrThrow, or 0 when the insert fails and the transaction is rolled back.
     */
    public long insertar(Lluvia lluvia) throws Exception {
        dbWritable.beginTransaction();
        long insertado = 0;
        try {
            ContentValues contentValues = new ContentValues();
            contentValues.put(ID, lluvia.getId());
            contentValues.put(LLU_CAM_ID, lluvia.getLlu_cam_id());
            contentValues.put(LLU_REGISTRO_MM, lluvia.getLlu_registro_mm());
            contentValues.put(LLU_ESTADO, lluvia.getLlu_estado());
            contentValues.put(LLU_FECHA_ALTA, lluvia.getLlu_fecha_alta());
            insertado = dbWritable.insertOrThrow(LLUVIA, null, contentValues);
            dbWritable.setTransactionSuccessful();
        } catch (Exception e) {
            e.getStackTrace();
            Helper.log("Error insertando la lluvia", e.getMessage());
        } finally {
            dbWritable.endTransaction();
        }
        return insertado;
    }

    /**
     * Returns every row for one campo id in whatever order SQLite yields them. Gives an empty
     * list, never null, when none match.
     */
    public List<Lluvia> obtenerByCampoId(long campoId) throws Exception {
        List<Lluvia> lluviasList = new ArrayList<>();
        String query = String.format("SELECT * FROM %s WHERE %s = %d", LLUVIA, LLU_CAM_ID, campoId);
        Cursor cursor = dbReadable.rawQuery(query, null);

        if (cursor.moveToFirst()) {
            do {
                Lluvia lluvia = new Lluvia();
                lluvia.setId(cursor.getLong(cursor.getColumnIndexOrThrow(ID)));
                lluvia.setLlu_cam_id(cursor.getLong(cursor.getColumnIndexOrThrow(LLU_CAM_ID)));
                lluvia.setLlu_registro_mm(cursor.getInt(cursor.getColumnIndexOrThrow(LLU_REGISTRO_MM)));
                lluvia.setLlu_estado(cursor.getInt(cursor.getColumnIndexOrThrow(LLU_ESTADO)));
                lluvia.setLlu_fecha_alta(cursor.getString(cursor.getColumnIndexOrThrow(LLU_FECHA_ALTA)));
                lluviasList.add(lluvia);
            } while (cursor.moveToNext());
        }

        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        return lluviasList;
    }

    /**
     * lluviaId is a boxed Long, and %d formats a null argument as the text null. That gives WHERE
     * id = null, which matches no row, so the method returns null.
     */
    public Lluvia obtener(Long lluviaId) throws Exception {
        String query = String.format("SELECT * FROM %s WHERE %s = %d ", LLUVIA, ID, lluviaId);
        Cursor cursor = dbWritable.rawQuery(query, null);
        Lluvia lluvia = null;
        if (cursor.moveToFirst()) {
            lluvia = new Lluvia();
            lluvia.setId(cursor.getLong(cursor.getColumnIndexOrThrow(ID)));
            lluvia.setLlu_cam_id(cursor.getLong(cursor.getColumnIndexOrThrow(LLU_CAM_ID)));
            lluvia.setLlu_registro_mm(cursor.getInt(cursor.getColumnIndexOrThrow(LLU_REGISTRO_MM)));
            lluvia.setLlu_estado(cursor.getInt(cursor.getColumnIndexOrThrow(LLU_ESTADO)));
            lluvia.setLlu_fecha_alta(cursor.getString(cursor.getColumnIndexOrThrow(LLU_FECHA_ALTA)));
        }
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        return lluvia;
    }

    /**
     * Reads the whole top row ordered by id descending and keeps only its id. An empty table
     * leaves maxId at 0.
     */
    public long obtenerMaxId() {
        long maxId = 0;
        SQLiteDatabase db = dbWritable;
        String query = String.format("SELECT * FROM %s ORDER BY %s DESC LIMIT 1", LLUVIA, ID);
        Cursor cursor = db.rawQuery(query, null);
        if (cursor.moveToFirst()) {
            maxId = cursor.getLong(cursor.getColumnIndexOrThrow(ID));
        }
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        return maxId;
    }

    public List<Lluvia> obtenerSincronizar() {
        List<Lluvia> lluviaList = new ArrayList<>();
        SQLiteDatabase db = dbWritable;
        // Rows whose llu_estado is NULL are not returned, because SQL's != yields NULL rather than
        // true for them.
        String query = String.format("SELECT * FROM %s WHERE %s != %d", LLUVIA, LLU_ESTADO, DatabaseHelper.SINCRONIZADO);
        Cursor cursor = db.rawQuery(query, null);
        if (cursor.moveToFirst()) {
            do {
                Lluvia lluvia = new Lluvia();
                lluvia.setId(cursor.getLong(cursor.getColumnIndexOrThrow(ID)));
                lluvia.setLlu_cam_id(cursor.getLong(cursor.getColumnIndexOrThrow(LLU_CAM_ID)));
                lluvia.setLlu_registro_mm(cursor.getInt(cursor.getColumnIndexOrThrow(LLU_REGISTRO_MM)));
                lluvia.setLlu_estado(cursor.getInt(cursor.getColumnIndexOrThrow(LLU_ESTADO)));
                lluvia.setLlu_fecha_alta(cursor.getString(cursor.getColumnIndexOrThrow(LLU_FECHA_ALTA)));
                lluviaList.add(lluvia);
            } while (cursor.moveToNext());
        }
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        return lluviaList;
    }

    /**
     * Loads the full table into memory with no filter or ordering, so the list grows with the row
     * count.
     */
    public List<Lluvia> obtenerTodas() throws Exception {
        List<Lluvia> lluviaList = new ArrayList<>();
        SQLiteDatabase db = dbReadable;
        String query = String.format("SELECT * FROM %s", LLUVIA);
        Cursor cursor = db.rawQuery(query, null);
        if (cursor.moveToFirst()) {
            do {
                Lluvia lluvia = new Lluvia();
                lluvia.setId(cursor.getLong(cursor.getColumnIndexOrThrow(ID)));
                lluvia.setLlu_cam_id(cursor.getLong(cursor.getColumnIndexOrThrow(LLU_CAM_ID)));
                lluvia.setLlu_registro_mm(cursor.getInt(cursor.getColumnIndexOrThrow(LLU_REGISTRO_MM)));
                lluvia.setLlu_estado(cursor.getInt(cursor.getColumnIndexOrThrow(LLU_ESTADO)));
                lluvia.setLlu_fecha_alta(cursor.getString(cursor.getColumnIndexOrThrow(LLU_FECHA_ALTA)));
                lluviaList.add(lluvia);
            } while (cursor.moveToNext());
        }
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        return lluviaList;
    }

    /**
     * Rewrites all five columns of the row that has the entity's id. Returns the number of rows
     * changed, which is 0 when no row has that id or when the update throws.
     */
    public long actualizar(Lluvia lluvia) {
        dbWritable.beginTransaction();
        long actualizado = 0;
        try {
            ContentValues contentValues = new ContentValues();
            contentValues.put(ID, lluvia.getId());
            contentValues.put(LLU_CAM_ID, lluvia.getLlu_cam_id());
            contentValues.put(LLU_REGISTRO_MM, lluvia.getLlu_registro_mm());
            contentValues.put(LLU_ESTADO, lluvia.getLlu_estado());
            contentValues.put(LLU_FECHA_ALTA, lluvia.getLlu_fecha_alta());
            // The id is passed as a bound ? argument rather than formatted into the SQL. It is
            // also put back in the values with the same number, so the row keeps its id.
            actualizado = dbWritable.update(
                    LLUVIA,
                    contentValues,
                    ID + " = ?",
                    new String[]{String.valueOf(lluvia.getId())});
            dbWritable.setTransactionSuccessful();
        } catch (Exception e) {
            e.getStackTrace();
            Helper.log("Error actualizando la lluvia", e.getMessage());
        } finally {
            dbWritable.endTransaction();
        }
        return actualizado;
    }

}
