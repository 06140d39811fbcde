/*
 * Keeps id and text pairs in the tmp table. insertar stores one pair using the caller's own id,
 * obtenerByData finds pairs by exact text, and obtenerMaxId reports the largest stored id. All
 * three methods use the writable handle, including the two reads.
 */
package com.quanevel.app.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.quanevel.app.entity.Tmp;
import com.quanevel.app.util.Helper;

import java.util.ArrayList;
import java.util.List;

public class TmpController {

    public static final String ID = "id";
    public static final String DATA = "data";
    public static final String TMP = "tmp";

    private SQLiteDatabase dbWritable;
    private SQLiteDatabase dbReadable;

    public TmpController(Context context) {
        dbWritable = DatabaseHelper.getInstance(context.getApplicationContext()).getWritableDatabase();
        dbReadable = DatabaseHelper.getInstance(context.getApplicationContext()).getReadableDatabase();
    }

    /**
     * Writes the caller-supplied id instead of letting SQLite assign one. Errors are logged and
     * not rethrown, so a failed insert rolls back and returns 0.
     */
    public long insertar(Tmp tmp) {
        long lastId = 0;
        dbWritable.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            values.put(ID, tmp.getId());
            values.put(DATA, tmp.getData());
            lastId = dbWritable.insertOrThrow(TMP, null, values);
            dbWritable.setTransactionSuccessful();

        } catch (Exception e) {
            e.getStackTrace();
            Helper.log("Error insertando tmp", e.getMessage());
        } finally {
            dbWritable.endTransaction();
        }
        return lastId;
    }

    /**
     * Matches data exactly through a bound parameter. String.valueOf turns a null argument into
     * the text "null", so a null argument finds rows whose data is that four-letter string, not
     * rows where data is SQL NULL.
     */
    public List<Tmp> obtenerByData(String data) {
        List<Tmp> tmps = new ArrayList<>();
        String tmpQuery = String.format("SELECT * FROM %s WHERE %s = ?", TMP, DATA);
        Cursor cursor = dbWritable.rawQuery(tmpQuery, new String[]{String.valueOf(data)});
        if (cursor.moveToFirst()) {
            do {
                Tmp tmp = new Tmp();
                tmp.setId(cursor.getLong(cursor.getColumnIndexOrThrow(ID)));
                tmp.setData(cursor.getString(cursor.getColumnIndexOrThrow(DATA)));
                tmps.add(tmp);
            } while (cursor.moveToNext());
        }
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        return tmps;
    }

    /**
     * ORDER BY id DESC puts the row with the greatest id first, so that id is returned; an empty
     * table leaves the result at 0.
     */
    public long obtenerMaxId() {
        long maxId = 0;
        String tmpQuery = String.format("SELECT * FROM %s ORDER BY %s DESC LIMIT 1", TMP, ID);
        Cursor cursor = dbWritable.rawQuery(tmpQuery, null);
        if (cursor.moveToFirst()) {
            maxId = cursor.getLong(cursor.getColumnIndexOrThrow(ID));
        }
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        return maxId;

    }


}
