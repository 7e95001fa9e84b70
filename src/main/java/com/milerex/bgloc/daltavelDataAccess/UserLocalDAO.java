/*
 * Keeps a driver profile in the "user" table of the local SQLite database "ccrdb", which it
 * reaches through the shared DatabaseHelper instance. saveUser inserts a row, getUserInfo turns
 * the table back into a DriverProfileModel, and isRegistered counts the rows. Each method first
 * fetches the database handle from the helper again when the ccrDB field is null. getUserInfo and
 * isRegistered each reset the one cursor field, fill it with a new query and close it after
 * reading.
 */
package com.milerex.bgloc.daltavelDataAccess;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.milerex.bgloc.daltavelModels.DriverProfileModel;

public class UserLocalDAO {

    /**
     * Taken from the helper in the constructor; every method checks it for null and asks the
     * helper again before touching the table.
     */
    private SQLiteDatabase ccrDB;
    private Context context;
    /**
     * Shared by getUserInfo and isRegistered; neither method relies on what the other left here,
     * since each sets it to null first.
     */
    private Cursor cursor;
    private DatabaseHelper dbHelper;

    private final static String TABLE_USER = "user";

    public UserLocalDAO(final Context context) {
        this.context = context;

        this.dbHelper = DatabaseHelper.getInstance(this.context, "ccrdb");
        ccrDB = dbHelper.getDatabase();
        cursor = null;
    }

    /**
     * Each call performs one plain insert, and nothing here updates or deletes earlier rows, so
     * two calls can leave two rows and isRegistered would then report 2. Returns 1 when the insert
     * yields a row id and -1 when it returns -1 or throws.
     */
    public int saveUser(final String drivercode, final String driverId, final String name , final String addr, final String altmob, final String mobile, final String imno , final String panno,final String dlno, final String dlexpdate,final String imgurl,final String vehicleName,final String vehicleNo) {
        long exec = -1;
        int result = 0;

        try {
            ContentValues cv = new ContentValues();
            cv.put("drivercode", drivercode);
            cv.put("driverID", driverId);
            cv.put("name", name);
            cv.put("addr", addr);
            cv.put("altmob", altmob);
            cv.put("mobile", mobile);
            cv.put("imno", imno);
            cv.put("panno", panno);
            cv.put("dlno", dlno);
            cv.put("dlexpdate", dlexpdate);
            cv.put("imgurl", imgurl);
            cv.put("VehicleName", vehicleName);
            cv.put("VehicleNo", vehicleNo);
            if (ccrDB == null) {
                ccrDB = dbHelper.getDatabase();
            }

            exec = ccrDB.insert(TABLE_USER, null, cv);

        } catch (final Exception ex) {
            result = 0;
            exec = -1;
        }

        if (exec == -1) {
            result = -1;
        } else {
            result = 1;
        }
        return result;
    }

    /**
     * Walks every row and builds a new model per row, so only the last row's values are returned.
     * Only six columns are copied: name, mobile, imgurl, driverId, VehicleName and VehicleNo. The
     * other columns saveUser writes are not read back and stay null in the model. Returns null
     * when the table is empty or any step throws.
     */
    public DriverProfileModel getUserInfo() {
        cursor = null;
        DriverProfileModel driverProfileDataModel=null;
        try {
            if (ccrDB == null) {
                ccrDB = dbHelper.getDatabase();
            }
            final String SQL = "select  * from "+TABLE_USER +" ";

            cursor = ccrDB
                    .rawQuery(SQL, null);

            if (cursor != null) {
                // On an empty result moveToFirst finds no row and isAfterLast is already true, so
                // the loop never runs and the method returns null.
                cursor.moveToFirst();

                // the last row wins
                while (!cursor.isAfterLast()) {
                    driverProfileDataModel =new DriverProfileModel();


                    driverProfileDataModel.setName(cursor.getString(cursor
                            .getColumnIndex("name")));
                    driverProfileDataModel.setMobileNo(cursor.getString(cursor
                            .getColumnIndex("mobile")));
                    driverProfileDataModel.setDriverImages(cursor.getString(cursor
                            .getColumnIndex("imgurl")));
                    driverProfileDataModel.setDriverID(cursor.getString(cursor
                            .getColumnIndex("driverId")));
                    driverProfileDataModel.setVehicleName(cursor.getString(cursor
                            .getColumnIndex("VehicleName")));
                    driverProfileDataModel.setVehicleNo(cursor.getString(cursor
                            .getColumnIndex("VehicleNo")));

                    cursor.moveToNext();
                }
                cursor.close();

            }
        } catch (final Exception ex) {

        }
        return driverProfileDataModel;
    }



    /**
     * Returns the row count of the user table, for example 1 after one successful saveUser.
     * Returns 0 when the table is empty or the query throws.
     */
    public int isRegistered() {
        cursor = null;
        int result = 0;
        try {
            if (ccrDB == null) {
                ccrDB = dbHelper.getDatabase();
            }
            final String  SQL = "select * from "+TABLE_USER +"  ";

            cursor = ccrDB
                    .rawQuery(SQL, null);
            if (cursor != null) {
                result = cursor.getCount();
                cursor.close();
            }


        } catch (final Exception ex) {

        }

        return result;
    }
}
