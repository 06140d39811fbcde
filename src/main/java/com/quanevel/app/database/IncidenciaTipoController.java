/*
 * Maps rows of the incidencia_tipo table to IncidenciaTipo objects and back, using SQLite handles
 * taken from the shared DatabaseHelper when the controller is built. insertar writes one row
 * inside a transaction. The read methods each build a SQL string with String.format, run it with
 * rawQuery, copy the same five columns into new entities and close the cursor. The list lookups
 * keep only active rows, then filter by a parent id, by a cultivo id joined against the cultivo
 * table, or by a fixed set of parent ids chosen by category name.
 */
package com.quanevel.app.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.quanevel.app.entity.IncidenciaTipo;
import com.quanevel.app.util.Helper;

import java.util.ArrayList;
import java.util.List;

public class IncidenciaTipoController {

    /**
     * Table and column names shared by the insert and every query. Reads use
     * getColumnIndexOrThrow, so a renamed column raises an exception instead of yielding a default
     * value.
     */
    public static final String INCIDENCIA_TIPO = "incidencia_tipo";
    public static final String ID = "id";
    public static final String TIP_NOMBRE = "tip_nombre";
    public static final String TIP_PADRE_ID = "tip_padre_id";
    public static final String TIP_CUL_ID = "tip_cul_id";
    public static final String TIP_ACTIVO = "tip_activo";

    private SQLiteDatabase dbWritable;
    private SQLiteDatabase dbReadable;

    /**
     * Both handles come from the same DatabaseHelper instance, reached through the application
     * context. They are opened once here and reused by every method.
     */
    public IncidenciaTipoController(Context context) {
        dbWritable = DatabaseHelper.getInstance(context.getApplicationContext()).getWritableDatabase();
        dbReadable = DatabaseHelper.getInstance(context.getApplicationContext()).getReadableDatabase();
    }

    /**
     * Returns the row id from insertOrThrow, or 0 when anything throws. The error is only logged,
     * so callers must check for 0 rather than catch an exception.
     */
    public long insertar(IncidenciaTipo incidenciaTipo) {
        dbWritable.beginTransaction();
        long insertado = 0;
        try {
            ContentValues contentValues = new ContentValues();
            contentValues.put(ID, incidenciaTipo.getId());
            contentValues.put(TIP_NOMBRE, incidenciaTipo.getTip_nombre());
            contentValues.put(TIP_PADRE_ID, incidenciaTipo.getTip_padre_id());
            contentValues.put(TIP_CUL_ID, incidenciaTipo.getTip_cul_id());
            contentValues.put(TIP_ACTIVO, incidenciaTipo.getTip_activo());
            // The id is copied from the entity rather than generated. If the table rejects the
            // row, insertOrThrow throws before setTransactionSuccessful, and endTransaction rolls
            // the insert back.
            insertado = dbWritable.insertOrThrow(INCIDENCIA_TIPO, null, contentValues);
            dbWritable.setTransactionSuccessful();
        } catch (Exception e) {
            e.getStackTrace();
            Helper.log("Error insertando el incidente_tipo", e.getMessage());
        } finally {
            dbWritable.endTransaction();
        }
        return insertado;
    }

    /**
     * Returns whichever active row the unordered query yields first, or null when no row has
     * tip_activo = 1.
     */
    public IncidenciaTipo obtener() {
        String query = String.format("SELECT * FROM %s AS it WHERE it.%s = 1", INCIDENCIA_TIPO, TIP_ACTIVO);
        Cursor cursor = dbWritable.rawQuery(query, null);
        IncidenciaTipo incidenciaTipo = null;
        if (cursor.moveToFirst()) {
            incidenciaTipo = new IncidenciaTipo();
            incidenciaTipo.setId(cursor.getLong(cursor.getColumnIndexOrThrow(ID)));
            incidenciaTipo.setTip_nombre(cursor.getString(cursor.getColumnIndexOrThrow(TIP_NOMBRE)));
            incidenciaTipo.setTip_activo(cursor.getInt(cursor.getColumnIndexOrThrow(TIP_ACTIVO)));
            incidenciaTipo.setTip_cul_id(cursor.getLong(cursor.getColumnIndexOrThrow(TIP_CUL_ID)));
            incidenciaTipo.setTip_padre_id(cursor.getLong(cursor.getColumnIndexOrThrow(TIP_PADRE_ID)));
        }
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        return incidenciaTipo;
    }

    /**
     * Returns the active sub-types of one parent, or an empty list (never null) when none match.
     * The implicit join with cultivo keeps only rows whose tip_cul_id matches an existing cultivo
     * id.
     */
    public List<IncidenciaTipo> obtenerSubTiposByTipoPadreId(long incidenciaTipoPadreId) {
        List<IncidenciaTipo> incidenciaTiposList = new ArrayList<>();
        // For parent 4 this reads WHERE it.tip_activo = 1 AND it.tip_padre_id = 4 AND
        // it.tip_cul_id = cu.id. Only it.* is selected, so the cultivo id column cannot clash with
        // the id read below.
        String query = String.format("SELECT it.* FROM %s AS it, %s AS cu WHERE it.%s = 1 AND it.%s = %d AND it.%s = cu.id",
                INCIDENCIA_TIPO, "cultivo",
                TIP_ACTIVO,
                TIP_PADRE_ID, incidenciaTipoPadreId,
                TIP_CUL_ID);
        Cursor cursor = dbReadable.rawQuery(query, null);
        if (cursor.moveToFirst()) {
            do {
                IncidenciaTipo incidenciaTipo = new IncidenciaTipo();
                incidenciaTipo.setId(cursor.getLong(cursor.getColumnIndexOrThrow(ID)));
                incidenciaTipo.setTip_activo(cursor.getInt(cursor.getColumnIndexOrThrow(TIP_ACTIVO)));
                incidenciaTipo.setTip_cul_id(cursor.getLong(cursor.getColumnIndexOrThrow(TIP_CUL_ID)));
                incidenciaTipo.setTip_padre_id(cursor.getLong(cursor.getColumnIndexOrThrow(TIP_PADRE_ID)));
                incidenciaTipo.setTip_nombre(cursor.getString(cursor.getColumnIndexOrThrow(TIP_NOMBRE)));
                incidenciaTiposList.add(incidenciaTipo);
            } while (cursor.moveToNext());
        }
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        return incidenciaTiposList;
    }

    /**
     * Uses the same join as the sub-type lookup, but is keyed on the cultivo id. It keeps only
     * rows whose tip_padre_id is 0.
     */
    public List<IncidenciaTipo> obtenerTiposByCultivoId(long cultivoId) {
        List<IncidenciaTipo> incidenciaTiposList = new ArrayList<>();
        // For cultivo 12 this reads WHERE it.tip_activo = 1 AND it.tip_padre_id = 0 AND
        // it.tip_cul_id = 12 AND it.tip_cul_id = cu.id. The last test only requires that the
        // cultivo row exists.
        String query = String.format("SELECT it.* FROM %s AS it, %s AS cu WHERE it.%s = 1 AND it.%s = 0 AND it.%s = %d AND it.%s = cu.id",
                INCIDENCIA_TIPO, "cultivo",
                TIP_ACTIVO,
                TIP_PADRE_ID,
                TIP_CUL_ID, cultivoId,
                TIP_CUL_ID);
        Cursor cursor = dbReadable.rawQuery(query, null);
        if (cursor.moveToFirst()) {
            do {
                IncidenciaTipo incidenciaTipo = new IncidenciaTipo();
                incidenciaTipo.setId(cursor.getLong(cursor.getColumnIndexOrThrow(ID)));
                incidenciaTipo.setTip_activo(cursor.getInt(cursor.getColumnIndexOrThrow(TIP_ACTIVO)));
                incidenciaTipo.setTip_cul_id(cursor.getLong(cursor.getColumnIndexOrThrow(TIP_CUL_ID)));
                incidenciaTipo.setTip_padre_id(cursor.getLong(cursor.getColumnIndexOrThrow(TIP_PADRE_ID)));
                incidenciaTipo.setTip_nombre(cursor.getString(cursor.getColumnIndexOrThrow(TIP_NOMBRE)));
                incidenciaTiposList.add(incidenciaTipo);
            } while (cursor.moveToNext());
        }
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        return incidenciaTiposList;
    }

    /**
     * Matches the exact, case-sensitive category name with no join on cultivo, so tip_cul_id is
     * not checked. A null name throws NullPointerException at the first equals.
     */
    public List<IncidenciaTipo> obtenerSubTiposCultivoNingunoByTipo(String tipoPadreNombre) {
        List<IncidenciaTipo> incidenciaTiposList = new ArrayList<>();
        // Parent type ids that belong to each category name
        String valuesIn = "()";
        // Any other name keeps valuesIn as (). SQLite accepts that as an empty set, so the query
        // matches nothing and an empty list comes back.
        if (tipoPadreNombre.equals("Malezas")) {
            valuesIn = "(1, 2, 3)";
        } else if (tipoPadreNombre.equals("Insectos")) {
            valuesIn = "(4, 5, 6)";
        } else if (tipoPadreNombre.equals("Enfermedades")) {
            valuesIn = "(7, 8, 9)";
        } else if (tipoPadreNombre.equals("Otro")) {
            valuesIn = "(99,98)";
        }
        // With "Insectos" this becomes SELECT * FROM incidencia_tipo WHERE tip_activo = 1 AND
        // tip_padre_id IN (4, 5, 6).
        String query = String.format("SELECT * FROM %s WHERE %s = 1 AND %s IN %s",
                INCIDENCIA_TIPO,
                TIP_ACTIVO,
                TIP_PADRE_ID, valuesIn);
        Cursor cursor = dbReadable.rawQuery(query, null);
        if (cursor.moveToFirst()) {
            do {
                IncidenciaTipo incidenciaTipo = new IncidenciaTipo();
                incidenciaTipo.setId(cursor.getLong(cursor.getColumnIndexOrThrow(ID)));
                incidenciaTipo.setTip_activo(cursor.getInt(cursor.getColumnIndexOrThrow(TIP_ACTIVO)));
                incidenciaTipo.setTip_cul_id(cursor.getLong(cursor.getColumnIndexOrThrow(TIP_CUL_ID)));
                incidenciaTipo.setTip_padre_id(cursor.getLong(cursor.getColumnIndexOrThrow(TIP_PADRE_ID)));
                incidenciaTipo.setTip_nombre(cursor.getString(cursor.getColumnIndexOrThrow(TIP_NOMBRE)));
                incidenciaTiposList.add(incidenciaTipo);
            } while (cursor.moveToNext());
        }
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        return incidenciaTiposList;
    }

    /**
     * Looks up one row by id regardless of tip_activo, so inactive types are returned too. Returns
     * null when the id is absent.
     */
    public IncidenciaTipo obtenerById(long incidenciaTipoId) {
        IncidenciaTipo incidenciaTipo = null;
        String query = String.format("SELECT * FROM %s WHERE %s = %d", INCIDENCIA_TIPO, ID, incidenciaTipoId);
        Cursor cursor = dbWritable.rawQuery(query, null);
        if (cursor.moveToFirst()) {
            incidenciaTipo = new IncidenciaTipo();
            incidenciaTipo.setId(cursor.getLong(cursor.getColumnIndexOrThrow(ID)));
            incidenciaTipo.setTip_activo(cursor.getInt(cursor.getColumnIndexOrThrow(TIP_ACTIVO)));
            incidenciaTipo.setTip_cul_id(cursor.getLong(cursor.getColumnIndexOrThrow(TIP_CUL_ID)));
            incidenciaTipo.setTip_padre_id(cursor.getLong(cursor.getColumnIndexOrThrow(TIP_PADRE_ID)));
            incidenciaTipo.setTip_nombre(cursor.getString(cursor.getColumnIndexOrThrow(TIP_NOMBRE)));
        }
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        return incidenciaTipo;
    }

}
