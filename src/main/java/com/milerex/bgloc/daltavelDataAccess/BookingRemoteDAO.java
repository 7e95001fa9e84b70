/*
 * Fetches a driver's booking list from the web app's GetDriverBookingList endpoint and turns each
 * JSON entry into a BookingDataModel. getBookingList encodes its arguments into the query string,
 * reads the body through readIncomingData and parses its Cargo array. If the first entry has
 * Status zero, the result is a one-item list whose only set field is that status. Otherwise every
 * entry is mapped field by field, and its viaRoute string is parsed into ViaAddressModel items. A
 * missing required key or a non-numeric numeric field throws out of the whole call, and the
 * connection is disconnected once it has been opened.
 */
package com.milerex.bgloc.daltavelDataAccess;

import com.milerex.bgloc.daltavelModels.BookingDataModel;
import com.milerex.bgloc.daltavelModels.ViaAddressModel;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookingRemoteDAO {

    /**
     * pageNumber is sent as flag and UserID as drivercode. The returned models keep the order of
     * the Cargo array. A JSONException or NumberFormatException in any required field of any entry
     * aborts the whole call, so no partial list is returned.
     */
    public ArrayList<BookingDataModel> getBookingList(String UrlWebApp, String pageNumber, String orgID, String BookingID, String UserID, String strOne, String strTwo, String idOne, String idTwo) throws Exception {
        ArrayList<BookingDataModel> mBookingDataModelList = new ArrayList<BookingDataModel>();
        try {

            String url = UrlWebApp + "/GetDriverBookingList";

            HttpPost httpPost = new HttpPost(url);
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            nameValuePairs.add(new BasicNameValuePair("flag", String.valueOf(pageNumber)));
            nameValuePairs.add(new BasicNameValuePair("orgid", String.valueOf(orgID)));
            nameValuePairs.add(new BasicNameValuePair("bookingid", String.valueOf(BookingID)));
            nameValuePairs.add(new BasicNameValuePair("drivercode", String.valueOf(UserID)));
            nameValuePairs.add(new BasicNameValuePair("strone", String.valueOf(strOne)));
            nameValuePairs.add(new BasicNameValuePair("strtwo", String.valueOf(strTwo)));
            nameValuePairs.add(new BasicNameValuePair("idone", String.valueOf(idOne)));
            nameValuePairs.add(new BasicNameValuePair("idtwo", String.valueOf(idTwo)));

            // Encoding works the same as in the availability request: UTF-8 percent-encoding, with
            // pairs joined by &.
            String paramString = URLEncodedUtils.format(nameValuePairs, "utf-8");
            url += "?" + paramString;

            URL requestUrl = new URL(url);
            // openConnection does not contact the server yet; the request goes out when
            // getInputStream is called below.
            HttpURLConnection Connection = (HttpURLConnection) requestUrl.openConnection();
            try {
                // Allows up to 300000 ms, five minutes, to connect and as long for each read.
                Connection.setConnectTimeout(300000);
                Connection.setReadTimeout(300000);
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                if (Connection != null) {
                    // getInputStream sends the request and throws an IOException for a response
                    // status of 400 or above.
                    String receivedData = readIncomingData(Connection.getInputStream());
                    JSONObject jsnobject = new JSONObject(receivedData);
                    JSONArray data = jsnobject.getJSONArray("Cargo");

                    // The first entry's Status picks the branch, and an empty Cargo array throws
                    // here. For example, "0" returns the placeholder list, while "2" goes on to
                    // map every entry.
                    int status = Integer.parseInt(data.getJSONObject(0).getString("Status"));


                    int i = 0;

                    // The placeholder is a fresh list holding one BookingDataModel with status 0
                    // and no other field set.
                    if (status == 0) {
                        if (status == 0) {
                            mBookingDataModelList = new ArrayList<BookingDataModel>();
                            BookingDataModel mViewBooking = new BookingDataModel();
                            mViewBooking.setStatus(status);
                            mBookingDataModelList.add(mViewBooking);
                            return mBookingDataModelList;
                        }
                        return mBookingDataModelList;
                    }

                    // Every entry, including the first one checked above, becomes one model.
                    for (i = 0; i < data.length(); i++) {
                        JSONObject CurrentObject = data.getJSONObject(i);

                        JSONArray viaArray = new JSONArray();
                        // viaRoute holds a JSON array encoded as a string. If that key is missing
                        // or the text cannot be parsed, the error is printed and viaArray stays
                        // empty, so the booking gets no via stops instead of failing.
                        try {
                            viaArray = new JSONArray(CurrentObject.getString("viaRoute"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        ArrayList<ViaAddressModel> viaAddObjectList = new ArrayList<ViaAddressModel>();
                        for (int j = 0; j < viaArray.length(); j++) {
                            ViaAddressModel vaObj = new ViaAddressModel();

                            // A via entry that lacks viaCity or viaDate is still added, keeping
                            // whatever was set before the failure. For example, a present viaCity
                            // with a missing viaDate gives a stop with a drop address but no date.
                            try {
                                vaObj.setDropAdd(viaArray.getJSONObject(j).getString("viaCity"));
                                vaObj.setDateTime(viaArray.getJSONObject(j).getString("viaDate"));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            viaAddObjectList.add(vaObj);
                        }

                        BookingDataModel mBookingDataModel = new BookingDataModel();
                        mBookingDataModel.setViaList(viaAddObjectList);

                        // String concatenation calls JSONArray.toString, which stores the compact
                        // JSON text, such as [{"viaCity":"X","viaDate":"Y"}], or [] when there are
                        // no stops.
                        String viaBookingAddress = viaArray + "";
                        mBookingDataModel.setViaJsonObject(viaBookingAddress);

                        // RowNumber, BookingId, TrackMode, Status and PayStatus are read as
                        // strings and parsed to int. A missing key, or a value such as "", throws
                        // and ends the whole call.
                        mBookingDataModel.setRowNumber(Integer.parseInt(CurrentObject.getString("RowNumber")));
                        mBookingDataModel.setBookingId(Integer.parseInt(CurrentObject.getString("BookingId")));
                        mBookingDataModel.setTrackMode(Integer.parseInt(CurrentObject.getString("TrackMode")));
                        mBookingDataModel.setBillPayBy(CurrentObject.getString("BillPayBy"));
                        mBookingDataModel.setName(CurrentObject.getString("Name"));
                        mBookingDataModel.setCompanyName(CurrentObject.getString("CompanyName"));
                        mBookingDataModel.setCompanyUserName(CurrentObject.getString("CompanyUserName"));
                        mBookingDataModel.setCompanyUserMobile(CurrentObject.getString("CompanyUserMobile"));
                        mBookingDataModel.setIsBookerDisplay(CurrentObject.getString("IsBookerDisplay"));

                        mBookingDataModel.setMobile(CurrentObject.getString("Mobile"));
                        mBookingDataModel.setBookTypeName(CurrentObject.getString("BookTypeName"));
                        mBookingDataModel.setPickDate(CurrentObject.getString("PickDate"));
                        mBookingDataModel.setPickUpTime(CurrentObject.getString("PickUpTime"));
                        mBookingDataModel.setPickupAdd(CurrentObject.getString("PickupAdd"));
                        mBookingDataModel.setPNR(CurrentObject.getString("PNR"));
                        mBookingDataModel.setPickupLandmark(CurrentObject.getString("PickupLandmark"));
                        mBookingDataModel.setInstructions(CurrentObject.getString("Instructions"));
                        mBookingDataModel.setDateOut(CurrentObject.getString("DateOut"));
                        mBookingDataModel.setTimeOut(CurrentObject.getString("TimeOut"));
                        mBookingDataModel.setDropAdd(CurrentObject.getString("DropAdd"));
                        mBookingDataModel.setDropLandmark(CurrentObject.getString("DropLandmark"));

                        mBookingDataModel.setDropDate(CurrentObject.getString("DropDate"));
                        mBookingDataModel.setDropTime(CurrentObject.getString("DropTime"));
                        mBookingDataModel.setStatus(Integer.parseInt(CurrentObject.getString("Status")));
                        mBookingDataModel.setPickupLat(CurrentObject.getString("PickupLat"));
                        mBookingDataModel.setPickUpLng(CurrentObject.getString("PickUpLng"));
                        mBookingDataModel.setDropLat(CurrentObject.getString("DropLat"));
                        mBookingDataModel.setDropLng(CurrentObject.getString("DropLng"));

                        // From here on, each plain getString call is required: a missing key
                        // throws JSONException and the whole list is lost.
                        mBookingDataModel.setToll(CurrentObject.getString("toll"));
                        mBookingDataModel.setState(CurrentObject.getString("state"));
                        mBookingDataModel.setParking(CurrentObject.getString("parking"));
                        mBookingDataModel.setRefresh(CurrentObject.getString("refresh"));
                        mBookingDataModel.setStartkm(CurrentObject.getString("startkm"));
                        mBookingDataModel.setEndkm(CurrentObject.getString("endkm"));
                        mBookingDataModel.setTotalkm(CurrentObject.getString("totalkm"));
                        mBookingDataModel.setStartdate(CurrentObject.getString("startdate"));
                        mBookingDataModel.setEnddate(CurrentObject.getString("enddate"));
                        mBookingDataModel.setTotaldate(CurrentObject.getString("totaldate"));
                        mBookingDataModel.setStarttime(CurrentObject.getString("starttime"));
                        mBookingDataModel.setEndtime(CurrentObject.getString("endtime"));
                        mBookingDataModel.setTotaltime(CurrentObject.getString("totaltime"));

                        mBookingDataModel.setAmount(CurrentObject.getString("Amount"));
                        mBookingDataModel.setPayStatus(Integer.parseInt(CurrentObject.getString("PayStatus")));
                        mBookingDataModel.setGrace(CurrentObject.getString("GracePeriod"));
                        mBookingDataModel.setVehicleName(CurrentObject.getString("VehicleName"));

                        mBookingDataModel.setNightStartTime(CurrentObject.getString("NightStartTime"));
                        mBookingDataModel.setNightEndTime(CurrentObject.getString("NightEndTime"));
                        // The response does not supply waiting time, night waiting time or night
                        // end km; each of them starts at "0".
                        mBookingDataModel.setWaitingTime("0");
                        mBookingDataModel.setNghtWaitngTime("0");

                        mBookingDataModel.setIsKmManual(CurrentObject.getString("IsKmManual"));
                        mBookingDataModel.setNightEndKm("0");
                        mBookingDataModel.setIsNightTariffAvailable(CurrentObject.getString("IsNightTariffAvailable"));

                        // IsCodeRequired and VerificationCode are optional. Any exception, such as
                        // a missing key or a non-integer value, leaves the code marked not
                        // required with an empty code. For example, IsCodeRequired "1" with no
                        // VerificationCode key ends as 0 and "".
                        try {
                            if (CurrentObject.getString("IsCodeRequired") != null) {
                                mBookingDataModel.setIsCodeRequired(Integer.parseInt(CurrentObject.getString("IsCodeRequired")));
                                if (CurrentObject.getString("VerificationCode") != null) {
                                    mBookingDataModel.setVerificationCode(CurrentObject.getString("VerificationCode"));
                                } else {
                                    mBookingDataModel.setIsCodeRequired(0);
                                    mBookingDataModel.setVerificationCode("");
                                }

                            } else {
                                mBookingDataModel.setIsCodeRequired(0);
                                mBookingDataModel.setVerificationCode("");
                            }
                        } catch (Exception e) {
                            mBookingDataModel.setIsCodeRequired(0);
                            mBookingDataModel.setVerificationCode("");

                        }
                        // Riding and waiting fall back together. If IsWaiting is missing or
                        // non-numeric, both flags are reset to 0 even when IsRiding parsed, so
                        // IsRiding "1" with IsWaiting absent ends as 0 and 0.
                        try {
                            if (CurrentObject.getString("IsRiding") != null) {
                                mBookingDataModel.setIsRidding(Integer.parseInt(CurrentObject.getString("IsRiding")));
                                mBookingDataModel.setIsWaiting(Integer.parseInt(CurrentObject.getString("IsWaiting")));
                            } else {
                                mBookingDataModel.setIsRidding(0);
                                mBookingDataModel.setIsWaiting(0);
                            }
                        } catch (Exception e) {
                            mBookingDataModel.setIsRidding(0);
                            mBookingDataModel.setIsWaiting(0);
                        }

                        mBookingDataModelList.add(mBookingDataModel);
                    }
                } else {
                    return null;
                }
            } catch (Exception e) {
                throw e;
            } finally {
                // Runs whether the list is completed, the placeholder is returned early or an
                // exception is thrown.
                Connection.disconnect();
            }

        } catch (JSONException e) {
            throw e;
        } catch (Exception e) {
            throw e;
        }
        // Reached after every Cargo entry has been mapped, with one model per entry.
        return mBookingDataModelList;
    }

    /**
     * Same line-joining reader as the availability request; an IOException is passed on to the
     * caller.
     */
    private String readIncomingData(InputStream stream) throws IOException {
        StringBuilder builder = null;
        try {
            builder = new StringBuilder();
            BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
            String readData = null;
            while ((readData = reader.readLine()) != null) {
                builder.append(readData);
            }
            // The stream is closed only after a complete read, and after a failed read it is
            // released by the caller's disconnect.
            stream.close();
        } catch (IOException ex) {
            System.out.println(ex.getMessage());
            throw ex;
        }
        return builder.toString();
    }
}
