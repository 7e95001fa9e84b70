/*
 * Shows one open booking to a driver and lets the driver accept or decline it through a remote
 * booking service. onCreate styles the action bar, binds the views through getId (which also
 * attaches an empty via-point list), reads the booking and driver ids from the launching intent
 * and a location id from preferences, then starts GetBookingTask if the network is up. That task
 * fills the screen through setTextMethod and swaps in the booking's via points. Accept and decline
 * each ask for confirmation in a dialog, then run a task that sends status 5 or 6 through the same
 * service call; its reply decides whether to open Booking, return to ExpendedNumberOfBooking, or
 * only show a toast. All three tasks share the progressDialog field, and the accept and decline
 * tasks share responce1.
 */
package com.daltavel.citytaxisoftware.Activities;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.milerex.bgloc.daltavelModels.BookingDataModel;
import com.milerex.bgloc.daltavelModels.ViaAddressModel;
import com.milerex.bgloc.daltavelUtils.Utils;
import com.daltavel.citytaxisoftware.ActionServices.ExpendableServices;
import com.daltavel.citytaxisoftware.R;
import com.daltavel.citytaxisoftware.Utils.DelayedProgressDialog;
import com.daltavel.citytaxisoftware.widget.ViaPointAdapter;

import java.util.ArrayList;

public class ShowExpectedBookingDetails extends AppCompatActivity {
    private TextView bookingtext, bookingType, pickupLocationText, droplocationText, pickupAddress, dropaddress, instruction_text, vehicle_name, tvEstimatedfare, name;
    private  Context mContext;
    /**
     * Both come from the launching intent and are passed to every service call; they are null if
     * the caller left those extras out.
     */
    private String bookingId,driverId;
    private ArrayList<BookingDataModel> listData;
    private LinearLayout instruction_ly,lnrEstimatedFare;
    private TextView pickUpTime, pickDate;
    private Button accept,decline;
    private SharedPreferences.Editor editor;
    private SharedPreferences myPrefs;
    Drawable upArrow ;
    /**
     * Empty string when nothing is stored under LocId; sent only by the accept and decline calls,
     * not by the fetch.
     */
    private String locationid;
    /**
     * Written on the background thread by GetBookingTask; the result is then handed to
     * onPostExecute as its argument.
     */
    ArrayList<BookingDataModel> responce =null;
    /**
     * Shared by the accept and decline tasks; a failed call sets it to null.
     */
    ArrayList<BookingDataModel> responce1 =null;
    /**
     * Only the first two slots are filled; the tasks never read their varargs and take their ids
     * from the fields instead.
     */
    private String[] params = new String[3];
    /**
     * Each task's onPreExecute replaces this with a new dialog and its onPostExecute cancels it
     * and sets it back to null.
     */
    private DelayedProgressDialog progressDialog;
    ViaAddressModel viaAddressModel;
    private ViaPointAdapter viaPointlistAdapter;
    RecyclerView viarecyclerView;
    /**
     * Starts empty so setRecyclerView has a list to bind before the fetch returns; GetBookingTask
     * later replaces it.
     */
    ArrayList<ViaAddressModel> viaList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.show_expected_booking_details);
        mContext=this;
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        String headerColor=getString(R.string.headertextcolor);
        // The title text is wrapped in a font tag using the header colour string, rendered through
        // fromHtml.
        getSupportActionBar().setTitle(fromHtml("<font color=" + headerColor + ">Open Booking</font>"));
        // header back button
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            upArrow = getResources().getDrawable(R.drawable.ic_leftarrow,getTheme());
        } else {
            upArrow=AppCompatResources.getDrawable(this, R.drawable.ic_leftarrow);
        }
        // Tints the back arrow with the same header colour as the title; Color.parseColor throws
        // IllegalArgumentException if that string is not a colour it can parse.
        upArrow.setColorFilter(Color.parseColor(headerColor), PorterDuff.Mode.SRC_ATOP);
        getSupportActionBar().setHomeAsUpIndicator(upArrow);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this,R.color.drawer_color)));

        //************ get Id from xml ********************************
        getId();

        // **********************getting data from bundle*************************
        Intent intent = getIntent();
        bookingId=intent.getStringExtra("BookingId");
        driverId=intent.getStringExtra("DriverId");

//        ************get location id *************************************
        myPrefs = getSharedPreferences("LocationId",
                Context.MODE_PRIVATE) ;
        locationid = myPrefs.getString("LocId", "");

        params[0] = "sendLatLng";
        params[1] = driverId;
//        *********************getting expected booking detils *************************
        if(Utils.isNetworkAvailable(mContext)){
            // Without a network nothing is fetched and no message is shown; the fields stay blank,
            // but the buttons can still start their tasks.
            new GetBookingTask().execute(params);
        }

//        *****************accept button*********************************
        accept.setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View view) {
               // Uses custom_dialog_box with its default text; only the dialog's accept button
               // starts the accept task, and the no button just closes it.
               final Dialog dialog = new Dialog(ShowExpectedBookingDetails.this);
               dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
               dialog.setContentView(R.layout.custom_dialog_box);

               Button dialogButton = dialog.findViewById(R.id.accept);
               Button dialogno = dialog.findViewById(R.id.no);

               dialogButton.setOnClickListener(new View.OnClickListener() {
                   @Override
                   public void onClick(View v) {
                       // The confirmation closes first, and then the accept task shows its own
                       // progress dialog.
                       dialog.dismiss();

//               ******************accepted -  status click***********
                       new GetBookingPerticularAccepted().execute(params);

                   }
               });
//               ******************no button*****************************
               dialogno.setOnClickListener(new View.OnClickListener() {
                   @Override
                   public void onClick(View v) {
                       dialog.dismiss();
                   }
               });

               dialog.show();
           }
       });

//      ************************** decline click method***********************************
        decline.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reuses the same layout as accept but relabels it, so the button with id no reads
                // decline and the button with id accept reads no.
                final Dialog dialog = new Dialog(ShowExpectedBookingDetails.this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.custom_dialog_box);

                Button dialogButton = dialog.findViewById(R.id.accept);
                Button dialogno = dialog.findViewById(R.id.no);
                TextView text_msg =(TextView)dialog.findViewById(R.id.text_msg);
                text_msg.setText(getResources().getString(R.string.sure_decline_msg));

                dialogno.setText(getResources().getString(R.string.decline));
                dialogButton.setText(getResources().getString(R.string.no));

//****************decline selected****************************
                dialogno.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
//               ******************Decline -  status click***********

                        new GetBookingPerticularDecline().execute(params);
                        dialog.dismiss();


                    }
                });
//****************cancel selected****************************
                dialogButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

//****************show dialog****************************
                dialog.show();
            }
        });
    }

    /**
     * Uses the two-argument Html.fromHtml with FROM_HTML_MODE_LEGACY on Android N and later, and
     * the one-argument form on older versions.
     */
    public static Spanned fromHtml(String html){
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N){
            return Html.fromHtml(html,Html.FROM_HTML_MODE_LEGACY);
        } else {
            return Html.fromHtml(html);
        }
    }

//    ************************ methods to initialize the id ****************************************
    public void getId() {
        bookingtext = (TextView) findViewById(R.id.bookingId);
        bookingType = (TextView) findViewById(R.id.bookingType);
        pickDate = (TextView) findViewById(R.id.pickDate);
        pickUpTime = (TextView) findViewById(R.id.pickUpTime);
        pickupLocationText = (TextView) findViewById(R.id.pickupLocationText);
        pickupAddress = (TextView) findViewById(R.id.pickupAddress);
        droplocationText = (TextView) findViewById(R.id.droplocationText);
        dropaddress = (TextView) findViewById(R.id.dropaddress);
        instruction_ly = (LinearLayout)findViewById(R.id.instruction_ly);
        instruction_text = (TextView)findViewById(R.id.instruction_text);
        vehicle_name = (TextView)findViewById(R.id.vehicle_name);
        tvEstimatedfare= (TextView)findViewById(R.id.tvEstimatedfare);
        accept = (Button) findViewById(R.id.accept);

        decline = (Button) findViewById(R.id.decline);
        lnrEstimatedFare = (LinearLayout)findViewById(R.id.lnrEstimatedFare);
        // recycler ViaPoint
        viarecyclerView = (RecyclerView) findViewById(R.id.viarecyclerView);
        // Sets the adapter up here so the list is bound before any data arrives.
        setRecyclerView();
    }

    private void setRecyclerView() {

        // At this point viaList is still the empty list from the field initialiser.
        viaPointlistAdapter = new ViaPointAdapter(viaList,mContext);
        viarecyclerView.setHasFixedSize(true);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(mContext);
        viarecyclerView.setLayoutManager(layoutManager);
        viarecyclerView.addItemDecoration(new DividerItemDecoration(mContext, DividerItemDecoration.HORIZONTAL));
        viarecyclerView.setItemAnimator(new DefaultItemAnimator());
        viarecyclerView.setAdapter(viaPointlistAdapter);
    }

    /**
     * Writes the fetched booking fields into their views in the order given; the fare row depends
     * on showFare.
     */
    public void setTextMethod(String pnr,String bookTypeName,String pickDate,String pickUpTime,
                              String pickupLandmark, String pickupAdd,String dropLandmark,String dropAdd,
                              String vehicleName,String estimatedFare,String showFare){

        bookingtext.setText(pnr);
        bookingType.setText(bookTypeName);
        this.pickDate.setText(pickDate);
        this.pickUpTime.setText(pickUpTime);
        pickupLocationText.setText(pickupLandmark);
        pickupAddress.setText(pickupAdd);
        droplocationText.setText(dropLandmark);
        dropaddress.setText(dropAdd);
        vehicle_name.setText(vehicleName);
        // For example, showFare "1" shows the row with estimatedFare, while "0" hides the row and
        // leaves the fare text untouched.
        if(showFare.equalsIgnoreCase("1")){
            lnrEstimatedFare.setVisibility(View.VISIBLE);
            tvEstimatedfare.setText(estimatedFare);
        }else{
            lnrEstimatedFare.setVisibility(View.GONE);
        }

    }

    /**
     * Starts the booking list as a new activity and finishes this one instead of relying on the
     * back stack.
     */
    public void onBackPressed() {
        Intent intent = new Intent(ShowExpectedBookingDetails.this, ExpendedNumberOfBooking.class);
        startActivity(intent);
        finish();

    }

    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            // The action-bar up button does the same as back: it opens ExpendedNumberOfBooking and
            // finishes this screen.
            case android.R.id.home:
                Intent intent = new Intent(ShowExpectedBookingDetails.this, ExpendedNumberOfBooking.class);
                startActivity(intent);
                finish();
                return true;

        }
        return super.onOptionsItemSelected(item);
    }
    // get booking  model
    private class GetBookingTask extends AsyncTask<String, Void, ArrayList<BookingDataModel>> {

        @Override
        protected void onPreExecute() {
            progressDialog = new DelayedProgressDialog();
            // Not cancelable, so the user cannot dismiss it while the request is running.
            progressDialog.setCancelable(false);
            if (progressDialog != null) {
                progressDialog.show(ShowExpectedBookingDetails.this.getFragmentManager(), getResources().getString(R.string.app_name));
            }
        }
        @Override
        protected ArrayList<BookingDataModel> doInBackground(String... strings) {
            ExpendableServices expendableServices=new ExpendableServices();
            // The string "3" is passed as the method name, together with the org id from
            // preferences and the bookingId and driverId fields.
            String methodName="3";
            try {
                String domainName = Utils.domainServiceName(mContext);
                int orgId = Utils.orgIdSharedPreferences(mContext);
                responce = expendableServices.getExpendedPerticularBooking(domainName, methodName,String.valueOf(orgId),bookingId,driverId);
            }catch (Exception e){
                e.printStackTrace();
            }
            return responce;
        }

        @Override
        protected void onPostExecute(ArrayList<BookingDataModel> responce) {
            if (progressDialog != null) {
                progressDialog.cancel();
                progressDialog = null;
            }
            // Keeps the result in the listData field; the lines below read from it.
            listData=responce;

            if(responce!=null) {

                // Only the first element is read: status 1 fills the screen, and any other status
                // shows the no_expected_booking toast.
                if(responce.get(0).getStatus()==1){
                    // Empty instructions hide the whole instructions section; otherwise the
                    // section is shown with the text.
                    if(listData.get(0).getInstructions().equals("")){
                        instruction_ly.setVisibility(View.GONE);
                    }else{
                        instruction_ly.setVisibility(View.VISIBLE);
                        instruction_text.setText(listData.get(0).getInstructions());
                    }
                    //                        ***************Set Data in Recycler View********************************
                    viaList = listData.get(0).getViaList();
                    viaPointlistAdapter = new ViaPointAdapter(viaList,mContext);
                    viarecyclerView.setAdapter(viaPointlistAdapter);


                    // The PNR goes through String.valueOf because setTextMethod takes only
                    // strings.
                    setTextMethod(String.valueOf(listData.get(0).getPNR()), listData.get(0).getBookTypeName(), listData.get(0).getPickDate(), listData.get(0).getPickUpTime(),
                            listData.get(0).getPickupLandmark(), listData.get(0).getPickupAdd(), listData.get(0).getDropLandmark(), listData.get(0).getDropAdd(),listData.get(0).getVehicleName(),
                            listData.get(0).getEstimatedFare(),listData.get(0).getShowFare());

                }else {

                    Toast.makeText(mContext, getResources().getString(R.string.no_expected_booking), Toast.LENGTH_LONG).show();
                }
            }
        }
    }

//    fetching status accept
    private class GetBookingPerticularAccepted extends AsyncTask<String, Void, ArrayList<BookingDataModel>> {

        @Override
        protected void onPreExecute() {
            progressDialog = new DelayedProgressDialog();
            progressDialog.setCancelable(false);
            if (progressDialog != null) {
                progressDialog.show(ShowExpectedBookingDetails.this.getFragmentManager(), getResources().getString(R.string.app_name));
            }
        }

        @Override
        protected ArrayList<BookingDataModel> doInBackground(String... strings) {
            // Accept sends status 5; the decline task calls the same service method with 6.
            int status=5;
            ExpendableServices expendableServices=new ExpendableServices();
            try {
                String domainName = Utils.domainServiceName(mContext);
                int orgId = Utils.orgIdSharedPreferences(mContext);
                // Unlike the fetch, this call also sends locationid and Utils.domainName in
                // addition to the service domain.
                responce1 = expendableServices.getExpendedBookingAccept(domainName, String.valueOf(status),String.valueOf(orgId),locationid,driverId,bookingId,Utils.domainName(mContext));
            }catch (Exception e){
                e.printStackTrace();
                responce1 = null;
            }

            return responce1;
        }

        @Override
        protected void onPostExecute(ArrayList<BookingDataModel> dataModels) {
            if (progressDialog != null) {
                progressDialog.cancel();
                progressDialog = null;
            }
            if(dataModels!=null){

                // Status 0 shows the server message and stays on this screen, status 1 opens
                // Booking, and any other value returns to the booking list.
                if(dataModels.get(0).getStatus()==0){
                    Toast.makeText(mContext,dataModels.get(0).getMessage(),Toast.LENGTH_LONG).show();
                }else if (dataModels.get(0).getStatus()==1){

                    Toast.makeText(mContext,dataModels.get(0).getMessage(),Toast.LENGTH_LONG).show();

                    // These extras tell Booking which booking to open and in what mode.
                    Intent model=new Intent(ShowExpectedBookingDetails.this, Booking.class);
                    model.putExtra("ViewBookingId", bookingId);
                    model.putExtra("ViewRequestMode", "zopen");
                    model.putExtra("ViewRequestType", "NewDuty");
                    model.putExtra("ViewRequestIsStart", "1");
                    model.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                    // CLEAR_TASK together with NEW_TASK makes Booking the root of a fresh task, so
                    // back from there does not return to this screen.
                    model.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(model);
                    finish();

                }else{
                    Toast.makeText(mContext,dataModels.get(0).getMessage(),Toast.LENGTH_LONG).show();
                    // For a status other than 0 or 1, the server message is shown and the driver
                    // goes back to the booking list.
                    Intent model =new Intent(ShowExpectedBookingDetails.this,ExpendedNumberOfBooking.class);
                    startActivity(model);
                    finish();
                }
            }

        }
    }

//    fetching status decline
    private class GetBookingPerticularDecline extends AsyncTask<String, Void, ArrayList<BookingDataModel>> {

        @Override
        protected void onPreExecute() {
            progressDialog = new DelayedProgressDialog();
            progressDialog.setCancelable(false);
            if (progressDialog != null) {
                progressDialog.show(ShowExpectedBookingDetails.this.getFragmentManager(), getResources().getString(R.string.app_name));
            }
        }
        @Override
        protected ArrayList<BookingDataModel> doInBackground(String... strings) {
            ExpendableServices expendableServices=new ExpendableServices();
            try {
                String domainName = Utils.domainServiceName(mContext);
                int orgId = Utils.orgIdSharedPreferences(mContext);
                // Status 6 marks a decline, compared with 5 for accept.
                int status=6;
                responce1 = expendableServices.getExpendedBookingAccept(domainName, String.valueOf(status),String.valueOf(orgId),locationid,driverId,bookingId,Utils.domainName(mContext));
            }catch (Exception e){
                e.printStackTrace();
                responce1 = null;
            }
            return responce1;
        }

        @Override
        protected void onPostExecute(ArrayList<BookingDataModel> responce1) {
            if (progressDialog != null) {
                progressDialog.cancel();
                progressDialog = null;
            }
            if(responce1!=null){
                // On status 1 a fixed success toast is shown and the driver returns to the list;
                // otherwise the server message is shown and this screen stays open.
                if(responce1.get(0).getStatus()==1){

                    Toast.makeText(mContext,"Booking Decline Successfully",Toast.LENGTH_LONG).show();
                    Intent model =new Intent(ShowExpectedBookingDetails.this,ExpendedNumberOfBooking.class);
                    startActivity(model);
                    finish();
                }else{
                    Toast.makeText(mContext,responce1.get(0).getMessage(),Toast.LENGTH_LONG).show();
                }
            }

        }
    }


}
