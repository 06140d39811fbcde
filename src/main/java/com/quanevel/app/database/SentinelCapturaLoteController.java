/*
 * Stores and reads rows of the sentinel_captura_lote table through SQLite handles taken from
 * DatabaseHelper when the controller is built. insertar writes one record inside a transaction and
 * stamps its creation time. The two readers filter by lot id and cloud setting and map each row
 * back into a SentinelCapturaLote: one returns the row with the greatest scl_date, the other all
 * matching rows.
 */
package com.quanevel.app.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.quanevel.app.entity.SentinelCapturaLote;
import com.quanevel.app.util.Helper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class SentinelCapturaLoteController {

    /**
     * Table and column names used to build every query and ContentValues key below; each must
     * match the real column names of the table.
     */
    public static final String SENTINEL_CAPTURA_LOTE = "sentinel_captura_lote";
    public static final String ID = "id";
    public static final String SCL_LOTE_ID = "scl_lote_id";
    public static final String SCL_CLOUD = "scl_cloud";
    public static final String SCL_CLOUD_SETTING = "scl_cloud_setting";
    public static final String SCL_TIME = "scl_time";
    public static final String SCL_DATE = "scl_date";
    public static final String SCL_DATETIME_CREATED = "scl_datetime_created";

    private SQLiteDatabase dbWritable;
    private SQLiteDatabase dbReadable;

    /**
     * Both handles are fetched once here using the application context, and the passed context
     * itself is not kept.
     */
    public SentinelCapturaLoteController(Context context) {
        dbWritable = DatabaseHelper.getInstance(context.getApplicationContext()).getWritableDatabase();
        dbReadable = DatabaseHelper.getInstance(context.getApplicationContext()).getReadableDatabase();
    }

    /**
     * Returns the row id that insertOrThrow reports for the new row. On any failure the insert is
     * rolled back, the original message is passed to Helper.log, and a new plain Exception without
     * that cause is thrown to the caller.
     */
    public long insertar(SentinelCapturaLote sentinelCapturaLote) throws Exception {
        long lastId = 0;
        dbWritable.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            values.put(SCL_LOTE_ID, sentinelCapturaLote.getScl_lote_id());
            values.put(SCL_CLOUD, sentinelCapturaLote.getScl_cloud());
            values.put(SCL_CLOUD_SETTING, sentinelCapturaLote.getScl_cloud_setting());
            values.put(SCL_DATE, sentinelCapturaLote.getScl_date());
            values.put(SCL_TIME, sentinelCapturaLote.getScl_time());
            // The creation stamp is the device's current local time in the pattern yyyy-MM-dd
            // HH:mm:ss, set here rather than taken from the entity.
            values.put(SCL_DATETIME_CREATED, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Calendar.getInstance().getTime()));
            lastId = dbWritable.insertOrThrow(SENTINEL_CAPTURA_LOTE, null, values);
            // Marked successful only after the insert returns; if insertOrThrow throws,
            // endTransaction in the finally block rolls the insert back.
            dbWritable.setTransactionSuccessful();

        } catch (Exception e) {
            e.getStackTrace();
            Helper.log("Error insertando el sentinel_captura_lote", e.getMessage());
            throw new Exception();
        } finally {
            dbWritable.endTransaction();
        }
        return lastId;
    }

    /**
     * Example: lot_id 7 and setting 1 build WHERE scl_lote_id = 7 AND scl_cloud_setting = 1 ORDER
     * BY scl_date DESC LIMIT 1, so the row with the greatest scl_date value is returned. Returns
     * null when nothing matches.
     */
    public SentinelCapturaLote obtenerUltimaByLoteIdAndCloud(long lot_id, int setting) throws Exception {
        String sentinelCapturaLotesQuery = String.format("SELECT * FROM %s WHERE %s = %d AND %s = %d ORDER BY %s DESC LIMIT 1"
                , SENTINEL_CAPTURA_LOTE, SCL_LOTE_ID, lot_id, SCL_CLOUD_SETTING, setting, SCL_DATE);
        Cursor cursor = dbReadable.rawQuery(sentinelCapturaLotesQuery, null);
        SentinelCapturaLote sentinelCapturaLote = null;
        // Maps id, lot id, cloud, cloud setting and date; any other fields of the entity keep
        // their defaults.
        if (cursor.moveToFirst()) {
            sentinelCapturaLote = new SentinelCapturaLote();
            sentinelCapturaLote.setId(cursor.getLong(cursor.getColumnIndexOrThrow(ID)));
            sentinelCapturaLote.setScl_lote_id(cursor.getLong(cursor.getColumnIndexOrThrow(SCL_LOTE_ID)));
            sentinelCapturaLote.setScl_cloud(cursor.getDouble(cursor.getColumnIndexOrThrow(SCL_CLOUD)));
            sentinelCapturaLote.setScl_cloud_setting(cursor.getInt(cursor.getColumnIndexOrThrow(SCL_CLOUD_SETTING)));
            sentinelCapturaLote.setScl_date(cursor.getString(cursor.getColumnIndexOrThrow(SCL_DATE)));
        }
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        return sentinelCapturaLote;
    }

    /**
     * Returns every row for the lot and cloud setting in the order SQLite yields them, or an empty
     * list when none match. DISTINCT compares whole rows, and id is among the selected columns, so
     * rows that differ only in id are both returned.
     */
    public List<SentinelCapturaLote> obtenerBydLoteIdAndCloud(long lot_id, int setting) throws Exception {
        List<SentinelCapturaLote> sentinelCapturaLotes = new ArrayList<>();
        String sentinelCapturaLotesQuery = String.format("SELECT DISTINCT * FROM %s WHERE %s = %d AND %s = %d ", SENTINEL_CAPTURA_LOTE, SCL_LOTE_ID, lot_id, SCL_CLOUD_SETTING, setting);
        Cursor cursor = dbReadable.rawQuery(sentinelCapturaLotesQuery, null);
        if (cursor.moveToFirst()) {
            do {
                SentinelCapturaLote sentinelCapturaLote = new SentinelCapturaLote();
                sentinelCapturaLote.setId(cursor.getLong(cursor.getColumnIndexOrThrow(ID)));
                sentinelCapturaLote.setScl_lote_id(cursor.getLong(cursor.getColumnIndexOrThrow(SCL_LOTE_ID)));
                sentinelCapturaLote.setScl_cloud(cursor.getDouble(cursor.getColumnIndexOrThrow(SCL_CLOUD)));
                sentinelCapturaLote.setScl_cloud_setting(cursor.getInt(cursor.getColumnIndexOrThrow(SCL_CLOUD_SETTING)));
                sentinelCapturaLote.setScl_date(cursor.getString(cursor.getColumnIndexOrThrow(SCL_DATE)));
                sentinelCapturaLotes.add(sentinelCapturaLote);
            } while (cursor.moveToNext());
        }
        // Closing here releases the cursor once all rows have been copied into the list.
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        return sentinelCapturaLotes;
    }

}
