/*
 * Stores and reads trip data in a local SQLite database. It keeps periodic GPS fixes in
 * periodicLocation, computed legs in long_distance_calculation and broadcast messages in
 * driver_broadcast, and it also updates per-trip fields in a booking table. Location rows are
 * inserted with isSync 0 and read back as JSON arrays with short keys. setLocationSyncSuccess then
 * flags an acknowledged id range with isSync 1, and the delete methods that filter on isSync=1
 * remove those rows. All methods share one SQLiteDatabase handle, reopened from DatabaseHelper
 * when it is null, and one Cursor field that every query overwrites, so overlapping queries on one
 * instance replace each other's cursor. Most methods catch exceptions and report failure as 0, -1,
 * false, null or an empty result rather than throwing.
 */
package com.milerex.bgloc.daltavelDataAccess;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.milerex.bgloc.daltavelModels.BookingDataModel;
import com.milerex.bgloc.daltavelModels.LocationModel;
import com.milerex.bgloc.daltavelModels.LongDistanceCalculationData;
import com.milerex.bgloc.daltavelModels.ResultModel;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class LocationData {
    /**
     * Database handle obtained in the constructor; most methods reopen it from dbHelper when it is
     * null before touching a table.
     */
    private SQLiteDatabase ccrDB;
    private DatabaseHelper dbHelper;
    /**
     * A single cursor reused by every query method; each method sets it to null first and assigns
     * its own query result.
     */
    private Cursor cursor;
    private Context context;
    private static final String TABLE_LOCATION = "periodicLocation";
    private static final String TABLE_LONG_DISTANCE = "long_distance_calculation";
    private static final String TABLE_DRIVER_LOG = "driver_broadcast";

    /**
     * Obtains a DatabaseHelper for the database named "ccrdb" and caches its SQLiteDatabase, so no
     * other setup call is needed before the other methods.
     */
    public LocationData(Context context) {
        this.context = context;
        dbHelper = dbHelper.getInstance(this.context, "ccrdb");
        ccrDB = dbHelper.getDatabase();
        cursor = null;

    }

    /**
     * Returns the new row id as an int. It returns 0 when an exception was swallowed before or
     * during the insert, and -1 when insert itself reports failure. For example, an insert that
     * yields row 57 returns 57.
     */
    public int saveTrackingLocation(LocationModel location) {
        int returnId = 0;
        long returnval = 0;

        try {
            ContentValues values = new ContentValues();

            values.put("lat", location.lat);
            values.put("lng", location.lng);
            values.put("distance", location.dist);
            values.put("creationDate", location.getCreationDate());
            // apiDistance starts at 0 and is later overwritten by setLocationSyncSuccess for the
            // last row of an acknowledged range.
            values.put("apiDistance", 0);
            values.put("speed", location.getSpeed());
            values.put("accuracy", location.accuracy);
            values.put("altitude", location.altitude);

            values.put("bearing", location.getBearing());
            values.put("getExtras", location.getExtra());
            values.put("provider", location.getProvider());
            values.put("Time", location.getTime());
            values.put("journeystatus", location.getJourneyStatus());
            // Every new fix starts unsynced; the JSON readers select isSync=0 rows, and the
            // sync-success delete methods skip a row until it is set to 1.
            values.put("isSync", "0");
            values.put("bookingid", location.getBookingID());
            values.put("startkm", location.getStartKM());

            if (ccrDB == null)
                ccrDB = dbHelper.getDatabase();
            // Inserting Row
            returnval = ccrDB.insert(TABLE_LOCATION, null, values);
        }

        catch (Exception e) {
        }

        // A zero here means the try block failed before insert assigned a value, so the method's 0
        // result marks that case.
        if (returnval != 0) {
            returnId = (int) returnval;
        }

        return returnId;

    }


    /**
     * Records one computed leg between two coordinates. The result is only a success flag:
     * insert's -1 failure becomes -1, and any real row id becomes 1, so the caller never receives
     * the id. This method has no try block, so unexpected exceptions reach the caller.
     */
    public int saveLongDistance(int bookingId,double fromLat,double fromLon,double toLat,double toLong,double distance,String mode, String currentDtandTime, int appsId, long kmAccordingToTime) {
        int returnId = -1;
        // Unlike the null-checked methods, this always fetches the database from the helper before
        // inserting.
        ccrDB = dbHelper.getDatabase();

        ContentValues initialValues = new ContentValues();
        initialValues.put("bookingid", bookingId);
        initialValues.put("fromlat", fromLat);
        initialValues.put("fromlong", fromLon);
        initialValues.put("tolat", toLat);
        initialValues.put("tolong", toLong);
        initialValues.put("distance", distance);
        initialValues.put("mode", mode);
        initialValues.put("currentdt", currentDtandTime);
        initialValues.put("apsid", appsId);
        initialValues.put("kmAccordingToTime", kmAccordingToTime);

        returnId = (int) ccrDB.insert(TABLE_LONG_DISTANCE, null, initialValues);

        if (returnId != -1) {

            return 1;
        } else
            return -1;


    }

    /**
     * Appends one broadcast message for a booking and returns 1 if the insert produced a row or -1
     * if insert reported failure. Like saveLongDistance, it does not catch exceptions.
     */
    public int saveDriverBroadcast(int bookingId, String title, String body, String datetime) {

        int returnId = -1;
        ccrDB = dbHelper.getDatabase();

        ContentValues initialValues = new ContentValues();
        initialValues.put("bookingid", bookingId);
        initialValues.put("title", title);
        initialValues.put("body", body);
        initialValues.put("datetime", datetime);

        returnId = (int) ccrDB.insert(TABLE_DRIVER_LOG, null, initialValues);

        if (returnId != -1) {

            return 1;
        } else
            return -1;
    }

    /**
     * Rebuilds every long-distance leg of one booking in id order. Columns are read by position,
     * so positions 1 to 10 must keep matching the table's column order. If a column is added or
     * reordered in the schema, these setters receive the wrong values.
     */
    public ArrayList<LongDistanceCalculationData> getLongDistanceCalculation(String BookingId)
    {
        ArrayList<LongDistanceCalculationData> toSendDataList = new ArrayList<LongDistanceCalculationData>();
        String sql = "select  * from " + TABLE_LONG_DISTANCE + " where bookingid=? order by id   ";
        cursor = null;

        if (ccrDB == null)
            ccrDB = dbHelper.getDatabase();
        cursor = ccrDB.rawQuery(sql, new String[]{BookingId});
        Log.e("sql=", cursor.toString());
        if (cursor != null) {
            LongDistanceCalculationData longDistanceCalculationData;
            while (cursor.moveToNext()) {
                longDistanceCalculationData = new LongDistanceCalculationData();
                // Column 0 is not mapped onto the model; it is read only for the log line at the
                // end of each iteration.
                String firstColumn = cursor.getString(0);

                longDistanceCalculationData.setBookingId(cursor.getInt(1));
                longDistanceCalculationData.setFromLat(cursor.getDouble(2));
                longDistanceCalculationData.setFromLong(cursor.getDouble(3));
                longDistanceCalculationData.setToLat(cursor.getDouble(4));
                longDistanceCalculationData.setToLong(cursor.getDouble(5));
                longDistanceCalculationData.setDistance(cursor.getDouble(6));
                longDistanceCalculationData.setMode(cursor.getString(7));
                longDistanceCalculationData.setCurrentDateandTime(cursor.getString(8));
                longDistanceCalculationData.setAppsid(cursor.getInt(9));
                // The value was stored from a long but is read back with getInt.
                longDistanceCalculationData.setKmAccordingToTime(cursor.getInt(10));

                toSendDataList.add(longDistanceCalculationData);
                Log.e("cursore val=", firstColumn);
            }
            cursor.close();
        }

        return toSendDataList;
    }



    /**
     * Returns lat, lng, distance and journeystatus of a booking's fixes in id order. When
     * journeyMode is empty, all of the booking's rows are returned. Otherwise the match is by
     * substring, so "Start" also selects "Started". A null journeyMode is not equal to "", so it
     * goes through the LIKE branch as the pattern "%null%".
     */
    public ArrayList<LocationModel> getLocationCompleted(String bookingId, String journeyMode) {
        ArrayList<LocationModel> toSendDataList = new ArrayList<LocationModel>();
        String currentDate = DateFormat.getDateTimeInstance().format(
                new Date());
        String sql;
        String[] args;
        if (!"".equals(journeyMode)) {
            sql = "select  * from " + TABLE_LOCATION
                    + " where bookingid=? and journeystatus like ? order by id";
            args = new String[]{bookingId, "%" + journeyMode + "%"};
        } else {
            sql = "select  * from " + TABLE_LOCATION
                    + " where bookingid=? order by id";
            args = new String[]{bookingId};
        }

        System.out.println("sql " + sql);

        cursor = null;
        try {
            if (ccrDB == null)
                ccrDB = dbHelper.getDatabase();
            cursor = ccrDB.rawQuery(sql, args);
            LocationModel locationModel;
            if (cursor != null) {
                // moveToFirst on an empty result leaves the cursor after the last row, so the loop
                // below does not run and an empty list is returned.
                cursor.moveToFirst();
                while (cursor.isAfterLast() == false) {
                    locationModel = new LocationModel();

                    locationModel.setLat(cursor.getString(cursor
                            .getColumnIndex("lat")));
                    locationModel.setLng(cursor.getString(cursor
                            .getColumnIndex("lng")));
                    locationModel.setDist(cursor.getString(cursor
                            .getColumnIndex("distance")));
                    locationModel.setJourneyStatus(cursor.getString(cursor
                            .getColumnIndex("journeystatus")));
                    toSendDataList.add(locationModel);
                    System.out.println("journeystatus "
                            + cursor.getString(cursor
                            .getColumnIndex("journeystatus")));
                    cursor.moveToNext();
                }
                cursor.close();
            }
        } catch (Exception e) {
        }

        return toSendDataList;
    }


    /**
     * Returns the latest stored location of the given booking as a JSON array.
     */

    public JSONArray getJsonLastLocationLocal(String bookingid) {
        String currentDate = DateFormat.getDateTimeInstance().format(
                new Date());

        JSONObject jsonobject = new JSONObject();

        JSONArray toSendDataArray = new JSONArray();

        String sql = "select  * from " + TABLE_LOCATION
                + " where bookingid=? and id = (SELECT MAX(ID) FROM " + TABLE_LOCATION
                + " where bookingid=?) order by id   ";


        cursor = null;
        try {
            if (ccrDB == null)
                ccrDB = dbHelper.getDatabase();
            cursor = ccrDB.rawQuery(sql, new String[]{bookingid, bookingid});
            if (cursor != null) {

                cursor.moveToFirst();
                while (cursor.isAfterLast() == false) {
                    // Each row becomes one JSON object whose keys are short codes, with every
                    // value read as a string. The same key set is built by getLastLocation and
                    // both getJsonLocationLocal methods, so a key change here must be made in all
                    // four.
                    Map<String, String> hm = new LinkedHashMap<String, String>();

                    hm.put("Lng", cursor.getString(cursor
                            .getColumnIndex("lng")));

                    hm.put("Spd", cursor.getString(cursor
                            .getColumnIndex("speed")));

                    hm.put("Dis", cursor.getString(cursor
                            .getColumnIndex("distance")));

                    hm.put("Brg", cursor.getString(cursor
                            .getColumnIndex("bearing")));

                    hm.put("Time", cursor.getString(cursor
                            .getColumnIndex("Time")));

                    hm.put("Alt", cursor.getString(cursor
                            .getColumnIndex("altitude")));

                    hm.put("journeyStatus", cursor.getString(cursor
                            .getColumnIndex("journeystatus")));

                    hm.put("Ext", cursor.getString(cursor
                            .getColumnIndex("getExtras")));

                    hm.put("Pvd", cursor.getString(cursor
                            .getColumnIndex("provider")));

                    hm.put("Acr", cursor.getString(cursor
                            .getColumnIndex("accuracy")));

                    hm.put("Lat", cursor.getString(cursor
                            .getColumnIndex("lat")));

                    hm.put("Id", cursor.getString(cursor
                            .getColumnIndex("id")));

                    hm.put("Crd", cursor.getString(cursor
                            .getColumnIndex("creationDate")));


                    toSendDataArray.put(new JSONObject(hm));
                    cursor.moveToNext();
                }

                // jsonobject is built but not returned; the method returns only the array.
                jsonobject.put("Track", toSendDataArray);
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();

        }

        return toSendDataArray;
    }


    /**
     * Produces the same single-element or empty array as getJsonLastLocationLocal, but selects the
     * newest row by sorting ids in descending order with LIMIT 1 instead of a MAX subquery.
     */
    public JSONArray getLastLocation(String bookingid) {
        JSONObject jsonobject = new JSONObject();
        JSONArray toSendDataArray = new JSONArray();
        String sql = "select  * from " + TABLE_LOCATION
                + " where bookingid=? order by id desc LIMIT 1  ";
        cursor = null;
        try {
            if (ccrDB == null)
                ccrDB = dbHelper.getDatabase();
            cursor = ccrDB.rawQuery(sql, new String[]{bookingid});
            if (cursor != null) {

                cursor.moveToFirst();
                while (cursor.isAfterLast() == false) {
                    Map<String, String> hm = new LinkedHashMap<String, String>();

                    hm.put("Lng", cursor.getString(cursor
                            .getColumnIndex("lng")));

                    hm.put("Spd", cursor.getString(cursor
                            .getColumnIndex("speed")));

                    hm.put("Dis", cursor.getString(cursor
                            .getColumnIndex("distance")));

                    hm.put("Brg", cursor.getString(cursor
                            .getColumnIndex("bearing")));

                    hm.put("Time", cursor.getString(cursor
                            .getColumnIndex("Time")));

                    hm.put("Alt", cursor.getString(cursor
                            .getColumnIndex("altitude")));

                    hm.put("journeyStatus", cursor.getString(cursor
                            .getColumnIndex("journeystatus")));

                    hm.put("Ext", cursor.getString(cursor
                            .getColumnIndex("getExtras")));

                    hm.put("Pvd", cursor.getString(cursor
                            .getColumnIndex("provider")));

                    hm.put("Acr", cursor.getString(cursor
                            .getColumnIndex("accuracy")));

                    hm.put("Lat", cursor.getString(cursor
                            .getColumnIndex("lat")));

                    hm.put("Id", cursor.getString(cursor
                            .getColumnIndex("id")));

                    hm.put("Crd", cursor.getString(cursor
                            .getColumnIndex("creationDate")));


                    toSendDataArray.put(new JSONObject(hm));
                    cursor.moveToNext();
                }

                jsonobject.put("Track", toSendDataArray);
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();

        }

        return toSendDataArray;
    }

    /**
     * Returns the startkm column of the booking's newest location row. It returns null when the
     * booking has no rows or when an exception occurs.
     */
    public String getFinalDistance(int bookingId) {
        String sql = "select  * from " + TABLE_LOCATION
                + " where bookingid=" + bookingId + " order by id desc LIMIT 1  ";
        String startkm = null;
        cursor = null;
        try {
            if (ccrDB == null)
                ccrDB = dbHelper.getDatabase();
            cursor = ccrDB.rawQuery(sql, null);

            if (cursor.moveToFirst()) {
                startkm = cursor.getString(cursor
                        .getColumnIndex("startkm"));
            }
            cursor.close();

        } catch (Exception e) {
            e.printStackTrace();

        }
        return startkm;
    }

    /**
     * Get total number of location rows not yet synced
     */
    public int getRowCount() {
        // Counts unsynced fixes across all bookings by loading the matching rows and reading the
        // cursor's row count. Any exception makes the method return 0.
        String sql = "select * from " + TABLE_LOCATION + " where isSync=0  ";

        cursor = null;
        try {
            if (ccrDB == null)
            {
                ccrDB = dbHelper.getDatabase();
            }

            cursor = ccrDB.rawQuery(sql, null);

            int count = cursor.getCount();
            cursor.close();
            return count;
        } catch (Exception e) {
            e.printStackTrace();

        }


        return 0;
    }
    /**
     * Sets the journey status of the most recently stored location row.
     */

    public int setjourneystatus(String journeystatus)
    {
        String sql = "update " + TABLE_LOCATION
                + " set journeystatus= ?"
                + " where id in (select id from " + TABLE_LOCATION + "  order by id desc LIMIT 1) ";
        cursor = null;
        try {
            if (ccrDB == null)
            {
                ccrDB = dbHelper.getDatabase();
            }

            cursor = ccrDB.rawQuery(sql, new String[]{journeystatus});

            int count = cursor.getCount();
            cursor.close();
            return count;
        } catch (Exception e) {
            e.printStackTrace();

        }


        return 0;
    }

    /**
     * A null startKm returns false without touching the database. For every update method in this
     * class, true means execSQL completed without an exception; execSQL does not report how many
     * rows matched, so a bookingId with no booking row still yields true.
     */
    public boolean updateStartKm(String startKm, String bookingId) {
        boolean isSuccess = false;
        if (startKm != null) {
            try {
                if (ccrDB == null)
                {
                    ccrDB = dbHelper.getDatabase();
                }

                String sql = "update booking set startkm= ? where BookingId=? ";

                ccrDB.execSQL(sql, new Object[]{startKm, bookingId});
                isSuccess = true;
            } catch (Exception e) {
            }
        }
        return isSuccess;
    }

    /**
     * Writes endkm and WaitingTime in one statement. The booking lookup then runs after the
     * update. A bookingId that Integer.parseInt rejects throws inside the try, so the method
     * returns false even though the update has already been applied.
     */
    public boolean updateEndKm(String endKm, String bookingId,
                               String waitingTime) {
        boolean isSuccess = false;
        if (endKm != null) {
            try {
                if (ccrDB == null)
                {
                    ccrDB = dbHelper.getDatabase();
                }
                String sql = "update booking set endkm=?, WaitingTime=? where BookingId=?";
                // waitingTime is already a String, so String.valueOf passes a non-null value
                // through unchanged and turns null into the text "null".
                ccrDB.execSQL(sql, new Object[]{endKm, String.valueOf(waitingTime), bookingId});

                BookingLocalDao _bookingLocalDao = new BookingLocalDao(context);
                BookingDataModel bModel = new BookingDataModel();
                bModel = _bookingLocalDao.getBooking(Integer.parseInt(bookingId));


                isSuccess = true;
            } catch (Exception e) {
            }
        }
        return isSuccess;
    }

    /**
     * Sets SubmitStatus back to '0' for one booking. There is no null guard, so only an exception
     * makes this return false.
     */
    public boolean updateBookingSubmitStatusOnResending(String bookingId) {
        boolean isSuccess = false;
        try {
            if (ccrDB == null)
            {
                ccrDB = dbHelper.getDatabase();
            }
            String sql = "update booking set SubmitStatus='0' where BookingId=? ";
            ccrDB.execSQL(sql, new Object[]{bookingId});
            isSuccess = true;
        } catch (Exception e) {

        }

        return isSuccess;
    }

    public boolean updateWaitingTime(String bookingId, String waitingTime) {
        boolean isSuccess = false;
        if (waitingTime != null) {
            try {
                if (ccrDB == null)
                {
                    ccrDB = dbHelper.getDatabase();
                }

                String sql = "update booking set WaitingTime=? where BookingId=?";
                ccrDB.execSQL(sql, new Object[]{waitingTime, bookingId});

                isSuccess = true;
            } catch (Exception e) {
            }
        }
        return isSuccess;
    }

    /**
     * The int is bound as its decimal text; for example, 125 is stored as "125".
     */
    public boolean updateDayRiddingTime(String bookingId, int dayRiddingTime) {
        boolean isSuccess = false;
        try {
            if (ccrDB == null)
            {
                ccrDB = dbHelper.getDatabase();
            }

            String sql = "update booking set dayRiddingTime=? where BookingId=?";
            ccrDB.execSQL(sql, new Object[]{String.valueOf(dayRiddingTime), bookingId});

            isSuccess = true;
        } catch (Exception e) {
        }

        return isSuccess;
    }

    /**
     * Same pattern as updateDayRiddingTime, but writes the nightRiddingTime column.
     */
    public boolean updateNghtRiddingTime(String bookingId, int nghtRiddingTime) {
        boolean isSuccess = false;
        try {
            if (ccrDB == null)
            {
                ccrDB = dbHelper.getDatabase();
            }

            String sql = "update booking set nightRiddingTime=? where BookingId=?";
            ccrDB.execSQL(sql, new Object[]{String.valueOf(nghtRiddingTime), bookingId});

            isSuccess = true;
        } catch (Exception e) {
        }

        return isSuccess;
    }

    /**
     * A null nghtWaitingTime leaves the booking untouched and returns false.
     */
    public boolean updateNghtWaitingTime(String bookingId, String nghtWaitingTime) {
        boolean isSuccess = false;
        if (nghtWaitingTime != null) {
            try {
                if (ccrDB == null)
                {
                    ccrDB = dbHelper.getDatabase();
                }
                String sql = "update booking set NghtWaitingTime=? where BookingId=?";
                ccrDB.execSQL(sql, new Object[]{nghtWaitingTime, bookingId});
                isSuccess = true;

            } catch (Exception e) {
            }
        }
        return isSuccess;
    }

    /**
     * Both readings must be non-null; if either is null, neither column is written and the method
     * returns false.
     */
    public boolean updatDayNghtKM(String bookingId, String endKm,
                                  String nightEndKm) {
        boolean isSuccess = false;
        if (endKm != null && nightEndKm != null) {
            try {
                if (ccrDB == null)
                {
                    ccrDB = dbHelper.getDatabase();
                }
                String sql = "update booking set endkm=?,nightEndKm=? where BookingId=?";
                ccrDB.execSQL(sql, new Object[]{endKm, nightEndKm, bookingId});

                isSuccess = true;
            } catch (Exception e) {
            }
        }

        return isSuccess;
    }

    /**
     * There is no null guard here: String.valueOf turns any null address or coordinate into the
     * stored text "null".
     */
    public boolean updateDropAddress(String bookingId, String dropAddress,
                                     String dropLat, String dropLng) {
        boolean isSuccess = false;

        try {
            if (ccrDB == null)
            {
                ccrDB = dbHelper.getDatabase();
            }

            // Values are bound so that quotes in addresses cannot alter the statement
            String sql = "update booking set dropadd=?,DropLat=?,DropLng=?"
                    + " where BookingId=?";
            ccrDB.execSQL(sql, new Object[]{String.valueOf(dropAddress),
                    String.valueOf(dropLat), String.valueOf(dropLng), bookingId});
            isSuccess = true;
        } catch (Exception e) {
        }

        return isSuccess;
    }

    /**
     * Rewrites the drop, pickup and contact fields of one booking in a single statement. Each text
     * argument goes through String.valueOf, so a null is stored as "null". dd_ins is written to
     * the Instructions column.
     */
    public boolean updateDropAddressNew(String bookingId, String dropAddress,
                                        String dropLat, String dropLng, String stopOvers,
                                        String PickupAdd, String bkging_requestType,
                                        String PickupLat, String PickUpLng,
                                        String name, String mobile, String contactExtra,
                                        String dd_ins) {
        boolean isSuccess = false;

        try {
            if (ccrDB == null)
            {
                ccrDB = dbHelper.getDatabase();
            }

            // Values are bound so that quotes in user text cannot alter the statement
            String sql = "update booking set " +
                    "dropadd=?, " +
                    "DropLat=?, " +
                    "DropLng=?, " +
                    "PickupAdd=?, " +
                    "PickupLat=?, " +
                    "PickUpLng=?, " +
                    "Name=?, " +
                    "Mobile=?, " +
                    "Instructions=? " +
                    " where BookingId=?";
            ccrDB.execSQL(sql, new Object[]{String.valueOf(dropAddress),
                    String.valueOf(dropLat), String.valueOf(dropLng),
                    String.valueOf(PickupAdd), String.valueOf(PickupLat),
                    String.valueOf(PickUpLng), String.valueOf(name),
                    String.valueOf(mobile), String.valueOf(dd_ins), bookingId});
            isSuccess = true;
        } catch (Exception e) {
        }

        return isSuccess;
    }

    /**
     * Stores the given start date text for the booking; a null date returns false without an
     * update.
     */
    public boolean updateJaurnayStartTime(String date, String bookingId) {
        boolean isSuccess = false;
        if (date != null) {
            try {
                if (ccrDB == null)
                {
                    ccrDB = dbHelper.getDatabase();
                }
                String sql = "update booking set jaurnayStartDate= ? where BookingId=? ";
                ccrDB.execSQL(sql, new Object[]{date, bookingId});
                isSuccess = true;
            } catch (Exception e) {
            }
        }
        return isSuccess;
    }

    /**
     * Stores the end date text in the same way as updateJaurnayStartTime, using the jaurnayEndDate
     * column.
     */
    public boolean updateJaurnayEndTime(String date, String bookingId) {
        boolean isSuccess = false;
        if (date != null) {
            try {
                if (ccrDB == null)
                {
                    ccrDB = dbHelper.getDatabase();
                }
                String sql = "update booking set jaurnayEndDate= ? where BookingId=? ";

                ccrDB.execSQL(sql, new Object[]{date, bookingId});
                isSuccess = true;
            } catch (Exception e) {
            }
        }
        return isSuccess;
    }

    /**
     * Removes every long-distance leg of one booking; failures are swallowed and nothing is
     * returned.
     */
    public void deleteLongDistanceTableContent(int BookingId) {
        cursor = null;
        try {
            if (ccrDB == null)
                ccrDB = dbHelper.getDatabase();

            ccrDB.execSQL("DELETE FROM "+TABLE_LONG_DISTANCE+" WHERE bookingid ="+BookingId);

        } catch (Exception e) {

        }
    }

    /**
     * Runs the same delete statement as deleteLongDistanceTableContent.
     */
    public void deleteLongDistanceTableContentPerticularId(int BookingId) {
        cursor = null;
        try {
            if (ccrDB == null)
                ccrDB = dbHelper.getDatabase();

            ccrDB.execSQL("DELETE FROM "+TABLE_LONG_DISTANCE+" WHERE bookingid ="+BookingId);

        } catch (Exception e) {

        }
    }


    /**
     * Removes legs by their apsid value rather than by booking, and logs either the success or the
     * caught exception with the id.
     */
    public void deleteLongDistanceTableContentAppsId(int appsid) {
        cursor = null;
        try {
            if (ccrDB == null)
                ccrDB = dbHelper.getDatabase();

            ccrDB.execSQL("DELETE FROM "+TABLE_LONG_DISTANCE+" WHERE apsid =" + appsid);
            Log.d("LongDistance", "Apps Id Deleted Success : " + appsid);

        } catch (Exception e) {
            Log.d("LongDistance", "Apps Id Deleted Error : " + e.toString() + " AppsId : " + appsid);
        }
    }


    /**
     * Removes only the booking's rows already flagged isSync=1, so unsent fixes stay queued. It
     * returns the number of rows deleted, or 0 when none match or an exception occurs.
     */
    public int deleteBookingLocationOnResending(String currentBookingId) {
        int returnval = 0;
        cursor = null;
        try {
            if (ccrDB == null)
                ccrDB = dbHelper.getDatabase();

            returnval = ccrDB.delete(TABLE_LOCATION, "isSync= 1 and bookingId =?",
                    new String[]{currentBookingId});
        } catch (Exception e) {
        }

        return returnval;
    }

    /**
     * Removes all of the booking's fixes whether synced or not, and returns the count deleted.
     */
    public int deleteBookingLocationAll(String currentBookingId) {
        int returnval = 0;
        cursor = null;
        try {
            if (ccrDB == null)
                ccrDB = dbHelper.getDatabase();

            returnval = ccrDB.delete(TABLE_LOCATION, "bookingId =?",
                    new String[]{currentBookingId});
        } catch (Exception e) {
        }

        return returnval;
    }

    /**
     * Apart from the leading space in the where clause, this performs the same delete as
     * deleteBookingLocationAll.
     */
    public int deleteBookingLocationOnResendingComplete(String currentBookingId) {
        int returnval = 0;
        cursor = null;
        try {
            if (ccrDB == null)
                ccrDB = dbHelper.getDatabase();

            returnval = ccrDB.delete(TABLE_LOCATION, " bookingId =?",
                    new String[]{currentBookingId});
        } catch (Exception e) {
        }

        return returnval;
    }


    /**
     * Returns every unsynced fix of the booking in id order, using the same key set as
     * getJsonLastLocationLocal. A booking with no pending rows gives an empty array.
     */
    public JSONArray getJsonLocationLocalAllData(String bookingid) {

        JSONObject jsonobject = new JSONObject();

        JSONArray toSendDataArray = new JSONArray();

        String sql = "select  * from " + TABLE_LOCATION
                + " where isSync=0 AND bookingid=?"
                + " order by id   ";


        cursor = null;
        try {
            if (ccrDB == null)
                ccrDB = dbHelper.getDatabase();
            cursor = ccrDB.rawQuery(sql, new String[]{bookingid});
            if (cursor != null) {

                cursor.moveToFirst();
                while (cursor.isAfterLast() == false) {
                    Map<String, String> hm = new LinkedHashMap<String, String>();

                    hm.put("Lng", cursor.getString(cursor
                            .getColumnIndex("lng")));

                    hm.put("Spd", cursor.getString(cursor
                            .getColumnIndex("speed")));

                    hm.put("Dis", cursor.getString(cursor
                            .getColumnIndex("distance")));

                    hm.put("Brg", cursor.getString(cursor
                            .getColumnIndex("bearing")));

                    hm.put("Time", cursor.getString(cursor
                            .getColumnIndex("Time")));

                    hm.put("Alt", cursor.getString(cursor
                            .getColumnIndex("altitude")));

                    hm.put("journeyStatus", cursor.getString(cursor
                            .getColumnIndex("journeystatus")));

                    hm.put("Ext", cursor.getString(cursor
                            .getColumnIndex("getExtras")));

                    hm.put("Pvd", cursor.getString(cursor
                            .getColumnIndex("provider")));

                    hm.put("Acr", cursor.getString(cursor
                            .getColumnIndex("accuracy")));

                    hm.put("Lat", cursor.getString(cursor
                            .getColumnIndex("lat")));

                    hm.put("Id", cursor.getString(cursor
                            .getColumnIndex("id")));

                    hm.put("Crd", cursor.getString(cursor
                            .getColumnIndex("creationDate")));


                    toSendDataArray.put(new JSONObject(hm));
                    cursor.moveToNext();
                }

                jsonobject.put("Track", toSendDataArray);
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();

        }

        return toSendDataArray;
    }

    /**
     * Returns the booking's unsynced fixes except the booking's newest row. The MAX subquery
     * covers all of the booking's rows, synced or not. For example, with unsynced ids 5, 6 and 7,
     * only 5 and 6 come back. A booking with a single row yields an empty array.
     */
    public JSONArray getJsonLocationLocalExceptLast(String bookingid) {

        JSONObject jsonobject = new JSONObject();

        JSONArray toSendDataArray = new JSONArray();

        String sql = "select  * from " + TABLE_LOCATION
                + " where isSync=0 AND bookingid=? and id != (SELECT MAX(ID) FROM " + TABLE_LOCATION
                + " where bookingid=?) order by id   ";


        cursor = null;
        try {
            if (ccrDB == null)
                ccrDB = dbHelper.getDatabase();
            cursor = ccrDB.rawQuery(sql, new String[]{bookingid, bookingid});
            if (cursor != null) {

                cursor.moveToFirst();
                while (cursor.isAfterLast() == false) {
                    Map<String, String> hm = new LinkedHashMap<String, String>();

                    hm.put("Lng", cursor.getString(cursor
                            .getColumnIndex("lng")));

                    hm.put("Spd", cursor.getString(cursor
                            .getColumnIndex("speed")));

                    hm.put("Dis", cursor.getString(cursor
                            .getColumnIndex("distance")));

                    hm.put("Brg", cursor.getString(cursor
                            .getColumnIndex("bearing")));

                    hm.put("Time", cursor.getString(cursor
                            .getColumnIndex("Time")));

                    hm.put("Alt", cursor.getString(cursor
                            .getColumnIndex("altitude")));

                    hm.put("journeyStatus", cursor.getString(cursor
                            .getColumnIndex("journeystatus")));

                    hm.put("Ext", cursor.getString(cursor
                            .getColumnIndex("getExtras")));

                    hm.put("Pvd", cursor.getString(cursor
                            .getColumnIndex("provider")));

                    hm.put("Acr", cursor.getString(cursor
                            .getColumnIndex("accuracy")));

                    hm.put("Lat", cursor.getString(cursor
                            .getColumnIndex("lat")));

                    hm.put("Id", cursor.getString(cursor
                            .getColumnIndex("id")));

                    hm.put("Crd", cursor.getString(cursor
                            .getColumnIndex("creationDate")));


                    toSendDataArray.put(new JSONObject(hm));
                    cursor.moveToNext();
                }

                jsonobject.put("Track", toSendDataArray);
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();

        }

        return toSendDataArray;
    }


    /**
     * Marks an acknowledged id range as synced and records the server's distance on the last id of
     * that range. A null response returns false at once.
     */
    public boolean setLocationSyncSuccess(ResultModel response) {
        boolean isSuccess = false;
        if (response != null) {
            try {
                if (ccrDB == null)
                    ccrDB = dbHelper.getDatabase();

                // BETWEEN includes both ends and does not filter by booking. For example, start 10
                // and end 14 flag ids 10 to 14, which is five rows if all exist.
                String sql = "update " + TABLE_LOCATION
                        + " set isSync=1 where id between ? and ?";
                String sqlDistance = " update " + TABLE_LOCATION
                        + " set apiDistance=? where id =  ?";
                // The two statements are not wrapped in a transaction. If the distance update
                // throws, the rows stay flagged as synced and the method returns false.
                ccrDB.execSQL(sql, new Object[]{response.getStartID().toString(),
                        response.getEndID().toString()});
                ccrDB.execSQL(sqlDistance, new Object[]{response.getDistance(),
                        response.getEndID().toString()});
                isSuccess = true;
            } catch (Exception e) {
            }
        }
        return isSuccess;
    }

    /**
     * Deletes the booking's synced rows whose id is at or below the response's end id. Unsynced
     * rows inside that range survive, and so do synced rows above it.
     */
    public int deleteBookingLocationOnSuccessfullTracking(String bookingId,
                                                          ResultModel response) {
        int returnval = 0;
        cursor = null;
        try {
            if (ccrDB == null)
                ccrDB = dbHelper.getDatabase();

            returnval = ccrDB.delete(TABLE_LOCATION, "isSync=1 and bookingId =? and id<=?",
                    new String[]{bookingId, response.getEndID().toString()});

        } catch (Exception e) {

        }

        return returnval;
    }


    /**
     * Same delete as the ResultModel overload, but the upper id bound is supplied directly as
     * text.
     */
    public int deleteBookingLocationOnSuccessfullTracking(String bookingId,
                                                          String locationid) {
        int returnval = 0;
        cursor = null;
        try {
            if (ccrDB == null)
                ccrDB = dbHelper.getDatabase();

            returnval = ccrDB.delete(TABLE_LOCATION, "isSync=1 and bookingId =? and id<=?",
                    new String[]{bookingId, locationid.toString()});

        } catch (Exception e) {

        }
        return returnval;
    }

    /**
     * Empties the location table for every booking and returns the number of rows removed, or 0 on
     * error.
     */
    public int deleteAllLatLngTable() {
        int returnval = 0;
        cursor = null;
        try {
            if (ccrDB == null)
                ccrDB = dbHelper.getDatabase();

            returnval = ccrDB.delete(TABLE_LOCATION, null, null);

        } catch (Exception e) {

        }
        return returnval;
    }

    /**
     * Reads all broadcast messages in the table's natural order. It maps columns by position: 1 is
     * the booking id, 2 the title, 3 the body and 4 the datetime. Column 0 is only logged.
     */
    public ArrayList<BroadCastLog> getDriverLogList() {
        ArrayList<BroadCastLog> logList = new ArrayList<BroadCastLog>();
        String sql = "select  * from " + TABLE_DRIVER_LOG;
        cursor = null;

        if (ccrDB == null)
            ccrDB = dbHelper.getDatabase();
        cursor = ccrDB.rawQuery(sql, null);
        Log.e("sql=", cursor.toString());
        if (cursor != null) {
            BroadCastLog broadCastLog;
            while (cursor.moveToNext()) {
                broadCastLog = new BroadCastLog();
                String firstColumn = cursor.getString(0);
                broadCastLog.setBookingid(cursor.getInt(1));
                broadCastLog.setTitle(cursor.getString(2));
                broadCastLog.setBody(cursor.getString(3));
                broadCastLog.setDatetime(cursor.getString(4));
                logList.add(broadCastLog);
                Log.e("cursore val=", firstColumn);
            }
            cursor.close();
        }

        return logList;
    }

    /**
     * The delete has no where clause, so every broadcast row is removed whichever booking id is
     * passed.
     */
    public void deleteDriverLogList(int BookingId) {
        cursor = null;
        try {
            if (ccrDB == null)
                ccrDB = dbHelper.getDatabase();

            ccrDB.delete(TABLE_DRIVER_LOG, null, null);

        } catch (Exception e) {

        }
    }

    /**
     * Clears the location, long distance and driver broadcast tables.
     */
    public void deleteAllTableBeforeBookingStart(){
        // There is no try block here, so a failing delete throws to the caller, and any table
        // already cleared stays cleared.
        if (ccrDB == null)
            ccrDB = dbHelper.getDatabase();
        ccrDB.delete(TABLE_LOCATION, null, null);
        ccrDB.delete(TABLE_LONG_DISTANCE, null, null);
        ccrDB.delete(TABLE_DRIVER_LOG, null, null);
    }




}
