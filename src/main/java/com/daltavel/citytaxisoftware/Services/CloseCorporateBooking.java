/*
 * Closes a corporate booking from values kept in shared preferences: it posts the trip totals and
 * the stored location track to the booking service, and uploads a pending signature image to
 * Google Drive. CheckIsCorporateCloseAvailable reads preference flags to choose which of the two
 * jobs to start. When the server accepts a close, the reply's Drive folder ids are saved, the
 * signature upload starts and the booking is cleared locally. The upload builds a Drive client,
 * then runs a chain of AsyncTasks that create a driver folder, then a booking folder, then the
 * signature file, and reports each new Drive id to the server. Preferences carry the state between
 * these steps, and a signature stays pending until the server acknowledges its file record.
 */
package com.daltavel.citytaxisoftware.Services;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.Cache;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Network;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.auth.oauth2.GoogleCredential;
import com.google.api.client.http.FileContent;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.File;
import com.milerex.bgloc.daltavelDataAccess.BookingLocalDao;
import com.milerex.bgloc.daltavelDataAccess.LocationData;
import com.milerex.bgloc.daltavelModels.BookingDataModel;
import com.milerex.bgloc.daltavelModels.ResultModel;
import com.milerex.bgloc.daltavelServices.BookingClosing;
import com.milerex.bgloc.daltavelServices.BookingLocationUpdate;
import com.milerex.bgloc.daltavelServices.DriverLogSave;
import com.milerex.bgloc.daltavelUtils.Utils;
import com.pixplicity.easyprefs.library.Prefs;
import com.daltavel.citytaxisoftware.R;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class CloseCorporateBooking {
    /**
     * Used only by validateDrive, to send Drive setup errors to the server log.
     */
    DriverLogSave _objDriverLog=new DriverLogSave();
    /**
     * Set by CheckIsCorporateCloseAvailable and CorporateSignatureUpload and read later by the
     * Drive helpers and AsyncTasks, so one of those two must run before them.
     */
    Context context;
    BookingClosing _objBookingClosing;
    /**
     * Sends the stored location track once a close has been accepted.
     */
    BookingLocationUpdate _bookingLocUpdate=new BookingLocationUpdate();
    ResultModel responce;
    /**
     * Holds the last body built by callUploadSignaturesInfo; each call overwrites it.
     */
    Map<String, String> appsUpdateRequest;

    /**
     * Ids of the last folders this object created on Drive. They are also copied to preferences,
     * and later runs read only the preference copies.
     */
    String DriverFolderId="";
    String BookingFolderId="";
    /**
     * Built by validateDrive from the credential in the raw resource; every Drive create call in
     * this class goes through it.
     */
    Drive mService;
    GoogleCredential serviceCredential;

    /*------------------ check Corporate booking close available --------------------*/
    public void CheckIsCorporateCloseAvailable(Context cntx){
        // The two flags never both end up true. A running booking with status 4 and close page 3
        // chooses the booking close. Every other branch only looks for a pending signature, which
        // needs both a positive PendingSignatureBookingId and non-empty PendingSignature text. So
        // with status 4 but close page 2, only the signature path can be chosen.
        context=cntx;
        boolean IsSignatures=false;
        boolean IsBooking=false;
        if (Prefs.getInt("RunningBookingId",0)>0){
            if (Prefs.getInt("RunningBookingStatus",0)==4){
                if (Prefs.getInt("RunningBookingClosePage",0)==3){
                    IsBooking=true;
                }else if (Prefs.getInt("PendingSignatureBookingId",0)>0){
                    if (!Prefs.getString("PendingSignature","").equalsIgnoreCase("")){
                        IsSignatures=true;
                    }
                }
            }else if (Prefs.getInt("PendingSignatureBookingId",0)>0){
                if (!Prefs.getString("PendingSignature","").equalsIgnoreCase("")){
                    IsSignatures=true;
                }
            }
        }else {
            if (Prefs.getInt("PendingSignatureBookingId",0)>0){
                if (!Prefs.getString("PendingSignature","").equalsIgnoreCase("")){
                    IsSignatures=true;
                }
            }
        }
        // The signature upload is not started here as well, because the close reply starts it once
        // the server accepts the booking.
        if (IsBooking){
            Log.d("CorporateClosing","Corporate Booking Close Command Got ");
            SendCorporateCloseBookingToServer(context,0,Prefs.getInt("RunningBookingId",0),true);
        }
        if (IsSignatures){
            Log.d("CorporateClosing","Corporate Signature Close Command Got ");
            CorporateSignatureUpload(cntx);
        }
        Log.d("CorporateClosing","Corporate Booking Close Command Got IsSignatures : "+(IsSignatures ? 1 : 0));
        Log.d("CorporateClosing","Corporate Booking Close Command Got IsBooking : "+(IsBooking ? 1 : 0));

    }
    /*------------------ check Corporate booking close available --------------------*/

    /*-------------------Close Corporate Booking --------------------------*/
    private void SendCorporateCloseBookingToServer(Context context,int reason,int bookingId,boolean Isfromcompleted) {
        // Takes the trip totals from preferences, the journey start and end times from the locally
        // stored booking, and the stored location track for this booking id. It then posts them to
        // SetOnlineBookingTracking. Any exception while gathering these values is caught and shown
        // as a toast, and no request is sent.
        BookingLocalDao bookingLocalDao = new BookingLocalDao(context);
        BookingDataModel bookingDataModel = new BookingDataModel();
        bookingDataModel = bookingLocalDao.getBooking(bookingId);
        String URL = Utils.domainServiceName(context) + "/SetOnlineBookingTracking";
        Log.d("CorporateClosing", "Corporate Booking Closing Update SendCloseBookingToServer 22 : "+bookingId);
        try {
            // Distances are stored as doubles and sent as their string form, so 12.5 km becomes
            // "12.5" and an unset value becomes "0.0".
            String OutsideStartKm=String.valueOf(Prefs.getDouble("RunningStartKm",0.0));
            String OutsideEndKm=String.valueOf(Prefs.getDouble("RunningEndKm",0.0));
            String DayKm=String.valueOf(Prefs.getDouble("RunningTotalDayKm",0.0));
            String NightKm=String.valueOf(Prefs.getDouble("RunningTotalNightKm",0.0));
            // The int default widens to 0.0, so an unset total is also sent as "0.0".
            String OverAllKm=String.valueOf(Prefs.getDouble("RunningTotalKm",0));
            Log.d("CorporateClosing", "Corporate Booking Closing Update SendCloseBookingToServer 11111111111111111111111 : "+bookingId);

            String JaurnayStartDate=bookingDataModel.getJaurnayStartDate();
            String JaurnayEndDate=bookingDataModel.getJaurnayEndDate();
            Log.d("CorporateClosing", "Corporate Booking Closing Update SendCloseBookingToServer 2222222222222222 : "+bookingId);

            // Waiting and riding times are longs in seconds, matching the Sec field names in the
            // body; unset values are sent as "0".
            String DayWaitingTimeSec=String.valueOf(Prefs.getLong("RunningTotalDayWaiting",0));
            String NightWaitingTimeSec=String.valueOf(Prefs.getLong("RunningTotalNightWaiting",0));
            Log.d("CorporateClosing", "Corporate Booking Closing Update SendCloseBookingToServer 33333333333333333333 : "+bookingId);

            String DayRiding = String.valueOf(Prefs.getLong("RunningTotalDayRiding",0));
            String NightRiding = String.valueOf(Prefs.getLong("RunningTotalNightRiding",0));
            Log.d("CorporateClosing", "Corporate Booking Closing Update SendCloseBookingToServer 4444444444444444444444444 : "+bookingId);

            JSONArray jsonLocations=new JSONArray();
            LocationData localDB=new LocationData(context);
            // Reads this booking's stored points as a JSON array, which goes into the Track field
            // as text.
            jsonLocations=localDB.getJsonLastLocationLocal(String.valueOf(bookingId));
            Log.d("CorporateClosing", "Corporate Booking Closing Update SendCloseBookingToServer jsonLocations : "+jsonLocations);

            // Arguments are matched by position. The first "0" fills Distance, "4" and "1" fill
            // the journeyStatus and OrgId slots, and the three "0" values fill the waiting slots,
            // which the map does not send. RunningTotalNightKm is sent as NightEndKm.
            Map<String, String> params = GetBookingCloseGetSet(Utils.domainServiceName(context),Utils.getDeviceId(context),"0",String.valueOf(bookingId),String.valueOf(Prefs.getInt("DriverId",0)),Prefs.getString("RunningBookingPNR",""),
                    "4",
                    "0","0","0",String.valueOf(Prefs.getInt("RunningBookingState",0)),
                    String.valueOf(Prefs.getInt("RunningBookingPark",0)),String.valueOf(Prefs.getInt("RunningBookingToll",0)),String.valueOf(Prefs.getInt("RunningBookingRefresh",0)),"1",DayWaitingTimeSec,NightWaitingTimeSec,OutsideStartKm,OutsideEndKm,jsonLocations,NightKm,Utils.domainName(context),
                    DayRiding,NightRiding,JaurnayStartDate,JaurnayEndDate,OverAllKm);

            Log.d("CorporateClosing", "Corporate Booking Closing Json  : "+params);

            // The reply arrives asynchronously, so this method returns before the booking is
            // cleared.
            callApi(context,params,URL,"CorporateCloseBooking");
        } catch (Exception e) {
            Log.d("CorporateClosing", "Corporate Booking Closing Exception 11  : "+e.toString());
            Utils.displayToast(context, "Please Reload apps and try again.");
        }
    }
    /*-------------------Close Corporate Booking --------------------------*/

    /*----------------------call API Integration---------------------------------*/
    public void callApi(Context cntx,Map<String, String> params, String url, final String tag){
        // A new queue is created for every call and stopped in both listeners, so each request
        // owns its queue. The timeout is 90 seconds with one retry. With the 1.0 backoff
        // multiplier, the retry's timeout grows to 180 seconds (90 plus 90 × 1.0).
        final RequestQueue queue = Volley.newRequestQueue(cntx);
        DefaultRetryPolicy policy = new DefaultRetryPolicy(90000, 1, 1.0f);
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST,url, new JSONObject(params),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        queue.stop();
                        if (response!=null){
                            try {
                                // The reply is read as Cargo[0].Status. A missing or empty Cargo
                                // array throws and lands in the catch below, which leaves the
                                // booking untouched.
                                JSONArray serviceResult=response.getJSONArray("Cargo");
                                JSONObject object=serviceResult.getJSONObject(0);
                                String status=object.getString("Status");
                                // Status "1" is an accepted close and "-1" is handled as an
                                // already cancelled booking; any other status does nothing.
                                if (status.equalsIgnoreCase("1")){
                                    Log.d("CorporateClosing","Corporate Booking Closing Success");
                                    // Folder ids are saved only when present and non-empty, so a
                                    // blank field never wipes an id stored by an earlier run.
                                    if (object.has("GoogleDriverFolderId")){
                                        if (!object.getString("GoogleDriverFolderId").equalsIgnoreCase("")){
                                            Prefs.putString("GoogleDriverFolderId",object.getString("GoogleDriverFolderId"));
                                        }
                                    }
                                    if (object.has("GoogleBookingFolderId")){
                                        if (!object.getString("GoogleBookingFolderId").equalsIgnoreCase("")){
                                            // Stored under the key the signature upload reads.
                                            Prefs.putString("PendingSignatureBookingFolderId",object.getString("GoogleBookingFolderId"));
                                        }
                                    }
                                    if (object.has("GoogleSignatureId")){
                                        if (!object.getString("GoogleSignatureId").equalsIgnoreCase("")){
                                            Prefs.putString("GoogleSignatureId",object.getString("GoogleSignatureId"));
                                        }
                                    }
                                    // This call comes after the ids are saved because its first
                                    // step picks which Drive task to start from those preference
                                    // values.
                                    CorporateSignatureUpload(cntx);
                                    // The location send and the local clear each read
                                    // RunningBookingId from preferences when they are called, and
                                    // the location send happens first.
                                    _bookingLocUpdate.SendCompleteBookingLocationToServer(cntx,Prefs.getInt("RunningBookingId",0));

                                    new BookingClosing().ClearBookingCancelOrClose(cntx,Prefs.getInt("RunningBookingId",0),true,false,false);
                                }else if (status.equalsIgnoreCase("-1")){
                                    Log.d("CorporateClosing","Corporate Booking Closing Exception 2222 Already Cancel.");
                                    // Clears the local booking without uploading a signature, then
                                    // shows the server's Message text.
                                    new BookingClosing().ClearBookingCancelOrClose(cntx,Prefs.getInt("RunningBookingId",0),true,true,true);
                                    Toast.makeText(cntx, object.getString("Message"), Toast.LENGTH_SHORT).show();
                                }
                            } catch (Exception e) {
                                Log.d("CorporateClosing","Corporate Booking Closing Exception 2222  : "+e.toString());
                            }
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A failure leaves every preference as it was, so the next
                // CheckIsCorporateCloseAvailable still finds close page 3 and sends the request
                // again.
                queue.stop();
                error.printStackTrace();
                Toast.makeText(cntx, "Please retry again.", Toast.LENGTH_SHORT).show();
                Log.d("CorporateClosing","Corporate Booking Closing Exception 4444  : volley error response.");
            }
        });

        jsonObjReq.setRetryPolicy(policy);
        queue.add(jsonObjReq);
    }
    /*----------------------call API Integration---------------------------------*/

    /*----------------------Corporate Booking Closing---------------------------------*/
    public Map<String, String> GetBookingCloseGetSet(String domainServicename, String deviceId,
            String Km, String bookingId, String driverId, String pnrNo,
            String journeyStatus, String WaitingTimeMin, String WaitingValue,
            String NightWaitingValue, String state, String park,
            String toll, String refresh, String OrgId, String DayWaitingTimeSec,
            String NightWaitingTimeSec,String startKm,String endKm, JSONArray jsonLocations, String nightKm, String domainName,
            String dayRiding,String nightRiding,String paramJaurnayStartDate,String paramJaurnayEndDate,String paramOverallKm) {
        // Maps the positional values to the JSON field names that are sent. Status, journeyStatus
        // and OrgId are fixed at "1", "4" and "1" whatever is passed. domainServicename,
        // WaitingTimeMin, WaitingValue and NightWaitingValue are not placed in the map.
        Log.d("TotalFare","IBE Booking Closing Update GetBookingCloseGetSet");
        Map<String, String> params = new HashMap<String, String>();
        params.put("Status", "1");
        params.put("journeyStatus", "4");
        params.put("OrgId", "1");
        params.put("DeviceId", deviceId);
        params.put("BookingId", bookingId);
        params.put("DriverId", driverId);
        params.put("PNR", pnrNo);
        params.put("Distance", Km);
        params.put("State", state);
        params.put("Park", park);
        params.put("Toll", toll);
        params.put("Refresh", refresh);
        params.put("WaitingTimeSec", DayWaitingTimeSec);
        params.put("NightWaitingTimeSec", NightWaitingTimeSec);
        params.put("StartKm", startKm);
        params.put("EndKm", endKm);
        // String concatenation turns the array into its JSON text; a null array would be sent as
        // the text null.
        params.put("Track", jsonLocations + "");
        params.put("NightEndKm", nightKm);
        params.put("DomainName", domainName);
        params.put("RidingTimeSec", dayRiding);
        params.put("NightRidingTimeSec", nightRiding);
        params.put("StartDateTime", paramJaurnayStartDate);
        params.put("EndDateTime", paramJaurnayEndDate);
        params.put("TotalKm", paramOverallKm);
        Log.d("TotalFare","IBE Booking Closing Update GetBookingCloseGetSet locations : "+params);
        return params;
    }
    /*-----------------Corporate Booking Closing---------------------------*/

    /*-----------------------Siganture upload--------------------------*/
    public void CorporateSignatureUpload(Context cntx){
        // The Drive client is rebuilt on every call, before any task runs, because the tasks use
        // mService. The first task depends on the stored ids. With no driver folder the chain is
        // driver folder, booking folder, then signature. With only a driver folder it starts at
        // the booking folder. With both, it goes straight to the signature task.
        context=cntx;
        validateDrive();
        Log.d("CorporateClosing","Driver Folder Id : "+Prefs.getString("GoogleDriverFolderId",""));
        Log.d("CorporateClosing","Booking Folder Id : "+Prefs.getString("PendingSignatureBookingFolderId",""));
        if (Prefs.getString("GoogleDriverFolderId","").equalsIgnoreCase("")) {
            new AsyDriverFolder().execute();
        }else if (Prefs.getString("PendingSignatureBookingFolderId","").equalsIgnoreCase("")){
            Log.d("CorporateClosing","Driver Booking Folder Id Going To Create");
            new AsyBookingFolder().execute();
        }else {
            new AsySignature().execute();
        }
    }

    /*--------------------------Validate Drive-----------------------------------------*/
    private void validateDrive(){
        // Loads the credential from the raw resource with the Drive file scope, then builds the
        // client on the Android HTTP transport. Each half logs its own failure to the server. If
        // loading fails, the client is still built with whatever the credential field holds.
        InputStream is = context.getResources().openRawResource(R.raw.fleetstanddrive);
        try{
            final HttpTransport httpTransport = new NetHttpTransport();
            final JsonFactory jsonFactory = new JacksonFactory();
            serviceCredential = GoogleCredential.fromStream(is)
                    .createScoped(Arrays.asList(DriveScopes.DRIVE_FILE));
        }catch (Exception e){
            _objDriverLog.SaveLogServer(context,"UserDashboard","Drive File error : "+ e.toString());
        }
        try{
            HttpTransport transport = AndroidHttp.newCompatibleTransport();
            JsonFactory jsonFactory = JacksonFactory.getDefaultInstance();
            mService =new com.google.api.services.drive.Drive.Builder(
                    transport,jsonFactory, serviceCredential)
                    .setApplicationName("Drive API Android Quickstart")
                    .build();
        }catch (Exception e){
            _objDriverLog.SaveLogServer(context,"UserDashboard","Validate drive error : "+ e.toString());
        }
    }
    /*--------------------------Validate Drive-----------------------------------------*/

    /*--------------------------Driver Folder id save-----------------------------------------*/
    public void CreateDriverFolderId(){
        // Makes a blocking Drive call, so it is invoked from an AsyncTask's doInBackground. It
        // does nothing unless DriverId is positive and the root_folder_id resource is non-empty.
        // mService must already be built by validateDrive; if it is not, the create call throws
        // and the inner catch logs it.
        try {
            if (Prefs.getInt("DriverId",0)>0) {
                if (!context.getString(R.string.root_folder_id).equalsIgnoreCase("")){
                    File fileMetadata = new File();
                    // With DriverId 7 the folder is named DDL_7_ followed by the stored mobile
                    // number, or just DDL_7_ if no number is stored.
                    fileMetadata.setName("DDL_"+Prefs.getInt("DriverId",0)+"_"+Prefs.getString("DriverMobileNo",""));
                    fileMetadata.setParents(Collections.singletonList(context.getString(R.string.root_folder_id)));
                    fileMetadata.setMimeType("application/vnd.google-apps.folder");
                    try{
                        // Only the id field is requested back, and that is all the code keeps.
                        File file = mService.files().create(fileMetadata)
                                .setFields("id")
                                .execute();
                        DriverFolderId=file.getId();
                        // Saving the id lets later uploads for this driver skip this step;
                        // ClearAfterBookingConfirm does not reset it.
                        Prefs.putString("GoogleDriverFolderId",DriverFolderId);
                        // Type "0" is the code this class sends for a driver folder, along with
                        // the pending signature's booking id.
                        callUploadSignaturesInfo("0",DriverFolderId,String.valueOf(Prefs.getInt("PendingSignatureBookingId",0)));
                    }catch (Exception e){
                        Log.d("CorporateClosing","Driver Folder Create Eerror : "+e.toString());
                    }
                }
            }
        }catch (Exception e){
            Log.d("CorporateClosing","Signature CreateDriverFolderId Error : "+e.toString());
        }
    }
    /*--------------------------Driver Folder id save-----------------------------------------*/

    /*--------------------------Booking Folder id save-----------------------------------------*/
    public void CreateBookingFolderId(){
        // Creates a folder named after the org id and the pending PNR inside the stored driver
        // folder, so org 3 and PNR AB12 give 3_AB12. It has the same driver and root folder
        // preconditions as the driver folder step.
        try {
            if (Prefs.getInt("DriverId",0)>0) {
                if (!context.getString(R.string.root_folder_id).equalsIgnoreCase("")){
                    Log.d("CorporateClosing","Signature CreateBookingFolderId : "+ Utils.orgIdSharedPreferences(context)+"_"+Prefs.getString("PendingSignaturePnr",""));
                    Log.d("CorporateClosing","Signature CreateBookingFolderId : "+Prefs.getString("GoogleDriverFolderId",""));

                    File fileMetadata = new File();
                    fileMetadata.setName(Utils.orgIdSharedPreferences(context)+"_"+Prefs.getString("PendingSignaturePnr",""));
                    fileMetadata.setParents(Collections.singletonList(Prefs.getString("GoogleDriverFolderId","")));
                    fileMetadata.setMimeType("application/vnd.google-apps.folder");
                    try{
                        File file = mService.files().create(fileMetadata)
                                .setFields("id")
                                .execute();
                        BookingFolderId=file.getId();
                        // Stored under the same key as the folder id from the close reply, so a
                        // later run goes straight to the signature.
                        Prefs.putString("PendingSignatureBookingFolderId",BookingFolderId);
                        // Type "1" is the code sent for a booking folder.
                        callUploadSignaturesInfo("1",BookingFolderId,String.valueOf(Prefs.getInt("PendingSignatureBookingId",0)));
                    }catch (Exception e){
                        Log.d("CorporateClosing","Booking Folder Create Eerror : "+e.toString());
                    }

                }
            }
        }catch (Exception e){
            Log.d("CorporateClosing","Booking Folder Error : "+e.toString());
        }
    }
    /*--------------------------Booking Folder id save-----------------------------------------*/

    /*--------------------------Signatures save----------------------------------------------*/
    public void CreateSignaturesSave(){
        // Needs the usual preconditions plus non-empty PendingSignature text. Bad Base64 throws
        // into the outer catch. Bytes that are not an image make decodeByteArray return null, so
        // compress throws inside the inner catch. In both cases nothing is uploaded and the
        // pending data stays set for a later attempt.
        try {
            if (Prefs.getInt("DriverId",0)>0) {
                if (!context.getString(R.string.root_folder_id).equalsIgnoreCase("")) {
                    if (!Prefs.getString("PendingSignature", "").equalsIgnoreCase("")) {

                        // The pending signature is stored as Base64 text, which is decoded into
                        // image bytes.
                        byte[] signatureBytes = Base64.decode(Prefs.getString("PendingSignature", ""), Base64.DEFAULT);
                        Bitmap imageBitmap = BitmapFactory.decodeByteArray(signatureBytes, 0, signatureBytes.length);

                        try{
                            File fileMetadata = new File();
                            // The Drive name and the local cache file name are the same, for
                            // example 3_AB12_signature.jpg.
                            fileMetadata.setName(Utils.orgIdSharedPreferences(context)+"_"+Prefs.getString("PendingSignaturePnr","")+"_signature.jpg");
                            fileMetadata.setParents(Collections.singletonList(Prefs.getString("PendingSignatureBookingFolderId","")));
                            // The image is written to the app cache first because FileContent
                            // uploads from a file on disk.
                            java.io.File localFile = new java.io.File(context.getCacheDir(), Utils.orgIdSharedPreferences(context)+"_"+Prefs.getString("PendingSignaturePnr","")+"_signature.jpg");
                            FileOutputStream out = new FileOutputStream(localFile);
                            // PNG is lossless, so the quality value 100 has no effect.
                            imageBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                            out.flush();
                            out.close();
                            FileContent mediaContent = new FileContent("image/jpeg", localFile);
                            // Sends the metadata and the file bytes in one request and asks only
                            // for the new file id.
                            File file =mService.files().create(fileMetadata, mediaContent).setFields("id").execute();

                            // Type "5" is the signature file code; only its acknowledgement clears
                            // the pending data.
                            callUploadSignaturesInfo("5",file.getId(),String.valueOf(Prefs.getInt("PendingSignatureBookingId",0)));
                        }catch (Exception e){
                            Log.d("CorporateClosing","Signature Folder Create Eerror : "+e.toString());
                        }
                    }
                }
            }
        }catch (Exception e){
            Log.d("CorporateClosing","Signature CreateBookingFolderId Error : "+e.toString());
        }
    }
    /*--------------------------Signatures save----------------------------------------------*/

    /*-------------------------Upload Signatures data------------------------------*/
    private void callUploadSignaturesInfo(String typeId,String fileId,String bookingId) {
        // Records one Drive item on the server from the org, driver, booking, type and file id.
        // The type id is passed on so the reply handler can tell whether this record was the
        // signature.
        Log.d("CorporateClosing","Signature Signature Clear Now typeId : "+typeId);
        Log.d("CorporateClosing","Signature Signature Clear Now fileId : "+fileId);
        Log.d("CorporateClosing","Signature Signature Clear Now bookingId : "+bookingId);
        appsUpdateRequest = getSignaturesInfoUpload(Utils.domainServiceName(context), String.valueOf(Utils.orgIdSharedPreferences(context)),String.valueOf(Prefs.getInt("DriverId",0)),bookingId,typeId,fileId);
        CallApiSignatures(appsUpdateRequest,"https://api.taxiservice.example/driver/SetImagesBooking","CloseSignatureSave",typeId);
    }
    /*-------------------------Upload Signatures data------------------------------*/

    /*----------------------------Volley response-------------------------------------------------------------*/
    public void CallApiSignatures(Map<String, String> params, String url, final String tag, final String typeId){
        // Builds and starts its own queue with a 1 MB disk cache in the app cache directory; both
        // listeners stop it after the single request.
        final RequestQueue queue;
        Cache cache = new DiskBasedCache(context.getCacheDir(), 1024 * 1024);
        Network network = new BasicNetwork(new HurlStack());
        queue = new RequestQueue(cache, network);
        queue.start();
        DefaultRetryPolicy policy = new DefaultRetryPolicy(30000, 1, 1.0f);
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST,url, new JSONObject(params),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        queue.stop();
                        Log.d("CorporateClosing","Signature Save Volley Response Success : " + response);
                        // Only the signature record clears the pending data. It does so on any
                        // successful reply without reading the body, while folder records leave
                        // the data set so the chain can continue.
                        if (typeId.equalsIgnoreCase("5")){
                            ClearAfterBookingConfirm();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On error the pending data stays set, so the next CheckIsCorporateCloseAvailable
                // uploads the signature again as a new Drive file.
                queue.stop();
                Log.d("CorporateClosing","Signature Save Volley Response Error : " + error);
            }
        });
        // This policy, a 20-second timeout with no retries, is the one applied to the request.
        DefaultRetryPolicy _retryPolicy = new DefaultRetryPolicy(20000, 0,  1.0f);
        jsonObjReq.setRetryPolicy(_retryPolicy);
        queue.add(jsonObjReq);
    }
    /*-------------------------Volley response-------------------------------------------------------------*/

    /*--------------------------Upload signature data----------------------------------------------*/
    private Map<String, String> getSignaturesInfoUpload(String DomainName, String orgId, String driverId,String bookingId,String typeId,String fileId) {
        // Puts the six values under the field names of the SetImagesBooking body;
        // callUploadSignaturesInfo passes domainServiceName as DomainName.
        Map<String, String> params = new HashMap<String, String>();
        try {
            params.put("OrgId", orgId);
            params.put("DomainName", DomainName);
            params.put("BookingId", bookingId);
            params.put("TypeId", typeId);
            params.put("FileId", fileId);
            params.put("DriverId",driverId );
            return params;
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        return null;
    }
    /*--------------------------Upload signature data----------------------------------------------*/

    /*---------------------Clear signatures data-------------------------------------------------*/
    public void ClearAfterBookingConfirm(){
        // Resetting PendingSignatureBookingId to 0 is what stops CheckIsCorporateCloseAvailable
        // from choosing the signature path. GoogleDriverFolderId is kept, so the driver's next
        // booking reuses the same folder.
        Prefs.putString("PendingSignature","");
        Prefs.putInt("PendingSignatureBookingId",0);
        Prefs.putString("PendingSignaturePnr","");
        Prefs.putString("PendingSignatureBookingFolderId","");
    }
    /*---------------------Clear signatures data-------------------------------------------------*/

    /*------------------------------Driver Folder check and create async-----------------------------*/
    private class AsyDriverFolder extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * Checks the driver folder id again on the worker thread and creates the folder if the id
         * is still empty. Any exception is swallowed, and the result is always empty.
         */
        @Override
        protected String doInBackground(String... params) {
            try {
                if (Prefs.getInt("DriverId",0)>0){
                    if (!context.getString(R.string.root_folder_id).equalsIgnoreCase("")){
                        if (Prefs.getString("GoogleDriverFolderId","").equalsIgnoreCase("")) {
                            CreateDriverFolderId();
                        }
                    }
                }
            } catch (Exception e) {
            }
            return "";
        }

        /**
         * Runs whether or not the folder was created, so the chain always moves on to the booking
         * folder step.
         */
        @Override
        protected void onPostExecute(String result) {
            Log.d("CorporateClosing","Signature Driver Folder Save Async");
            new AsyBookingFolder().execute();
        }
    }
    /*------------------------------Driver Folder check and create async-----------------------------*/

    /*------------------------------Booking Folder check and create async-----------------------------*/
    private class AsyBookingFolder extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * Creates the booking folder when none is stored. When one is stored, it uploads the
         * signature itself and returns Saved so the chain stops there. It does not check the
         * driver folder id.
         */
        @Override
        protected String doInBackground(String... params) {
            try {
                if (Prefs.getInt("DriverId",0)>0){
                    if (!context.getString(R.string.root_folder_id).equalsIgnoreCase("")){
                        Log.d("CorporateClosing","Driver CreateBookingFolderId Call Value :"+Prefs.getString("PendingSignatureBookingFolderId","")+":");
                        if (Prefs.getString("PendingSignatureBookingFolderId","").equalsIgnoreCase("")) {
                            Log.d("CorporateClosing","Driver CreateBookingFolderId Call");
                            CreateBookingFolderId();
                        }else {
                            Log.d("CorporateClosing","Driver CreateSignaturesSave Call");
                            CreateSignaturesSave();
                            return "Saved";
                        }
                    }
                }
            } catch (Exception e) {
            }
            return "";
        }

        @Override
        protected void onPostExecute(String result) {
            Log.d("CorporateClosing","Signature Booking Folder Save Async");
            // If this task already uploaded the signature, the next task is not started: it could
            // upload it again while the pending data is still set, because the clear only happens
            // when the server replies.
            if (!result.equalsIgnoreCase("Saved")) {
                new AsySignature().execute();
            }
        }
    }
    /*------------------------------Booking Folder check and create async-----------------------------*/

    /*------------------------------Signature Save Async-----------------------------*/
    private class AsySignature extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * Does whichever step is still missing, one step per run: driver folder first, then
         * booking folder, then signature. In the usual chain both folders exist by now, so this
         * run uploads the signature. If a folder step failed earlier, this run retries only that
         * step, and the signature waits for a later upload call.
         */
        @Override
        protected String doInBackground(String... params) {
            try {
                if (Prefs.getInt("DriverId",0)>0){
                    if (!context.getString(R.string.root_folder_id).equalsIgnoreCase("")){
                        if (Prefs.getString("GoogleDriverFolderId","").equalsIgnoreCase("")) {
                            CreateDriverFolderId();
                        }else {
                            if (Prefs.getString("PendingSignatureBookingFolderId","").equalsIgnoreCase("")) {
                                CreateBookingFolderId();
                            }else {
                                CreateSignaturesSave();
                            }
                        }
                    }
                }
            } catch (Exception e) {
            }
            return "";
        }

        /**
         * Ends the chain; no further task is started.
         */
        @Override
        protected void onPostExecute(String result) {
            Log.d("CorporateClosing","Signature Signature Save Async");
        }
    }
    /*------------------------------Signature Save Async-----------------------------*/
}
