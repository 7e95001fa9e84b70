/*
 * Carries one queued leg between two coordinate pairs with its booking, distance and timestamp.
 * Each field has a getter and a setter and none of them validates, so a leg with equal endpoints
 * or a zero distance is stored as given.
 */
package com.milerex.bgloc.daltavelModels;

/**
 * A leg of the trip that the taximeter could not measure fix by fix (a long jump between fixes),
 * queued in long_distance_calculation for LongDistanceManage.
 */
public class LongDistanceCalculationData {
    /**
     * An unset id reads as 0, which is the value that BookingClosing and
     * BookingLocationUpdate.sendTrack treat as no booking.
     */
    int bookingId;
    /**
     * The coordinates are doubles, so an unset leg reads as 0.0, 0.0 rather than null.
     */
    double fromLat;
    double fromLong;
    double toLat;
    double toLong;
    double distance;
    String mode;
    /**
     * The timestamp is text, and its format is whatever the code that fills it writes.
     */
    String currentDateandTime;
    int appsid;
    /**
     * This field is a long, unlike distance, so a caller converting a double into it loses the
     * fractional part.
     */
    long kmAccordingToTime;

    public int getBookingId() {
        return bookingId;
    }

    public void setBookingId(int bookingId) {
        this.bookingId = bookingId;
    }

    public double getFromLat() {
        return fromLat;
    }

    public void setFromLat(double fromLat) {
        this.fromLat = fromLat;
    }

    public double getFromLong() {
        return fromLong;
    }

    public void setFromLong(double fromLong) {
        this.fromLong = fromLong;
    }

    public double getToLat() {
        return toLat;
    }

    public void setToLat(double toLat) {
        this.toLat = toLat;
    }

    public double getToLong() {
        return toLong;
    }

    public void setToLong(double toLong) {
        this.toLong = toLong;
    }

    public double getDistance() {
        return distance;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    public String getMode() {
        return mode;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    public String getCurrentDateandTime() {
        return currentDateandTime;
    }

    public void setCurrentDateandTime(String currentDateandTime) {
        this.currentDateandTime = currentDateandTime;
    }

    public int getAppsid() {
        return appsid;
    }

    public void setAppsid(int appsid) {
        this.appsid = appsid;
    }

    public long getKmAccordingToTime() {
        return kmAccordingToTime;
    }

    public void setKmAccordingToTime(long kmAccordingToTime) {
        this.kmAccordingToTime = kmAccordingToTime;
    }
}
