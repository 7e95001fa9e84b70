/*
 * Keeps one process-wide SQLiteOpenHelper and its writable database for a local SQLite file,
 * seeding the file from a same-named asset when the file does not yet exist. On the first call,
 * getInstance runs initialize, which checks the database path, copies the asset if needed, then
 * builds the helper and stores the writable database in a static field that getDatabase returns.
 * Later calls return that same instance whatever name is passed. SQLiteOpenHelper runs onCreate or
 * onUpgrade depending on the version it finds in the file, so a copied asset with an older version
 * goes through onUpgrade. onUpgrade creates driver_broadcast if absent and adds any missing column
 * to long_distance_calculation.
 */
package com.milerex.bgloc.daltavelDataAccess;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.milerex.bgloc.daltavelUtils.ccrSettings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DatabaseHelper extends SQLiteOpenHelper {
    private static final String TAG = "DatabaseHelper";

    // All Static variables
    // Database Version
    private static final int DATABASE_VERSION = ccrSettings.LOCAL_DB_VERSION;

    /**
     * Set by the first initialize call and returned by every later getInstance call.
     */
    private static DatabaseHelper instance;

    /**
     * The writable database opened together with instance and handed out by getDatabase.
     */
    private static SQLiteDatabase sqliteDb;

    private Context context;

    // DB path holder
    private static String DB_PATH = "";
    private static String DB_PATH_PREFIX = "/data/data/";
    private static String DB_PATH_SUFFIX = "/databases/";

    public DatabaseHelper(Context context, String name,
                                   SQLiteDatabase.CursorFactory factory, int version) {

        // The superclass constructor only records the name and version; the file is opened later
        // by getWritableDatabase.
        super(context, name, factory, version);
        this.context = context;
        Log.i(TAG, "Create or Open Database : " + name);
    }

    private static void initialize(Context ctx, String dbname) {
        // Only the first call does any work, and later calls ignore dbname, so a second name still
        // gets the first database.
        if (instance==null) {
            // The asset is copied before the helper opens the file, so SQLiteOpenHelper finds the
            // seeded file rather than creating an empty one.
            if (!checkDatabase(ctx,dbname)) {
                try {
                    copyDatabase(ctx,dbname);
                }
                catch(Exception e) {
                    Log.e(TAG,"Database does not exists and there is no copy of database in asset directory");
                    // A copy that failed partway leaves no file to be taken for the database.
                    ctx.getDatabasePath(dbname).delete();
                }
            }

            Log.i(TAG, "Creating database instance ....");
            instance = new DatabaseHelper(ctx,dbname,null,DATABASE_VERSION);
            // getWritableDatabase creates or opens the file and runs onCreate or onUpgrade as
            // needed before it returns.
            sqliteDb=instance.getWritableDatabase();
            Log.i(TAG, "Database instance created!");
        }
    }

    public static final DatabaseHelper getInstance(Context ctx, String dbname) {
        initialize(ctx, dbname);
        return instance;
    }


    /**
     * Returns null until getInstance has run.
     */
    public SQLiteDatabase getDatabase() {
        return sqliteDb;
    }
    /**
     * Copies database from asset location and copies to target location from where it can be open using database helper and SQLite database.
     * */
    public void copyDatabase(String dbname) throws IOException{
        copyDatabase(context,dbname);
    }


    /**
     * The asset must have the same name as the database; AssetManager.open throws IOException when
     * it is absent, and initialize catches that exception.
     */
    private static void copyDatabase(Context ctx, String dbname)
            throws IOException {

        // Open your local db as the input stream
        InputStream myInput = ctx.getAssets().open(dbname);

        String targetPath = getDatabasePath(ctx,dbname);

        // The target is the file Context.getDatabasePath names, the one checkDatabase and
        // SQLiteOpenHelper open.
        String dbDirectory = new File(targetPath).getParent();
        File dbdir = new File(dbDirectory);
        // Only the last directory level is created.
        if(!dbdir.exists()) {
            dbdir.mkdir();
        }
        Log.i(TAG, "Copying local database into : " + targetPath);
        // Open the empty db as the output stream
        OutputStream myOutput = new FileOutputStream(targetPath);

        // Transfer bytes from the input file to the output file
        byte[] buffer = new byte[1024];
        int length;
        // Copies the asset in chunks of up to 1024 bytes until read returns -1 at its end.
        while ((length = myInput.read(buffer)) > 0) {
            myOutput.write(buffer, 0, length);
        }

        // Close the streams
        myOutput.flush();
        myOutput.close();
        myInput.close();

        Log.i(TAG, "Database ("+ dbname +") copied successfully!");
    }

    public boolean checkDatabase(String dbname) {
        return checkDatabase(context,dbname);
    }

    /**
     * Check if the database file already exists.
     * @return true if it exists, false if it doesn't
     */
    private static boolean checkDatabase(Context ctx, String dbname) {
        // Only the file's existence is checked, so a file of any content counts as present and is
        // never re-copied.
        return ctx.getDatabasePath(dbname).exists();
    }

    public String getDatabasePath(String dbname) {
        return getDatabasePath(context,dbname);
    }

    private static String getDatabasePath(Context ctx, String dbname) {
        // Also stores the computed path in the static DB_PATH, replacing any earlier value.
        DB_PATH = ctx.getDatabasePath(dbname).getPath();
        return DB_PATH;
    }


    @Override
    public void onCreate(SQLiteDatabase db) {
        // IF NOT EXISTS keeps a file that already has these tables, such as a copied asset, from
        // failing here.
        String CREATE_LONGDISTANCE_TABLE = "CREATE TABLE IF NOT EXISTS long_distance_calculation ( id INTEGER PRIMARY KEY AUTOINCREMENT, bookingid INTEGER, fromlat REAL, fromlong REAL, tolat REAL, tolong REAL, distance REAL, mode TEXT, currentdt TEXT, apsid INTEGER, kmAccordingToTime REAL )";

        String CREATE_BROADCAST_TABLE = "CREATE TABLE IF NOT EXISTS driver_broadcast ( id INTEGER PRIMARY KEY AUTOINCREMENT, bookingid INTEGER, title TEXT, body TEXT, datetime TEXT )";
        db.execSQL(CREATE_LONGDISTANCE_TABLE);
        db.execSQL(CREATE_BROADCAST_TABLE);

        Log.i(TAG, "OnCreate :: Called ");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        String CREATE_LONGDISTANCE_TABLE = "CREATE TABLE IF NOT EXISTS long_distance_calculation ( id INTEGER AUTOINCREMENT, bookingid INTEGER, fromlat REAL, fromlong REAL, tolat REAL, tolong REAL, distance REAL, mode TEXT, currentdt TEXT, apsid INTEGER, kmAccordingToTime REAL )";
        Log.e("query=", CREATE_LONGDISTANCE_TABLE);
        String CREATE_BROADCAST_TABLE = "CREATE TABLE IF NOT EXISTS driver_broadcast ( id INTEGER PRIMARY KEY AUTOINCREMENT, bookingid INTEGER, title TEXT, body TEXT, datetime TEXT )";
        // Creates driver_broadcast when the file being upgraded does not have it.
        db.execSQL(CREATE_BROADCAST_TABLE);
        // Each column is added only when it is missing, so the upgrade can run on older files
        // without duplicate-column errors. long_distance_calculation must already exist; otherwise
        // isFieldExist returns false and the ALTER throws.
        if (!isFieldExist(db, "long_distance_calculation", "currentdt")) {
           db.execSQL("ALTER TABLE long_distance_calculation ADD COLUMN currentdt TEXT");
        }
        if (!isFieldExist(db, "long_distance_calculation", "apsid")) {
            db.execSQL("ALTER TABLE long_distance_calculation ADD COLUMN apsid INTEGER");
        }
        if (!isFieldExist(db, "long_distance_calculation", "kmAccordingToTime")) {
            db.execSQL("ALTER TABLE long_distance_calculation ADD COLUMN kmAccordingToTime REAL");
        }


        Log.i(TAG, "OnCreate :: Upgrade ");
    }
    public boolean isFieldExist(SQLiteDatabase db, String table, String field) {
        Cursor cursor = null;
        boolean exist = false;
        try {
            // The query asks for at most one row, and the cursor still carries the column names
            // when the table is empty, so the check works on empty tables.
            cursor = db.rawQuery("Select * from " + table + " limit 1", null);
            exist = (cursor.getColumnIndex(field) != -1);
        } catch (Exception e) {
            // Just ignore, return false
        } finally {
            if (null != cursor) try {
                cursor.close();
            } catch (Exception ignore) { }
        }
        return exist;
    }
}
