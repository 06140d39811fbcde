/*
 * Inserts capa_tipo rows with a caller-supplied id inside a transaction on the shared writable
 * database, and loads one back by id as a CapaTipo. tip_activa and tip_incidencia are stored and
 * read as integers; the name and description are strings.
 */
package com.quanevel.app.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.quanevel.app.entity.CapaTipo;
import com.quanevel.app.util.Helper;

public class CapaTipoController {

    /**
     * Table and column names, used both as ContentValues keys and for getColumnIndexOrThrow
     * lookups, so each must match the table definition.
     */
    public static final String CAPA_TIPO            = "capa_tipo";
    public static final String ID                   = "id";
    public static final String TIP_ACTIVA           = "tip_activa";
    public static final String TIP_DESCRIPCION      = "tip_descripcion";
    public static final String TIP_NOMBRE           = "tip_nombre";
    public static final String TIP_INCIDENCIA       = "tip_incidencia";

    private SQLiteDatabase dbWritable;
    private SQLiteDatabase dbReadable;

    public CapaTipoController (Context context){
        dbWritable = DatabaseHelper.getInstance(context.getApplicationContext()).getWritableDatabase();
        dbReadable = DatabaseHelper.getInstance(context.getApplicationContext()).getReadableDatabase();
    }

    /**
     * insertOrThrow sends any insert error to the catch. endTransaction then rolls back because
     * setTransactionSuccessful was skipped, and 0 is returned instead of the rowid.
     */
    public long insertar(CapaTipo capaTipo) throws Exception{

        long resultado = 0;
        dbWritable.beginTransaction();
        try {
            ContentValues registro = new ContentValues();

            registro.put(ID, capaTipo.getId());
            registro.put(TIP_ACTIVA, capaTipo.getTip_activa());
            registro.put(TIP_DESCRIPCION, capaTipo.getTip_descripcion());
            registro.put(TIP_NOMBRE, capaTipo.getTip_nombre());
            registro.put(TIP_INCIDENCIA, capaTipo.getTip_incidencia());

            resultado = dbWritable.insertOrThrow(CAPA_TIPO, null, registro);

            dbWritable.setTransactionSuccessful();
        } catch (Exception ex) {
            ex.getStackTrace();
            Helper.log("Error insertando la capa_tipo", ex.getMessage());
            throw new Exception();
        } finally {
            dbWritable.endTransaction();
            // el return descarta la excepción lanzada en el catch
            return resultado;
        }
    }

    /**
     * Maps the first row with this id, or returns null when none matches. It reads through the
     * writable handle of the shared helper.
     */
    public CapaTipo obtenerById(long id) throws Exception {
        String query = String.format("SELECT * FROM %s WHERE id = %d", CAPA_TIPO, id);
        Cursor c = dbWritable.rawQuery(query, null);
        CapaTipo capaTipo = null;
        // moveToFirst is false on an empty result, which leaves capaTipo null.
        if (c.moveToFirst()) {
            capaTipo = new CapaTipo();
            capaTipo.setId(c.getLong(c.getColumnIndexOrThrow(ID)));
            capaTipo.setTip_activa(c.getInt(c.getColumnIndexOrThrow(TIP_ACTIVA)));
            capaTipo.setTip_descripcion(c.getString(c.getColumnIndexOrThrow(TIP_DESCRIPCION)));
            capaTipo.setTip_nombre(c.getString(c.getColumnIndexOrThrow(TIP_NOMBRE)));
            capaTipo.setTip_incidencia(c.getInt(c.getColumnIndexOrThrow(TIP_INCIDENCIA)));
        }
        if (c != null && ! c.isClosed()){
            c.close();
        }

        return capaTipo;
    }


}
