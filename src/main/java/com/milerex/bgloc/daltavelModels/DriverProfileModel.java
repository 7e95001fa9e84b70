/*
 * Holds one driver's profile as text fields plus an int status, each with a getter and setter that
 * store and return the value unchanged. Most fields are public, so direct access and the accessors
 * share the same storage.
 */
package com.milerex.bgloc.daltavelModels;

/**
 * Does not implement Serializable. UserLocalDAO.getUserInfo fills only Name, MobileNo,
 * DriverImages, DriverID, VehicleName and VehicleNo, so the other fields of a model built there
 * stay null and Status stays 0.
 */
public class DriverProfileModel {
    public int getStatus() {
        return Status;
    }

    public void setStatus(int status) {
        Status = status;
    }

    public String getMessage() {
        return Message;
    }

    public void setMessage(String message) {
        Message = message;
    }

    public String getName() {
        return Name;
    }

    public void setName(String name) {
        Name = name;
    }

    public String getAddress() {
        return Address;
    }

    public void setAddress(String address) {
        Address = address;
    }

    public String getAlternateMobileNo() {
        return AlternateMobileNo;
    }

    public void setAlternateMobileNo(String alternateMobileNo) {
        AlternateMobileNo = alternateMobileNo;
    }

    public String getMobileNo() {
        return MobileNo;
    }

    public void setMobileNo(String mobileNo) {
        MobileNo = mobileNo;
    }

    public String getIMNo() {
        return IMNo;
    }

    public void setIMNo(String IMNo) {
        this.IMNo = IMNo;
    }

    public String getPanNo() {
        return PanNo;
    }

    public void setPanNo(String panNo) {
        PanNo = panNo;
    }

    public String getDLNo() {
        return DLNo;
    }

    public void setDLNo(String DLNo) {
        this.DLNo = DLNo;
    }

    public String getDLExpiryDate() {
        return DLExpiryDate;
    }

    public void setDLExpiryDate(String DLExpiryDate) {
        this.DLExpiryDate = DLExpiryDate;
    }

    public String getDriverImages() {
        return DriverImages;
    }

    public void setDriverImages(String driverImages) {
        DriverImages = driverImages;
    }

    public String getDriverID() {
        return DriverID;
    }

    public void setDriverID(String driverID) {
        DriverID = driverID;
    }

    public String getVehicleName() {
        return VehicleName;
    }

    public void setVehicleName(String vehicleName) {
        VehicleName = vehicleName;
    }

    public String getVehicleNo() {
        return VehicleNo;
    }

    public void setVehicleNo(String vehicleNo) {
        VehicleNo = vehicleNo;
    }

    /**
     * VehicleName and VehicleNo are private and reachable only through their accessors, unlike the
     * public fields that follow.
     */
    private String VehicleName;
    private String VehicleNo;

    public String DriverID;
    /**
     * Primitive int, so an unset status reads 0 rather than null.
     */
    public int Status;
    public String Message;
    public String Name;
    public String Address;
    public String AlternateMobileNo;
    public String MobileNo;
    public String IMNo;
    public String PanNo;
    public String DLNo;
    public String DLExpiryDate;
    public String DriverImages;
}
