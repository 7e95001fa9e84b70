/*
 * Keeps booking records in a local SQLite table: it turns lists of BookingDataModel into rows,
 * rewrites status, expense and signature fields by booking id, deletes rows, and rebuilds models
 * from rows. All methods share one database handle, which the constructor takes from
 * DatabaseHelper. existsColumnInTable adds later columns to an older table with ALTER TABLE, and
 * updateDb and saveBooking call it so that writes and reads find those columns. The update methods
 * set Status 8 with SubmitStatus 1, and getPendingSyncBooking selects exactly that pair to hand
 * back booking ids. Most failures are caught here, so callers get 0, an empty list or a default
 * model rather than an exception.
 */
package com.milerex.bgloc.daltavelDataAccess;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.milerex.bgloc.daltavelModels.BookingDataModel;
import com.milerex.bgloc.daltavelModels.DriverProfileModel;

import java.util.ArrayList;

/**
 * Stores and reads booking data in the local database.
 */
public class BookingLocalDao {
    /**
     * Used by the insert, update, delete and ALTER statements. The SELECT queries in getBooking,
     * getAllBooking and getHistoryBooking spell the table name "booking" literally, so renaming
     * the table means changing those strings as well.
     */
    private static final String TABLE_BOKING = "booking";
    /**
     * Taken from the helper once in the constructor and reused by every method. The insert, update
     * and delete methods fetch it again from dbHelper if it is null. The read methods use it as it
     * stands.
     */
    private SQLiteDatabase ccrDB;
    private DatabaseHelper dbHelper;
    private DriverProfileModel driverprofile = null;
    /**
     * Only ever set to null here and in the delete methods. Each read method declares its own
     * local Cursor with the same name, which shadows this field and is closed in that method's
     * finally block.
     */
    private Cursor cursor;
    private Context context;
    private static final String TABLE_LOCATION = "periodicLocation";


    /**
     * Constructor: it opens the database that it works with.
     *
     * @param context Application Context
     */


    public BookingLocalDao(Context context) {
        this.context = context;
        // The helper comes from DatabaseHelper.getInstance with the name "ccrdb". Its database
        // handle is stored once, so every later call on this object works against that same
        // handle.
        dbHelper = DatabaseHelper.getInstance(this.context, "ccrdb");
        ccrDB = dbHelper.getDatabase();
        cursor = null;
    }

    /**
     * Returns true if the column exists; otherwise adds it to the table and returns false.
     */
    private boolean existsColumnInTable(SQLiteDatabase inDatabase, String inTable, String columnToCheck, Integer colType) {


        // Returns true only when the column already exists. It returns false both after it has
        // added the column and after any exception, so callers cannot tell those two cases apart;
        // none of the callers shown reads the result.
        Cursor mCursor = null;

        try {
            // Query no rows, only the column layout
            mCursor = inDatabase.rawQuery("SELECT * FROM " + inTable + " LIMIT 0", null);

            // getColumnIndex gives us the index (0 to ...) of the column - otherwise we get a -1
            if (mCursor.getColumnIndex(columnToCheck) != -1) {
                return true;
            } else {
                // viaPoint is always added as TEXT, whatever colType is passed. saveBooking passes
                // 1 for it, which would give TEXT anyway.
                if (columnToCheck.equalsIgnoreCase("viaPoint")) {
                    String cmd = "ALTER TABLE " + inTable + " ADD COLUMN " + columnToCheck + " TEXT";
                    // Runs on the ccrDB field, not on the inDatabase parameter. Every caller shown
                    // passes ccrDB, so both refer to the same handle.
                    ccrDB.execSQL(cmd);


                } else {
                    // colType 0 adds an INTEGER column with DEFAULT 0, so rows that already exist
                    // read back 0 from getInt. Any other value, such as the 1 passed for the date
                    // and code columns, adds a TEXT column with no default, so existing rows hold
                    // NULL there.
                    if (colType.equals(0)) {
                        String cmd = "ALTER TABLE " + inTable + " ADD COLUMN " + columnToCheck + " INTEGER DEFAULT 0";
                        ccrDB.execSQL(cmd);

                    } else {
                        String cmd = "ALTER TABLE " + inTable + " ADD COLUMN " + columnToCheck + " TEXT";
                        ccrDB.execSQL(cmd);

                    }


                }
                return false;
            }


        } catch (Exception Exp) {
            // The error is logged and false is returned; the finally block still closes the probe
            // cursor.
            Log.d("... - ", ", an error occurred: " + Exp.getMessage());
            return false;
        } finally {
            if (mCursor != null) mCursor.close();

        }
    }


    /**
     * Brings the table up to date with nine later columns; viaPoint is the one saveBooking checks
     * that this method does not. For example, on an old table without dayRiddingTime, the first
     * call adds it as INTEGER DEFAULT 0, and later calls find it and change nothing.
     */
    public void updateDb() {

        existsColumnInTable(ccrDB, TABLE_BOKING, "dayRiddingTime", 0);
        existsColumnInTable(ccrDB, TABLE_BOKING, "nightRiddingTime", 0);
        existsColumnInTable(ccrDB, TABLE_BOKING, "isRidding", 0);
        existsColumnInTable(ccrDB, TABLE_BOKING, "isWaiting", 0);
        existsColumnInTable(ccrDB, TABLE_BOKING, "jaurnayStartDate", 1);
        existsColumnInTable(ccrDB, TABLE_BOKING, "jaurnayEndDate", 1);
        existsColumnInTable(ccrDB, TABLE_BOKING, "IsCodeRequired", 0);
        existsColumnInTable(ccrDB, TABLE_BOKING, "VerificationCode", 1);
        existsColumnInTable(ccrDB, TABLE_BOKING, "IsBookerDisplay", 1);
    }


    /**
     * Repeats the column checks, viaPoint included, before any insert, so the ContentValues below
     * never name a column that the table lacks. Each element of the list becomes one inserted row.
     */
    public int saveBooking(ArrayList<BookingDataModel> list) {
        existsColumnInTable(ccrDB, TABLE_BOKING, "dayRiddingTime", 0);
        existsColumnInTable(ccrDB, TABLE_BOKING, "nightRiddingTime", 0);
        existsColumnInTable(ccrDB, TABLE_BOKING, "isRidding", 0);
        existsColumnInTable(ccrDB, TABLE_BOKING, "isWaiting", 0);
        existsColumnInTable(ccrDB, TABLE_BOKING, "jaurnayStartDate", 1);
        existsColumnInTable(ccrDB, TABLE_BOKING, "jaurnayEndDate", 1);
        existsColumnInTable(ccrDB, TABLE_BOKING, "viaPoint", 1);
        existsColumnInTable(ccrDB, TABLE_BOKING, "IsCodeRequired", 0);
        existsColumnInTable(ccrDB, TABLE_BOKING, "VerificationCode", 1);
        existsColumnInTable(ccrDB, TABLE_BOKING, "IsBookerDisplay", 1);

        // Holds only the result of the most recent insert. An empty list leaves it at -1, so the
        // method returns -1 even though nothing failed.
        long res = -1;

        // Inserts one row per list element, in list order. A failed insert does not stop the loop.
        for (int i = 0; i < list.size(); i++) {
            BookingDataModel mData = new BookingDataModel();
            mData = list.get(i);

            // The keys must match the table's column names exactly, and several differ from the
            // getter names. getPickUpTime goes to PickTime, getDropAdd to dropadd, getDropLandmark
            // to dropland, getNghtWaitngTime to NghtWaitingTime, and getViaJsonObject to viaPoint.
            // The read methods look columns up by these same keys.
            ContentValues values = new ContentValues();
            values.put("billpayby", mData.getBillPayBy());
            values.put("RowNumber", mData.getRowNumber());
            values.put("BookingId", mData.getBookingId());
            values.put("PNR", mData.getPNR());
            values.put("Name", mData.getName());

            values.put("CompanyName", mData.getCompanyName());
            values.put("CompanyUserName", mData.getCompanyUserName());
            values.put("CompanyUserMobile", mData.getCompanyUserMobile());
            values.put("Mobile", mData.getMobile());

            values.put("BookTypeName", mData.getBookTypeName());
            values.put("PickDate", mData.getPickDate());
            values.put("PickTime", mData.getPickUpTime());
            values.put("PickupAdd", mData.getPickupAdd());
            values.put("PickupLandmark", mData.getPickupLandmark());

            values.put("Instructions", mData.getInstructions());
            values.put("DateOut", mData.getDateOut());
            values.put("TimeOut", mData.getTimeOut());
            values.put("DropDate", mData.getDropDate());
            values.put("DropTime", mData.getDropTime());
            values.put("Status", mData.getStatus());

            values.put("dropadd", mData.getDropAdd());
            values.put("dropland", mData.getDropLandmark());

            values.put("PickupLat", mData.getPickupLat());
            values.put("PickUpLng", mData.getPickUpLng());
            values.put("DropLat", mData.getDropLat());
            values.put("DropLng", mData.getDropLng());
            values.put("toll", mData.getToll());
            values.put("state", mData.getState());
            values.put("parking", mData.getParking());
            values.put("refresh", mData.getRefresh());
            values.put("startkm", mData.getStartkm());

            values.put("endkm", mData.getEndkm());
            values.put("totalkm", mData.getTotalkm());
            values.put("startdate", mData.getStartdate());
            values.put("enddate", mData.getEnddate());
            values.put("totaldate", mData.getTotaldate());

            values.put("starttime", mData.getStarttime());
            values.put("endtime", mData.getEndtime());
            values.put("totaltime", mData.getTotaltime());
            values.put("TrackMode", mData.getTrackMode());
            values.put("Amount", mData.getAmount());
            values.put("PayStatus", mData.getPayStatus());
            values.put("grace", mData.getGrace());
            values.put("VehicleName", mData.getVehicleName());
            values.put("nightStartTime", mData.getNightStartTime());

            values.put("nightEndTime", mData.getNightEndTime());
            values.put("NghtWaitingTime", mData.getNghtWaitngTime());
            values.put("isKmManual", mData.getIsKmManual());
            values.put("nightEndKm", mData.getNightEndKm());
            values.put("IsNightTariffAvailable", mData.getIsNightTariffAvailable());
            values.put("dayRiddingTime", mData.getDayRiddingTime());
            values.put("nightRiddingTime", mData.getNightRiddingTime());
            values.put("isRidding", mData.getIsRidding());
            values.put("isWaiting", mData.getIsWaiting());
            values.put("jaurnayStartDate", mData.getJaurnayStartDate());

            values.put("jaurnayEndDate", mData.getJaurnayEndDate());
            values.put("viaPoint", mData.getViaJsonObject());
            values.put("IsBookerDisplay",mData.getIsBookerDisplay());
            values.put("IsCodeRequired", mData.getIsCodeRequired());
            values.put("VerificationCode", mData.getVerificationCode());




            // Fetches the handle again if the field was cleared, before each insert.
            if (ccrDB == null)
                ccrDB = dbHelper.getDatabase();
            // SQLiteDatabase.insert returns the new row id, or -1 on failure. Only the value from
            // the last element reaches the return below.
            res = ccrDB.insert(TABLE_BOKING, null, values);
        }

        // Only the final insert decides the result. For a list of three where the second insert
        // fails and the third succeeds, res ends as a row id and the method returns 1.
        if (res == -1) {
            return -1;
        } else {
            return 1;
        }
    }


    /**
     * Stores the four expense strings for one booking and marks it Status 8, SubmitStatus 1, the
     * pair that getPendingSyncBooking later collects. It returns 0 only when bookingId is 0, in
     * which case nothing runs. Any other id returns 1, whether or not the statement matched a row
     * or threw.
     */
    public int updateSatusandSubmitStatus(int bookingId, String toll, String state, String parking, String refresh) {
        int i = 0;

        if (bookingId != 0) {
            i = 1;
            try {


                if (ccrDB == null)
                    ccrDB = dbHelper.getDatabase();
                // The four strings are bound through the ? placeholders in the order toll, state,
                // parking, refresh. bookingId is an int concatenated directly into the SQL text.
                String query1 = "update " + TABLE_BOKING + " set Status = " + 8 + " , SubmitStatus = " + 1 + ", toll= ? , state= ? , parking= ? ," +
                        "refresh= ? where BookingId= " + bookingId + " ";
                ccrDB.execSQL(query1, new Object[]{toll, state, parking, refresh});
            } catch (Exception ex) {
                i = 1;
            }

        }

        return i;
    }

    /**
     * Stores the signature and sets the same Status 8 and SubmitStatus 1 pair as
     * updateSatusandSubmitStatus. getBooking reads the stored value back through setmSignature.
     * The return rule is the same: 0 only for bookingId 0, otherwise 1.
     */
    public int updateSubmitSignature(int bookingId, String signature) {
        int i = 0;

        if (bookingId != 0) {
            i = 1;
            try {


                if (ccrDB == null)
                    ccrDB = dbHelper.getDatabase();
                String query1 = "update " + TABLE_BOKING + " set Status = " + 8 + " , SubmitStatus = " + 1 + ", signature= ? where BookingId= " + bookingId + " ";
                // Prints the SQL text with its ? placeholder. The signature itself is passed
                // separately as a bound argument and is not part of this string.
                System.out.println("SIGNATURE "+query1);
                ccrDB.execSQL(query1, new Object[]{signature});
                System.out.println("SIGNATURE  "+query1);
            } catch (Exception ex) {
                i = 1;
            }

        }

        return i;
    }

    /**
     * Moves a booking to Status 1 and writes submitStatus straight into the SQL text, so it must
     * be a valid SQL literal. For example, submitStatus "0" leaves the row at Status 1,
     * SubmitStatus 0, which getAllBooking(1, 0) returns and deletebookingList(1) removes. The
     * return rule is the same as the other updates.
     */
    public int updateSatusandSubmitStatusFailOrSuccess(int bookingId, String toll, String state, String parking, String refresh, String submitStatus) {
        int i = 0;

        if (bookingId != 0) {
            i = 1;
            try {


                if (ccrDB == null)
                    ccrDB = dbHelper.getDatabase();
                String query1 = "update " + TABLE_BOKING + " set Status = " + 1 + " , SubmitStatus = " + submitStatus + " where BookingId= " + bookingId + " ";
                ccrDB.execSQL(query1);
            } catch (Exception ex) {
                i = 1;
            }

        }

        return i;
    }


    /**
     * Deletes the unsubmitted bookings with the given status.
     *
     * @param status booking status to delete
     * @return number of deleted rows
     */
    public int deletebookingList(int status) {
        // Removes only rows whose SubmitStatus is 0, so rows marked SubmitStatus 1 by the submit
        // methods stay until they are synced. Returns the number of rows deleted, or 0 if the
        // delete throws.
        cursor = null;

        int del = 0;
        try {


            if (ccrDB == null)
                ccrDB = dbHelper.getDatabase();
            del = ccrDB.delete(TABLE_BOKING, "Status=" + status + " AND SubmitStatus=" + 0, null);

        } catch (Exception ex) {
        }

        return del;
    }

    /**
     * Removes every row with this BookingId, whatever its Status or SubmitStatus. Returns the
     * count deleted, or 0 on an exception.
     */
    public int deletebookingListLite(int bookingid) {
        cursor = null;

        int del = 0;
        try {


            if (ccrDB == null)
                ccrDB = dbHelper.getDatabase();
            del = ccrDB.delete(TABLE_BOKING, "BookingId=" + bookingid, null);

        } catch (Exception ex) {
        }

        return del;
    }

    /**
     * Fills a single model from the rows matching bid. If several rows share the id, each pass of
     * the loop overwrites the same object, so the last row's values win and RowNumber ends as the
     * number of matching rows. With no match, the model comes back as its constructor left it.
     */
    public BookingDataModel getBooking(int bid) {
        BookingDataModel mTmpData = new BookingDataModel();
        String query = "SELECT  * FROM booking where BookingId=" + bid;

        Cursor cursor = null;
        try {


            cursor = ccrDB.rawQuery(query, null);
            if (cursor.moveToFirst()) {
                int i = 0;
                do {
                    i++;
                    mTmpData.setRowNumber(i);
                    // Each value is looked up by column name, using the same keys saveBooking
                    // writes. getBooking is the only read method here that also fills signature
                    // and WaitingTime.
                    mTmpData.setBookingId(cursor.getInt(cursor.getColumnIndex("BookingId")));
                    mTmpData.setBillPayBy(cursor.getString(cursor.getColumnIndex("billpayby")));

                    mTmpData.setName(cursor.getString(cursor.getColumnIndex("Name")));
                    mTmpData.setCompanyName(cursor.getString(cursor.getColumnIndex("CompanyName")));
                    mTmpData.setCompanyUserName(cursor.getString(cursor.getColumnIndex("CompanyUserName")));
                    mTmpData.setCompanyUserMobile(cursor.getString(cursor.getColumnIndex("CompanyUserMobile")));
                    mTmpData.setMobile(cursor.getString(cursor.getColumnIndex("Mobile")));

                    mTmpData.setBookTypeName(cursor.getString(cursor.getColumnIndex("BookTypeName")));
                    mTmpData.setPickDate(cursor.getString(cursor.getColumnIndex("PickDate")));
                    mTmpData.setPickUpTime(cursor.getString(cursor.getColumnIndex("PickTime")));
                    mTmpData.setPickupAdd(cursor.getString(cursor.getColumnIndex("PickupAdd")));
                    mTmpData.setPickupLandmark(cursor.getString(cursor.getColumnIndex("PickupLandmark")));

                    mTmpData.setInstructions(cursor.getString(cursor.getColumnIndex("Instructions")));
                    mTmpData.setDateOut(cursor.getString(cursor.getColumnIndex("DateOut")));
                    mTmpData.setTimeOut(cursor.getString(cursor.getColumnIndex("TimeOut")));
                    mTmpData.setDropDate(cursor.getString(cursor.getColumnIndex("DropDate")));
                    mTmpData.setDropTime(cursor.getString(cursor.getColumnIndex("DropTime")));
                    mTmpData.setPNR(cursor.getString(cursor.getColumnIndex("PNR")));
                    mTmpData.setStatus(cursor.getInt(cursor.getColumnIndex("Status")));

                    mTmpData.setDropLandmark(cursor.getString(cursor.getColumnIndex("dropland")));
                    mTmpData.setDropAdd(cursor.getString(cursor.getColumnIndex("dropadd")));

                    mTmpData.setPickupLat(cursor.getString(cursor.getColumnIndex("PickupLat")));
                    mTmpData.setPickUpLng(cursor.getString(cursor.getColumnIndex("PickUpLng")));
                    mTmpData.setDropLat(cursor.getString(cursor.getColumnIndex("DropLat")));
                    mTmpData.setDropLng(cursor.getString(cursor.getColumnIndex("DropLng")));
                    mTmpData.setState(cursor.getString(cursor.getColumnIndex("state")));
                    mTmpData.setToll(cursor.getString(cursor.getColumnIndex("toll")));
                    mTmpData.setParking(cursor.getString(cursor.getColumnIndex("parking")));
                    mTmpData.setRefresh(cursor.getString(cursor.getColumnIndex("refresh")));
                    mTmpData.setStartkm(cursor.getString(cursor.getColumnIndex("startkm")));
                    mTmpData.setEndkm(cursor.getString(cursor.getColumnIndex("endkm")));
                    mTmpData.setTotalkm(cursor.getString(cursor.getColumnIndex("totalkm")));
                    mTmpData.setStartdate(cursor.getString(cursor.getColumnIndex("startdate")));
                    mTmpData.setEnddate(cursor.getString(cursor.getColumnIndex("enddate")));
                    mTmpData.setTotaldate(cursor.getString(cursor.getColumnIndex("totaldate")));
                    mTmpData.setStarttime(cursor.getString(cursor.getColumnIndex("starttime")));
                    mTmpData.setEndtime(cursor.getString(cursor.getColumnIndex("endtime")));
                    mTmpData.setTotaltime(cursor.getString(cursor.getColumnIndex("totaltime")));
                    mTmpData.setTrackMode(cursor.getInt(cursor.getColumnIndex("TrackMode")));
                    mTmpData.setmSignature(cursor.getString(cursor.getColumnIndex("signature")));

                    mTmpData.setBillPayBy(cursor.getString(cursor.getColumnIndex("billpayby")));

                    mTmpData.setAmount(cursor.getString(cursor.getColumnIndex("Amount")));
                    mTmpData.setPayStatus(cursor.getInt(cursor.getColumnIndex("PayStatus")));
                    mTmpData.setWaitingTime(cursor.getString(cursor.getColumnIndex("WaitingTime")));
                    mTmpData.setGrace(cursor.getString(cursor.getColumnIndex("grace")));
                    mTmpData.setVehicleName(cursor.getString(cursor.getColumnIndex("VehicleName")));
                    mTmpData.setNightStartTime(cursor.getString(cursor.getColumnIndex("nightStartTime")));

                    mTmpData.setNightEndTime(cursor.getString(cursor.getColumnIndex("nightEndTime")));
                    mTmpData.setNghtWaitngTime(cursor.getString(cursor.getColumnIndex("NghtWaitingTime")));
                    mTmpData.setIsKmManual(cursor.getString(cursor.getColumnIndex("isKmManual")));
                    mTmpData.setNightEndKm(cursor.getString(cursor.getColumnIndex("nightEndKm")));
                    mTmpData.setIsNightTariffAvailable(cursor.getString(cursor.getColumnIndex("IsNightTariffAvailable")));
                    mTmpData.setDayRiddingTime(cursor.getInt(cursor.getColumnIndex("dayRiddingTime")));
                    mTmpData.setNightRiddingTime(cursor.getInt(cursor.getColumnIndex("nightRiddingTime")));
                    mTmpData.setIsRidding(cursor.getInt(cursor.getColumnIndex("isRidding")));
                    mTmpData.setIsWaiting(cursor.getInt(cursor.getColumnIndex("isWaiting")));
                    mTmpData.setJaurnayStartDate(cursor.getString(cursor.getColumnIndex("jaurnayStartDate")));
                    mTmpData.setJaurnayEndDate(cursor.getString(cursor.getColumnIndex("jaurnayEndDate")));
                    mTmpData.setViaJsonObject(cursor.getString(cursor.getColumnIndex("viaPoint")));

                    // These three are read inside their own try, so that a failure, such as
                    // Integer.parseInt throwing on a NULL or non-numeric IsCodeRequired, does not
                    // abandon the whole row. The fallback resets all three fields: if
                    // IsBookerDisplay read "0" and IsCodeRequired then failed, the result is "1",
                    // 0 and "".
                    try {
                        mTmpData.setIsBookerDisplay(cursor.getString(cursor.getColumnIndex("IsBookerDisplay")));
                        mTmpData.setIsCodeRequired(Integer.parseInt(cursor.getString(cursor.getColumnIndex("IsCodeRequired"))));
                        mTmpData.setVerificationCode(cursor.getString(cursor.getColumnIndex("VerificationCode")));
                    } catch (Exception e) {
                        mTmpData.setIsBookerDisplay("1");
                        mTmpData.setIsCodeRequired(0);
                        mTmpData.setVerificationCode("");
                    }

                } while (cursor.moveToNext());

            }

        } catch (Exception e) {
        } finally {
            // The cursor is closed even when the outer catch has cut the row copy short. The model
            // returned may then be only partly filled.
            if (cursor != null) cursor.close();
        }

        return mTmpData;
    }

    /**
     * Returns one new model per row that matches both Status and SubmitStatus. RowNumber is
     * numbered from 1 in cursor order. The fields are the same as in getBooking except signature
     * and WaitingTime. If nothing matches or the query throws, the list is empty, or holds only
     * the rows built before the failure.
     */
    public ArrayList<BookingDataModel> getAllBooking(int stauts, int submitStatus) {

        ArrayList<BookingDataModel> bookingList = new ArrayList<BookingDataModel>();
        BookingDataModel mTmpData;
        // Both ints are concatenated into the query text. For example, stauts 8 and submitStatus 1
        // select the same rows whose ids getPendingSyncBooking returns.
        String query = "SELECT  * FROM booking where Status=" + stauts + " AND SubmitStatus=" + submitStatus;

        Cursor cursor = null;
        try {


            cursor = ccrDB.rawQuery(query, null);
            if (cursor.moveToFirst()) {
                int i = 0;
                do {
                    mTmpData = new BookingDataModel();
                    i++;
                    mTmpData.setRowNumber(i);

                    mTmpData.setBillPayBy(cursor.getString(cursor.getColumnIndex("billpayby")));

                    mTmpData.setBookingId(cursor.getInt(cursor.getColumnIndex("BookingId")));
                    mTmpData.setName(cursor.getString(cursor.getColumnIndex("Name")));
                    mTmpData.setCompanyName(cursor.getString(cursor.getColumnIndex("CompanyName")));
                    mTmpData.setCompanyUserName(cursor.getString(cursor.getColumnIndex("CompanyUserName")));
                    mTmpData.setCompanyUserMobile(cursor.getString(cursor.getColumnIndex("CompanyUserMobile")));
                    mTmpData.setMobile(cursor.getString(cursor.getColumnIndex("Mobile")));

                    mTmpData.setBookTypeName(cursor.getString(cursor.getColumnIndex("BookTypeName")));
                    mTmpData.setPickDate(cursor.getString(cursor.getColumnIndex("PickDate")));
                    mTmpData.setPickUpTime(cursor.getString(cursor.getColumnIndex("PickTime")));
                    mTmpData.setPickupAdd(cursor.getString(cursor.getColumnIndex("PickupAdd")));
                    mTmpData.setPickupLandmark(cursor.getString(cursor.getColumnIndex("PickupLandmark")));

                    mTmpData.setInstructions(cursor.getString(cursor.getColumnIndex("Instructions")));
                    mTmpData.setDateOut(cursor.getString(cursor.getColumnIndex("DateOut")));
                    mTmpData.setTimeOut(cursor.getString(cursor.getColumnIndex("TimeOut")));
                    mTmpData.setDropDate(cursor.getString(cursor.getColumnIndex("DropDate")));
                    mTmpData.setDropTime(cursor.getString(cursor.getColumnIndex("DropTime")));
                    mTmpData.setPNR(cursor.getString(cursor.getColumnIndex("PNR")));
                    mTmpData.setStatus(cursor.getInt(cursor.getColumnIndex("Status")));

                    mTmpData.setDropLandmark(cursor.getString(cursor.getColumnIndex("dropland")));
                    mTmpData.setDropAdd(cursor.getString(cursor.getColumnIndex("dropadd")));

                    mTmpData.setPickupLat(cursor.getString(cursor.getColumnIndex("PickupLat")));
                    mTmpData.setPickUpLng(cursor.getString(cursor.getColumnIndex("PickUpLng")));
                    mTmpData.setDropLat(cursor.getString(cursor.getColumnIndex("DropLat")));
                    mTmpData.setDropLng(cursor.getString(cursor.getColumnIndex("DropLng")));
                    mTmpData.setToll(cursor.getString(cursor.getColumnIndex("toll")));
                    mTmpData.setState(cursor.getString(cursor.getColumnIndex("state")));
                    mTmpData.setParking(cursor.getString(cursor.getColumnIndex("parking")));
                    mTmpData.setRefresh(cursor.getString(cursor.getColumnIndex("refresh")));
                    mTmpData.setStartkm(cursor.getString(cursor.getColumnIndex("startkm")));
                    mTmpData.setEndkm(cursor.getString(cursor.getColumnIndex("endkm")));
                    mTmpData.setTotalkm(cursor.getString(cursor.getColumnIndex("totalkm")));
                    mTmpData.setStartdate(cursor.getString(cursor.getColumnIndex("startdate")));
                    mTmpData.setEnddate(cursor.getString(cursor.getColumnIndex("enddate")));
                    mTmpData.setTotaldate(cursor.getString(cursor.getColumnIndex("totaldate")));
                    mTmpData.setStarttime(cursor.getString(cursor.getColumnIndex("starttime")));
                    mTmpData.setEndtime(cursor.getString(cursor.getColumnIndex("endtime")));
                    mTmpData.setTotaltime(cursor.getString(cursor.getColumnIndex("totaltime")));
                    mTmpData.setTrackMode(cursor.getInt(cursor.getColumnIndex("TrackMode")));

                    mTmpData.setAmount(cursor.getString(cursor.getColumnIndex("Amount")));
                    mTmpData.setPayStatus(cursor.getInt(cursor.getColumnIndex("PayStatus")));

                    mTmpData.setGrace(cursor.getString(cursor.getColumnIndex("grace")));
                    mTmpData.setVehicleName(cursor.getString(cursor.getColumnIndex("VehicleName")));
                    mTmpData.setNightStartTime(cursor.getString(cursor.getColumnIndex("nightStartTime")));

                    mTmpData.setNightEndTime(cursor.getString(cursor.getColumnIndex("nightEndTime")));
                    mTmpData.setNghtWaitngTime(cursor.getString(cursor.getColumnIndex("NghtWaitingTime")));
                    mTmpData.setIsKmManual(cursor.getString(cursor.getColumnIndex("isKmManual")));
                    mTmpData.setNightEndKm(cursor.getString(cursor.getColumnIndex("nightEndKm")));
                    mTmpData.setIsNightTariffAvailable(cursor.getString(cursor.getColumnIndex("IsNightTariffAvailable")));
                    mTmpData.setDayRiddingTime(cursor.getInt(cursor.getColumnIndex("dayRiddingTime")));
                    mTmpData.setNightRiddingTime(cursor.getInt(cursor.getColumnIndex("nightRiddingTime")));
                    mTmpData.setIsRidding(cursor.getInt(cursor.getColumnIndex("isRidding")));
                    mTmpData.setIsWaiting(cursor.getInt(cursor.getColumnIndex("isWaiting")));

                    // Has the same per-row fallback as getBooking: if any of the three reads
                    // fails, all three become "1", 0 and "" for that row only.
                    try{
                        mTmpData.setIsBookerDisplay(cursor.getString(cursor.getColumnIndex("IsBookerDisplay")));
                        mTmpData.setIsCodeRequired(Integer.parseInt(cursor.getString(cursor.getColumnIndex("IsCodeRequired"))));
                        mTmpData.setVerificationCode(cursor.getString(cursor.getColumnIndex("VerificationCode")));

                    }catch (Exception e){
                        mTmpData.setIsBookerDisplay("1");
                        mTmpData.setIsCodeRequired(0);
                        mTmpData.setVerificationCode("");
                    }
                    mTmpData.setJaurnayStartDate(cursor.getString(cursor.getColumnIndex("jaurnayStartDate")));
                    mTmpData.setJaurnayEndDate(cursor.getString(cursor.getColumnIndex("jaurnayEndDate")));
                    mTmpData.setViaJsonObject(cursor.getString(cursor.getColumnIndex("viaPoint")));

                    // The model is added only after every setter has run, so a row that throws
                    // partway is left out of the list.
                    bookingList.add(mTmpData);
                } while (cursor.moveToNext());

            }

        } catch (Exception e) {
        } finally {
            if (cursor != null) cursor.close();
        }
        return bookingList;
    }

    /**
     * Looks rows up by PNR, which is bound as a query parameter rather than concatenated. It fills
     * fewer fields than getAllBooking: billpayby, grace, VehicleName, viaPoint, signature,
     * WaitingTime, IsBookerDisplay, IsCodeRequired and VerificationCode keep whatever the
     * BookingDataModel constructor set.
     */
    public ArrayList<BookingDataModel> getHistoryBooking(String pnrno) {

        ArrayList<BookingDataModel> bookingList = new ArrayList<BookingDataModel>();
        BookingDataModel mTmpData;
        String query = "SELECT  * FROM booking where PNR=?";

        Cursor cursor = null;
        try {


            cursor = ccrDB.rawQuery(query, new String[]{pnrno});
            if (cursor.moveToFirst()) {
                int i = 0;
                do {
                    mTmpData = new BookingDataModel();
                    i++;
                    mTmpData.setRowNumber(i);
                    // RowNumber counts from 1 in cursor order, as in getAllBooking.
                    mTmpData.setBookingId(cursor.getInt(cursor.getColumnIndex("BookingId")));
                    mTmpData.setName(cursor.getString(cursor.getColumnIndex("Name")));
                    mTmpData.setCompanyName(cursor.getString(cursor.getColumnIndex("CompanyName")));
                    mTmpData.setCompanyUserName(cursor.getString(cursor.getColumnIndex("CompanyUserName")));
                    mTmpData.setCompanyUserMobile(cursor.getString(cursor.getColumnIndex("CompanyUserMobile")));
                    mTmpData.setMobile(cursor.getString(cursor.getColumnIndex("Mobile")));

                    mTmpData.setBookTypeName(cursor.getString(cursor.getColumnIndex("BookTypeName")));
                    mTmpData.setPickDate(cursor.getString(cursor.getColumnIndex("PickDate")));
                    mTmpData.setPickUpTime(cursor.getString(cursor.getColumnIndex("PickTime")));
                    mTmpData.setPickupAdd(cursor.getString(cursor.getColumnIndex("PickupAdd")));
                    mTmpData.setPickupLandmark(cursor.getString(cursor.getColumnIndex("PickupLandmark")));

                    mTmpData.setInstructions(cursor.getString(cursor.getColumnIndex("Instructions")));
                    mTmpData.setDateOut(cursor.getString(cursor.getColumnIndex("DateOut")));
                    mTmpData.setTimeOut(cursor.getString(cursor.getColumnIndex("TimeOut")));
                    mTmpData.setDropDate(cursor.getString(cursor.getColumnIndex("DropDate")));
                    mTmpData.setDropTime(cursor.getString(cursor.getColumnIndex("DropTime")));
                    mTmpData.setPNR(cursor.getString(cursor.getColumnIndex("PNR")));
                    mTmpData.setStatus(cursor.getInt(cursor.getColumnIndex("Status")));

                    mTmpData.setDropLandmark(cursor.getString(cursor.getColumnIndex("dropland")));
                    mTmpData.setDropAdd(cursor.getString(cursor.getColumnIndex("dropadd")));

                    mTmpData.setPickupLat(cursor.getString(cursor.getColumnIndex("PickupLat")));
                    mTmpData.setPickUpLng(cursor.getString(cursor.getColumnIndex("PickUpLng")));
                    mTmpData.setDropLat(cursor.getString(cursor.getColumnIndex("DropLat")));
                    mTmpData.setDropLng(cursor.getString(cursor.getColumnIndex("DropLng")));
                    mTmpData.setToll(cursor.getString(cursor.getColumnIndex("toll")));
                    mTmpData.setState(cursor.getString(cursor.getColumnIndex("state")));
                    mTmpData.setParking(cursor.getString(cursor.getColumnIndex("parking")));
                    mTmpData.setRefresh(cursor.getString(cursor.getColumnIndex("refresh")));
                    mTmpData.setStartkm(cursor.getString(cursor.getColumnIndex("startkm")));
                    mTmpData.setEndkm(cursor.getString(cursor.getColumnIndex("endkm")));
                    mTmpData.setTotalkm(cursor.getString(cursor.getColumnIndex("totalkm")));
                    mTmpData.setStartdate(cursor.getString(cursor.getColumnIndex("startdate")));
                    mTmpData.setEnddate(cursor.getString(cursor.getColumnIndex("enddate")));
                    mTmpData.setTotaldate(cursor.getString(cursor.getColumnIndex("totaldate")));
                    mTmpData.setStarttime(cursor.getString(cursor.getColumnIndex("starttime")));
                    mTmpData.setEndtime(cursor.getString(cursor.getColumnIndex("endtime")));
                    mTmpData.setTotaltime(cursor.getString(cursor.getColumnIndex("totaltime")));
                    mTmpData.setTrackMode(cursor.getInt(cursor.getColumnIndex("TrackMode")));

                    mTmpData.setAmount(cursor.getString(cursor.getColumnIndex("Amount")));
                    mTmpData.setPayStatus(cursor.getInt(cursor.getColumnIndex("PayStatus")));
                    mTmpData.setNightStartTime(cursor.getString(cursor.getColumnIndex("nightStartTime")));

                    mTmpData.setNightEndTime(cursor.getString(cursor.getColumnIndex("nightEndTime")));
                    mTmpData.setNghtWaitngTime(cursor.getString(cursor.getColumnIndex("NghtWaitingTime")));
                    mTmpData.setIsKmManual(cursor.getString(cursor.getColumnIndex("isKmManual")));
                    mTmpData.setNightEndKm(cursor.getString(cursor.getColumnIndex("nightEndKm")));
                    mTmpData.setIsNightTariffAvailable(cursor.getString(cursor.getColumnIndex("IsNightTariffAvailable")));
                    mTmpData.setDayRiddingTime(cursor.getInt(cursor.getColumnIndex("dayRiddingTime")));
                    mTmpData.setNightRiddingTime(cursor.getInt(cursor.getColumnIndex("nightRiddingTime")));
                    mTmpData.setIsRidding(cursor.getInt(cursor.getColumnIndex("isRidding")));
                    mTmpData.setIsWaiting(cursor.getInt(cursor.getColumnIndex("isWaiting")));
                    mTmpData.setJaurnayStartDate(cursor.getString(cursor.getColumnIndex("jaurnayStartDate")));
                    mTmpData.setJaurnayEndDate(cursor.getString(cursor.getColumnIndex("jaurnayEndDate")));

                    // Each row gets its own model, so a PNR shared by several bookings gives one
                    // list entry per row.
                    bookingList.add(mTmpData);
                } while (cursor.moveToNext());

            }

        } catch (Exception e) {
        } finally {
            if (cursor != null) cursor.close();
        }
        return bookingList;
    }



    /**
     * Returns only the BookingId values of rows with Status 8 and SubmitStatus 1, the pair that
     * updateSatusandSubmitStatus and updateSubmitSignature write. Returns an empty list when no
     * row matches.
     */
    public ArrayList<Integer> getPendingSyncBooking() {

        ArrayList<Integer> bookingList = new ArrayList<Integer>();


        Cursor cursor = null;
        try {
            String query = "select * from " + TABLE_BOKING + " where Status=" + 8 + " AND SubmitStatus =" + 1;

            cursor = ccrDB.rawQuery(query, null);
            if (cursor.moveToFirst()) {
                do {
                    bookingList.add(cursor.getInt(cursor.getColumnIndex("BookingId")));
                } while (cursor.moveToNext());
            }

        } catch (Exception e) {
            // Unlike the other read methods, this one prints the stack trace. It still returns
            // whatever ids were collected before the failure.
            e.printStackTrace();
        } finally {
            if (cursor != null) cursor.close();
        }

        // The list holds ids in cursor order, with one entry per matching row, so duplicate
        // BookingId rows give duplicate entries.
        return bookingList;
    }
}
