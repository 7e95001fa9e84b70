/*
 * Holds one booking's data as a serializable bean, with most values carried as text. Many fields
 * are public and also have getters and setters, so both routes read and write the same storage.
 * Some fields are private and reachable only through their accessors. No method computes or checks
 * anything: each getter returns what was last stored. Unset fields read as null or 0, except
 * isSelected, which starts false, and nghtWaitngTime, which starts as "0".
 */
package com.milerex.bgloc.daltavelModels;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Java serialization writes every non-transient field, viaList included. Each ViaAddressModel in a
 * non-empty list must therefore be serializable itself, or writing the object fails with
 * NotSerializableException.
 */
public class BookingDataModel implements Serializable {
    /**
     * Read and written by isSelected() and setSelected, which use this same field; Java lets a
     * field and a method share a name.
     */
    public boolean isSelected = false;

    /**
     * These ints read 0 until set, so a booking that was never filled reports BookingId 0 and
     * Status 0.
     */
    public int RowNumber;
    public int BookingId;
    public int Status;
    /**
     * A String kept apart from the int BookingId; setting one leaves the other unchanged.
     */
    public String IdBooking;
    public String Mobile;
    /**
     * Dates, times and amounts are plain strings that the class never parses. A caller that
     * compares or adds them must convert first: Amount "12.5" becomes 12.5 only through something
     * like Double.parseDouble.
     */
    public String DateOut;
    public String TimeOut;
    public String PNR;
    public String Name;
    /**
     * Coordinates are held as text too, so a caller needs to parse them before any distance math.
     */
    public String DropLat;
    public String DropLng;
    public String parking;
    public String toll;
    public String state;
    public String refresh;
    public String Instructions;
    public String Amount;
    public String PickupLat;
    public String PickUpLng;
    public String DropDate;
    public String DropTime;
    public String CompanyName;
    public String CompanyUserName;
    public String CompanyUserMobile;
    public String IsBookerDisplay;
    public String BookTypeName;
    public String PickDate;
    public String PickUpTime;
    public String PickupAdd;
    public String PickupLandmark;
    public String DropAdd;
    public String DropLandmark;
    /**
     * ShowFare, EstimatedFare and BillPayBy are private, so unlike the public neighbours they are
     * reachable only through getShowFare, getEstimatedFare, getBillPayBy and the matching setters.
     */
    private String ShowFare;
    private String EstimatedFare;
    private String BillPayBy;
    /**
     * Stored independently: totalkm is never derived from startkm and endkm, so a caller that
     * changes either one has to set totalkm itself.
     */
    public String startkm;
    public String endkm;
    public String totalkm;
    public int PayStatus;
    /**
     * An int kept separate from the String grace below; each has its own accessors and neither
     * updates the other.
     */
    public int GracePeriod;

    public String startdate;
    public String noOfBooking;
    public String enddate;
    public String totaldate;
    public String starttime;
    public String endtime;
    public String totaltime;
    public String message;
    /**
     * waitingTime, the int isWaiting and the private nghtWaitngTime are three separate fields,
     * each returned exactly as set.
     */
    public String grace;
    public String waitingTime;
    public int TrackMode;
    public String locationId;
    /**
     * Private, while its partner locationId above is public, so locationName can only be reached
     * through getLocationName and setLocationName.
     */
    private String locationName;
    public String VehicleName;
    public String verificationCode;
    public int isCodeRequired;

    /**
     * isKmManual and isNightTariffAvailable hold flags as strings, whereas isWaiting and isRidding
     * hold theirs as ints; callers must use the matching type when setting and comparing.
     */
    private String isKmManual;
    private String isNightTariffAvailable;
    private int isWaiting;
    private int isRidding;
    private String jaurnayStartDate;
    private String jaurnayEndDate;

    /**
     * Private int with plain accessors; reads 0 until set.
     */
    private int globalStatusSignalRRest;


    /**
     * viaJsonObject and viaList have package access, so classes in this package can reach them
     * without accessors. The string and the list are stored separately, and neither is built from
     * the other here.
     */
    String viaJsonObject;


    ArrayList<ViaAddressModel> viaList;



    /**
     * The journey date pair is private and passed through unchanged; nothing checks that the end
     * comes after the start.
     */
    public String getJaurnayStartDate() {
        return jaurnayStartDate;
    }

    public void setJaurnayStartDate(String jaurnayStartDate) {
        this.jaurnayStartDate = jaurnayStartDate;
    }

    public String getJaurnayEndDate() {
        return jaurnayEndDate;
    }

    public void setJaurnayEndDate(String jaurnayEndDate) {
        this.jaurnayEndDate = jaurnayEndDate;
    }

    public int getGlobalStatusSignalRRest() {
        return globalStatusSignalRRest;
    }

    public void setGlobalStatusSignalRRest(int globalStatusSignalRRest) {
        this.globalStatusSignalRRest = globalStatusSignalRRest;
    }

    /**
     * Day and night riding times are separate ints that start at 0; no total of the two is kept.
     */
    private int dayRiddingTime;
    private int nightRiddingTime;

    public int getDayRiddingTime() {
        return dayRiddingTime;
    }

    public void setDayRiddingTime(int dayRiddingTime) {
        this.dayRiddingTime = dayRiddingTime;
    }

    public int getNightRiddingTime() {
        return nightRiddingTime;
    }

    public void setNightRiddingTime(int nightRiddingTime) {
        this.nightRiddingTime = nightRiddingTime;
    }

    public int getIsRidding() {
        return isRidding;
    }

    public void setIsRidding(int isRidding) {
        this.isRidding = isRidding;
    }

    public int getIsWaiting() {
        return isWaiting;
    }

    public void setIsWaiting(int isWaiting) {
        this.isWaiting = isWaiting;
    }

    public String getIsNightTariffAvailable() {
        return isNightTariffAvailable;
    }

    public void setIsNightTariffAvailable(String isNightTariffAvailable) {
        this.isNightTariffAvailable = isNightTariffAvailable;
    }

    public String getIsKmManual() {
        return isKmManual;
    }

    public void setIsKmManual(String isKmManual) {
        this.isKmManual = isKmManual;
    }

    /**
     * Declared before its field; Java resolves the field regardless of order, and the getter
     * returns null until setNightEndKm runs.
     */
    public String getNightEndKm() {
        return nightEndKm;
    }

    public void setNightEndKm(String nightEndKm) {
        this.nightEndKm = nightEndKm;
    }

    private String nightEndKm;

    public String getNightStartTime() {
        return nightStartTime;
    }

    public void setNightStartTime(String nightStartTime) {
        this.nightStartTime = nightStartTime;
    }

    public String getNightEndTime() {
        return nightEndTime;
    }

    public void setNightEndTime(String nightEndTime) {
        this.nightEndTime = nightEndTime;
    }

    public String getNghtWaitngTime() {
        return nghtWaitngTime;
    }

    public void setNghtWaitngTime(String nghtWaitngTime) {
        this.nghtWaitngTime = nghtWaitngTime;
    }

    private String nightStartTime;
    private String nightEndTime;
    /**
     * The only String field given a starting value, so getNghtWaitngTime returns "0" until a
     * setter call replaces it, while nightStartTime and nightEndTime start null.
     */
    private String nghtWaitngTime="0";




    public String getVehicleName() {
        return VehicleName;
    }

    /**
     * The parameter differs from the field only in case, so the bare assignment targets the public
     * field VehicleName.
     */
    public void setVehicleName(String vehicleName) {
        VehicleName = vehicleName;
    }

    public String getGrace() {
        return grace;
    }

    public void setGrace(String grace) {
        this.grace = grace;
    }

    public int getGracePeriod() {
        return GracePeriod;
    }

    public void setGracePeriod(int gracePeriod) {
        GracePeriod = gracePeriod;
    }

    public String getWaitingTime() {
        return waitingTime;
    }

    public void setWaitingTime(String waitingTime) {
        this.waitingTime = waitingTime;
    }

    public String getIdBooking() {
        return IdBooking;
    }

    public void setIdBooking(String idBooking) {
        IdBooking = idBooking;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getNoOfBooking() {
        return noOfBooking;
    }

    public void setNoOfBooking(String noOfBooking) {
        this.noOfBooking = noOfBooking;
    }

    public String getLocationName() {
        return locationName;
    }

    public void setLocationName(String locationName) {
        this.locationName = locationName;
    }

    public String getLocationId() {
        return locationId;
    }

    public void setLocationId(String locationId) {
        this.locationId = locationId;
    }

    public String getAmount() {
        return Amount;
    }

    public void setAmount(String amount) {
        Amount = amount;
    }

    public int getPayStatus() {
        return PayStatus;
    }

    public void setPayStatus(int payStatus) {
        PayStatus = payStatus;
    }

    public int getTrackMode() {
        return TrackMode;
    }

    public void setTrackMode(int trackMode) {
        TrackMode = trackMode;
    }

    public String getToll() {
        return toll;
    }

    public void setToll(String toll) {
        this.toll = toll;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getParking() {
        return parking;
    }

    public void setParking(String parking) {
        this.parking = parking;
    }

    public String getRefresh() {
        return refresh;
    }

    public void setRefresh(String refresh) {
        this.refresh = refresh;
    }

    public String getStartkm() {
        return startkm;
    }

    public void setStartkm(String startkm) {
        this.startkm = startkm;
    }

    public String getEndkm() {
        return endkm;
    }

    public void setEndkm(String endkm) {
        this.endkm = endkm;
    }

    public String getTotalkm() {
        return totalkm;
    }

    public void setTotalkm(String totalkm) {
        this.totalkm = totalkm;
    }

    public String getStartdate() {
        return startdate;
    }

    public void setStartdate(String startdate) {
        this.startdate = startdate;
    }

    public String getEnddate() {
        return enddate;
    }

    public void setEnddate(String enddate) {
        this.enddate = enddate;
    }

    public String getTotaldate() {
        return totaldate;
    }

    public void setTotaldate(String totaldate) {
        this.totaldate = totaldate;
    }

    public String getStarttime() {
        return starttime;
    }

    public void setStarttime(String starttime) {
        this.starttime = starttime;
    }

    public String getEndtime() {
        return endtime;
    }

    public void setEndtime(String endtime) {
        this.endtime = endtime;
    }

    public String getTotaltime() {
        return totaltime;
    }

    public void setTotaltime(String totaltime) {
        this.totaltime = totaltime;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }

    public String getPickupLat() {
        return PickupLat;
    }

    public void setPickupLat(String pickupLat) {
        PickupLat = pickupLat;
    }

    public String getPickUpLng() {
        return PickUpLng;
    }

    public void setPickUpLng(String pickUpLng) {
        PickUpLng = pickUpLng;
    }

    public String getDropLat() {
        return DropLat;
    }

    public void setDropLat(String dropLat) {
        DropLat = dropLat;
    }

    public String getDropLng() {
        return DropLng;
    }

    public void setDropLng(String dropLng) {
        DropLng = dropLng;
    }

    public String getDropDate() {
        return DropDate;
    }

    public void setDropDate(String dropDate) {
        DropDate = dropDate;
    }

    public String getDropTime() {
        return DropTime;
    }

    public void setDropTime(String dropTime) {
        DropTime = dropTime;
    }

    public int getRowNumber() {
        return RowNumber;
    }

    public void setRowNumber(int rowNumber) {
        RowNumber = rowNumber;
    }

    public int getBookingId() {
        return BookingId;
    }

    public void setBookingId(int bookingId) {
        BookingId = bookingId;
    }

    public int getStatus() {
        return Status;
    }

    public void setStatus(int status) {
        Status = status;
    }

    public String getPNR() {
        return PNR;
    }

    public void setPNR(String PNR) {
        this.PNR = PNR;
    }

    public String getName() {
        return Name;
    }

    public void setName(String name) {
        Name = name;
    }

    public String getCompanyName() {
        return CompanyName;
    }

    public void setCompanyName(String companyName) {
        CompanyName = companyName;
    }

    public String getCompanyUserName() {
        return CompanyUserName;
    }

    public void setCompanyUserName(String companyUserName) {
        CompanyUserName = companyUserName;
    }

    public String getCompanyUserMobile() {
        return CompanyUserMobile;
    }

    public void setCompanyUserMobile(String companyUserMobile) {
        CompanyUserMobile = companyUserMobile;
    }

    public String getIsBookerDisplay() {
        return IsBookerDisplay;
    }

    public void setIsBookerDisplay(String isBookerDisplay) {
        IsBookerDisplay = isBookerDisplay;
    }

    public String getMobile() {
        return Mobile;
    }

    public void setMobile(String mobile) {
        Mobile = mobile;
    }

    public String getBookTypeName() {
        return BookTypeName;
    }

    public void setBookTypeName(String bookTypeName) {
        BookTypeName = bookTypeName;
    }

    public String getPickDate() {
        return PickDate;
    }

    public void setPickDate(String pickDate) {
        PickDate = pickDate;
    }

    public String getPickUpTime() {
        return PickUpTime;
    }

    public void setPickUpTime(String pickUpTime) {
        PickUpTime = pickUpTime;
    }

    public String getPickupAdd() {
        return PickupAdd;
    }

    public void setPickupAdd(String pickupAdd) {
        PickupAdd = pickupAdd;
    }

    public String getPickupLandmark() {
        return PickupLandmark;
    }

    public void setPickupLandmark(String pickupLandmark) {
        PickupLandmark = pickupLandmark;
    }

    public String getInstructions() {
        return Instructions;
    }

    public void setInstructions(String instructions) {
        Instructions = instructions;
    }

    public String getDateOut() {
        return DateOut;
    }

    public void setDateOut(String dateOut) {
        DateOut = dateOut;
    }

    public String getTimeOut() {
        return TimeOut;
    }

    public void setTimeOut(String timeOut) {
        TimeOut = timeOut;
    }

    public String getDropAdd() {
        return DropAdd;
    }

    public void setDropAdd(String dropAdd) {
        DropAdd = dropAdd;
    }

    public String getDropLandmark() {
        return DropLandmark;
    }

    public void setDropLandmark(String dropLandmark) {
        DropLandmark = dropLandmark;
    }

    /**
     * Private, with accessors named getmSignature and setmSignature after the field's own prefix.
     */
    private String mSignature;


    public String getmSignature() {
        return mSignature;
    }

    public void setmSignature(String mSignature) {
        this.mSignature = mSignature;
    }

    public String getBillPayBy() {
        return BillPayBy;
    }

    public void setBillPayBy(String billPayBy) {
        BillPayBy = billPayBy;
    }

    public String getShowFare() {
        return ShowFare;
    }

    public void setShowFare(String showFare) {
        ShowFare = showFare;
    }

    public String getEstimatedFare() {
        return EstimatedFare;
    }

    public void setEstimatedFare(String estimatedFare) {
        EstimatedFare = estimatedFare;
    }

    /**
     * Returns the stored reference itself, so changes made through the returned list show up in
     * this object. Returns null until setViaList is called.
     */
    public ArrayList<ViaAddressModel> getViaList() {
        return viaList;
    }

    /**
     * Keeps the caller's list reference, not a copy; later changes to that list are visible here.
     */
    public void setViaList(ArrayList<ViaAddressModel> viaList) {
        this.viaList = viaList;
    }

    public String getViaJsonObject() {
        return viaJsonObject;
    }

    /**
     * The field is a primitive int, so this Integer parameter is unboxed, and passing null throws
     * NullPointerException.
     */
    public void setIsCodeRequired(Integer isCodeRequired) {
        this.isCodeRequired = isCodeRequired;
    }

    public void setVerificationCode(String verificationCode) {
        this.verificationCode = verificationCode;
    }

    /**
     * Boxes the int, so this never returns null and gives 0 when the setter was never called.
     */
    public Integer getIsCodeRequired() {
        return isCodeRequired;
    }

    public String getVerificationCode() {
        return verificationCode;
    }

    public void setViaJsonObject(String viaJsonObject) {
        this.viaJsonObject = viaJsonObject;
    }
}
