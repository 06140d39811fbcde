/*
 * Saves and loads ubicacion rows through one writable SQLite handle that serves both the insert
 * and the query. insertar stores a record with the caller's own id inside a transaction. obtener
 * builds a single Ubicacion from the first row the table yields.
 */
package com.quanevel.app.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.quanevel.app.entity.Ubicacion;
import com.quanevel.app.util.Helper;

public class UbicacionController {

    public static final String UBICACION = "ubicacion";
    public static final String ID = "id";
    public static final String UBI_PADRE_ID = "ubi_padre_id";
    public static final String UBI_NOMBRE = "ubi_nombre";

    private SQLiteDatabase db;

    public UbicacionController(Context context) {
        db = DatabaseHelper.getInstance(context.getApplicationContext()).getWritableDatabase();
    }

    /**
     * Returns the row id from insertOrThrow. On any failure the transaction rolls back, the
     * message goes to Helper.log, and a new plain Exception is thrown.
     */
    public long insertar(Ubicacion ubicacion) throws Exception {
        long lastId = 0;
        db.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            values.put(ID, ubicacion.getId());
            values.put(UBI_PADRE_ID, ubicacion.getUbi_padre_id());
            values.put(UBI_NOMBRE, ubicacion.getUbi_nombre());
            lastId = db.insertOrThrow(UBICACION, null, values);
            db.setTransactionSuccessful();

        } catch (Exception e) {
            e.getStackTrace();
            Helper.log("Error insertando la ubicacion", e.getMessage());
            throw new Exception();
        } finally {
            db.endTransaction();
        }
        return lastId;
    }

    /**
     * The query has no WHERE or ORDER BY, so when the table has several rows SQLite decides which
     * one comes first. An empty table returns null.
     */
    public Ubicacion obtener() throws Exception {
        String ubicacionQuery = String.format("SELECT * FROM %s", UBICACION);
        Cursor cursor = db.rawQuery(ubicacionQuery, null);
        Ubicacion ubicacion = null;
        if (cursor.moveToFirst()) {
            ubicacion = new Ubicacion();
            ubicacion.setId(cursor.getLong(cursor.getColumnIndexOrThrow(ID)));
            ubicacion.setUbi_nombre(cursor.getString(cursor.getColumnIndexOrThrow(UBI_NOMBRE)));
            ubicacion.setUbi_padre_id(cursor.getLong(cursor.getColumnIndexOrThrow(UBI_PADRE_ID)));
        }
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        return ubicacion;
    }
}
