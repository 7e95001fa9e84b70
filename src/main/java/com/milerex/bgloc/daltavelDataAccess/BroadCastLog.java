/*
 * Plain bean for one log entry: the booking it belongs to, a title, a body and the time as text.
 * The fields are package-private, so code in this package can read them without the getters.
 */
package com.milerex.bgloc.daltavelDataAccess;

/**
 * One entry of the driver log kept in driver_broadcast until DriverLogSave sends it.
 */
public class BroadCastLog {
    int bookingid;
    String title;
    String body;
    /**
     * The time is kept as a string, and no format is checked here.
     */
    String datetime;

    public int getBookingid() {
        return bookingid;
    }

    public void setBookingid(int bookingid) {
        this.bookingid = bookingid;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getDatetime() {
        return datetime;
    }

    public void setDatetime(String datetime) {
        this.datetime = datetime;
    }
}
