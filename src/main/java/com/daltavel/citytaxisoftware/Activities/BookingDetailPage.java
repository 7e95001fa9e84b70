/*
 * Shows one booking from the local store to the driver, lets the driver start that trip, and
 * handles a booking offer that is shown in a popup. onCreate binds the views, loads the booking
 * whose id the intent carries, fills the fields and the via-stop list, and can start the trip by
 * itself when pickup is near. Starting a trip resets the Running* preferences and the local
 * location tables, then hands control to LocationDashboard. An offer arrives through a broadcast
 * receiver, which fetches the booking from the server. The reply opens the popup, whose accept and
 * decline buttons call the server again. Every server reply comes back through VolleyResponse,
 * which routes it by its service tag.
 */
package com.daltavel.citytaxisoftware.Activities;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.VolleyError;
import com.milerex.bgloc.daltavelDataAccess.BookingLocalDao;
import com.milerex.bgloc.daltavelDataAccess.LocationData;
import com.milerex.bgloc.daltavelDataAccess.UserLocalDAO;
import com.milerex.bgloc.daltavelModels.BookingDataModel;
import com.milerex.bgloc.daltavelModels.DriverProfileModel;
import com.milerex.bgloc.daltavelModels.ViaAddressModel;
import com.milerex.bgloc.daltavelUtils.Utils;
import com.pixplicity.easyprefs.library.Prefs;
import com.daltavel.citytaxisoftware.CallVolleyeApi;
import com.daltavel.citytaxisoftware.R;
import com.daltavel.citytaxisoftware.widget.ViaPointAdapter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookingDetailPage extends AppCompatActivity implements CallVolleyeApi.GeneralCallbacks,View.OnClickListener {
    /**
     * Booking shown on the page. It is a blank model until onCreate replaces it with the local
     * record for the intent's id. dataForLocationDashBoard and callApi also read it.
     */
    BookingDataModel bdm = null;
    /**
     * bookingid holds the id of the popup offer. It is set just before the accept or decline
     * dialog opens, is sent in those requests, and is passed on to Booking after an accept.
     */
    String bookingid,history, broadBookingId = null;
    Context mContext;
    /**
     * Driver id sent in the accept, decline and closebooking requests. Only
     * refreshBookingFromServer assigns it, from the broadcast's DriverId extra, so it stays null
     * until a broadcast has been handled.
     */
    String driverId;
    private TextView mPnr, mCustomer, mCustumerContact, mInstruction, mPickTime, mPickDate, mDropTime, mDropDate, mToll,
            mState, mParking, mPickupAddr, mPicuplandmark, mDropAddr, mDropLandmark, mRefreshment, mStartKM, mEndKM,
            mTotalKM, mstartDate, mEndDate, mTotaldate, mStartTime, mEndTime, mTotalTime, mNetPayAmount,vehicleName ;
    private TextView mtxtLandMarkHead, mRentalType, mBookerName, mBookerContact, mHeaderbookerinfo,mtxt7,mtxt8,btnstartTip;
    private View mview1, mview5;
    private RelativeLayout chargesLayout;
    private SharedPreferences myPrefs;
    /**
     * Read from the blank model in onCreate, before the local booking is loaded.
     */
    int trackModTripType = 0;
    private SharedPreferences.Editor editor;
    private TextView mtxtheadrinstr;
    /**
     * Parsed reply to an accept or decline request. VolleyResponse rebuilds it for each reply and
     * reads only its first element.
     */
    ArrayList newresponce;
    LinearLayout lytHeaderStartTrip;
    Button btnPayNow;
    /**
     * Offer popup. showPopup creates it; the cross icon or a decline reply dismisses it.
     */
    PopupWindow pw;
    /**
     * Alert player created by playBroadcastSound. It is stopped by the cross icon, by the end of
     * the countdown, or when an accept or decline reply arrives.
     */
    public MediaPlayer mPlayer;
    /**
     * First booking of the latest offer. Its id becomes bookingid when the popup's accept or close
     * button is tapped.
     */
    BookingDataModel bookingDataModel;
    TextView txtVia;
    Drawable upArrow;
    View viewVia, viewVia20;


    /**
     * Via stops parsed from the booking's via JSON. onCreate assigns a new list to this field, so
     * the adapter from setRecyclerView keeps the earlier empty list until a new adapter is set.
     */
    ArrayList<ViaAddressModel> viaList = new ArrayList<>();
    RecyclerView viarecyclerView;
    private ViaPointAdapter viaPointlistAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.booking_detail_page);
        // binds must run after setContentView, because it looks views up in that layout. It must
        // also run before any code below touches the view fields.
        binds();

        myPrefs = getSharedPreferences("myPrefs", MODE_PRIVATE);

        mContext = this;
        // Stores 6 under CurrentActivityNo in the shared Prefs store.
        Prefs.putInt("CurrentActivityNo",6);
        Intent intent = getIntent();

        bdm = new BookingDataModel();

        viarecyclerView = findViewById(R.id.viarecyclerView);
        viewVia = findViewById(R.id.viewVia);
        viewVia20 = findViewById(R.id.viewVia20);
        txtVia = findViewById(R.id.txtVia);
        // setRecyclerView runs before viaList is filled, so the list starts empty. A filled
        // adapter is attached further down, and only when via stops exist.
        setRecyclerView();
        // At this point bdm is still the blank model and driverId has not been assigned, so the
        // close request carries those values.
        callApi();

        trackModTripType = bdm.getTrackMode();

        // Defaults: with no id the page keeps the blank model, and "0" means the trip is not
        // started automatically.
        String ViewBookingId = "";
        String ViewRequestIsStart = "0";
        if (intent != null) {
            if(intent.getStringExtra("ViewBookingId") != null)
                ViewBookingId = intent.getStringExtra("ViewBookingId");

            if(intent.getStringExtra("ViewRequestIsStart") != null)
                ViewRequestIsStart = intent.getStringExtra("ViewRequestIsStart");
        }

        if(!ViewBookingId.equalsIgnoreCase(""))
        {
            try {
                // The id extra is a string. A non-numeric value throws NumberFormatException,
                // which is caught below, and bdm stays the blank model.
                bdm = new BookingLocalDao(mContext).getBooking(Integer.parseInt(ViewBookingId));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Keeps the screen on while this page is in front.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        String headerTextColor = getString(R.string.headertextcolor);
        // The title colour comes from the headertextcolor string resource, wrapped in a font tag
        // and rendered through fromHtml.
        getSupportActionBar().setTitle(fromHtml("<font color=" + headerTextColor + ">Booking Detail</font>"));

        //arrow back color
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            upArrow = getResources().getDrawable(R.drawable.ic_leftarrow, getTheme());
        } else {
            upArrow = AppCompatResources.getDrawable(this, R.drawable.ic_leftarrow);
        }
        // Tints the back arrow with the same header colour through SRC_ATOP, so the arrow matches
        // the title text.
        upArrow.setColorFilter(Color.parseColor(headerTextColor), PorterDuff.Mode.SRC_ATOP);
        getSupportActionBar().setHomeAsUpIndicator(upArrow);

        BitmapDrawable background = new BitmapDrawable(getResources(), BitmapFactory.decodeResource(getResources(), R.drawable.banner));
        background.setTileModeX(Shader.TileMode.REPEAT);
        // The action bar background is the solid drawer_color.
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, R.color.drawer_color)));

        if (bdm != null) {

            // Via JSON is parsed only when it is present and is not the literal "[]". Malformed
            // JSON is logged and leaves the array empty, so no via stops show.
            JSONArray viaArray = new JSONArray();
            try {
                if(!TextUtils.isEmpty(bdm.getViaJsonObject()) && !bdm.getViaJsonObject().equalsIgnoreCase("[]"))
                    viaArray = new JSONArray(bdm.getViaJsonObject());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            viaList = new ArrayList<>();
            // Each entry needs viaCity and viaDate. If either key is missing, the exception is
            // logged and the model is still added with whatever was set, for example a city with
            // no date.
            for(int i=0; i<viaArray.length(); i++)
            {
                ViaAddressModel viaModel = new ViaAddressModel();
                try {
                    viaModel.setDropAdd(viaArray.getJSONObject(i).getString("viaCity"));
                    viaModel.setDateTime(viaArray.getJSONObject(i).getString("viaDate"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                viaList.add(viaModel);
            }

            // The via header, both dividers and the list show only when at least one stop exists.
            // The new adapter replaces the empty one from setRecyclerView.
            if(viaList.size() > 0)
            {
                viewVia.setVisibility(View.VISIBLE);
                viewVia20.setVisibility(View.VISIBLE);
                txtVia.setVisibility(View.VISIBLE);
                viaPointlistAdapter = new ViaPointAdapter(viaList, mContext);
                viarecyclerView.setAdapter(viaPointlistAdapter);
            }
            else
            {
                viewVia.setVisibility(View.GONE);
                viewVia20.setVisibility(View.GONE);
                txtVia.setVisibility(View.GONE);
            }

            // Text fields are copied only when the value is non-null; a null leaves the layout's
            // default text in place.
            if (bdm.getName() != null) {
                mCustomer.setText(bdm.getName());
            }

            if (bdm.getMobile() != null) {
                mCustumerContact.setText(bdm.getMobile());
            }

            // Instruction text is set whenever it is non-null. The heading, text and divider hide
            // when the value is null or empty.
            if (bdm.getInstructions() != null) {
                mInstruction.setText(bdm.getInstructions());
                if(bdm.getInstructions().equalsIgnoreCase(""))
                {
                    mview1.setVisibility(View.GONE);
                    mInstruction.setVisibility(View.GONE);
                    mtxtheadrinstr.setVisibility(View.GONE);
                }

            } else {
                mview1.setVisibility(View.GONE);
                mInstruction.setVisibility(View.GONE);
                mtxtheadrinstr.setVisibility(View.GONE);
            }

            if (bdm.getPickupAdd() != null) {
                mPickupAddr.setText(bdm.getPickupAdd());
            }

            // Pickup landmark follows the same rule: a null or empty value hides both the heading
            // and the value.
            if (bdm.getPickupLandmark() != null) {
                mPicuplandmark.setText(bdm.getPickupLandmark());
                if(bdm.getPickupLandmark().equalsIgnoreCase(""))
                {
                    mtxtLandMarkHead.setVisibility(View.GONE);
                    mPicuplandmark.setVisibility(View.GONE);
                }
            }  else {
                mtxtLandMarkHead.setVisibility(View.GONE);
                mPicuplandmark.setVisibility(View.GONE);
            }

            if (bdm.getBookTypeName() != null) {
                mRentalType.setText(bdm.getBookTypeName());
            }

            // A null or empty booker name hides its label mtxt7 and the value. The booker mobile
            // below does the same with mtxt8.
            if (bdm.getCompanyUserName() != null) {
                mBookerName.setText(bdm.getCompanyUserName());
                if(bdm.getCompanyUserName().equalsIgnoreCase(""))
                {
                    mtxt7.setVisibility(View.GONE);
                    mBookerName.setVisibility(View.GONE);
                }
            }  else {
                mtxt7.setVisibility(View.GONE);
                mBookerName.setVisibility(View.GONE);
            }

            if (bdm.getCompanyUserMobile() != null) {
                mBookerContact.setText(bdm.getCompanyUserMobile());
                if(bdm.getCompanyUserMobile().equalsIgnoreCase(""))
                {
                    mtxt8.setVisibility(View.GONE);
                    mBookerContact.setVisibility(View.GONE);
                }
            }  else {
                mtxt8.setVisibility(View.GONE);
                mBookerContact.setVisibility(View.GONE);
            }

            // IsBookerDisplay "1" hides the whole booker section, including the header and divider
            // mview5. Any other non-null value hides the section only when both booker mobile and
            // name are empty or missing. When IsBookerDisplay is null, only the per-field rules
            // above apply.
            if (bdm.getIsBookerDisplay() != null) {
                if (bdm.getIsBookerDisplay().equalsIgnoreCase("1")) {
                    mHeaderbookerinfo.setVisibility(View.GONE);
                    mBookerName.setVisibility(View.GONE);
                    mBookerContact.setVisibility(View.GONE);
                    mview5.setVisibility(View.GONE);

                    mtxt7.setVisibility(View.GONE);
                    mtxt8.setVisibility(View.GONE);


                } else {

                    if(TextUtils.isEmpty(bdm.getCompanyUserMobile()) && TextUtils.isEmpty(bdm.getCompanyUserName()))
                    {
                        mHeaderbookerinfo.setVisibility(View.GONE);
                        mBookerName.setVisibility(View.GONE);
                        mBookerContact.setVisibility(View.GONE);
                        mview5.setVisibility(View.GONE);

                        mtxt7.setVisibility(View.GONE);
                        mtxt8.setVisibility(View.GONE);
                    }

                }
            }

            if (bdm.getPickUpTime() != null) {
                mPickTime.setText(bdm.getPickUpTime());
            }

            if (bdm.getPickDate() != null) {
                mPickDate.setText(bdm.getPickDate());
            }

            if (bdm.getDropTime() != null) {
                mDropTime.setText(bdm.getDropTime());
            }

            if (bdm.getDropDate() != null) {
                mDropDate.setText(bdm.getDropDate());
            }

            if (bdm.getPNR() != null) {
                mPnr.setText(bdm.getPNR());
            }

            if (bdm.getDropAdd() != null) {
                mDropAddr.setText(bdm.getDropAdd());
            }

            if (bdm.getDropLandmark() != null) {
                mDropLandmark.setText(bdm.getDropLandmark());
            }

            if (bdm.getToll() != null) {
                mToll.setText(bdm.getToll());
            }

            if (bdm.getState() != null) {
                mState.setText(bdm.getState());
            }

            if (bdm.getParking() != null) {
                mParking.setText(bdm.getParking());
            }

            if (bdm.getRefresh() != null) {
                mRefreshment.setText(bdm.getRefresh());
            }

            if (bdm.getStartdate() != null) {
                mstartDate.setText(bdm.getStartdate());
            }

            if (bdm.getEnddate() != null) {
                mEndDate.setText(bdm.getEnddate());
            }

            if (bdm.getTotaldate() != null) {
                mTotaldate.setText(bdm.getTotaldate());
            }

            if (bdm.getStarttime() != null) {
                mStartTime.setText(bdm.getStarttime());
            }

            if (bdm.getEndtime() != null) {
                mEndTime.setText(bdm.getEndtime());
            }

            if (bdm.getTotaltime() != null) {
                mTotalTime.setText(bdm.getTotaltime());
            }

            if (bdm.getStartkm() != null) {
                mStartKM.setText(bdm.getStartkm());
            }

            if (bdm.getEndkm() != null) {
                mEndKM.setText(bdm.getEndkm());
            }

            if (bdm.getTotalkm() != null) {
                mTotalKM.setText(bdm.getTotalkm());
            }

            if (bdm.getAmount() != null) {
                mNetPayAmount.setText(bdm.getAmount());
            }

            if (bdm.getVehicleName()!=null)
            {
                vehicleName.setText(bdm.getVehicleName());
            }

            // Status 8 switches to the completed view: the charges panel shows and the start
            // controls hide.
            if (bdm.getStatus() == 8) {
                btnstartTip.setVisibility(View.GONE);
                chargesLayout.setVisibility(View.VISIBLE);
                lytHeaderStartTrip.setVisibility(View.GONE);
            }

            // The automatic start is tried only when the intent passed ViewRequestIsStart as "1".
            if(ViewRequestIsStart.equalsIgnoreCase("1")) {
                try {

                    String myCurrentDate = Utils.getDDMMYYKKMMDate();
                    // Both strings must parse with GetItemDate's day/month/year plus 24-hour
                    // pattern. The pickup string joins the pick date and the pick time with a
                    // space.
                    String filedDate= bdm.getPickDate()+" "+bdm.getPickUpTime();
                    Log.d("LocationChanged", "currentDate : "+myCurrentDate + " pickupDateTime : "+filedDate);
                    // The result is pickup minus now, in whole minutes. Example: now 10:00 and
                    // pickup 10:03 on the same day give 3, so the trip starts. Pickup 09:50 gives
                    // -10, which is also below 5, so a pickup in the past starts too. Pickup 10:30
                    // gives 30, so nothing happens. A parse failure jumps to the catch and skips
                    // the start.
                    int minutesDiff = minutesDiff(GetItemDate(myCurrentDate), GetItemDate(filedDate));

                    // Start the trip automatically when pickup is less than 5 minutes away
                    if(minutesDiff < 5)
                    {
                        dataForLocationDashBoard();
                    }
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
            }

            // Tapping the start header asks for confirmation in custom_dialog_box. Only Yes calls
            // dataForLocationDashBoard, which finishes this page when the start succeeds.
            lytHeaderStartTrip.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    final Dialog dialog = new Dialog(BookingDetailPage.this);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(R.layout.custom_dialog_box);
                    Button btnYes = (Button) dialog.findViewById(R.id.accept);
                    Button btnNo = (Button) dialog.findViewById(R.id.no);
                    TextView tvMessage = dialog.findViewById(R.id.text_msg);
                    tvMessage.setText("Are You Sure want to Start Journey ?");
                    btnYes.setText("Yes");
                    btnYes.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                dialog.dismiss();
                                dataForLocationDashBoard();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }
                    });
                    btnNo.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                    dialog.show();
                }
            });

            if (bdm != null) {
                if (bdm.getPayStatus()==0) {
                    btnPayNow.setVisibility(View.GONE);
                } else {
                    btnPayNow.setVisibility(View.GONE);
                }

                btnPayNow.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The pay button only shows a notice toast; it makes no payment request.
                        Toast.makeText(getApplicationContext(),"Service not activated",Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
        ContextCompat.registerReceiver(this, myBroadcastReceiver, new IntentFilter("SEND_BROADCAST_WEBCREATEBOOKING_ACTION_FCM"), ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    /**
     * Parses text such as day/month/year followed by 24-hour hours and minutes, in the device's
     * default time zone. Seconds are not part of the pattern. Input that does not match makes
     * sd.parse throw java.text.ParseException, which reaches the caller through the throws clause.
     * SimpleDateFormat is lenient by default, so an out-of-range day rolls over into the next
     * month.
     */
    public Date GetItemDate(String datetime) throws ParseException {
        Calendar cal = Calendar.getInstance(TimeZone.getDefault());
        SimpleDateFormat sd = new SimpleDateFormat("dd/MM/yyyy HH:mm");
        sd.setCalendar(cal);
        try {
            return sd.parse(datetime);
        } catch (android.net.ParseException e) {
            return null;
        }
    }

    /**
     * Each date becomes whole minutes since the epoch through integer division by 60000, and the
     * result is later minus earlier. Seconds are dropped before the subtraction, so 10:00:59 and
     * 10:01:00 differ by 1. The result is negative when laterDate is the earlier of the two, and 0
     * when either date is null.
     */
    public int minutesDiff(Date earlierDate, Date laterDate)
    {
        if( earlierDate == null || laterDate == null ) return 0;

        int early = (int)(earlierDate.getTime()/60000);
        int later = (int)(laterDate.getTime()/60000);
        return (later - early);
    }

    /**
     * Sets up the via list with a vertical linear layout, a fixed size, horizontal dividers, the
     * default animator and an adapter over the current viaList.
     */
    private void setRecyclerView() {
        viaPointlistAdapter = new ViaPointAdapter(viaList, mContext);
        viarecyclerView.setHasFixedSize(true);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(mContext);
        viarecyclerView.setLayoutManager(mLayoutManager);
        viarecyclerView.addItemDecoration(new DividerItemDecoration(mContext, DividerItemDecoration.HORIZONTAL));
        viarecyclerView.setItemAnimator(new DefaultItemAnimator());
        viarecyclerView.setAdapter(viaPointlistAdapter);

    }

    /**
     * Reads the bookingId and DriverId extras and fetches that offer from the server. It expects
     * the intent to carry extras, because getExtras() is dereferenced directly.
     */
    private final BroadcastReceiver myBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String bookingId = intent.getExtras().getString("bookingId");
            String driId = intent.getExtras().getString("DriverId");

            refreshBookingFromServer(bookingId, driId);

        }

    };

    /**
     * Posts OrgID "1", the current booking id and driverId under the "closebooking" tag.
     * VolleyResponse has no branch for that tag, so nothing acts on the reply.
     */
    private void callApi() {

        CallVolleyeApi.callApi(this, closeBookingRequest("1", bdm.getBookingId() + "", driverId), "", "closebooking");
    }

    /**
     * Builds the request parameters under the keys OrgID, DriverId and BookingId. A null argument
     * is stored as a null value.
     */
    public Map<String, String> closeBookingRequest(String OrgId, String bookingId, String driverId) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("OrgID", OrgId);
        params.put("DriverId", driverId);
        params.put("BookingId", bookingId);
        return params;

    }

    /**
     * Uses FROM_HTML_MODE_LEGACY on Android N and later, and the older one-argument call below
     * that version.
     */
    public static Spanned fromHtml(String html) {
        Spanned result;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            result = Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        } else {
            result = Html.fromHtml(html);
        }
        return result;
    }

    @Override
    public void onBackPressed() {
        // Back always opens Booking and finishes this page, instead of returning to whatever
        // screen was below it.
        Intent backIntent = new Intent(this, Booking.class);
        startActivity(backIntent);
        finish();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home: {
                // The action bar up arrow behaves the same as back.
                Intent upIntent = new Intent(this, Booking.class);
                startActivity(upIntent);
                finish();

                return true;
            }
            default:
                return super.onOptionsItemSelected(item);
        }

    }

    /**
     * Looks up every view in booking_detail_page. The pay button is hidden from the start.
     */
    private void binds() {
        mPnr = (TextView) findViewById(R.id.txtpnr);
        mCustomer = (TextView) findViewById(R.id.txtCostumer);
        mCustumerContact = (TextView) findViewById(R.id.txtCustContact);
        mview1 = findViewById(R.id.view1);
        mtxtheadrinstr = (TextView) findViewById(R.id.txtheadrinstr);
        mInstruction = (TextView) findViewById(R.id.txtistruction);
        mPickupAddr = (TextView) findViewById(R.id.txtpickaddr);
        mtxtLandMarkHead = (TextView) findViewById(R.id.txtLandMarkHead);
        mPicuplandmark = (TextView) findViewById(R.id.txtpickland);
        mRentalType = (TextView) findViewById(R.id.txtrentaltype);
        mHeaderbookerinfo = (TextView) findViewById(R.id.txtHeaderbookerinfo);
        mBookerName = (TextView) findViewById(R.id.txtbookname);
        mBookerContact = (TextView) findViewById(R.id.txtbookcontact);
        mview5 = findViewById(R.id.view5);
        mtxt7 = (TextView) findViewById(R.id.txt7);
        mtxt8 = (TextView) findViewById(R.id.txt8);
        mPickTime = (TextView) findViewById(R.id.txtpickTime);
        mPickDate = (TextView) findViewById(R.id.txtpickDate);
        mDropTime = (TextView) findViewById(R.id.txtdropTime);
        mDropDate = (TextView) findViewById(R.id.txtdropDate);
        mDropAddr = (TextView) findViewById(R.id.txtdropaddr);
        mDropLandmark = (TextView) findViewById(R.id.txtdropland);
        btnstartTip = (TextView) findViewById(R.id.btnstartTip);
        chargesLayout = (RelativeLayout) findViewById(R.id.lay_journeycharges);
        mToll = (TextView) findViewById(R.id.txttoll);
        mState = (TextView) findViewById(R.id.txtstate);
        mParking = (TextView) findViewById(R.id.txtparking);
        mRefreshment = (TextView) findViewById(R.id.txtrefresh);
        mStartKM = (TextView) findViewById(R.id.txtstartkm);
        mEndKM = (TextView) findViewById(R.id.txtendkm);
        mTotalKM = (TextView) findViewById(R.id.txttotalkm);
        mstartDate = (TextView) findViewById(R.id.txtstartdate);
        mEndDate = (TextView) findViewById(R.id.txtenddate);
        mTotaldate = (TextView) findViewById(R.id.txttotaldate);
        mStartTime = (TextView) findViewById(R.id.txtstarttime);
        mEndTime = (TextView) findViewById(R.id.txtendtime);
        mTotalTime = (TextView) findViewById(R.id.txttotaltime);
        mNetPayAmount = (TextView) findViewById(R.id.netAmount);
        btnPayNow = findViewById(R.id.btnPayNow);
        vehicleName=findViewById(R.id.vehcle_name);

        lytHeaderStartTrip = (LinearLayout) findViewById(R.id.lytHeaderStartTrip);

        btnPayNow.setVisibility(View.GONE);

    }

    //For Location Tracking DashBoard
    public void dataForLocationDashBoard() {
        try {
            Log.d("BookingStart", "dataForLocationDashBoard");
            if (bdm != null) {
                // A trip starts only when a booking is loaded and its id is above 0. Otherwise a
                // "No records available" toast is shown.
                if(bdm.getBookingId() > 0) {
                    // Every Running* distance, waiting and riding counter is reset to zero, so
                    // nothing from an earlier trip carries into this one. The booking status and
                    // DriverStatus are both set to 1.
                    Prefs.putDouble("RunningStartKm",0.0);
                    Prefs.putDouble("RunningEndKm",0.0);
                    Prefs.putInt("RunningIsResume", 0);

                    Prefs.putInt("RunningBookingId", bdm.getBookingId());
                    Prefs.putString("RunningBookingPNR", bdm.getPNR());
                    Prefs.putInt("RunningBookingStatus", 1);
                    Prefs.putInt("DriverStatus", 1);

                    Prefs.putInt("RunningBookingClosePage", 0);
                    Prefs.putString("RunningBookingNightStartTime", bdm.getNightStartTime());
                    Prefs.putString("RunningBookingNightEndTime", bdm.getNightEndTime());
                    Prefs.putString("RunningBookingIsNightTarriff", bdm.getIsNightTariffAvailable());
                    Prefs.putInt("RunningBookingAppsId", 0);

                    Prefs.putDouble("RunningTotalKm", 0.0);
                    Prefs.putDouble("RunningTotalDayKm", 0.0);
                    Prefs.putDouble("RunningTotalNightKm", 0.0);

                    Prefs.putInt("RunningIsWaiting", 0);
                    Prefs.putLong("RunningWaitingDateTimeStart", 0);

                    Prefs.putInt("RunningIsWaitingMode", 0);
                    Prefs.putLong("RunningWaitingLastDateTime", 0);
                    Prefs.putLong("RunningTotalWaiting", 0);
                    Prefs.putLong("RunningTotalDayWaiting", 0);
                    Prefs.putLong("RunningTotalNightWaiting", 0);

                    Prefs.putLong("RunningTotalRiding", 0);
                    Prefs.putLong("RunningTotalDayRiding", 0);
                    Prefs.putLong("RunningTotalNightRiding", 0);

                    Prefs.putLong("RunningRidingLastDateTime", 0);

                    // The start time is stored as epoch milliseconds, and the end date is set to
                    // 0.
                    Prefs.putLong("RunningBookingStartDate", System.currentTimeMillis());
                    Prefs.putLong("RunningBookingEndDate", 0);

                    Prefs.putString("RunningSignature", "");

                    // Seeds the running last position from the dashboard's last known position,
                    // using 0.0 when none is stored.
                    Prefs.putDouble("RunningLastLocLat", Prefs.getDouble("DashboardLastLocLat", 0.0));
                    Prefs.putDouble("RunningLastLocLng", Prefs.getDouble("DashboardLastLocLng", 0.0));

                    Prefs.putLong("RunningLastLocDateTime", 0);

                    Prefs.putLong("ActivityLastSyncDateTime", 0);
                    Prefs.putLong("ServiceLastSyncDateTime", 0);

                    String ddmmyyhhmmss = Utils.getDDMMYYHHMMSSDate();

                    Log.d("BookingStart", "dataForLocationDashBoard");
                    // The local location tables are cleared first. Then the start km for this
                    // booking id is written, which is the 0.0 just stored, followed by the start
                    // time string.
                    LocationData locationData = new LocationData(getApplicationContext());
                    locationData.deleteAllTableBeforeBookingStart();
                    locationData.updateStartKm(String.valueOf(Prefs.getDouble("RunningStartKm",0.0)), String.valueOf(bdm.getBookingId()));
                    locationData.updateJaurnayStartTime(ddmmyyhhmmss, String.valueOf(bdm.getBookingId()));
                    try {
                        Intent intent = new Intent(getApplicationContext(), LocationDashboard.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                        // CLEAR_TASK together with NEW_TASK clears the current task, so
                        // LocationDashboard becomes the root. The extras tell it which booking is
                        // running and that this is a new start coming from StartTrip.
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra("RunningBookingId", bdm.getBookingId());
                        intent.putExtra("IsNew", 1);
                        intent.putExtra("ComingFrom", "StartTrip");
                        startActivity(intent);
                        finish();

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    Toast.makeText(this, "No records available.", Toast.LENGTH_LONG).show();
                }

            }
            else
            {
                Toast.makeText(this, "No records available.", Toast.LENGTH_LONG).show();
            }
        }catch (Exception ex1)
        {
            // Any exception from the preference or database steps ends in this reload message
            // instead of a started trip.
            Toast.makeText(this, "Please reload apps try again.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Fetches the offered booking with a GET. The query carries the org id, the driver id from the
     * local profile, BroadCastActivity.fcmSignalrFlag as items, and the booking id. The reply
     * reaches VolleyResponse under "BroadCastBookingByDriver". Nothing is sent when the network is
     * unavailable, and exceptions are swallowed silently.
     */
    private void refreshBookingFromServer(String bookingId, String driId){
        try {
            final Map<String, String> mHeaderPart = new HashMap<>();

            // Keeps the broadcast's driver id for the later accept or decline request. Those
            // requests use this field, not the profile id sent here.
            driverId = driId;

            mHeaderPart.put("Cargo", "sendLatLng");
            UserLocalDAO localDAO = new UserLocalDAO(mContext);
            DriverProfileModel model = new DriverProfileModel();
            model = localDAO.getUserInfo();
            mHeaderPart.put("DriverId",model.getDriverID());

            if (Utils.isNetworkAvailable(BookingDetailPage.this)) {
                String CURRENT_URL = Utils.domainServiceName(BookingDetailPage.this) + "/BroadCastBookingByDriver";
                CallVolleyeApi.callgetApi(BookingDetailPage.this, CURRENT_URL + "?orgid="+String.valueOf(Utils.orgIdSharedPreferences(BookingDetailPage.this))+"&driverid="+model.getDriverID()+"&items="+String.valueOf(BroadCastActivity.fcmSignalrFlag)+"&bookingid="+bookingId, "BroadCastBookingByDriver");
            }
        } catch (Exception e) {
        }

    }

    /**
     * Plays the alert and shows a full-screen popup for the first booking in the list. The accept,
     * close and cross views all send their taps to this activity's onClick. Any exception,
     * including an empty list, is only logged.
     */
    private void showPopup(ArrayList newresponce){
        try {
            playBroadcastSound();


            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            final View popupView = inflater.inflate(R.layout.popup, (ViewGroup) findViewById(R.id.popup_1));
            popupView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);


            // The true flag makes the popup focusable, so it takes touches and the back key while
            // it is shown.
            pw = new PopupWindow(
                    popupView, ViewGroup.LayoutParams.FILL_PARENT,
                    ViewGroup.LayoutParams.FILL_PARENT, true);
            pw.setAnimationStyle(R.style.popup_window_animation);
            pw.showAtLocation(popupView, Gravity.CENTER, 0, 0);


            Button close_popup = (Button) popupView.findViewById(R.id.close_popup);
            Button accept = (Button) popupView.findViewById(R.id.accept);
            ImageView imgCross = popupView.findViewById(R.id.imgCross);

            LinearLayout estimated_fare_ly = popupView.findViewById(R.id.lnrEstimatedFare);
            TextView estimatedFare = (TextView) popupView.findViewById(R.id.tvEstimatedfare);

            LinearLayout instruction_ly = popupView.findViewById(R.id.instruction_ly);
            TextView instruction_text = (TextView) popupView.findViewById(R.id.instruction_text);


            TextView name = (TextView) popupView.findViewById(R.id.name);
            TextView bookingType = (TextView) popupView.findViewById(R.id.bookingType);
            TextView pickDate = (TextView) popupView.findViewById(R.id.pickDate);
            TextView pickUpTime = (TextView) popupView.findViewById(R.id.pickUpTime);
            TextView pickupLocationText = (TextView) popupView.findViewById(R.id.pickupLocationText);
            TextView droplocationText = (TextView) popupView.findViewById(R.id.droplocationText);
            TextView vehicle_name=(TextView)popupView.findViewById(R.id.vehicle_name);


            final TextView tv =(TextView)popupView.findViewById(R.id.text_timer);
            LinearLayout layout_hide = (LinearLayout) popupView.findViewById(R.id.layout_hide);
            LinearLayout lnrName = (LinearLayout) popupView.findViewById(R.id.lnrName);

            bookingDataModel = new BookingDataModel();
            bookingDataModel = (BookingDataModel) newresponce.get(0);

            // The estimated fare row shows only when ShowFare is "1" and the fare is non-empty and
            // is neither "0" nor the text "null". When ShowFare is null, the row keeps its layout
            // default.
            if (bookingDataModel.getShowFare() != null) {
                 if (bookingDataModel.getShowFare().equalsIgnoreCase("1") && !TextUtils.isEmpty(bookingDataModel.getEstimatedFare()) && !bookingDataModel.getEstimatedFare().equalsIgnoreCase("0") && !bookingDataModel.getEstimatedFare().equalsIgnoreCase("null")) {
                    estimated_fare_ly.setVisibility(View.VISIBLE);
                    estimatedFare.setText( bookingDataModel.getEstimatedFare());
                }
                 else {
                     estimated_fare_ly.setVisibility(View.GONE);
                 }
            }

            if (bookingDataModel.getVehicleName()!=null)
            {
                vehicle_name.setText(bookingDataModel.getVehicleName());
            }

            if (bookingDataModel.getName() != null) {
                // A masked name of "****" hides the name row.
                if(bookingDataModel.getName().equalsIgnoreCase("****"))
                    lnrName.setVisibility(View.GONE);
                else {
                    lnrName.setVisibility(View.VISIBLE);
                    name.setText(bookingDataModel.getName());
                }
            }

            if (bookingDataModel.getBookTypeName() != null) {
                bookingType.setText(bookingDataModel.getBookTypeName());
            }
            if (bookingDataModel.getPickDate() != null) {
                pickDate.setText(bookingDataModel.getPickDate());

            }
            if (bookingDataModel.getPickUpTime() != null) {
                pickUpTime.setText(bookingDataModel.getPickUpTime());
            }
            if (bookingDataModel.getPickupLandmark() != null && bookingDataModel.getPickupAdd() != null) {
                pickupLocationText.setText(bookingDataModel.getPickupLandmark() + "\n" + bookingDataModel.getPickupAdd());
            }
            if (bookingDataModel.getPickupLandmark() != null && bookingDataModel.getPickupAdd() != null) {
                droplocationText.setText(bookingDataModel.getDropLandmark() + "\n" + bookingDataModel.getDropAdd());
            }

            // The instruction row hides for an empty string and otherwise shows the text.
            if (bookingDataModel.getInstructions().equals("")) {
                instruction_ly.setVisibility(View.GONE);
            } else {
                instruction_ly.setVisibility(View.VISIBLE);
                instruction_text.setText(bookingDataModel.getInstructions());
            }


            // All three popup controls share this activity's onClick, which dispatches on the view
            // id.
            accept.setOnClickListener(this);
            close_popup.setOnClickListener(this);
            imgCross.setOnClickListener(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View view) {

        // The decline confirmation swaps the labels. The "no" button reads "Decline" and sends
        // flag 6, while the "accept" button reads "No" and only closes the dialog.
        if (view.getId() == R.id.close_popup) {
            final Dialog dialog = new Dialog(BookingDetailPage.this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.custom_dialog_box);
            Button btnYes = (Button) dialog.findViewById(R.id.accept);
            Button btnNo = (Button) dialog.findViewById(R.id.no);
            TextView tvMessage = dialog.findViewById(R.id.text_msg);
            tvMessage.setText("Are You Sure Want to Decline !");
            btnNo.setText("Decline");
            btnYes.setText("No");

            // bookingid is taken from the popup's booking before the dialog shows, so the request
            // sends that id.
            bookingid= String.valueOf(bookingDataModel.getBookingId());
            btnNo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    callDeclineBooking("6");

                    dialog.dismiss();
                }
            });
            btnYes.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            dialog.show();


        } else if (view.getId() == R.id.accept) {
            // The accept confirmation keeps the dialog layout's own message text. Yes dismisses
            // the dialog first and then sends flag 5.
            Dialog dialog = new Dialog(this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.custom_dialog_box);
            Button btnYes = (Button) dialog.findViewById(R.id.accept);
            Button btnNo = (Button) dialog.findViewById(R.id.no);
            bookingid= String.valueOf(bookingDataModel.getBookingId());

            btnYes.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    dialog.dismiss();

                    callAcceptBooking("5");
                }
            });
            btnNo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    dialog.dismiss();
                }
            });
            dialog.show();

        } else if (view.getId() == R.id.imgCross) {
            // The cross closes the popup and stops the alert without telling the server anything.
            pw.dismiss();
            if(mPlayer != null)
                mPlayer.stop();
        }
    }

    /**
     * Accept and decline both call the GetDriverBookingAccept endpoint and differ only in the
     * flag: 5 for accept, 6 for decline. The different service tag is what lets VolleyResponse
     * tell their replies apart. locationid is always sent as 0.
     */
    private void callAcceptBooking(String flag) {

        String url = Utils.domainServiceName(BookingDetailPage.this) + "/GetDriverBookingAccept";
        CallVolleyeApi.callgetApi(this, url + "?flag="+flag+"&orgid="+String.valueOf(Utils.orgIdSharedPreferences(BookingDetailPage.this))+"&locationid=0&driverid="+driverId+"&bookingid="+bookingid+"&domainname="+Utils.domainName(BookingDetailPage.this), "GetDriverBookingAccept");
    }

    private void callDeclineBooking(String flag) {

        String url = Utils.domainServiceName(BookingDetailPage.this) + "/GetDriverBookingAccept";
        // Same request as callAcceptBooking, but tagged GetDriverBookingDecline so its reply goes
        // to the decline branch.
        CallVolleyeApi.callgetApi(this, url + "?flag="+flag+"&orgid="+String.valueOf(Utils.orgIdSharedPreferences(BookingDetailPage.this))+"&locationid=0&driverid="+driverId+"&bookingid="+bookingid+"&domainname="+Utils.domainName(BookingDetailPage.this), "GetDriverBookingDecline");
    }

    @Override
    public void VolleyResponse(JSONObject response, String service) {
        // Every reply carries a "Cargo" array, and the Status of its first object picks the
        // branch. A null response or an unknown service tag is ignored.
        if (response != null) {
            if (service.equalsIgnoreCase("BroadCastBookingByDriver")) {

                ArrayList<BookingDataModel> newresponce2 = new ArrayList<>();
                try {
                    JSONArray jsonArray = response.getJSONArray("Cargo");
                    // Status 1 turns every object in Cargo into a booking and opens the popup with
                    // them. Status 0 keeps only the message and shows nothing. A missing key
                    // throws JSONException, which is logged, and no popup opens.
                    int status = Integer.parseInt(jsonArray.getJSONObject(0).getString("Status"));
                    if (status == 1) {
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject object = jsonArray.getJSONObject(i);
                            BookingDataModel item = new BookingDataModel();
                            item.setStatus(1);
                            item.setShowFare(object.getString("ShowFare"));
                            item.setEstimatedFare(object.getString("EstimatedFare"));
                            item.setBookingId(Integer.parseInt(object.getString("BookingId")));
                            item.setPNR(object.getString("PNR"));
                            item.setBookTypeName(object.getString("BookTypeName"));
                            item.setPickDate(object.getString("PickDate"));
                            item.setPickUpTime(object.getString("PickUpTime"));
                            item.setPickupLandmark(object.getString("PickupLocationText"));
                            item.setName(object.getString("Name"));
                            item.setPickupAdd(object.getString("PickupAdd"));
                            item.setDropLandmark(object.getString("DropLocationText"));
                            item.setDropAdd(object.getString("DropAdd"));
                            item.setInstructions(object.getString("Instructions"));
                            item.setVehicleName(object.getString("VehicleName"));
                            newresponce2.add(item);
                        }
                        showPopup(newresponce2);
                    } else if (status == 0)  {
                        BookingDataModel item = new BookingDataModel();
                        item.setStatus(0);
                        item.setMessage(jsonArray.getJSONObject(0).getString("Message"));
                        newresponce2.add(item);
                    }
                }catch(Exception e){
                    Log.e("error in broadcast",e.toString());
                    e.printStackTrace();
                }
            }
            else if(service.equalsIgnoreCase("GetDriverBookingAccept"))
            {
                try {
                    // The accept reply stops the alert first. Status 0 shows the server message.
                    // Status 1 shows the message and opens Booking with ViewBookingId. Any other
                    // status is stored as 2 and shows nothing. Parse errors are swallowed.
                    if(mPlayer != null)
                        mPlayer.stop();

                    JSONArray jsonArray = response.getJSONArray("Cargo");
                    int status = Integer.parseInt(jsonArray.getJSONObject(0).getString("Status"));
                    newresponce = new ArrayList<>();
                    if (status == 0) {
                        BookingDataModel item = new BookingDataModel();
                        item.setStatus(0);
                        item.setMessage(jsonArray.getJSONObject(0).getString("Message"));
                        newresponce.add(item);
                    }
                    else if (status == 1) {
                        BookingDataModel item = new BookingDataModel();
                        item.setStatus(1);
                        JSONObject object = jsonArray.getJSONObject(0);
                        item.setMessage(object.getString("Message"));
                        item.setStatus(Integer.parseInt(object.getString("Status")));
                        newresponce.add(item);
                    }
                    else {
                        BookingDataModel item = new BookingDataModel();
                        item.setStatus(2);
                        item.setMessage(jsonArray.getJSONObject(0).getString("Message"));
                        newresponce.add(item);
                    }

                    if(newresponce != null ) {
                        BookingDataModel newItem = new BookingDataModel();
                        newItem = (BookingDataModel) newresponce.get(0);

                        if(newItem.getStatus() == 0){
                            Toast.makeText(BookingDetailPage.this, newItem.getMessage(), Toast.LENGTH_LONG).show();
                        }
                        else if(newItem.getStatus() == 1){
                            Toast.makeText(BookingDetailPage.this, newItem.getMessage(), Toast.LENGTH_LONG).show();
                            Intent intent = new Intent(getApplicationContext(), Booking.class);
                            intent.putExtra("ViewBookingId",bookingid);
                            startActivity(intent);
                        }

                    }



                } catch (Exception e) {
                }
            }
            else if(service.equalsIgnoreCase("GetDriverBookingDecline"))
            {
                try {
                    // The decline reply stops the alert, dismisses the popup and shows the server
                    // message whatever the status. Status 1 and all other values end the same way,
                    // only in a different order.
                    if(mPlayer != null)
                        mPlayer.stop();

                    JSONArray jsonArray = response.getJSONArray("Cargo");
                    int status = Integer.parseInt(jsonArray.getJSONObject(0).getString("Status"));
                    newresponce = new ArrayList<>();
                    if (status == 0) {
                        BookingDataModel item = new BookingDataModel();
                        item.setStatus(0);
                        item.setMessage(jsonArray.getJSONObject(0).getString("Message"));
                        newresponce.add(item);
                    }
                    else if (status == 1) {
                        BookingDataModel item = new BookingDataModel();
                        item.setStatus(1);
                        JSONObject object = jsonArray.getJSONObject(0);
                        item.setMessage(object.getString("Message"));
                        item.setStatus(Integer.parseInt(object.getString("Status")));
                        newresponce.add(item);
                    }
                    else {
                        BookingDataModel item = new BookingDataModel();
                        item.setStatus(2);
                        item.setMessage(jsonArray.getJSONObject(0).getString("Message"));
                        newresponce.add(item);
                    }

                    if(newresponce != null ) {
                        BookingDataModel newItem = new BookingDataModel();
                        newItem = (BookingDataModel) newresponce.get(0);

                        if(newItem.getStatus() == 1){
                            Toast.makeText(BookingDetailPage.this, newItem.getMessage(), Toast.LENGTH_LONG).show();
                            pw.dismiss();
                        }
                        else{
                            pw.dismiss();
                            Toast.makeText(BookingDetailPage.this, newItem.getMessage(), Toast.LENGTH_LONG).show();
                        }

                    }

                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Creates a new player on each call. The countdown runs for 10 s with 1 s ticks and calls
     * start with looping on every tick, so the tone loops for about 10 s until onFinish stops it.
     * The cross icon or an accept or decline reply stops it sooner.
     */
    private void playBroadcastSound() {
        mPlayer = MediaPlayer.create(getApplicationContext(), R.raw.song_noti);

        new CountDownTimer(10000, 1000) {

            public void onTick(long millisUntilFinished) {
                mPlayer.start();
                mPlayer.setLooping(true);
            }

            public void onFinish() {
                mPlayer.stop();
            }
        }.start();
    }

    /**
     * Request errors are ignored, so after a failed call the popup and any dialogs stay as they
     * are and no message is shown.
     */
    @Override
    public void VolleyErrorResponse(VolleyError error, String service) {

    }
}
