/*
 * Owns the app's single SQLite database. getInstance creates one instance for the whole process.
 * onCreate defines every table, onUpgrade drops and rebuilds them all when an older stored version
 * is opened, and eliminarTodo empties their contents. The controllers in this package take their
 * database handles from this instance and build some of its SQL from their own table and column
 * constants, so the schema text and the controller queries must agree. eliminarTodo can also
 * delete three folders under the app's storage directory and log the user out, using the context
 * saved by the constructor.
 */
package com.quanevel.app.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.quanevel.app.session.SessionManager;
import com.quanevel.app.util.Helper;

import java.io.File;

public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * This is static so that eliminarTodo can reach it. Only the private constructor sets it, and
     * getInstance always passes an application context, so it never holds an Activity.
     */
    private static Context context;
    /**
     * getInstance creates this lazily and never resets it, so every controller in the process
     * shares one helper and one open database.
     */
    private static DatabaseHelper sInstance;

    public static final int SINCRONIZADO = 0;
    public static final int INSERTAR = 1;
    public static final int MODIFICAR = 2;
    public static final int ELIMINAR = 3;

    /* Versión de la base de datos.
     * Si cambia la estructura de las tablas hay que cambiar este numero
     * y de esta forma borrar toda la estructura de las tablas.
     * IMPORTANTE: Despues de borrar toda la estructura de la base de datos, se llamara al metodo onCreate
     * */
    private static final int DATABASE_VERSION = 44;
    /**
     * This is the file name in the app's database directory. Changing it opens a new, empty
     * database and leaves the old file in place.
     */
    private static final String DATABASE_NAME = "quanevel_bd";


    public static synchronized DatabaseHelper getInstance(Context context) {
        // Use the application context, which will ensure that you
        // don't accidentally leak an Activity's context.
        if (sInstance == null) {
            sInstance = new DatabaseHelper(context.getApplicationContext());
        }
        return sInstance;
    }

    /* El context se guarda porque es necesario para borrar los archivos de la aplicación */
    private DatabaseHelper(Context context) {
        // On first open the framework compares DATABASE_VERSION with the version stored in the
        // file. It calls onCreate for a new file and onUpgrade for an older one, and wraps either
        // call in a transaction.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        DatabaseHelper.context = context;
    }

    @Override
    public void onConfigure(SQLiteDatabase db) {
        super.onConfigure(db);
        // SQLite does not store this setting in the file, so it must be set on every connection.
        // onConfigure runs at each open, before onCreate, onUpgrade or onOpen.
        db.setForeignKeyConstraintsEnabled(true);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        //region TMP
        String createTmpTable = "CREATE TABLE tmp(" +
                "id INTEGER PRIMARY KEY," +
                "data STRING)";
        // None of the CREATE statements uses IF NOT EXISTS, so onCreate succeeds only on a
        // database that has none of these tables. Because the framework wraps it in a transaction,
        // a failure leaves no partial schema.
        db.execSQL(createTmpTable);
        //endregion

        //region NOTIFICACIÓN
        String createNotificacionTable = "CREATE TABLE notificacion(" +
                "id INTEGER PRIMARY KEY," +
                "not_inc_id INTEGER," +
                "not_comentario STRING," +
                "not_estado INTEGER," +
                "not_fecha_alta STRING," +
                "not_fecha_ejecucion STRING," +
                "not_notificada INTEGER," +
                "not_de_sentinel INTEGER," +
                "not_lot_id INTEGER," +
                "not_cam_id INTEGER)";
        // Under SQLite's type rules, columns declared STRING get NUMERIC affinity rather than
        // TEXT. A value such as '42' written to not_comentario is therefore stored as the integer
        // 42. cam_nombre in campo is declared TEXT and keeps text as written.
        db.execSQL(createNotificacionTable);
        //endregion

        //region AJUSTE
        String createAjusteTable = "CREATE TABLE ajuste(" +
                "id INTEGER PRIMARY KEY," +
                "aju_mapa_efecto INTEGER," +
                "aju_mapa_tipo INTEGER," +
                "aju_notificacion_sonido INTEGER," +
                "aju_notificacion_vibrar INTEGER," +
                "aju_tiempo_sincronizacion INTEGER," +
                "aju_imagenes_sentinel INTEGER)";
        db.execSQL(createAjusteTable);
        //endregion

        //region UBICACION
        String createUbicacionTable = "CREATE TABLE ubicacion(" +
                "id INTEGER PRIMARY KEY," +
                "ubi_padre_id INTEGER," +
                "ubi_nombre STRING)";
        db.execSQL(createUbicacionTable);
        //endregion

        //region LOTE
        String createLoteTable = "CREATE TABLE lote(" +
                "id INTEGER PRIMARY KEY," +
                "lot_cam_id INTEGER," +
                "lot_fecha_alta STRING," +
                "lot_nombre STRING," +
                "lot_lat_min REAL," +
                "lot_lat_max REAL," +
                "lot_lng_min REAL," +
                "lot_lng_max REAL," +
                "lot_lat_min_3857 REAL," +
                "lot_lat_max_3857 REAL," +
                "lot_lng_min_3857 REAL," +
                "lot_lng_max_3857 REAL)";
        db.execSQL(createLoteTable);
        //endregion

        //region INCIDENCIA_INCIDENCIA_TIPO
        String createIncidenciaIncidenciaTipoTable = "CREATE TABLE incidencia_incidencia_tipo(" +
                "id INTEGER PRIMARY KEY," +
                "inc_id INTEGER," +
                "tip_id INTEGER," +
                "cantidad INTEGER," +
                "estado INTEGER)";
        db.execSQL(createIncidenciaIncidenciaTipoTable);
        //endregion

        //Region EVALSCRIPT
        String createEvalscriptTable = "CREATE TABLE " + EvalscriptController.EVALSCRIPT + "(" +
                EvalscriptController.ID + " INTEGER PRIMARY KEY," +
                EvalscriptController.EVA_NOMBRE+ " STRING," +
                EvalscriptController.EVA_DESCRIPCION + " STRING," +
                EvalscriptController.EVA_ACTIVA + " INTEGER)";
        // Like cultivo and imagen, this table is built from its controller's constants, so
        // renaming a constant there changes the column here too. The other tables spell their
        // names literally.
        db.execSQL(createEvalscriptTable);
        //endregion

        //Region POLIGONO
        String createPoligonoTable = "CREATE TABLE poligono(" +
                "id INTEGER PRIMARY KEY," +
                "pol_lot_id INTEGER," +
                "pol_lat REAL," +
                "pol_lng REAL," +
                "pol_fecha_alta STRING)";
        db.execSQL(createPoligonoTable);
        //endregion

        //region INCIDENCIA TIPO
        String createIncidenciaTipoTable = "CREATE TABLE incidencia_tipo(" +
                "id INTEGER PRIMARY KEY," +
                "tip_activo INTEGER," +
                "tip_cul_id INTEGER," +
                "tip_nombre STRING," +
                "tip_padre_id INTEGER)";
        db.execSQL(createIncidenciaTipoTable);
        //endregion

        //region INCIDENCIA
        String createIncidenciaTable = "CREATE TABLE incidencia(" +
                "id INTEGER PRIMARY KEY," +
                "inc_lot_id INTEGER," +
                "inc_cul_id INTEGER," +
                "inc_descripcion STRING," +
                "inc_fecha_siembra STRING," +
                "inc_lat REAL," +
                "inc_lng REAL," +
                "inc_fecha_alta STRING," +
                "inc_estado INTEGER," +
                "inc_imagen BLOB)";
        db.execSQL(createIncidenciaTable);
        //endregion

        //region CULTIVO
        String createCultivoTable = "CREATE TABLE " + CultivoController.CULTIVO + "(" +
                CultivoController.ID + " INTEGER PRIMARY KEY," +
                CultivoController.CUL_NOMBRE + " STRING," +
                CultivoController.CUL_ACTIVO + " INTEGER)";
        // INTEGER PRIMARY KEY makes id the rowid, which is why the controllers' insertOrThrow
        // returns the id they put in.
        db.execSQL(createCultivoTable);
        //endregion

        //region CAPA TIPO
        String createCapaTipoTable = "CREATE TABLE capa_tipo(" +
                "id INTEGER PRIMARY KEY," +
                "tip_nombre STRING," +
                "tip_descripcion STRING," +
                "tip_activa INTEGER," +
                "tip_incidencia INTEGER)";
        db.execSQL(createCapaTipoTable);
        //endregion

        //region CAPA
        String createCapaTable = "CREATE TABLE capa(" +
                "id INTEGER PRIMARY KEY," +
                "cap_lot_id INTEGER," +
                "cap_tip_id INTEGER," +
                "cap_fecha_manual STRING," +
                "cap_fecha_alta STRING)";
        db.execSQL(createCapaTable);
        //endregion

        //Region IMAGEN
        String createImagenTable = "CREATE TABLE " + ImagenController.IMAGEN + "(" +
                ImagenController.ID + " INTEGER PRIMARY KEY," +
                ImagenController.IMG_LOT_ID + " INTEGER," +
                ImagenController.IMG_NOMBRE + " STRING," +
                ImagenController.IMG_PATH + " STRING," +
                ImagenController.IMG_FECHA_MANUAL + " STRING," +
                ImagenController.IMG_FECHA_ALTA + " STRING)";
        db.execSQL(createImagenTable);
        //Endregion

        //Region CAMPO
        String createCampo = "CREATE TABLE campo(" +
                "id INTEGER PRIMARY KEY," +
                "cam_nombre TEXT," +
                "cam_ubi_id INTEGER," +
                "cam_usr_id INTEGER," +
                "cam_fecha_alta STRING)";
        db.execSQL(createCampo);
        //endregion

        //Region SCL
        String createScl = "CREATE TABLE sentinel_captura_lote(" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "scl_lote_id INTEGER," +
                "scl_date STRING," +
                "scl_time STRING," +
                "scl_cloud REAL," +
                "scl_cloud_setting INTEGER, " +
                "scl_datetime_created STRING)";
        // Only this table and lluvia use AUTOINCREMENT. SQLite records their highest id in
        // sqlite_sequence, and a DELETE FROM does not reset it. If rows 1 to 5 are deleted, the
        // next insert still gets 6.
        db.execSQL(createScl);
        //endregion

        //Region LLUVIA
        String createLluvia = "CREATE TABLE lluvia(" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "llu_cam_id INTEGER," +
                "llu_registro_mm INTEGER," +
                "llu_estado INTEGER," +
                "img_fecha_alta STRING)";
        db.execSQL(createLluvia);
        //endregion

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // The framework calls this only when the stored version is lower than DATABASE_VERSION.
        // Nothing is migrated: each table onCreate makes is dropped and rebuilt empty, so all
        // stored rows are lost.
        if (oldVersion != newVersion) {
            /*Existe un cambio en la estructura*/
            db.execSQL("DROP TABLE IF EXISTS tmp");
            db.execSQL("DROP TABLE IF EXISTS ajuste");
            db.execSQL("DROP TABLE IF EXISTS campo");
            db.execSQL("DROP TABLE IF EXISTS capa");
            db.execSQL("DROP TABLE IF EXISTS imagen");
            db.execSQL("DROP TABLE IF EXISTS capa_tipo");
            db.execSQL("DROP TABLE IF EXISTS cultivo");
            db.execSQL("DROP TABLE IF EXISTS incidencia");
            db.execSQL("DROP TABLE IF EXISTS incidencia_tipo");
            db.execSQL("DROP TABLE IF EXISTS lote");
            db.execSQL("DROP TABLE IF EXISTS ubicacion");
            db.execSQL("DROP TABLE IF EXISTS notificacion");
            db.execSQL("DROP TABLE IF EXISTS incidencia_incidencia_tipo");
            db.execSQL("DROP TABLE IF EXISTS poligono");
            db.execSQL("DROP TABLE IF EXISTS evalscript");
            db.execSQL("DROP TABLE IF EXISTS sentinel_captura_lote");
            db.execSQL("DROP TABLE IF EXISTS lluvia");

            // This reruns the full creation script. Any table added to onCreate must also get a
            // DROP line above, or the rebuild fails with "table already exists".
            onCreate(db);
        }
    }

    /**
     * Empties the data tables inside one transaction. When borrarArchivos is true it also deletes
     * the KML, Sentinel and Imagen folders, empties tmp, ajuste and sentinel_captura_lote, and
     * logs the user out. Any exception is logged and swallowed, and the transaction then rolls
     * back every DELETE. Files already deleted stay deleted, and the caller gets no signal either
     * way.
     */
    public void eliminarTodo(boolean borrarArchivos) {

        SQLiteDatabase db = this.getWritableDatabase();

        db.beginTransaction();

        try {
            db.execSQL("DELETE FROM notificacion");
            db.execSQL("DELETE FROM incidencia");
            db.execSQL("DELETE FROM " + CultivoController.CULTIVO);
            db.execSQL("DELETE FROM incidencia_tipo");
            db.execSQL("DELETE FROM ubicacion");
            db.execSQL("DELETE FROM campo");
            db.execSQL("DELETE FROM lote");
            db.execSQL("DELETE FROM capa");
            db.execSQL("DELETE FROM " + ImagenController.IMAGEN);
            db.execSQL("DELETE FROM capa_tipo");
            db.execSQL("DELETE FROM incidencia_incidencia_tipo");
            db.execSQL("DELETE FROM " + EvalscriptController.EVALSCRIPT);
            db.execSQL("DELETE FROM poligono");
            db.execSQL("DELETE FROM lluvia");

            if (borrarArchivos) {
                /*Borrado de archivos*/
                File file = new File(Helper.getExternalStorageDirectory(context) + "KML");
                if (file.exists()) {
                    if (file.isDirectory()) {
                        // Only direct entries are deleted. File.delete fails on a non-empty
                        // subdirectory, which then also keeps the folder itself, and every delete
                        // result is ignored.
                        File[] filesD = file.listFiles();

                        for (File tmp : filesD) {
                            tmp.delete();
                        }
                        file.delete();
                    }
                }

                file = new File(Helper.getExternalStorageDirectory(context) + "Sentinel");
                if (file.exists()) {
                    if (file.isDirectory()) {
                        File[] filesD = file.listFiles();

                        for (File tmp : filesD) {
                            tmp.delete();
                        }
                        file.delete();
                    }
                }

                file = new File(Helper.getExternalStorageDirectory(context) + "Imagen");
                if (file.exists()) {
                    if (file.isDirectory()) {
                        File[] filesD = file.listFiles();

                        for (File tmp : filesD) {
                            tmp.delete();
                        }
                        file.delete();
                    }
                }

                // These three tables are cleared only on the file-deleting path, so a call with
                // false keeps the rows in tmp, ajuste and sentinel_captura_lote.
                db.delete("tmp",null,null);
                db.delete("ajuste",null,null);
                db.delete("sentinel_captura_lote",null,null);

                // This runs before setTransactionSuccessful. If logout throws, every delete in
                // this call rolls back, but the folders are already gone.
                SessionManager.logoutUser();
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.getStackTrace();
            Helper.log("Error BD","Error eliminando todos los registros de la base de datos");
        } finally {
            db.endTransaction();
        }
    }
}
