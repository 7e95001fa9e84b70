/*
 * Holds a set of string values, from tax figures and trip measures to charge amounts and
 * identifiers, each stored and returned unchanged through a getter and setter. Every value is a
 * String, counts and amounts included. The class neither parses nor links the values, so
 * NetTotalAmount, for example, is not recomputed when baseFare or a tax figure changes. Only
 * responceStatus is public; every other field is private.
 */
package com.milerex.bgloc.daltavelModels;

/**
 * Each getter returns null until its setter has been called, since no field is given a starting
 * value.
 */
public class ResultModel {

    private String cgst;
    private String sgst;
    private String igst;
    private String Message;
    private String ServiceTaxHeader;
    private String EducationTaxHeader;
    private String SheTaxHeader;
    private String StartID;
    private String EndID;
    private String Distance;
    private String TotalHours;
    private String NetTotalAmount;
    private String IsPointToPoint;
    private String GoogleDriverFolderId;
    private String GoogleBookingFolderId;
    private String GoogleSignatureId;
    /**
     * Second counts are held as text, so a caller needing a number must parse them: "90" becomes
     * 90 only through something like Integer.parseInt.
     */
    private String WaitingSecondCount;


    /**
     * Status, PayStatus and responceStatus are three distinct strings; setting one leaves the
     * others untouched.
     */
    private String Status;

    public String getWaitingSecondCount() {
        return WaitingSecondCount;
    }

    public void setWaitingSecondCount(String waitingSecondCount) {
        WaitingSecondCount = waitingSecondCount;
    }

    public String getStatus() {
        return Status;
    }

    public void setStatus(String status) {
        Status = status;
    }

    public String getPayStatus() {
        return PayStatus;
    }

    public void setPayStatus(String payStatus) {
        PayStatus = payStatus;
    }

    /**
     * Declared after its accessors; field position in the class has no effect on how they work.
     */
    private String PayStatus;

    public String getWaitingAmount() {
        return WaitingAmount;
    }

    public void setWaitingAmount(String waitingAmount) {
        WaitingAmount = waitingAmount;
    }

    public String getRidingSecondCount() {
        return RidingSecondCount;
    }

    public void setRidingSecondCount(String ridingSecondCount) {
        RidingSecondCount = ridingSecondCount;
    }

    public String getRidingAmount() {
        return RidingAmount;
    }

    public void setRidingAmount(String ridingAmount) {
        RidingAmount = ridingAmount;
    }

    /**
     * WaitingAmount and RidingAmount are stored beside their second counts but never derived from
     * them here.
     */
    private String WaitingAmount;
    private String RidingSecondCount;
    private String RidingAmount;


    public String getStateTax() {
        return StateTax;
    }

    public void setStateTax(String stateTax) {
        StateTax = stateTax;
    }

    public String getParking() {
        return Parking;
    }

    public void setParking(String parking) {
        Parking = parking;
    }

    public String getTollTax() {
        return TollTax;
    }

    public void setTollTax(String tollTax) {
        TollTax = tollTax;
    }

    public String getRefreshAmount() {
        return RefreshAmount;
    }

    public void setRefreshAmount(String refreshAmount) {
        RefreshAmount = refreshAmount;
    }

    public String getServiceChargesAmount() {
        return ServiceChargesAmount;
    }

    public void setServiceChargesAmount(String serviceChargesAmount) {
        ServiceChargesAmount = serviceChargesAmount;
    }

    public String getDiscountAmount() {
        return DiscountAmount;
    }

    public void setDiscountAmount(String discountAmount) {
        DiscountAmount = discountAmount;
    }

    private String StateTax;
    private String Parking;
    private String TollTax;
    private String RefreshAmount;
    private String ServiceChargesAmount;
    /**
     * These charge amounts are stored independently, and nothing here adds them into the net
     * total.
     */
    private String DiscountAmount;

    /**
     * The only public field, so code may read it directly or through getResponceStatus; both use
     * the same storage.
     */
    public String responceStatus;



    /**
     * extraKM, totalKm and Distance are separate strings, and none is computed from another here.
     */
    private String extraKM;

    public String getTotalKm() {
        return totalKm;
    }

    public void setTotalKm(String totalKm) {
        this.totalKm = totalKm;
    }

    private String totalKm;
    public String getExtraKM() {
        return extraKM;
    }

    public void setExtraKM(String extraKM) {
        this.extraKM = extraKM;
    }

    public String getExtraKMAmount() {
        return extraKMAmount;
    }

    public void setExtraKMAmount(String extraKMAmount) {
        this.extraKMAmount = extraKMAmount;
    }

    public String getExtraHour() {
        return extraHour;
    }

    public void setExtraHour(String extraHour) {
        this.extraHour = extraHour;
    }

    public String getExtraHourAmount() {
        return extraHourAmount;
    }

    public void setExtraHourAmount(String extraHourAmount) {
        this.extraHourAmount = extraHourAmount;
    }

    public String getNightChargeAmount() {
        return nightChargeAmount;
    }

    public void setNightChargeAmount(String nightChargeAmount) {
        this.nightChargeAmount = nightChargeAmount;
    }

    public String getTada() {
        return tada;
    }

    public void setTada(String tada) {
        this.tada = tada;
    }

    public String getBaseFare() {
        return baseFare;
    }

    public void setBaseFare(String baseFare) {
        this.baseFare = baseFare;
    }

    private String extraKMAmount;
    private String extraHour;
    private String extraHourAmount;
    private String nightChargeAmount;
    private String tada;
    /**
     * baseFare and the extra, night and tada amounts are kept side by side with no running sum; a
     * caller wanting a total must parse and add them itself.
     */
    private String baseFare;



    public String getResponceStatus() {
        return responceStatus;
    }

    public void setResponceStatus(String responceStatus) {
        this.responceStatus = responceStatus;
    }





    public String getStartID() {
        return StartID;
    }

    public void setStartID(String startID) {
        StartID = startID;
    }

    public String getEndID() {
        return EndID;
    }

    public void setEndID(String endID) {
        EndID = endID;
    }

    public String getDistance() {
        return Distance;
    }

    public void setDistance(String distance) {
        Distance = distance;
    }

    public String getTotalHours() {
        return TotalHours;
    }

    public void setTotalHours(String totalHours) {
        TotalHours = totalHours;
    }

    public String getIsPointToPoint() {
        return IsPointToPoint;
    }

    public void setIsPointToPoint(String isPointToPoint) {
        IsPointToPoint = isPointToPoint;
    }


    public String getMessage() {
        return Message;
    }

    public void setMessage(String message) {
        Message = message;
    }

    public String getNetTotalAmount() {
        return NetTotalAmount;
    }

    public void setNetTotalAmount(String netTotalAmount) {
        NetTotalAmount = netTotalAmount;
    }

    /**
     * cgst, sgst and igst are separate strings; nothing checks that they agree with each other or
     * with the net total.
     */
    public String getCgst() {
        return cgst;
    }

    public void setCgst(String cgst) {
        this.cgst = cgst;
    }

    public String getSgst() {
        return sgst;
    }

    public void setSgst(String sgst) {
        this.sgst = sgst;
    }

    public String getIgst() {
        return igst;
    }

    public void setIgst(String igst) {
        this.igst = igst;
    }

    public String getServiceTaxHeader() {
        return ServiceTaxHeader;
    }

    public void setServiceTaxHeader(String serviceTaxHeader) {
        ServiceTaxHeader = serviceTaxHeader;
    }

    public String getEducationTaxHeader() {
        return EducationTaxHeader;
    }

    public void setEducationTaxHeader(String educationTaxHeader) {
        EducationTaxHeader = educationTaxHeader;
    }

    public String getSheTaxHeader() {
        return SheTaxHeader;
    }

    public void setSheTaxHeader(String sheTaxHeader) {
        SheTaxHeader = sheTaxHeader;
    }

    /**
     * The three Google identifiers are passed through as given, with no format check.
     */
    public String getGoogleDriverFolderId() {
        return GoogleDriverFolderId;
    }

    public void setGoogleDriverFolderId(String googleDriverFolderId) {
        GoogleDriverFolderId = googleDriverFolderId;
    }

    public String getGoogleBookingFolderId() {
        return GoogleBookingFolderId;
    }

    public void setGoogleBookingFolderId(String googleBookingFolderId) {
        GoogleBookingFolderId = googleBookingFolderId;
    }

    public String getGoogleSignatureId() {
        return GoogleSignatureId;
    }

    public void setGoogleSignatureId(String googleSignatureId) {
        GoogleSignatureId = googleSignatureId;
    }
}
