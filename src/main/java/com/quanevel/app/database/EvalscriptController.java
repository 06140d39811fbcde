/*
 * Writes and reads rows of the evalscript table through the shared DatabaseHelper, whose onCreate
 * and eliminarTodo use the table and column constants declared here. insertar adds one entity in
 * its own transaction. obtener returns the row with a given id, or null. obtenerTodas lists every
 * row.
 */
package com.quanevel.app.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.quanevel.app.entity.Evalscript;
import com.quanevel.app.util.Helper;

import java.util.ArrayList;
import java.util.List;

public class EvalscriptController {

    /* Tabla */
    public static final String EVALSCRIPT = "evalscript";

    /* Columnas */
    public static final String ID = "id";
    public static final String EVA_NOMBRE = "eva_nombre";
    public static final String EVA_DESCRIPCION = "eva_descripcion";
    /**
     * The column is eva_activa while the entity accessors are getEva_activo and setEva_activo, so
     * SQL must use this constant and not the accessor name.
     */
    public static final String EVA_ACTIVA = "eva_activa";

    private SQLiteDatabase dbReadable, dbWritable;

    public EvalscriptController(Context context) {
        dbWritable = DatabaseHelper.getInstance(context.getApplicationContext()).getWritableDatabase();
        dbReadable = DatabaseHelper.getInstance(context.getApplicationContext()).getReadableDatabase();
    }


    /**
     * The entity's own id is stored, so the returned rowid equals it: id 7 returns 7. A duplicate
     * id makes the insert fail and roll back. The caller then gets a new Exception without the
     * original message, which reaches only Helper.log.
     */
    public long insertar(Evalscript evalscript)throws Exception{

        dbWritable.beginTransaction();
        long resultado = 0;

        try {
            ContentValues cv = new ContentValues();
            cv.put(ID, evalscript.getId());
            cv.put(EVA_NOMBRE, evalscript.getEva_nombre());
            cv.put(EVA_DESCRIPCION, evalscript.getEva_descripcion());
            cv.put(EVA_ACTIVA,evalscript.getEva_activo());

            resultado = dbWritable.insertOrThrow(EVALSCRIPT, null, cv);

            dbWritable.setTransactionSuccessful();

        } catch (Exception e) {
            e.getStackTrace();
            Helper.log("Error insertando los evalscript", e.getMessage());
            throw new Exception();
        } finally {
            dbWritable.endTransaction();
        }
        return resultado;
    }

    /**
     * id is a boxed Long. A null prints through %d as the text null, giving WHERE id = null. That
     * matches no row, so the method returns null instead of throwing.
     */
    public Evalscript obtener(Long id)throws Exception {

        Evalscript evalscript = null;
        String sqlSelect = String.format("SELECT * FROM %s WHERE id = %d ", EVALSCRIPT,id);
        Cursor cursor = dbWritable.rawQuery(sqlSelect, null);

        if (cursor.moveToFirst()) {
            evalscript= new Evalscript();

            evalscript.setId(cursor.getLong(cursor.getColumnIndexOrThrow(ID)));
            evalscript.setEva_nombre(cursor.getString(cursor.getColumnIndexOrThrow(EVA_NOMBRE)));
            evalscript.setEva_descripcion(cursor.getString(cursor.getColumnIndexOrThrow(EVA_DESCRIPCION)));
            evalscript.setEva_activo(cursor.getInt(cursor.getColumnIndexOrThrow(EVA_ACTIVA)));
        }

        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }

        return evalscript;
    }

    /**
     * Reads every row with no filter on eva_activa, so inactive entries are included. An empty
     * table gives an empty list.
     */
    public List<Evalscript> obtenerTodas() throws Exception{

        List<Evalscript> evalscriptList = new ArrayList<>();

        String sqlSelect = String.format("SELECT * FROM %s", EVALSCRIPT);
        Cursor cursor = dbReadable.rawQuery(sqlSelect, null);

        if (cursor.moveToFirst()) {
            do {
                Evalscript evalscript = new Evalscript();

                evalscript.setId(cursor.getLong(cursor.getColumnIndexOrThrow(ID)));
                evalscript.setEva_nombre(cursor.getString(cursor.getColumnIndexOrThrow(EVA_NOMBRE)));
                evalscript.setEva_descripcion(cursor.getString(cursor.getColumnIndexOrThrow(EVA_DESCRIPCION)));
                evalscript.setEva_activo(cursor.getInt(cursor.getColumnIndexOrThrow(EVA_ACTIVA)));

                evalscriptList.add(evalscript);
            }
            while (cursor.moveToNext());
        }

        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }

        return evalscriptList;
    }
}
