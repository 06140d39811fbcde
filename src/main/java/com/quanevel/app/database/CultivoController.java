/*
 * Writes and reads rows of the cultivo table through the app's shared DatabaseHelper, whose
 * onCreate builds that table from the name and column constants declared here. The constructor
 * keeps a writable and a readable handle. insertar adds one entity in its own transaction,
 * obtenerById maps at most one row back to a Cultivo, and obtenerTodos lists only the rows whose
 * cul_activo equals 1.
 */
package com.quanevel.app.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.quanevel.app.entity.Cultivo;
import com.quanevel.app.util.Helper;

import java.util.ArrayList;
import java.util.List;

public class CultivoController {


    /* Tabla */
    public static final String CULTIVO = "cultivo";

    /* Columnas */
    public static final String ID = "id";
    /**
     * DatabaseHelper's CREATE TABLE is built from these column names, so renaming one changes the
     * schema itself.
     */
    public static final String CUL_NOMBRE = "cul_nombre";
    public static final String CUL_ACTIVO = "cul_activo";

    private SQLiteDatabase dbReadable, dbWritable;


    public CultivoController(Context context) {
        // Opening the database here makes the framework run DatabaseHelper.onCreate or onUpgrade
        // on first use, so the first controller built may do the schema work.
        dbWritable = DatabaseHelper.getInstance(context.getApplicationContext()).getWritableDatabase();
        dbReadable = DatabaseHelper.getInstance(context.getApplicationContext()).getReadableDatabase();
    }

    /**
     * The row keeps the entity's own id, so the returned rowid equals that id (id 15 returns 15).
     * A duplicate id makes insertOrThrow fail, nothing is committed and the exception reaches the
     * caller. An entity with id 0 returns 0.
     */
    public long insertar(Cultivo cultivo) throws Exception {

        dbWritable.beginTransaction();
        long resultado = 0;

        try {

            ContentValues cv = new ContentValues();
            cv.put(ID, cultivo.getId());
            cv.put(CUL_ACTIVO, cultivo.getCul_activo());
            cv.put(CUL_NOMBRE, cultivo.getCul_nombre());

            resultado = dbWritable.insertOrThrow(CULTIVO, null, cv);

            dbWritable.setTransactionSuccessful();

        } catch (Exception e) {
            e.getStackTrace();
            Helper.log("Error insertando el cultivo", e.getMessage());
            // On any failure the caller gets a new Exception with no message or cause, and the
            // original message reaches only Helper.log.
            throw new Exception();
        } finally {
            dbWritable.endTransaction();
        }
        return resultado;
    }

    public Cultivo obtenerById(long id)throws Exception {

        Cultivo cultivo = null;
        String sqlSelect = String.format("SELECT * FROM %s WHERE id = %d", CULTIVO, id);
        Cursor cursor = dbWritable.rawQuery(sqlSelect, null);

        // Returns null when no row has this id. Because id is the INTEGER PRIMARY KEY, at most one
        // row can match.
        if (cursor.moveToFirst()) {
            cultivo = new Cultivo();
            cultivo.setId(cursor.getLong(cursor.getColumnIndexOrThrow(ID)));
            cultivo.setCul_activo(cursor.getInt(cursor.getColumnIndexOrThrow(CUL_ACTIVO)));
            cultivo.setCul_nombre(cursor.getString(cursor.getColumnIndexOrThrow(CUL_NOMBRE)));
        }

        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }

        return cultivo;
    }

    public List<Cultivo> obtenerTodos() {

        List<Cultivo> cultivoList = new ArrayList<>();

        // Only rows with cul_activo equal to 1 are returned, so a row stored with 0 or any other
        // value is skipped. This differs from EvalscriptController.obtenerTodas, which has no
        // filter. An empty table gives an empty list, never null.
        String sqlSelect = String.format("SELECT * FROM %s WHERE cul_activo = 1 ", CULTIVO);
        Cursor cursor = dbReadable.rawQuery(sqlSelect, null);

        if (cursor.moveToFirst()) {
            do {
                Cultivo cultivo = new Cultivo();

                cultivo.setId(cursor.getLong(cursor.getColumnIndexOrThrow(ID)));
                cultivo.setCul_activo(cursor.getInt(cursor.getColumnIndexOrThrow(CUL_ACTIVO)));
                cultivo.setCul_nombre(cursor.getString(cursor.getColumnIndexOrThrow(CUL_NOMBRE)));

                cultivoList.add(cultivo);
            }
            while (cursor.moveToNext());
        }

        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }

        return cultivoList;
    }
}
