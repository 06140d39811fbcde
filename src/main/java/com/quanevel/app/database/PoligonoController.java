/*
 * Stores the points of a lot's polygon in the SQLite table "poligono", one row per
 * latitude/longitude pair with its lot id. The constructor takes both handles from the
 * DatabaseHelper singleton. Inserts go through a logged transaction on the writable handle, and
 * reads use the readable handle.
 */
package com.quanevel.app.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.quanevel.app.entity.Poligono;
import com.quanevel.app.util.Helper;

import java.util.ArrayList;
import java.util.List;

public class PoligonoController {

    public static final String POLIGONO = "poligono";
    public static final String ID = "id";
    public static final String POL_LOT_ID = "pol_lot_id";
    public static final String POL_LAT = "pol_lat";
    public static final String POL_LNG = "pol_lng";
    public static final String POL_FECHA_ALTA = "pol_fecha_alta";
    private SQLiteDatabase dbReadable;
    private SQLiteDatabase dbWritable;

    //***********************CONSTRUCTOR GENERAL**********************************************
    public PoligonoController(Context context){
        DatabaseHelper databaseHelper = null;
        databaseHelper = DatabaseHelper.getInstance(context.getApplicationContext());
        dbWritable = databaseHelper.getWritableDatabase();
        dbReadable = databaseHelper.getReadableDatabase();
    }
    //***********************FIN CONSTRUCTOR GENERAL******************************************
    public long insertar(Poligono poligono)throws Exception {

        // Stays 0 when the insert fails, because the exception is logged and not rethrown despite
        // the throws clause.
        long rowId = 0;
        dbWritable.beginTransaction();

        try {

            ContentValues values = new ContentValues();
            // The id is taken from the entity, so the caller supplies the key of each point.
            values.put(ID, poligono.getId());
            values.put(POL_LOT_ID, poligono.getPol_lot_id());
            values.put(POL_LAT, poligono.getPol_lat());
            values.put(POL_LNG, poligono.getPol_lng());
            values.put(POL_FECHA_ALTA, poligono.getPol_fecha_alta());

            rowId= dbWritable.insertOrThrow(POLIGONO,null,values);

            // Marks the single-row insert for commit; without it endTransaction in finally rolls
            // it back.
            dbWritable.setTransactionSuccessful();

        } catch (Exception e) {
            e.getStackTrace();
            Helper.log("Error insertando los poligonos", e.getMessage());

        }
        finally {
            dbWritable.endTransaction();
        }
        return rowId;

    }

    public List<Poligono> obtenerByLoteId(long lotId) throws Exception{

        Cursor cursor= null;
        String query = "";

        List<Poligono> poligonos = new ArrayList<>();

        // Returns every point of the lot, or an empty list when it has none. With no ORDER BY, the
        // order of the points is whatever SQLite returns.
        query = String.format("SELECT * FROM %s WHERE pol_lot_id = %d", POLIGONO, lotId);
        cursor = dbReadable.rawQuery(query, null);

        if (cursor.moveToFirst()){

            do {

                Poligono poligono  = new Poligono();

                poligono.setId(cursor.getLong(cursor.getColumnIndexOrThrow(ID)));
                poligono.setPol_lot_id(cursor.getLong(cursor.getColumnIndexOrThrow(POL_LOT_ID)));
                // Coordinates are read as doubles, matching the values written by insertar.
                poligono.setPol_lat(cursor.getDouble(cursor.getColumnIndexOrThrow(POL_LAT)));
                poligono.setPol_lng(cursor.getDouble(cursor.getColumnIndexOrThrow(POL_LNG)));
                poligono.setPol_fecha_alta(cursor.getString(cursor.getColumnIndexOrThrow(POL_FECHA_ALTA)));

                poligonos.add(poligono);

            } while (cursor.moveToNext());
        }

        if(cursor!= null && !cursor.isClosed()){
            cursor.close();
        }

        return poligonos;

    }

}
