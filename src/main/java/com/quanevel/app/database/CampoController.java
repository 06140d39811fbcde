/*
 * Reads and writes rows of the campo table and answers questions about campos through their lotes,
 * joined to poligono, incidencia and notificacion. Every read builds Campo objects from a cursor
 * and closes the cursor before returning. A single-row lookup returns null when nothing matches,
 * and a list query returns an empty list. insertar runs in a transaction on the writable handle;
 * the list queries use the readable handle from the same DatabaseHelper instance.
 */
package com.quanevel.app.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.quanevel.app.entity.Campo;
import com.quanevel.app.util.Helper;

import java.util.ArrayList;
import java.util.List;

public class CampoController {

    public static final String CAMPO                = "campo";
    public static final String ID                   = "id";
    public static final String CAM_UBI_ID           = "cam_ubi_id";
    public static final String CAM_USR_ID           = "cam_usr_id";
    public static final String CAM_NOMBRE           = "cam_nombre";
    public static final String CAM_FECHA_ALTA       = "cam_fecha_alta";

    private SQLiteDatabase dbWritable;
    private SQLiteDatabase dbReadable;

    public CampoController (Context context){
        dbWritable = DatabaseHelper.getInstance(context.getApplicationContext()).getWritableDatabase();
        dbReadable = DatabaseHelper.getInstance(context.getApplicationContext()).getReadableDatabase();
    }


    /**
     * The caller supplies the id, which is written with the other columns. insertOrThrow returns
     * the new rowid; on any failure the transaction rolls back and resultado is returned still at
     * 0.
     */
    public long insertar(Campo campo) throws Exception{

        long resultado = 0;
        dbWritable.beginTransaction();
        try {
            ContentValues registro = new ContentValues();

            registro.put(ID, campo.getId());
            registro.put(CAM_UBI_ID, campo.getCam_ubi_id());
            registro.put(CAM_USR_ID, campo.getCam_usr_id());
            registro.put(CAM_NOMBRE, campo.getCam_nombre());
            registro.put(CAM_FECHA_ALTA, campo.getCam_fecha_alta());

            resultado = dbWritable.insertOrThrow(CAMPO, null, registro);

            dbWritable.setTransactionSuccessful();
        } catch (Exception ex) {
            ex.getStackTrace();
            Helper.log("Error insertando el campo", ex.getMessage());
            throw new Exception();
        } finally {
            dbWritable.endTransaction();
            // el return descarta la excepción lanzada en el catch
            return resultado;
        }
    }

    /**
     * The id is formatted into the SQL with %d. Only the first matching row is mapped, and null is
     * returned when there is none.
     */
    public Campo obtenerById(long id) throws Exception {
        String query = String.format("SELECT * FROM %s WHERE id = %d", CAMPO, id);
        Cursor c = dbWritable.rawQuery(query, null);
        Campo campo = null;
        if (c.moveToFirst()) {
            campo = new Campo();
            campo.setId(c.getLong(c.getColumnIndexOrThrow(ID)));
            campo.setCam_ubi_id(c.getLong(c.getColumnIndexOrThrow(CAM_UBI_ID)));
            campo.setCam_usr_id(c.getLong(c.getColumnIndexOrThrow(CAM_USR_ID)));
            campo.setCam_nombre(c.getString(c.getColumnIndexOrThrow(CAM_NOMBRE)));
            campo.setCam_fecha_alta(c.getString(c.getColumnIndexOrThrow(CAM_FECHA_ALTA)));
        }
        if (c != null && ! c.isClosed()){
            c.close();
        }

        return campo;
    }

    /**
     * Returns campos that have at least one lote with both a poligono row and a notificacion with
     * not_notificada = 0 and not_de_sentinel = 1.
     */
    public List<Campo> obtenerTodosParaNotificacionSentinel(){

        List<Campo> campos = new ArrayList<Campo>();

        // Only c.id is selected, so each returned Campo has just its id set. DISTINCT collapses a
        // campo that qualifies through several lotes: two matching lotes of campo 7 give one
        // entry.
        String query = "SELECT DISTINCT c.id FROM campo AS c, lote AS l WHERE c.id = l.lot_cam_id AND l.id in (SELECT p.pol_lot_id FROM poligono AS p WHERE p.pol_lot_id = l.id) AND l.id in (SELECT n.not_lot_id FROM notificacion AS n WHERE n.not_lot_id = l.id and n.not_notificada = 0 AND n.not_de_sentinel = 1)";
        Cursor c = dbReadable.rawQuery(query, null);

        if(c.moveToFirst()) {

            do {
                Campo campo = new Campo();
                campo.setId(c.getLong(c.getColumnIndexOrThrow(ID)));
                campos.add(campo);
            } while(c.moveToNext());


        }

        if (c != null && ! c.isClosed()){
            c.close();
        }
        return campos;
    }

    /**
     * Maps every campo row with all five columns. On an empty table moveToFirst is false, the
     * do-while never runs, and an empty list is returned.
     */
    public List<Campo> obtenerTodos () {
        List<Campo> campos = new ArrayList<Campo>();

        String query = String.format("SELECT * FROM %s", CAMPO);
        Cursor c = dbReadable.rawQuery(query, null);

        if(c.moveToFirst()) {
            do {
                Campo campo = new Campo();
                campo.setId(c.getLong(c.getColumnIndexOrThrow(ID)));
                campo.setCam_nombre(c.getString(c.getColumnIndexOrThrow(CAM_NOMBRE)));
                campo.setCam_usr_id(c.getLong(c.getColumnIndexOrThrow(CAM_USR_ID)));
                campo.setCam_ubi_id(c.getLong(c.getColumnIndexOrThrow(CAM_UBI_ID)));
                campo.setCam_fecha_alta(c.getString(c.getColumnIndexOrThrow(CAM_FECHA_ALTA)));
                campos.add(campo);

            } while(c.moveToNext());
        }
        if (c != null && ! c.isClosed()){
            c.close();
        }
        return campos;
    }

    /**
     * Campos with at least one incidencia whose inc_estado differs from DatabaseHelper.ELIMINAR,
     * reached through lote.lot_cam_id and incidencia.inc_lot_id.
     */
    public List<Campo> obtenerCamposConIncidentes() {
        List<Campo> campos = new ArrayList<Campo>();

        // The join yields one row per matching incident, so DISTINCT is what returns each campo
        // once. A campo with two lotes of three such incidents each gives six joined rows and a
        // single Campo.
        String query = String.format("SELECT DISTINCT c.* FROM %s AS c,  %s AS l, %s AS i WHERE c.id = l.lot_cam_id AND l.id = i.inc_lot_id AND i.inc_estado != %d "   , CAMPO, "lote", "incidencia", DatabaseHelper.ELIMINAR );
        Cursor c = dbReadable.rawQuery(query, null);

        if(c.moveToFirst()) {
            do {
                Campo campo = new Campo();
                campo.setId(c.getLong(c.getColumnIndexOrThrow(ID)));
                campo.setCam_nombre(c.getString(c.getColumnIndexOrThrow(CAM_NOMBRE)));
                campo.setCam_usr_id(c.getLong(c.getColumnIndexOrThrow(CAM_USR_ID)));
                campo.setCam_ubi_id(c.getLong(c.getColumnIndexOrThrow(CAM_UBI_ID)));
                campo.setCam_fecha_alta(c.getString(c.getColumnIndexOrThrow(CAM_FECHA_ALTA)));
                campos.add(campo);

            } while(c.moveToNext());
        }
        if (c != null && ! c.isClosed()){
            c.close();
        }
        return campos;
    }


    /**
     * Counts by stepping through the cursor, one step per joined row, rather than with COUNT.
     * Without DISTINCT every incident row counts.
     */
    public int obtenerCantidadIncidentes(long id) {
        int cantidad = 0;

        // Example: a campo whose two lotes hold 3 and 1 incidents not in state ELIMINAR gives 4; a
        // campo with no lotes or incidents gives 0.
        String query = String.format("SELECT i.* FROM  %s AS c,  %s AS l, %s AS i WHERE c.id = l.lot_cam_id AND l.id = i.inc_lot_id AND c.id = %d AND i.inc_estado != %d"   , CAMPO, "lote", "incidencia",id, DatabaseHelper.ELIMINAR );
        Cursor c = dbReadable.rawQuery(query, null);

        if(c.moveToFirst()) {
            do {
                cantidad++;
            } while(c.moveToNext());
        }
        if (c != null && ! c.isClosed()){
            c.close();
        }
        return cantidad;
    }


    /**
     * Campos reached through lote, then incidencia, then notificacion.not_inc_id. The ELIMINAR
     * filter applies to the notificacion's not_estado, not to the incidencia's state. DISTINCT
     * returns each campo once however many notifications match.
     */
    public List<Campo> obtenerCamposConNotificaciones() {
        List<Campo> campos = new ArrayList<Campo>();

        String query = String.format("SELECT DISTINCT c.* FROM %s AS c,  %s AS l, %s AS i, %s AS n WHERE c.id = l.lot_cam_id AND l.id = i.inc_lot_id AND n.not_inc_id = i.id AND n.not_estado != %d "   , CAMPO, "lote", "incidencia", "notificacion", DatabaseHelper.ELIMINAR );
        Cursor c = dbReadable.rawQuery(query, null);

        if(c.moveToFirst()) {
            do {
                Campo campo = new Campo();
                campo.setId(c.getLong(c.getColumnIndexOrThrow(ID)));
                campo.setCam_nombre(c.getString(c.getColumnIndexOrThrow(CAM_NOMBRE)));
                campo.setCam_usr_id(c.getLong(c.getColumnIndexOrThrow(CAM_USR_ID)));
                campo.setCam_ubi_id(c.getLong(c.getColumnIndexOrThrow(CAM_UBI_ID)));
                campo.setCam_fecha_alta(c.getString(c.getColumnIndexOrThrow(CAM_FECHA_ALTA)));
                campos.add(campo);

            } while(c.moveToNext());
        }
        if (c != null && ! c.isClosed()){
            c.close();
        }
        return campos;
    }
}
