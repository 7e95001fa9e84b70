package com.milerex.bgloc.daltavelModels;

import java.io.Serializable;


/**
 * One via stop of a booking: its address and date/time. Serializable, as BookingDataModel carries a
 * list of them.
 */
public class ViaAddressModel implements Serializable {
    String dropAdd;
    String dateTime;

    public String getDropAdd() {
        return dropAdd;
    }

    public void setDropAdd(String dropAdd) {
        this.dropAdd = dropAdd;
    }

    public String getDateTime() {
        return dateTime;
    }

    public void setDateTime(String dateTime) {
        this.dateTime = dateTime;
    }
}
