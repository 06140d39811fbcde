/*
 * Stores and reads rows of the incidencia_incidencia_tipo table; each row links an incident id to
 * a type id, with an estado and a cantidad. Inserts copy the entity's five fields into
 * ContentValues inside a transaction, while reads run raw SQL and copy the same columns back.
 * IncidenciaController uses this class's table name when it joins incidents to their types.
 */
package com.quanevel.app.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.quanevel.app.entity.IncidenciaIncidenciaTipo;
import com.quanevel.app.util.Helper;

import java.util.ArrayList;
import java.util.List;

public class IncidenciaIncidenciaTipoController {

    /**
     * Both handles come from one DatabaseHelper instance; the methods below do all their work
     * through dbWritable.
     */
    private SQLiteDatabase dbWritable, dbReadable;

    /**
     * Column names double as ContentValues keys and cursor column names, so they must match the
     * table's schema.
     */
    public static final String INCIDENCIA_INCIDENCIA_TIPO = "incidencia_incidencia_tipo";
    //Parametros
    public static final String ID = "id";
    public static final String INC_ID = "inc_id";
    public static final String TIP_ID = "tip_id";
    public static final String ESTADO = "estado";
    public static final String CANTIDAD = "cantidad";

    public IncidenciaIncidenciaTipoController(Context context) {
        this.dbWritable = DatabaseHelper.getInstance(context.getApplicationContext()).getWritableDatabase();
        this.dbReadable = DatabaseHelper.getInstance(context.getApplicationContext()).getReadableDatabase();
    }

    /**
     * Inserts one link row, its id included, and returns the row id from insertOrThrow. On any
     * failure the inner catch logs and throws, the outer catch absorbs it, and the transaction
     * ends uncommitted.
     */
    public long insertar(IncidenciaIncidenciaTipo item) {
        long id = 0;
        dbWritable.beginTransaction();
        try {
            try {
                ContentValues values = new ContentValues();

                values.put(IncidenciaIncidenciaTipoController.ID, item.getId());
                values.put(IncidenciaIncidenciaTipoController.INC_ID, item.getInc_id());
                values.put(IncidenciaIncidenciaTipoController.TIP_ID, item.getTip_id());
                values.put(IncidenciaIncidenciaTipoController.ESTADO, item.getEstado());
                values.put(IncidenciaIncidenciaTipoController.CANTIDAD, item.getCantidad());

                id = dbWritable.insertOrThrow(IncidenciaIncidenciaTipoController.INCIDENCIA_INCIDENCIA_TIPO, null, values);
                dbWritable.setTransactionSuccessful();
            } catch(Exception e){
                e.getStackTrace();
                Helper.log("Error insertando el incidente_incidencia_tipo", e.getMessage());
                throw new Exception();
            }
        } catch(Throwable t){
            // the error is swallowed; the method returns 0
        }
        // Commits only if setTransactionSuccessful ran; otherwise the insert is rolled back.
        dbWritable.endTransaction();
        return id;
    }

    /**
     * Returns every link row for one incident. For example, an incident tagged with two types
     * gives two items, and an incident with none gives an empty list.
     */
    public List<IncidenciaIncidenciaTipo> obtenerByIncidenciaId(long idIncidencia){
        List<IncidenciaIncidenciaTipo> lista = new ArrayList<>();
        String sql = String.format("SELECT * FROM %s WHERE inc_id = %d ", IncidenciaIncidenciaTipoController.INCIDENCIA_INCIDENCIA_TIPO, idIncidencia);
        Cursor cursor = dbWritable.rawQuery(sql, null);
        if (cursor.moveToFirst()) {
            do{
                IncidenciaIncidenciaTipo item = new IncidenciaIncidenciaTipo();
                item.setId(cursor.getLong(cursor.getColumnIndexOrThrow(IncidenciaIncidenciaTipoController.ID)));
                item.setInc_id(cursor.getLong(cursor.getColumnIndexOrThrow(IncidenciaIncidenciaTipoController.INC_ID)));
                item.setTip_id(cursor.getLong(cursor.getColumnIndexOrThrow(IncidenciaIncidenciaTipoController.TIP_ID)));
                item.setEstado(cursor.getInt(cursor.getColumnIndexOrThrow(IncidenciaIncidenciaTipoController.ESTADO)));
                item.setCantidad(cursor.getInt(cursor.getColumnIndexOrThrow(IncidenciaIncidenciaTipoController.CANTIDAD)));
                lista.add(item);
            }while (cursor.moveToNext());
        }
        if(cursor != null && !cursor.isClosed()){
            cursor.close();
        }
        return lista;
    }

    /**
     * Returns the highest id in the table by sorting descending and reading one row, or 0 when the
     * table is empty.
     */
    public long obtenerMaxId(){
        long id = 0;
        String sql = String.format("SELECT * FROM %s ORDER BY %s DESC LIMIT 1", IncidenciaIncidenciaTipoController.INCIDENCIA_INCIDENCIA_TIPO, IncidenciaIncidenciaTipoController.ID);
        Cursor cursor = dbWritable.rawQuery(sql, null);
        if (cursor.moveToFirst()) {
            id = cursor.getLong(cursor.getColumnIndexOrThrow(IncidenciaIncidenciaTipoController.ID));
        }
        if(cursor != null && !cursor.isClosed()){
            cursor.close();
        }
        return id;
    }
}
