/*
 * Final step of closing a running booking: the driver enters state tax, parking, toll and the
 * mRefresh amount, and the screen saves them and ends the booking. The booking id comes from Prefs
 * under RunningBookingId, and the booking's billPayBy value chooses the path taken when Go is
 * tapped. With "1", a signature is captured in CaptureSignature and returned to onActivityResult;
 * then closeCorporateBookingAfterSign saves the charges and signature locally and in Prefs and
 * opens FinalResultActivity, either on a tap or after a minute. Otherwise funGo checks and saves
 * the charges, SendCloseBookingToServer posts them through CallVolleyeApi, and VolleyResponse or
 * VolleyErrorResponse handles the reply. On success, CloseBookingResponse passes the server's fare
 * breakdown on to FinalResultActivity.
 */
package com.daltavel.citytaxisoftware.Activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Html;
import android.text.Spanned;
import android.util.Base64;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.android.volley.VolleyError;
import com.milerex.bgloc.daltavelDataAccess.BookingLocalDao;
import com.milerex.bgloc.daltavelDataAccess.LocationData;
import com.milerex.bgloc.daltavelModels.BookingDataModel;
import com.milerex.bgloc.daltavelModels.LongDistanceCalculationData;
import com.milerex.bgloc.daltavelModels.ResultModel;
import com.milerex.bgloc.daltavelServices.BookingClosing;
import com.milerex.bgloc.daltavelServices.BookingLocationUpdate;
import com.milerex.bgloc.daltavelServices.DriverLogSave;
import com.milerex.bgloc.daltavelServices.LongDistanceManage;
import com.milerex.bgloc.daltavelUtils.Utils;
import com.pixplicity.easyprefs.library.Prefs;
import com.daltavel.citytaxisoftware.CallVolleyeApi;
import com.daltavel.citytaxisoftware.R;
import com.daltavel.citytaxisoftware.Utils.DelayedProgressDialog;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements CallVolleyeApi.GeneralCallbacks, so the close request sent by
 * SendCloseBookingToServer reports back here through VolleyResponse on a reply and
 * VolleyErrorResponse on a network or server error.
 */
public class TotalFare extends AppCompatActivity implements CallVolleyeApi.GeneralCallbacks {

    private EditText mState;
    private EditText mParking;
    private EditText mToll;
    private EditText mRefresh;
    Button btnGo;

    ImageView imgSignature;
    RelativeLayout rlSignature;

    /**
     * Base64 text, without line breaks, of the PNG signature built in onActivityResult; it is
     * stored locally and handed to closeCorporateBookingAfterSign.
     */
    String encodedImage;
    /**
     * One-minute timer started after a signature comes back; it stays null until then, and the
     * replaced Go listener cancels it so the booking is not closed a second time.
     */
    CountDownTimer countDownTimer;
    /**
     * Read once in onCreate; SendLongLatLngToSever and CloseBookingResponse read the Prefs key
     * again instead of using this copy.
     */
    int RunningBookingId=0;
    BookingLocalDao bld;
    /**
     * The running booking loaded in onCreate; the click listeners, funGo and the close paths all
     * read its id, PNR and billPayBy.
     */
    BookingDataModel bdm;
    String bookType="";
    String pnr="";
    String orgId;
    /**
     * A new dialog is created before each close; every path that ends the wait cancels it and sets
     * it to null, so null means no dialog is showing.
     */
    private DelayedProgressDialog progressDialog;
    /**
     * Filled by VolleyResponse; on a null response it holds placeholder error values but is not
     * passed to CloseBookingResponse.
     */
    ResultModel responce;
    private Context mContext;
    /**
     * Counts taps that found no network in funGo; it is never reset, so once it passes 3 every
     * later offline tap also shows the dialog.
     */
    int ClickCount=0;
    LocationData getDataFromLocal;
    LongDistanceManage _longDistanceMng;
    DriverLogSave _objDriverLog;
    BookingClosing _objBookingClosing;
    /**
     * Copied from bdm in onCreate and again on each Go tap; it is forwarded to FinalResultActivity
     * as the billPayBy extra.
     */
    String billPayBy;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.total_fare_layout);
        mContext = TotalFare.this;
        Prefs.putInt("CurrentActivityNo",15);
        getDataFromLocal = new LocationData(mContext);
        _longDistanceMng= new LongDistanceManage();
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setTitle("Other Expenses");

        // Change action bar text color
        String titleColor = getString(R.string.headertextcolor);
        // Replaces the plain title set just above with one wrapped in a font tag whose colour
        // comes from the headertextcolor string resource, rendered through fromHtml.
        getSupportActionBar().setTitle(fromHtml("<font color=" + titleColor + ">Other Expenses</font>"));
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, R.color.drawer_color)));
        /* Keep the screen on */
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
       _objDriverLog = new DriverLogSave();
        _objBookingClosing = new BookingClosing();
        mToll = (EditText) findViewById(R.id.edt_toll);
        mParking = (EditText) findViewById(R.id.edt_parking);
        mState = (EditText) findViewById(R.id.edt_state);
        mRefresh = (EditText) findViewById(R.id.edt_refresh);
        btnGo = (Button) findViewById(R.id.btngo);

        imgSignature = (ImageView) findViewById(R.id.img_signature);
        rlSignature = (RelativeLayout) findViewById(R.id.rl_signature);

        // Defaults to 0 when no booking id has been saved under this key.
        RunningBookingId = Prefs.getInt("RunningBookingId",0);
        Log.d("TotalFare", "LocationDashboard Create "+"RunningBookingId : "+RunningBookingId);

        bld = new BookingLocalDao(mContext);
        bdm = new BookingDataModel();
        // The empty model made on the line above is replaced by whatever getBooking returns for
        // the saved id.
        bdm = bld.getBooking(RunningBookingId);

        if(bdm!=null) {
            Log.d("TotalFare", "LocationDashboard Create "+"BDM Ok : "+RunningBookingId);
        }
        if(bdm.getBookTypeName()!=null){
            bookType = bdm.getBookTypeName().toString();
        }
        pnr=bdm.getPNR();
        billPayBy= bdm.getBillPayBy();
        // When billPayBy is "1", the mRefresh field and its label txt04 are hidden. The field then
        // stays blank, and the close path turns that blank into "0", so this charge is sent as
        // zero.
        if(bdm.getBillPayBy()!=null && bdm.getBillPayBy().equalsIgnoreCase("1")){
            Log.d("TotalFare", "Corporate Booking Closing "+"RunningBookingId : "+RunningBookingId);
            try{
                mRefresh.setVisibility(View.GONE);
                TextView text04 =(TextView)findViewById(R.id.txt04);
                text04.setVisibility(View.GONE);
            }
            catch (Exception e){
                e.printStackTrace();
            }

        }
        orgId = String.valueOf(Utils.orgIdSharedPreferences(TotalFare.this));
        // The branch is chosen on each tap, not once at creation. billPayBy "1" sends the driver
        // to sign first, and funGo runs later through the listener set in onActivityResult. Any
        // other value, or null, goes straight to funGo and the server close.
        btnGo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                billPayBy = bdm.getBillPayBy();
                if(bdm.getBillPayBy()!=null){
                    if(bdm.getBillPayBy()!=null && bdm.getBillPayBy().equalsIgnoreCase("1")){
                        Log.d("TotalFare", "Corporate Booking Closing 22 "+"RunningBookingId : "+RunningBookingId);

                        try {
                            rlSignature.setVisibility(View.GONE);
                            Intent intent = new Intent(TotalFare.this, CaptureSignature.class);
                            // Request code 0 is not checked when the result arrives;
                            // onActivityResult looks only at the result code.
                            startActivityForResult(intent, 0);
                        }
                        catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                    else {
                        Log.d("TotalFare", "IBE Booking Closing 11 "+"RunningBookingId : "+RunningBookingId);
                        rlSignature.setVisibility(View.GONE);
                        funGo();
                    }

                }
                else
                {
                    Log.d("TotalFare", "IBE Booking Closing 22 "+"RunningBookingId : "+RunningBookingId);
                    rlSignature.setVisibility(View.GONE);
                    funGo();
                }

            }
        });

        // Runs on every creation of the screen; it does its work only when stored long-distance
        // points exist for the booking and the network is up.
        SendLongLatLngToSever();
    }

    /**
     * Sends stored long-distance points through LongDistanceManage. It needs three things: a
     * booking id above 0 in Prefs, a non-empty list from getLongDistanceCalculation, and an
     * available network. Otherwise it does nothing, and any exception is swallowed without a
     * message.
     */
    public void SendLongLatLngToSever(){
        try {
            if(Prefs.getInt("RunningBookingId",0)>0){
                int BookingId= Prefs.getInt("RunningBookingId",0);
                ArrayList<LongDistanceCalculationData> locationsList =  getDataFromLocal.getLongDistanceCalculation(String.valueOf(BookingId));
                if(locationsList!=null && locationsList.size()>0){
                    Log.d("LongDistance", "Long Distance Found : "+"Total Fare");
                    if(Utils.isNetworkAvailable(mContext)){
                        _longDistanceMng.LongLatLngCalculation(mContext,"TotalFare");
                    }
                }
            }
        }
        catch (Exception e){}
    }
    /**
     * On API 24 (N) and later the flag form of Html.fromHtml is used with legacy mode; older
     * releases only have the one-argument form.
     */
    public static Spanned fromHtml(String html) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N)
            return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        else
            return Html.fromHtml(html);
    }
    /**
     * Server-close path. Blank fields are first filled with "0", then each amount is parsed and
     * checked against an inclusive range: toll 0–2000, parking 0–500, state 0–1000, mRefresh
     * 0–500. Checks run in that order, so only the first failing field's toast appears. For
     * example, toll "2500" with parking "600" reports only the toll limit. Once all checks pass,
     * the charges are saved locally and in Prefs before any network check.
     */
    void funGo() {

        btnGo.setText("Close Booking");
        // Disabled at once to stop repeat taps while a request is pending; every failure branch
        // below, and each error path in the callbacks, enables it again.
        btnGo.setEnabled(false);
        if (mState.getText().toString().matches("")) {
            // The "0" is written into the field itself, so the text saved locally below is "0"
            // rather than blank.
            mState.setText("0");
        }

        if (mParking.getText().toString().matches(""))
        {
            mParking.setText("0");
        }
        if(mToll.getText().toString().matches(""))
        {
            mToll.setText("0");
        }

        if (mRefresh.getText().toString().matches("")) {
            mRefresh.setText("0");
        }

        String StrToll = mToll.getText().toString();
        String StrParking = mParking.getText().toString();
        String StrState = mState.getText().toString();
        String StrRefresh = mRefresh.getText().toString();
        int iToll=0;
        int iParking=0;
        int iState=0;
        int iRefresh=0;

        if (StrToll != null || !StrToll.trim().equalsIgnoreCase("")) {
            iToll = Integer.parseInt(StrToll);
        }
        if (StrParking != null || !StrParking.trim().equalsIgnoreCase("")){
            iParking = Integer.parseInt(StrParking);
        }
        if (StrState != null || !StrState.trim().equalsIgnoreCase("")){
             iState = Integer.parseInt(StrState);
        }
        if (StrRefresh != null || !StrRefresh.trim().equalsIgnoreCase("")){
             iRefresh = Integer.parseInt(StrRefresh);
        }
        if(iToll>=0 && iToll<=2000)
        {
            if(iParking>=0 && iParking<=500)
            {
                if(iState>=0 && iState<=1000)
                {
                    if(iRefresh>=0 && iRefresh<=500)
                    {

                        BookingLocalDao bdg = new BookingLocalDao(mContext);
                        // The charges are written locally from the field texts before the network
                        // check, so they are kept even when the device is offline.
                        bdg.updateSatusandSubmitStatus(bdm.getBookingId(),mToll.getText().toString(),mState.getText().toString(),mParking.getText().toString()
                                ,mRefresh.getText().toString());
                        // SendCloseBookingToServer reads these four Prefs values to build the
                        // request, so they must be written before that call.
                        Prefs.putInt("RunningBookingState",iState);
                        Prefs.putInt("RunningBookingPark",iParking);
                        Prefs.putInt("RunningBookingToll",iToll);
                        Prefs.putInt("RunningBookingRefresh",iRefresh);

                        if (Utils.isNetworkAvailable(mContext))
                        {
                            try {
                                progressDialog = new DelayedProgressDialog();
                                progressDialog.setCancelable(false);
                                // Shown with the app name as its fragment tag; a failure to show
                                // it is ignored and the request is still sent.
                                progressDialog.show(getFragmentManager(), getResources().getString(R.string.app_name));
                            }
                            catch (Exception ex){}

                            // The reply arrives later in VolleyResponse or VolleyErrorResponse,
                            // which dismiss the dialog and either move on or enable Go again.
                            SendCloseBookingToServer(1, bdm.getBookingId(), true);
                        }
                        else {
                            // Offline: the button is enabled again so the driver can retry.
                            btnGo.setEnabled(true);
                            Toast.makeText(mContext,"No Internet connection available.",Toast.LENGTH_LONG).show();
                            //No internet connection, show dialog with option

                            if(ClickCount>3){
                                // Reached only when ClickCount was already above 3 before this
                                // tap. Starting from 0, the first four offline taps only show the
                                // toast, and the fifth tap (count 4) is the first to open this
                                // dialog.
                                btnGo.setEnabled(true);
                                final Dialog dialog = new Dialog(TotalFare.this);
                                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                dialog.setContentView(R.layout.custom_dialog_box);
                                final Button accept = (Button) dialog.findViewById(R.id.accept);
                                final Button cancel = (Button)dialog.findViewById(R.id.no);
                                TextView textView=(TextView) dialog.findViewById(R.id.text_msg);
                                textView.setText("NetWork Not Available!");
                                // The accept button leads to the booking hanger, and the other
                                // button retries the close.
                                accept.setText("Hanger");
                                cancel.setText("Resend");
                                accept.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View arg0) {
                                        dialog.dismiss();
                                        // A confirming alert: its positive button opens
                                        // BokingHistory and finishes this screen, and its negative
                                        // button only closes the alert, leaving the driver here.
                                        new AlertDialog.Builder(TotalFare.this)
                                                .setTitle("NO Internet")
                                                .setMessage(Html.fromHtml("<p>Due to NO INTERNET CONNECTION , Booking is going into <b>BOOKING HANGER</b>.</p><p>Please contact Back-Office for closing.</p><p>" +
                                                        "------------------------------------------</p><p>NOTE : When in INTERNET ZONE , please open BOOKING HANGER for automatic submission of data.</p>"))
                                                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        try {
                                                            Intent intentexcute = new Intent(mContext,BokingHistory.class);
                                                            startActivity(intentexcute);
                                                            finish();
                                                        } catch (Exception e) {
                                                            e.printStackTrace();
                                                        }
                                                    }})
                                                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int which) {
                                                    }
                                                })
                                                .setIcon(android.R.drawable.ic_dialog_alert)
                                                .show();
                                    }
                                });
                                cancel.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // performClick runs whichever listener Go has at that
                                        // moment. It can re-enter funGo, which opens this dialog
                                        // again if still offline, since ClickCount stays above 3.
                                        btnGo.performClick();
                                        dialog.dismiss();
                                    }
                                });
                                dialog.show();
                            }
                            // Counted after the check above, so the value tested on the next
                            // offline tap includes this one.
                            ClickCount++;
                        }

                    }
                    else {btnGo.setEnabled(true); Utils.displayToast(mContext,"Outskirts amount should be less then 500");}
                }
                else { btnGo.setEnabled(true); Utils.displayToast(mContext,"State Tax amount should be less then 1000");}
            }
            else { btnGo.setEnabled(true); Utils.displayToast(mContext,"Parking amount should be less then 500");}
        }
        else { btnGo.setEnabled(true); Utils.displayToast(mContext,"TollTax amount should be less then 2000");}
    }
    /**
     * Handles the signature screen's result. Only result code 1 is acted on; any other code,
     * including RESULT_OK, which is -1, leaves the screen unchanged. The signature bytes are
     * shrunk, stored as Base64, and shown. Go is then rewired to close without the server, and a
     * one-minute timer starts that closes automatically.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(resultCode == 1) {

            // The signature arrives as encoded image bytes under the "byteArray" extra and is
            // decoded into a Bitmap.
            byte[] bytearray = data.getByteArrayExtra("byteArray");
            Bitmap bmp = BitmapFactory.decodeByteArray(bytearray, 0, bytearray.length);
            // Scaled to a width of 250; for example, a 1000x500 signature becomes 250x125.
            Bitmap resized = getResizedBitmap(bmp, 250);

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // PNG is lossless, so Android ignores the quality value of 10 here.
            resized.compress(Bitmap.CompressFormat.PNG , 10, baos);
            byte[] byteArray = baos.toByteArray();
            // NO_WRAP keeps the Base64 text on a single line, and the same flag is used to decode
            // it below.
            encodedImage = Base64.encodeToString(byteArray, Base64.NO_WRAP);

            bld = new BookingLocalDao(mContext);
            // Saves the signature text against the booking locally, before either close trigger
            // can run.
            bld.updateSubmitSignature(bdm.getBookingId(), encodedImage);

            // The image shown is decoded back from the stored text, so the preview matches exactly
            // what was saved.
            byte[] decodedBytes = Base64.decode(encodedImage, Base64.NO_WRAP);
            Bitmap bitmap = BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);
            rlSignature.setVisibility(View.VISIBLE);
            imgSignature.setImageBitmap(bitmap);
            btnGo.setText("Close Booking");

            // Replaces the onCreate listener, so from now on Go skips the billPayBy check and
            // closes with the signature.
            btnGo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    closeCorporateBookingAfterSign(bdm.getBookingId(),bdm.getPNR(),encodedImage);

                    if(countDownTimer!=null){countDownTimer.cancel();}
                }
            });

            // Close the booking automatically after one minute
            try{
                // A 60,000 ms timer with 1,000 ms ticks; the ticks do nothing, and only onFinish
                // acts.
                countDownTimer = new CountDownTimer(60000,1000) {
                    @Override
                    public void onTick(long millisUntilFinished) {

                    }

                    @Override
                    public void onFinish() {

                        // Cancelling a timer that has already finished is harmless; the close
                        // itself calls finish, which ends the screen.
                        closeCorporateBookingAfterSign(bdm.getBookingId(),bdm.getPNR(),encodedImage);

                        if(countDownTimer!=null)countDownTimer.cancel();
                    }
                }.start();
            }
            catch (Exception ex){}

        }

    }
    /**
     * Closes a signed booking without contacting the server. It applies the same blank-to-"0"
     * filling and the same ranges as funGo. It saves the charges locally and in Prefs, along with
     * the signature, booking id and PNR under the PendingSignature keys. Then it opens
     * FinalResultActivity with booking details only, since there is no server fare breakdown on
     * this path.
     */
    public void closeCorporateBookingAfterSign(int bookingId,String pnr,String encodedImage){
        if (mState.getText().toString().matches("")) {
            mState.setText("0");
        }

        if (mParking.getText().toString().matches(""))
        {
            mParking.setText("0");
        }
        if(mToll.getText().toString().matches(""))
        {
            mToll.setText("0");
        }

        if (mRefresh.getText().toString().matches("")) {
            mRefresh.setText("0");
        }

        String StrToll = mToll.getText().toString();
        String StrParking = mParking.getText().toString();
        String StrState = mState.getText().toString();
        String StrRefresh = mRefresh.getText().toString();
        int iToll=0;
        int iParking=0;
        int iState=0;
        int iRefresh=0;

        if (StrToll != null || !StrToll.trim().equalsIgnoreCase("")) {
            iToll = Integer.parseInt(StrToll);
        }
        if (StrParking != null || !StrParking.trim().equalsIgnoreCase("")){
            iParking = Integer.parseInt(StrParking);
        }
        if (StrState != null || !StrState.trim().equalsIgnoreCase("")){
            iState = Integer.parseInt(StrState);
        }
        if (StrRefresh != null || !StrRefresh.trim().equalsIgnoreCase("")){
            iRefresh = Integer.parseInt(StrRefresh);
        }
        if(iToll>=0 && iToll<=2000)
        {
            if(iParking>=0 && iParking<=500)
            {
                if(iState>=0 && iState<=1000)
                {
                    if(iRefresh>=0 && iRefresh<=500)
                    {
                        try {
                            progressDialog = new DelayedProgressDialog();
                            progressDialog.setCancelable(false);
                            progressDialog.show(getFragmentManager(), getResources().getString(R.string.app_name));
                        }
                        catch (Exception ex){}

                        BookingLocalDao bdg = new BookingLocalDao(mContext);
                        bdg.updateSatusandSubmitStatus(bdm.getBookingId(),mToll.getText().toString(),mState.getText().toString(),mParking.getText().toString()
                                ,mRefresh.getText().toString());
                        Prefs.putInt("RunningBookingState",iState);
                        Prefs.putInt("RunningBookingPark",iParking);
                        Prefs.putInt("RunningBookingToll",iToll);
                        Prefs.putInt("RunningBookingRefresh",iRefresh);
                        // Records the same close-page value, 2, that CloseBookingResponse writes
                        // after a server close.
                        Prefs.putInt("RunningBookingClosePage",2);// Corporate
                        Prefs.putString("PendingSignature", encodedImage);
                        Prefs.putInt("PendingSignatureBookingId", bookingId);
                        Prefs.putString("PendingSignaturePnr", pnr);
                        // Cleared to empty on each signed close; this screen gives no folder id.
                        Prefs.putString("PendingSignatureBookingFolderId","");
                        Log.d("TotalFare", "IBE Booking Closing Update " +"SendCloseBookingToServer Signatures : "+encodedImage);
                        Log.d("TotalFare", "IBE Booking Closing Update "+"SendCloseBookingToServer BookingId : "+bookingId);
                        Log.d("TotalFare", "IBE Booking Closing Update "+"SendCloseBookingToServer PendingSignaturePnr : "+pnr);

                        // The intent carries the booking fields but no fare amounts, because no
                        // server reply exists on this path.
                        Intent intent = new Intent(TotalFare.this, FinalResultActivity.class);
                        intent.putExtra("bookType",bdm.getBookTypeName());
                        intent.putExtra("PNR", pnr);
                        intent.putExtra("paymentOption",bdm.getBillPayBy());
                        intent.putExtra("bookingid",""+bdm.getBookingId());
                        intent.putExtra("startread", bdm.getStartkm());
                        intent.putExtra("billPayBy", billPayBy);
                        intent.putExtra("closingDetails", "closingDetails");
                        startActivity(intent);
                        // Finishing right after the dialog is shown leaves nothing on this screen,
                        // and onDestroy cancels the dialog.
                        finish();

                    }
                    else {btnGo.setEnabled(true); Utils.displayToast(mContext,"Outskirts amount should be less then 500");}
                }
                else { btnGo.setEnabled(true); Utils.displayToast(mContext,"State Tax amount should be less then 1000");}
            }
            else { btnGo.setEnabled(true); Utils.displayToast(mContext,"Parking amount should be less then 500");}
        }
        else { btnGo.setEnabled(true); Utils.displayToast(mContext,"TollTax amount should be less then 2000");}

    }

    /**
     * Builds and sends the close request. The booking is reloaded by id into a local variable that
     * hides the field of the same name. Distances, waiting times and riding times come from Prefs,
     * the charges come from the Prefs keys written by funGo, and the track comes from the last
     * stored locations. Any exception while building or sending dismisses the dialog, enables Go
     * and asks the driver to reload.
     */
    private void SendCloseBookingToServer(int JourneyStatus,int BookingId,boolean IsR0Data) {
        BookingDataModel bdm = null;
        BookingLocalDao bld = new BookingLocalDao(mContext);
        bdm = bld.getBooking(BookingId);
        // Endpoint path appended to the domain returned by Utils.domainServiceName.
        String StrUrl = Utils.domainServiceName(mContext)+"/SetOnlineBookingTracking";

        try {
            // Distances are stored as doubles and times as longs, each defaulting to 0 when
            // absent, and all are sent as their String.valueOf text, for example "0.0" for a
            // missing distance.
            String StrStartKm = String.valueOf(Prefs.getDouble("RunningStartKm", 0));
            String StrEndKm = String.valueOf(Prefs.getDouble("RunningEndKm", 0));
            String StrTotalKm = String.valueOf(Prefs.getDouble("RunningTotalDayKm", 0));
            String StrTotalNightKm = String.valueOf(Prefs.getDouble("RunningTotalNightKm", 0));
            String StrTotalDayNightKm = String.valueOf(Prefs.getDouble("RunningTotalKm", 0));

            String jaurnayStartDate = bdm.getJaurnayStartDate();
            String jaurnayEndDate = bdm.getJaurnayEndDate();

            String StrDayWaiting = String.valueOf(Prefs.getLong("RunningTotalDayWaiting", 0));
            String StrNightWaiting = String.valueOf(Prefs.getLong("RunningTotalNightWaiting", 0));
            String StrDayRiding = String.valueOf(Prefs.getLong("RunningTotalDayRiding", 0));
            String StrNightRiding = String.valueOf(Prefs.getLong("RunningTotalNightRiding", 0));

            JSONArray locations = new JSONArray();
            LocationData getDataFromLocal = new LocationData(mContext);
            // The JSONArray made on the line above is replaced by the stored locations for this
            // booking.
            locations = getDataFromLocal.getJsonLastLocationLocal(String.valueOf(BookingId));

            // Arguments match GetBookingCloseGetSet by position. For example, the first "0" fills
            // DistanceInKM, "4" fills JourneyStatus, the next three "0"s fill the button flags,
            // and "1" fills Status.
            Map<String, String> jsonParams = GetBookingCloseGetSet(Utils.domainServiceName(mContext), Utils.getDeviceId(mContext),
                    "0", String.valueOf(BookingId), String.valueOf(Prefs.getInt("DriverId", 0)), Prefs.getString("RunningBookingPNR", ""), "4", "0", "0"
                    , "0", String.valueOf(Prefs.getInt("RunningBookingState", 0)), String.valueOf(Prefs.getInt("RunningBookingPark", 0)), String.valueOf(Prefs.getInt("RunningBookingToll", 0))
                    , String.valueOf(Prefs.getInt("RunningBookingRefresh", 0)), "1", StrDayWaiting, StrNightWaiting, StrStartKm, StrEndKm
                    , locations, StrTotalNightKm, Utils.domainName(mContext), StrDayRiding, StrNightRiding
                    , jaurnayStartDate, jaurnayEndDate, StrTotalDayNightKm);
            // Sent with the tag "closebooking", which VolleyResponse matches before reading the
            // reply.
            CallVolleyeApi.callApi(mContext,jsonParams,StrUrl,"closebooking");
        } catch (Exception e) {
            if (progressDialog != null) {
                progressDialog.cancel();
                progressDialog = null;
            }
            btnGo.setEnabled(true);
            Utils.displayToast(mContext, "Please Reload apps and try again.");
        }
    }
    /**
     * Packs the close values into the string map sent as request parameters. Status, journeyStatus
     * and OrgId are always sent as "1", "4" and "1"; DomainServerName, JourneyStatus, the three
     * button flags and Status are accepted as arguments but not added to the map.
     */
    public Map<String, String> GetBookingCloseGetSet(String DomainServerName, String DeviceId, String DistanceInKM, String BookingId, String DriverId
            , String PNR, String JourneyStatus, String BtnLocationFlag1, String BtnLocationFlag2, String BtnLocationFlag3, String State, String Park
            , String Toll, String Refresh, String Status, String DayWaitingTime, String NightWaitingTime, String StartKm, String EndKm, JSONArray Locations
            , String TotalNightKm, String DomainName, String TotalRidingTime, String TotalNightRidingTime, String StartDateTime, String EndDateTime, String TotalKm) {

        Map<String, String> params = new HashMap<String, String>();
        params.put("Status", "1");
        params.put("journeyStatus", "4");
        params.put("OrgId", "1");
        params.put("DeviceId", DeviceId);
        params.put("BookingId", BookingId);
        params.put("DriverId", DriverId);
        params.put("PNR", PNR);
        params.put("Distance", DistanceInKM);
        params.put("State", State);
        params.put("Park", Park);
        params.put("Toll", Toll);
        params.put("Refresh", Refresh);
        params.put("WaitingTimeSec",DayWaitingTime);
        params.put("NightWaitingTimeSec",NightWaitingTime);
        params.put("StartKm",StartKm);
        params.put("EndKm",EndKm);
        // String concatenation turns the JSONArray into its JSON text, or the text "null" when no
        // array was returned.
        params.put("Track",""+Locations);
        params.put("NightEndKm",TotalNightKm);
        params.put("DomainName",DomainName);
        params.put("RidingTimeSec",TotalRidingTime);
        params.put("NightRidingTimeSec",TotalNightRidingTime);
        params.put("StartDateTime",StartDateTime);
        params.put("EndDateTime",EndDateTime);
        params.put("TotalKm",TotalKm);

        Log.d("TotalFare", "IBE Booking Closing Update " +"GetBookingCloseGetSet locations : "+params);
        return params;
    }
    /**
     * Reads the close reply for the "closebooking" tag. The first element of the Cargo array
     * carries Status: "1" builds a ResultModel and goes to CloseBookingResponse; "-1" clears the
     * booking and returns to UserDashboard; any other value shows the server message. A reply with
     * any other tag makes no change. A null reply dismisses the dialog, enables Go and fills
     * responce with placeholder values.
     */
    @Override
    public void VolleyResponse(JSONObject response, String APIName) {

        if (response != null) {
            if(APIName.equalsIgnoreCase("closebooking")){
                try {
                    // Only element 0 of Cargo is read; an empty or missing array throws and ends
                    // in the catch below.
                    JSONArray cargo = response.getJSONArray("Cargo");
                    JSONObject Jobject = cargo.getJSONObject(0);
                    String Status = Jobject.getString("Status");
                    // Status "1" means the booking closed. Every field read below with getString
                    // must be present, or a JSONException goes to the catch block, which dismisses
                    // the dialog and enables Go again.
                    if(Status.equalsIgnoreCase("1")){
                        responce = new ResultModel();
                        responce.setStatus(Jobject.getString("Status"));
                        responce.setTotalKm(Jobject.getString("TotalKm"));
                        responce.setPayStatus(Jobject.getString("PayStatus"));
                        responce.setWaitingSecondCount(Jobject.getString("WaitingSecondCount"));
                        responce.setWaitingAmount(Jobject.getString("WaitingAmount"));
                        responce.setRidingSecondCount(Jobject.getString("RidingSecondCount"));
                        responce.setRidingAmount(Jobject.getString("RidingAmount"));
                        responce.setStateTax(Jobject.getString("StateTax"));
                        responce.setParking(Jobject.getString("Parking"));
                        responce.setTollTax(Jobject.getString("TollTax"));
                        responce.setRefreshAmount(Jobject.getString("RefreshAmount"));
                        responce.setServiceChargesAmount(Jobject.getString("ServiceChargesAmount"));
                        responce.setDiscountAmount(Jobject.getString("DiscountAmount"));
                        // MinRecords and MaxRecords are stored as the start and end ids that
                        // CloseBookingResponse forwards as StartID.
                        responce.setStartID(Jobject.getString("MinRecords"));
                        responce.setEndID(Jobject.getString("MaxRecords"));
                        responce.setDistance(Jobject.getString("Distance"));
                        responce.setTotalHours(Jobject.getString("TotalHours"));
                        responce.setNetTotalAmount(Jobject.getString("NetTotalAmount"));
                        responce.setMessage(Jobject.getString("Message"));
                        responce.setBaseFare(Jobject.getString("BaseFare"));
                        responce.setExtraKM(Jobject.getString("ExtraKm"));
                        responce.setExtraKMAmount(Jobject.getString("KmFare"));
                        responce.setExtraHour(Jobject.getString("ExtraHour"));
                        responce.setExtraHourAmount(Jobject.getString("HrsFare"));
                        responce.setNightChargeAmount(Jobject.getString("NightChargesFare"));
                        responce.setTada(Jobject.getString("MDriverTAPerDayFare"));
                        // CGST, SGST and IGST are optional and are read only when present, unlike
                        // the fields above; when absent they keep whatever value a new ResultModel
                        // holds.
                        if(Jobject.has("CGST"))
                        {
                            responce.setCgst(Jobject.getString("CGST"));
                        }
                        if(Jobject.has("SGST"))
                        {
                            responce.setSgst(Jobject.getString("SGST"));
                        }
                        if(Jobject.has("IGST")) {
                            responce.setIgst(Jobject.getString("IGST"));
                        }
                        responce.setServiceTaxHeader(Jobject.getString("ServiceTaxHeader"));
                        responce.setEducationTaxHeader(Jobject.getString("EducationTaxHeader"));
                        responce.setSheTaxHeader(Jobject.getString("SheTaxHeader"));

                        CloseBookingResponse(responce);
                    }
                    else if (Status.equalsIgnoreCase("-1")){
                        if (progressDialog != null) {
                            progressDialog.cancel();
                            progressDialog = null;
                        }
                        // Clears the local booking with all three flags set, then opens the
                        // dashboard as a fresh task. This screen does not enable Go again, since
                        // the task is replaced.
                        _objBookingClosing.ClearBookingCancelOrClose(mContext,bdm.getBookingId(), true, true, true);
                        Toast.makeText(mContext,Jobject.getString("Message"),Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent(mContext,UserDashboard.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);

                    }
                    else {
                        // Any other status refuses the close: the server's message is shown and
                        // the driver can try again.
                        if (progressDialog != null) {
                            progressDialog.cancel();
                            progressDialog = null;
                        }
                        btnGo.setEnabled(true);
                        Toast.makeText(mContext,Jobject.getString("Message"),Toast.LENGTH_SHORT).show();
                    }

                }
                catch (Exception ex) {
                    if (progressDialog != null) {
                        progressDialog.cancel();
                        progressDialog = null;
                    }
                    btnGo.setEnabled(true);
                    Log.d("TotalFare", "IBE Booking Closing Exception 2222  : "+ex.toString());
                }
            }

        } else {
            if (progressDialog != null) {
                progressDialog.cancel();
                progressDialog = null;
            }
            btnGo.setEnabled(true);
            Toast.makeText(TotalFare.this, "Trying Again Please Wait.. Poor Internet.", Toast.LENGTH_LONG).show();
            // These placeholder values stay in the field only; nothing here opens the result
            // screen or retries.
            responce = new ResultModel();
            responce.setResponceStatus("Error in Saving data to server");
            responce.setStartID("");
            responce.setEndID("");
            responce.setDistance("0");
            responce.setPayStatus("0");
            responce.setNetTotalAmount("0");
        }

    }

    /**
     * A network or server error dismisses the dialog and shows a toast. The charges saved
     * locally before the request stay in place.
     */
    @Override
    public void VolleyErrorResponse(VolleyError error, String APIName) {
        if (progressDialog != null) {
            progressDialog.cancel();
            progressDialog = null;
        }
        // funGo disabled the button; it is enabled again so the driver can retry as asked.
        btnGo.setEnabled(true);
        Toast.makeText(mContext,"Please retry again.",Toast.LENGTH_SHORT).show();
        // Logged with a fixed text only; the VolleyError details are not written to the log.
        Log.d("TotalFare", "IBE Booking Closing Exception 4444  : "+"volley error response.");
    }
    /**
     * Moves to the result screen after a successful close. The dialog is dismissed first. The
     * booking is reloaded by the id in Prefs, the close page is recorded as 2, the complete
     * location track is sent, and the local booking is cleared. All fare fields from the reply
     * then go to FinalResultActivity. A null result instead shows a retry toast and stays here.
     */
    private void CloseBookingResponse(ResultModel responce) {
        if (progressDialog != null) {
            progressDialog.cancel();
            progressDialog = null;
        }

        BookingLocalDao bld = new BookingLocalDao(mContext);
        // Loaded before the clear call below, so the start reading, end reading and billPayBy are
        // still available for the intent.
        BookingDataModel booking = bld.getBooking(Prefs.getInt("RunningBookingId", 0));
        if (responce != null) {
            Prefs.putInt("RunningBookingClosePage",2);
            BookingLocationUpdate set = new BookingLocationUpdate();
            // Called before ClearBookingCancelOrClose so the track is sent while the booking id is
            // still saved in Prefs.
            set.SendCompleteBookingLocationToServer(this, Prefs.getInt("RunningBookingId", 0));
            // Clears with only the first flag true, unlike the "-1" path, which passes true for
            // all three.
            _objBookingClosing.ClearBookingCancelOrClose(TotalFare.this, Prefs.getInt("RunningBookingId", 0), true, false, false);

            Intent intent = new Intent(TotalFare.this, FinalResultActivity.class);
            intent.putExtra("bookType",bookType);
            intent.putExtra("PNR", pnr);
            intent.putExtra("bookingid",""+booking.getBookingId());
            intent.putExtra("paymentOption",booking.getBillPayBy());
            intent.putExtra("responceStatus", responce.getResponceStatus());
            intent.putExtra("Status", responce.getStatus());
            intent.putExtra("PayStatus", responce.getPayStatus());
            intent.putExtra("WaitingTime", responce.getWaitingSecondCount());
            intent.putExtra("WaitingAmount", responce.getWaitingAmount());
            intent.putExtra("RidingSecondCount", responce.getRidingSecondCount());
            intent.putExtra("RidingAmount", responce.getRidingAmount());
            intent.putExtra("StateTax", responce.getStateTax());
            intent.putExtra("Parking", responce.getParking());
            intent.putExtra("TollTax", responce.getTollTax());
            intent.putExtra("RefreshAmount", responce.getRefreshAmount());
            intent.putExtra("ServiceChargesAmount", responce.getServiceChargesAmount());
            intent.putExtra("DiscountAmount", responce.getDiscountAmount());
            intent.putExtra("StartID", responce.getStartID());
            intent.putExtra("Distance", responce.getDistance());
            intent.putExtra("TotalHours", responce.getTotalHours());
            intent.putExtra("NetTotalAmount", responce.getNetTotalAmount());
            intent.putExtra("Message", responce.getMessage());

            intent.putExtra("startread", booking.getStartkm());
            intent.putExtra("billPayBy", billPayBy);
            // The same key is written again below with the server's TotalKm, and the later put
            // replaces this one, so FinalResultActivity receives the server value.
            intent.putExtra("finalKM", booking.getEndkm());
            intent.putExtra("closingDetails", "closingDetails");
            intent.putExtra("finalKM", responce.getTotalKm());
            intent.putExtra("baseFare", responce.getBaseFare());
            intent.putExtra("extraKM", responce.getExtraKM());
            intent.putExtra("extraKMAmount", responce.getExtraKMAmount());
            intent.putExtra("extraHour", responce.getExtraHour());
            intent.putExtra("extraHourAmount", responce.getExtraHourAmount());
            intent.putExtra("nightChargeAmount", responce.getNightChargeAmount());
            intent.putExtra("tada", responce.getTada());

            intent.putExtra("cgst", responce.getCgst());
            intent.putExtra("sgst", responce.getSgst());
            intent.putExtra("igst", responce.getIgst());
            intent.putExtra("ServiceTaxHeader", responce.getServiceTaxHeader());
            intent.putExtra("EducationTaxHeader", responce.getEducationTaxHeader());
            intent.putExtra("SheTaxHeader", responce.getSheTaxHeader());
            startActivity(intent);
            finish();
        }
        else
        {
            // The dialog was already cancelled and set to null at the top of this method, so this
            // check finds nothing to cancel.
            if (progressDialog != null) {
                progressDialog.cancel();
                progressDialog = null;
            }
            Toast.makeText(mContext,"Please retry again.",Toast.LENGTH_SHORT).show();
            Log.d("TotalFare", "IBE Booking Closing Exception Result Null.");
        }
    }

    /**
     * Scales by the width-to-height ratio. Any positive size has a ratio above 0, so the width
     * becomes maxSize and the height follows the ratio. For example, 500x1000 gives a ratio of
     * 0.5, so the width is 250 and the height 500. The else branch is taken only when the ratio is
     * not above 0. Filtering is on, which smooths the scaled signature.
     */
    public Bitmap getResizedBitmap(Bitmap image, int maxSize) {
        int width = image.getWidth();
        int height = image.getHeight();

        float bitmapRatio = (float)width / (float) height;
        if (bitmapRatio > 0) {
            width = maxSize;
            height = (int) (width / bitmapRatio);
        } else {
            height = maxSize;
            width = (int) (height * bitmapRatio);
        }
        return Bitmap.createScaledBitmap(image, width, height, true);
    }

    /**
     * Cancels a dialog still open when the screen is destroyed, so it does not outlive the
     * activity.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (progressDialog != null) {
            progressDialog.cancel();
        }
    }

    @Override
    public void onBackPressed()
    {
        // Back navigation is disabled on this screen
    }

    /**
     * Builds the JSON text of a signature upload: the image, org id and booking id as given, with
     * DriverId always "0". It returns null if JSONObject.put throws.
     */
    public static String signJson(String image, String orgId, String bookingId) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("StrImage", image);
            obj.put("OrgId", orgId);
            obj.put("BookingId", bookingId);
            obj.put("DriverId", "0");
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return obj.toString();
    }

    /**
     * The home button is consumed and returns true without navigating away, which keeps the screen
     * in place just as back does; any other item goes to the default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id != android.R.id.home) {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }
}
