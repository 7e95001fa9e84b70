package com.daltavel.citytaxisoftware.Activities;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.milerex.bgloc.daltavelModels.BookingDataModel;
import com.milerex.bgloc.daltavelUtils.Utils;
import com.pixplicity.easyprefs.library.Prefs;
import com.daltavel.citytaxisoftware.R;
import com.daltavel.citytaxisoftware.ActionServices.ExpendableServices;
import com.daltavel.citytaxisoftware.Utils.DelayedProgressDialog;

import java.util.ArrayList;

/**
 * A broadcast booking offer, opened by a notification tap with ViewBookingId: the offer is
 * fetched from BroadCastBookingByDriver and the driver accepts (flag 5) or declines (flag 6) it.
 */
public class BroadCastActivity extends AppCompatActivity implements View.OnClickListener {

    /** Sent as "items" with BroadCastBookingByDriver: 1 = the offer came by an FCM push. */
    public static int fcmSignalrFlag = 1;

    private Context mContext;
    String bookingid = "";
    String driverId = "";
    BookingDataModel bookingDataModel;
    DelayedProgressDialog progressDialog;
    TextView name, bookingType, pickDate, pickUpTime, pickuplocationtext, droplocationtext, tv_vehicle, instructionText, estimatedFare;
    LinearLayout lnrName, instructionLayout, lnrEstimatedFare;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.popup);
        mContext = BroadCastActivity.this;
        Prefs.putInt("CurrentActivityNo", 8);

        name = (TextView) findViewById(R.id.name);
        bookingType = (TextView) findViewById(R.id.bookingType);
        pickDate = (TextView) findViewById(R.id.pickDate);
        pickUpTime = (TextView) findViewById(R.id.pickUpTime);
        pickuplocationtext = (TextView) findViewById(R.id.pickupLocationText);
        droplocationtext = (TextView) findViewById(R.id.droplocationText);
        tv_vehicle = (TextView) findViewById(R.id.vehicle_name);
        instructionText = (TextView) findViewById(R.id.instruction_text);
        estimatedFare = (TextView) findViewById(R.id.tvEstimatedfare);
        lnrName = (LinearLayout) findViewById(R.id.lnrName);
        instructionLayout = (LinearLayout) findViewById(R.id.instruction_ly);
        lnrEstimatedFare = (LinearLayout) findViewById(R.id.lnrEstimatedFare);
        ((Button) findViewById(R.id.accept)).setOnClickListener(this);
        ((Button) findViewById(R.id.close_popup)).setOnClickListener(this);
        ((ImageView) findViewById(R.id.imgCross)).setOnClickListener(this);

        bookingid = getIntent().getStringExtra("ViewBookingId");
        if (bookingid == null) {
            bookingid = String.valueOf(Prefs.getInt("BroadcastBookingId", 0));
        }
        driverId = String.valueOf(Prefs.getInt("DriverId", 0));
        if (Utils.isNetworkAvailable(mContext)) {
            showProgress();
            new GetBroadcastTask().execute(bookingid);
        } else {
            Toast.makeText(mContext, "No Internet connection available.", Toast.LENGTH_LONG).show();
        }
    }

    private void showProgress() {
        progressDialog = new DelayedProgressDialog();
        progressDialog.setCancelable(false);
        progressDialog.show(getFragmentManager(), getResources().getString(R.string.app_name));
    }

    private void hideProgress() {
        if (progressDialog != null) {
            progressDialog.cancel();
            progressDialog = null;
        }
    }

    private class GetBroadcastTask extends AsyncTask<String, Void, ArrayList<BookingDataModel>> {
        @Override
        protected ArrayList<BookingDataModel> doInBackground(String... params) {
            return new ExpendableServices().getBroadcastBooking(Utils.domainServiceName(mContext),
                    String.valueOf(Utils.orgIdSharedPreferences(mContext)), driverId, String.valueOf(fcmSignalrFlag), params[0]);
        }

        @Override
        protected void onPostExecute(ArrayList<BookingDataModel> result) {
            hideProgress();
            if (result == null || result.size() == 0) {
                Toast.makeText(mContext, "Please reload apps try again.", Toast.LENGTH_LONG).show();
            } else if (result.get(0).getStatus() == 1) {
                showBooking(result.get(0));
            } else {
                Toast.makeText(mContext, result.get(0).getMessage(), Toast.LENGTH_LONG).show();
                goToDashboard();
            }
        }
    }

    private void showBooking(BookingDataModel bdm) {
        bookingDataModel = bdm;
        bookingid = String.valueOf(bdm.getBookingId());
        if ("1".equalsIgnoreCase(bdm.getShowFare()) && !TextUtils.isEmpty(bdm.getEstimatedFare()) && !bdm.getEstimatedFare().equalsIgnoreCase("0")) {
            lnrEstimatedFare.setVisibility(View.VISIBLE);
            estimatedFare.setText(bdm.getEstimatedFare());
        } else {
            lnrEstimatedFare.setVisibility(View.GONE);
        }
        if ("****".equalsIgnoreCase(bdm.getName())) {
            lnrName.setVisibility(View.GONE);
        } else {
            lnrName.setVisibility(View.VISIBLE);
            name.setText(bdm.getName());
        }
        bookingType.setText(bdm.getBookTypeName());
        pickDate.setText(bdm.getPickDate());
        pickUpTime.setText(bdm.getPickUpTime());
        pickuplocationtext.setText(bdm.getPickupLandmark() + "\n" + bdm.getPickupAdd());
        droplocationtext.setText(bdm.getDropLandmark() + "\n" + bdm.getDropAdd());
        tv_vehicle.setText(bdm.getVehicleName());
        if (TextUtils.isEmpty(bdm.getInstructions())) {
            instructionLayout.setVisibility(View.GONE);
        } else {
            instructionLayout.setVisibility(View.VISIBLE);
            instructionText.setText(bdm.getInstructions());
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.accept) {
            answer("5");
        } else if (v.getId() == R.id.close_popup) {
            answer("6");
        } else if (v.getId() == R.id.imgCross) {
            // Closes the offer without telling the server anything.
            goToDashboard();
        }
    }

    private void answer(String flag) {
        if (bookingDataModel == null) {
            return;
        }
        if (Utils.isNetworkAvailable(mContext)) {
            showProgress();
            new AnswerTask().execute(flag);
        } else {
            Toast.makeText(mContext, "No Internet connection available.", Toast.LENGTH_LONG).show();
        }
    }

    private class AnswerTask extends AsyncTask<String, Void, ArrayList<BookingDataModel>> {
        String flag;

        @Override
        protected ArrayList<BookingDataModel> doInBackground(String... params) {
            flag = params[0];
            try {
                return new ExpendableServices().getExpendedBookingAccept(Utils.domainServiceName(mContext), flag,
                        String.valueOf(Utils.orgIdSharedPreferences(mContext)), "0", driverId, bookingid, Utils.domainName(mContext));
            } catch (Exception ex) {
                return null;
            }
        }

        @Override
        protected void onPostExecute(ArrayList<BookingDataModel> result) {
            hideProgress();
            if (result == null || result.size() == 0) {
                Toast.makeText(mContext, "Please retry again.", Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(mContext, result.get(0).getMessage(), Toast.LENGTH_LONG).show();
            if (flag.equals("5") && result.get(0).getStatus() == 1) {
                Intent intent = new Intent(getApplicationContext(), Booking.class);
                intent.putExtra("ViewBookingId", bookingid);
                intent.putExtra("ViewRequestIsStart", "0");
                startActivity(intent);
                finish();
            } else {
                goToDashboard();
            }
        }
    }

    private void goToDashboard() {
        startActivity(new Intent(BroadCastActivity.this, UserDashboard.class));
        finish();
    }

    @Override
    public void onBackPressed() {
        goToDashboard();
    }
}
