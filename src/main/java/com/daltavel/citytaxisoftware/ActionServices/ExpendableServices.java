/*
 * Fetches and updates a driver's dispatch bookings over HTTP, turning each JSON reply into a list
 * of BookingDataModel objects. Each public method joins a base URL and a method path, adds its
 * arguments as a UTF-8 encoded query string, and opens a connection. It hands the response stream
 * to readIncomingData, which returns the whole body as one string. The body must be a JSON object
 * whose "Cargo" array starts with an element carrying "Status"; status 1 means the elements are
 * records, and status 0 means the first element holds a "Message" that becomes a single-entry
 * result.
 */
package com.daltavel.citytaxisoftware.ActionServices;

import android.util.Log;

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

/**
 * Holds no fields, so the methods share no state and may be called in any order. Each call opens
 * its own connection and blocks while it waits for the reply, so on Android it must run off the
 * main thread, which rejects network I/O by default.
 */
public class ExpendableServices {

    /**
     * Returns one entry per location that has bookings for the driver, each with its booking
     * count, location id and name. A reply with status 0 gives one entry with status 0 and the
     * server's message. Any other status gives an empty list. Parse and I/O errors reach the
     * caller. For example, Cargo
     * [{"Status":"1","NoOfBooking":"3","LocationId":"7","LocationName":"A"}] gives one model with
     * status 1 and noOfBooking "3".
     */
    public ArrayList<BookingDataModel> getExpendedBookingList(String selectedURL, String flag, String orgid, String driverid) throws Exception {
        ArrayList<BookingDataModel> bookingDataModelList = null;
        try {
            String methodName = "/GetDriverLocationListDispatch";
            String url = selectedURL+methodName;
            HttpPost httpPost = new HttpPost(url);
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            // String.valueOf on a String argument resolves to valueOf(Object), so a null argument
            // is sent as the text "null" rather than failing here.
            nameValuePairs.add(new BasicNameValuePair("flag", String.valueOf(flag)));
            nameValuePairs.add(new BasicNameValuePair("orgid", String.valueOf(orgid)));
            nameValuePairs.add(new BasicNameValuePair("driverid", String.valueOf(driverid)));


            // Encodes each name and value and joins the pairs with '&'; for flag "1", orgid "5"
            // and driverid "9" the result is flag=1&orgid=5&driverid=9, and a space in a value
            // becomes '+'.
            String param = URLEncodedUtils.format(nameValuePairs, "utf-8");
            // The values travel only in the query string, and the connection keeps
            // HttpURLConnection's default GET method because no request method is set.
            String finalUrl = url+"?"+param;
            URL callUrl = new URL(finalUrl);
            HttpURLConnection connection = (HttpURLConnection)callUrl.openConnection();
            // The connect phase and each read are bounded at 300000 ms, which is 5 minutes.
            connection.setConnectTimeout(300000);
            connection.setReadTimeout(300000);
            if (connection != null) {
                // Getting the input stream sends the request; an HTTP error status such as 404
                // makes it throw an IOException, which is passed on to the caller.
                InputStream ims = connection.getInputStream();
                String myString = readIncomingData(ims);
                JSONObject jo = new JSONObject(myString);
                // getJSONArray throws a JSONException when "Cargo" is missing or is not an array,
                // so a reply without it never yields a list.
                JSONArray responsedata = jo.getJSONArray("Cargo");


                /**  * Code to get object from JSONArray  */
                JSONObject checkStatus = responsedata.getJSONObject(0);
                // Only the first element's "Status" is read; it arrives as a string and is parsed
                // to an int, so an empty Cargo array raises a JSONException and non-numeric text
                // raises a NumberFormatException.
                int status = Integer.parseInt(checkStatus.getString("Status"));
                // The list is created only after the status has been parsed, so a failure before
                // this point leaves nothing to return.
                bookingDataModelList = new ArrayList<BookingDataModel>();
                if (status == 1) {
                    // The loop starts at index 0, so the element that carried "Status" is also
                    // read as a record and must hold the three record fields.
                    for (int i = 0; i < responsedata.length(); i++) {
                        JSONObject checkDetail = responsedata.getJSONObject(i);
                        BookingDataModel bookingDataModel = new BookingDataModel();
                        bookingDataModel.setStatus(1);
                        // getString throws a JSONException when a key is missing, which aborts the
                        // whole call instead of skipping that record.
                        bookingDataModel.setNoOfBooking(checkDetail.getString("NoOfBooking"));
                        bookingDataModel.setLocationId(checkDetail.getString("LocationId"));
                        bookingDataModel.setLocationName(checkDetail.getString("LocationName"));
                        bookingDataModelList.add(bookingDataModel);


                    }
                } else if (status == 0) {
                    // With status 0 the message comes from the same first element that held the
                    // status.
                    BookingDataModel bookingDataModel = new BookingDataModel();
                    JSONObject messageObject = responsedata.getJSONObject(0);
                    bookingDataModel.setMessage(messageObject.getString("Message"));
                    bookingDataModel.setStatus(0);
                    bookingDataModelList.add(bookingDataModel);
                }

            }

        } catch (JSONException e) {
            // Both catch blocks pass the exception on unchanged, so callers see the original
            // JSONException, IOException or NumberFormatException.
            throw e;
        } catch (Exception e) {
            throw e;
        }
        return bookingDataModelList;
    }

    /**
     * Lists the bookings at one location for the driver, adding a locationid parameter to the
     * request. Each record gives the PNR, the numeric booking id, the booking type, the pickup
     * date and time, the pickup text and the vehicle. Status 0 and other statuses are handled as
     * in getExpendedBookingList.
     */
    public ArrayList<BookingDataModel> getExpendedNoOfBooking(String selectedURL, String flag, String orgid, String locationId, String driverid)throws Exception {
        ArrayList<BookingDataModel> bookingDataModelList = null;
        try {
            String methodName = "/GetDriverBookingListByLocationDispatch";
            String url = selectedURL+methodName;
            HttpPost httpPost = new HttpPost(url);
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            nameValuePairs.add(new BasicNameValuePair("flag", String.valueOf(flag)));
            nameValuePairs.add(new BasicNameValuePair("orgid", String.valueOf(orgid)));
            nameValuePairs.add(new BasicNameValuePair("locationid", String.valueOf(locationId)));
            nameValuePairs.add(new BasicNameValuePair("driverid", String.valueOf(driverid)));
            String param = URLEncodedUtils.format(nameValuePairs, "utf-8");
            String finalUrl = url+"?"+param;
            URL callUrl = new URL(finalUrl);
            HttpURLConnection connection = (HttpURLConnection)callUrl.openConnection();
            connection.setConnectTimeout(300000);
            connection.setReadTimeout(300000);
            if (connection != null) {
                InputStream ims = connection.getInputStream();
                String myString = readIncomingData(ims);
                JSONObject jo = new JSONObject(myString);
                JSONArray responsedata = jo.getJSONArray("Cargo");


                /**  * Code to get object from JSONArray  */
                JSONObject checkStatus = responsedata.getJSONObject(0);
                int status = Integer.parseInt(checkStatus.getString("Status"));
                bookingDataModelList = new ArrayList<BookingDataModel>();
                if (status == 1) {
                    for (int i = 0; i < responsedata.length(); i++) {
                        JSONObject checkDetail = responsedata.getJSONObject(i);
                        BookingDataModel bookingDataModel = new BookingDataModel();
                        bookingDataModel.setStatus(1);
                        bookingDataModel.setPNR(checkDetail.getString("PNR"));
                        // BookingId comes as text and is parsed to an int; one non-numeric id
                        // throws NumberFormatException and discards every record already read.
                        bookingDataModel.setBookingId(Integer.parseInt(checkDetail.getString("BookingId")));
                        bookingDataModel.setBookTypeName(checkDetail.getString("BookTypeName"));
                        bookingDataModel.setPickDate(checkDetail.getString("PickDate"));
                        bookingDataModel.setPickUpTime(checkDetail.getString("PickUpTime"));
                        // Here the "PickupLocationText" field fills the pickup address, while
                        // getExpendedPerticularBooking stores the same field as the pickup
                        // landmark.
                        bookingDataModel.setPickupAdd(checkDetail.getString("PickupLocationText"));
                        bookingDataModel.setVehicleName(checkDetail.getString("VehicleName"));
                        bookingDataModelList.add(bookingDataModel);


                    }
                } else if (status == 0) {
                    BookingDataModel bookingDataModel = new BookingDataModel();
                    bookingDataModel.setStatus(0);
                    JSONObject messageObject = responsedata.getJSONObject(0);
                    bookingDataModel.setMessage(messageObject.getString("Message"));
                    bookingDataModelList.add(bookingDataModel);

                }

            }

        }catch (JSONException e) {
            throw e;
        } catch (Exception e) {
            throw e;
        }
        return bookingDataModelList;
    }



    /**
     * Asks the server to accept a booking for the driver and always returns exactly one entry when
     * parsing succeeds, so callers can read element 0. The entry's status is 0 or 1 when the
     * server sends those values, and 2 for any other status. Each entry carries the server's
     * message. For example, a reply with Status "5" and Message "Taken" yields one model with
     * status 2 and message "Taken".
     */
    public ArrayList<BookingDataModel> getExpendedBookingAccept(String selectedURL, String flag, String orgid, String locationId,String driverid,String bookingid,String domainName)throws Exception {
        ArrayList<BookingDataModel> bookingDataModelList = null;
        // An empty location is sent as "0"
        if(locationId.equalsIgnoreCase("")){
            locationId ="0";
        }
        try {
            String methodName = "/GetDriverBookingAccept";
            String url = selectedURL+methodName;
            HttpPost httpPost = new HttpPost(url);
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            nameValuePairs.add(new BasicNameValuePair("flag", String.valueOf(flag)));
            nameValuePairs.add(new BasicNameValuePair("orgid", String.valueOf(orgid)));
            nameValuePairs.add(new BasicNameValuePair("locationid", String.valueOf(locationId)));
            nameValuePairs.add(new BasicNameValuePair("driverid", String.valueOf(driverid)));
            nameValuePairs.add(new BasicNameValuePair("bookingid", String.valueOf(bookingid)));
            // This is the only request in this class that sends a domainname parameter.
            nameValuePairs.add(new BasicNameValuePair("domainname", String.valueOf(domainName)));


            String param = URLEncodedUtils.format(nameValuePairs, "utf-8");
            String finalUrl = url+"?"+param;
            URL callUrl = new URL(finalUrl);
            HttpURLConnection connection = (HttpURLConnection)callUrl.openConnection();
            connection.setConnectTimeout(300000);
            connection.setReadTimeout(300000);
            if (connection != null) {

                //Convert response in string
                InputStream ims = connection.getInputStream();
                String myString = readIncomingData(ims);

                JSONObject jo = new JSONObject(myString);
                JSONArray responsedata = jo.getJSONArray("Cargo");


                /** * Code to get object from JSONArray */

                JSONObject checkStatus = responsedata.getJSONObject(0);

                int Status = Integer.parseInt(checkStatus.getString("Status"));
                bookingDataModelList = new ArrayList<BookingDataModel>();
                // Unlike the listing methods, every status value produces an entry, because the
                // final else branch catches all remaining values.
                if (Status == 0) {
                    BookingDataModel bookingDataModel = new BookingDataModel();
                    bookingDataModel.setStatus(0);
                    JSONObject messageObject = responsedata.getJSONObject(0);
                    bookingDataModel.setMessage(messageObject.getString("Message"));
                    bookingDataModelList.add(bookingDataModel);


                } else if (Status == 1) {
                    BookingDataModel bookingDataModel = new BookingDataModel();
                    bookingDataModel.setStatus(1);
                    JSONObject checkDetail = responsedata.getJSONObject(0);
                    bookingDataModel.setMessage(checkDetail.getString("Message"));
                    // The status is read again from the element already parsed as 1, so the entry
                    // keeps status 1.
                    bookingDataModel.setStatus(Integer.parseInt(checkDetail.getString("Status")));

                    bookingDataModelList.add(bookingDataModel);


                }else{
                    // Status 2 stands for every reply whose status is neither 0 nor 1, so callers
                    // can tell it apart from the two known answers.
                    BookingDataModel bookingDataModel = new BookingDataModel();
                    bookingDataModel.setStatus(2);
                    JSONObject messageObject = responsedata.getJSONObject(0);
                    bookingDataModel.setMessage(messageObject.getString("Message"));
                    bookingDataModelList.add(bookingDataModel);

                }

            }

        } catch (JSONException e) {
            throw e;
        } catch (Exception e) {
            throw e;
        }
        return bookingDataModelList;
    }

    /**
     * Calls the same endpoint as getExpendedNoOfBooking but reads the full booking: fare fields,
     * customer name, pickup and drop text and address, instructions and via stops. The list is
     * created before the request, so a status other than 0 or 1 returns an empty list, never null.
     */
    public ArrayList<BookingDataModel> getExpendedPerticularBooking(String selectedURL,String flag, String orgid, String locationId,String driverid)throws Exception {
        ArrayList<BookingDataModel> bookingDataModelList = new ArrayList<BookingDataModel>();
        try {
            String methodName = "/GetDriverBookingListByLocationDispatch";
            String url = selectedURL+methodName;
            HttpPost httpPost = new HttpPost(url);
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            nameValuePairs.add(new BasicNameValuePair("flag", String.valueOf(flag)));
            nameValuePairs.add(new BasicNameValuePair("orgid", String.valueOf(orgid)));
            nameValuePairs.add(new BasicNameValuePair("locationid", String.valueOf(locationId)));
            nameValuePairs.add(new BasicNameValuePair("driverid", String.valueOf(driverid)));
            String param = URLEncodedUtils.format(nameValuePairs, "utf-8");
            String finalUrl = url+"?"+param;
            URL callUrl = new URL(finalUrl);
            HttpURLConnection connection = (HttpURLConnection)callUrl.openConnection();
            connection.setConnectTimeout(300000);
            connection.setReadTimeout(300000);
            if (connection != null) {
                InputStream ims = connection.getInputStream();
                String myString = readIncomingData(ims);
                // Writes the raw reply body to standard output before it is parsed.
                System.out.println("resultresultresult 12 "+myString);
                JSONObject jo = new JSONObject(myString);
                JSONArray responsedata = jo.getJSONArray("Cargo");


                /**  * Code to get object from JSONArray  */
                JSONObject checkStatus = responsedata.getJSONObject(0);
                int status = Integer.parseInt(checkStatus.getString("Status"));

                if (status == 1) {
                    for (int i = 0; i < responsedata.length(); i++) {
                        JSONObject checkDetail = responsedata.getJSONObject(i);
                        BookingDataModel bookingDataModel = new BookingDataModel();

                        JSONArray addCityArray1 = new JSONArray();
                        try {
                            // "viaRoute" holds a JSON array encoded inside a string; if it is
                            // missing or cannot be parsed, the stack trace is printed and the
                            // empty array is kept, so the booking gets an empty via list instead
                            // of failing.
                            addCityArray1 = new JSONArray(checkDetail.getString("viaRoute"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        ArrayList<ViaAddressModel> jsonViaList = new ArrayList<>();
                        // A via entry is added even when its fields fail to parse. Because viaCity
                        // is set first, a missing viaDate leaves an entry with only the drop
                        // address set.
                        for (int j = 0; j < addCityArray1.length(); j++) {
                            ViaAddressModel viaAddressModel = new ViaAddressModel();
                            try {
                                viaAddressModel.setDropAdd(addCityArray1.getJSONObject(j).getString("viaCity"));
                                viaAddressModel.setDateTime(addCityArray1.getJSONObject(j).getString("viaDate"));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            jsonViaList.add(viaAddressModel);
                        }
                        bookingDataModel.setViaList(jsonViaList);
                        bookingDataModel.setStatus(1);
                        bookingDataModel.setShowFare(checkDetail.getString("ShowFare"));
                        bookingDataModel.setEstimatedFare(checkDetail.getString("EstimatedFare"));
                        bookingDataModel.setPNR(checkDetail.getString("PNR"));
                        bookingDataModel.setBookingId(Integer.parseInt(checkDetail.getString("BookingId")));
                        bookingDataModel.setBookTypeName(checkDetail.getString("BookTypeName"));
                        bookingDataModel.setPickDate(checkDetail.getString("PickDate"));
                        bookingDataModel.setPickUpTime(checkDetail.getString("PickUpTime"));
                        // "PickupLocationText" and "DropLocationText" fill the landmarks, while
                        // "PickupAdd" and "DropAdd" fill the addresses.
                        bookingDataModel.setPickupLandmark(checkDetail.getString("PickupLocationText"));
                        bookingDataModel.setName(checkDetail.getString("Name"));
                        bookingDataModel.setPickupAdd(checkDetail.getString("PickupAdd"));
                        bookingDataModel.setDropLandmark(checkDetail.getString("DropLocationText"));
                        bookingDataModel.setDropAdd(checkDetail.getString("DropAdd"));
                        bookingDataModel.setInstructions(checkDetail.getString("Instructions"));
                        bookingDataModel.setVehicleName(checkDetail.getString("VehicleName"));
                        bookingDataModelList.add(bookingDataModel);


                    }
                } else if (status == 0) {
                    BookingDataModel bookingDataModel = new BookingDataModel();
                    bookingDataModel.setStatus(0);
                    JSONObject messageObject = responsedata.getJSONObject(0);
                    bookingDataModel.setMessage(messageObject.getString("Message"));
                    bookingDataModelList.add(bookingDataModel);

                }

            }

        }catch (JSONException e) {
            throw e;
        } catch (Exception e) {
            throw e;
        }
        return bookingDataModelList;
    }


    /**
     * Sends the driver's broadcast request with the items and bookingid values and parses the
     * reply the same way as getExpendedPerticularBooking, without via stops. It declares no
     * exceptions. Every failure is logged and swallowed, so a failure before the status is parsed
     * returns null. A failure inside the loop returns the records added so far; if the third
     * record lacks "Name", the first two are returned.
     */
    public ArrayList<BookingDataModel> getBroadcastBooking(String selectedURL,String orgid, String driverid, String items,String bookingid) {
        ArrayList<BookingDataModel> bookingDataModelList = null;
        try {
            String methodName = "/BroadCastBookingByDriver";
            String url = selectedURL+methodName;
            HttpPost httpPost = new HttpPost(url);
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            nameValuePairs.add(new BasicNameValuePair("orgid", String.valueOf(orgid)));
            nameValuePairs.add(new BasicNameValuePair("driverid", String.valueOf(driverid)));
            nameValuePairs.add(new BasicNameValuePair("items", String.valueOf(items)));
            nameValuePairs.add(new BasicNameValuePair("bookingid", String.valueOf(bookingid)));
            String param = URLEncodedUtils.format(nameValuePairs, "utf-8");
            String finalUrl = url+"?"+param;
            URL callUrl = new URL(finalUrl);
            HttpURLConnection connection = (HttpURLConnection)callUrl.openConnection();
            connection.setConnectTimeout(300000);
            connection.setReadTimeout(300000);
            if (connection != null) {
                InputStream ims = connection.getInputStream();
                String myString = readIncomingData(ims);
                JSONObject jo = new JSONObject(myString);
                JSONArray responsedata = jo.getJSONArray("Cargo");


                /**  * Code to get object from JSONArray  */
                JSONObject checkStatus = responsedata.getJSONObject(0);
                int status = Integer.parseInt(checkStatus.getString("Status"));
                bookingDataModelList = new ArrayList<BookingDataModel>();
                if (status == 1) {
                    for (int i = 0; i < responsedata.length(); i++) {
                        JSONObject checkDetail = responsedata.getJSONObject(i);
                        BookingDataModel bookingDataModel = new BookingDataModel();
                        bookingDataModel.setStatus(1);
                        bookingDataModel.setShowFare(checkDetail.getString("ShowFare"));
                        bookingDataModel.setEstimatedFare(checkDetail.getString("EstimatedFare"));
                        bookingDataModel.setBookingId(Integer.parseInt(checkDetail.getString("BookingId")));
                        bookingDataModel.setPNR(checkDetail.getString("PNR"));
                        bookingDataModel.setBookTypeName(checkDetail.getString("BookTypeName"));
                        bookingDataModel.setPickDate(checkDetail.getString("PickDate"));
                        bookingDataModel.setPickUpTime(checkDetail.getString("PickUpTime"));

                        bookingDataModel.setPickupLandmark(checkDetail.getString("PickupLocationText"));
                        bookingDataModel.setName(checkDetail.getString("Name"));
                        bookingDataModel.setPickupAdd(checkDetail.getString("PickupAdd"));
                        bookingDataModel.setDropLandmark(checkDetail.getString("DropLocationText"));
                        bookingDataModel.setDropAdd(checkDetail.getString("DropAdd"));
                        bookingDataModel.setInstructions(checkDetail.getString("Instructions"));
                        bookingDataModel.setVehicleName(checkDetail.getString("VehicleName"));
                        bookingDataModelList.add(bookingDataModel);


                    }
                } else if (status == 0) {
                    BookingDataModel bookingDataModel = new BookingDataModel();
                    bookingDataModel.setStatus(0);
                    JSONObject messageObject = responsedata.getJSONObject(0);
                    bookingDataModel.setMessage(messageObject.getString("Message"));
                    bookingDataModelList.add(bookingDataModel);

                }

            }

        } catch (Exception e) {
            // The error is written to the Android log under this tag and printed as a stack trace,
            // so it is visible there instead of reaching the caller.
            Log.e("error in broadcast",e.toString());
            e.printStackTrace();
        }
        return bookingDataModelList;
    }




    /**
     * Does the same work as getExpendedBookingList, but against a base URL fixed in the method
     * instead of one supplied by the caller. Changing the host for this call means editing the
     * constant below.
     */
    public ArrayList<BookingDataModel> getExpendedBookingListFromDispatchHost(String flag, String orgid, String driverid) throws Exception {
        ArrayList<BookingDataModel> bookingDataModelList = null;
        try {
            String baseUrl = "https://api.dispatch-host.example/driver";
            String methodName = "/GetDriverLocationListDispatch";
            String url = baseUrl+methodName;
            HttpPost httpPost = new HttpPost(url);

            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            nameValuePairs.add(new BasicNameValuePair("flag", String.valueOf(flag)));
            nameValuePairs.add(new BasicNameValuePair("orgid", String.valueOf(orgid)));
            nameValuePairs.add(new BasicNameValuePair("driverid", String.valueOf(driverid)));


            String param = URLEncodedUtils.format(nameValuePairs, "utf-8");
            String finalUrl = url+"?"+param;
            URL callUrl = new URL(finalUrl);
            HttpURLConnection connection = (HttpURLConnection)callUrl.openConnection();
            connection.setConnectTimeout(300000);
            connection.setReadTimeout(300000);


            if (connection != null) {
                InputStream ims = connection.getInputStream();
                String myString = readIncomingData(ims);
                JSONObject jo = new JSONObject(myString);
                JSONArray responsedata = jo.getJSONArray("Cargo");


                /**  * Code to get object from JSONArray  */
                JSONObject checkStatus = responsedata.getJSONObject(0);
                int status = Integer.parseInt(checkStatus.getString("Status"));
                bookingDataModelList = new ArrayList<BookingDataModel>();
                if (status == 1) {
                    for (int i = 0; i < responsedata.length(); i++) {
                        JSONObject checkDetail = responsedata.getJSONObject(i);
                        BookingDataModel bookingDataModel = new BookingDataModel();
                        bookingDataModel.setStatus(1);
                        bookingDataModel.setNoOfBooking(checkDetail.getString("NoOfBooking"));
                        bookingDataModel.setLocationId(checkDetail.getString("LocationId"));
                        bookingDataModel.setLocationName(checkDetail.getString("LocationName"));
                        bookingDataModelList.add(bookingDataModel);


                    }
                } else if (status == 0) {
                    BookingDataModel bookingDataModel = new BookingDataModel();
                    JSONObject messageObject = responsedata.getJSONObject(0);
                    bookingDataModel.setMessage(messageObject.getString("Message"));
                    bookingDataModel.setStatus(0);
                    bookingDataModelList.add(bookingDataModel);
                }

            }

        } catch (JSONException e) {
            throw e;
        } catch (Exception e) {
            throw e;
        }
        return bookingDataModelList;
    }





    /**
     * Reads the whole response body as text. Line breaks are dropped because lines are appended
     * with no separator, which is harmless for JSON. The stream is read with the platform default
     * charset. If reading fails, the stream is closed and the IOException goes to the caller, so a
     * cut-off body is never parsed.
     */
    private String readIncomingData(InputStream ims) throws IOException {

        StringBuilder _result=null;
        try
        {
            _result = new StringBuilder();
            // No charset is passed to InputStreamReader, so bytes are decoded with the platform
            // default, which is UTF-8 on Android.
            BufferedReader _bufferReader = new BufferedReader(new InputStreamReader(ims));
            String _line;
            // readLine strips the line terminators \n, \r or \r\n, so a body split over several
            // lines is joined directly, for example "{\"Cargo\":" and "[]}" become one JSON text.
            while ((_line = _bufferReader.readLine()) != null)
            {
                _result.append(_line);
            }
            // The stream is closed only after the last line has been read, and the reader wrapping
            // it is not closed separately.
            ims.close();
        }
        catch (IOException e) {
            // The error message goes to standard output before the stream is closed and the
            // exception is thrown again.
            System.out.println(e.getMessage());
            ims.close();
            throw e;
        }
        // An empty body gives an empty string, which JSONObject rejects with a JSONException in
        // the calling method.
        String data = _result.toString();
        return data;
    }

}
