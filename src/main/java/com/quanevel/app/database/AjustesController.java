/*
 * Keeps the app's settings as a single row of the ajuste table and maps it to and from an Ajuste
 * object. insertarPorDefecto writes a row of fixed defaults. obtener reads the first row back, or
 * returns null when the table is empty. actualizarAjustes replaces whatever rows exist with the
 * values given. Both writes run in a transaction on the writable database of the shared
 * DatabaseHelper, so a failed insert leaves the table's earlier contents in place.
 */
package com.quanevel.app.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.android.gms.maps.GoogleMap;
import com.quanevel.app.entity.Ajuste;
import com.quanevel.app.util.Helper;

public class AjustesController {

    /**
     * Table and column names. The same strings key the ContentValues on write and find cursor
     * columns on read, so each must match the table definition or getColumnIndexOrThrow fails.
     */
    public static final String AJUSTE                       = "ajuste";
    public static final String ID                           = "id";
    public static final String AJU_NOTIFICACION_VIBRAR      = "aju_notificacion_vibrar";
    public static final String AJU_NOTIFICACION_SONIDO      = "aju_notificacion_sonido";
    public static final String AJU_MAPA_TIPO                = "aju_mapa_tipo";
    public static final String AJU_MAPA_EFECTO              = "aju_mapa_efecto";
    public static final String AJU_TIEMPO_SINCRONIZACION    = "aju_tiempo_sincronizacion";
    public static final String AJU_IMAGENES_SENTINEL        = "aju_imagenes_sentinel";

    private SQLiteDatabase dbWritable;
    private SQLiteDatabase dbReadable;

    /**
     * Both handles come from the one DatabaseHelper instance. Passing the application context
     * keeps that shared helper from holding a shorter-lived context such as an Activity.
     */
    public AjustesController (Context context){
        dbWritable = DatabaseHelper.getInstance(context.getApplicationContext()).getWritableDatabase();
        dbReadable = DatabaseHelper.getInstance(context.getApplicationContext()).getReadableDatabase();
    }

    /**
     * The Ajuste is built before the insert, so it carries the defaults but no id. If the insert
     * fails, the transaction is rolled back and this same object is still returned.
     */
    public Ajuste insertarPorDefecto(){
        Ajuste ajuste = null;
        dbWritable.beginTransaction();
        try {
            ajuste = new Ajuste();
            ajuste.setAju_notificacion_vibrar(1);
            ajuste.setAju_notificacion_sonido(1);
            // Stores the Google Maps map-type constant itself, so the value obtener reads back can
            // go straight to the map.
            ajuste.setAju_mapa_tipo(GoogleMap.MAP_TYPE_HYBRID);
            ajuste.setAju_mapa_efecto(1);
            ajuste.setAju_tiempo_sincronizacion(15);
            ajuste.setAju_imagenes_sentinel(10);

            // No id is put here, so the row's id is left to the table definition; obtener reads it
            // back later.
            ContentValues registro = new ContentValues();

            registro.put(AJU_MAPA_TIPO, ajuste.getAju_mapa_tipo());
            registro.put(AJU_MAPA_EFECTO, ajuste.getAju_mapa_efecto());
            registro.put(AJU_NOTIFICACION_VIBRAR, ajuste.getAju_notificacion_vibrar());
            registro.put(AJU_NOTIFICACION_SONIDO, ajuste.getAju_notificacion_sonido());
            registro.put(AJU_TIEMPO_SINCRONIZACION, ajuste.getAju_tiempo_sincronizacion());
            registro.put(AJU_IMAGENES_SENTINEL, ajuste.getAju_imagenes_sentinel());

            // insertOrThrow raises an error instead of returning -1. That sends any failure to the
            // catch before setTransactionSuccessful runs, so endTransaction rolls the insert back.
            dbWritable.insertOrThrow(AJUSTE, null, registro);
            dbWritable.setTransactionSuccessful();
        } catch (Exception ex) {
            ex.getStackTrace();
            Helper.log("Error insertando los ajustes por defecto", ex.getMessage());
            throw new Exception();
        }finally {
            dbWritable.endTransaction();
            // el return descarta la excepción lanzada en el catch
            return ajuste;
        }
    }

    /**
     * Maps only the first row. On an empty table moveToFirst is false and null is returned, so a
     * null result means no settings row exists yet.
     */
    public Ajuste obtener () throws Exception{
        Ajuste ajuste = null;

        String query = String.format("SELECT * FROM %s", AJUSTE);
        Cursor c = dbWritable.rawQuery(query, null);

        if (c .moveToFirst()) {
            ajuste = new Ajuste();
            ajuste.setId(c.getLong(c.getColumnIndexOrThrow(ID)));
            ajuste.setAju_mapa_efecto(c.getInt(c.getColumnIndexOrThrow(AJU_MAPA_EFECTO)));
            ajuste.setAju_mapa_tipo(c.getInt(c.getColumnIndexOrThrow(AJU_MAPA_TIPO)));
            ajuste.setAju_notificacion_sonido(c.getInt(c.getColumnIndexOrThrow(AJU_NOTIFICACION_SONIDO)));
            ajuste.setAju_notificacion_vibrar(c.getInt(c.getColumnIndexOrThrow(AJU_NOTIFICACION_VIBRAR)));
            ajuste.setAju_tiempo_sincronizacion(c.getInt(c.getColumnIndexOrThrow(AJU_TIEMPO_SINCRONIZACION)));
            ajuste.setAju_imagenes_sentinel(c.getInt(c.getColumnIndexOrThrow(AJU_IMAGENES_SENTINEL)));
        }
        // The cursor is closed once its values have been copied into ajuste.
        if (c != null && ! c.isClosed()){
            c.close();
        }

        return ajuste;
    }

    /**
     * The Ajuste's id is not written, so only the six setting columns of the passed object are
     * saved.
     */
    public void actualizarAjustes(Ajuste ajuste) throws Exception{

        dbWritable.beginTransaction();
        try {
            // Deleting every row first keeps the table at one row, which is what obtener relies
            // on. The delete shares the transaction with the insert, so if the insert fails the
            // deleted rows come back.
            dbWritable.delete(AJUSTE, null, null);

            ContentValues registro = new ContentValues();
            registro.put(AJU_MAPA_TIPO, ajuste.getAju_mapa_tipo());
            registro.put(AJU_MAPA_EFECTO, ajuste.getAju_mapa_efecto());
            registro.put(AJU_NOTIFICACION_VIBRAR, ajuste.getAju_notificacion_vibrar());
            registro.put(AJU_NOTIFICACION_SONIDO, ajuste.getAju_notificacion_sonido());
            registro.put(AJU_TIEMPO_SINCRONIZACION, ajuste.getAju_tiempo_sincronizacion());
            registro.put(AJU_IMAGENES_SENTINEL, ajuste.getAju_imagenes_sentinel());

            dbWritable.insertOrThrow(AJUSTE, null, registro);
            dbWritable.setTransactionSuccessful();
        } catch (Exception ex) {
            ex.getStackTrace();
            Helper.log("Error actualizado los ajustes", ex.getMessage());
            // There is no return in this finally block, so the new Exception does reach the
            // caller. The original message goes only to Helper.log.
            throw new Exception();
        } finally {
            dbWritable.endTransaction();
        }
    }
}
