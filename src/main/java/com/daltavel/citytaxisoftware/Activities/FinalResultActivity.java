/*
 * Shows the end-of-trip bill and lets the driver record how the fare was paid. onCreate reads
 * every figure from the launching Intent's extras. When billPayBy is "1" it shows only a thank-you
 * view with the PNR and starts a ten-second timer that opens UserDashboard. Otherwise it fills the
 * itemised rows and hides each row whose amount is not above zero. The cash and online buttons
 * each ask for confirmation, then run SendPaymentMode, which posts a JSON body built by
 * resendPaymentOption off the main thread and returns to UserDashboard when the reply is
 * non-blank. Back and the home action are both swallowed, so the screen is left only through those
 * dashboard paths.
 */
package com.daltavel.citytaxisoftware.Activities;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Html;
import android.text.Spanned;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.android.volley.RequestQueue;
import com.milerex.bgloc.daltavelDataAccess.GetNotification;
import com.milerex.bgloc.daltavelModels.ResultModel;
import com.milerex.bgloc.daltavelUtils.Utils;
import com.pixplicity.easyprefs.library.Prefs;
import com.daltavel.citytaxisoftware.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FinalResultActivity extends AppCompatActivity {



    /**
     * Kept as a field but never read or assigned in this class.
     */
    ResultModel modelObject = null;

    String MYTAG;
    /**
     * Declared alongside the other trip fields but not set or read in this class.
     */
    float distanceFromMapApi;
    String encodedImage;
    int isPointToPoint;
    RequestQueue requestQueue;

    private TextView txtNetAmount,startReading,finalDistance;
    private TextView pnr,bookingType;

    private SharedPreferences.Editor globalEditor;

    private LinearLayout btnBook,lytPaymentOption,btnPay;

    private SharedPreferences myPrefs;
    private SharedPreferences.Editor editor, editorIns;
    private SharedPreferences dateTimePref;

    SharedPreferences.Editor editorWait;


    String paymentOption;
    String bookingid;
    String closingDetails;

    LinearLayout lytTotalTimes,lytSgst,lytIgst,lytiscount, lytCgst, lytWaitingTime, lytTollTax, lytParkingCharges,lytStateTax,lytRefereshment,lytBasefare;
    LinearLayout lytExtraKm, lytNghtwaitingTime, lytTaDa,lytExtraHour;

    /**
     * Start as empty strings, but onCreate overwrites them with Bundle.getString results. Those
     * results are null for keys the Intent did not carry, which is why every later use is
     * null-checked.
     */
    String extraKM = "";
    String extraKMAmount = "";
    String extraHour = "";
    String extraHourAmount = "";
    String nightChargeAmount = "";
    String tada = "";
    /**
     * Row captions built in onCreate from extraKM and extraHour, e.g. extraKM "12" gives "Extra
     * KM(12 KM )".
     */
    String totalExtraKmdata;
    String totalHourdata;

    TextView tvExtrakm,tvExtrakmAmount,tvExtrahour,tvExtrahourAmount,tvNghtwaitingtimeAmount,tvTADA;

    /**
     * Converts an HTML fragment into styled text so the action bar title can carry a font colour.
     * The version check calls the two-argument overload only on API 24 and above, where it exists,
     * and falls back to the one-argument form on older devices.
     */
    public static Spanned fromHtml(String html) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            // FROM_HTML_MODE_LEGACY is the behaviour that was used for versions below android N
            // we are using this flag to give a consistent behaviour
            return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        } else {
            return Html.fromHtml(html);
        }
    }


    TextView tvTotalAmount, tvWaitingtimeAmount, tvDiscount, tvTolTAx, tvParkingCharges,
            tvStateCharges,tvRefereshment,tvRiddingtime,
            tvWaitingTime, tvBasefare;

    TextView tvCgst, tvSgst, tvIgst;
    SharedPreferences spPref;

    /**
     * Created only in the thank-you branch of onCreate. It stays null for an itemised bill, so
     * every cancel call checks for null first.
     */
    CountDownTimer countDownTimer;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.finalscreen);

        finalDistance = (TextView) findViewById(R.id.totalkm);
        txtNetAmount = (TextView) findViewById(R.id.totalfare);
        btnBook = (LinearLayout) findViewById(R.id.layBoking);
        lytPaymentOption = (LinearLayout) findViewById(R.id.lytPaymentOption);
        btnPay = (LinearLayout) findViewById(R.id.layPayment);
        bookingType = (TextView) findViewById(R.id.book_type);
        TextView tv_mapApiKm = (TextView) findViewById(R.id.tv_mapApiKm);
        pnr = (TextView) findViewById(R.id.pnr_id);
        btnCashToDriver = (Button) findViewById(R.id.btnCashToDriver);
        btnOnline = (Button) findViewById(R.id.btnOnline);


        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setHomeButtonEnabled(false);
        String color = getString(R.string.headertextcolor);
        // Wraps the title in a font tag using the headertextcolor string resource as the colour,
        // then parses it with fromHtml so the colour applies.
        getSupportActionBar().setTitle(fromHtml("<font color=" + color + ">Billing Details</font>"));

        // Written on every onCreate, before the extras are checked, so it is set even when the
        // Intent carries no extras.
        Prefs.putInt("CurrentActivityNo", 12);

        Bitmap myBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.banner);
        BitmapDrawable background = new BitmapDrawable(myBitmap);
        background.setTileModeX(Shader.TileMode.REPEAT);


        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this,R.color.drawer_color)));

        // Keeps the display on for as long as this window is showing, so the bill stays readable
        // without the driver touching the screen.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);


        tvTotalAmount = (TextView) findViewById(R.id.tv_totaltriptimeAmount);
        tvWaitingtimeAmount = (TextView) findViewById(R.id.tv_waitingtimeAmount);
        tvDiscount = (TextView) findViewById(R.id.tv_discount);
        tvTolTAx = (TextView) findViewById(R.id.tv_tolTAx);
        tvParkingCharges = (TextView) findViewById(R.id.tv_parkingCharges);
        tvStateCharges = (TextView) findViewById(R.id.tv_stateCharges);
        tvRefereshment = (TextView) findViewById(R.id.tv_refereshment);
        tvRiddingtime = (TextView) findViewById(R.id.tv_riddingtime);
        tvWaitingTime = (TextView) findViewById(R.id.tv_waitingTime);
        tvBasefare = (TextView) findViewById(R.id.tv_basefare);
        lytTotalTimes = (LinearLayout) findViewById(R.id.lyt_totalTimes);
        lytWaitingTime = (LinearLayout) findViewById(R.id.lyt_waitingTime);
        lytCgst = (LinearLayout) findViewById(R.id.lyt_cgst);
        lytSgst = (LinearLayout) findViewById(R.id.lyt_sgst);
        lytIgst = (LinearLayout) findViewById(R.id.lyt_igst);
        lytiscount= (LinearLayout) findViewById(R.id.lyt_discount);
        lytTollTax = (LinearLayout) findViewById(R.id.lyt_tollTax);
        lytParkingCharges = (LinearLayout) findViewById(R.id.lyt_parkingCharges);
        lytStateTax = (LinearLayout) findViewById(R.id.lyt_stateTax);
        lytRefereshment = (LinearLayout) findViewById(R.id.lyt_refereshment);
        lytBasefare = (LinearLayout) findViewById(R.id.lyt_basefare);
        lytExtraKm = (LinearLayout) findViewById(R.id.lyt_extraKm);
        tvExtrakm = (TextView) findViewById(R.id.tv_extrakm);
        tvExtrakmAmount = (TextView) findViewById(R.id.tv_extrakm_amount);

        lytExtraHour = (LinearLayout) findViewById(R.id.lyt_extraHour);
        tvExtrahour = (TextView) findViewById(R.id.tv_extrahour);
        tvExtrahourAmount = (TextView) findViewById(R.id.tv_extrahour_amount);

        tvNghtwaitingtimeAmount = (TextView) findViewById(R.id.tv_nghtwaitingtimeAmount);
        lytNghtwaitingTime = (LinearLayout) findViewById(R.id.lyt_nghtwaitingTime);

        lytTaDa = (LinearLayout) findViewById(R.id.lyt_tada);
        tvTADA = (TextView) findViewById(R.id.tv_tada);

        tvCgst = (TextView) findViewById(R.id.tv_cgst);
        tvSgst = (TextView) findViewById(R.id.tv_sgst);
        tvIgst = (TextView) findViewById(R.id.tv_igst);

        TextView textViewText = (TextView) findViewById(R.id.textViewtext);
        TextView textView1Txt = (TextView) findViewById(R.id.textView1txt);
        TextView textView2Txt = (TextView) findViewById(R.id.textView2txt);

        TextView tv_booking_id_txt = (TextView) findViewById(R.id.tv_booking_id_txt);
        TextView tv_thanks = (TextView) findViewById(R.id.tv_thanks);
        TextView tv_booking = (TextView) findViewById(R.id.tv_booking);
        TextView tv_boo = (TextView) findViewById(R.id.tv_boo);
        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.lnr_booking_details);

        // With no extras, neither branch runs. Every view keeps its layout default, yet the
        // buttons below are still wired, and bookingid stays null for any payment request.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // Stored only when extras are present, just before the bill type is chosen.
            Prefs.putInt("RunningBookingClosePage", 3);

            billPayBy = bundle.getString("billPayBy");
            // A value of "1" selects the short thank-you view; any other value selects the
            // itemised bill.
            if (billPayBy.equalsIgnoreCase("1")) {

                linearLayout.setVisibility(View.GONE);
                tv_thanks.setVisibility(View.VISIBLE);
                tv_booking.setVisibility(View.VISIBLE);
                tv_booking_id_txt.setVisibility(View.VISIBLE);
                tv_boo.setVisibility(View.VISIBLE);

                tv_booking.setText(bundle.getString("PNR"));

                try {
                    // Runs for 10 * 1000 ms with a 1000 ms tick that does nothing, so the only
                    // effect is onFinish after ten seconds.
                    countDownTimer =    new CountDownTimer(10*1000,1000){

                        @Override
                        public void onTick(long l) {

                        }

                        @Override
                        public void onFinish() {

                            Intent intent = new Intent(FinalResultActivity.this, UserDashboard.class);
                            // setFlags replaces any existing flags with NO_HISTORY, so
                            // UserDashboard is not kept in the back stack once left. The CLEAR_TOP
                            // that follows is ORed in, so an existing UserDashboard in the task
                            // has everything above it removed.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                            // Closing this screen matters, because onBackPressed is empty and the
                            // driver could not otherwise get out of it.
                            finish();

                            if (countDownTimer != null){
                                countDownTimer.cancel();
                            }
                        }
                    }.start();
                } catch (Exception e) {
                }

            } else {

                // Both values are kept in fields. bookingid is what the payment buttons send, and
                // closingDetailsRequest also reads it.
                paymentOption = bundle.getString("paymentOption");
                bookingid = bundle.getString("bookingid");

                String responceStatus = bundle.getString("responceStatus");
                String Status = bundle.getString("Status");
                String PayStatus = bundle.getString("PayStatus");

                String WaitingTime = bundle.getString("WaitingTime");
                String WaitingAmount = bundle.getString("WaitingAmount");
                String RidingSecondCount = bundle.getString("RidingSecondCount");
                String RidingAmount = bundle.getString("RidingAmount");
                String StateTax = bundle.getString("StateTax");
                String Parking = bundle.getString("Parking");
                String TollTax = bundle.getString("TollTax");
                String RefreshAmount = bundle.getString("RefreshAmount");
                String ServiceChargesAmount = bundle.getString("ServiceChargesAmount");
                String DiscountAmount = bundle.getString("DiscountAmount");
                String StartID = bundle.getString("StartID");
                String Distance = bundle.getString("Distance");
                String TotalHours = bundle.getString("TotalHours");
                String NetTotalAmount = bundle.getString("NetTotalAmount");
                String baseFare = bundle.getString("baseFare");
                String cgst = bundle.getString("cgst");
                String sgst = bundle.getString("sgst");
                String igst = bundle.getString("igst");

                closingDetails = bundle.getString("closingDetails");

                String ServiceTaxHeader = bundle.getString("ServiceTaxHeader");
                String EducationTaxHeader = bundle.getString("EducationTaxHeader");
                String SheTaxHeader = bundle.getString("SheTaxHeader");

                // A key missing from the extras yields null, which string concatenation prints as
                // "null". For example, a missing extraHour makes the caption "Extra Hour(null  )",
                // and the caption fields are therefore non-null after this block.
                try {
                    extraKM = bundle.getString("extraKM");
                    extraKMAmount = bundle.getString("extraKMAmount");
                    extraHour = bundle.getString("extraHour");
                    extraHourAmount = bundle.getString("extraHourAmount");
                    nightChargeAmount = bundle.getString("nightChargeAmount");
                    tada = bundle.getString("tada");
                    billPayBy = bundle.getString("billPayBy");

                    totalExtraKmdata = "Extra KM(" + extraKM + " KM )";
                    totalHourdata = "Extra Hour(" + extraHour + "  )";
                } catch (Exception ex) {

                }


                // The exact mirror of the thank-you branch: the itemised layout is shown and the
                // four thank-you views are hidden.
                linearLayout.setVisibility(View.VISIBLE);
                tv_thanks.setVisibility(View.GONE);
                tv_booking.setVisibility(View.GONE);
                tv_booking_id_txt.setVisibility(View.GONE);
                tv_boo.setVisibility(View.GONE);


                if (paymentOption != null) {
                    if (paymentOption.equalsIgnoreCase("1")) {
                        lytPaymentOption.setVisibility((View.GONE));
                    } else {
                        lytPaymentOption.setVisibility((View.GONE));
                    }
                }

                // Each text is set only when its source is non-null, so a missing extra leaves the
                // layout's own placeholder text in place.
                if (totalExtraKmdata != null) {
                    tvExtrakm.setText(totalExtraKmdata);
                }
                if (extraKMAmount != null) {
                    tvExtrakmAmount.setText(extraKMAmount);
                }
                if (totalHourdata != null) {
                    tvExtrahour.setText(totalHourdata);
                }
                if (extraHourAmount != null) {
                    tvExtrahourAmount.setText(extraHourAmount);
                }
                if (nightChargeAmount != null) {
                    tvNghtwaitingtimeAmount.setText(nightChargeAmount);
                }
                if (tada != null) {
                    tvTADA.setText(tada);
                }

                // Row visibility rule: a row is shown only when its amount parses to more than
                // zero. For example, "45.5" shows it, while "0" or "-3" hides it. A null amount
                // leaves the row at its layout default. Each value must be numeric text, because
                // Float.parseFloat throws NumberFormatException on input such as "" or "12 Rs".
                if (extraKMAmount != null) {
                    if (Float.parseFloat(extraKMAmount) > 0) {
                        lytExtraKm.setVisibility(View.VISIBLE);
                    } else {
                        lytExtraKm.setVisibility(View.GONE);
                    }
                }
                if (extraHourAmount != null) {
                    if (Float.parseFloat(extraHourAmount) > 0) {
                        lytExtraHour.setVisibility(View.VISIBLE);
                    } else {
                        lytExtraHour.setVisibility(View.GONE);
                    }
                }
                if (nightChargeAmount != null) {
                    if (Float.parseFloat(nightChargeAmount) > 0) {
                        lytNghtwaitingTime.setVisibility(View.VISIBLE);
                    } else {
                        lytNghtwaitingTime.setVisibility(View.GONE);
                    }
                }
                if (nightChargeAmount != null) {
                    if (Float.parseFloat(nightChargeAmount) > 0) {
                        lytNghtwaitingTime.setVisibility(View.VISIBLE);
                    } else {
                        lytNghtwaitingTime.setVisibility(View.GONE);
                    }
                }
                if (tada != null) {
                    if (Float.parseFloat(tada) > 0) {
                        lytTaDa.setVisibility(View.VISIBLE);
                    } else {
                        lytTaDa.setVisibility(View.GONE);
                    }
                }

                if (baseFare != null) {
                    if (Float.parseFloat(baseFare) > 0) {
                        lytBasefare.setVisibility(View.VISIBLE);
                    } else {
                        lytBasefare.setVisibility(View.GONE);
                    }
                }

                if (WaitingAmount != null) {
                    if (Float.parseFloat(WaitingAmount) > 0) {
                        lytWaitingTime.setVisibility(View.VISIBLE);
                    } else {
                        lytWaitingTime.setVisibility(View.GONE);
                    }
                }

                if (RidingAmount != null) {
                    if (Float.parseFloat(RidingAmount) > 0) {
                        lytTotalTimes.setVisibility(View.VISIBLE);
                    } else {
                        lytTotalTimes.setVisibility(View.GONE);
                    }
                }

                if (StateTax != null) {
                    if (Float.parseFloat(StateTax) > 0) {
                        lytStateTax.setVisibility(View.VISIBLE);
                    } else {
                        lytStateTax.setVisibility(View.GONE);
                    }
                }

                if (Parking != null) {
                    if (Float.parseFloat(Parking) > 0) {
                        lytParkingCharges.setVisibility(View.VISIBLE);
                    } else {
                        lytParkingCharges.setVisibility(View.GONE);
                    }
                }

                if (TollTax != null) {
                    if (Float.parseFloat(TollTax) > 0) {
                        lytTollTax.setVisibility(View.VISIBLE);
                    } else {
                        lytTollTax.setVisibility(View.GONE);
                    }
                }

                if (RefreshAmount != null) {
                    if (Float.parseFloat(RefreshAmount) > 0) {
                        lytRefereshment.setVisibility(View.VISIBLE);
                    } else {
                        lytRefereshment.setVisibility(View.GONE);
                    }
                }

                // Unlike the other rows, the three tax rows are also hidden explicitly when their
                // extra is missing. They therefore never show with a layout default.
                if (cgst != null) {
                    if (Float.parseFloat(cgst) > 0) {
                        lytCgst.setVisibility(View.VISIBLE);
                    } else {
                        lytCgst.setVisibility(View.GONE);
                    }
                } else {
                    lytCgst.setVisibility(View.GONE);
                }
                if (sgst != null) {
                    if (Float.parseFloat(sgst) > 0) {
                        lytSgst.setVisibility(View.VISIBLE);
                    } else {
                        lytSgst.setVisibility(View.GONE);
                    }
                } else {
                    lytSgst.setVisibility(View.GONE);
                }

                if (igst != null) {
                    if (Float.parseFloat(igst) > 0) {
                        lytIgst.setVisibility(View.VISIBLE);
                    } else {
                        lytIgst.setVisibility(View.GONE);
                    }
                } else {
                    lytIgst.setVisibility(View.GONE);
                }



                if (DiscountAmount != null) {
                    if (Float.parseFloat(DiscountAmount) > 0) {
                        lytiscount.setVisibility(View.VISIBLE);
                    } else {
                        lytiscount.setVisibility(View.GONE);
                    }
                }

                // The value texts are filled after the visibility pass. Order does not matter
                // here, because both steps read the same local strings.
                if (baseFare != null) {
                    tvBasefare.setText(baseFare);
                }

                if (RidingSecondCount != null) {
                    // Puts the raw extra inside the caption, e.g. RidingSecondCount "1800" gives
                    // "Ridding Time(1800 )". No unit conversion is done.
                    String finalsec_amt = "Ridding Time(" + RidingSecondCount + " )";
                    tvRiddingtime.setText(finalsec_amt);
                }

                if (WaitingTime != null) {
                    String finalsec_amt = "Waiting Time(" + WaitingTime + " )";
                    tvWaitingTime.setText(finalsec_amt);
                }

                if (NetTotalAmount != null) {
                    txtNetAmount.setText(NetTotalAmount);
                }

                // PNR and bookType are read straight from the bundle rather than from locals,
                // because they were not pulled out earlier.
                if (bundle.getString("PNR") != null) {
                    pnr.setText(bundle.getString("PNR"));
                }

                if (bundle.getString("bookType") != null) {
                    bookingType.setText(bundle.getString("bookType"));
                }

                if (RidingAmount != null) {
                    tvTotalAmount.setText(RidingAmount);
                }
                if (WaitingAmount != null) {
                    tvWaitingtimeAmount.setText(WaitingAmount);
                }
                if (cgst != null) {
                    tvCgst.setText(cgst);
                }
                if (sgst != null) {
                    tvSgst.setText(sgst);
                }
                if (igst != null) {
                    tvIgst.setText(igst);
                }


                // When present, these extras replace the captions of textViewText, textView1Txt
                // and textView2Txt. Absent ones keep the layout text.
                if (ServiceTaxHeader != null) {
                    textViewText.setText(ServiceTaxHeader);
                }
                if (EducationTaxHeader != null) {
                    textView1Txt.setText(EducationTaxHeader);
                }
                if (SheTaxHeader != null) {
                    textView2Txt.setText(SheTaxHeader);
                }

                if (DiscountAmount != null) {
                    tvDiscount.setText(DiscountAmount);
                }
                if (TollTax != null) {
                    tvTolTAx.setText(TollTax);
                }
                if (Parking != null) {
                    tvParkingCharges.setText(Parking);
                }
                if (StateTax != null) {
                    tvStateCharges.setText(StateTax);
                }
                if (RefreshAmount != null) {
                    tvRefereshment.setText(RefreshAmount);
                }

                // The distance shown comes from the finalKM extra.
                if (bundle.getString("finalKM") != null) {

                    String fkm = bundle.getString("finalKM");
                    finalDistance.setText(fkm);
                }

            }

        }


        // Cash payment: after a Yes in the confirmation dialog, the booking is reported with
        // PaymentMode "0".
        btnCashToDriver.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                final Dialog dialog = new Dialog(FinalResultActivity.this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.custom_dialog_box);
                Button accept = (Button) dialog.findViewById(R.id.accept);
                Button no = (Button) dialog.findViewById(R.id.no);
                TextView text = (TextView) dialog.findViewById(R.id.text_msg);
                // Each click builds a fresh Dialog from custom_dialog_box, so no dialog state
                // carries over between presses.
                text.setText("Are You Sure You Want Cash Payment?");
                accept.setText("Yes");
                accept.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        try {
                            // The argument order must match what doInBackground passes to
                            // resendPaymentOption: domain, driver id, booking id, mode. The driver
                            // id is read from Prefs with a default of 0 and turned into a String,
                            // because the task takes only Strings.
                            new SendPaymentMode().execute(Utils.domainName(FinalResultActivity.this), "" + Prefs.getInt("DriverId", 0), bookingid, "0");
                            // Dismissed right after the task is queued; the network call continues
                            // after the dialog closes.
                            dialog.dismiss();

                        } catch (Exception es) {
                        }
                    }
                });

                no.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();

                    }
                });
                dialog.show();
            }
        });

        // Online payment: the same flow as the cash button, but it sends PaymentMode "1".
        btnOnline.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                final Dialog dialog = new Dialog(FinalResultActivity.this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.custom_dialog_box);
                Button accept = (Button) dialog.findViewById(R.id.accept);
                accept.setText("Yes");
                Button no = (Button) dialog.findViewById(R.id.no);
                TextView text = (TextView) dialog.findViewById(R.id.text_msg);
                text.setText("Are You Sure You Want Online Payment?");
                accept.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        try {
                            new SendPaymentMode().execute(Utils.domainName(FinalResultActivity.this), "" + Prefs.getInt("DriverId", 0), bookingid, "1");
                            dialog.dismiss();

                        } catch (Exception es) {
                        }
                    }
                });

                no.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();

                    }
                });
                dialog.show();
            }
        });

        // Returns to the dashboard after a Yes without sending any payment mode to the server.
        btnBook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                final Dialog dialog = new Dialog(FinalResultActivity.this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.custom_dialog_box);
                Button accept = (Button) dialog.findViewById(R.id.accept);
                Button no = (Button) dialog.findViewById(R.id.no);
                TextView text = (TextView) dialog.findViewById(R.id.text_msg);
                text.setText("Are You Sure ?");
                accept.setText("Yes");
                accept.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        try {

                            dialog.dismiss();

                            Intent intent = new Intent(FinalResultActivity.this, UserDashboard.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                            finish();

                            // Cancelling matters here even though the activity is already
                            // finishing. A running thank-you timer would otherwise still fire
                            // onFinish later and launch UserDashboard a second time.
                            if (countDownTimer != null){
                                countDownTimer.cancel();
                            }
                        } catch (Exception es) {
                        }
                    }
                });

                no.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();

                    }
                });
                dialog.show();
            }
        });

    }

    /**
     * Returns true for the home item, which consumes the event so nothing happens. The up
     * affordance is disabled in onCreate in any case.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Sends the chosen payment mode on a background thread and handles the reply on the main
     * thread. It expects exactly four String parameters in the order that the button handlers pass
     * them.
     */
    private class SendPaymentMode extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected String doInBackground(String... Parms) {

            // Any exception from building or sending the request is printed and turned into a null
            // result, so a failed call never reaches the UI as an exception.
            String arrived = null;
            GetNotification ac = new GetNotification();
            try {

                // The JSON text from resendPaymentOption is handed to
                // GetNotification.performPostCall, and whatever String it returns becomes the
                // task's result.
                arrived = ac.performPostCall("https://api.booking.example/driver/SetFinalPayment", resendPaymentOption(Parms[0].toString(), Parms[1].toString(), Parms[2].toString(), Parms[3].toString()));
            } catch (Exception ex) {
                ex.printStackTrace();
                arrived = null;
            }

            return arrived;
        }

        @Override
        protected void onPostExecute(String arrived) {

            // A null or whitespace-only reply leaves the driver on this screen so they can press a
            // payment button again. Any other reply is shown as-is in a long toast before
            // navigating away.
            if (arrived != null && !arrived.trim().equalsIgnoreCase("")) {
                Toast.makeText(FinalResultActivity.this, arrived, Toast.LENGTH_LONG).show();

                // Uses the same flags as the timer and the finish button, so every exit from this
                // screen lands on UserDashboard the same way.
                Intent intent = new Intent(FinalResultActivity.this, UserDashboard.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            }
        }


    }

    /**
     * Builds the request body as a flat JSON object with the keys DomainName, DriverId, BookingId
     * and PaymentMode, all stored as strings. For example, ("d", "7", "B1", "0") gives an object
     * with DriverId "7" and PaymentMode "0". On Android, putting a null value removes the key
     * instead of storing it, so a null bookingid leaves BookingId out. Returns null only if put
     * throws JSONException.
     */
    public static String resendPaymentOption(String domainName, String DriverId, String BookingId, String PaymentMode) {
        JSONObject object = new JSONObject();
        try {
            object.put("DomainName", domainName);
            object.put("DriverId", DriverId);
            object.put("BookingId", BookingId);

            object.put("PaymentMode", PaymentMode);

            return object.toString();

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }


    /**
     * Builds form-style parameters from the orgId and bookingid fields as they stand when it is
     * called, plus the given message. The result depends on onCreate having set bookingid first.
     * HashMap accepts null values, so missing fields pass through as nulls.
     */
    public Map<String, String> closingDetailsRequest(String msg) {

        Map<String, String> params = new HashMap<String, String>();
        params.put("OrgId", orgId);
        params.put("BookingId", bookingid);
        params.put("MessageText", msg);

        return params;
    }


    String orgId;

    /**
     * Set from the billPayBy extra in onCreate. "1" chooses the thank-you view with the
     * auto-return timer.
     */
    String billPayBy;



    /**
     * Bound in onCreate before their click listeners are set.
     */
    Button btnCashToDriver, btnOnline;


    /**
     * The body is empty and does not call super, so Back never closes this screen. The driver must
     * leave through a payment reply, the finish button or the timer.
     */
    @Override
    public void onBackPressed() {
    }


}
