/*
 * Runs the in-trip screen for a driver's running booking. It loads the booking named by the stored
 * running id from local storage, shows it on a map and in a booking tab, and moves it through the
 * stored status codes 1 to 4 as the driver presses at-pickup, with-guest and finish. Most shared
 * state lives in Prefs keys such as RunningBookingId, RunningBookingStatus, RunningTotalKm and the
 * waiting-time keys, which currentUpdate, the button handlers and the background geolocation
 * facade read and write. onCreate must run first to load the booking and start the facade; the map
 * arrives asynchronously, and onMapReady then wires the trip buttons, markers and booking text.
 * Volley calls cancel the booking, resend the trip OTP and refetch changed addresses, and a
 * non-exported broadcast receiver starts that refetch.
 */
package com.daltavel.citytaxisoftware.Activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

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
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.location.DetectedActivity;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.ui.PlacePicker;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.milerex.bgloc.BackgroundGeolocationFacade;
import com.milerex.bgloc.Config;
import com.milerex.bgloc.PluginDelegate;
import com.milerex.bgloc.PluginException;
import com.milerex.bgloc.data.BackgroundActivity;
import com.milerex.bgloc.data.BackgroundLocation;
import com.milerex.bgloc.data.DAOFactory;
import com.milerex.bgloc.daltavelDataAccess.BookingLocalDao;
import com.milerex.bgloc.daltavelDataAccess.LocationData;
import com.milerex.bgloc.daltavelModels.BookingDataModel;
import com.milerex.bgloc.daltavelModels.LocationModel;
import com.milerex.bgloc.daltavelModels.ViaAddressModel;
import com.milerex.bgloc.daltavelServices.BookingClosing;
import com.milerex.bgloc.daltavelServices.DriverLocationUpdate;
import com.milerex.bgloc.daltavelServices.DriverLogSave;
import com.milerex.bgloc.daltavelUtils.Utils;
import com.pixplicity.easyprefs.library.Prefs;
import com.daltavel.citytaxisoftware.R;
import com.daltavel.citytaxisoftware.Reciver.AlarmReceiver;
import com.daltavel.citytaxisoftware.Utils.DelayedProgressDialog;
import com.daltavel.citytaxisoftware.widget.ViaPointAdapter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocationDashboard extends FragmentActivity implements OnMapReadyCallback, TextToSpeech.OnInitListener {
    /**
     * Static flag that UnRegisteredUserDashboardActivity resets to 0 when the screen tears down;
     * nothing else in this class reads or sets it.
     */
    public static int blockCallFlag;
    /**
     * Handles the drop-address update broadcast registered in onCreate. It acts only when the
     * trimmed bookingId extra matches the running booking id, compared as strings ignoring case,
     * so updates for any other booking are ignored. It then refetches the booking through
     * SendDropAddress and shows the pnr, pickup and drop text carried in the intent. The dialog
     * text comes from the broadcast, not from the refetched data.
     */
    public final BroadcastReceiver myAddressUpdateBookingReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String BookingId = intent.getExtras().getString("bookingId");
            String Pnr = intent.getExtras().getString("pnr");
            String PickupAddress = intent.getExtras().getString("pickupaddress");
            String DropAddress = intent.getExtras().getString("dropaddress");

            if ((BookingId != null) && (!BookingId.trim().equalsIgnoreCase(""))) {
                // bdm is the booking loaded in onCreate, so its numeric id is compared as a
                // decimal string; for example an extra of " 4521 " matches booking 4521 once
                // trimmed.
                if (BookingId.trim().equalsIgnoreCase(String.valueOf(bdm.getBookingId()))) {
                    SendDropAddress(BookingId);
                    String Reson = "Current On-going Booking ID (" + Pnr + ") has been Updated.";
                    Toast.makeText(LocationDashboard.this, Reson, Toast.LENGTH_LONG).show();
                    try {
                        AlertDialog.Builder builder =
                                new AlertDialog.Builder(LocationDashboard.this)
                                        .setMessage("UPDATED INFORMATION\n" + Reson + "\n\nPick-up location :\n" + PickupAddress + "\n\nDrop-up location :\n" + DropAddress);
                        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        builder.setCancelable(false);
                        final AlertDialog alert = builder.create();
                        alert.show();
                    } catch (Exception ex) {
                        SendLogErrorMessage("UserDashboard DROPUPDATE null 1111", ex.getMessage());
                    }
                }
            }
        }
    };
    View my_view, viewVia, viewVia20;
    RecyclerView viarecyclerView;
    TextView txtVia;
    TextToSpeech tts;
    Toast mToast;
    Dialog dialog;
    /**
     * Set from the isStatusUpdateServer argument in currentUpdate and currentUpdateFirstTimes and
     * read straight after, to decide whether the position is also pushed to the server.
     */
    boolean IsDriverStatusUpdate = false;
    DriverLocationUpdate _driveLocUpdate;
    DriverLogSave _objDriverLog;
    TextView textView, mPickupAddr, mPicuplandmark, mDropLandmark, mRentalType, txtheadrinstr;
    BookingLocalDao bld;
    /**
     * The running booking. onCreate loads it; the finish handler, broadcastCancelBooking and the
     * drop-address response replace it with a fresh read from local storage. Many handlers read
     * its fields directly, so it must be loaded before onMapReady runs.
     */
    BookingDataModel bdm;
    LocationData ld;
    View view1, view5, view4;
    AlarmReceiver _objAlarm;
    private GoogleMap mMap;
    /**
     * Holds the latest position copied in the facade's onLocationChanged callback; each callback
     * builds a new Location rather than changing the previous one.
     */
    private Location mLastLocation = null;
    //Service Implemented Declaration
    public BackgroundGeolocationFacade facade;
    /**
     * Delegate handed to the facade; StartBGLoc replaces this and the facade together on each
     * call.
     */
    public PluginDelegate delegate;
    TextView mReading;
    private Button btnAtPickup, btnWithGuest, btnFinishJourney;
    private TextView mCustomer, mCustumerContact, txt5, txt20, txt21, txt25, txtHeaderbookerinfo, txt7, txt8;
    private TextView mBookerName, mBookerContact, mInstruction, vehicle_name, mTabMap, mTabBook;
    private TextView mPnr, mPickTime, mPickDate, mDropTime, mDropDate, mDropAddr;
    private LinearLayout mapLayout, bookingLayout;
    TextView mChronometer;
    BookingClosing _objBookingClosing;
    Polyline polyline;
    int trackMode = 0;
    /**
     * Copied from the booking in onCreate; when 1, the with-guest confirmation goes through
     * JourneyCodeVerify before status 3 is recorded.
     */
    int isCodeRequired = 0;
    /**
     * The code the driver must type in JourneyCodeVerify, compared with String.equals, so case and
     * surrounding spaces must match exactly.
     */
    String verificationCode = "";
    /**
     * Time of the last OTP resend attempt in ms. It starts at construction, so even the first
     * resend is held back until 5 seconds after the activity was created; both the success and
     * error responses reset it.
     */
    long lastOTPResend = System.currentTimeMillis();
    Button btnCancelBooking, btnMovetoWaze, btnMovetoGmap;
    private Context mContext;
    private DelayedProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.location_dashboard_layout);
        mContext = LocationDashboard.this;

        _driveLocUpdate = new DriverLocationUpdate();
        _objDriverLog = new DriverLogSave();
        _objBookingClosing = new BookingClosing();
        ld = new LocationData(mContext);
        _objAlarm = new AlarmReceiver();

        // Records 6 under CurrentActivityNo on every create, before the driver check below, so it
        // is written even when the screen then redirects away.
        Prefs.putInt("CurrentActivityNo", 6);
        // Passed as false to SetAlarm in both alarm branches below.
        Boolean _isAlarm = false;
        // A stored driver id of 0 means no logged-in driver. The activity then redirects to the
        // splash screen and finishes, and the rest of onCreate is skipped.
        if (Prefs.getInt("DriverId", 0) == 0) {
            Intent intent = new Intent(getApplicationContext(), SplashScreen.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
            return;
        } else {
            // The alarm is scheduled again when no last sync time is stored, or when the stored
            // one is 180000 ms or more old. For example, a sync 200000 ms ago reschedules it,
            // while one 60000 ms ago leaves it alone.
            if (Prefs.getLong("AlarmReceiverLastSyncDateTime", 0) == 0) {
                _objAlarm.SetAlarm(mContext, _isAlarm);
            } else {
                long _lastSyncDateTime = Prefs.getLong("AlarmReceiverLastSyncDateTime", System.currentTimeMillis());
                long _time = System.currentTimeMillis() - _lastSyncDateTime;
                if (_time >= 180000 /* 3 minutes */) {
                    _objAlarm.SetAlarm(mContext, _isAlarm);
                }
            }
        }
        // Read before the IsNew handling and before the booking load below; 0 means no booking is
        // running.
        RunningBookingId = Prefs.getInt("RunningBookingId", 0);

        Intent _objIntentNew = getIntent();
        if (_objIntentNew != null) {
            // An IsNew extra of 1 records an initial location row and sends status 1 to the server
            // through currentUpdateFirstTimes; that call does nothing when a different status is
            // already stored.
            int _isNew = _objIntentNew.getIntExtra("IsNew", 0);
            if (_isNew == 1) {
                Log.d("DriverLocation", "New Booking Started");
                currentUpdateFirstTimes(1, true);
            }
        }
        //getting values from Booking Local
        bld = new BookingLocalDao(mContext);
        bdm = new BookingDataModel();
        // bdm comes from local storage by the running id; with no booking stored under it the
        // store gives an empty booking (id 0), and the screen, which has no trip to show, goes
        // back to the dashboard as it does when the running booking is cancelled.
        bdm = bld.getBooking(RunningBookingId);

        // The booking's OTP settings are cached in fields here, before any dialog can use them.
        if (bdm.getBookingId() > 0) {
            isCodeRequired = bdm.getIsCodeRequired();
            verificationCode = bdm.getVerificationCode();
        } else {
            startActivity(new Intent(getApplicationContext(), UserDashboard.class));
            finish();
            return;
        }

        // The map fragment is created and added off the main thread, and getMapAsync is posted
        // back to the UI thread, so onMapReady runs some time after onCreate returns. Any
        // exception in this setup is swallowed.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final SupportMapFragment mf = SupportMapFragment.newInstance();

                    // Synchronous
                    getSupportFragmentManager().beginTransaction().add(R.id.map, mf).commit();

                    // Asynchronous
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mf.getMapAsync(LocationDashboard.this);
                        }
                    });
                } catch (Exception ex) {
                }
            }
        }).start();

        //google place picker
        textView = (TextView) findViewById(R.id.tv_destination);
        // Opens the place picker only when online; the chosen address comes back through
        // onActivityResult under request code 1, the value PLACE_PICKER_REQUEST is set to here.
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (Utils.isNetworkAvailable(mContext)) {
                    PLACE_PICKER_REQUEST = 1;
                    PlacePicker.IntentBuilder builder = new PlacePicker.IntentBuilder();
                    try {
                        startActivityForResult(builder.build(LocationDashboard.this), PLACE_PICKER_REQUEST);
                    } catch (GooglePlayServicesRepairableException e) {
                        e.printStackTrace();
                    } catch (GooglePlayServicesNotAvailableException e) {
                        e.printStackTrace();
                    }
                } else {
                    Utils.displayToast(mContext, "No Internet connection available.");
                }
            }

        });

        //view binding
        bindids();
        //keep screen on
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        //text to speech
        tts = new TextToSpeech(this, this);

        // The waiting timer text is visible only while the booking's IsWaiting flag is 1;
        // INVISIBLE keeps its layout space in the other case.
        mChronometer = (TextView) findViewById(R.id.meter_readingg);
        if (bdm.getIsWaiting() == 1) {
            mChronometer.setVisibility(View.VISIBLE);
        } else {
            mChronometer.setVisibility(View.INVISIBLE);
        }
        // A BillPayBy of "1" hides the cancel button; the status switch below can also hide it,
        // for statuses 3 and 4.
        if (bdm.getBillPayBy().equalsIgnoreCase("1")) {
            btnCancelBooking.setVisibility(View.INVISIBLE);
        } else {
            btnCancelBooking.setVisibility(View.VISIBLE);
        }
        trackMode = 1;
        // Cancelling takes two dialogs: this yes/no check, then DriverCancelTrip's reason dialog,
        // which sends the request.
        btnCancelBooking.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Dialog dialog = new Dialog(LocationDashboard.this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.custom_dialog_box);
                Button accept = (Button) dialog.findViewById(R.id.accept);
                Button no = (Button) dialog.findViewById(R.id.no);
                TextView tv = (TextView) dialog.findViewById(R.id.text_msg);
                tv.setText("Are You Sure ?");
                accept.setText("Yes");
                accept.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DriverCancelTrip();
                        dialog.dismiss();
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

        // Starts navigation through the waze: URL scheme. The target is the drop point when both
        // drop coordinates are present and non-empty, otherwise the pickup point; missing pickup
        // coordinates block navigation even when a drop point exists. When no app handles the
        // scheme, the ActivityNotFoundException branch opens the app's store listing instead.
        btnMovetoWaze.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (bdm.PickupLat != null && bdm.PickUpLng != null) {
                    if (!bdm.PickupLat.equalsIgnoreCase("") && !bdm.PickUpLng.equalsIgnoreCase("")) {
                        if (bdm.DropLat != null && bdm.DropLng != null) {
                            if (!bdm.DropLat.equalsIgnoreCase("") && !bdm.DropLng.equalsIgnoreCase("")) {
                                try {
                                    String url = "waze://?ll=" + bdm.DropLat + ", " + bdm.DropLng + "&navigate=yes";
                                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                    startActivity(intent);
                                } catch (ActivityNotFoundException ex) {
                                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.waze"));
                                    startActivity(intent);
                                }
                            } else {
                                try {
                                    String url = "waze://?ll=" + bdm.PickupLat + ", " + bdm.PickUpLng + "&navigate=yes";
                                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                    startActivity(intent);
                                } catch (ActivityNotFoundException ex) {
                                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.waze"));
                                    startActivity(intent);
                                }
                            }
                        } else {
                            try {
                                String url = "waze://?ll=" + bdm.PickupLat + ", " + bdm.PickUpLng + "&navigate=yes";
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                startActivity(intent);
                            } catch (ActivityNotFoundException ex) {
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.waze"));
                                startActivity(intent);
                            }
                        }
                    } else {
                        Toast.makeText(LocationDashboard.this, "Pickup address not available.", Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(LocationDashboard.this, "Pickup address not available.", Toast.LENGTH_LONG).show();
                }
            }

        });

        // Opens a maps directions URL restricted to the maps app package: from pickup to drop when
        // drop coordinates exist, otherwise with only the pickup as start address. As with the
        // other navigation button, pickup coordinates are required.
        btnMovetoGmap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (bdm.PickupLat != null && bdm.PickUpLng != null) {
                    if (!bdm.PickupLat.equalsIgnoreCase("") && !bdm.PickUpLng.equalsIgnoreCase("")) {
                        if (bdm.DropLat != null && bdm.DropLng != null) {
                            if (!bdm.DropLat.equalsIgnoreCase("") && !bdm.DropLng.equalsIgnoreCase("")) {
                                Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
                                        Uri.parse("https://maps.google.com/maps?saddr=" + bdm.PickupLat + "," + bdm.PickUpLng + "&daddr=" + bdm.DropLat + "," + bdm.DropLng));
                                intent.setPackage("com.google.android.apps.maps");
                                startActivity(intent);
                            } else {
                                Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
                                        Uri.parse("https://maps.google.com/maps?saddr=" + bdm.PickupLat + "," + bdm.PickUpLng));
                                intent.setPackage("com.google.android.apps.maps");
                                startActivity(intent);
                            }
                        } else {
                            Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
                                    Uri.parse("https://maps.google.com/maps?saddr=" + bdm.PickupLat + "," + bdm.PickUpLng));
                            intent.setPackage("com.google.android.apps.maps");
                            startActivity(intent);
                        }
                    } else {
                        Toast.makeText(LocationDashboard.this, "Pickup address not available.", Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(LocationDashboard.this, "Pickup address not available.", Toast.LENGTH_LONG).show();
                }
            }

        });

        // Button visibility follows the stored status: 1 shows at-pickup, 2 shows with-guest, 3
        // and 4 show finish and hide cancel. Any other value, including 0 when nothing is stored,
        // leaves the buttons as the layout declares them.
        RunningBookingStatus = Prefs.getInt("RunningBookingStatus", 0);
        switch (RunningBookingStatus) {
            case 1: //Accept
                btnAtPickup.setVisibility(View.VISIBLE);
                btnFinishJourney.setVisibility(View.GONE);
                btnWithGuest.setVisibility(View.GONE);

                break;
            case 2: //at pickup
                btnAtPickup.setVisibility(View.GONE);
                btnFinishJourney.setVisibility(View.GONE);
                btnWithGuest.setVisibility(View.VISIBLE);

                break;
            case 3: //Start journey
                btnAtPickup.setVisibility(View.GONE);
                btnFinishJourney.setVisibility(View.VISIBLE);
                btnWithGuest.setVisibility(View.GONE);
                btnCancelBooking.setVisibility(View.INVISIBLE);
                break;
            case 4: // complete
                btnAtPickup.setVisibility(View.GONE);
                btnFinishJourney.setVisibility(View.VISIBLE);
                btnWithGuest.setVisibility(View.GONE);
                btnCancelBooking.setVisibility(View.INVISIBLE);
                break;
        }

        if (mMap != null) {
            mMap.setMyLocationEnabled(true);
        }

        // Registered as not exported, so other apps cannot deliver to it;
        // UnRegisteredUserDashboardActivity removes it on destroy.
        ContextCompat.registerReceiver(this, myAddressUpdateBookingReceiver, new IntentFilter("SEND_BROADCAST_DROPADDRESSUPDATE_ACTION_FCM"), ContextCompat.RECEIVER_NOT_EXPORTED);
        // The facade starts first. MapCurrentPosition then draws from stored values, doing nothing
        // while the map is still null, and highAcuracy prompts for location settings if location
        // is off.
        StartBGLoc(true);
        MapCurrentPosition();
        highAcuracy();

    }

    /**
     * Creates a new delegate and facade on every call and stores both in fields, then starts or
     * stops tracking by isstart. isRunning guards both ways, so a running facade is not started
     * again and a stopped one is not stopped again. onStart, onResume, onPause and onDestroy act
     * on whichever facade the last call created.
     */
    public void StartBGLoc(boolean isstart) {
        DAOFactory
                .createConfigurationDAO(mContext);
        Log.d("LocationDashboard", "Config : " + Config.getDefault().toString());

        class FacadeDelegate implements PluginDelegate {
            @Override
            public void onLocationChanged(BackgroundLocation location) {

                // A Location with an empty provider name is filled field by field from the
                // background location; the provider is set from it at the end.
                mLastLocation = new Location("");
                mLastLocation.setLatitude(location.getLatitude());
                mLastLocation.setLongitude(location.getLongitude());
                mLastLocation.setSpeed(location.getSpeed());
                mLastLocation.setBearing(location.getBearing());
                mLastLocation.setTime(location.getTime());
                mLastLocation.setAltitude(location.getAltitude());
                mLastLocation.setProvider(location.getProvider());
                mLastLocation.setAccuracy(location.getAccuracy());
            }


            /**
             * Each wake-up refreshes the meter, the waiting timer and the camera from stored
             * values.
             */
            @Override
            public void onActivityWakeUp() {
                MapCurrentPosition();

            }

            /**
             * The activity type is turned into a name by getActivityString and logged to the
             * server with its confidence.
             */
            @Override
            public void onActivityChanged(BackgroundActivity act) {
                String activityName = getActivityString(act.getType());
                _objDriverLog.SaveLogServer(LocationDashboard.this, "Activity Change", "Current Activity : " + activityName + ", Confidence : " + act.getConfidence());
            }

            @Override
            public void onStationaryChanged(BackgroundLocation location) {
                Log.d("ServiceBroadcast", "onStationaryChanged");
            }

            @Override
            public void onError(PluginException ex) {
                _objDriverLog.SaveLogServer(LocationDashboard.this, "On Error", "Message : " + ex.getMessage() + " Code : " + ex.getCode());
            }

            /**
             * Called when the running booking is cancelled elsewhere. Local booking state is
             * cleared first, then UserDashboard opens with the cancelled id, pnr and pickup
             * address as extras; the address falls back to an empty string when no booking is
             * loaded.
             */
            @Override
            public void onRunningBookingCanceled(int bookingId, String pnr) {
                _objBookingClosing.ClearBookingCancelOrClose(mContext, bookingId, true, true, true);
                Intent intent = new Intent(getApplicationContext(), UserDashboard.class);
                intent.putExtra("NotifyCancelBookingId", String.valueOf(bookingId));
                intent.putExtra("NotifyCanclePnr", pnr);
                if (bdm != null) {
                    intent.putExtra("NotifyCanclePickupAddress", bdm.getPickupAdd());
                } else {
                    intent.putExtra("NotifyCanclePickupAddress", "");
                }
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }

            @Override
            public void onHttpAuthorization() {
                _objDriverLog.SaveLogServer(LocationDashboard.this, "Http Authorization", "http request.");
            }

            @Override
            public void onAuthorizationChanged(int status) {
                _objDriverLog.SaveLogServer(LocationDashboard.this, "Authorization Changed", "User denied requested permissions. Status: " + status);
                Log.d("ServiceBroadcast", "onAuthorizationChanged : " + status);
            }

            @Override
            public void onAbortRequested() {
                _objDriverLog.SaveLogServer(LocationDashboard.this, "Abort Requested", "some thing wrong..");
                Log.d("ServiceBroadcast", "onAbortRequested");
            }

            /**
             * A status of 1 is reported as started; every other value is reported as stopped.
             */
            @Override
            public void onServiceStatusChanged(int status) {
                if (status == 1) {
                    Toast.makeText(getApplicationContext(), "Service Started", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getApplicationContext(), "Service Stoped", Toast.LENGTH_SHORT).show();
                }
            }
        }
        delegate = new FacadeDelegate();
        this.facade = new BackgroundGeolocationFacade(mContext, delegate);
        if (isstart) {
            if (!this.facade.isRunning()) {
                this.facade.start();
                Log.d("LocationDashboard", "LocationDashboard Service started running");
            } else {
                Log.d("LocationDashboard", "LocationDashboard Service Already running");
            }
        } else {
            if (this.facade.isRunning()) {
                this.facade.stop();
                Log.d("LocationDashboard", "LocationDashboard Service stop running");
            } else {
                Log.d("LocationDashboard", "LocationDashboard Service Already stoped....");
            }
        }
    }

    /**
     * When location services are off, shows a toast and opens location settings through the
     * facade's helper; any exception is ignored. onActivityResult also calls it for request code
     * 3.
     */
    public void highAcuracy() {
        try {
            if (!Utils.isLocationEnabled(getApplicationContext())) {
                Toast.makeText(mContext, "GPS not enable.", Toast.LENGTH_LONG).show();
                BackgroundGeolocationFacade.showLocationSettings(this);
            }
        } catch (Exception ex) {

        }
    }

    /**
     * Refreshes the meter and waiting timer from stored totals and moves the camera to the stored
     * last location at zoom 17; it does nothing until onMapReady has set mMap. For example, a
     * RunningTotalKm of 3.5 shows 3.50, and a RunningTotalWaiting of 3725 seconds shows 01:02:05.
     * Hours are not wrapped at 24 here, unlike convertSecondsToHMmSs.
     */
    public void MapCurrentPosition() {
        if (mMap != null) {
            latitude = Prefs.getDouble("DashboardLastLocLat", 0);
            longitude = Prefs.getDouble("DashboardLastLocLng", 0);
            // A stored value that cannot be read as a double falls back to 0.
            float _tot = 0.0f;
            try {
                _tot = (float) Prefs.getDouble("RunningTotalKm", 0);
            } catch (Exception ex) {
                _tot = 0.0f;
            }
            String _strtot = String.format("%.2f", _tot);
            mReading.setText(_strtot);

            long _totWaiting = Prefs.getLong("RunningTotalWaiting", 0);
            long hours = _totWaiting / 3600;
            long minutes = (_totWaiting % 3600) / 60;
            long seconds = _totWaiting % 60;
            String _timeBracket = String.format("%02d:%02d:%02d", hours, minutes, seconds);
            mChronometer.setText(_timeBracket);

            // Both stored coordinates default to 0 when no last location was saved, so the camera
            // then goes to 0,0.
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(Prefs.getDouble("DashboardLastLocLat", 0), Prefs.getDouble("DashboardLastLocLng", 0)), 17));

            // At status 3 the map is cleared and only the pickup marker is drawn again, so the
            // drop marker added in onMapReady is gone after this.
            if (Prefs.getInt("RunningBookingStatus", 0) == 3) {
                if (mMap != null) {
                    mMap.clear();
                    addPickupPointOnMap();
                }
            }
            // Both tabs turn red while the network is unavailable and return to the normal color
            // once it is back; the color changes only when this method runs.
            if (Utils.isNetworkAvailable(mContext)) {
                mTabMap.setBackgroundColor(ContextCompat.getColor(this, R.color.normal));
                mTabBook.setBackgroundColor(ContextCompat.getColor(this, R.color.normal));
            } else {
                mTabMap.setBackgroundColor(ContextCompat.getColor(this, R.color.red));
                mTabBook.setBackgroundColor(ContextCompat.getColor(this, R.color.red));
            }
        }
    }

    /**
     * facade is null only when onCreate returned early, before StartBGLoc ran; the same guard
     * covers onResume, onPause and onDestroy.
     */
    @Override
    protected void onStart() {
        Log.d("LocationDashboard", "onStart");
        if (facade != null) {
            facade.start();
        }
        super.onStart();
    }

    @Override
    protected void onResume() {
        if (facade != null) {
            facade.resume();
        }
        Log.d("LocationDashboard", "onResume");
        super.onResume();
    }

    @Override
    protected void onPause() {
        if (facade != null) {
            facade.pause();
        }
        Log.d("LocationDashboard", "onPause");
        super.onPause();
    }

    @Override
    protected void onStop() {
        Log.d("LocationDashboard", "onStop");
        super.onStop();
    }

    /**
     * The facade is destroyed before the receiver and speech engine are released.
     */
    @Override
    protected void onDestroy() {
        if (facade != null) {
            facade.destroy();
        }
        Log.d("LocationDashboard", "onDestroy");
        UnRegisteredUserDashboardActivity();
        super.onDestroy();
    }

    /**
     * Releases what onCreate acquired. unregisterReceiver throws when the receiver was never
     * registered, which happens when onCreate returned early at the driver or booking check; the
     * catch absorbs that. tts is null-checked for the same early-return paths.
     */
    public void UnRegisteredUserDashboardActivity() {
        try {
            if (myAddressUpdateBookingReceiver != null) {
                unregisterReceiver(myAddressUpdateBookingReceiver);
            }
        } catch (Exception ex) {

        }
        blockCallFlag = 0;
        if (dialog != null) {
            dialog.cancel();
        }
        if (tts != null) {
            tts.stop();
            tts.shutdown();
        }
    }

    /**
     * super is not called, so the back key does nothing here; the screen is left through the
     * finish, cancel or redirect paths.
     */
    @Override
    public void onBackPressed() {
        Log.d("LocationDashboard", "onBackPressed");
    }

    /**
     * Adds the pickup marker and opens its info window only when both pickup coordinates are
     * non-null and non-empty. A non-numeric coordinate makes parseDouble throw out of this method.
     * mMap must already be set.
     */
    public void addPickupPointOnMap() {
        if ((bdm.getPickupLat() != null) && (!bdm.getPickupLat().equalsIgnoreCase("")) && (bdm.getPickUpLng() != null) && (!bdm.getPickUpLng().equalsIgnoreCase(""))) {
            Marker pickupMarker = mMap.addMarker(new MarkerOptions()
                    .position(new LatLng(Double.parseDouble(bdm.PickupLat), Double.parseDouble(bdm.PickUpLng))).title("Pickup Point")
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.manicon))
                    .snippet(bdm.getPickupAdd()));
            pickupMarker.showInfoWindow();
        }
    }

    /**
     * Same rule as the pickup marker, with an orange default marker and no info window opened.
     */
    public void addDropPointOnMap() {
        if ((bdm.getDropLat() != null) && (bdm.getDropLng() != null) && (!bdm.getDropLat().equalsIgnoreCase("")) && (!bdm.getDropLng().equalsIgnoreCase(""))) {
            //Destination Icon On Map
            mMap.addMarker(new MarkerOptions()
                    .position(new LatLng(Double.parseDouble(bdm.DropLat),
                            Double.parseDouble(bdm.DropLng))).title("Drop Point")
                    .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_ORANGE))
                    .snippet(bdm.getDropAdd()));
        }
    }

    /**
     * Must run before any listener or visibility call in onCreate, since those read the fields it
     * fills.
     */
    private void bindids() {
        mTabMap = findViewById(R.id.tabmap);
        mTabBook = findViewById(R.id.tabbooking);
        btnFinishJourney = findViewById(R.id.btnFinish);
        mReading = findViewById(R.id.meter_reading);
        btnAtPickup = findViewById(R.id.btnat_pickup);
        btnWithGuest = findViewById(R.id.btn_with_guest);
        mPnr = findViewById(R.id.txtpnr);
        mCustomer = findViewById(R.id.txtCostumer);
        mCustumerContact = findViewById(R.id.txtCustContact);
        mInstruction = findViewById(R.id.txtistruction);
        txtheadrinstr = findViewById(R.id.txtheadrinstr);
        view1 = findViewById(R.id.view1);
        view5 = findViewById(R.id.view5);
        view4 = findViewById(R.id.view4);
        my_view = findViewById(R.id.my_view);
        mPickupAddr = findViewById(R.id.txtpickaddr);
        mPicuplandmark = findViewById(R.id.txtpickland);
        txt5 = findViewById(R.id.txt5);
        mRentalType = findViewById(R.id.txtrentaltype);
        mBookerName = findViewById(R.id.txtbookname);
        mBookerContact = findViewById(R.id.txtbookcontact);
        mPickTime = findViewById(R.id.txtpickTime);
        mPickDate = findViewById(R.id.txtpickDate);
        mDropTime = findViewById(R.id.txtdropTime);
        mDropDate = findViewById(R.id.txtdropDate);
        mDropAddr = findViewById(R.id.txtdropaddr);
        mDropLandmark = findViewById(R.id.txtdropland);
        txt25 = findViewById(R.id.txt25);
        mapLayout = findViewById(R.id.mapLayout);
        bookingLayout = findViewById(R.id.bookingLayout);
        vehicle_name = findViewById(R.id.vehcle_name);
        btnMovetoGmap = (Button) findViewById(R.id.btnMovetoGmap);
        btnMovetoWaze = (Button) findViewById(R.id.btnMovetoWaze);
        btnCancelBooking = (Button) findViewById(R.id.btncancelbooking);
        txtHeaderbookerinfo = (TextView) findViewById(R.id.txtHeaderbookerinfo);
        txt7 = (TextView) findViewById(R.id.txt7);
        txt8 = (TextView) findViewById(R.id.txt8);
        txt20 = (TextView) findViewById(R.id.txt20);
        txt21 = (TextView) findViewById(R.id.txt21);

    }

    /**
     * Fills the booking tab from bdm and hides each optional row, with its label and divider
     * views, when its value is empty. The booker name and booker mobile blocks share view4, view5
     * and txtHeaderbookerinfo, and the mobile block runs second, so it decides those shared views.
     * For example, a booker name with no mobile ends with the header hidden.
     */
    private void setTextToBooking() {
        mCustomer.setText(bdm.getName());
        mCustumerContact.setText(bdm.getMobile());

        if (!TextUtils.isEmpty(bdm.getInstructions())) {
            mInstruction.setText(bdm.getInstructions());
            mInstruction.setVisibility(View.VISIBLE);
            txtheadrinstr.setVisibility(View.VISIBLE);
            view1.setVisibility(View.VISIBLE);
            my_view.setVisibility(View.VISIBLE);
        } else {
            mInstruction.setVisibility(View.GONE);
            txtheadrinstr.setVisibility(View.GONE);
            view1.setVisibility(View.GONE);
            my_view.setVisibility(View.GONE);
        }

        mPickupAddr.setText(bdm.getPickupAdd());
        if (!TextUtils.isEmpty(bdm.getPickupLandmark())) {
            mPicuplandmark.setVisibility(View.VISIBLE);
            mPicuplandmark.setText(bdm.getPickupLandmark());
            txt5.setVisibility(View.VISIBLE);
        } else {
            mPicuplandmark.setVisibility(View.GONE);
            txt5.setVisibility(View.GONE);
        }
        mRentalType.setText(bdm.getBookTypeName());
        if (!TextUtils.isEmpty(bdm.getCompanyUserName())) {
            txt7.setVisibility(View.VISIBLE);
            mBookerName.setText(bdm.getCompanyUserName());
            view4.setVisibility(View.VISIBLE);
            view5.setVisibility(View.VISIBLE);
            txtHeaderbookerinfo.setVisibility(View.VISIBLE);
        } else {
            txt7.setVisibility(View.GONE);
            view4.setVisibility(View.GONE);
            view5.setVisibility(View.GONE);
            txtHeaderbookerinfo.setVisibility(View.GONE);
        }
        if (!TextUtils.isEmpty(bdm.getCompanyUserMobile())) {
            mBookerContact.setText(bdm.getCompanyUserMobile());
            mBookerContact.setVisibility(View.VISIBLE);
            view4.setVisibility(View.VISIBLE);
            txt8.setVisibility(View.VISIBLE);
            txtHeaderbookerinfo.setVisibility(View.VISIBLE);
            view5.setVisibility(View.VISIBLE);
        } else {
            mBookerContact.setVisibility(View.GONE);
            view4.setVisibility(View.GONE);
            txt8.setVisibility(View.GONE);
            txtHeaderbookerinfo.setVisibility(View.GONE);
            view5.setVisibility(View.GONE);
        }
        mPickTime.setText(bdm.getPickUpTime());
        mPickDate.setText(bdm.getPickDate());
        if (!TextUtils.isEmpty(bdm.getDropTime())) {
            mDropTime.setText(bdm.getDropTime());
            mDropTime.setVisibility(View.VISIBLE);
            txt20.setVisibility(View.VISIBLE);
        } else {
            mDropTime.setVisibility(View.GONE);
            txt20.setVisibility(View.GONE);
        }
        if (!TextUtils.isEmpty(bdm.getDropDate())) {
            mDropDate.setText(bdm.getDropDate());
            mDropDate.setVisibility(View.VISIBLE);
            txt21.setVisibility(View.VISIBLE);
        } else {
            mDropDate.setVisibility(View.GONE);
            txt21.setVisibility(View.GONE);
        }
        mPnr.setText(bdm.getPNR());
        mDropAddr.setText(bdm.getDropAdd());
        if (!TextUtils.isEmpty(bdm.getDropLandmark())) {
            mDropLandmark.setText(bdm.getDropLandmark());
            mDropLandmark.setVisibility(View.VISIBLE);
            txt25.setVisibility(View.VISIBLE);
        } else {
            mDropLandmark.setVisibility(View.GONE);
            txt25.setVisibility(View.GONE);
        }
        vehicle_name.setText(bdm.getVehicleName());

        //for Via Recyclerview
        viarecyclerView = (RecyclerView) findViewById(R.id.viarecyclerView);
        viewVia = findViewById(R.id.viewVia);
        viewVia20 = findViewById(R.id.viewVia20);
        txtVia = (TextView) findViewById(R.id.txtVia);
        setRecyclerView();
        // Via points come from the booking's JSON array text. Empty text or the literal "[]" skips
        // parsing, and malformed JSON leaves the array empty; in both cases the via section is
        // hidden.
        JSONArray jsonArraynew = new JSONArray();
        try {
            if ((!TextUtils.isEmpty(bdm.getViaJsonObject())) && (!bdm.getViaJsonObject().equalsIgnoreCase("[]"))) {
                jsonArraynew = new JSONArray(bdm.getViaJsonObject());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        viaList = new ArrayList<>();
        // Each element gives viaCity as the address and viaDate as the date. If either key is
        // missing, the exception is printed and the model is still added with whatever was set.
        for (int i = 0; i < jsonArraynew.length(); i++) {
            ViaAddressModel bmObj = new ViaAddressModel();
            try {
                bmObj.setDropAdd(jsonArraynew.getJSONObject(i).getString("viaCity"));
                bmObj.setDateTime(jsonArraynew.getJSONObject(i).getString("viaDate"));

            } catch (JSONException e) {
                e.printStackTrace();
            }
            viaList.add(bmObj);
        }
        // setRecyclerView already set an adapter over the old list; when there is at least one via
        // point, a new adapter over the parsed list replaces it.
        if (viaList.size() > 0) {
            viewVia.setVisibility(View.VISIBLE);
            viewVia20.setVisibility(View.VISIBLE);
            txtVia.setVisibility(View.VISIBLE);
            viaPointlistAdapter = new ViaPointAdapter(viaList, mContext);
            viarecyclerView.setAdapter(viaPointlistAdapter);
        } else {
            viewVia.setVisibility(View.GONE);
            viewVia20.setVisibility(View.GONE);
            txtVia.setVisibility(View.GONE);
        }

    }

    /**
     * Sets the via list's layout manager, divider and animator. Each call adds another divider
     * decoration; setTextToBooking calls it once.
     */
    private void setRecyclerView() {
        viaPointlistAdapter = new ViaPointAdapter(viaList, mContext);
        viarecyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManagerpt = new LinearLayoutManager(mContext);
        viarecyclerView.setLayoutManager(layoutManagerpt);
        viarecyclerView.addItemDecoration(new DividerItemDecoration(mContext, LinearLayoutManager.HORIZONTAL));
        viarecyclerView.setItemAnimator(new DefaultItemAnimator());
        viarecyclerView.setAdapter(viaPointlistAdapter);

    }

    /**
     * Each tab shows its own layout and hides the other, so exactly one of the two is visible
     * after any tap.
     */
    private void tabLayout() {
        mTabMap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mapLayout.setVisibility(View.VISIBLE);
                bookingLayout.setVisibility(View.GONE);
            }
        });
        mTabBook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mapLayout.setVisibility(View.GONE);
                bookingLayout.setVisibility(View.VISIBLE);
            }
        });
    }


    /**
     * Formats a second count as HH:mm:ss with hours wrapped at 24. For example, 90061 seconds is
     * 25 h 1 min 1 s and formats as 01:01:01.
     */
    public static String convertSecondsToHMmSs(long seconds) {
        long s = seconds % 60;
        long m = (seconds / 60) % 60;
        long h = (seconds / (60 * 60)) % 24;
        return String.format("%02d:%02d:%02d", h, m, s);
    }

    /**
     * Kept in a field so the cancel response handler can dismiss it after a successful cancel.
     */
    public Dialog myDialogCancelTrip;

    /**
     * Shows the reason dialog. The reason must be non-empty and the network available; the cancel
     * button then reads Processing.. and DriverCancelTripServer sends the request with the pnr,
     * driver name and typed reason. Every failure path further down sets the button text back to
     * Cancel.
     */
    private void DriverCancelTrip() {
        myDialogCancelTrip = new Dialog(this);
        myDialogCancelTrip.requestWindowFeature(Window.FEATURE_NO_TITLE);
        myDialogCancelTrip.setContentView(R.layout.booking_cancel_dialogue);
        myDialogCancelTrip.setTitle("Cancel Booking");

        Button btnClose = (Button) myDialogCancelTrip.findViewById(R.id.btn_resendcode);
        Button btnSubmit = (Button) myDialogCancelTrip.findViewById(R.id.btn_submitcode);
        myDialogCancelTrip.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        myDialogCancelTrip.getWindow().setGravity(Gravity.CENTER);

        final EditText edtReason = (EditText) myDialogCancelTrip.findViewById(R.id.txt_VerificationCode);

        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!TextUtils.isEmpty(edtReason.getText().toString())) {
                    try {
                        if (Utils.isNetworkAvailable(mContext)) {
                            btnCancelBooking.setText("Processing..");
                            String message = "Booking Id : " + bdm.getPNR() + " cancelled from driver apps (" + Prefs.getString("DriverName", "") + ")";
                            DriverCancelTripServer(edtReason.getText().toString(),
                                    String.valueOf(bdm.getBookingId()),
                                    String.valueOf(Prefs.getInt("DriverId", 0))
                                    , bdm.getPNR(), message);
                        } else {
                            Toast.makeText(getApplicationContext(), "No internet connection available.", Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception ex) {
                        Toast.makeText(getApplicationContext(), "Please Reload Apps.", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(getApplicationContext(), "Please Enter Reason.", Toast.LENGTH_SHORT).show();
                }
            }
        });

        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                myDialogCancelTrip.dismiss();
            }
        });

        myDialogCancelTrip.setCancelable(false);
        myDialogCancelTrip.setTitle("Please Confirm Email Id");
        myDialogCancelTrip.show();
    }

    /**
     * Checks the network again, since it can drop after the dialog's own check, then posts the
     * parameters built by getDriverCancelTripServer. Any exception on the way shows a toast and
     * resets the button text.
     */
    public void DriverCancelTripServer(String CancelReason, String BookingId, String DriverId, String Pnr, String message) {
        try {
            if (Utils.isNetworkAvailable(mContext)) {
                CallDriverCancelTripServerApi(getDriverCancelTripServer(Utils.domainName(mContext), String.valueOf(Utils.orgIdSharedPreferences(mContext)), DriverId, BookingId, CancelReason, message)
                        , "https://api.taxidispatch.example/driver/DriverCancelBooking", "DriverCancelBooking");
            } else {
                Toast.makeText(getApplicationContext(), "No Internet connection available.", Toast.LENGTH_SHORT).show();
                btnCancelBooking.setText("Cancel");
            }
        } catch (Exception ex) {
            Toast.makeText(getApplicationContext(), "Please Reload Apps.", Toast.LENGTH_SHORT).show();
            btnCancelBooking.setText("Cancel");
        }
    }

    /**
     * Builds the cancel form. Reason joins the generated message and the driver's typed text with
     * an HTML line break, as message<br>reason.
     */
    private Map<String, String> getDriverCancelTripServer(String DomainName, String OrgId, String DriverId,
                                                          String BookingId, String CancelReason, String message) {
        Map<String, String> params = new HashMap<String, String>();
        try {
            params.put("DomainName", DomainName);
            params.put("OrgId", OrgId);
            params.put("DriverId", DriverId);
            params.put("BookingId", BookingId);
            params.put("Reason", message + "<br>" + CancelReason);
            return params;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Each call builds its own request queue with a 1 MB disk cache in the app cache directory and
     * an HttpURLConnection stack, starts it, and stops it in both the success and error listeners.
     * The request is a JSON POST of params. The retry policy applied is a 20000 ms timeout with no
     * retries, so a single failure reaches the error listener.
     */
    public void CallDriverCancelTripServerApi(Map<String, String> params, String URL, final String Tag) {
        // Instantiate the cache
        final RequestQueue mRequestQueue;
        Cache cache = new DiskBasedCache(mContext.getCacheDir(), 1024 * 1024); // 1MB cap

        // Set up the network to use HttpURLConnection as the HTTP client.
        Network network = new BasicNetwork(new HurlStack());
        // Instantiate the RequestQueue with the cache and network.
        mRequestQueue = new RequestQueue(cache, network);

        // Start the queue
        mRequestQueue.start();
        int socketTimeout = 30000;// 30 seconds
        DefaultRetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 1, 1f);

        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST, URL, new JSONObject(params),
                new com.android.volley.Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonObject) {
                        mRequestQueue.stop();
                        try {
                            if (jsonObject != null) {
                                // Only the first element of the Cargo array is read. Status "1"
                                // dismisses the reason dialog and runs broadcastCancelBooking; any
                                // other status shows the server's Message. A missing key throws
                                // JSONException, which the catch below turns into the reload
                                // toast.
                                JSONArray jsonArray = jsonObject.getJSONArray("Cargo");
                                JSONObject jb = jsonArray.getJSONObject(0);
                                String status = jb.getString("Status");
                                String message = jb.getString("Message");
                                if (status.equalsIgnoreCase("1")) {
                                    if (myDialogCancelTrip != null) {
                                        myDialogCancelTrip.dismiss();
                                    }
                                    broadcastCancelBooking(String.valueOf(bdm.getBookingId()), bdm.getPNR());
                                } else {
                                    Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                                    btnCancelBooking.setText("Cancel");
                                }
                            } else {
                                Toast.makeText(getApplicationContext(), "Please Reload Apps.", Toast.LENGTH_SHORT).show();
                                btnCancelBooking.setText("Cancel");
                            }
                        } catch (Exception ex) {
                            Toast.makeText(getApplicationContext(), "Please Reload Apps.", Toast.LENGTH_SHORT).show();
                            btnCancelBooking.setText("Cancel");
                        }
                    }
                }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                mRequestQueue.stop();
                Toast.makeText(getApplicationContext(), "Please Reload Apps.", Toast.LENGTH_SHORT).show();
                btnCancelBooking.setText("Cancel");
            }
        });
        DefaultRetryPolicy retryPolicy = new DefaultRetryPolicy(20000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        jsonObjReq.setRetryPolicy(retryPolicy);
        mRequestQueue.add(jsonObjReq);
    }

    /**
     * Completes a successful cancel. It reloads the booking by id, opens UserDashboard with cancel
     * extras, and clears local booking state. The extras take the stored running id and pnr first
     * and fall back to the reloaded booking's values only when those keys are absent. A null or
     * blank id only resets the button text. A non-numeric id makes parseInt throw, and the
     * response handler's catch turns that into the reload toast.
     */
    public void broadcastCancelBooking(String BookingId, String Pnr) {
        if (BookingId != null) {
            if (!BookingId.trim().equalsIgnoreCase("")) {
                bdm = new BookingDataModel();
                BookingLocalDao bld = new BookingLocalDao(mContext);
                bdm = bld.getBooking(Integer.parseInt(BookingId));
                Intent intent = new Intent(getApplicationContext(), UserDashboard.class);
                intent.putExtra("NotifyCancelBookingId", String.valueOf(Prefs.getInt("RunningBookingId", bdm.getBookingId())));
                intent.putExtra("NotifyCanclePnr", Prefs.getString("RunningBookingPNR", bdm.getPNR()));
                if (bdm.getPickupAdd() != null) {
                    intent.putExtra("NotifyCanclePickupAddress", bdm.getPickupAdd());
                } else {
                    intent.putExtra("NotifyCanclePickupAddress", "");
                }
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);

                // The local clear runs after UserDashboard has been started and uses the same
                // stored-id-first rule as the extras.
                _objBookingClosing.ClearBookingCancelOrClose(mContext, Prefs.getInt("RunningBookingId", bdm.getBookingId()), true, true, true);
                btnCancelBooking.setText("Cancel");
            } else {
                btnCancelBooking.setText("Cancel");
            }
        } else {
            btnCancelBooking.setText("Cancel");
        }
    }

    /**
     * Both are read from Prefs in onCreate; RunningBookingStatus drives the initial button switch
     * there.
     */
    int RunningBookingId = 0;
    int RunningBookingStatus = 0;

    /**
     * Wires the three trip buttons. Each checks that location is enabled, asks for confirmation
     * and, on yes, moves the stored status forward: 2 at pickup, 3 with guest (possibly after the
     * OTP), and finish leads through finishJaurnay to 4. Any exception in a handler shows the GPS
     * toast, whatever its cause.
     */
    private void pickupDrpFnsBtn() {
        btnAtPickup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    if (Utils.isLocationEnabled(getApplicationContext())) {
                        final Dialog dialog = new Dialog(LocationDashboard.this);
                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        dialog.setContentView(R.layout.custom_dialog_box);
                        Button accept = (Button) dialog.findViewById(R.id.accept);
                        Button no = (Button) dialog.findViewById(R.id.no);
                        TextView tv = (TextView) dialog.findViewById(R.id.text_msg);
                        tv.setText("Are You Sure ?");
                        accept.setText("Yes");
                        accept.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Status 2 is stored and sent before the waiting calculation, so a
                                // later date-parse failure leaves it in place.
                                currentUpdate(2, true);
                                btnWithGuest.setVisibility(View.VISIBLE);
                                btnAtPickup.setVisibility(View.GONE);

                                // minutesToPickup is pickup time minus now, in whole minutes, from
                                // text in dd/MM/yyyy HH:mm. For example, now 10:00 and pickup
                                // 10:12 give 12, and pickup 09:55 gives -5, the late branch.
                                String date_time_str = Utils.getDDMMYYKKMMDate();
                                try {
                                    int minutesToPickup = minutesDiff(GetItemDate(date_time_str), GetItemDate(bdm.getPickDate()
                                            + " " + bdm.getPickUpTime()));

                                    // On a late arrival the waiting start is stored as 0, along
                                    // with the other waiting keys cleared.
                                    if (minutesToPickup < 0) {
                                        Prefs.putInt("RunningIsWaiting", 0);
                                        Prefs.putLong("RunningWaitingDateTimeStart", 0);
                                        Prefs.putInt("RunningIsWaitingMode", 0);
                                        Prefs.putLong("RunningWaitingLastDateTime", 0);
                                        Toast.makeText(mContext, "You are late waiting time start on board.", Toast.LENGTH_LONG).show();
                                    } else {
                                        // The value stored is the time in ms at which waiting
                                        // starts: now plus the minutes left until pickup plus the
                                        // grace minutes. For example, 12 minutes early with grace
                                        // "5" starts waiting 17 minutes from now. A non-numeric
                                        // grace string throws NumberFormatException here. That
                                        // exception is caught by the outer "GPS not enable."
                                        // handler, not by the ParseException catch.
                                        long _waitingStart = System.currentTimeMillis() + (minutesToPickup + Integer.parseInt(bdm.getGrace())) * 60 * 1000L;
                                        // RunningIsWaiting stays 0 here; only the with-guest step
                                        // sets it to 1.
                                        Prefs.putInt("RunningIsWaiting", 0);
                                        Prefs.putLong("RunningWaitingDateTimeStart", _waitingStart);
                                        Prefs.putInt("RunningIsWaitingMode", 0);
                                        Prefs.putLong("RunningWaitingLastDateTime", 0);
                                    }
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                }
                                dialog.dismiss();
                            }
                        });
                        no.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                            }
                        });
                        dialog.show();
                    } else {
                        Toast.makeText(mContext, "GPS not enable.", Toast.LENGTH_LONG).show();
                    }
                } catch (Exception ex) {
                    Toast.makeText(mContext, "GPS not enable.", Toast.LENGTH_LONG).show();
                }
            }

        });
        btnWithGuest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    if (Utils.isLocationEnabled(getApplicationContext())) {
                        final Dialog dialog = new Dialog(LocationDashboard.this);
                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        dialog.setContentView(R.layout.custom_dialog_box);
                        Button accept = (Button) dialog.findViewById(R.id.accept);
                        Button no = (Button) dialog.findViewById(R.id.no);
                        TextView tv = (TextView) dialog.findViewById(R.id.text_msg);
                        tv.setText("Are You Sure ?");
                        accept.setText("Yes");
                        accept.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The map is cleared before the next step, and nothing in this
                                // handler draws the markers again.
                                if (mMap != null) {
                                    mMap.clear();
                                }
                                dialog.dismiss();
                                // When a code is required, status 3 is recorded only after
                                // JourneyCodeVerify matches; otherwise it is recorded at once.
                                // Both paths set RunningIsWaiting to 1 and clear the waiting start
                                // and last times.
                                if (isCodeRequired == 1) {
                                    JourneyCodeVerify();
                                } else {
                                    currentUpdate(3, true);
                                    btnAtPickup.setVisibility(View.GONE);
                                    btnWithGuest.setVisibility(View.GONE);
                                    btnCancelBooking.setVisibility(View.INVISIBLE);
                                    btnFinishJourney.setVisibility(View.VISIBLE);
                                    Prefs.putInt("RunningIsWaiting", 1);
                                    Prefs.putLong("RunningWaitingDateTimeStart", 0);
                                    Prefs.putInt("RunningIsWaitingMode", 0);
                                    Prefs.putLong("RunningWaitingLastDateTime", 0);
                                    // Track mode 1 asks for the odometer start reading; other
                                    // modes show the welcome message, which a Timer closes after
                                    // 5000 ms if the driver has not.
                                    if (bdm.getTrackMode() == 1) {
                                        startJournyDialog();
                                    } else {
                                        String msg = getResources().getString(R.string.welcomMsg);
                                        AlertDialog.Builder builder = new AlertDialog.Builder(LocationDashboard.this)
                                                .setTitle(msg);
                                        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        });
                                        final AlertDialog alert = builder.create();
                                        alert.show();
                                        // The Timer cancels itself after its single dismiss, so
                                        // its thread ends.
                                        final Timer timer = new Timer();
                                        timer.schedule(new TimerTask() {

                                            public void run() {
                                                alert.dismiss();
                                                timer.cancel();
                                            }

                                        }, 5000);
                                    }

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
                    } else {
                        Toast.makeText(mContext, "GPS not enable.", Toast.LENGTH_LONG).show();
                    }
                } catch (Exception ex) {
                    Toast.makeText(mContext, "GPS not enable.", Toast.LENGTH_LONG).show();
                }
            }
        });

        btnFinishJourney.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    if (Utils.isLocationEnabled(getApplicationContext())) {
                        // Track mode 1 asks for the closing odometer reading, prefilled with start
                        // plus tracked distance; other modes store that sum as the end reading
                        // without asking. For example, start 1500 and tracked 42.5 prefill 1542.5.
                        if (bdm.getTrackMode() == 1) {
                            final Dialog myDialog = new Dialog(LocationDashboard.this);
                            myDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                            myDialog.setContentView(R.layout.forgot_password_custom_dialog);
                            Button btnSubmit = (Button) myDialog.findViewById(R.id.btn_submitforgotpassword);
                            myDialog.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
                            myDialog.getWindow().setGravity(Gravity.CENTER);

                            // reload the running booking from local storage
                            int runningBookingId = bdm.getBookingId();
                            bld = new BookingLocalDao(mContext);
                            bdm = new BookingDataModel();
                            bdm = bld.getBooking(runningBookingId);
                            final EditText edtKMDailog = (EditText) myDialog.findViewById(R.id.edt_emailida);

                            final TextView txtStartKm = (TextView) myDialog.findViewById(R.id.tvStartKm);
                            double RunningStartKm = Prefs.getDouble("RunningStartKm", 0.0);
                            double RunningTotalKm = Prefs.getDouble("RunningTotalKm", 0.0);
                            txtStartKm.setText("Start km:-" + RunningStartKm);
                            double calculateEndKm = RunningStartKm + RunningTotalKm;
                            // setSelection puts the cursor after the prefilled text; any failure
                            // is ignored and leaves the field as it is.
                            try {
                                edtKMDailog.setText(String.valueOf(calculateEndKm));
                                edtKMDailog.setSelection(edtKMDailog.getText().length());
                            } catch (Exception ex) {
                            }
                            btnSubmit.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (!edtKMDailog.getText().toString().equalsIgnoreCase("")) {
                                        Double _startKm = Prefs.getDouble("RunningStartKm", 0.0);
                                        Double _closeKm;
                                        try {
                                            _closeKm = Double.parseDouble(edtKMDailog.getText().toString());
                                        } catch (NumberFormatException ex) {
                                            Toast.makeText(mContext, "Please enter closing km.", Toast.LENGTH_LONG).show();
                                            return;
                                        }
                                        Double _totalKm = Prefs.getDouble("RunningTotalKm", 0.0);
                                        // Closing km must be strictly greater than start km, and
                                        // the trip distance may be at most 20000. For example,
                                        // start 1500 and close 1620 stores a total of 120. A
                                        // non-numeric entry is asked for again, as an empty one is.
                                        if (_closeKm > _startKm) {
                                            double _sumKm = _closeKm - _startKm;
                                            if (_sumKm <= 20000) {
                                                // RunningTotalKm is overwritten with the typed
                                                // difference, so the fare screen receives the
                                                // odometer figure rather than the tracked distance.
                                                Prefs.putDouble("RunningTotalKm", _closeKm - _startKm);
                                                Prefs.putDouble("RunningEndKm", _closeKm);
                                                myDialog.dismiss();
                                                finishJaurnay();
                                            } else {
                                                Toast.makeText(mContext, "Total km should not be greater than 20000 km.", Toast.LENGTH_LONG).show();
                                            }
                                        } else {
                                            Toast.makeText(mContext, "Please enter closing km more than starting km.", Toast.LENGTH_LONG).show();
                                        }
                                    } else {
                                        Toast.makeText(mContext, "Please enter closing km.", Toast.LENGTH_LONG).show();
                                    }
                                }
                            });
                            // Unlike the start-km and OTP dialogs, this one can be cancelled;
                            // doing so leaves the trip at status 3.
                            myDialog.setCancelable(true);
                            myDialog.setTitle("Please Confirm Email Id");
                            myDialog.show();
                        } else {
                            double RunningStartKm = Prefs.getDouble("RunningStartKm", 0.0);
                            double RunningTotalKm = Prefs.getDouble("RunningTotalKm", 0.0);
                            double calculateEndKm = RunningStartKm + RunningTotalKm;
                            Prefs.putDouble("RunningEndKm", calculateEndKm);
                            finishJaurnay();
                        }
                    } else {
                        Toast.makeText(mContext, "GPS not enable.", Toast.LENGTH_LONG).show();
                    }
                } catch (Exception ex) {
                    Toast.makeText(mContext, "GPS not enable.", Toast.LENGTH_LONG).show();
                }
            }

        });
    }

    /**
     * Asks for the odometer start reading after status 3, then shows the welcome alert that a
     * Timer closes after 5000 ms. The dialog cannot be dismissed without submitting.
     */
    private void startJournyDialog() {
        final Dialog myDialog = new Dialog(LocationDashboard.this);
        myDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        myDialog.setContentView(R.layout.start_km_dialog);
        myDialog.setTitle("Travel Smmary");

        Button btnSubmit = (Button) myDialog.findViewById(R.id.btn_submitforgotpassword);
        myDialog.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        myDialog.getWindow().setGravity(Gravity.CENTER);
        final EditText edtKMDailog = (EditText) myDialog.findViewById(R.id.edt_emailida);
        final EditText edtNightKm = (EditText) myDialog.findViewById(R.id.edt_nghtKm);
        TextView txtKM = (TextView) myDialog.findViewById(R.id.tvStartKm);

        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The start reading goes both to Prefs, where the finish handler reads it, and to
                // the local booking row keyed by the running id.
                LocationData ld = new LocationData(mContext);
                if (TextUtils.isEmpty(edtKMDailog.getText().toString())) {
                    edtKMDailog.setText("0");
                    Prefs.putDouble("RunningStartKm", 0);
                    ld.updateStartKm("0", String.valueOf(Prefs.getInt("RunningBookingId", bdm.getBookingId())));
                } else {
                    // The reading is parsed as the closing km is, so a decimal such as "1500.5"
                    // is kept. An empty field is treated as a start reading of 0 and is also
                    // persisted to the local row.
                    Prefs.putDouble("RunningStartKm", Double.parseDouble(edtKMDailog.getText().toString()));
                    ld.updateStartKm(edtKMDailog.getText().toString(), String.valueOf(Prefs.getInt("RunningBookingId", bdm.getBookingId())));
                }
                myDialog.dismiss();
                String msg = getResources().getString(R.string.welcomMsg);
                AlertDialog.Builder builder =
                        new AlertDialog.Builder(LocationDashboard.this)
                                .setTitle(msg);
                builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                final AlertDialog alert = builder.create();
                alert.show();
                final Timer timer = new Timer();
                timer.schedule(new TimerTask() {
                    public void run() {
                        alert.dismiss();
                        timer.cancel();
                    }

                }, 5000);
            }
        });
        myDialog.setCancelable(false);
        myDialog.setTitle("Please Confirm Email Id");
        myDialog.show();
    }

    /**
     * Asks for the trip OTP before the journey starts. A match records status 3 and the same
     * waiting state as the no-code path, switches the buttons to finish, and continues with the
     * start-km dialog or the welcome alert according to track mode. A mismatch or empty entry
     * keeps the dialog open and shows a toast.
     */
    private void JourneyCodeVerify() {
        final Dialog myDialog = new Dialog(LocationDashboard.this);
        myDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        myDialog.setContentView(R.layout.verify_code_dialogue);
        myDialog.setTitle("Verify OTP Code");
        Button btnResend = (Button) myDialog.findViewById(R.id.btn_resendcode);
        Button btnSubmit = (Button) myDialog.findViewById(R.id.btn_submitcode);
        myDialog.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        myDialog.getWindow().setGravity(Gravity.CENTER);
        final EditText edtOtpCode = (EditText) myDialog.findViewById(R.id.txt_VerificationCode);

        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!TextUtils.isEmpty(edtOtpCode.getText().toString())) {
                    if (edtOtpCode.getText().toString().equals(verificationCode)) {
                        myDialog.dismiss();
                        currentUpdate(3, true);
                        Prefs.putInt("RunningIsWaiting", 1);
                        Prefs.putLong("RunningWaitingDateTimeStart", 0);
                        Prefs.putInt("RunningIsWaitingMode", 0);
                        Prefs.putLong("RunningWaitingLastDateTime", 0);

                        btnAtPickup.setVisibility(View.GONE);
                        btnWithGuest.setVisibility(View.GONE);
                        btnCancelBooking.setVisibility(View.INVISIBLE);
                        btnFinishJourney.setVisibility(View.VISIBLE);
                        if (mToast != null) {
                            mToast.cancel();
                            tts.stop();
                        }
                        if (bdm.getTrackMode() == 1) {
                            startJournyDialog();
                        } else {
                            String msg = getResources().getString(R.string.welcomMsg);
                            AlertDialog.Builder builder = new AlertDialog.Builder(LocationDashboard.this)
                                    .setTitle(msg);
                            builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            final AlertDialog alert = builder.create();
                            alert.show();
                            final Timer timer = new Timer();
                            timer.schedule(new TimerTask() {
                                public void run() {
                                    alert.dismiss();
                                    timer.cancel();
                                }

                            }, 5000);
                        }
                    } else {
                        Toast.makeText(getApplicationContext(), "Sorry OTP Code Not Match!", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(getApplicationContext(), "Please Enter OTP Code.", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Resend asks for confirmation, then enforces a 5-second gap counted in whole seconds from
        // lastOTPResend. For example, 3 seconds after the last attempt the toast says retry after
        // 2 Secs, and at 5 or more the request goes out. With no network, pressing Yes sends
        // nothing.
        btnResend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder =
                        new AlertDialog.Builder(LocationDashboard.this)
                                .setMessage("Booking Id : " + bdm.getPNR());
                builder.setTitle("RESEND OTP CODE");
                builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        String[] param = new String[]{
                                String.valueOf(bdm.getBookingId()), bdm.getVerificationCode()
                        };
                        if (Utils.isNetworkAvailable(mContext)) {
                            long difference = (System.currentTimeMillis() - lastOTPResend) / 1000;
                            long waitingTime = 5 - difference;
                            if (difference >= 5) {
                                dialog.dismiss();
                                FunOtpResend(String.valueOf(bdm.getBookingId()), bdm.getVerificationCode());
                            } else {
                                dialog.dismiss();
                                Toast.makeText(LocationDashboard.this, "Please retry after " + waitingTime + " Secs.", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                });
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.setCancelable(false);
                final AlertDialog alert = builder.create();
                alert.show();
            }
        });
        myDialog.setCancelable(false);
        myDialog.setTitle("Please Confirm Email Id");
        myDialog.show();
    }

    /**
     * Builds a GET URL carrying org id, driver id, booking id and OTP in the query string, with
     * mobileno left empty; any exception while building it is swallowed.
     */
    public void FunOtpResend(String BookingId, String OtpCode) {
        try {
            String url = "https://api.taxidispatch.example/driver/ResendOtpCode?";
            url += "orgid=" + String.valueOf(Utils.orgIdSharedPreferences(LocationDashboard.this));
            url += "&driverid=" + Prefs.getInt("DriverId", 0);
            url += "&bookingid=" + BookingId;
            url += "&otpcode=" + OtpCode;
            url += "&mobileno=";
            Map<String, String> params = new HashMap<String, String>();
            params.put("DomainName", Utils.domainName(mContext));

            CallApiFunOtpResend(params, url, "FunOtpResend");
        } catch (Exception ex) {
        }
    }

    /**
     * Uses a default Volley queue and stops it in both listeners. Success and error both restart
     * the 5-second resend gap, and the response body is not inspected.
     */
    public void CallApiFunOtpResend(Map<String, String> params, String URL, final String Tag) {
        final RequestQueue queue = Volley.newRequestQueue(this);
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.GET, URL, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        queue.stop();
                        lastOTPResend = System.currentTimeMillis();
                        Toast.makeText(LocationDashboard.this, "OTP Code resent successfully.", Toast.LENGTH_SHORT).show();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                queue.stop();
                lastOTPResend = System.currentTimeMillis();
                Toast.makeText(LocationDashboard.this, "Error in OTP Code sms sent.", Toast.LENGTH_SHORT).show();
            }
        });
        queue.add(jsonObjReq);
    }

    /**
     * Final confirmation before closing the trip. On yes, end km, total waiting and end time are
     * written to the local booking row first, so these writes happen even if location then turns
     * out to be off. With location on, status 4 is stored and recorded without a server status
     * update, DriverStatus is then set to 11, and TotalFare opens with the stored total km and
     * IsClose 1 while this screen finishes.
     */
    private void finishJaurnay() {
        final Dialog dialog = new Dialog(LocationDashboard.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.custom_dialog_box);
        Button accept = (Button) dialog.findViewById(R.id.accept);
        Button no = (Button) dialog.findViewById(R.id.no);
        TextView tv = (TextView) dialog.findViewById(R.id.text_msg);
        tv.setText("Are You Sure ?");
        accept.setText("Yes");
        accept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mMap != null) {
                    mMap.clear();
                }
                String dateAccept = Utils.getDDMMYYHHMMSSDate();
                LocationData ld = new LocationData(mContext);
                ld.updateEndKm(String.valueOf(Prefs.getDouble("RunningEndKm", 0)), String.valueOf(Prefs.getInt("RunningBookingId", bdm.getBookingId())),
                        String.valueOf(Prefs.getLong("RunningTotalWaiting", 0)));
                ld.updateJaurnayEndTime(dateAccept, String.valueOf(Prefs.getInt("RunningBookingId", bdm.getBookingId())));
                if (Utils.isLocationEnabled(getApplicationContext())) {

                    // The age of the last stored position is only logged, in seconds; for example
                    // 45 when it was saved 45000 ms ago.
                    if (Prefs.getLong("RunningLastLocDateTime", 0) > 0) {
                        long _seccnt = ((System.currentTimeMillis() - Prefs.getLong("RunningLastLocDateTime", 0)) / 1000);
                        Log.d("LocationDashboard", "Last Lat Lng Date : " + _seccnt);
                    }

                    btnAtPickup.setVisibility(View.GONE);
                    btnFinishJourney.setVisibility(View.GONE);
                    // currentUpdate writes DriverStatus 4, so the 11 written next must come after
                    // it to stick.
                    currentUpdate(4, false);
                    Prefs.putInt("DriverStatus", 11);
                    Prefs.putInt("RunningBookingStatus", 4);
                    Prefs.putLong("RunningBookingEndDate", System.currentTimeMillis());
                    Prefs.putInt("RunningBookingClosePage", 1);
                    Intent intent = new Intent(LocationDashboard.this, TotalFare.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    intent.putExtra("TotalKm", Prefs.getDouble("RunningTotalKm", 0.0));
                    intent.putExtra("IsClose", 1);
                    startActivity(intent);
                    finish();
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                } else {
                    // With location off the dialog closes and the status stays 3, while the local
                    // end km and end time written above remain.
                    dialog.dismiss();
                    Toast.makeText(getApplicationContext(), "Turn On your GPS", Toast.LENGTH_LONG).show();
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

    /**
     * Saves one tracking row for the running booking and returns its local id, or 0. Nothing is
     * saved when no booking is running or the stored status is outside 1 to 4; for example, status
     * 5 returns 0. The row carries the current stored status as its journey status and a start km
     * of 0.
     */
    public int SaveRunningBookingLocation(String lat, String lng, String dist, String creationdate, int issync,
                                          String Speed, String Accuracy, String Altitude, String Bearing, String Extra, String Provider, String provideTime) {
        int bnkId = 0;
        if (Prefs.getInt("RunningBookingId", 0) > 0) {
            if ((Prefs.getInt("RunningBookingStatus", 0) <= 0) || (Prefs.getInt("RunningBookingStatus", 0) > 4)) {
                return bnkId;
            } else {
                LocationModel lm = new LocationModel();
                lm.setLat(lat);
                lm.setLng(lng);
                lm.setDist(dist);
                lm.setCreationDate(creationdate);
                lm.setIsSync(issync);
                lm.setSpeed(Speed);
                lm.setAccuracy(Accuracy);
                lm.setAltitude(Altitude);
                lm.setBearing(Bearing);
                lm.setExtra(Extra);
                lm.setProvider(Provider);
                lm.setJourneyStatus(String.valueOf(Prefs.getInt("RunningBookingStatus", 1)));
                lm.setTime(provideTime);
                // The booking id is stored as a decimal string of the preference value.
                lm.setBookingID(String.valueOf(Prefs.getInt("RunningBookingId", 0)));
                lm.setStartKM(String.valueOf(0));
                bnkId = ld.saveTrackingLocation(lm);
            }
        }
        return bnkId;
    }

    /**
     * Like currentUpdate but without writing the status. It proceeds only when the stored status
     * equals status, or when none is stored, since the default then equals status. It then gets a
     * position, saves a Manual row, and pushes the position to the server if asked.
     */
    public void currentUpdateFirstTimes(int status, boolean isStatusUpdateServer) {
        if (status == Prefs.getInt("RunningBookingStatus", status)) {
            double mLatitude = 0.0, mLongitude = 0.0;
            try {
                // The position comes from the facade. If the facade returns null or throws, the
                // stored dashboard location is used when its timestamp is at most 30000 ms old.
                // With no timestamp stored the default is now, so the age is about 0 and the
                // stored coordinates are used; those default to 0 and then fail the check below.
                BackgroundLocation mLocation = facade.getCurrentLocation(2000, 10000, true);
                if (mLocation != null) {
                    mLatitude = mLocation.getLatitude();
                    mLongitude = mLocation.getLongitude();
                } else {
                    if (System.currentTimeMillis() - Prefs.getLong("DashboardLastLocDateTime", System.currentTimeMillis()) <= 30000) {
                        mLatitude = Prefs.getDouble("DashboardLastLocLat", 0.0);
                        mLongitude = Prefs.getDouble("DashboardLastLocLng", 0.0);
                    }
                }
            } catch (Exception ex) {
                if (System.currentTimeMillis() - Prefs.getLong("DashboardLastLocDateTime", System.currentTimeMillis()) <= 30000) {
                    mLatitude = Prefs.getDouble("DashboardLastLocLat", 0.0);
                    mLongitude = Prefs.getDouble("DashboardLastLocLng", 0.0);
                }
            }

            // A position counts only when both coordinates are strictly above 0; otherwise nothing
            // is saved or sent.
            if ((mLatitude > 0) && (mLongitude > 0)) {
                IsDriverStatusUpdate = isStatusUpdateServer;
                String currentDateandTime = Utils.getTrackingDate();
                Log.d("BookingLocation", "currentUpdateFirstTimes : " + currentDateandTime);
                // The row is saved with distance and sensor fields "0", sync flag 0 and provider
                // Manual; its id is kept in RunningBookingAppsId only when positive.
                int APPS_ID = SaveRunningBookingLocation(String.valueOf(mLatitude), String.valueOf(mLongitude), "0", currentDateandTime, 0, "0", "0", "0", "0", "0", "Manual", String.valueOf(System.currentTimeMillis()));
                Log.d("LocationChanged", "Periodic Save Response AppsIs : " + APPS_ID);
                if (APPS_ID > 0) {
                    Prefs.putInt("RunningBookingAppsId", APPS_ID);
                    Log.d("LocationChanged", "save currentDateandTime : " + currentDateandTime);
                } else {
                    Log.d("LocationChanged", "not save currentDateandTime : " + currentDateandTime);
                }

                if (IsDriverStatusUpdate == true) {
                    try {
                        if ((mLatitude > 0) && (mLongitude > 0)) {
                            if (Utils.isNetworkAvailable(mContext)) {
                                _driveLocUpdate.SendDriverLocationToServer(mContext, Prefs.getInt("RunningBookingId", 0),
                                        Prefs.getInt("DriverId", 0), Prefs.getString("DriverName", ""), Utils.getDeviceId(mContext), Prefs.getInt("DriverStatus", 0), mLatitude, mLongitude, "1");
                            } else {
                                Toast.makeText(getApplicationContext(), "No Internet connection available.", Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Log.d("LocationDashboard", "Driver Location zero");
                        }
                    } catch (Exception ex) {
                        Log.d("LocationDashboard", "Driver currentUpdate Error ." + ex.toString());
                    }
                }
            }
        }
    }

    /**
     * Stores status under both RunningBookingStatus and DriverStatus first, so the status change
     * stands even when no position is found. It then runs the same position, save and send steps
     * as currentUpdateFirstTimes. Because the status is written first, SaveRunningBookingLocation
     * sees the new value, so rows are saved for statuses 1 to 4.
     */
    public void currentUpdate(int status, boolean isStatusUpdateServer) {
        IsDriverStatusUpdate = isStatusUpdateServer;
        Prefs.putInt("RunningBookingStatus", status);
        Prefs.putInt("DriverStatus", status);

        double mLatitude = 0.0, mLongitude = 0.0;

        String currentDateandTime = Utils.getTrackingDate();
        Log.d("BookingLocation", "currentDateandTime : " + currentDateandTime);
        try {
            // Same position fallback as currentUpdateFirstTimes: the facade first, then a stored
            // location no older than 30000 ms.
            BackgroundLocation mLocation = facade.getCurrentLocation(2000, 10000, true);
            if (mLocation != null) {
                mLatitude = mLocation.getLatitude();
                mLongitude = mLocation.getLongitude();
            } else {
                if (System.currentTimeMillis() - Prefs.getLong("DashboardLastLocDateTime", System.currentTimeMillis()) <= 30000) {
                    mLatitude = Prefs.getDouble("DashboardLastLocLat", 0.0);
                    mLongitude = Prefs.getDouble("DashboardLastLocLng", 0.0);
                }
            }
        } catch (Exception ex) {
            if (System.currentTimeMillis() - Prefs.getLong("DashboardLastLocDateTime", System.currentTimeMillis()) <= 30000) {
                mLatitude = Prefs.getDouble("DashboardLastLocLat", 0.0);
                mLongitude = Prefs.getDouble("DashboardLastLocLng", 0.0);
            }
        }

        if ((mLatitude > 0) && (mLongitude > 0)) {
            int APPS_ID = SaveRunningBookingLocation(String.valueOf(mLatitude), String.valueOf(mLongitude), "0", currentDateandTime, 0, "0", "0", "0", "0", "0", "Manual", String.valueOf(System.currentTimeMillis()));
            Log.d("LocationChanged", "Periodic Save Response AppsIs : " + APPS_ID);
            if (APPS_ID > 0) {
                Prefs.putInt("RunningBookingAppsId", APPS_ID);
                Log.d("LocationChanged", "save currentDateandTime : " + currentDateandTime);
            } else {
                Log.d("LocationChanged", "not save currentDateandTime : " + currentDateandTime);
            }

            if (IsDriverStatusUpdate == true) {
                try {
                    if ((mLatitude > 0) && (mLongitude > 0)) {
                        if (Utils.isNetworkAvailable(mContext)) {
                            // The server receives the running id, driver id and name, device id,
                            // the DriverStatus just written, and the position. Without a network a
                            // toast is shown and only this send is skipped; the local row is
                            // already saved.
                            _driveLocUpdate.SendDriverLocationToServer(mContext, Prefs.getInt("RunningBookingId", 0),
                                    Prefs.getInt("DriverId", 0), Prefs.getString("DriverName", ""), Utils.getDeviceId(mContext), Prefs.getInt("DriverStatus", 0), mLatitude, mLongitude, "1");
                        } else {
                            Toast.makeText(getApplicationContext(), "No Internet connection available.", Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Log.d("LocationDashboard", "Driver Location zero");
                    }
                } catch (Exception ex) {
                    Log.d("LocationDashboard", "Driver currentUpdate Error ." + ex.toString());
                }
            }
        }
    }

    /**
     * Parses day/month/year hours:minutes text in the default time zone. The catch is for
     * android.net.ParseException, so a malformed string throws java.text.ParseException to the
     * caller.
     */
    public Date GetItemDate(String stringDate) throws ParseException {
        Calendar mCalendar = Calendar.getInstance(TimeZone.getDefault());
        SimpleDateFormat mSDF = new SimpleDateFormat("dd/MM/yyyy HH:mm");
        mSDF.setCalendar(mCalendar);
        Date date = null;
        try {
            date = mSDF.parse(stringDate);
        } catch (android.net.ParseException e) {
            e.printStackTrace();
        }
        return date;
    }

    /**
     * Returns laterDate minus earlierDate in whole minutes, with each time first truncated to
     * minutes since the epoch; a null for either date gives 0. Dates parsed from minute-precision
     * text differ by exact minutes, so 10:00 to 09:55 gives -5.
     */
    public int minutesDiff(Date earlierDate, Date laterDate) {
        if (earlierDate == null || laterDate == null)
            return 0;
        return (int) ((laterDate.getTime() / 60000) - (earlierDate.getTime() / 60000));
    }

    /**
     * Speech setup callback for the TextToSpeech built in onCreate. It sets the device locale and
     * only logs when that language is missing or unsupported.
     */
    @Override
    public void onInit(int status) {
        try {
            if (status == TextToSpeech.SUCCESS) {

                int result = tts.setLanguage(Locale.getDefault());

                if (result == TextToSpeech.LANG_MISSING_DATA
                        || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                    Log.i("TTS", "Language is not supported");
                }

            } else {
                Log.i("TTS", "Initilization Failed");
            }
        } catch (Exception ex) {

        }
    }

    /**
     * Speaks a message and replaces anything already queued; API 21 and above use the
     * four-argument speak. Errors, including a null tts, are ignored.
     */
    @SuppressWarnings("deprecation")
    @SuppressLint("NewApi")
    private void speakOut(String message) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                tts.speak(message, TextToSpeech.QUEUE_FLUSH, null, null);
            } else {
                tts.speak(message, TextToSpeech.QUEUE_FLUSH, null);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Sets up the map once; a second call keeps the first map. It configures the map controls,
     * moves the camera to a last-known position or, without one, to the pickup point at zoom 18,
     * then draws the markers and wires the trip buttons, booking text and tabs. Those listeners
     * exist only after this method reaches its end.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        if (this.mMap != null) {
            return;
        }
        this.mMap = googleMap;
        mMap.getUiSettings().setMapToolbarEnabled(false);
        mMap.getUiSettings().setMyLocationButtonEnabled(true);
        mMap.getUiSettings().setCompassEnabled(true);
        mMap.getUiSettings().setZoomControlsEnabled(true);

        mMap.setMyLocationEnabled(true);
        if ((bdm.getPickupLat() != null) && (!bdm.getPickupLat().equalsIgnoreCase("")) && (bdm.getPickUpLng() != null) && (!bdm.getPickUpLng().equalsIgnoreCase("")))
        {
            try {
                LocationManager locationManager = (LocationManager) this
                        .getSystemService(LOCATION_SERVICE);

                boolean isGPSEnabled = locationManager
                        .isProviderEnabled(LocationManager.GPS_PROVIDER);

                Location location = null;
                if (!isGPSEnabled) {

                    // When GPS is off and neither location permission is granted, onMapReady
                    // returns here, before the markers, buttons, booking text and tabs are set up.
                    if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        return;
                    }
                    location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                } else {
                    location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                }

                // With no last-known position the camera goes to the pickup point; a parse failure
                // there is printed and setup continues below.
                if (location != null) {
                    mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()), 18));
                } else {
                    mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(Double.parseDouble(bdm.getPickupLat()),Double.parseDouble(bdm.getPickUpLng())), 18));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else {
            try {
                LocationManager locationManager = (LocationManager) this
                        .getSystemService(LOCATION_SERVICE);

                boolean isGPSEnabled = locationManager
                        .isProviderEnabled(LocationManager.GPS_PROVIDER);

                Location location = null;
                if (!isGPSEnabled) {

                    if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        return;
                    }
                    location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                } else {
                    location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                }

                if (location != null) {
                    mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()), 18));
                } else {
                    mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(Double.parseDouble(bdm.getPickupLat()),Double.parseDouble(bdm.getPickUpLng())), 18));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (mMap == null) {
            return;
        }
        addPickupPointOnMap();
        addDropPointOnMap();
        pickupDrpFnsBtn();
        setTextToBooking();
        tabLayout();
    }

    /**
     * Offers location settings or, on Cancel, finishes this screen; the dialog cannot be dismissed
     * any other way.
     */
    protected void locationDialog() {
        try {
            android.app.AlertDialog.Builder dialog = new android.app.AlertDialog.Builder(mContext);
            dialog.setTitle("Location Error");
            dialog.setMessage("No Location");
            dialog.setPositiveButton("Turn On Now", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface arg0, int arg1) {
                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    startActivity(intent);
                }
            });
            dialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface arg0, int arg1) {
                    LocationDashboard.this.finish();
                }
            });
            dialog.setCancelable(false);
            dialog.create().show();
        } catch (Exception ex) {

        }
    }

    /**
     * Set to 1 when the place picker opens; onActivityResult compares against the literal 1.
     */
    int PLACE_PICKER_REQUEST = 0;
    ArrayList<ViaAddressModel> viaList = new ArrayList<ViaAddressModel>();
    /**
     * Written by MapCurrentPosition from the stored last location.
     */
    double latitude = 0.0, longitude = 0.0;
    private ViaPointAdapter viaPointlistAdapter;

    /**
     * Request code 1 puts the picked place's address into the destination text. Code 3 runs the
     * location prompt again while the app is still subject to battery optimizations. All
     * exceptions are ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            if (requestCode == 1) {
                if (resultCode == RESULT_OK) {
                    Place place = PlacePicker.getPlace(this, data);
                    String address = String.format("%s", place.getAddress());
                    textView.setText(address);
                }
            } else if (requestCode == 3) {
                PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
                if (!pm.isIgnoringBatteryOptimizations(getPackageName())) {
                    highAcuracy();
                }
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Fetches the latest booking addresses only when online; offline it does nothing, after the
     * receiver has already shown its toast and dialog.
     */
    public void SendDropAddress(String bookingId) {
        try {
            if (Utils.isNetworkAvailable(mContext)) {
                callDropAddressApi(getDropAddressJson(String.valueOf(Utils.orgIdSharedPreferences(mContext)), bookingId), "https://api.taxidispatch.example/driver/GetBookingDropAddress", "GetBookingDropAddress");
            }
        } catch (Exception ex) {

        }
    }

    private Map<String, String> getDropAddressJson(String OrgID, String BookingId) {
        Map<String, String> params = new HashMap<String, String>();
        try {
            params.put("OrgId", OrgID);
            params.put("BookingId", BookingId);
            return params;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Same queue setup and 20000 ms single-attempt policy as the cancel call. On Status "1" the
     * returned addresses, coordinates, contact and instructions are saved to the local booking,
     * bdm is reloaded, the markers are drawn again and the changed booking-tab fields are
     * refreshed. Any other status changes nothing and shows nothing.
     */
    public void callDropAddressApi(Map<String, String> params, String URL, final String Tag) {
        final RequestQueue mRequestQueue;
        Cache cache = new DiskBasedCache(mContext.getCacheDir(), 1024 * 1024); // 1MB cap
        Network network = new BasicNetwork(new HurlStack());
        mRequestQueue = new RequestQueue(cache, network);
        mRequestQueue.start();
        int socketTimeout = 30000;// 30 seconds
        DefaultRetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 1, 1f);
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST, URL, new JSONObject(params),
                new com.android.volley.Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        mRequestQueue.stop();
                        try {
                            if (response != null) {
                                JSONArray jsonArray = response.getJSONArray("Cargo");
                                JSONObject jb = jsonArray.getJSONObject(0);
                                String status = jb.getString("Status");
                                if (status.equalsIgnoreCase("1"))
                                {
                                    String BookingId = jb.getString("BookingId");
                                    String DropAdd = jb.getString("DropAdd");
                                    String DropLat = jb.getString("DropLat");
                                    String DropLng = jb.getString("DropLng");
                                    String PickupAdd = jb.getString("PickupAdd");
                                    String PickupLat = jb.getString("PickupLat");
                                    String PickUpLng = jb.getString("PickUpLng");
                                    String Name = jb.getString("Name");
                                    String Mobile = jb.getString("Mobile");
                                    String Status = jb.getString("Status");
                                    String Instructions = jb.getString("Instructions");

                                    LocationData ld = new LocationData(mContext);
                                    // The two empty strings are passed for positions of
                                    // updateDropAddressNew that this response carries no values
                                    // for.
                                    ld.updateDropAddressNew(BookingId, DropAdd, DropLat, DropLng, "", PickupAdd, "", PickupLat, PickUpLng, Name, Mobile, Status, Instructions);
                                    // The booking in memory is reloaded too, so that navigation goes to
                                    // the new points, and the markers are drawn again at them.
                                    bdm = bld.getBooking(Integer.parseInt(BookingId));
                                    if (mMap != null) {
                                        mMap.clear();
                                        addPickupPointOnMap();
                                        addDropPointOnMap();
                                    }

                                    // Only the name, mobile, instructions and the two addresses
                                    // are refreshed in the tab; the other rows keep the values set
                                    // by setTextToBooking.
                                    mCustomer.setText(Name);
                                    mCustumerContact.setText(Mobile);

                                    if (!TextUtils.isEmpty(Instructions)) {
                                        mInstruction.setText(Instructions);
                                        mInstruction.setVisibility(View.VISIBLE);
                                        txtheadrinstr.setVisibility(View.VISIBLE);
                                        view1.setVisibility(View.VISIBLE);
                                        my_view.setVisibility(View.VISIBLE);
                                    } else {
                                        mInstruction.setVisibility(View.GONE);
                                        txtheadrinstr.setVisibility(View.GONE);
                                        view1.setVisibility(View.GONE);
                                        my_view.setVisibility(View.GONE);
                                    }

                                    mPickupAddr.setText(PickupAdd);
                                    mDropAddr.setText(DropAdd);

                                    Toast.makeText(getApplicationContext(), "Updated Information Save.", Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                Toast.makeText(getApplicationContext(), "Please Reload Apps.", Toast.LENGTH_SHORT).show();
                            }
                        } catch (Exception ex) {
                            Toast.makeText(getApplicationContext(), "Please Reload Apps.", Toast.LENGTH_SHORT).show();
                        }
                    }
                }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                mRequestQueue.stop();
                Toast.makeText(getApplicationContext(), "Please Reload Apps.", Toast.LENGTH_SHORT).show();
            }
        });
        DefaultRetryPolicy retryPolicy = new DefaultRetryPolicy(20000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        jsonObjReq.setRetryPolicy(retryPolicy);
        mRequestQueue.add(jsonObjReq);
    }

    /**
     * Forwards to the driver log helper with this activity's context.
     */
    public void SendLogErrorMessage(String tag, String message) {
        _objDriverLog.SendLogErrorMessage(mContext, tag, message);
    }

    /**
     * Maps a DetectedActivity type to its name; any other value, like UNKNOWN itself, gives
     * UNKNOWN.
     */
    public static String getActivityString(int detectedActivityType) {
        switch (detectedActivityType) {
            case DetectedActivity.ON_BICYCLE:
                return "ON_BICYCLE";
            case DetectedActivity.ON_FOOT:
                return "ON_FOOT";
            case DetectedActivity.RUNNING:
                return "RUNNING";
            case DetectedActivity.IN_VEHICLE:
                return "IN_VEHICLE";
            case DetectedActivity.STILL:
                return "STILL";
            case DetectedActivity.TILTING:
                return "TILTING";
            case DetectedActivity.WALKING:
                return "WALKING";
            case DetectedActivity.UNKNOWN:
                return "UNKNOWN";
            default:
                return "UNKNOWN";
        }
    }
}
