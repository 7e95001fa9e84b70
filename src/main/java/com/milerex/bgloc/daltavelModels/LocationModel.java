/*
 * Holds one track fix with every value kept as text, so parsing and units are left to the code
 * that reads and writes the rows. The five public fields have setters but no getters and are read
 * as fields. The rest are package-private with getter and setter pairs, except isSync, which has a
 * setter only. No method validates or converts a value.
 */
package com.milerex.bgloc.daltavelModels;

/**
 * One fix of the trip track, as LocationData stores it in periodicLocation. lat, lng, dist, accuracy
 * and altitude are read directly.
 */
public class LocationModel {
    /**
     * lat and lng are strings, so any reader that needs numbers must parse them. A field that is
     * never set stays null.
     */
    public String lat;
    public String lng;
    public String dist;
    public String accuracy;
    public String altitude;
    String creationDate;
    /**
     * Set only through setIsSync; an unset value reads as 0.
     */
    int isSync;
    String speed;
    String bearing;
    String extra;
    String provider;
    String journeyStatus;
    String time;
    /**
     * Held as text, while LongDistanceCalculationData keeps its booking id as an int. The
     * LocationData queries in this program are passed String.valueOf(bookingId).
     */
    String bookingID;
    String startKM;

    public void setLat(String lat) {
        this.lat = lat;
    }

    public void setLng(String lng) {
        this.lng = lng;
    }

    public void setDist(String dist) {
        this.dist = dist;
    }

    public void setAccuracy(String accuracy) {
        this.accuracy = accuracy;
    }

    public void setAltitude(String altitude) {
        this.altitude = altitude;
    }

    public String getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(String creationDate) {
        this.creationDate = creationDate;
    }

    public void setIsSync(int isSync) {
        this.isSync = isSync;
    }

    public String getSpeed() {
        return speed;
    }

    public void setSpeed(String speed) {
        this.speed = speed;
    }

    public String getBearing() {
        return bearing;
    }

    public void setBearing(String bearing) {
        this.bearing = bearing;
    }

    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public String getProvider() {
        return provider;
    }

    public void setProvider(String provider) {
        this.provider = provider;
    }

    public String getJourneyStatus() {
        return journeyStatus;
    }

    public void setJourneyStatus(String journeyStatus) {
        this.journeyStatus = journeyStatus;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getBookingID() {
        return bookingID;
    }

    public void setBookingID(String bookingID) {
        this.bookingID = bookingID;
    }

    public String getStartKM() {
        return startKM;
    }

    public void setStartKM(String startKM) {
        this.startKM = startKM;
    }
}
