/*
 * Writes, reads and updates rows of the imagen table, where each row has an img_lot_id, a name, a
 * file path and two date strings. It works through the shared DatabaseHelper, whose onCreate
 * builds the table from the constants here. insertar and actualizar each run in their own
 * transaction on the writable handle. obtener, obtenerByLoteId and obtenerTodas copy cursor rows
 * into Imagen objects using the same column-to-setter mapping.
 */
package com.quanevel.app.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.quanevel.app.entity.Imagen;
import com.quanevel.app.util.Helper;

import java.util.ArrayList;
import java.util.List;

public class ImagenController {

    /* Tabla */
    public static final String IMAGEN = "imagen";

    /* Columnas */
    public static final String ID = "id";
    public static final String IMG_LOT_ID = "img_lot_id";
    public static final String IMG_NOMBRE = "img_nombre";
    public static final String IMG_PATH = "img_path";
    public static final String IMG_FECHA_MANUAL = "img_fecha_manual";
    public static final String IMG_FECHA_ALTA = "img_fecha_alta";

    private SQLiteDatabase dbReadable, dbWritable;

    public ImagenController(Context context) {
        dbWritable = DatabaseHelper.getInstance(context.getApplicationContext()).getWritableDatabase();
        dbReadable = DatabaseHelper.getInstance(context.getApplicationContext()).getReadableDatabase();
    }

    /**
     * The explicit id becomes the rowid, so the return value is that id. Any failure, such as a
     * duplicate id, rolls back and reaches the caller as a new Exception; the message goes only to
     * Helper.log.
     */
    public long insertar(Imagen imagen)throws Exception{

        dbWritable.beginTransaction();
        long resultado = 0;

        try {
            ContentValues cv = new ContentValues();
            cv.put(ID, imagen.getId());
            cv.put(IMG_LOT_ID, imagen.getImg_lot_id());
            cv.put(IMG_NOMBRE,imagen.getImg_nombre());
            cv.put(IMG_PATH,imagen.getImg_path());
            cv.put(IMG_FECHA_MANUAL, imagen.getImg_fecha_manual());
            cv.put(IMG_FECHA_ALTA,imagen.getImg_fecha_alta());

            resultado = dbWritable.insertOrThrow(IMAGEN, null, cv);

            dbWritable.setTransactionSuccessful();

        } catch (Exception e) {
            e.getStackTrace();
            Helper.log("Error insertando la imagen", e.getMessage());
            throw new Exception();
        } finally {
            dbWritable.endTransaction();
        }
        return resultado;
    }

    /**
     * A null id prints as null, giving WHERE id = null. That matches nothing, so the result is
     * null rather than an exception.
     */
    public Imagen obtener(Long id)throws Exception {

        Imagen imagen = null;
        String sqlSelect = String.format("SELECT * FROM %s WHERE id = %d ", IMAGEN,id);
        Cursor cursor = dbWritable.rawQuery(sqlSelect, null);

        if (cursor.moveToFirst()) {
            imagen= new Imagen();

            imagen.setId(cursor.getLong(cursor.getColumnIndexOrThrow(ID)));
            imagen.setImg_fecha_alta(cursor.getString(cursor.getColumnIndexOrThrow(IMG_FECHA_ALTA)));
            imagen.setImg_fecha_manual(cursor.getString(cursor.getColumnIndexOrThrow(IMG_FECHA_MANUAL)));
            imagen.setImg_lot_id(cursor.getLong(cursor.getColumnIndexOrThrow(IMG_LOT_ID)));
            imagen.setImg_nombre(cursor.getString(cursor.getColumnIndexOrThrow(IMG_NOMBRE)));
            imagen.setImg_path(cursor.getString(cursor.getColumnIndexOrThrow(IMG_PATH)));
            imagen.setId(cursor.getLong(cursor.getColumnIndexOrThrow(ID)));
        }

        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }

        return imagen;
    }

    public List<Imagen> obtenerByLoteId(long id)throws Exception {

        List<Imagen> imagenList = new ArrayList<>();
        // Matches img_lot_id exactly. A value with no matching rows gives an empty list, never
        // null.
        String sqlSelect = String.format("SELECT * FROM %s WHERE img_lot_id = %d", IMAGEN, id);

        Cursor cursor = dbReadable.rawQuery(sqlSelect, null);

        if (cursor.moveToFirst()) {
            do {
             Imagen imagen= new Imagen();

             // obtener and obtenerTodas repeat this mapping. A new column must be added in all
             // three readers as well as in insertar and actualizar.
             imagen.setId(cursor.getLong(cursor.getColumnIndexOrThrow(ID)));
             imagen.setImg_fecha_alta(cursor.getString(cursor.getColumnIndexOrThrow(IMG_FECHA_ALTA)));
             imagen.setImg_fecha_manual(cursor.getString(cursor.getColumnIndexOrThrow(IMG_FECHA_MANUAL)));
             imagen.setImg_lot_id(cursor.getLong(cursor.getColumnIndexOrThrow(IMG_LOT_ID)));
             imagen.setImg_nombre(cursor.getString(cursor.getColumnIndexOrThrow(IMG_NOMBRE)));
             imagen.setImg_path(cursor.getString(cursor.getColumnIndexOrThrow(IMG_PATH)));
             imagen.setId(cursor.getLong(cursor.getColumnIndexOrThrow(ID)));

                imagenList.add(imagen);
            }
            while (cursor.moveToNext());
        }

        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }

        return imagenList;
    }

    public List<Imagen> obtenerTodas() throws Exception{

        List<Imagen> imagenList = new ArrayList<>();

        // No filter is applied, so every stored image is returned whatever its img_lot_id.
        String sqlSelect = String.format("SELECT * FROM %s", IMAGEN);
        Cursor cursor = dbReadable.rawQuery(sqlSelect, null);

        if (cursor.moveToFirst()) {
            do {
                Imagen imagen= new Imagen();

                imagen.setId(cursor.getLong(cursor.getColumnIndexOrThrow(ID)));
                imagen.setImg_fecha_alta(cursor.getString(cursor.getColumnIndexOrThrow(IMG_FECHA_ALTA)));
                imagen.setImg_fecha_manual(cursor.getString(cursor.getColumnIndexOrThrow(IMG_FECHA_MANUAL)));
                imagen.setImg_lot_id(cursor.getLong(cursor.getColumnIndexOrThrow(IMG_LOT_ID)));
                imagen.setImg_nombre(cursor.getString(cursor.getColumnIndexOrThrow(IMG_NOMBRE)));
                imagen.setImg_path(cursor.getString(cursor.getColumnIndexOrThrow(IMG_PATH)));
                imagen.setId(cursor.getLong(cursor.getColumnIndexOrThrow(ID)));

                imagenList.add(imagen);
            }
            while (cursor.moveToNext());
        }

        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }

        return imagenList;
    }

    /**
     * Overwrites every column of the row whose id equals imagen.getId() and returns the number of
     * rows changed: 1 when that id exists, 0 when it does not. ID is put into the values with the
     * same number it is matched on, so the key stays the same.
     */
    public long actualizar(Imagen imagen){

        dbWritable.beginTransaction();
        long resultado = 0;

        try {
            ContentValues cv = new ContentValues();
            cv.put(ID, imagen.getId());
            cv.put(IMG_LOT_ID, imagen.getImg_lot_id());
            cv.put(IMG_NOMBRE,imagen.getImg_nombre());
            cv.put(IMG_PATH,imagen.getImg_path());
            cv.put(IMG_FECHA_MANUAL, imagen.getImg_fecha_manual());
            cv.put(IMG_FECHA_ALTA,imagen.getImg_fecha_alta());

            // The id is bound as text. The column's INTEGER affinity converts it for the
            // comparison, so "12" matches the row whose key is 12.
            resultado = dbWritable.update(IMAGEN, cv, ID + " = ?",
                    new String[]{String.valueOf(imagen.getId())});

            dbWritable.setTransactionSuccessful();

        } catch (Exception e) {
            e.getStackTrace();
            Helper.log("Error actualizando la imagen", e.getMessage());
            throw new Exception();
        } finally {
            // El return descarta cualquier excepción: ante un error se devuelve 0
            dbWritable.endTransaction();
            return resultado;
        }
    }
}
