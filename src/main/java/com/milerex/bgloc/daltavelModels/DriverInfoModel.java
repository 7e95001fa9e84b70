/*
 * Holds the reply fields as toDriverInfo sets them and has no logic of its own.
 */
package com.milerex.bgloc.daltavelModels;

/**
 * The dispatch server's answer to the vendor-code check and the device registration.
 */
public class DriverInfoModel {
    /**
     * Parsed from the reply's Status text. 1 is the success value that the sign-in calls document.
     */
    int status;
    String statusMessage;
    /**
     * Kept as text, not a number. toDriverInfo stores "0" when the reply has none, so it is not
     * null after that mapping.
     */
    String orgId;
    String domainName;
    String senderId;

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getStatusMessage() {
        return statusMessage;
    }

    public void setStatusMessage(String statusMessage) {
        this.statusMessage = statusMessage;
    }

    public String getOrgId() {
        return orgId;
    }

    public void setOrgId(String orgId) {
        this.orgId = orgId;
    }

    public String getDomainName() {
        return domainName;
    }

    public void setDomainName(String domainName) {
        this.domainName = domainName;
    }

    public String getSenderId() {
        return senderId;
    }

    public void setSenderId(String senderId) {
        this.senderId = senderId;
    }
}
