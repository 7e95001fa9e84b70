/*
 * Calls the dispatch server's sign-in endpoints and maps their replies to models. Each public
 * method turns its arguments into a name/value list, and getCargo sends that list as a GET query
 * and returns the first Cargo entry. The vendor-code check and the device registration map that
 * entry through toDriverInfo; the verification check maps it inline. Nothing is caught here, so
 * network, HTTP, JSON and number-parsing failures all reach the caller, and no state is kept
 * between calls.
 */
package com.milerex.bgloc.daltavelDataAccess;

import com.milerex.bgloc.daltavelModels.DriverInfoModel;
import com.milerex.bgloc.daltavelModels.DriverProfileModel;
import com.milerex.bgloc.daltavelUtils.ccrSettings;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * Driver sign-in with the dispatch server: the vendor code check and the device registration
 * go to the fixed sign-in base (they run before the driver's DomainName is known), the
 * verification code check to the organisation's service base. Same request style as the other
 * remote DAOs: a GET with the parameters in the query string, a {"Cargo":[{...}]} reply.
 */
public class DriverInfoDAO {

    /**
     * Checks the vendor code; Status 1 carries the organisation id, its DomainName and the push
     * sender id.
     */
    public DriverInfoModel driverCodeValidate(String stateHead, String branchId, String driverCode, String deviceId, String fcmId, String strOne, String strTwo) throws Exception {
        // String.valueOf on a null String gives the text "null", so a missing argument is sent as
        // the literal value null rather than left out.
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("statehead", String.valueOf(stateHead)));
        nameValuePairs.add(new BasicNameValuePair("branchid", String.valueOf(branchId)));
        nameValuePairs.add(new BasicNameValuePair("drivercode", String.valueOf(driverCode)));
        nameValuePairs.add(new BasicNameValuePair("deviceid", String.valueOf(deviceId)));
        nameValuePairs.add(new BasicNameValuePair("fcmid", String.valueOf(fcmId)));
        nameValuePairs.add(new BasicNameValuePair("strone", String.valueOf(strOne)));
        nameValuePairs.add(new BasicNameValuePair("strtwo", String.valueOf(strTwo)));
        // The endpoint name is appended to the fixed sign-in base from ccrSettings.
        return toDriverInfo(getCargo(ccrSettings.SIGNIN_SERVICE_URL + "/DriverCodeValidate", nameValuePairs));
    }

    /**
     * Registers the device and its push token under the vendor code.
     */
    public DriverInfoModel gcmReg(String stateHead, String vendorCode, String gcmId, String manufacturer, String model, String deviceVersion, String strOne) throws Exception {
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("statehead", String.valueOf(stateHead)));
        nameValuePairs.add(new BasicNameValuePair("vendorcode", String.valueOf(vendorCode)));
        nameValuePairs.add(new BasicNameValuePair("gcmid", String.valueOf(gcmId)));
        nameValuePairs.add(new BasicNameValuePair("manufacturer", String.valueOf(manufacturer)));
        nameValuePairs.add(new BasicNameValuePair("model", String.valueOf(model)));
        nameValuePairs.add(new BasicNameValuePair("deviceversion", String.valueOf(deviceVersion)));
        nameValuePairs.add(new BasicNameValuePair("strone", String.valueOf(strOne)));
        return toDriverInfo(getCargo(ccrSettings.SIGNIN_SERVICE_URL + "/SetDeviceRegistration", nameValuePairs));
    }

    /**
     * Checks the driver's verification code; Status 1 carries the driver's profile, Status 0 a
     * Message.
     */
    public DriverProfileModel getVerificationStatus(String UrlWebApp, String flag, String orgId, String vendorCode, String verificationCode, String mobileNo, String imei, String email, String androidId, String strOne, String idOne, String idTwo) throws Exception {
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("flag", String.valueOf(flag)));
        nameValuePairs.add(new BasicNameValuePair("orgid", String.valueOf(orgId)));
        nameValuePairs.add(new BasicNameValuePair("vendorcode", String.valueOf(vendorCode)));
        nameValuePairs.add(new BasicNameValuePair("verificationcode", String.valueOf(verificationCode)));
        nameValuePairs.add(new BasicNameValuePair("mobileno", String.valueOf(mobileNo)));
        nameValuePairs.add(new BasicNameValuePair("imei", String.valueOf(imei)));
        nameValuePairs.add(new BasicNameValuePair("email", String.valueOf(email)));
        nameValuePairs.add(new BasicNameValuePair("androidid", String.valueOf(androidId)));
        nameValuePairs.add(new BasicNameValuePair("strone", String.valueOf(strOne)));
        nameValuePairs.add(new BasicNameValuePair("idone", String.valueOf(idOne)));
        nameValuePairs.add(new BasicNameValuePair("idtwo", String.valueOf(idTwo)));
        // Here the base url comes from the caller, and the path adds its own slash, so a base
        // ending in a slash would produce a double slash.
        JSONObject cargo = getCargo(UrlWebApp + "/GetDriverVerification", nameValuePairs);

        DriverProfileModel profile = new DriverProfileModel();
        // Android's getString coerces a numeric Status to text, so 1 and "1" both parse to 1. A
        // missing or non-numeric Status throws.
        profile.setStatus(Integer.parseInt(cargo.getString("Status")));
        profile.setMessage(cargo.optString("Message"));
        // Only Status 1 reads the profile, and every field there uses getString, so a Status 1
        // reply that lacks any one of them throws rather than returning a partial profile. Other
        // statuses return just the status and Message, which optString leaves empty when the reply
        // has none.
        if (profile.getStatus() == 1) {
            profile.setDriverID(cargo.getString("DriverID"));
            profile.setName(cargo.getString("Name"));
            profile.setAddress(cargo.getString("Address"));
            profile.setAlternateMobileNo(cargo.getString("AlternateMobileNo"));
            profile.setMobileNo(cargo.getString("MobileNo"));
            profile.setIMNo(cargo.getString("IMNo"));
            profile.setPanNo(cargo.getString("PanNo"));
            profile.setDLNo(cargo.getString("DLNo"));
            profile.setDLExpiryDate(cargo.getString("DLExpiryDate"));
            profile.setDriverImages(cargo.getString("DriverImages"));
            profile.setVehicleName(cargo.getString("VehicleName"));
            profile.setVehicleNo(cargo.getString("VehicleNo"));
        }
        return profile;
    }

    private DriverInfoModel toDriverInfo(JSONObject cargo) throws Exception {
        DriverInfoModel model = new DriverInfoModel();
        model.setStatus(Integer.parseInt(cargo.getString("Status")));
        model.setStatusMessage(cargo.optString("StatusMessage"));
        // OrgId falls back to "0" when the reply has none; StatusMessage, DomainName and SenderId
        // fall back to the empty string.
        model.setOrgId(cargo.optString("OrgId", "0"));
        model.setDomainName(cargo.optString("DomainName"));
        model.setSenderId(cargo.optString("SenderId"));
        return model;
    }

    /**
     * Sends the GET and returns the first Cargo entry; an empty Cargo throws.
     */
    private JSONObject getCargo(String url, List<NameValuePair> nameValuePairs) throws Exception {
        // URLEncodedUtils.format joins the pairs form-encoded in list order. For example,
        // drivercode "A 1" followed by deviceid "x" becomes drivercode=A+1&deviceid=x.
        HttpURLConnection connection = (HttpURLConnection) new URL(url + "?" + URLEncodedUtils.format(nameValuePairs, "utf-8")).openConnection();
        // The call waits up to 20 s to connect and 30 s between reads before an IOException is
        // thrown.
        connection.setConnectTimeout(20000);
        connection.setReadTimeout(30000);
        try {
            StringBuilder builder = new StringBuilder();
            // getInputStream throws an IOException for an HTTP error status, so such replies never
            // reach the JSON parsing.
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            String readData;
            // readLine drops the line breaks, and the joined text is parsed as one JSON document.
            while ((readData = reader.readLine()) != null) {
                builder.append(readData);
            }
            reader.close();
            // A reply without a Cargo array, or with a first entry that is not an object, throws a
            // JSONException.
            return new JSONObject(builder.toString()).getJSONArray("Cargo").getJSONObject(0);
        } finally {
            // This runs even when reading or parsing throws, so the connection is released on
            // every path.
            connection.disconnect();
        }
    }
}
